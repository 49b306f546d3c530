package com.lanmevia.shareit;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanmevia.shareit.adapter.TabPagerAdapter;
import com.lanmevia.shareit.fragment.AppHistoryFragment;
import com.lanmevia.shareit.fragment.AudioHistoryFragment;
import com.lanmevia.shareit.fragment.BaseFragment;
import com.lanmevia.shareit.fragment.HistoryFragment2;
import com.lanmevia.shareit.fragment.HistoryFragment3;
import com.lanmevia.shareit.fragment.HistoryFragment4;
import com.lanmevia.shareit.fragment.HistoryFragment5;
import com.lanmevia.shareit.fragment.HistoryFragment6;
import com.lanmevia.shareit.fragment.Readiness;
import com.lanmevia.shareit.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the history screens as tabs: all, apps, videos, music, photos, files and unfinished
 * transfers. It keeps each screen's sent/received choice, the lists that follow history changes,
 * and the back handlers that close a selection.
 */
public class HistoryActivity extends ParentActivity {

    /**
     * A history list that reloads when another list has changed the records.
     */
    public interface FragmentListener {
        void onHistoryChanged();
    }

    private final ArrayList<Readiness> backHandlers = new ArrayList<>();
    private final ArrayList<FragmentListener> listeners = new ArrayList<>();
    private final HashMap<String, Integer> tabPositions = new HashMap<>();
    private TabLayout tabLayout;
    private MyViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // The screens' selection uses the support action mode, which needs this action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.history);
        setHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new HistoryFragment4());
        fragments.add(new AppHistoryFragment());
        fragments.add(new HistoryFragment3());
        fragments.add(new AudioHistoryFragment());
        fragments.add(new HistoryFragment6());
        fragments.add(new HistoryFragment5());
        fragments.add(new HistoryFragment2());
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.all));
        titles.add(getString(R.string.apps));
        titles.add(getString(R.string.videos));
        titles.add(getString(R.string.songs));
        titles.add(getString(R.string.photos));
        titles.add(getString(R.string.files));
        titles.add(getString(R.string.unfinished));
        viewPager = (MyViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, titles));
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first registered handler that closes a selection consumes the back press.
     */
    @Override
    public void onBackPressed() {
        for (Readiness handler : new ArrayList<>(backHandlers)) {
            if (handler.isReady()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public void register(Readiness handler) {
        backHandlers.add(handler);
    }

    public void unregister(Readiness handler) {
        backHandlers.remove(handler);
    }

    public void addHistoryListener(FragmentListener listener) {
        listeners.add(listener);
    }

    public void removeHistoryListener(FragmentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every list, the caller included, that records were deleted or cleared.
     */
    public void notifyHistoryChanged() {
        for (FragmentListener listener : new ArrayList<>(listeners)) {
            listener.onHistoryChanged();
        }
    }

    /**
     * The sent/received tab last chosen on the screen named by key; 0 (received) until one is
     * chosen.
     */
    public int getTabPosition(String key) {
        Integer position = tabPositions.get(key);
        return position == null ? 0 : position;
    }

    public void saveTabPosition(String key, int position) {
        tabPositions.put(key, position);
    }

    /**
     * The screens hide "send" above 0 and "share" at 1. This screen has no other mode, so both
     * stay.
     */
    public int getMode() {
        return 0;
    }

    /**
     * While a screen selects, the pager and its tabs stay on that screen.
     */
    public void onSelectionModeStarted() {
        setTabsEnabled(false);
    }

    public void onSelectionModeEnded() {
        setTabsEnabled(true);
    }

    private void setTabsEnabled(boolean enabled) {
        viewPager.setSlideEnable(enabled);
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setEnabled(enabled);
        }
    }
}
