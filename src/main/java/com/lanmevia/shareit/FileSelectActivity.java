package com.lanmevia.shareit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanmevia.shareit.adapter.TabPagerAdapter;
import com.lanmevia.shareit.fragment.AppTabFragment;
import com.lanmevia.shareit.fragment.AudioTabFragment;
import com.lanmevia.shareit.fragment.DocFragment;
import com.lanmevia.shareit.fragment.ImageTabFragment;
import com.lanmevia.shareit.fragment.Readiness;
import com.lanmevia.shareit.fragment.VideoTabFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.PrefsHolder;
import unnamed.SelectedFilesDialog;
import unnamed.SelectionManager;
import unnamed.UserHolder;
import unnamed.VpnWarningDialog;
import unnamed.WifiApManager;
import unnamed.WifiHelper;
import unnamed.EventSubscriber;

public class FileSelectActivity extends ParentActivity
    implements android.support.v4.view.ViewPager.OnPageChangeListener, android.view.View.OnClickListener, unnamed.SelectionManager.SelectionListener{

    private ViewPager viewPager;
    private TextView selectedView;
    private TextView sendView;
    /**
     * tabIcons and tabTitles are parallel arrays and must keep the same order and length as
     * createFragments() and createTabTitles(). setupTabs indexes both by tabIcons.length.
     */
    private int tabIcons[] = {
        R.drawable.ic_icon_default_app, R.drawable.ic_icon_default_file, R.drawable.ic_icon_default_video, R.drawable.ic_icon_default_photo, R.drawable.ic_icon_default_music
    };
    private int tabTitles[] = {
        R.string.apps, R.string.files, R.string.videos, R.string.photos, R.string.songs
    };
    private String action;
    private ArrayList backHandlers;
    private HashMap stringIntMap;
    private VpnWarningDialog shareHelper;
    private SparseArray intIntMap;
    boolean stopScanOnDestroy;
    private boolean fromEntry;
    private int transferType;

    public FileSelectActivity()
    {
        backHandlers = new ArrayList();
        stringIntMap = new HashMap();
        intIntMap = new SparseArray();
        stopScanOnDestroy = true;
    }

    public void putIndexedValue(int key, int value)
    {
        intIntMap.put(key, Integer.valueOf(value));
    }

    /**
     * Returns -1 for an absent key, so a stored -1 cannot be told apart from a missing one.
     */
    public int getIndexedValue(int key)
    {
        if(intIntMap.indexOfKey(key) < 0)
            return -1;
        else
            return ((Integer)intIntMap.get(key)).intValue();
    }

    public void addBackHandler(Readiness handler)
    {
        backHandlers.add(handler);
    }

    public void removeBackHandler(Readiness handler)
    {
        backHandlers.remove(handler);
    }

    public void putStringInt(String key, int value)
    {
        stringIntMap.put(key, Integer.valueOf(value));
    }

    /**
     * Returns 0 for an absent key.
     */
    public int getStringInt(String key)
    {
        if(stringIntMap.containsKey(key))
            return ((Integer)stringIntMap.get(key)).intValue();
        else
            return 0;
    }

    public int getCurrentPage()
    {
        return viewPager.getCurrentItem();
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
		getApplicationContext();com.example.calculator.AdHelper.does(this);
        setContentView(R.layout.activity_file_select);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        transferType = getIntent().getIntExtra("type", 0);
        // The listener is added before clear() at the end of onCreate. It is removed in onDestroy.
        SelectionManager.getInstance().addListener(this);
        setupToolbar();
        getSupportActionBar().setTitle(R.string.apps);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tablayout);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), createFragments(), createTabTitles()));
        setupTabs(tabLayout);
        // These two listeners keep the selected tab and the pager page in step in both directions.
        viewPager.addOnPageChangeListener(new android.support.design.widget.TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new android.support.design.widget.TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(this);
        // The count is read before the clear() below, which empties the shared selection on every
        // create.
        int size = SelectionManager.getInstance().getItems().size();
        selectedView = (TextView)findViewById(R.id.selected);
        selectedView.setOnClickListener(this);
        selectedView.setEnabled(size > 0);
        sendView = (TextView)findViewById(R.id.send);
        sendView.setOnClickListener(this);
        sendView.setEnabled(size > 0);
        SelectionManager.getInstance().clear();
        action = getIntent().getStringExtra("action_");
        shareHelper = new VpnWarningDialog(this);
        PrefsHolder.getInstance().register(this);
        AnalyticsLogger.logContentSelect("ScreenView", "SendView_Select");
        UserHolder.getInstance().register(this);
    }

    @EventSubscriber
    public void finishSelf(UserHolder.Entry entry)
    {
        finish();
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
    }

    private ArrayList createFragments()
    {
        ArrayList p = new ArrayList();
        p.add(new AppTabFragment());
        p.add(new DocFragment());
        p.add(new VideoTabFragment());
        p.add(new ImageTabFragment());
        p.add(new AudioTabFragment());
        return p;
    }

    private ArrayList createTabTitles()
    {
        ArrayList titles = new ArrayList();
        titles.add(getString(R.string.apps));
        titles.add(getString(R.string.files));
        titles.add(getString(R.string.videos));
        titles.add(getString(R.string.photos));
        titles.add(getString(R.string.songs));
        return titles;
    }

    private void setupTabs(TabLayout tabLayout)
    {
        for(int i = 0; i < tabIcons.length; i++)
        {
            tabLayout.addTab(tabLayout.newTab().setIcon(tabIcons[i]).setText(tabTitles[i]));
        }

    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_file_select, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // 16908332 is android.R.id.home. Both branches still fall through to super.
        if(item.getItemId() == 16908332)
        {
            AnalyticsLogger.logContentSelect("Click_Send", "SelectClick_Back");
            finish();
        } else
        if(item.getItemId() == R.id.search)
        {
            AnalyticsLogger.logContentSelect("Click_Send", "SelectClick_Search");
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("entry", fromEntry);
            intent.putExtra("type", transferType);
            if(action != null)
                intent.putExtra("action_", action);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first registered handler that reports ready consumes the back press, and super is then
     * skipped. With no handlers, or none ready, the activity goes back normally.
     */
    public void onBackPressed()
    {
        com.example.calculator.AdHelper.viewad(getApplicationContext());
		for(Iterator iterator = backHandlers.iterator(); iterator.hasNext();)
        {
            Readiness readiness = (Readiness)iterator.next();
            if(readiness.isReady())
                return;
        }

        super.onBackPressed();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        PrefsHolder.getInstance().unregister(this);
        // stopScanOnDestroy is false only after a PrefsHolder entry with a payload, so the
        // selection survives for the next screen.
        if(stopScanOnDestroy)
            SelectionManager.getInstance().clear();
        viewPager.removeOnPageChangeListener(this);
        SelectionManager.getInstance().removeListener(this);
    }

    /**
     * An entry with a payload keeps the selection alive past onDestroy. A null payload closes the
     * screen.
     */
    @EventSubscriber
    public void finishSelf(PrefsHolder.Entry entry)
    {
        if(entry.payload != null)
            stopScanOnDestroy = false;
        else
            finish();
    }

    public void onPageScrollStateChanged(int i)
    {
    }

    public void onPageScrolled(int i, float f, int j)
    {
    }

    /**
     * The action bar title follows the selected page's title.
     */
    public void onPageSelected(int position)
    {
        CharSequence title = viewPager.getAdapter().getPageTitle(position);
        getSupportActionBar().setTitle(title);
    }

    public void onClick(View view)
    {
        if(view.getId() == R.id.send)
        {
            AnalyticsLogger.logContentSelect("Click_Send", "SelectClick_Send");
            if(shareHelper.isVpnActive())
            {
                shareHelper.showDialog();
                return;
            }
            // A matching action from the "action_" extra hands off and returns, skipping the Wi-Fi
            // and location checks further down.
            if("get_data_s".equals(action))
            {
                startActivity((new Intent(this, SendActivity.class)).putExtra("action_", "ok").putExtra("entry", fromEntry));
                return;
            }
            if("get_data_r".equals(action))
            {
                startActivity((new Intent(this, ReceiveActivity.class)).putExtra("action_", "ok"));
                return;
            }
            if("web_share".equals(action))
            {
                AnalyticsLogger.logContentSelect("WebShare", "Hotspot_Send");
                SelectionManager.getInstance().setUpdating(true);
                // On API 26+, web share needs both the coarse-location grant and location services
                // on. On 23–25 it needs write-settings instead. Transfer type 1 skips either
                // requirement.
                if(Build.VERSION.SDK_INT >= 26)
                {
                    boolean hasPermission = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
                    if((hasPermission && GpsChecker.isGpsEnabled()) || transferType == 1)
                        startActivity((new Intent(this, WebTransferActivity.class)).putExtra("action_", "ok").putExtra("entry", fromEntry).putExtra("type", transferType));
                    else
                        startActivity((new Intent(this, ConnectionCheckActivity.class)).putExtra("code", 3).putExtra("entry", fromEntry).putExtra("type", transferType));
                } else
                if(Build.VERSION.SDK_INT >= 23 && !canWriteSettings() && transferType != 1)
                    startActivity((new Intent(this, ConnectionCheckActivity.class)).putExtra("code", 3).putExtra("entry", fromEntry).putExtra("type", transferType));
                else
                    startActivity((new Intent(this, WebTransferActivity.class)).putExtra("action_", "ok").putExtra("entry", fromEntry).putExtra("type", transferType));
                return;
            }
            boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
            boolean networkAvailable = BluetoothChecker.isBluetoothEnabled();
            if(Build.VERSION.SDK_INT >= 23)
            {
                boolean hasPermission = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
                // On API 23+, Wi-Fi off, no network, location off or no location grant each send
                // the user to the check screen. On 26+ an active hotspot does too.
                if(!wifiEnabled || !networkAvailable || !GpsChecker.isGpsEnabled() || !hasPermission)
                {
                    startActivity((new Intent(this, ConnectionCheckActivity.class)).putExtra("code", 1));
                    return;
                }
                if(Build.VERSION.SDK_INT >= 26 && WifiApManager.getInstance().isApEnabled())
                    startActivity((new Intent(this, ConnectionCheckActivity.class)).putExtra("code", 1));
                else
                    startActivity(new Intent(this, ScanActivity.class));
            } else
            if(wifiEnabled && networkAvailable)
                startActivity(new Intent(this, ScanActivity.class));
            else
                startActivity((new Intent(this, ConnectionCheckActivity.class)).putExtra("code", 1));
        } else
        if(view.getId() == R.id.selected)
        {
            AnalyticsLogger.logContentSelect("Click_Send", "SelectClick_Selected");
            (new SelectedFilesDialog()).show(this);
        }
    }

    /**
     * Only API 23–25 is gated by Settings.System.canWrite. Every other version reports true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 25)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Both buttons are enabled only with at least one selected item. The label shows the current
     * count.
     */
    public void onSelectionChanged(SelectionManager manager, int selectionCount, List items)
    {
        selectedView.setEnabled(selectionCount > 0);
        sendView.setEnabled(selectionCount > 0);
        selectedView.setText(getString(R.string._selected, new Object[] {
            Integer.valueOf(selectionCount)
        }));
    }





}
