/*
 * Shows or removes a foreground notification about file-transfer progress, depending on the action
 * of each start intent. showNotification picks the activity to open from the "type" extra, and the
 * title text and colour from the "size" extra. It fills the file counts and total size from
 * TaskStatistics, then calls startForeground under id 46456, so each later call replaces the same
 * notification. On API 26 and above it first registers the "Transfer" channel that the builder
 * names. Both remove_notification and onDestroy take the notification down; stop_service stops the
 * service.
 */
package com.lanmevia.shareit.server;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ReceiveActivity;
import com.lanmevia.shareit.SendActivity;
import com.lanmevia.shareit.WebTransferActivity;

import share_files.com.sharesdk.task.TaskStatistics;

import unnamed.FileUtils;

public class BackgroundNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as on a sticky restart, falls through and does nothing.
        if (intent != null) {
            if ("launch_notification".equals(intent.getAction())) {
                showNotification(intent);
            } else if ("remove_notification".equals(intent.getAction())) {
                removeNotification();
            } else if ("stop_service".equals(intent.getAction())) {
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(Intent intent) {
        if (intent == null) {
            stopSelf();
            return;
        }
        // 1 = send, 2 = receive, anything else non-zero = web transfer
        final int type = intent.getIntExtra("type", 0);
        // A missing or zero type shows nothing and stops the service.
        if (type == 0) {
            stopSelf();
            return;
        }
        // Only the sentinels matter here: -1 means the transfer is complete and -2 means
        // interrupted. Any other value, including the default 0, shows the in-progress title; the
        // size itself is never displayed.
        final long size = intent.getLongExtra("size", 0L);
        final boolean hasEntry = intent.getBooleanExtra("entry", false);

        Intent i = new Intent(this, type == 1 ? SendActivity.class : (type == 2 ? ReceiveActivity.class : WebTransferActivity.class)).putExtra("entry", hasEntry);
        // The fixed request code together with FLAG_UPDATE_CURRENT means repeated calls for the
        // same activity reuse one PendingIntent and overwrite its "entry" extra.
        PendingIntent pi = PendingIntent.getActivity(this, 12345, i, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_layout);
        views.setTextViewText(R.id.title, getString(size == -1L ? R.string.trans_comp : (size == -2L ? R.string.connection_interrupted : R.string.transfering)));
        // Worked cases: size -1 gives the completion title in colorAccent, size -2 gives the
        // interruption title in #ffa700, and anything else gives the transferring title in
        // #323232.
        views.setTextColor(R.id.title, size == -1L ? getResources().getColor(R.color.colorAccent) : (Color.parseColor(size == -2L ? "#ffa700" : "#323232")));

        // The counts come from global TaskStatistics, not from the intent, so the text reflects
        // whatever the tasks report at this moment.
        views.setTextViewText(R.id.info, getResources().getString(R.string._files_total, TaskStatistics.getActiveCount(), FileUtils.formatSize(TaskStatistics.getTotalSize())));
        views.setTextViewText(R.id.progress,
                getResources().getString(R.string.process) + ": " + TaskStatistics.getFinishedCount() + "/" + TaskStatistics.getActiveCount());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Transfer");
        builder.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pi).setCustomContentView(views);

        Notification i2 = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(createNotificationChannel());
            notificationManager.notify(46456, i2);

        }
        // Reusing id 46456 keeps a single foreground notification that later calls update in
        // place.
        startForeground(46456, i2);
    }

    @TargetApi(26)
    private NotificationChannel createNotificationChannel() {
        final String CHANNEL_ID = "Transfer";
        // The id must match the "Transfer" id given to the builder, or the notification has no
        // channel on API 26 and above. Low importance, with vibration and lights off, keeps
        // updates quiet.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Transfer", NotificationManager.IMPORTANCE_LOW);
        channel.enableVibration(false);
        channel.enableLights(false);
        return channel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported, so the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    private void removeNotification() {
        // Passing true removes the notification as well as leaving the foreground state, while the
        // service keeps running.
        stopForeground(true);
    }
}
