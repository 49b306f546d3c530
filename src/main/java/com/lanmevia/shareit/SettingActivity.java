/*
 * Shows the settings screen: profile name and avatar, save location, language, transfer totals,
 * and panes for feedback, sharing, the policy and a battery guide. onCreate wires each pane to
 * onClick, which logs an analytics event and hands off to one helper per pane; choices are stored
 * through PrefsUtils and LocaleUtil. Transfer totals are computed from TransferDatabase on a
 * background thread and written to the views on the main thread. onResume refreshes the profile
 * each time the screen returns to the front. Builds whose version name ends in a non-digit also
 * bind BillingService for a developer-options pane.
 */
package com.lanmevia.shareit;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.shareit.bean.AvatarList;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.iap.BillingService;
import com.lanmevia.shareit.iap.BillingBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.StoragePaths;
import unnamed.ConsentHelper;
import unnamed.SdkManager;
import unnamed.AnalyticsLogger;
import unnamed.LocaleUtil;
import unnamed.TransferDatabase;
import unnamed.AppInfo;
import unnamed.FeedbackDialogs;
import unnamed.FileUtils;
import unnamed.ShareIntents;
import unnamed.PrefsUtils;
import unnamed.StorageInfo;
import unnamed.PermissionGuideConfig;

public class SettingActivity extends ParentActivity implements View.OnClickListener {

    private TextView nameView;
    private ImageView headerImage;
    private View batteryPane;
    private TextView languageView;
    /**
     * Set only once the connection delivers a BillingBinder. It stays null until then and on
     * builds without developer options.
     */
    private BillingService billingService;
    /**
     * Non-null only when onCreate reached the developer-options branch; onDestroy relies on that
     * to decide whether to unbind.
     */
    private ServiceConnection billingConnection;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setupToolbar();

        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.language_pane).setOnClickListener(this);
        findViewById(R.id.feedback_pane).setOnClickListener(this);
        findViewById(R.id.join_face_pane).setOnClickListener(this);
        findViewById(R.id.share_pane).setOnClickListener(this);
        findViewById(R.id.policy).setOnClickListener(this);

        View tView = findViewById(R.id.save_path);
        tView.setOnClickListener(this);
        // With only internal storage there is nothing to choose, so the path row is hidden here
        // and the storage pane is disabled below.
        tView.setVisibility(getStorageOptions().size() == 1 ? View.GONE : View.VISIBLE);

        final View tView2 = findViewById(R.id.storage);
        tView2.setOnClickListener(this);
        tView2.setEnabled(getStorageOptions().size() > 1);
        final TextView recUnit = (TextView) findViewById(R.id.rec_unit);
        final TextView sendUnit = (TextView) findViewById(R.id.send_unit);

        headerImage = (ImageView) findViewById(R.id.header);
        findViewById(R.id.header_pane).setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.name);

        batteryPane = findViewById(R.id.battery);
        findViewById(R.id.set_battery).setOnClickListener(this);
        batteryPane.setOnClickListener(this);
        TextView batteryMsg = (TextView) findViewById(R.id.battery_msg);
        batteryMsg.setText(getResources().getString(R.string.battery_msg, getResources().getString(R.string.app_name)));

        final TextView sentSize = (TextView) findViewById(R.id.sent_size);
        final TextView receiveSize = (TextView) findViewById(R.id.receive_size);
        final TextView fileCount = (TextView) findViewById(R.id.file_count);
        pathView = (TextView) findViewById(R.id.path);
        // A stored index of 0 means internal storage. Any other index also falls back to internal
        // when findExternalRoot returns an empty value.
        int index = PrefsUtils.loadInt("storage", 0);
        String root;
        if (index == 0 || TextUtils.isEmpty(StoragePaths.findExternalRoot())) {
            root = StoragePaths.getInternalRoot();
        } else {
            root = StoragePaths.findExternalRoot();
        }
        pathView.setText(root);
        languageView = (TextView) findViewById(R.id.language);
        ArrayList<String> list = getLanguageOptions();
        // Entry 0 of the list is the auto entry, so the stored index is shifted by one, and a
        // stored -1 shows the auto entry.
        languageView.setText(list.get(LocaleUtil.getLanguageIndex(this) + 1));
        ((TextView) findViewById(R.id.version)).append(":" + AppInfo.getVersionName(this));
        ((TextView) findViewById(R.id.join_face_des)).setText(getString(R.string.join_face_des, getString(R.string.app_name)));
        ((TextView) findViewById(R.id.share_des)).setText(getString(R.string.share_des, getString(R.string.app_name)));


        // The database query and file checks run off the main thread; updateStorageStats posts the
        // view updates back to the main thread itself.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                updateStorageStats(sentSize, sendUnit, receiveSize, recUnit, fileCount);
            }
        });
        AnalyticsLogger.logContentSelect("ScreenView", "View_Settings");
        PermissionGuideConfig config = new PermissionGuideConfig();
        config.iconRes = R.mipmap.ic_launcher;
        config.title = getString(R.string.app_name);
        config.forceShow = true;
        com.zjlib.permissionguide.a.a().a(this, config);
        com.zjlib.permissionguide.a.a().a(this);


        // Everything below concerns only developer options, so the early returns skip them without
        // affecting the rest of the screen.
        String versionName = AppInfo.getVersionName(this);
        if (versionName == null) {
            return;
        }
        // Developer options are only offered when the version name does not end in a digit.
        String lastStr = versionName.substring(versionName.length() - 1);
        // For example, "1.4.2" ends in a digit and returns here, while "1.4.2b" goes on to show
        // the pane.
        if (TextUtils.isDigitsOnly(lastStr)) {
            return;
        }
        View devOps = findViewById(R.id.dev_ops);
        devOps.setVisibility(View.VISIBLE);
        devOps.setOnClickListener(this);
        // Binding is asynchronous. Until onServiceConnected runs, billingService is null and the
        // dev_ops click does nothing.
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof BillingBinder) {
                    billingService = ((BillingBinder) service).getBillingService();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released by
        // unbindService in onDestroy.
        bindService(new Intent(this, BillingService.class), billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingConnection != null) {
            unbindService(billingConnection);
        }
    }

    private void updateStorageStats(final TextView sentSize, final TextView sentUnit, final TextView receiveSize, final TextView receiveUnit, final TextView fileCount) {
        // With no records the method returns early, and the three views keep their layout
        // defaults.
        List<TaskRecord> records = new TransferDatabase().queryAll();
        if (records == null || records.isEmpty()) {
            return;
        }

        // Records that are unfinished or whose file is gone are not counted.
        final ArrayList<TaskRecord> pending = new ArrayList<>();
        ArrayList<TaskRecord> sent = new ArrayList<>();
        ArrayList<TaskRecord> received = new ArrayList<>();
        for (TaskRecord record : records) {
            // Only kind 2 records whose file still exists are counted. State 1 counts as sent, and
            // any other state counts as received.
            if (record.kind != 2) {
                pending.add(record);
                continue;
            }
            File f = new File(record.name);
            if (!f.exists()) {
                pending.add(record);
            } else if (record.state == 1) {
                sent.add(record);
            } else {
                received.add(record);
            }
        }
        // Per-direction totals of totalSize are summed into long accumulators.
        long sendSize = 0;
        for (TaskRecord p : sent) {
            sendSize += p.totalSize;
        }
        long recSize = 0;
        for (TaskRecord t : received) {
            recSize += t.totalSize;
        }
        final long finalRecSize = recSize;
        final long finalSendSize = sendSize;
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sentSize.setText(FileUtils.formatSizeValue(finalSendSize));
                sentUnit.setText(FileUtils.getSizeUnit(finalSendSize));

                receiveSize.setText(FileUtils.formatSizeValue(finalRecSize));
                receiveUnit.setText(FileUtils.getSizeUnit(finalRecSize));

                // Shows sent plus received records. For example, 5 records with 2 pending show 3.
                fileCount.setText((records.size() - pending.size()) + "");
            }
        });
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.setting);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume so that changes made in ProFileSettingActivity appear on return.
        // The stored index, default 0, selects from AvatarList.avatarIds.
        headerImage.setImageResource(AvatarList.avatarIds.get(PrefsUtils.loadInt("profile", 0)));
        // Falls back to the device model name when no user name is saved.
        nameView.setText(sanitizeName(PrefsUtils.loadString("user_name", Build.MODEL)));
        if (batteryPane != null) {
            // Recomputed on every resume from the same permission-guide check that
            // clearCurrentActivity uses.
            batteryPane.setVisibility(com.zjlib.permissionguide.utils.a.e(this) ? View.GONE : View.VISIBLE);
        }
    }

    private String sanitizeName(String string) {
        if (string != null) {
            // Replaces each hyphen, space and slash with an underscore, so "My Phone-2" becomes
            // "My_Phone_2". Null gives an empty string.
            return string.replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_");
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        // Each case logs an analytics event, then acts and returns; ids that share a case share
        // one action.
        switch (v.getId()) {
            case R.id.save_path:
            case R.id.storage:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_SaveLocation");
                showStorageDialog();
                return;
            case R.id.language_pane:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_Language");
                showLanguageDialog();
                return;
            case R.id.feedback_pane:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_Feedback");
                sendFeedback();
                return;
            case R.id.join_face_pane:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_Join");
                openFacebook();
                return;
            case R.id.policy:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_Policy");
                openPolicy();
                return;
            case R.id.share_pane:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_Share");
                shareApp();
                return;
            case R.id.edit:
            case R.id.header_pane:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingsClick_Profile");

                startActivity(new Intent(this, ProFileSettingActivity.class));
                return;
            case R.id.battery:
            case R.id.set_battery:
                AnalyticsLogger.logContentSelect("Click_Settings", "SettingClick_BatteryOP");
                // Calls clearCurrentActivity, which acts only when the permission-guide check is
                // false.
                clearCurrentActivity();
                return;
            case R.id.dev_ops:
                // Works only after the billing service has bound; before that the click is ignored
                // without any message.
                if (billingService != null) {
                    billingService.consumeProduct("share_files.sharemusic.shareapps.shareit.removeads");
                    PrefsUtils.saveBoolean("JFOEJO", false);
                    Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                return;
        }
    }

    public void clearCurrentActivity() {
        // Acts only when the check is false; the same check hides the battery pane in onResume.
        if (!com.zjlib.permissionguide.utils.a.e(this)) {
            com.zjlib.permissionguide.a.a().a(this, false, true, false, true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private ArrayList<String> getStorageOptions() {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.internal_storage));
        if (StorageInfo.getExternalStoragePath() != null) {
            arrayList.add(getString(R.string.sd_card));
        }
        return arrayList;
    }

    private void showStorageDialog() {
        ArrayList<String> list = getStorageOptions();
        // A single option leaves nothing to choose, so no dialog opens.
        if (list.size() == 1) {
            return;
        }
        final int selected = PrefsUtils.loadInt("storage", 0);
        new AlertDialog.Builder(this)
                .setTitle(R.string.storage_loc)
                .setSingleChoiceItems(list.toArray(new String[list.size()]), selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The shown path updates on every pick, but the preference is
                                // written only when the choice differs from the stored one.
                                pathView.setText(which == 0 ? StoragePaths.getInternalRoot() : StoragePaths.findExternalRoot());
                                if (selected == which) {
                                    return;
                                }
                                PrefsUtils.saveInt("storage", which);
                            }
                        })
                .show();
    }

    private void showLanguageDialog() {
        // Offset by one because entry 0 of the list is the auto entry.
        final int selected = LocaleUtil.getLanguageIndex(this) + 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayList<String> languages = getLanguageOptions();
        builder.setTitle(R.string.change_language_title)
                .setSingleChoiceItems(languages.toArray(new String[languages.size()]), selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                languageView.setText(languages.get(which));
                                if (selected == which) {
                                    return;
                                }
                                // Index 0 is the "auto" entry, so stored indices are shifted by one.
                                LocaleUtil.saveLanguageIndex(SettingActivity.this, which - 1);
                                LocaleUtil.setLocaleByIndex(SettingActivity.this, which - 1);
                                // Rebuilds the screen so that it appears under the newly set
                                // locale.
                                restartActivity();
                            }
                        })
                .show();
    }

    private void restartActivity() {
        finish();
        // Finishes this instance and starts a new one of the same class, so only one settings
        // screen remains.
        startActivity(new Intent(this, getClass()));
    }

    private ArrayList<String> getLanguageOptions() {
        // Entry 0 is the auto label followed by the system language, named in that same language,
        // for example "(Deutsch)" on a German system.
        String auto = String.format(Locale.ENGLISH, "%s (%s)",
                getString(R.string.auto), Resources.getSystem().getConfiguration().locale.getDisplayLanguage(
                        Resources.getSystem().getConfiguration().locale));
        // Sized for the auto entry plus every name in LocaleUtil.languageNames.
        ArrayList<String> arrayList = new ArrayList<>(LocaleUtil.languageNames.length + 1);
        arrayList.add(auto);
        arrayList.addAll(Arrays.asList(LocaleUtil.languageNames));
        return arrayList;
    }

    private void sendFeedback() {
        FeedbackDialogs.showFeedbackDialog(this, "extra info===========", null);
    }

    private void openFacebook() {
        Uri uri = Uri.parse("");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        // First tries the intent restricted to one app package. If starting it throws, the package
        // is cleared so that any handler may take it, and a second failure is swallowed.
        try {
            intent.setPackage("com.facebook.katana");
            startActivity(intent);
        } catch (Exception e) {
            intent.setPackage(null);
            try {
                startActivity(intent);
            } catch (Exception e2) {

            }
        }
    }

    private void shareApp() {
        ShareIntents.shareApp(this);
    }

    private void openPolicy() {
        // Policy mode 1 opens the SDK's own policy screen. Any other mode opens WebActivity with
        // the content "Policy".
        if (ConsentHelper.getPolicyMode(this) == 1) {
            SdkManager.showPolicy(this, getString(R.string.policy), -14606047, -14606047, "contact@maker.example",
                    "https://policy.example/website/android/privacypolicy_eu.html",
                    "https://policy.example/website/policy.html?app=InShare");
        } else {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("content", "Policy");
            startActivity(intent);
        }
    }
}
