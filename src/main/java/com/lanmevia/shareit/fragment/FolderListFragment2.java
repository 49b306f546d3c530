/*
 * Lists audio files grouped into folders in a RecyclerView, with folders directly under a storage
 * root placed first; tapping a folder expands or collapses its files beneath it. A cached list
 * from ShareListCache is shown at once, then FileCategoryLoader reloads audio and refreshes both
 * the cache and the list. While its view exists, the fragment listens to the shared
 * SelectionManager and rebinds every row when the selection changes.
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
import com.lanmevia.shareit.adapter.AudioFolderAdapter;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.FileTypeUtils;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;
import unnamed.StoragePaths;

public class FolderListFragment2 extends BaseFragment
        implements BaseListAdapter.OnItemClickListener
                , SelectionManager.SelectionListener {

    private AudioFolderAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * A separate copy of the folder order last handed to the adapter.
     */
    private List<FolderListItem> folders;
    private View emptyView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.folder_list_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the shared manager stops calling into a view that no longer exists; pairs
        // with the registration in onViewCreated.
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_layout);
        SelectionManager.getInstance().addListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new FolderLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AudioFolderAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        loadFolders();
    }

    private void loadFolders() {
        // Showing the cache first puts something on screen before the loader finishes. The loader
        // still runs every time, so the cache is always refreshed.
        List<FileListItem> items = ShareListCache.getAudioItems();
        if (items != null) {
            displayFolders(items);
        }
        FileCategoryLoader loader = new FileCategoryLoader();
        loader.loadAudio(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> result
                    , Loader<FileListItem> loader) {
                // The cache is updated before display, so the next opening starts from this
                // result.
                ShareListCache.setAudioItems(result);
                displayFolders(result);
            }
        });
    }

    private void displayFolders(List<FileListItem> items) {
        List<FolderListItem> folders = FileTypeUtils.groupFilesByFolder(items);
        FileTypeUtils.sortFiles(2, folders);
        // folders directly under a storage root go first
        List<FolderListItem> root = new ArrayList<>();
        for (FolderListItem folder : folders) {
            if (StoragePaths.isInStorageRoot(folder.getKey())) {
                root.add(folder);
            }
        }
        folders.removeAll(root);
        folders.addAll(0, root);
        this.folders = new ArrayList<>();
        this.folders.addAll(folders);
        // The adapter receives the reordered list itself, while this.folders holds a copy, so
        // later expand and collapse edits touch only the adapter's list.
        adapter.setItems(folders);
        adapter.notifyDataSetChanged();
        // Emptiness is judged by the loaded files, not the folders; a null list also shows the
        // empty view.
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
        // The adapter's own list is edited in place, so expanding a folder shifts the positions of
        // every row after it.
        List<FileListItem> list = adapter.getItems();
        Object listItem = adapter.getItem(position);
        // expand or collapse the folder's files right below it
        if (listItem instanceof FolderListItem) {
            FolderListItem folderListItem = (FolderListItem)listItem;
            if (folderListItem.selected) {
                // Removes those file objects wherever they appear in the list, then marks the
                // folder collapsed.
                list.removeAll(folderListItem.files);
                folderListItem.selected = false;
                adapter.notifyDataSetChanged();
            } else {
                // Example: a folder at position 2 with 3 files puts them at 3 to 5 and pushes the
                // next folder to 6.
                list.addAll(position + 1, folderListItem.files);
                folderListItem.selected = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int selection
            , List<Item> selectedItems) {
        // Every row is rebound with a payload, so the adapter receives it in its payload-aware
        // bind and can update rows partially instead of fully.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount()
                , Integer.valueOf(1213));
    }

    /**
     * Adds no behaviour of its own; every call goes to MyLinearLayoutManager.
     */
    static class FolderLayoutManager extends MyLinearLayoutManager {

        public FolderLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
