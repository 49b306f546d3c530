package com.lanmevia.shareit.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * True while the fragment is added, has its view, and its activity is neither finishing nor
     * destroyed: only then may a late callback touch the views or start an image load.
     */
    public boolean isActive() {
        FragmentActivity activity = getActivity();
        return isAdded() && getView() != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Shows a status such as "Creating hotspot" in the host screen's title; the fragments that
     * have one know their host.
     */
    public void showTitleRes(int resId) {
    }
}
