/*
 * Hosts two child history lists behind a TabGroup and runs a multi-select action mode over
 * whichever child is showing. Tab index 0 maps to the child tagged "receive" (argument type 2) and
 * any other index maps to "send" (type 1). Each tab switch replaces the child with a fresh
 * instance and saves the index in HistoryActivity under "_video". Starting multi-select resets the
 * child's selection, tells the activity and locks the tabs; the action mode then tints the status
 * bar and slides up a bottom pane. Menu items and pane buttons are forwarded by id to the current
 * child, and destroying the mode undoes the tint, pane, activity state and tab lock.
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

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.view.TabGroup;

import java.io.File;
import java.util.List;

public class HistoryFragment3 extends MultiSelectFragment
        implements View.OnClickListener, Readiness, TabGroup.OnItemSelectListener {

    private TabGroup tabGroup;
    private View clearHistoryButton;
    private View deleteFileButton;
    /**
     * Kept off-screen by translating it down by its own measured height; the show and hide
     * animations move between that offset and 0.
     */
    private View bottomPane;
    /**
     * Visible only while the bottom pane is up: it appears when the show animation ends and
     * disappears as soon as the hide animation starts.
     */
    private View placeholder;
    /**
     * Status bar color captured in onPrepareActionMode and written back in onDestroyActionMode;
     * used only on Lollipop and later, where Window exposes the status bar color.
     */
    private int savedStatusBarColor;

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
                // Delete is always hidden; send shows only when the activity's mode is not above 0
                // or the host is not a HistoryActivity, and share shows unless the mode is exactly
                // 1.
                menu.findItem(R.id.delete).setVisible(false);
                menu.findItem(R.id.send).setVisible(!hasSelection());
                menu.findItem(R.id.share).setVisible(!isSingleSelected());

                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    // The current color is read before it is overwritten so onDestroyActionMode
                    // can put it back.
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(
                            R.color.colorAccent));
                }
                showBottomPane();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                handleActionItem(item.getItemId());
                // Returning false reports the item as not handled by this callback even though it
                // was forwarded to the child.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                exitSelectionMode();
            }
        };
    }

    /**
     * True only when the host is a HistoryActivity whose mode is exactly 1; any other host yields
     * false.
     */
    public boolean isSingleSelected() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity
                && ((HistoryActivity) activity).getMode() == 1;
    }

    /**
     * True only for a HistoryActivity host whose mode is greater than 0.
     */
    private boolean hasSelection() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity
                && ((HistoryActivity) activity).getMode() > 0;
    }

    /**
     * Returns null when no child with the matching tag is attached, and every caller treats that
     * as a no-op.
     */
    private HistoryFragment getCurrentFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (tabGroup.getIndex() == 0) {
            return (HistoryFragment) fm.findFragmentByTag("receive");
        } else {
            return (HistoryFragment) fm.findFragmentByTag("send");
        }
    }

    /**
     * Menu items and bottom-pane buttons share this path, so a button's view id must match the id
     * the child expects in onMenuItemClick.
     */
    private void handleActionItem(int id) {
        HistoryFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            return;
        }

        currentFragment.onMenuItemClick(id);
    }

    /**
     * When no child is attached this returns early, so the pane stays up and the tabs stay locked.
     */
    private void exitSelectionMode() {
        HistoryFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            return;
        }

        currentFragment.clearAdapter();
        hideBottomPane();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeEnded();
        }
        tabGroup.setSelectionEnabled(true);
    }

    @Override
    public void onClick(View v) {
        handleActionItem(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (TabGroup) view.findViewById(R.id.group);
        tabGroup.setOnItemSelectListener(this);
        // Tab 0 is set first; position 1 is applied only when HistoryActivity has saved it under
        // "_video".
        tabGroup.setCurrentPosition(0);
        clearHistoryButton = view.findViewById(R.id.clear_history);
        clearHistoryButton.setOnClickListener(this);
        deleteFileButton = view.findViewById(R.id.delete_file);
        deleteFileButton.setOnClickListener(this);
        bottomPane = view.findViewById(R.id.bottom_pane);
        // Zero specs are UNSPECIFIED, so the measured height is the pane's natural height before
        // layout; both animations reuse it as the off-screen offset.
        bottomPane.measure(0, 0);
        bottomPane.setTranslationY(bottomPane.getMeasuredHeight());
        placeholder = view.findViewById(R.id.placeholder);
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity
                && ((HistoryActivity) activity).getTabPosition("_video") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            // With the default tab, the receive child is attached directly here.
            showReceiveFragment();
        }

    }

    /**
     * commitAllowingStateLoss lets the swap run even after the activity has saved its state, but
     * the change is then not restored if that state is recreated.
     */
    private void replaceChild(BaseFragment fragment, String tag) {
        getChildFragmentManager().beginTransaction().replace(R.id.container,
                fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Animates translationY from the off-screen offset to 0 over 200 ms.
     */
    public void showBottomPane() {
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomPane,
                "translationY", bottomPane.getMeasuredHeight(), 0);
        bottomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Dropping the listeners releases the anonymous listener, which holds the
                // fragment, from the finished animator.
                animation.removeAllListeners();
                placeholder.setVisibility(View.VISIBLE);
            }
        });
        bottomAnimator.setDuration(200).start();
    }

    /**
     * Mirrors showBottomPane, except that the placeholder is removed as the slide starts rather
     * than when it ends.
     */
    public void hideBottomPane() {
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomPane,
                "translationY", 0, bottomPane.getMeasuredHeight());
        bottomAnimator.addListener(new AnimatorListenerAdapter() {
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
        bottomAnimator.setDuration(200).start();
    }

    /**
     * The delete condition reduces to count > 0 and either the flag is false or no record name is
     * a directory. For example, with count 2, the flag true and one record naming a directory,
     * delete is disabled while clear history stays enabled.
     */
    public void onSelectionChanged(int count, List<TaskRecord> list,
                                   boolean responseToSelectionChanged) {
        setActionTitle(getString(R.string._selected, count));
        deleteFileButton
                .setEnabled(count > 0 && (!responseToSelectionChanged
                        || responseToSelectionChanged
                        && !containsDirectory(list)));
        clearHistoryButton.setEnabled(count > 0);
        updateMenuIcons(count);
    }

    /**
     * Each record's name is treated as a file path; a null list counts as containing no directory.
     */
    private boolean containsDirectory(List<TaskRecord> beans) {
        if (beans != null) {
            for (TaskRecord bean : beans) {
                if (new File(bean.name).isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no action mode is active. With count 0, share and send get gray icons and
     * are disabled; any positive count restores the normal icons.
     */
    private void updateMenuIcons(int count) {
        Menu menu;
        if (actionMode != null && (menu = actionMode.getMenu()) != null) {
            menu.findItem(R.id.share).setIcon(count > 0 ? R.mipmap.icon_share : R.mipmap.icon_gray_share);
            menu.findItem(R.id.share).setEnabled(count > 0);
            menu.findItem(R.id.send).setIcon(count > 0 ? R.mipmap.icon_send : R.mipmap.icon_gray_send);
            menu.findItem(R.id.send).setEnabled(count > 0);
        }
    }

    /**
     * Runs when multi-select starts. Locking the tabs keeps the child under selection from being
     * swapped out until exitSelectionMode unlocks them.
     */
    @Override
    protected void trackMultiSelectClick() {
        super.trackMultiSelectClick();
        HistoryFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.resetSelection();
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeStarted();
        }
        tabGroup.setSelectionEnabled(false);
    }

    /**
     * The index is saved before switching so onViewCreated can restore the tab. A view id matching
     * neither send nor receive changes only the saved index.
     */
    @Override
    public void onItemSelected(int index, View view, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).saveTabPosition("_video",
                    index);
        }
        if (view.getId() == R.id.send) {
            showSendFragment();
        } else if (view.getId() == R.id.receive) {
            showReceiveFragment();
        }
    }

    /**
     * Each call builds a new child instead of reusing the one already tagged, so the child's state
     * is rebuilt on every switch.
     */
    private void showSendFragment() {
        HistoryFragment historyFragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        historyFragment.setArguments(bundle);
        replaceChild(historyFragment, "send");
    }

    private void showReceiveFragment() {
        HistoryFragment historyFragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        historyFragment.setArguments(bundle);
        replaceChild(historyFragment, "receive");
    }

}
