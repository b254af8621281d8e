/*
 * Decides whether the app may use background data and keeps a "background data off" notification
 * in step with that answer. Below Android N it always answers true and leaves notifications alone.
 * On N and later, if the active network is metered and Data Saver restricts this app, it posts
 * notification 2, which opens the per-app Data Saver settings screen, and answers false. In every
 * other N-or-later case it cancels that notification and answers true.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.notify.NotificationChannels;

import com.zenrotro.autoveloxitaliaplugin.R;

public class BackgroundDataChecker extends ContextWrapper {

    public BackgroundDataChecker(Context base) {
        super(base);
    }

    private void cancelNotification() {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 2 must match the one used by showBackgroundDataNotification; HelperService uses
        // id 1 for its foreground notification.
        mgr.cancel(2);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void showBackgroundDataNotification() {
        // This settings action (API 24, hence TargetApi N) opens the Data Saver exemption screen
        // for the package named in the "package:" data URI.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create notification channel
        NotificationChannels.ChannelSpec channelSpec = NotificationChannels.ChannelSpec.PERM_CHANNEL;
        // The channel is created before building the notification, because on Android O and later
        // a notification posted to a missing channel is not shown.
        NotificationChannels.createChannel(this, channelSpec);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelSpec.getChannelId());
        notification.setSmallIcon(R.drawable.ic_udpate);
        notification.setContentTitle(getString(R.string.background_data_error));
        // Opaque red (ARGB) accent colour.
        notification.setColor(0xffff0000);
        notification.setAutoCancel(true);
        notification.setContentIntent(pi);
        notification.setContentText(getString(R.string.tap_to_fix));
        mgr.notify(2, notification.build());
    }

    public boolean isBackgroundDataAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        // check if background data is enabled
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Data Saver only limits metered networks, so on an unmetered network the restriction
        // status is not checked.
        boolean isMetered = connMgr.isActiveNetworkMetered();
        if (isMetered) {
            // check background data
            int restrictBackgroundStatus = connMgr.getRestrictBackgroundStatus();
            switch (restrictBackgroundStatus)
            {
                // ENABLED means Data Saver is on and this app is not exempt.
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED: {
                    // background data is restricted - 'Your background data is turned off'
                    showBackgroundDataNotification();
                    return false;
                }
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED: {
                    // 'Unrestricted data usage for app'
                    break;
                }
                // Exempt apps fall through with DISABLED to the cancel-and-allow path below.
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED: {
                    // 'Data Saver navigation icon for app'
                    break;
                }
            }
        }
        // Removes a notification left from an earlier restricted run once data is allowed again.
        cancelNotification();
        return true;
    }
}
