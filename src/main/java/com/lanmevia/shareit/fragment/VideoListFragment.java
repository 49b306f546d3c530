/*
 * Lists file items from FileCategoryLoader.loadRecentFiles with a select-all checkbox kept in step
 * with the process-wide SelectionManager. onViewCreated shows any list cached in ShareListCache
 * first, then starts a load whose result replaces both the cache and the list. Every refresh also
 * groups the files by folder into the selectedItems field; the select-all logic needs these groups
 * because the manager can hold a whole folder entry in place of its files. The fragment listens to
 * the manager from onViewCreated to onDestroyView, and each selection change resyncs the checkbox
 * and rebinds every row.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.adapter.VideoListAdapter;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;
import unnamed.FileTypeUtils;

/**
 * 此界面显示可发送视频列表
 */
public class VideoListFragment extends BaseFragment implements View.OnClickListener, SelectionManager.SelectionListener {

    private VideoListAdapter adapter;

    private AppCompatCheckBox selectAllBox;
    private TextView countText;
    private LinearLayoutManager layoutManager;
    private View emptyLayout;
    private View topPane;
    /**
     * Folder groups of the current list, built by FileTypeUtils.groupFilesByFolder in refreshList;
     * null until the first refresh.
     */
    private List<FolderListItem> selectedItems;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.frag_video_list, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {        // 退出这个fragment时，把SelectionListener移除
        super.onDestroyView();
        SelectionManager.getInstance().removeListener(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectAllBox = (AppCompatCheckBox) view.findViewById(R.id.select);
        selectAllBox.setOnClickListener(this);
        countText = (TextView) view.findViewById(R.id.count);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new VideoLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoListAdapter(this);
        recyclerView.setAdapter(adapter);
        emptyLayout = view.findViewById(R.id.empty_layout);
        topPane = view.findViewById(R.id.top);
        // Registered before any refresh, so selections made elsewhere keep this page's checkbox
        // current.
        SelectionManager.getInstance().addListener(this);

        // The cached list gives an immediate display while the load runs.
        if (ShareListCache.getVideoItems() != null) {
            refreshList(ShareListCache.getVideoItems());
        }

        ResultCallback<FileListItem> callback = new ResultCallback<FileListItem>() {

            @Override
            public void deliver(List<FileListItem> resultList, Loader<FileListItem> loader) {
                // The result is cached so the next creation of this view can show it at once.
                ShareListCache.setVideoItems(resultList);
                refreshList(resultList);
            }
        };
        FileCategoryLoader fileLoader = new FileCategoryLoader();
        fileLoader.loadRecentFiles(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSelectAllState(SelectionManager.getInstance());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide/show transactions do not call onResume, so the checkbox is resynced here when the
        // fragment becomes visible again.
        if (!hidden) {
            updateSelectAllState(SelectionManager.getInstance());
        }
    }

    /**
     * Folder groups are rebuilt before the checkbox resync because updateSelectAllState reads
     * them. A null list counts as 0 and shows the empty layout, so 5 items read "(5)" and none
     * hides the top pane.
     */
    private void refreshList(List<FileListItem> list) {
        selectedItems = FileTypeUtils.groupFilesByFolder(list);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        updateSelectAllState(SelectionManager.getInstance());
        int count = list == null ? 0 : list.size();
        countText.setText("(" + count + ")");
        if (list == null || list.isEmpty()) {
            showEmptyState();
        } else {
            topPane.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void showEmptyState() {
        topPane.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionChanged(SelectionManager selectionManager, int count, List<Item> items) {
        updateSelectAllState(selectionManager);
        // The payload reaches onBindViewHolder in its payloads list, so the adapter can rebind
        // only selection state if it checks for that payload.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    /**
     * Checked when the manager holds every folder group or every file of this page. Otherwise, if
     * folders exist and something is selected, matching folder entries are swapped for their files
     * and the page's keys are checked against the result. Example: page files a in folder F and b
     * in folder G, with folder F and file b selected, failing both first checks, give keys {a, b},
     * which cover the page, so the box is checked.
     */
    private void updateSelectAllState(SelectionManager selectionManager) {
        if (selectionManager.containsAllKeys(selectedItems)) {
            selectAllBox.setChecked(true);
        } else if (selectionManager.containsAllItems(adapter.getItems())) {
            selectAllBox.setChecked(true);
        } else if (selectedItems != null && !selectionManager.getItems().isEmpty()) {
            // replace the recorded folders of this page by their child files
            ArrayList<FolderListItem> collection = new ArrayList<>();
            List<Item> items = selectionManager.getItems();
            for (FolderListItem folder : selectedItems) {
                for (Item item : items) {
                    if (item instanceof FolderListItem && item.getKey().equals(folder.getKey())) {
                        collection.add((FolderListItem) item);
                    }
                }
            }
            // remove the recorded beans in selection manager
            items.removeAll(collection);
            adapter.notifyDataSetChanged();

            // save the bean's children files
            ArrayList<FileListItem> folderChildren = new ArrayList<>();
            for (FolderListItem folder : collection) {
                folderChildren.addAll(folder.files);
            }
            items.addAll(folderChildren);
            adapter.notifyDataSetChanged();

            // record all items' keys.
            HashSet<String> keys = new HashSet<String>();
            for (Item item : items) {
                keys.add(item.getKey());
            }

            // record all of this page's items' keys
            List<FileListItem> selectedItems = adapter.getItems();
            HashSet<String> pageKeys = new HashSet<String>();
            if (selectedItems != null) {
                for (FileListItem sb : selectedItems) {
                    pageKeys.add(sb.getKey());
                }
            }

            // An empty page never checks the box.
            if (pageKeys.isEmpty()) {
                selectAllBox.setChecked(false);
            } else if (keys.containsAll(pageKeys)) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
        } else {
            selectAllBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select) {
            // The checkbox has already toggled when the click listener runs, so isChecked is the
            // new state the user asked for.
            onSelectAllToggled((CheckBox) v);
        }
    }

    /**
     * Both branches first drop any folder entries the manager holds for this page's folders,
     * looked up by key, and then drop the page's files. Afterwards the page is represented by
     * individual file entries or not at all.
     */
    private void onSelectAllToggled(CheckBox cb) {

        if (cb.isChecked()) {
            // select all
            // remove listener from SelectionManager
            // then update status, then add listener again
            SelectionManager.getInstance().removeListener(this);
            if (selectedItems != null) {
                ArrayList<FolderListItem> collection = new ArrayList<>();
                for (FolderListItem folder : selectedItems) {
                    FolderListItem retrieved = SelectionManager.getInstance().findBean(
                            folder.getKey(), 3);
                    if (retrieved != null) {
                        collection.add(retrieved);
                    }
                }
                SelectionManager.getInstance().removeAllByKey(collection);
            }
            SelectionManager.getInstance().removeItems(adapter.getItems());
            // Re-registering just before addItems means any notification from the addition reaches
            // this fragment, while the removals above happen unobserved.
            SelectionManager.getInstance().addListener(this);
            SelectionManager.getInstance().addItems(adapter.getItems());
        } else {
            // select none
            if (selectedItems != null) {
                ArrayList<FolderListItem> collection = new ArrayList<>();
                for (FolderListItem folder : selectedItems) {
                    FolderListItem retrieved = SelectionManager.getInstance().findBean(
                            folder.getKey(), 3);
                    if (retrieved != null) {
                        collection.add(retrieved);
                    }
                }
                SelectionManager.getInstance().removeAllByKey(collection);
            }
            // The listener stays registered here, so any notifications from these removals update
            // the checkbox and rows through onSelectionChanged.
            SelectionManager.getInstance().removeItems(adapter.getItems());
        }
    }

    /**
     * Adds nothing to MyLinearLayoutManager; it only forwards the constructor arguments.
     */
    static class VideoLinearLayoutManager extends MyLinearLayoutManager {
        public VideoLinearLayoutManager(Context context, int orientation,
                                        boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
