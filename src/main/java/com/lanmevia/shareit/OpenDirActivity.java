/*
 * Opens the directory given by the "path" extra in a FolderFragment and draws a breadcrumb row for
 * that path, measured from the storage root. Tapping a crumb pops the fragment back stack once for
 * each level between the current path and that crumb. Every back stack change reads "path" from
 * the fragments' arguments, then rebuilds the crumbs. setPath must run before updateTabs, and
 * updateTabs stores relativePath, which the crumb click handlers read.
 */
package com.lanmevia.shareit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmevia.shareit.fragment.FolderFragment;

import java.util.List;

import unnamed.StoragePaths;

//打开目录的页面
public class OpenDirActivity extends ParentActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Absolute directory now shown; stays null when the activity was started without a "path"
     * extra.
     */
    private String path;
    private LinearLayout containerLayout;
    /**
     * Path below the storage root with no leading slash, written by the latest updateTabs; crumb
     * clicks measure depth against it.
     */
    private String relativePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_dir);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        Intent intent = getIntent();
        String dirPath = intent.getStringExtra("path");
        // Without a path the screen stays empty: containerLayout is never looked up and the back
        // stack listener is never added.
        if (dirPath == null) return;
        containerLayout = (LinearLayout) findViewById(R.id.container);
        setPath(dirPath);
        //更新上面的tab
        updateTabs();
        FolderFragment fragment = new FolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", dirPath);
        fragment.setArguments(bundle);
        // The fragment is tagged with its own path, and commitNow puts it in place before onCreate
        // goes on.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, path)
                .commitNowAllowingStateLoss();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    public void setPath(final String path) {
        this.path = path;
    }

    //更新tab
    public void updateTabs() {
        if (path == null) return;
        containerLayout.removeAllViews();
        // Example: with root "/storage/emulated/0" and path "/storage/emulated/0/Download/a", the
        // base is cut to "/Download/a", then the slash is dropped, giving "Download/a".
        String showPath = path;
        String base = StoragePaths.getStorageRoot();
        if (showPath.startsWith(base)) {
            showPath = showPath.substring(base.length());
        }
        if (showPath.startsWith("/")) {
            showPath = showPath.substring(1);
        }
        relativePath = showPath;
        if (showPath.contains("/")) {
            //去掉base路径之后，截取相对路径
            String[] dir = showPath.split("/");
            int index = 0;
            String prefix = "";
            for (String d : dir) {
                index++;
                // Only the first crumb of a multi-level path hides its arrow. Each tag is the path
                // so far, so "Download/a" gives the tags "Download" and "Download/a".
                View view = createCrumbView(d, index == 1 ? false : true);
                view.setTag(prefix + d);
                prefix = prefix + d + "/";
                containerLayout.addView(view);
            }
        } else {
            // A single-level path gets one crumb, and here the arrow is shown.
            View view = createCrumbView(showPath, true);
            view.setTag(showPath);
            containerLayout.addView(view);
        }
    }

    private View createCrumbView(String name, boolean showArrow) {
        View view = View.inflate(this, R.layout.fileexplore_tab, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView tvName = (TextView) view.findViewById(R.id.name);
        tvName.setText(name);
        view.findViewById(R.id.icon).setVisibility(showArrow ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                if (obj instanceof String) {
                    int offset = 0;
                    String tag = (String) obj;

                    // When relativePath has no slash the tap does nothing. Otherwise offset is the
                    // depth difference: current "Download/a/b" (3 parts) and tag "Download" (1
                    // part) pop 2 entries. Tapping the last crumb gives 0 and pops nothing.
                    if (relativePath != null) {
                        if (relativePath.contains("/")) {
                        } else {
                            return;
                        }
                        String[] current = relativePath.split("/");
                        String[] target = tag.split("/");
                        offset = current.length - target.length;
                    }
                    for (int i = 0; i < offset; i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button closes the activity at once instead of walking back through
            // folders.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackChanged() {
        // Each non-null fragment that has arguments overwrites path and rebuilds the crumbs, so
        // the last such fragment in the list decides what is shown.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            Bundle bundle = fragment.getArguments();
            if (bundle == null) continue;
            setPath(bundle.getString("path"));
            updateTabs();
        }
    }
}
