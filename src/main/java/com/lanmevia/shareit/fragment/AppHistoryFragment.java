/*
 * Shows app transfer history as two tabs, each hosting a HistoryListFragment in R.id.container:
 * "receive" (type 2) and "send" (type 1). The chosen tab is stored in HistoryActivity under "_app"
 * and restored when the view is rebuilt. During multi-select, the action-mode callback tints the
 * status bar and slides up a bottom pane with delete and clear buttons. Menu and button clicks are
 * forwarded to whichever child matches the current tab. onSelectionChanged turns the selection
 * count into the title, button states and menu icons. Ending the action mode clears the child's
 * selection, hides the pane and unlocks tab switching.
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

public class AppHistoryFragment extends MultiSelectFragment implements View.OnClickListener
        , TabGroup.OnItemSelectListener {

    /**
     * Its index picks which child currentFragment looks up, and selection on it is switched off
     * while multi-select runs.
     */
    private TabGroup tabGroup;
    private View deleteButton;
    private View clearButton;
    /**
     * Starts shifted down by its own measured height; the two pane animations move translationY
     * between that height and 0.
     */
    private View bottomPane;
    /**
     * Becomes visible only after the pane has finished sliding in, and is gone as soon as it
     * starts sliding out.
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

        deleteButton = view.findViewById(R.id.delete_file);
        deleteButton.setOnClickListener(this);
        clearButton = view.findViewById(R.id.clear_history);
        clearButton.setOnClickListener(this);

        // keep the bottom pane measured but pushed out of sight until selection starts
        bottomPane = view.findViewById(R.id.bottom_pane);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the pane measures to its wanted
        // height before any layout pass, giving a real offset to hide it by.
        bottomPane.measure(0, 0);
        bottomPane.setTranslationY(bottomPane.getMeasuredHeight());
        placeholder = view.findViewById(R.id.placeholder);

        FragmentActivity activity = getActivity();
        // A saved position of 1 is restored through the TabGroup; any other value, or a host that
        // is not HistoryActivity, falls back to showing the receive page directly.
        if (activity instanceof HistoryActivity
                && ((HistoryActivity)activity).getTabPosition("_app") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showReceivePage();
        }
    }

    /**
     * replace keeps at most one child in the container. commitAllowingStateLoss lets a tab switch
     * go through even after the activity saved its state.
     */
    private void showChildFragment(BaseFragment fragment, String tag) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * The position is saved before the page switches. The page itself is chosen by the tab view's
     * id, so a view with neither id saves a position but shows nothing new.
     */
    @Override
    public void onItemSelected(int position, View v, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).saveTabPosition("_app", position);
        }
        if (v.getId() == R.id.send) {
            showSendPage();
        } else if (v.getId() == R.id.receive) {
            showReceivePage();
        }
    }

    /**
     * The "send" tag is what currentFragment searches for when the tab index is not 0.
     */
    private void showSendPage() {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        fragment.setArguments(args);
        showChildFragment(fragment, "send");
    }

    /**
     * The "receive" tag pairs with tab index 0 in currentFragment.
     */
    private void showReceivePage() {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        fragment.setArguments(args);
        showChildFragment(fragment, "receive");
    }

    /**
     * True whenever HistoryActivity reports a mode above 0; false for any other host activity.
     */
    private boolean hasSelection() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity
                && ((HistoryActivity)activity).getMode() > 0;
    }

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
                // Delete never appears in this menu, since deletion goes through the bottom-pane
                // button. Send is hidden once the mode is above 0, and share is hidden when the
                // mode is exactly 1.
                menu.findItem(R.id.delete).setVisible(false);
                menu.findItem(R.id.send).setVisible(!hasSelection());
                menu.findItem(R.id.share).setVisible(!isSingleItemSelected());

                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    // The current colour is kept so onDestroyActionMode can put it back. Both
                    // calls exist only from API 21, hence the version check.
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();

                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccent));

                    ((HistoryActivity)activity).onSelectionModeStarted();
                }
                showBottomPane();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Menu items and bottom-pane buttons share handleActionItem, so the child fragment
                // receives a single id either way.
                handleActionItem(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);

                    ((HistoryActivity)activity).onSelectionModeEnded();
                }
                endSelection();
            }
        };
    }

    public boolean isSingleItemSelected() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity
                && ((HistoryActivity)activity).getMode() == 1;
    }

    /**
     * Animates translationY from the measured height to 0 over 200 ms. Listeners are dropped on
     * end so this animator keeps no reference to the fragment.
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
     * The reverse slide, from 0 down to the measured height. The placeholder disappears at the
     * start rather than the end, so the content under it reclaims the space while the pane moves
     * out.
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
     * Index 0 maps to the "receive" tag and every other index to "send". The result is null when
     * no child with that tag has been committed yet.
     */
    private HistoryListFragment currentFragment() {
        FragmentManager fm = getChildFragmentManager();
        int idx = tabGroup.getIndex();
        if (idx == 0) {
            return (HistoryListFragment)fm.findFragmentByTag("receive");
        }
        return (HistoryListFragment)fm.findFragmentByTag("send");
    }

    /**
     * Set in onPrepareActionMode and read back in onDestroyActionMode; meaningful only on API 21
     * and later.
     */
    int savedStatusBarColor;
    @Override
    protected void trackMultiSelectClick() {
        super.trackMultiSelectClick();
        HistoryListFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.refreshAdapter();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).onSelectionModeStarted();
        }
        tabGroup.setSelectionEnabled(false);
    }

    /**
     * Does nothing when the current tab has no child yet, so an early click is dropped.
     */
    private void handleActionItem(int actionId) {
        HistoryListFragment fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        fragment.handleMenuAction(actionId);
    }

    /**
     * Order matters: the child's selection is cleared before the pane hides and the tabs unlock.
     * If no child is found, none of these steps run.
     */
    private void endSelection() {
        HistoryListFragment fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        fragment.clearAdapterSelection();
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

    /**
     * Example: selection 3 with ssupportFolderDelete true and one record naming a directory leaves
     * delete disabled. The same selection with ssupportFolderDelete false enables it. Clear only
     * needs a count above 0.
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
     * Treats each record's name as a file path and stops at the first directory; a null list
     * counts as having none.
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
     * Skipped when no action mode or menu exists. With 0 selected, share and send get grey icons
     * and are disabled.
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
}
