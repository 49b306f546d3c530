/*
 * Shows the audio picker as two tabs swapped into fragment_container: songs (SongListFragment) at
 * position 0, folders (FolderListFragment2) otherwise. The chosen position is kept in
 * FileSelectActivity under "audio_" and restored when the view is created.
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

public class AudioTabFragment extends BaseFragment
        implements TabGroup.OnItemSelectListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabGroup tabGroup = (TabGroup) view.findViewById(R.id.tabview);
        tabGroup.setOnItemSelectListener(this);
        FragmentActivity activity = getActivity();
        // A stored 1 is restored through the TabGroup; any other value, or a different host
        // activity, shows the song list directly.
        if (activity instanceof FileSelectActivity
                && ((FileSelectActivity)activity).getStringInt("audio_") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showAudioList();
        }
    }

    @Override
    public void onItemSelected(int position, View v, TabGroup group) {
        // The position is saved first so a rebuilt view reopens on the same tab.
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).putStringInt("audio_", position);
        }
        // Every position except 0 shows the folder list.
        if (position == 0) {
            showAudioList();
        } else {
            showFolderList();
        }
    }

    /**
     * Each switch builds a new child and replaces the old one. Committing with state loss allowed
     * lets this run even after the activity saved its state.
     */
    private void showAudioList() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SongListFragment())
                .commitAllowingStateLoss();
    }

    private void showFolderList() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new FolderListFragment2())
                .commitAllowingStateLoss();
    }
}
