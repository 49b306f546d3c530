/*
 * Groups the image list into folders and shows them in a three-column grid where each folder fills
 * a whole row and, once expanded, its files fill single cells beneath it. Cached images from
 * ShareListCache are shown first, then a fresh load overwrites the cache and redraws. Folder
 * ordering puts screenshot folders first, then folders in the storage root, then the rest in the
 * order sortFiles left them. Tapping a folder toggles its files in or out of the adapter list, and
 * each SelectionManager change repaints all rows.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.MediaFolderAdapter;
import com.lanmevia.shareit.adapter.MyGridLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.FileTypeUtils;
import unnamed.GridEdgeDecoration;
import unnamed.Item;
import unnamed.ResultCallback;
import unnamed.DensityUtil;
import unnamed.SelectionManager;
import unnamed.ShareListCache;
import unnamed.StoragePaths;
import unnamed.Loader;

/**
 * 图片的文件夹视图
 */
public class FolderListFragment3 extends BaseFragment implements BaseListAdapter.OnItemClickListener, SelectionManager.SelectionListener {
    private RecyclerView recyclerView;
    private MediaFolderAdapter adapter;
    private ArrayList<FolderListItem> folders;
    private View emptyView;
    private GridLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.folder_list_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_layout);
        SelectionManager.getInstance().addListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // margin is one dp in pixels; the decoration gets 20 dp for the two edge offsets and 6 dp
        // for the third argument, so if dpToPx returns 3 the values are 60, 60 and 18.
        final int margin = DensityUtil.dpToPx(getActivity(), 1.0F);
        int offSet = margin * 20;
        recyclerView.addItemDecoration(new GridEdgeDecoration(offSet, offSet, margin * 6));
        layoutManager = new FolderLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        // A FolderListItem spans all three columns and anything else spans one, so files fall
        // three to a row under their folder. Before the adapter is assigned below, every position
        // gets a span of 0.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    return adapter.getItem(position) instanceof FolderListItem ? 3 : 1;
                }
                return 0;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaFolderAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        loadFolders();
    }

    private void loadFolders() {
        // 先显示缓存
        if (ShareListCache.getImageItems() != null) {
            showFolders(ShareListCache.getImageItems());
        }
        // 重新加载并刷新
        new FileCategoryLoader().loadImages(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> items, Loader<FileListItem> loader) {
                // The cache is refreshed before drawing, so PhotoFragment and later visits read
                // the same list.
                ShareListCache.setImageItems(items);
                showFolders(items);
            }
        });
    }

    private void showFolders(List<FileListItem> items) {
        // 把照片分类到文件夹中
        List<FolderListItem> folderList = FileTypeUtils.groupFilesByFolder(items);
        // 排序
        FileTypeUtils.sortFiles(2, folderList);
        // 把符合条件的文件夹放到最前面
        List<FolderListItem> specialFolders = new ArrayList<>();
        List<FolderListItem> screenshots = new ArrayList<>();

        // A folder can match both tests. Because the screenshot group is moved after the
        // storage-root group, both inserted at index 0, the final order is screenshots,
        // storage-root folders, then the rest; a folder matching both ends up once, in the
        // screenshot group, since removeAll strips it before each insert.
        for (FolderListItem item : folderList) {
            if (StoragePaths.isInStorageRoot(item.getKey())) {
                specialFolders.add(item);
            }
            if (StoragePaths.isScreenshotPath(item.getKey())) {
                screenshots.add(item);
            }
        }
        if (!specialFolders.isEmpty()) {
            folderList.removeAll(specialFolders);
            folderList.addAll(0, specialFolders);
        }
        if (!screenshots.isEmpty()) {
            folderList.removeAll(screenshots);
            folderList.addAll(0, screenshots);
        }
        folders = new ArrayList<>();
        folders.addAll(folderList);
        adapter.setItems(folderList);
        adapter.notifyDataSetChanged();
        // The empty view is made visible here when there are no items and hidden otherwise.
        if (items == null || items.isEmpty()) {
            showEmptyView();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(View view, int position) {
        List<Item> items = adapter.getItems();
        Object object = adapter.getItem(position);
        if (object instanceof FolderListItem) {
            FolderListItem item = (FolderListItem) object;
            // selected marks a folder as expanded here. Collapsing removes its files from the list
            // getItems returned; expanding inserts them right after the folder, so for a folder at
            // position 2 with 5 files those files take positions 3 to 7 and the next folder moves
            // to 8. notifyDataSetChanged then makes the grid re-read the list.
            if (item.selected) {
                items.removeAll(item.files);
                item.selected = false;
                adapter.notifyDataSetChanged();
            } else {
                // 插在点击项的后面
                items.addAll(position + 1, item.files);
                item.selected = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int eventType, List<Item> items) {
        // Every row from 0 to the current count is repainted with the payload, expanded files and
        // folders alike.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Integer.valueOf(1213));
    }

    static class FolderLayoutManager extends MyGridLayoutManager {

        public FolderLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
