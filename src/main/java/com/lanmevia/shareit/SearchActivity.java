/*
 * Lets the user search shareable items on the device by title, mark results for sending, and then
 * start a send, receive or web transfer. onCreate starts six list loads. Each load is served from
 * ShareListCache when the list is already cached; otherwise it is fetched through
 * FileCategoryLoader and then cached. Every delivery goes through onItemsLoaded, which appends the
 * list to items and, after the sixth, runs the first filter. From then on every edit of the search
 * field refilters on a background thread and posts the matches to the adapter on the main thread.
 * Selection lives in the SelectionManager singleton, which other screens share, and this activity
 * listens to it to keep its counters and select-all box in step.
 */
package com.lanmevia.shareit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmevia.shareit.adapter.SearchAdapter;
import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.Item;
import unnamed.Loader;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.PrefsHolder;
import unnamed.ResultCallback;
import unnamed.SelectedFilesDialog;
import unnamed.SelectionManager;
import unnamed.ShareListCache;
import unnamed.VpnWarningDialog;
import unnamed.WifiHelper;
import unnamed.EventSubscriber;

/**
 * One instance handles every UI callback of the screen, as text watcher, click listener,
 * select-all listener and selection listener.
 */
public class SearchActivity extends ParentActivity implements TextWatcher,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SelectionManager.SelectionListener {

    private ProgressBar progressBar;
    private AppCompatEditText searchInput;

    private View clearButton;
    private View emptyView;
    private TextView countView;
    private TextView selectedView;
    private TextView sendView;

    /**
     * Counts the source lists delivered so far, which onItemsLoaded compares with 6. If a loader
     * never delivers, allSourcesLoaded stays false and typing only shows the progress bar.
     */
    private int loadedSourceCount;
    /**
     * Gate for afterTextChanged: until it is true, edits only update the progress bar and the
     * clear button.
     */
    private boolean allSourcesLoaded;

    /**
     * Launch extra "entry", passed on unchanged to the send and web-transfer screens.
     */
    private boolean fromEntry;
    /**
     * Set when loading finishes so that the first filter, if the query is empty, leaves the
     * no-results view hidden. The next empty-query filter clears it.
     */
    private boolean searchPending;
    /**
     * Incremented on every filterItems call. A background result is applied only if no newer
     * filter started in the meantime. For example, typing "ab" quickly starts generations 1 and 2;
     * if result 1 arrives last, it is dropped.
     */
    private int filterGeneration;

    private SearchAdapter adapter;
    /**
     * Union of all delivered source lists, scanned in full by every non-empty filter.
     */
    private List<Item> items = new ArrayList<>();
    private AppCompatCheckBox selectAllBox;
    private VpnWarningDialog vpnWarningDialog;

    /**
     * Launch extra "action_", which decides what the send button opens.
     */
    private String action;
    /**
     * Launch extra "type". The value 1 bypasses the location and settings checks on the web-share
     * path.
     */
    private int transferType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        transferType = getIntent().getIntExtra("type", 0);
        clearCurrentActivity();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new SearchAdapter(this);
        recyclerView.setAdapter(adapter);

        searchInput = (AppCompatEditText) findViewById(R.id.input_text);
        searchInput.addTextChangedListener(this);

        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        emptyView = findViewById(R.id.empty);
        TextView hintView = (TextView) findViewById(R.id.hint);
        hintView.setText(R.string.no_results);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        countView = (TextView) findViewById(R.id.count);

        selectAllBox = (AppCompatCheckBox) findViewById(R.id.select_all);
        selectAllBox.setOnCheckedChangeListener(this);
        // Removed again in onDestroy. Otherwise the singleton would keep calling back into this
        // activity and its views after destruction.
        SelectionManager.getInstance().addListener(this);

        selectedView = (TextView) findViewById(R.id.selected);
        // The selection may already hold items picked on another screen, so the counter and the
        // send button start from its current size rather than from zero.
        int selectedCount = SelectionManager.getInstance().getItems().size();
        selectedView.setEnabled(selectedCount > 0);
        selectedView.setText(getString(R.string._selected, selectedCount));
        selectedView.setOnClickListener(this);

        sendView = (TextView) findViewById(R.id.send);
        sendView.setEnabled(selectedCount > 0);
        sendView.setOnClickListener(this);

        items.clear();
        // Must run after the view setup above. A cached list is delivered synchronously, and
        // onItemsLoaded then touches progressBar, searchInput, the adapter and selectAllBox.
        loadAllLists();
        vpnWarningDialog = new VpnWarningDialog(this);
        action = getIntent().getStringExtra("action_");
        // Registers finishSelf to receive PrefsHolder entries; this is undone in onDestroy.
        PrefsHolder.getInstance().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Focus is requested in a posted task, after the view is attached, and only on SDK levels
        // up to P. On newer levels the field is left unfocused.
        searchInput.post(new Runnable() {
            @Override
            public void run() {
                // Drops any still-queued copy of this same runnable before it acts.
                searchInput.removeCallbacks(this);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    return;
                }
                searchInput.requestFocus();
            }
        });
    }

    /**
     * Makes the toolbar the action bar with a back arrow and no title. The arrow arrives as
     * android.R.id.home in onOptionsItemSelected, which finishes the screen.
     */
    private void clearCurrentActivity() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of these six calls ends in one onItemsLoaded call, whether cached or freshly loaded,
     * and that is what the count of 6 relies on.
     */
    private void loadAllLists() {
        loadMediaItems();
        loadAudioItems();
        loadVideoItems();
        loadPhotoItems();
        loadAppItems();
        loadFileItems();
    }

    /**
     * Fetches through loadApps and stores the result in the cache's app slot, so a later opening
     * of this screen reuses the list without loading it again.
     */
    private void loadMediaItems() {
        if (ShareListCache.getAppItems() == null) {
            new FileCategoryLoader().loadApps(new ResultCallback<AppListItem>() {
                @Override
                public void deliver(List<AppListItem> result, Loader<AppListItem> loader) {
                    ShareListCache.setAppItems(result);
                    onItemsLoaded(result);
                }
            });
        } else {
            onItemsLoaded(ShareListCache.getAppItems());
        }
    }

    /**
     * Same pattern for loadMediaFiles, cached in the "other" slot.
     */
    private void loadAudioItems() {
        if (ShareListCache.getOtherItems() == null) {
            new FileCategoryLoader().loadMediaFiles(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                    ShareListCache.setOtherItems(result);
                    onItemsLoaded(result);
                }
            });
        } else {
            onItemsLoaded(ShareListCache.getOtherItems());
        }
    }

    /**
     * Same pattern for loadRecentFiles, cached in the video slot.
     */
    private void loadVideoItems() {
        if (ShareListCache.getVideoItems() == null) {
            new FileCategoryLoader().loadRecentFiles(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                    ShareListCache.setVideoItems(result);
                    onItemsLoaded(result);
                }
            });
        } else {
            onItemsLoaded(ShareListCache.getVideoItems());
        }
    }

    /**
     * Same pattern for loadImages, cached in the image slot.
     */
    private void loadAppItems() {
        if (ShareListCache.getImageItems() == null) {
            new FileCategoryLoader().loadImages(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                    ShareListCache.setImageItems(result);
                    onItemsLoaded(result);
                }
            });
        } else {
            onItemsLoaded(ShareListCache.getImageItems());
        }
    }

    /**
     * Same pattern for loadAudio, cached in the audio slot.
     */
    private void loadPhotoItems() {
        if (ShareListCache.getAudioItems() == null) {
            new FileCategoryLoader().loadAudio(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                    ShareListCache.setAudioItems(result);
                    onItemsLoaded(result);
                }
            });
        } else {
            onItemsLoaded(ShareListCache.getAudioItems());
        }
    }

    /**
     * Same pattern for loadDocuments, cached in the document slot.
     */
    private void loadFileItems() {
        if (ShareListCache.getDocumentItems() == null) {
            new FileCategoryLoader().loadDocuments(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                    ShareListCache.setDocumentItems(result);
                    onItemsLoaded(result);
                }
            });
        } else {
            onItemsLoaded(ShareListCache.getDocumentItems());
        }
    }

    // Filtering starts once all six sources have delivered their lists.
    private void onItemsLoaded(List<? extends Item> list) {
        // Lists are appended in delivery order, so the order of items follows whichever source
        // delivers first.
        items.addAll(list);
        loadedSourceCount++;
        if (loadedSourceCount == 6) {
            allSourcesLoaded = true;
            progressBar.setVisibility(View.GONE);
            // Marks this first filter, so an empty query does not show the no-results view before
            // the user has typed anything.
            searchPending = true;
            // Uses whatever was typed while loading, so early input is not lost.
            filterItems(searchInput.getText());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shown on every edit. Before loading ends it signals that results are not ready yet;
        // afterwards filterItems hides it again.
        progressBar.setVisibility(View.VISIBLE);
        if (allSourcesLoaded) {
            emptyView.setVisibility(View.GONE);
            filterItems(s);
        }
        clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    private void filterItems(final CharSequence text) {
        // The pre-increment gives this call a unique number, which the background task below
        // captures.
        final int generation = ++filterGeneration;
        if (TextUtils.isEmpty(text)) {
            progressBar.setVisibility(View.GONE);
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            // The listener is detached while unchecking, so onCheckedChanged does not run and
            // remove the shown items from the shared selection.
            selectAllBox.setOnCheckedChangeListener(null);
            selectAllBox.setChecked(false);
            selectAllBox.setOnCheckedChangeListener(this);
            selectAllBox.setVisibility(View.GONE);
            countView.setText("(0)");
            // Right after loading, searchPending keeps the empty view hidden once. Otherwise it is
            // shown, because the adapter now holds no items.
            if (searchPending) {
                searchPending = false;
            } else {
                updateEmptyView();
            }
        } else {
            // For a non-empty query, matching runs off the main thread over the whole items list.
            App.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Item> list = new ArrayList<>();
                    String input = text.toString();

                    for (Item event : items) {
                        CharSequence title = event.getTitle();
                        // Case-insensitive substring match in the default locale; items without a
                        // title never match. For example, the query "Doc" becomes "doc" and
                        // matches the title "my_document.pdf".
                        if (title != null && title.toString().toLowerCase().contains(input.toLowerCase())) {
                            list.add(event);
                        }
                    }

                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer filter has started since this one, so this result is
                            // discarded rather than overwriting newer matches.
                            if (generation != filterGeneration) {
                                return;
                            }
                            selectAllBox.setVisibility(list != null && !list.isEmpty() ? View.VISIBLE : View.GONE);
                            progressBar.setVisibility(View.GONE);
                            countView.setText("(" + list.size() + ")");
                            adapter.setItems(list);
                            adapter.notifyDataSetChanged();
                            // Re-evaluates select-all against the new results. For example, if
                            // every match is already selected, the box shows as checked.
                            updateSelectAll();
                            updateEmptyView();
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks the box only when the selection contains every shown item. The listener is detached
     * so that this sync does not trigger onCheckedChanged and change the selection.
     */
    private void updateSelectAll() {
        selectAllBox.setOnCheckedChangeListener(null);
        selectAllBox.setChecked(SelectionManager.getInstance().containsAllKeys(adapter.getItems()));
        selectAllBox.setOnCheckedChangeListener(this);
    }

    private void updateEmptyView() {
        // Shows the no-results view when the adapter has no items, including the null that an
        // empty query sets.
        emptyView.setVisibility(adapter == null || adapter.getItems() == null || adapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Removing the shown items first means checking does not add them twice, and unchecking
        // drops exactly the shown items. No other items are passed in.
        SelectionManager.getInstance().removeItems(adapter.getItems());
        if (isChecked) {
            SelectionManager.getInstance().addItems(adapter.getItems());
        }
        // Rebinds every row with a payload, which RecyclerView hands to the adapter's partial
        // bind. onSelectionChanged uses the same value.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 123);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelectionManager.getInstance().removeListener(this);

        if (vpnWarningDialog != null) {
            vpnWarningDialog.release();
        }
        PrefsHolder.getInstance().unregister(SearchActivity.this);
    }

    /**
     * The entry's payload is ignored, so every entry delivered to this subscriber closes the
     * screen, including those that onClick itself posts.
     */
    @EventSubscriber
    public void finishSelf(PrefsHolder.Entry entry) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send) {
            // An active VPN stops every send path: the dialog is shown and nothing is launched.
            if (vpnWarningDialog.isVpnActive()) {
                vpnWarningDialog.showDialog();
                return;
            }

            // Any action other than "web_share" posts an entry and returns. Only "get_data_s" and
            // "get_data_r" also open a screen, and only the send screen receives fromEntry.
            if (action != null && !action.equals("web_share")) {
                PrefsHolder.Entry entry = new PrefsHolder.Entry();
                entry.payload = "hehe";
                PrefsHolder.getInstance().post(entry);
                if ("get_data_s".equals(action)) {
                    startActivity(new Intent(this, SendActivity.class).putExtra("action_", "ok")
                            .putExtra("entry", fromEntry));
                } else if ("get_data_r".equals(action)) {
                    startActivity(new Intent(this, ReceiveActivity.class).putExtra("action_", "ok"));
                }
                return;
            }

            if ("web_share".equals(action)) {
                SelectionManager.getInstance().setUpdating(true);
                PrefsHolder.Entry entry = new PrefsHolder.Entry();
                entry.payload = "fjowejfo";
                PrefsHolder.getInstance().post(entry);
                // On O and later the web transfer needs the coarse-location permission and GPS
                // switched on. Type 1 bypasses both; any other miss opens ConnectionCheckActivity
                // with code 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if ((locationPermission && GpsChecker.isGpsEnabled()) || transferType == 1) {
                        startActivity(new Intent(this, WebTransferActivity.class).putExtra("action_", "ok")
                                .putExtra("entry", fromEntry).putExtra("type", transferType));
                    } else {
                        startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 3)
                                .putExtra("entry", fromEntry).putExtra("type", transferType));
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasWriteSettings() || transferType == 1) {
                    startActivity(new Intent(this, WebTransferActivity.class).putExtra("action_", "ok")
                            .putExtra("entry", fromEntry).putExtra("type", transferType));
                } else {
                    // Reached only on M through N_MR1 without write-settings permission and with a
                    // type other than 1, for example SDK 24, permission denied, type 0.
                    startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 3)
                            .putExtra("entry", fromEntry).putExtra("type", transferType));
                }
                return;
            }

            // Default path: the Wi-Fi and Bluetooth checks must both pass, and from M on GPS and
            // the coarse-location permission as well. Any failure opens ConnectionCheckActivity
            // with code 1 instead of ScanActivity.
            boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
            boolean networkAvailable = BluetoothChecker.isBluetoothEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean locationOn = GpsChecker.isGpsEnabled();
                boolean locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (wifiEnabled && networkAvailable && locationOn && locationPermission) {
                    startActivity(new Intent(this, ScanActivity.class));
                } else {
                    startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 1));
                }
            } else {
                if (wifiEnabled && networkAvailable) {
                    startActivity(new Intent(this, ScanActivity.class));
                } else {
                    startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 1));
                }
            }
        } else if (v.getId() == R.id.selected) {
            new SelectedFilesDialog().show(this);
        } else if (v.getId() == R.id.clear) {
            // Setting empty text fires afterTextChanged, which clears the results and hides this
            // button.
            searchInput.setText("");
        }
    }

    private boolean hasWriteSettings() {
        // Returns true outside API 23 to 25; within that range it reports
        // Settings.System.canWrite. Callers reach it only below O, so it decides only on M through
        // N_MR1.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int count, List<Item> items) {
        selectedView.setEnabled(count > 0);
        selectedView.setText(getString(R.string._selected, count));
        sendView.setEnabled(count > 0);
        updateSelectAll();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 123);
    }
}
