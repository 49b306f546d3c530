/*
 * Shows a list of app entries in a four-column grid with a count and a select-all checkbox, all
 * tied to the SelectionManager from getInstance(). onViewCreated registers this fragment as a
 * selection listener, shows any list already held in ShareListCache, and then always starts a
 * fresh load whose result is written back to the cache and replaces what is shown. Each selection
 * change re-derives the checkbox state and repaints every row, and onDestroyView removes the
 * listener that onViewCreated added.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.AppAdapter;
import com.lanmevia.shareit.adapter.MyGridLayoutManager;
import com.lanmevia.shareit.bean.AppListItem;

import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;
import unnamed.ShareListCache;

public class AppFragment extends BaseFragment implements View.OnClickListener, SelectionManager.SelectionListener {
    private View progressView;
    private AppAdapter appAdapter;
    private TextView countView;
    private CheckBox selectAllCheckBox;
    private GridLayoutManager layoutManager;
    private View emptyView;
    private View topView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the progress, recyclerview, title, count, select, empty_layout
        // and top views that onViewCreated looks up by id.
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the addListener call in onViewCreated, so selection changes stop reaching this
        // fragment once its views are released.
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new AppLayoutManager(view.getContext(), 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        appAdapter = new AppAdapter(this);
        recyclerView.setAdapter(appAdapter);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.apps);

        countView = (TextView) view.findViewById(R.id.count);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.select);
        selectAllCheckBox.setOnClickListener(this);
        SelectionManager.getInstance().addListener(this);
        emptyView = view.findViewById(R.id.empty_layout);
        topView = view.findViewById(R.id.top);
        // 显示缓存数据
        if (ShareListCache.getAppItems() != null) {
            showApps(ShareListCache.getAppItems());
        }
        // Runs even when cached items were just shown, so the cached list stays on screen until
        // the fresh result replaces it.
        loadApps();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCheckState(appAdapter.getItems());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // 此Fragment的复选框可能需要更新
            updateCheckState(appAdapter.getItems());
        }
    }

    private void loadApps() {
        progressView.setVisibility(View.VISIBLE);
        new FileCategoryLoader().loadApps(new ResultCallback<AppListItem>() {
            @Override
            public void deliver(List<AppListItem> items, Loader<AppListItem> loader) {
                // The progress view is hidden and the cache updated before the isActive check, so
                // a result that arrives after the fragment stops being active is still kept for
                // the next time the view is created; only the redraw is skipped.
                progressView.setVisibility(View.GONE);
                ShareListCache.setAppItems(items);
                if (!isActive()) {
                    return;
                }
                showApps(items);
            }
        });
    }

    private void showApps(List<AppListItem> items) {
        appAdapter.setItems(items);
        appAdapter.notifyDataSetChanged();
        countView.setText("(" + items.size() + ")");
        updateCheckState(items);
        // An empty result hides the top view and shows the empty layout, and a non-empty one
        // reverses both.
        if (items == null || items.isEmpty()) {
            showEmptyState();
        } else {
            topView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateCheckState(List<AppListItem> items) {
        // The checkbox is checked exactly when containsAllKeys returns true for the given list.
        boolean hasAllKeys = SelectionManager.getInstance().containsAllKeys(items);
        selectAllCheckBox.setChecked(hasAllKeys);
    }

    private void showEmptyState() {
        topView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select) {
            onSelectAllClicked((CheckBox) v);
        }
    }

    private void onSelectAllClicked(CheckBox box) {
        // By the time onClick runs the checkbox has already toggled, so isChecked gives the new
        // state. Unregistering during removeItems keeps that removal from firing
        // onSelectionChanged, which would recompute the box before the items are re-added; the
        // listener is back in place for addItems, so one notification refreshes the checkbox and
        // rows.
        if (box.isChecked()) {
            SelectionManager.getInstance().removeListener(this);
            SelectionManager.getInstance().removeItems(appAdapter.getItems());
            SelectionManager.getInstance().addListener(this);
            SelectionManager.getInstance().addItems(appAdapter.getItems());
        } else {
            // Unchecking passes only this list's items to removeItems.
            SelectionManager.getInstance().removeItems(appAdapter.getItems());
        }
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int eventType, List<Item> items) {
        updateCheckState(appAdapter.getItems());
        // The payload object lets the adapter rebind rows partially rather than fully redrawing
        // each one.
        appAdapter.notifyItemRangeChanged(0, appAdapter.getItemCount(), Integer.valueOf(1213));
    }

    static class AppLayoutManager extends MyGridLayoutManager {
        public AppLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
