/*
 * Gives history fragments a "select more" options entry that opens a support ActionMode, using a
 * callback that each subclass builds. The fragment registers with HistoryActivity from
 * onCreateView until onDestroyView. setListEmpty stores the flag and invalidates the menu, and
 * onPrepareOptionsMenu then shows the entry only for a non-empty list. Ending the mode through
 * finishActionMode or isReady calls the host's onSelectionModeEnded. isReady returns true only
 * when it closed an open mode.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;

import unnamed.AnalyticsLogger;

/**
 * 多选基类：提供AppCompat ActionMode的启动/文案更新/销毁，
 * 由子类提供ActionMode.Callback的创建与业务逻辑。
 *
 * 设计要点：
 * - onCreate中启用OptionsMenu以显示“更多”菜单项（多选入口）；
 * - 暴露setListEmpty以控制“更多”是否可见（空列表时隐藏）；
 * - startMultiSelect/finishActionMode提供统一入口，进入/退出选择模式；
 * - 与Host的注册/清空通信: register(this) + onSelectionCleared();
 * - 提供进入多选的埋点: trackMultiSelectClick()；
 * - Readiness: 若ActionMode存在则结束它并返回true。
 */
public abstract class MultiSelectFragment extends BaseFragment implements Readiness {
    /**
     * Non-null only between startMultiSelect and finishActionMode or isReady.
     */
    protected ActionMode actionMode;

    /**
     * Looked up again on each menu preparation, because the menu can be rebuilt.
     */
    private MenuItem selectMoreItem;
    /**
     * Starts true, so the entry stays hidden until a child list reports items.
     */
    private boolean listEmpty = true;

    /**
     * 流程：启用OptionsMenu，用于显示“更多”入口（进入多选）。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //enable OptionsMenu
        setHasOptionsMenu(true);
    }

    /**
     * 流程：向Host注册。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //register to listen to FragmentActivity events
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).register(this);
        }
        // Returns the base class's view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 流程：从Host解除注册；销毁时确保关闭ActionMode并处理清理事务。
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //unregister from FragmentActivity events
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).unregister(this);
        }
        // Runs after unregistering, so an open mode does not outlive the view.
        finishActionMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.select_more, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        selectMoreItem = menu.findItem(R.id.select_more);
        if (selectMoreItem != null) {
            // The entry is shown only while the list has items.
            selectMoreItem.setVisible(!listEmpty);
        }
    }

    /**
     * 流程：更新“更多”入口可见性（空列表隐藏），并请求刷新OptionsMenu。
     */
    public void setListEmpty(boolean listEmpty) {
        this.listEmpty = listEmpty;
        FragmentActivity activity = getActivity();
        // When detached, only the flag is stored, and it is applied at the next menu preparation.
        if (activity != null) activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // super is still called, and its result is returned.
        if (itemId == R.id.select_more) {
            startMultiSelect();
        }
        return super.onOptionsItemSelected(item);
    }

    public void startMultiSelect() {
        FragmentActivity activity = getActivity();
        // Only an AppCompatActivity can start a support mode; the analytics event is logged on
        // each start.
        if (activity instanceof AppCompatActivity) {
            //use support ActionBar
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(createCallback());
            trackMultiSelectClick();
        }
    }

    protected void trackMultiSelectClick() {
        AnalyticsLogger.logContentSelect("Click_History", "MultiSelect");
    }

    /**
     * The subclass's callback defines the mode's menu and what its items do.
     */
    protected abstract ActionMode.Callback createCallback();

    public void setActionTitle(String title) {
        // Does nothing when no mode is open.
        if (actionMode != null) {
            actionMode.setTitle(title);
        }
    }

    /**
     * 流程：结束ActionMode，清空引用并通知Host清空选择态。
     */
    public void finishActionMode() {
        // A no-op when no mode is open, so calling it twice is harmless.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).onSelectionModeEnded();
            }
        }
    }

    @Override
    public boolean isReady() {
        // Closes an open mode like finishActionMode and reports true. With no mode open it returns
        // false and changes nothing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).onSelectionModeEnded();
            }
            return true;
        }
        return false;
    }
}
