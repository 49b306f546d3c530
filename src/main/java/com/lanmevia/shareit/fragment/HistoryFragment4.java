/*
 * Runs a history screen with send and receive tabs, each backed by a new HistoryListFragment4 that
 * replaces the previous child in one container. trackMultiSelectClick starts multi-select: it puts
 * the current child into selection mode, tells the HistoryActivity host and turns off tab
 * selection. The action-mode callback then recolours the status bar and slides up a bottom pane
 * with delete and clear buttons. finishActionMode2 undoes all of these steps when the mode is
 * destroyed. Menu items and both pane buttons pass their id to the current child's
 * onMenuItemSelected. updateSelection refreshes the title, button states and menu icons from a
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

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.view.TabGroup;

import java.io.File;
import java.util.List;

public class HistoryFragment4 extends MultiSelectFragment implements View.OnClickListener, Readiness, TabGroup.OnItemSelectListener {
    private TabGroup tabGroup;
    private View bottomPane;
    private View placeholder;
    private View deleteButton;
    private View clearButton;
    /**
     * Holds the status bar colour read in onPrepareActionMode, so onDestroyActionMode can put it
     * back. It is only used on Lollipop and later.
     */
    int savedStatusBarColor;

    public HistoryFragment4() {
    }

    @Override
    protected ActionMode.Callback createCallback() {
        return new android.support.v7.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.history_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Delete in the menu is always hidden, because the bottom pane has its own delete
                // button. Send shows only while the host's mode is not above 0, and share only
                // while the mode is not 1.
                menu.findItem(R.id.delete).setVisible(false);
                menu.findItem(R.id.send).setVisible(!hasSelection());
                menu.findItem(R.id.share).setVisible(!isSingleSelected());
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    // The current colour is captured just before the accent colour replaces it.
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }
                showBottomPane();
                // Returning false tells the framework, under the ActionMode.Callback contract,
                // that the menu was not updated. The pane still slides up on every prepare call.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                // Returning false reports the click as not handled, after it has been forwarded to
                // the current child.
                dispatchActionItem(id);
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                // Restores the status bar first, then tears down the selection state through
                // finishActionMode2.
                finishActionMode2();
            }
        };
    }

    /**
     * The child is chosen by the tab group's index, not by the last page switched in: 0 maps to
     * "receive" and anything else to "send". Returns null when no fragment is attached under that
     * tag, for example before the asynchronous commit has run.
     */
    private HistoryListFragment4 currentChildFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (tabGroup.getIndex() == 0) {
            return (HistoryListFragment4) fm.findFragmentByTag("receive");
        } else {
            return (HistoryListFragment4) fm.findFragmentByTag("send");
        }
    }

    /**
     * Menu items and the bottom pane's buttons share this route. If no current child is found, the
     * action does nothing.
     */
    private void dispatchActionItem(int itemId) {
        HistoryListFragment4 child = currentChildFragment();
        if (child == null) {
            return;
        }
        child.onMenuItemSelected(itemId);
    }

    /**
     * Reverses trackMultiSelectClick: the child leaves selection mode, the pane slides down, the
     * host is told and tab selection is turned back on. If no child is found it returns at once
     * and leaves the pane, host and tabs unchanged.
     */
    private void finishActionMode2() {
        HistoryListFragment4 child = currentChildFragment();
        if (child == null) {
            return;
        }
        child.exitSelectionMode();
        hideBottomPane();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeEnded();
        }
        tabGroup.setSelectionEnabled(true);
    }

    /**
     * Example: 3 selected, shareOrSend true and one record whose name is a directory gives delete
     * disabled and clear enabled. With shareOrSend false, delete is enabled whenever selected is
     * above 0.
     */
    public void updateSelection(int selected, List<TaskRecord> records, boolean shareOrSend) {
        setActionTitle(getString(R.string._selected, selected));
        deleteButton.setEnabled(selected > 0 && (!shareOrSend || (shareOrSend && !containsDirectory(records))));
        clearButton.setEnabled(selected > 0);
        updateMenuIcons(selected);
    }

    /**
     * Treats each record's name as a file path and asks the file system whether it is a directory.
     * A null list counts as containing no directory.
     */
    private boolean containsDirectory(List<TaskRecord> records) {
        if (records != null) {
            for (TaskRecord record : records) {
                if (new File(record.name).isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When nothing is selected, share and send get grey icons and are disabled. This is skipped
     * while the inherited actionMode is null or has no menu.
     */
    private void updateMenuIcons(int selected) {
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                menu.findItem(R.id.share).setIcon(selected > 0 ? R.mipmap.icon_share : R.mipmap.icon_gray_share);
                menu.findItem(R.id.share).setEnabled(selected > 0);
                menu.findItem(R.id.send).setIcon(selected > 0 ? R.mipmap.icon_send : R.mipmap.icon_gray_send);
                menu.findItem(R.id.send).setEnabled(selected > 0);
            }
        }
    }


    /**
     * Runs the base class handling first. Turning off tab selection keeps currentChildFragment
     * pointed at the same child for the whole mode.
     */
    @Override
    protected void trackMultiSelectClick() {
        super.trackMultiSelectClick();
        HistoryListFragment4 child = currentChildFragment();
        if (child != null) {
            child.enterSelectionMode();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeStarted();
        }
        tabGroup.setSelectionEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (TabGroup) view.findViewById(R.id.group);
        // The listener is registered before the first setCurrentPosition call.
        tabGroup.setOnItemSelectListener(this);
        tabGroup.setCurrentPosition(0);
        deleteButton = view.findViewById(R.id.delete_file);
        deleteButton.setOnClickListener(this);
        clearButton = view.findViewById(R.id.clear_history);
        clearButton.setOnClickListener(this);
        bottomPane = view.findViewById(R.id.bottom_pane);
        // measure(0, 0) passes UNSPECIFIED specs, so the pane reports its natural height before
        // layout. Translating it by that height parks it just below its place, which is where
        // showBottomPane starts its animation.
        bottomPane.measure(0, 0);
        bottomPane.setTranslationY(bottomPane.getMeasuredHeight());
        placeholder = view.findViewById(R.id.placeholder);
        FragmentActivity activity = getActivity();
        // A stored tab of 1 under "_all" only sets the position and skips showReceivePage.
        // Otherwise the receive page is shown.
        if (activity instanceof HistoryActivity) {
            if (((HistoryActivity) activity).getTabPosition("_all") == 1) {
                tabGroup.setCurrentPosition(1);
                return;
            }
        }
        showReceivePage();
    }

    /**
     * replace drops the previous child, so every tab switch builds a new list fragment and the old
     * one's state is discarded.
     */
    private void switchChild(BaseFragment fragment, String tag) {
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Both checks read the host's mode: above 0 counts as a selection, exactly 1 as a single
     * selection. A host that is not a HistoryActivity gives false.
     */
    private boolean hasSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            return ((HistoryActivity) activity).getMode() > 0;
        }
        return false;
    }

    public boolean isSingleSelected() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            return ((HistoryActivity) activity).getMode() == 1;
        }
        return false;
    }

    public void showBottomPane() {
        // Slides the pane from its measured height to 0 over 200 ms. The placeholder appears only
        // once the pane is fully up.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bottomPane, "translationY", bottomPane.getMeasuredHeight(), 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                placeholder.setVisibility(View.VISIBLE);
            }
        });
        anim.setDuration(200);
        anim.start();
    }

    public void hideBottomPane() {
        // The reverse slide: the placeholder is hidden as soon as the animation starts, before the
        // pane has moved out.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bottomPane, "translationY", 0, bottomPane.getMeasuredHeight());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                placeholder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
            }
        });
        anim.setDuration(200);
        anim.start();
    }

    @Override
    public void onItemSelected(int index, View v, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).saveTabPosition("_all", index);
        }
        // The index is saved under "_all", but the page is chosen by the tapped view's id. A view
        // with neither id saves the index and switches nothing.
        if (v.getId() == R.id.send) {
            showSendPage();
        } else if (v.getId() == R.id.receive) {
            showReceivePage();
        }
    }

    private void showSendPage() {
        HistoryListFragment4 fragment = new HistoryListFragment4();
        Bundle args = new Bundle();
        // Type 1 marks the send page and type 2 the receive page. The tag passed to switchChild is
        // the one currentChildFragment looks up.
        args.putInt("type", 1);
        fragment.setArguments(args);
        switchChild(fragment, "send");
    }

    private void showReceivePage() {
        HistoryListFragment4 fragment = new HistoryListFragment4();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        fragment.setArguments(args);
        switchChild(fragment, "receive");
    }

    @Override
    public void onClick(View v) {
        // The pane's delete and clear buttons pass their own view ids to the current child, the
        // same route menu items take.
        dispatchActionItem(v.getId());
    }
}
