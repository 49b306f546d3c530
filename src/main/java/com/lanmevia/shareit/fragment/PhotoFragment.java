/*
 * Shows every image in a three-column grid with a count and a select-all checkbox, using the
 * cached ShareListCache list first and then a fresh load that also refreshes the cache. Alongside
 * the flat list it keeps a folder grouping in photoItems, built on a background thread, because
 * the SelectionManager may hold whole folders rather than their files. updateCheckState reconciles
 * these two forms against the selection, and onSelectAllClicked clears this page's folder entries
 * before adding or removing the files.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.ImageSelectAdapter;
import com.lanmevia.shareit.adapter.MyGridLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.DensityUtil;
import unnamed.FileCategoryLoader;
import unnamed.FileTypeUtils;
import unnamed.GridOffsetDecoration;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;

public class PhotoFragment extends BaseFragment implements View.OnClickListener, SelectionManager.SelectionListener {
    private TextView countView;
    private ImageSelectAdapter adapter;
    private AppCompatCheckBox selectAllCheckBox;
    /**
     * null until the first background grouping has run, and replaced on each later load.
     */
    private List<FolderListItem> photoItems;
    private GridLayoutManager layoutManager;
    private View emptyView;
    private View topView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        countView = (TextView) view.findViewById(R.id.count);
        selectAllCheckBox = (AppCompatCheckBox) view.findViewById(R.id.select);
        selectAllCheckBox.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.photos);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        final int margin = DensityUtil.dpToPx(getActivity(), 1.0F);
        layoutManager = new PhotoLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Offsets are multiples of one dp in pixels: 20 dp for the first two arguments and 6 dp
        // for the last three.
        recyclerView.addItemDecoration(new GridOffsetDecoration(margin * 20, margin * 20, margin * 6, margin * 6, margin * 6));
        adapter = new ImageSelectAdapter(this);
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_layout);
        topView = view.findViewById(R.id.top);
        SelectionManager.getInstance().addListener(this);
        List<FileListItem> list = ShareListCache.getImageItems();
        if (list != null) {
            loadPhotos(list);
        }
        new FileCategoryLoader().loadImages(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> items, Loader<FileListItem> loader) {
                ShareListCache.setImageItems(items);
                loadPhotos(items);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 同步全选复选框的状态
        updateCheckState(SelectionManager.getInstance());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateCheckState(SelectionManager.getInstance());
        }
    }

    private void loadPhotos(final List<FileListItem> photos) {
        // Grouping runs off the main thread, and only the adapter and view updates are posted back
        // to it. The empty-state check below does not wait for either and runs right away on the
        // calling thread.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                photoItems = FileTypeUtils.groupFilesByFolder(photos);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(photos);
                        adapter.notifyDataSetChanged();
                        countView.setText("(" + photos.size() + ")");
                        updateCheckState(SelectionManager.getInstance());
                    }
                });
            }
        });
        if (photos == null || photos.isEmpty()) {
            showEmptyState();
        } else {
            topView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showEmptyState() {
        topView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int eventType, List<Item> items) {
        updateCheckState(manager);
        // Rows are repainted with the payload after the checkbox is brought up to date.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Integer.valueOf(1213));
    }

    private void updateCheckState(SelectionManager manager) {
        // The box is checked when this page's folders are all selected as folders, or its images
        // are all selected as files; mixed selections are resolved below.
        if (manager.containsAllKeys(photoItems)) {
            selectAllCheckBox.setChecked(true);
        } else if (manager.containsAllItems(adapter.getItems())) {
            selectAllCheckBox.setChecked(true);
        } else {
            // Runs only when the grouping exists and something is selected; otherwise the box is
            // unchecked.
            if (photoItems != null && !manager.getItems().isEmpty()) {
                // 从选中项中移除本页的文件夹
                ArrayList<FolderListItem> removedItems = new ArrayList<>();
                // selectedItems is the list getItems returned, and it is edited in place: selected
                // folders whose key matches one of this page's folders are swapped for their
                // files. If the selection held folder A with three files plus file x, it
                // afterwards holds x and A's three files.
                List<Item> selectedItems = manager.getItems();
                for (FolderListItem folder : photoItems) {
                    for (Item bean : selectedItems) {
                        if (bean instanceof FolderListItem && bean.getKey().equals(folder.getKey())) {
                            removedItems.add((FolderListItem) bean);
                        }
                    }
                }
                selectedItems.removeAll(removedItems);
                // 把文件夹的选择状态变为文件的选择状态
                ArrayList<Item> files = new ArrayList<>();
                for (FolderListItem fileListItem : removedItems) {
                    files.addAll(fileListItem.files);
                }
                selectedItems.addAll(files);

                // The box ends checked only when the adapter has at least one key and all of them
                // are among the selected keys; an empty or null adapter list leaves it unchecked.
                final HashSet<String> selectedKeys = new HashSet<>();
                for (Item bean : selectedItems) {
                    selectedKeys.add(bean.getKey());
                }

                List<FileListItem> clickableItems = adapter.getItems();
                HashSet<String> allKeys = new HashSet<>();
                if (clickableItems != null) {
                    for (FileListItem file : clickableItems) {
                        allKeys.add(file.getKey());
                    }
                }
                selectAllCheckBox.setChecked(!allKeys.isEmpty() && selectedKeys.containsAll(allKeys));
            } else {
                selectAllCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select) {
            onSelectAllClicked((CheckBox) v);
        }
    }

    private void onSelectAllClicked(CheckBox box) {
        // The box has already toggled, so checked means select all. Any folder of this page found
        // by findBean is removed first, so the page ends up selected as individual files; the
        // listener is off while entries are removed and back on for addItems, so only the final
        // add reaches onSelectionChanged.
        if (box.isChecked()) {
            SelectionManager.getInstance().removeListener(this);
            // 先移除folder
            if (photoItems != null) {
                for (FolderListItem folder : photoItems) {
                    FolderListItem exists = SelectionManager.getInstance().findBean(folder.getKey(), 5);
                    if (exists != null) {
                        SelectionManager.getInstance().removeBean(exists);
                    }
                }
            }
            SelectionManager.getInstance().removeItems(adapter.getItems());
            SelectionManager.getInstance().addListener(this);
            SelectionManager.getInstance().addItems(adapter.getItems());

        } else {
            // Unchecking clears both forms for this page, folder entries and files, with the
            // listener still registered.
            if (photoItems != null) {
                for (FolderListItem folder : photoItems) {
                    FolderListItem exists = SelectionManager.getInstance().findBean(folder.getKey(), 5);
                    if (exists != null) {
                        SelectionManager.getInstance().removeBean(exists);
                    }
                }
            }
            SelectionManager.getInstance().removeItems(adapter.getItems());
        }
    }

    static class PhotoLayoutManager extends MyGridLayoutManager {
        public PhotoLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
