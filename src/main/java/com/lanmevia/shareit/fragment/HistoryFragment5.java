/*
 * Hosts the send and receive transfer history as two tabbed child lists, and runs the multi-select
 * action mode over whichever list is showing. Each tab installs a HistoryListFragment3 tagged send
 * or receive, and HistoryActivity stores the last chosen tab. While the action mode is active, the
 * status bar takes the accent color, a bottom pane with clear and delete buttons slides in, and
 * tab switching is disabled. Menu items and pane buttons both forward their ids to the current
 * list fragment. onSelectionChanged updates the title, the buttons and the menu items from the
 * selection count.
 */
package com.lanmevia.shareit.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.view.TabGroup;

import java.io.File;
import java.util.List;

public class HistoryFragment5 extends MultiSelectFragment implements View.OnClickListener, TabGroup.OnItemSelectListener {
    private TabGroup tabGroup;
    private View bottomPane;
    private View placeholder;
    private View clearButton;
    private View deleteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (TabGroup) view.findViewById(R.id.group);
        tabGroup.setOnItemSelectListener(this);
        tabGroup.setCurrentPosition(0);
        clearButton = view.findViewById(R.id.clear_history);
        clearButton.setOnClickListener(this);
        deleteButton = view.findViewById(R.id.delete_file);
        deleteButton.setOnClickListener(this);
        bottomPane = view.findViewById(R.id.bottom_pane);
        // measure(0, 0) passes UNSPECIFIED specs, which yields a measured height before the first
        // layout pass. That height is the hidden offset used here and by both pane animations.
        bottomPane.measure(0, 0);
        // Start with the bottom pane hidden below its own height
        bottomPane.setTranslationY(bottomPane.getMeasuredHeight());
        placeholder = view.findViewById(R.id.placeholder);
        // A saved position of 1 only moves the tab group and returns without adding a child here.
        // Any other value, or another host activity, shows the receive list.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            if (((HistoryActivity) activity).getTabPosition("_file") == 1) {
                tabGroup.setCurrentPosition(1);
                return;
            }
        }
        showReceiveTab();
    }

    /**
     * replace keeps one child in the container, and the name becomes the tag that
     * currentTabFragment later looks up.
     */
    private void showChild(BaseFragment fragment, String name) {
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragment, name).commitAllowingStateLoss();
    }

    @Override
    public void onItemSelected(int position, View currView, TabGroup prevSelected) {
        // The chosen position is saved under the _file key that onViewCreated reads back. The
        // child to show is then picked by the tapped view's id, not by position.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).saveTabPosition("_file", position);
        }
        if (currView.getId() == R.id.send) {
            showSendTab();
        } else if (currView.getId() == R.id.receive) {
            showReceiveTab();
        }
    }

    private void showSendTab() {
        // The send and receive lists differ only in the type argument (1 here, 2 for receive) and
        // in their tag.
        BaseFragment fragment = new HistoryListFragment3();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        fragment.setArguments(args);
        showChild(fragment, "send");
    }

    private void showReceiveTab() {
        BaseFragment fragment = new HistoryListFragment3();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        fragment.setArguments(args);
        showChild(fragment, "receive");
    }

    /**
     * Status bar color saved while the action mode is being prepared and put back when the mode is
     * destroyed.
     */
    int savedBarColor;

    public void onSelectionChanged(int state, List<TaskRecord> selected, boolean isMulti) {
        // state is the selection count. Delete needs at least one item and, in multi mode, no
        // directory among the selected records. With isMulti true and one folder selected it stays
        // disabled, while a single selection outside multi mode enables it even for a folder.
        setActionTitle(getString(R.string._selected, state));
        deleteButton.setEnabled(state > 0 && (!isMulti || isMulti && !hasDirectory(selected)));
        clearButton.setEnabled(state > 0);
        updateMenu(state);
    }

    private boolean hasDirectory(List<TaskRecord> selected) {
        // Each record's name is used as a file path, and a null list counts as having no
        // directory.
        if (selected != null) {
            for (TaskRecord taskRecord : selected) {
                if (new File(taskRecord.name).isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateMenu(int state) {
        // Touches the menu only while an action mode exists. Share and send switch to gray icons
        // and are disabled when nothing is selected.
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                menu.findItem(R.id.share).setIcon(state > 0 ? R.mipmap.icon_share : R.mipmap.icon_gray_share);
                menu.findItem(R.id.share).setEnabled(state > 0);
                menu.findItem(R.id.send).setIcon(state > 0 ? R.mipmap.icon_send : R.mipmap.icon_gray_send);
                menu.findItem(R.id.send).setEnabled(state > 0);
            }
        }
    }

    public void showBottomPane() {
        // Slides the pane from its measured height up to 0 over 200 ms and shows the placeholder
        // only once it has arrived. hideBottomPane is the mirror image, hiding the placeholder as
        // soon as the slide starts.
        ObjectAnimator oa = ObjectAnimator.ofFloat(bottomPane, "translationY", bottomPane.getMeasuredHeight(), 0);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                placeholder.setVisibility(View.VISIBLE);
            }
        });
        oa.setDuration(200);
        oa.start();
    }

    public void hideBottomPane() {
        ObjectAnimator oa = ObjectAnimator.ofFloat(bottomPane, "translationY", 0, bottomPane.getMeasuredHeight());
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                placeholder.setVisibility(View.GONE);
            }
        });
        oa.setDuration(200);
        oa.start();
    }

    @Override
    protected ActionMode.Callback createCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.history_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Delete is always hidden in the menu. Send is hidden for any mode above 0, and
                // share only for mode 1.
                menu.findItem(R.id.delete).setVisible(false);
                menu.findItem(R.id.send).setVisible(!isSendBlocked());
                menu.findItem(R.id.share).setVisible(!isShareBlocked());
                FragmentActivity activity = getActivity();
                // getStatusBarColor and setStatusBarColor need API 21, so older devices keep their
                // bar color untouched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    Window window = activity.getWindow();
                    savedBarColor = window.getStatusBarColor();
                    window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }
                showBottomPane();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                onActionItem(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    Window window = activity.getWindow();
                    window.setStatusBarColor(savedBarColor);
                }
                // Clears the list's selection, hides the pane, notifies the activity and
                // re-enables tab switching.
                onActionModeEnded();
            }
        };
    }

    public boolean isShareBlocked() {
        // Outside HistoryActivity neither share nor send is blocked.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            int mode = ((HistoryActivity) activity).getMode();
            if (mode == 1) return true;
            return false;
        }
        return false;
    }

    private boolean isSendBlocked() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            int mode = ((HistoryActivity) activity).getMode();
            if (mode > 0) return true;
            return false;
        }
        return false;
    }

    private HistoryListFragment3 currentTabFragment() {
        // Tab index 0 maps to the receive list and any other index to send. The result is null if
        // that child has not been added yet.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (tabGroup.getIndex() == 0) {
            return (HistoryListFragment3) fragmentManager.findFragmentByTag("receive");
        }
        return (HistoryListFragment3) fragmentManager.findFragmentByTag("send");
    }

    @Override
    protected void trackMultiSelectClick() {
        // Entering multi-select clears any selection in the visible list, tells the activity, and
        // locks the tab group so the selection stays within one list.
        super.trackMultiSelectClick();
        HistoryListFragment3 frag = currentTabFragment();
        if (frag != null) frag.deselectAll();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeStarted();
        }
        tabGroup.setSelectionEnabled(false);
    }

    private void onActionItem(int id) {
        HistoryListFragment3 frag = currentTabFragment();
        if (frag == null) return;
        frag.onMenuItemClick(id);
    }

    private void onActionModeEnded() {
        // If no list fragment is found, this returns before hiding the pane, notifying the
        // activity or re-enabling the tab group.
        HistoryListFragment3 frag = currentTabFragment();
        if (frag == null) return;
        frag.resetSelection();
        hideBottomPane();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeEnded();
        }
        tabGroup.setSelectionEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // The clear and delete buttons use the same route as the action menu, so the list fragment
        // receives their view ids as menu item ids.
        onActionItem(v.getId());
    }

}
