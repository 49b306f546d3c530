/*
 * Shows the contents of one folder under a storage root, with a breadcrumb bar of tappable tabs
 * above the list. The path arrives in the arguments under data. loadFiles lists it on a background
 * thread and hands the sorted result to FolderAdapter on the main thread. showPath splits the part
 * of the path below its storage root into breadcrumb segments. Header and tab taps move back up by
 * popping the parent fragment's child back stack, counting one entry per folder level. Between
 * onViewCreated and onDestroyView the fragment listens to the shared SelectionManager so rows
 * refresh when the selection changes.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.FolderAdapter;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StorageInfo;
import unnamed.FileTypeUtils;
import unnamed.Item;
import unnamed.SelectionManager;

public class FileExploreFragment extends BaseFragment implements SelectionManager.SelectionListener {
    private HorizontalScrollView scrollView;
    private LinearLayout tabContainer;
    private FolderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_explore_frag, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in onViewCreated, so the singleton
        // manager stops calling a fragment whose view is gone.
        SelectionManager manager = SelectionManager.getInstance();
        manager.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SelectionManager manager = SelectionManager.getInstance();
        manager.addListener(this);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.top_zone);
        tabContainer = (LinearLayout) view.findViewById(R.id.child_content);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        MyLinearLayoutManager layoutManager = new TabLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FolderAdapter(this);
        recyclerView.setAdapter(adapter);
        Bundle bundle = getArguments();
        final String path = bundle.getString("data");
        // The listing and the breadcrumbs are built only when a path was passed.
        if (bundle != null && path != null) {
            loadFiles(path);
            showPath(path);
        }
        TextView headText = (TextView) view.findViewById(R.id.header);
        // Adds the underline flag to the header's paint while keeping its existing flags.
        headText.getPaint().setFlags(headText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        headText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (path == null) return;
                // Works out how far below its storage root the path lies, then pops that many
                // levels plus the root explorer. For root /storage/emulated/0 and path
                // /storage/emulated/0/DCIM/Camera, the remainder DCIM/Camera has two segments, so
                // three entries are popped. A path under neither root pops nothing.
                int indexOfChild = 0;
                String internal = StorageInfo.getInternalStoragePath();
                String sdCardPath = StorageInfo.getExternalStoragePath();
                String parentPath = null;
                // The remainder is cut by the root's length from the front of the path, so the
                // root is expected to start the path. The internal root is tested before the SD
                // card.
                if (internal != null && path.contains(internal)) {
                    parentPath = path.substring(internal.length());
                } else if (sdCardPath != null && path.contains(sdCardPath)) {
                    parentPath = path.substring(sdCardPath.length());
                }
                if (parentPath != null) {
                    if (parentPath.startsWith("/"))
                        parentPath = parentPath.substring(1);
                    String[] segments = parentPath.split("/");
                    // One pop per folder level plus one for the storage root
                    indexOfChild = (parentPath.isEmpty() ? 0 : segments.length) + 1;
                    for (int i = 0; i < indexOfChild; i++) {
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                    }
                }
            }
        });
    }

    /**
     * The directory is read off the main thread, and the adapter is only touched inside
     * runOnMainThread, which RecyclerView requires.
     */
    private void loadFiles(final String path) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<FileListItem> list = listFiles2(path);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result from listFiles2 is passed to the adapter as it is.
                        adapter.setItems(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    // Directories first, then files, each group sorted
    private List<FileListItem> listFiles2(String path) {
        // Returns null when the path is null or File.listFiles returns null, which happens for a
        // non-directory or an unreadable one. An empty folder gives an empty list.
        if (path != null) {
            File[] files = new File(path).listFiles();
            if (files != null) {
                List<FileListItem> list = new ArrayList<>();
                ArrayList<FileListItem> dir = new ArrayList<>();
                List<FileListItem> entries = new ArrayList<>();
                for (File file : files) {
                    FileListItem fileListItem = new FileListItem();
                    fileListItem.file = file;
                    // Anything that is not a regular file goes into the directory group, including
                    // entries whose type cannot be read.
                    if (file.isFile()) {
                        entries.add(fileListItem);
                    } else {
                        dir.add(fileListItem);
                    }
                }
                // Each group is sorted separately before it is appended, so sorting never mixes
                // folders in among files.
                FileTypeUtils.sortFiles(2, dir);
                list.addAll(dir);
                FileTypeUtils.sortFiles(2, entries);
                list.addAll(entries);
                return list;
            }
        }
        return null;
    }

    /**
     * Finds the storage root the path lies under and passes the segments below it to buildTabs. At
     * a root only the root tab is built. A path under neither root also gets only a root tab,
     * labelled SD card because insideInternal ends up false.
     */
    public void showPath(String path) {
        if (path == null) return;
        String internal = StorageInfo.getInternalStoragePath();
        String sdCardPath = StorageInfo.getExternalStoragePath();
        boolean insideInternal;
        String rel = null;
        if (internal != null && path.contains(internal)) {
            insideInternal = true;
            rel = path.substring(internal.length());
        } else if (sdCardPath != null && path.contains(sdCardPath)) {
            insideInternal = false;
            rel = path.substring(sdCardPath.length());
        } else {
            insideInternal = internal != null && path.contains(internal);
        }
        if (TextUtils.isEmpty(rel)) {
            buildTabs(null, insideInternal);
        } else {
            // Strips the leading slash so split gives no empty first segment. /DCIM/Camera becomes
            // DCIM and Camera.
            if (rel.startsWith("/")) rel = rel.substring(1);
            String[] split = rel.split("/");
            buildTabs(split, insideInternal);
        }
    }

    /**
     * segments is null at a root. The internal flag picks the label of the first tab after the
     * kept child.
     */
    private void buildTabs(final String[] segments, boolean internal) {
        int offset = 1;
        // Keep the first child, rebuild the breadcrumb tabs after it
        tabContainer.removeViews(offset, tabContainer.getChildCount() - offset);
        if (internal) {
            View tabItem = createTabView();
            // The root tab pops one entry per segment, which returns to the root listing. At the
            // root itself it does nothing.
            tabItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segments == null || segments.length == 0) return;
                    for (int i = 0; i < segments.length; i++) {
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                    }
                }
            });
            TextView tab = (TextView) tabItem.findViewById(R.id.name);
            tab.setText(R.string.internal_storage);
            tabContainer.addView(tabItem);
        } else {
            View tabItem = createTabView();
            // Same pop count as the internal root tab, only the label differs.
            tabItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segments == null || segments.length == 0) return;
                    for (int i = 0; i < segments.length; i++) {
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                    }
                }
            });
            TextView tab = (TextView) tabItem.findViewById(R.id.name);
            tab.setText(R.string.sd_card);
            tabContainer.addView(tabItem);
        }
        if (segments == null) return;
        int tabPos = 0;
        for (String segment : segments) {
            tabPos++;
            // offset now holds the tab's 1-based position, which is stored as its tag and read
            // back in the click handler.
            offset = tabPos;
            View tabItem = createTabView();
            tabItem.setTag(offset);
            tabItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag == null) return;
                    Integer position = Integer.valueOf(tag.toString());
                    // Pop the folder levels below the tapped tab
                    int sub = segments.length - position;
                    // With segments DCIM and Camera, tapping DCIM (position 1) pops one entry, and
                    // tapping Camera, the current folder, pops none.
                    for (int i = 0; i < sub; i++) {
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                    }
                }
            });
            TextView tab = (TextView) tabItem.findViewById(R.id.name);
            tab.setText(segment);
            tabContainer.addView(tabItem);
        }
        // The scroll is posted so it runs after the new tabs are laid out, which leaves the
        // deepest tab in view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private View createTabView() {
        // Inflating with a null parent drops the layout parameters of the tab's root element;
        // addView then applies the LinearLayout defaults.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fileexplore_tab, null, false);
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int action, List<Item> selection) {
        // Rebinds every row with a payload, which RecyclerView hands to the adapter's
        // payload-aware onBindViewHolder. Nothing happens before the adapter exists.
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 123);
        }
    }

    /**
     * Adds nothing to MyLinearLayoutManager; it only gives this list its own layout manager type.
     */
    static class TabLayoutManager extends MyLinearLayoutManager {
        public TabLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
