/*
 * Shows the device's audio files with a count and a select-all checkbox that stays in step with
 * the shared SelectionManager. onViewCreated first shows any list cached in ShareListCache, then
 * loads the audio again and caches the fresh result before showing it. updateList keeps two views
 * of the data: the flat file list in the adapter and the folder grouping in items. The checkbox
 * logic needs both because the selection may hold whole folders (FolderListItem) as well as single
 * files. syncCheckState runs on resume, when the fragment is shown again, after every list update
 * and on every selection change.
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
import com.lanmevia.shareit.adapter.AudioAdapter;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.FileTypeUtils;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;

public class SongListFragment extends BaseFragment implements
        View.OnClickListener, SelectionManager.SelectionListener {

    private View topView;
    private View emptyView;
    private TextView countView;

    private AudioAdapter adapter;
    private LinearLayoutManager layoutManager;

    private AppCompatCheckBox selectAllBox;

    /**
     * Folder grouping built by groupFilesByFolder in updateList. It is null until the first
     * update, and syncCheckState then leaves the box unchecked.
     */
    private List<FolderListItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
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
        ((TextView) view.findViewById(R.id.title)).setText(R.string.songs);
        countView = (TextView) view.findViewById(R.id.count);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new FixedLinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AudioAdapter(this);
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.empty_layout);
        topView = view.findViewById(R.id.top);

        selectAllBox = (AppCompatCheckBox) view.findViewById(R.id.select);
        selectAllBox.setOnClickListener(this);

        SelectionManager.getInstance().addListener(this);

        // Showing the cached list at once fills the screen before the loader delivers. The
        // loader's result then replaces it.
        List<FileListItem> localItems = ShareListCache.getAudioItems();
        if (localItems != null) {
            updateList(localItems);
        }

        FileCategoryLoader loader = new FileCategoryLoader();
        loader.loadAudio(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> list,
                                Loader<FileListItem> itemLoader) {
                ShareListCache.setAudioItems(list);
                updateList(list);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        syncCheckState(SelectionManager.getInstance());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            syncCheckState(SelectionManager.getInstance());
        }
    }

    private void updateList(List<FileListItem> list) {
        items = FileTypeUtils.groupFilesByFolder(list);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();

        // Shows the file count in brackets, for example "(12)" for twelve files, and "(0)" when
        // the list is null.
        countView.setText("("+ (list == null ? 0 : list.size()) +")");

        syncCheckState(SelectionManager.getInstance());

        // An empty or null list hides the top bar, which holds the select-all box, and shows the
        // empty layout instead.
        if(list == null || list.isEmpty()){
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
    public void onSelectionChanged(SelectionManager manager, int source,
                                   List<Item> selection) {
        syncCheckState(manager);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    private void syncCheckState(SelectionManager manager) {
        // The box is checked straight away if the selection covers every folder key or every file
        // shown in the adapter.
        if(manager.containsAllKeys(items)){
            selectAllBox.setChecked(true);
            return;
        }

        if(manager.containsAllItems(adapter.getItems())){
            selectAllBox.setChecked(true);
            return;
        }

        // With no grouping yet, or with nothing selected, the box is unchecked.
        if (items == null || manager.getItems().isEmpty()) {
            selectAllBox.setChecked(false);
            return;
        }

        // Replace selected folders of this list by the files they contain
        ArrayList<FolderListItem> variables = new ArrayList<>();
        List<Item> beans = manager.getItems();
        for (FolderListItem folderListItem : items) {
            for (Item bean : beans) {
                if (bean instanceof FolderListItem &&
                        bean.getKey().equals(folderListItem.getKey())) {
                    variables.add((FolderListItem) bean);
                }
            }
        }
        // Each matched folder entry is taken out of beans and its files are put in. Example: a
        // selected folder holding three songs becomes those three songs, so the key comparison
        // below works per file.
        beans.removeAll(variables);
        adapter.notifyDataSetChanged();
        // This local list shadows the items field for the rest of the method.
        ArrayList<FileListItem> items = new ArrayList<>();
        for (FolderListItem variable : variables) {
            items.addAll(variable.files);
        }
        beans.addAll(items);
        adapter.notifyDataSetChanged();

        HashSet<String> keys = new HashSet<>();
        for (Item bean : beans) {
            keys.add(bean.getKey());
        }

        HashSet<String> current = new HashSet<>();
        List<FileListItem> listItems = adapter.getItems();
        if(listItems != null){
            for (FileListItem listItem : listItems) {
                current.add(listItem.getKey());
            }
        }

        // The box is checked only when the adapter has files and every file key is in the
        // selection. Example: with adapter keys {a, b}, a selection {a, b, c} checks it and {a}
        // does not.
        selectAllBox.setChecked(!current.isEmpty() && keys.containsAll(current));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select:
                toggleSelectAll((CheckBox) view);
                break;
        }
    }

    private void toggleSelectAll(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            // While the old entries are removed, the listener is detached, so the removals do not
            // trigger syncCheckState and a refresh for each step. It is re-added before addItems,
            // so the final addition is delivered.
            SelectionManager.getInstance().removeListener(this);
            if (items != null) {
                ArrayList<FolderListItem> variables = new ArrayList<>();
                for (FolderListItem item : items) {
                    FolderListItem album = SelectionManager.getInstance()
                            .findBean(item.getKey(), 4);
                    if (album != null) {
                        variables.add(album);
                    }
                }
                SelectionManager.getInstance().removeAllByKey(variables);
            }
            SelectionManager.getInstance().removeItems(adapter.getItems());
            SelectionManager.getInstance().addListener(this);
            SelectionManager.getInstance().addItems(adapter.getItems());
        } else {
            if (items != null) {
                ArrayList<FolderListItem> variables = new ArrayList<>();
                for (FolderListItem item : items) {
                    FolderListItem album = SelectionManager.getInstance()
                            .findBean(item.getKey(), 4);
                    if (album != null) {
                        variables.add(album);
                    }
                }
                SelectionManager.getInstance().removeAllByKey(variables);
            }
            SelectionManager.getInstance().removeItems(adapter.getItems());
        }
    }

    static class FixedLinearLayoutManager extends MyLinearLayoutManager {

        public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

    }
}
