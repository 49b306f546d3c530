/*
 * Shows audio transfer history as two tabs, each hosting a HistoryListFragment2 in R.id.container:
 * "receive" (type 2) and "send" (type 1). The chosen tab is stored in HistoryActivity under
 * "_audio" and restored on view creation. While the multi-select action mode is open, the status
 * bar takes the accent colour and a bottom pane with clear and delete buttons slides in. Its
 * clicks, like menu clicks, go to the child matching the current tab. onSelectionChanged maps the
 * selection count onto the title, buttons and menu icons. Closing the action mode clears the
 * child's selection, hides the pane and lets the tabs switch again.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.view.TabGroup;

import java.io.File;
import java.util.List;

public class AudioHistoryFragment extends MultiSelectFragment
        implements View.OnClickListener
        , TabGroup.OnItemSelectListener {
    /**
     * currentFragment reads its index to find the live child, and multi-select disables its
     * selection.
     */
    private TabGroup tabGroup;
    private View clearButton;
    private View deleteButton;
    /**
     * Kept translated down by its measured height until showBottomPane animates it to 0.
     */
    private View bottomPane;
    /**
     * Shown once the pane has slid in; hidden as the pane begins to leave.
     */
    private View placeholder;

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

        // keep the bottom pane measured but pushed out of sight until selection starts
        bottomPane = view.findViewById(R.id.bottom_pane);
        // Spec 0 means UNSPECIFIED, so the pane takes its natural height before layout; that
        // height becomes the hiding offset.
        bottomPane.measure(0, 0);
        bottomPane.setTranslationY(bottomPane.getMeasuredHeight());
        placeholder = view.findViewById(R.id.placeholder);

        FragmentActivity activity = getActivity();
        // Only a saved value of 1 selects the second tab; otherwise the receive list is shown
        // straight away.
        if (activity instanceof HistoryActivity
                && ((HistoryActivity)activity).getTabPosition("_audio") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showReceivePage();
        }
    }

    /**
     * One child at a time sits in the container. The state-loss commit lets tab switches run after
     * state has been saved.
     */
    private void showChildFragment(BaseFragment fragment, String tag) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * 200 ms slide from the measured height to 0. The placeholder appears once the pane is in
     * place, and listeners are removed at the end.
     */
    public void showBottomPane() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPane, "translationY",
                new float[] {(float)bottomPane.getMeasuredHeight(), 0f});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();

                placeholder.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200L);
        animator.start();
    }

    /**
     * 200 ms slide back to the measured height. Hiding the placeholder at the start frees its
     * space while the pane is still moving.
     */
    public void hideBottomPane() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPane, "translationY",
                new float[] {0f, (float)bottomPane.getMeasuredHeight()});
        animator.addListener(new AnimatorListenerAdapter() {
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
        animator.setDuration(200L);
        animator.start();
    }

    /**
     * The position is saved even if neither id matches, in which case the shown page stays as it
     * was.
     */
    @Override
    public void onItemSelected(int position, View v, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).saveTabPosition("_audio", position);
        }
        if (v.getId() == R.id.send) {
            showSendPage();
        } else if (v.getId() == R.id.receive) {
            showReceivePage();
        }
    }

    /**
     * The "send" tag is the one currentFragment uses for any index other than 0.
     */
    private void showSendPage() {
        HistoryListFragment2 fragment = new HistoryListFragment2();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        fragment.setArguments(args);
        showChildFragment(fragment, "send");
    }

    /**
     * The "receive" tag is the one currentFragment uses for index 0.
     */
    private void showReceivePage() {
        HistoryListFragment2 fragment = new HistoryListFragment2();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        fragment.setArguments(args);
        showChildFragment(fragment, "receive");
    }

    /**
     * Holds the status bar colour captured when the action mode is prepared, for restoring on
     * destroy; used only on API 21 and later.
     */
    int savedStatusBarColor;
    @Override
    protected ActionMode.Callback createCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.history_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Delete stays hidden here because the pane's delete button does that job. Send
                // hides for any mode above 0 and share for mode 1.
                menu.findItem(R.id.delete).setVisible(false);
                menu.findItem(R.id.send).setVisible(!hasSelection());
                menu.findItem(R.id.share).setVisible(!isSingleItemSelected());

                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    // The existing colour is stored before being replaced, so onDestroyActionMode
                    // can restore it.
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();

                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }
                showBottomPane();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Same route as the pane buttons: the id goes to the current child's
                // onMenuItemSelected.
                handleActionItem(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                endSelection();
            }
        };
    }

    /**
     * Exactly mode 1 of HistoryActivity; other hosts give false.
     */
    public boolean isSingleItemSelected() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity
                && ((HistoryActivity)activity).getMode() == 1;
    }

    /**
     * Mode above 0 of HistoryActivity; other hosts give false.
     */
    private boolean hasSelection() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity
                && ((HistoryActivity)activity).getMode() > 0;
    }

    /**
     * Example: selection 2 with ssupportFolderDelete true and no directory among the records
     * enables delete; one directory disables it. Clear depends only on the count.
     */
    public void onSelectionChanged(int selection
            , List<TaskRecord> selectedItems, boolean ssupportFolderDelete) {
        setActionTitle(getString(R.string._selected
                , selection));

        deleteButton.setEnabled(selection > 0
                && (!ssupportFolderDelete || (ssupportFolderDelete && !containsDirectory(selectedItems))));
        clearButton.setEnabled(selection > 0);

        updateMenuIcons(selection);
    }

    /**
     * Each record's name is checked as a file path. A null list or no directories returns false;
     * the loop stops at the first directory.
     */
    private boolean containsDirectory(List<TaskRecord> selectedItems) {
        if (selectedItems != null) {
            for (TaskRecord record : selectedItems) {
                if (new File(record.name).isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a live action mode with a menu. A count of 0 greys and disables share and send; any
     * higher count restores their normal icons.
     */
    private void updateMenuIcons(int selection) {
        if (actionMode == null) {
            return;
        }
        Menu menu = actionMode.getMenu();
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.share).setIcon(
                selection > 0 ? R.mipmap.icon_share : R.mipmap.icon_gray_share);
        menu.findItem(R.id.share).setEnabled(selection > 0);

        menu.findItem(R.id.send).setIcon(
                selection > 0 ? R.mipmap.icon_send : R.mipmap.icon_gray_send);
        menu.findItem(R.id.send).setEnabled(selection > 0);
    }

    /**
     * Tab 0 looks up "receive", anything else "send"; null when that child is not attached yet.
     */
    private HistoryListFragment2 currentFragment() {
        FragmentManager fm = getChildFragmentManager();
        int idx = tabGroup.getIndex();
        if (idx == 0) {
            return (HistoryListFragment2)fm.findFragmentByTag("receive");
        }
        return (HistoryListFragment2)fm.findFragmentByTag("send");
    }

    @Override
    protected void trackMultiSelectClick() {
        // The base class acts first. Then the child's active item is cleared, the activity is
        // notified, and tabs are locked so the selection stays within one list.
        super.trackMultiSelectClick();
        HistoryListFragment2 fragment = currentFragment();
        if (fragment != null) {
            fragment.clearActiveItem();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).onSelectionModeStarted();
        }
        tabGroup.setSelectionEnabled(false);
    }

    /**
     * Silently ignored when the current tab has no child.
     */
    private void handleActionItem(int actionId) {
        HistoryListFragment2 fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        fragment.onMenuItemSelected(actionId);
    }

    /**
     * When a child exists, its selection is cleared, the pane hides, the activity is told and the
     * tabs unlock, in that order.
     */
    private void endSelection() {
        HistoryListFragment2 fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        fragment.clearSelection();
        hideBottomPane();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).onSelectionModeEnded();
        }
        tabGroup.setSelectionEnabled(true);
    }

    @Override
    public void onClick(View v) {
        handleActionItem(v.getId());
    }
}
