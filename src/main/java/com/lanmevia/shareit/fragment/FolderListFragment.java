/*
 * Shows files grouped into folders in a list where tapping a folder row expands or collapses its
 * files beneath it. Cached items from ShareListCache are drawn first, then FileCategoryLoader
 * loads fresh items, which replace the cache and redraw the list through the same showFolders
 * path. The fragment listens to SelectionManager from view creation to view destruction and asks
 * the adapter to rebind every row whenever the selection changes.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.FileListAdapter;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.Item;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;
import unnamed.StoragePaths;
import unnamed.FileTypeUtils;
import unnamed.Loader;

public class FolderListFragment extends BaseFragment implements BaseListAdapter.OnItemClickListener, SelectionManager.SelectionListener {

    private FileListAdapter folderAdapter;
    private List<FolderListItem> folders;
    private LinearLayoutManager layoutManager;
    private View emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.folder_list_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onViewCreated, so the shared SelectionManager stops calling
        // into this fragment once its views are gone.
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyLayout = view.findViewById(R.id.empty_layout);
        SelectionManager.getInstance().addListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new FolderLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        folderAdapter = new FileListAdapter(this);
        recyclerView.setAdapter(folderAdapter);
        folderAdapter.setOnItemClickListener(this);
        // Runs last, after the adapter and empty view exist, since showFolders writes into
        // folderAdapter and emptyLayout.
        loadFolders();
    }

    /**
     * Can draw twice: at once from the cache when it holds a list, and again when the loader
     * delivers. With no cached list the screen stays blank until delivery.
     */
    private void loadFolders() {
        List<FileListItem> items = ShareListCache.getVideoItems();
        if (items != null) {
            showFolders(items);
        }
        FileCategoryLoader categoryLoader = new FileCategoryLoader();
        categoryLoader.loadRecentFiles(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> data, Loader<FileListItem> loader) {
                ShareListCache.setVideoItems(data);
                showFolders(data);
            }
        });
    }

    private void showFolders(List<FileListItem> items) {
        // Folders are sorted first, then those whose key is under the storage root are lifted out
        // and reinserted at index 0 in their sorted order; for example sorted [A, B, C, D] with B
        // and D under the root becomes [B, D, A, C].
        List<FolderListItem> folderItems = FileTypeUtils.groupFilesByFolder(items);
        FileTypeUtils.sortFiles(2, folderItems);
        // Folders under the storage root are moved to the top
        List<FolderListItem> starredFolders = new ArrayList<>();
        for (FolderListItem folderItem : folderItems) {
            if (StoragePaths.isInStorageRoot(folderItem.getKey())) {
                starredFolders.add(folderItem);
            }
        }
        folderItems.removeAll(starredFolders);
        folderItems.addAll(0, starredFolders);
        this.folders = new ArrayList<>();
        this.folders.addAll(folderItems);
        folderAdapter.setItems(folderItems);
        folderAdapter.notifyDataSetChanged();
        // The empty view is shown or hidden here to match the current data. The check is on the raw
        // files, not on the folders.
        if (items == null || items.isEmpty()) {
            showEmptyView();
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Expands or collapses in place. The list from getItems is edited directly, with the folder's
     * files inserted right after its row or removed again, and the selected flag records which
     * state the folder is in. For a folder at position 3 with two files, expanding puts them at
     * positions 4 and 5.
     */
    @Override
    public void onItemClick(View view, int position) {
        List items = folderAdapter.getItems();
        Object item = folderAdapter.getItem(position);
        if (item instanceof FolderListItem) {
            FolderListItem folderItem = (FolderListItem) item;
            if (folderItem.selected) {
                // removeAll drops every element equal to one of the folder's files, wherever it
                // sits in the list.
                items.removeAll(folderItem.files);
                folderItem.selected = false;
                folderAdapter.notifyDataSetChanged();
            } else {
                items.addAll(position + 1, folderItem.files);
                folderItem.selected = true;
                folderAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSelectionChanged(SelectionManager sm, int total, List<Item> items) {
        // Rebinds every row and passes the boxed value as the RecyclerView payload, so the
        // adapter's payload-aware bind receives it.
        folderAdapter.notifyItemRangeChanged(0, folderAdapter.getItemCount(), Integer.valueOf(1213));
    }

    static class FolderLayoutManager extends MyLinearLayoutManager {

        public FolderLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
