/*
 * Shows an update prompt for a newer release and sends the user to the store page for this
 * package. fromJson turns the update JSON into an UpdateInfo with note lines for each locale.
 * checkAndShow compares that release's version code with the installed one and a saved
 * "remote_version", fills a custom layout and shows it in an AlertDialog. A forced update hides
 * the close button, cannot be cancelled and is offered on every call while the installed version
 * is older. An optional update is offered once per remote version.
 */
package com.lanmevia.shareit.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsLogger;
import unnamed.AppInfo;
import unnamed.GlideApp;
import unnamed.LocaleUtil;
import unnamed.PrefsUtils;

public class AppUpdateDialog {

    private Context context;
    private AlertDialog updateDialog;

    /**
     * Null when the JSON could not be parsed; checkAndShow then returns at once.
     */
    private UpdateInfo info;

    public AppUpdateDialog(Context context, UpdateInfo updateInfo) {
        this.info = updateInfo;
        this.context = context;
    }

    public void checkAndShow() {
        if (info == null) {
            return;
        }
        int curVersion = AppInfo.getVersionCode(context);
        // Forced releases ignore the saved value, so they are shown again on each call until the
        // installed code reaches versionCode.
        if (info.forceUpdate) {
            if (curVersion >= info.versionCode) {
                return;
            }
        } else if (Math.max(PrefsUtils.loadInt("remote_version", curVersion), curVersion) >= info.versionCode) {
            return;
        } else {
            // The optional branch takes the larger of the installed code and the last saved remote
            // code. With installed 10 and release 12, max(10,10) < 12, so 12 is saved and the
            // prompt shows; the next call sees max(12,10) >= 12 and returns.
            PrefsUtils.saveInt("remote_version", info.versionCode);
        }
        View view = View.inflate(context, R.layout.update_dialog_layout, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The launcher icon stands in while the remote icon loads and also when it fails.
        GlideApp.with(context).load(info.iconUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(icon);
        ((TextView) view.findViewById(R.id.version)).setText(context.getString(R.string.version) + " " + info.versionName);
        ((TextView) view.findViewById(R.id.size)).setText(context.getString(R.string.size) + ": " + info.size);
        ((TextView) view.findViewById(R.id.update_info)).setText(buildUpdateText());
        ((TextView) view.findViewById(R.id.update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentSelect("Update_Window", "Click_Update");
                dismiss();
                openStore(v.getContext(), context.getPackageName());
            }
        });
        // Only optional updates get a close button; with setCancelable(false) below, a forced
        // prompt offers no control except the update button.
        view.findViewById(R.id.close).setVisibility(info.forceUpdate ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateDialog = new AlertDialog.Builder(context).setView(view).setCancelable(!info.forceUpdate).show();
        // Set after show() so the dialog frame is transparent and only the layout's own background
        // is drawn.
        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        AnalyticsLogger.logContentSelect("Update_Window", "Show");
    }

    /**
     * The store app is set as handler only when it is enabled; otherwise any app that handles the
     * https link opens it. NEW_TASK lets a non-Activity context start it, and a missing handler is
     * only logged.
     */
    public void openStore(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (AppInfo.isAppEnabled(context, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the notes whose locale matches the language of the app's chosen locale, or else the
     * "en" notes, and puts a newline after each line. Returns an empty string when neither exists.
     */
    private String buildUpdateText() {
        if (info == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        LocalizedUpdateNote localizedInfo = null;
        for (LocalizedUpdateNote note : info.localeNotes) {
            String language = LocaleUtil.getLocale(LocaleUtil.getLanguageIndex(context)).getLanguage();
            if (note.locale.equals(language)) {
                localizedInfo = note;
                break;
            }
        }
        // Fall back to the English notes
        if (localizedInfo == null) {
            for (LocalizedUpdateNote note : info.localeNotes) {
                if (note.locale.equals("en")) {
                    localizedInfo = note;
                    break;
                }
            }
        }
        if (localizedInfo != null) {
            for (String s : localizedInfo.lines) {
                sb.append(s);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing unless the dialog is showing; clearing the reference makes later calls no-ops.
     */
    public void dismiss() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }


    public static class UpdateInfo {

        private String versionName;
        private int versionCode;
        private String size;
        private List<LocalizedUpdateNote> localeNotes;
        private boolean forceUpdate;
        private String iconUrl;

        private UpdateInfo(String versionName, int versionCode, String size, List<LocalizedUpdateNote> notes, boolean force, String iconUrl) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.size = size;
            this.localeNotes = notes;
            this.forceUpdate = force;
            this.iconUrl = iconUrl;
        }

        /**
         * Every key is read with a required getter, so a missing or mistyped field throws
         * JSONException and yields null, as does an empty or null string. Each update_info entry
         * becomes a LocalizedUpdateNote with its locale and its info strings in order.
         */
        public static UpdateInfo fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                String versionName = jsonObject.getString("version_name");
                int versionCode = jsonObject.getInt("version_code");
                String iconUrl = jsonObject.getString("icon_url");
                boolean forceUpdate = jsonObject.getBoolean("force_update");
                String size = jsonObject.getString("size");
                JSONArray jsonArray = jsonObject.getJSONArray("update_info");
                List<LocalizedUpdateNote> localizedInfoList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject localizedInfo = new JSONObject(jsonArray.get(i).toString());
                    LocalizedUpdateNote note = new LocalizedUpdateNote();
                    note.locale = localizedInfo.getString("locale");
                    JSONArray infoSegments = localizedInfo.getJSONArray("info");
                    List<String> segments = new ArrayList<>();
                    for (int j = 0; j < infoSegments.length(); j++) {
                        String seg = infoSegments.getString(j);
                        segments.add(seg);
                    }
                    note.lines = segments;
                    localizedInfoList.add(note);
                }
                return new UpdateInfo(versionName, versionCode, size, localizedInfoList, forceUpdate, iconUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Release notes for one language: locale is compared with a language code such as "en", and
     * each entry of lines is shown on its own line.
     */
    public static class LocalizedUpdateNote {

        String locale;
        List<String> lines;
    }
}
