/*
 * Shows one of two child fragments in a shared container: the app list for tab 0 and the package
 * list for any other tab. The chosen tab is saved to the host under "app_" when the host is a
 * FileSelectActivity, and read back when the view is created. Switching hides the other child,
 * then shows the wanted one or adds it on first use under its tag ("app_frag" or "apk_frag"), so a
 * child keeps its state while hidden.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.FileSelectActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.view.TabGroup;

public class AppTabFragment extends BaseFragment implements TabGroup.OnItemSelectListener {

    private TabGroup tabGroup;

    public AppTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = (TabGroup) view.findViewById(R.id.tabview);
        tabGroup.setOnItemSelectListener(this);
        // If the host remembered tab 1, only the tab position is set and showAppList is skipped.
        // Any other host or stored value falls through to the app list.
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            if (((FileSelectActivity) activity).getStringInt("app_") == 1) {
                tabGroup.setCurrentPosition(1);
                return;
            }
        }
        showAppList();
    }

    @Override
    public void onItemSelected(int index, View v, TabGroup group) {
        // The index is saved before the children are swapped, so the next onViewCreated can
        // restore this tab.
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).putStringInt("app_", index);
        }
        // Only index 0 means the app list. Every other index, not just 1, shows the package list.
        if (index == 0) {
            showAppList();
        } else {
            showApkList();
        }
    }

    private void showAppList() {
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag("apk_frag");
        // Hiding instead of removing keeps the other child and its state. commitAllowingStateLoss
        // lets the switch run even after the state has been saved, but then the change can be lost
        // on restore.
        if (f != null) {
            fm.beginTransaction().hide(f).commitAllowingStateLoss();
        }
        f = fm.findFragmentByTag("app_frag");
        if (f != null) {
            fm.beginTransaction().show(f).commitAllowingStateLoss();
        } else {
            // First visit: adding under the tag is what lets later findFragmentByTag calls show
            // this same instance again.
            fm.beginTransaction().add(R.id.fragment_container, new AppFragment(), "app_frag").commitAllowingStateLoss();
        }
    }

    /**
     * Mirrors showAppList with the two tags swapped.
     */
    private void showApkList() {
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag("app_frag");
        if (f != null) {
            fm.beginTransaction().hide(f).commitAllowingStateLoss();
        }
        f = fm.findFragmentByTag("apk_frag");
        if (f != null) {
            fm.beginTransaction().show(f).commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, new PackageListFragment(), "apk_frag").commitAllowingStateLoss();
        }
    }
}
