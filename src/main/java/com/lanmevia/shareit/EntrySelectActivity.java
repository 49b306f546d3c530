package com.lanmevia.shareit;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import unnamed.AnalyticsLogger;
import unnamed.EventSubscriber;
import unnamed.NetworkChecker;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.SelectionManager;
import unnamed.SessionHolder;
import unnamed.UserHolder;
import unnamed.VpnWarningDialog;

public class EntrySelectActivity extends ParentActivity implements android.view.View.OnClickListener
{

    private String pendingAction;
    private VpnWarningDialog shareHelper;
    private boolean eventsRegistered;
    private String storagePermissions[] = {
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public EntrySelectActivity()
    {
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.inshare).setOnClickListener(this);
        findViewById(R.id.webshare).setOnClickListener(this);
TextView textView = (TextView)findViewById(R.id.inshare_text);
        textView.setText(getString(R.string.through_inshare, new Object[] {
            getString(R.string.app_name)
        }));
        textView = (TextView)findViewById(R.id.webshare_des);
        textView.setText(getString(R.string.webshare_des, new Object[] {
            getString(R.string.app_name)
        }));
        textView = (TextView)findViewById(R.id.inshare_des);
        textView.setText((new StringBuilder()).append(getString(R.string.inshare_des, new Object[] {
            getString(R.string.app_name)
        })).append("\n").toString());
        String tip = getString(R.string.invite_receiver);
        SpannableString spannableString = new SpannableString(tip);
        com.lanmevia.shareit.view.ColorClickableSpan clickableSpan = new com.lanmevia.shareit.view.ColorClickableSpan(getResources().getColor(R.color.colorAccent));
        clickableSpan.setClickCallback(new com.lanmevia.shareit.view.ColorClickableSpan.OnSpanClickListener() {

            public void onSpanClick(View widget)
            {
                AnalyticsLogger.logContentSelect("Click_ThirdPartyShare", "ThirdParty_Invite");
                startActivity((new Intent(EntrySelectActivity.this, InviteActivity.class)).putExtra("entry", true));
            }

        });
        // The span covers the whole tip. Flag 18 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
        spannableString.setSpan(clickableSpan, 0, tip.length(), 18);
        // Without LinkMovementMethod, taps never reach the clickable span.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.append(spannableString);
        shareHelper = new VpnWarningDialog(this);
        // The flag keeps registration to once per instance. unregisterEvents() resets it.
        if(!eventsRegistered)
        {
            SessionHolder.getInstance().register(this);
            UserHolder.getInstance().register(this);
            eventsRegistered = true;
        }
        AnalyticsLogger.logContentSelect("ScreenView", "ThirdParty_Share");
    }

    @EventSubscriber
    public void onWebFinishRequested(UserHolder.Entry entry)
    {
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // 16908332 is android.R.id.home, the toolbar back arrow.
        if(item.getItemId() == 16908332)
        {
            AnalyticsLogger.logContentSelect("Click_ThirdPartyShare", "ThirdParty_Close");
            exitToMain();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view)
    {
        // The VPN check gates both buttons. While it is active, only the warning dialog appears
        // and nothing starts.
        if(shareHelper != null && shareHelper.isVpnActive())
        {
            shareHelper.showDialog();
            return;
        }
        if(view.getId() == R.id.inshare)
            startInShare();
        else
        if(view.getId() == R.id.webshare)
            startWebShare();
    }

    @EventSubscriber
    public void onCloseEvent(SessionHolder.Entry entry)
    {
        finish();
    }

    private void unregisterEvents()
    {
        if(eventsRegistered)
        {
            SessionHolder.getInstance().unregister(this);
            UserHolder.getInstance().unregister(this);
            eventsRegistered = false;
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        unregisterEvents();
        if(shareHelper != null)
            shareHelper.release();
    }

    public void onBackPressed()
    {
        // super finishes this activity first. exitToMain() then opens MainActivity and calls
        // finish() again.
        super.onBackPressed();
        exitToMain();
    }

    private void exitToMain()
    {
        // Updating is switched off before the shared selection is cleared.
        SelectionManager.getInstance().setUpdating(false);
        SelectionManager.getInstance().clear();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Returns true when a prompt or dialog was shown and the caller must stop. The action is kept
     * so onRequestPermissionsResult can resume it. Below API 23 this always returns false.
     */
    private boolean requestWritePermission(String action)
    {
        if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            pendingAction = action;
            // A rationale means the user denied once, so ask again. With no rationale after an
            // earlier request, the user has blocked the prompt and only the settings dialog can
            // help. The first time, request normally.
            if(shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
                requestStoragePermissions(storagePermissions, 2);
            else
            if(PrefsUtils.loadBoolean("write_requested", false))
                showStoragePermissionDialog();
            else
                requestStoragePermissions(storagePermissions, 2);
            return true;
        } else
        {
            return false;
        }
    }

    @TargetApi(value = 23)
    private void requestStoragePermissions(String permissions[], int requestCode)
    {
        requestPermissions(permissions, requestCode);
        // This flag turns a later denial without rationale into the settings-dialog path.
        PrefsUtils.saveBoolean("write_requested", true);
    }

    private void showStoragePermissionDialog()
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(R.string._sd_permission).setPositiveButton(R.string.set, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                NetworkUtils.openAppSettings(getPackageName(), EntrySelectActivity.this);
            }

        }).setNegativeButton(R.string.cancel, null).show();
    }

    @TargetApi(value = 23)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Results for other request codes, and empty results from an interrupted request, are
        // ignored. Every result must be 0 (granted) before the pending action resumes.
        // pendingAction is not cleared afterwards.
        if(requestCode == 2 && grantResults.length > 0)
        {
            boolean fullyGranted = true;
            int results[] = grantResults;
            int count = results.length;
            for(int index = 0; index < count; index++)
            {
                int result = results[index];
                if(result != 0)
                    fullyGranted = false;
            }

            if(fullyGranted)
            {
                if("send".equals(pendingAction))
                    startInShare();
                else
                if("webshare".equals(pendingAction))
                    startWebShare();
            }
        }
    }

    private void startInShare()
    {
        if(requestWritePermission("send"))
            return;
        AnalyticsLogger.logContentSelect("Click_ThirdPartyShare", "ThirdParty_InShare");
        // A null result means no connection problem was found, so scanning starts directly.
        // Otherwise the connection check screen opens with code 1.
        if((new NetworkChecker(1)).checkAvailability() == null)
            startActivity((new Intent(this, ScanActivity.class)).putExtra("entry", true));
        else
            startActivity((new Intent(this, ConnectionCheckActivity.class)).putExtra("code", 1).putExtra("entry", true));
    }

    private void startWebShare()
    {
        if(requestWritePermission("webshare"))
        {
            return;
        } else
        {
            AnalyticsLogger.logContentSelect("Click_ThirdPartyShare", "ThirdParty_WebShare");
            Intent intent = new Intent(this, WebShareExpActivity.hasSeen() ? WebShareModeSelectActivity.class : WebShareExpActivity.class);
            startActivity(intent.putExtra("entry", true));
            return;
        }
    }

}
