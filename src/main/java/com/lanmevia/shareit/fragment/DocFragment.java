/*
 * Hosts the document browser. Its view holds a child container that starts with DocSortFragment,
 * and while the view exists the fragment is registered as a back handler with FileSelectActivity.
 * isReady answers a back press. It returns false when that activity is on any page other than 1.
 * Otherwise it pops one entry of the child back stack and returns true only if something was
 * popped, so drill-down screens close before the activity handles back itself.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.FileSelectActivity;
import com.lanmevia.shareit.R;

public class DocFragment extends BaseFragment implements Readiness {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).removeBackHandler(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Registration here is paired with removeBackHandler in onDestroyView, so the handler
        // exists only as long as the view does.
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).addBackHandler(this);
        }
        return inflater.inflate(R.layout.frag_doc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new DocSortFragment());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean isReady() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            FileSelectActivity fileSelectActivity = (FileSelectActivity) activity;
            // Outside page 1 the back press is left to the activity.
            if (fileSelectActivity.getCurrentPage() != 1) {
                return false;
            }
        }

        FragmentManager manager = getChildFragmentManager();
        return manager != null && manager.popBackStackImmediate();
    }
}
