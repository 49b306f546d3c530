/*
 * Lists the entries of the directory named by the "path" argument as absolute paths. Tapping a
 * file opens it through an app chooser, and tapping a folder pushes a new FolderFragment for that
 * folder onto the back stack.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.DirectoryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ShareIntents;

public class FolderFragment extends BaseFragment implements BaseListAdapter.OnItemClickListener{
    private String path;
    private DirectoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.open_dir_frag, container, false);
    }

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
        path = args.getString("path");
    }

    // The inflated layout's root must itself be a RecyclerView, or this cast fails.
    RecyclerView recyclerView = (RecyclerView) view;
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

    adapter = new DirectoryAdapter(this);

    // Without a path the adapter is attached with no items set.
    if (path != null) {
        File parent = new File(path);
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // the list empty. The entries come in no guaranteed order.
        File[] children = parent.listFiles();

        List<String> lists = new ArrayList<>();
        if (children != null && children.length > 0) {
            for (File child : children) {
                lists.add(child.getAbsolutePath());
            }
        }

        adapter.setItems(lists);
    }

    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(this);
}

    @Override
    public void onItemClick(View view, int position) {

        String childPath = (String) adapter.getItem(position);
        File file = new File(childPath);

        // Anything that is not a plain file, including a path that no longer exists, is treated as
        // a folder.
        if (file.isFile()) {
            ShareIntents.chooseAppToOpen(getActivity(), file);
        } else {
            // Si c'est un dossier, ouvrir un nouveau fragment
            FolderFragment fragment = new FolderFragment();
            Bundle args = new Bundle();
            args.putString("path", childPath);
            fragment.setArguments(args);
            // Appending the current time keeps each back stack entry name distinct, even when the
            // same folder is opened twice. Back pops one level, returning to the parent listing.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(
                            childPath + System.currentTimeMillis()
                    )
                    .commit();
        }
    }
}
