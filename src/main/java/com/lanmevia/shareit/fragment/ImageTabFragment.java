/*
 * Switches a child container between a flat photo grid (PhotoFragment) at tab 0 and a folder view
 * (FolderListFragment3) at tab 1, saving the chosen tab in FileSelectActivity under "image_" so
 * the same tab comes back the next time the view is built.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.FileSelectActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.view.TabGroup;

// 文件显示：图片界面
public class ImageTabFragment extends BaseFragment implements TabGroup.OnItemSelectListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabGroup group = (TabGroup) view.findViewById(R.id.tabview);
        group.setOnItemSelectListener(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            FileSelectActivity fileSelectActivity = (FileSelectActivity) activity;
            // A saved 1 selects the folder tab and returns; any other value, or another host
            // activity, falls back to the photo grid.
            int index = fileSelectActivity.getStringInt("image_");
            if (index == 1) {
                group.setCurrentPosition(index);
                return;
            }
        }
        showPhotos();
    }

    @Override
    public void onItemSelected(int position, View view, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).putStringInt("image_", position);
        }
        if (position == 0) {
            showPhotos();
        } else {
            showFolderFragment();
        }
    }

    private void showPhotos() {
        FragmentManager manager = getChildFragmentManager();
        // Each switch builds a new child, so the replaced one's state is not reused;
        // commitAllowingStateLoss lets this run after state has been saved.
        manager.beginTransaction().replace(R.id.fragment_container, new PhotoFragment()).commitAllowingStateLoss();
    }

    private void showFolderFragment() {
        FragmentManager manager = getChildFragmentManager();
        manager.beginTransaction().replace(R.id.fragment_container, new FolderListFragment3()).commitAllowingStateLoss();
    }
}
