/*
 * Hosts a two-tab video picker: tab 0 shows all videos through VideoListFragment and tab 1 shows
 * them by folder through FolderListFragment, each swapped into the child container. The chosen tab
 * is stored on FileSelectActivity under "video_" and read back when the view is rebuilt, so the
 * same tab comes up again.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.FileSelectActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.view.TabGroup;

public class VideoTabFragment extends BaseFragment implements TabGroup.OnItemSelectListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabGroup tabView = (TabGroup) view.findViewById(R.id.tabview);
        tabView.setOnItemSelectListener(this);
        FragmentActivity activity = getActivity();
        // For a saved tab of 1, only the tab position is moved here; otherwise the all-videos list
        // is placed directly.
        if (activity instanceof FileSelectActivity && ((FileSelectActivity)activity).getStringInt("video_") == 1) {
            tabView.setCurrentPosition(1);
        } else {
            showAllVideos();
        }
    }

    @Override
    public void onItemSelected(int position, View tab, TabGroup tabGroup) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity)activity).putStringInt("video_", position);
        }
        if (position == 0) {
            showAllVideos();
        } else {
            showVideoFolders();
        }
    }

    private void showAllVideos() {
        // commitAllowingStateLoss lets the swap go through even after the state has been saved,
        // and such a swap can then be missing after a restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new VideoListFragment())
                .commitAllowingStateLoss();
    }

    private void showVideoFolders() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new FolderListFragment())
                .commitAllowingStateLoss();
    }
}
