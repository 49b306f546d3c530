/*
 * Hosts the send and receive history lists as child MediaHistoryFragment instances switched by a
 * two-item TabGroup, and remembers the chosen tab in HistoryActivity under "_image". It also
 * drives multi-select: the ActionMode callback from createCallback sets up the menu, swaps the
 * status bar colour and slides in a bottom pane with clear-history and delete-file buttons, while
 * onSelectionChanged keeps the title, buttons and icons in step with the selection count. Button
 * and menu actions are forwarded to whichever child currentFragment finds, and tab switching is
 * disabled while selection mode is on so that target stays fixed.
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
import android.view.Window;

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.view.TabGroup;

import java.io.File;
import java.util.List;

public class HistoryFragment6 extends MultiSelectFragment implements View.OnClickListener, TabGroup.OnItemSelectListener {
    private TabGroup tabGroup;
    /**
     * Holds the status bar colour in effect when the action mode was prepared, so
     * onDestroyActionMode can put it back.
     */
    int savedStatusBarColor;
    private View clearHistoryButton;
    private View deleteFileButton;
    private View bottomPane;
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

        clearHistoryButton = view.findViewById(R.id.clear_history);
        clearHistoryButton.setOnClickListener(this);

        deleteFileButton = view.findViewById(R.id.delete_file);
        deleteFileButton.setOnClickListener(this);

        bottomPane = view.findViewById(R.id.bottom_pane);

        // Measuring with 0, an unspecified spec, gives the pane its natural height before any
        // layout pass, so translating by that height pushes it just below its own position.
        bottomPane.measure(0, 0);
        bottomPane.setTranslationY(bottomPane.getMeasuredHeight()); // 放到屏幕外面

        placeholder = view.findViewById(R.id.placeholder);
        FragmentActivity activity = getActivity();
        // When the saved tab is 1 the method returns after selecting it, so the receive list is
        // added here only when no saved position of 1 is found.
        if (activity instanceof HistoryActivity) {
            int index = ((HistoryActivity) activity).getTabPosition("_image");
            if (index == 1) {
                tabGroup.setCurrentPosition(1);
                return;
            }
        }
        showReceiveFragment();
    }

    private void showFragment(BaseFragment fragment, String tag) {
        FragmentManager manager = getChildFragmentManager();
        // replace drops whatever child is in the container, and commitAllowingStateLoss lets the
        // transaction run even after state has been saved, at the cost that it may not survive a
        // restore.
        manager.beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void onItemSelected(int position, View view, TabGroup group) {
        // The tab choice is saved before switching, and the child shown depends on the tab view's
        // id, not on position.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).saveTabPosition("_image", position);
        }
        if (view.getId() == R.id.send) {
            showSendFragment();
        } else if (view.getId() == R.id.receive) {
            showReceiveFragment();
        }
    }

    public void showBottomPane() {
        // Slides the pane from its measured height to 0 over 200 ms and shows the placeholder only
        // once the slide ends; hideBottomPane does the reverse and hides the placeholder as soon
        // as it starts.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPane, "translationY", new float[]{bottomPane.getMeasuredHeight(), 0});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                placeholder.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void hideBottomPane() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPane, "translationY",
                new float[]{0, bottomPane.getMeasuredHeight()});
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
        animator.setDuration(200);
        animator.start();
    }

    // 显示发送的文件
    private void showSendFragment() {
        MediaHistoryFragment fragment = new MediaHistoryFragment();
        Bundle args = new Bundle();
        // The child reads type from its arguments; 1 is used for the send list and 2 for the
        // receive list.
        args.putInt("type", 1);
        fragment.setArguments(args);
        showFragment(fragment, "send");
    }

    // 显示接收的文件
    private void showReceiveFragment() {
        MediaHistoryFragment fragment = new MediaHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        fragment.setArguments(args);
        showFragment(fragment, "receive");
    }

    @Override
    public void onClick(View v) {
        performAction(v.getId());
    }

    /**
     * Both checks depend on HistoryActivity.getMode(): any value above 0 counts as a selection and
     * exactly 1 as a single selection; outside HistoryActivity both return false.
     */
    private boolean hasSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            return ((HistoryActivity) activity).getMode() > 0;
        }
        return false;
    }

    private boolean hasSingleSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            return ((HistoryActivity) activity).getMode() == 1;
        }
        return false;
    }

    /**
     * Index 0 maps to the child tagged "receive" and any other index to "send"; findFragmentByTag
     * returns null when no child with that tag is attached, which callers check.
     */
    private MediaHistoryFragment currentFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (tabGroup.getIndex() == 0) {
            return (MediaHistoryFragment) manager.findFragmentByTag("receive");
        } else {
            return (MediaHistoryFragment) manager.findFragmentByTag("send");
        }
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
                // Delete is always hidden, send shows only when hasSelection is false, and share
                // is hidden when getMode() is 1.
                menu.findItem(R.id.delete).setVisible(false);
                menu.findItem(R.id.send).setVisible(!hasSelection());
                menu.findItem(R.id.share).setVisible(!hasSingleSelection());
                // Reading and setting the status bar colour needs API 21; below that the colour is
                // left as is.
                if (Build.VERSION.SDK_INT >= 21) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        savedStatusBarColor = window.getStatusBarColor();
                        window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                    }
                }
                showBottomPane();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                performAction(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (Build.VERSION.SDK_INT >= 21) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        window.setStatusBarColor(savedStatusBarColor);
                    }
                }
                exitSelectionMode();
            }
        };
    }

    private void performAction(int id) {
        MediaHistoryFragment fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        fragment.handleMenuAction(id);
    }

    public void onSelectionChanged(int num, List<TaskRecord> list, boolean hasDirs) {
        setActionTitle(getString(R.string._selected, num));
        // Deleting needs at least one item and no directory among them, and hasDirectory is only
        // consulted when hasDirs is true. With num 2, hasDirs true and one record naming a folder,
        // delete is disabled; with hasDirs false it is enabled without checking the files.
        deleteFileButton.setEnabled(num > 0 && (!hasDirs || (hasDirs && !hasDirectory(list))));
        clearHistoryButton.setEnabled(num > 0);
        updateMenuIcons(num);
    }

    // 是否有文件夹
    private boolean hasDirectory(List<TaskRecord> list) {
        if (list != null) {
            for (TaskRecord record : list) {
                // record.name is treated as a file path; a path that does not exist is not a
                // directory, so it does not block deletion.
                File file = new File(record.name);
                if (file.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateMenuIcons(int num) {
        // actionMode comes from MultiSelectFragment; with no active mode the icons are left alone.
        // A count of 0 switches both items to their gray icons and disables them.
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                MenuItem itemShare = menu.findItem(R.id.share);
                itemShare.setIcon(num > 0 ? R.mipmap.icon_share : R.mipmap.icon_gray_share);
                itemShare.setEnabled(num > 0);
                MenuItem itemSend = menu.findItem(R.id.send);
                itemSend.setIcon(num > 0 ? R.mipmap.icon_send : R.mipmap.icon_gray_send);
                itemSend.setEnabled(num > 0);
            }
        }
    }

    @Override
    protected void trackMultiSelectClick() {
        super.trackMultiSelectClick();
        MediaHistoryFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.exitSelectionMode();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeStarted();
        }
        tabGroup.setSelectionEnabled(false);
    }

    private void exitSelectionMode() {
        // Undoes trackMultiSelectClick and showBottomPane in turn: clears the child's selection,
        // slides the pane away, tells the activity and unlocks the tabs.
        MediaHistoryFragment fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        fragment.clearSelection();
        hideBottomPane();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).onSelectionModeEnded();
        }
        tabGroup.setSelectionEnabled(true);
    }
}
