/*
 * Shows the package list in a four-column grid with a select-all checkbox and a count, backed by
 * the shared SelectionManager. A cached list from ShareListCache is shown first.
 * FileCategoryLoader then reloads the list, refreshes the cache and redraws it while the fragment
 * is active. Selection changes arrive through onSelectionChanged, which re-syncs the checkbox and
 * rebinds every row. That listener is added when the view is built and removed when the view is
 * destroyed.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.AppListAdapter;
import com.lanmevia.shareit.adapter.MyGridLayoutManager;
import com.lanmevia.shareit.bean.FileListItem;

import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;

/**
 * 安装包列表界面
 */
public class PackageListFragment extends BaseFragment implements View.OnClickListener, SelectionManager.SelectionListener {

    private AppListAdapter adapter;
    private View progressView;
    private TextView countView;
    private CheckBox selectAllBox;
    private GridLayoutManager layoutManager;
    private View topView;
    private View emptyLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches from the singleton so it stops calling back into views that are gone.
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        int spanCount = 4;
        layoutManager = new ColumnGridLayoutManager(view.getContext(), spanCount, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AppListAdapter(this);
        recyclerView.setAdapter(adapter);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(R.string.packages);
        countView = (TextView) view.findViewById(R.id.count);
        selectAllBox = (CheckBox) view.findViewById(R.id.select);
        selectAllBox.setOnClickListener(this);
        SelectionManager.getInstance().addListener(this);
        emptyLayout = view.findViewById(R.id.empty_layout);
        topView = view.findViewById(R.id.top);
        // Showing the cached list first fills the grid at once while the reload below runs.
        List<FileListItem> cached = ShareListCache.getOtherItems();
        if (cached != null) {
            showPackages(cached);
        }
        loadPackages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the checkbox with the shared selection, which may have changed while this
        // screen was paused.
        updateSelectAllState(adapter.getItems());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Same re-sync when a hidden fragment is shown again.
        if (!hidden) {
            updateSelectAllState(adapter.getItems());
        }
    }

    private void loadPackages() {
        progressView.setVisibility(View.VISIBLE);
        FileCategoryLoader loader = new FileCategoryLoader();
        loader.loadMediaFiles(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> items, Loader<FileListItem> loader) {
                progressView.setVisibility(View.GONE);
                // The cache is updated even when the fragment is inactive, so a later view can
                // start from these results.
                ShareListCache.setOtherItems(items);
                // Views are touched only while isActive() reports true.
                if (!isActive()) {
                    return;
                }
                showPackages(items);
            }
        });
    }

    private void showPackages(List<FileListItem> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        updateSelectAllState(items);
        // Shows the size in parentheses, for example "(12)" for 12 items.
        countView.setText("(" + items.size() + ")");
        if (items == null || items.isEmpty()) {
            showEmptyState();
        } else {
            topView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void showEmptyState() {
        topView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int type, List<Item> items) {
        updateSelectAllState(adapter.getItems());
        // Rebinds every row with the payload 1213, so the adapter's payload-aware bind is used
        // rather than a full rebind.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    private void updateSelectAllState(List<FileListItem> items) {
        // The box is checked exactly when containsAllKeys reports the whole list as selected.
        selectAllBox.setChecked(SelectionManager.getInstance().containsAllKeys(items));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select) {
            onSelectAllClicked((CheckBox) v);
        }
    }

    private void onSelectAllClicked(CheckBox cb) {
        // The checkbox has already toggled when the click arrives. A checked box means select all
        // of these items, and an unchecked one means remove them.
        if (cb.isChecked()) {
            // The removal runs with the listener detached, so any notice it sends skips this
            // fragment. Re-attaching before addItems lets the final change refresh the box and the
            // rows.
            SelectionManager.getInstance().removeListener(this);
            SelectionManager.getInstance().removeItems(adapter.getItems());
            SelectionManager.getInstance().addListener(this);
            SelectionManager.getInstance().addItems(adapter.getItems());
        } else {
            SelectionManager.getInstance().removeItems(adapter.getItems());
        }
    }

    /**
     * Adds nothing to its parent and only passes the constructor arguments through.
     */
    static class ColumnGridLayoutManager extends MyGridLayoutManager {

        public ColumnGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
