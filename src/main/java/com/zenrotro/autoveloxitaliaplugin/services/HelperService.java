/*
 * Runs the update check below Android M as an IntentService, started by the repeating alarm's
 * UPDATE intent. Each intent is handled on the service's worker thread while it holds a partial
 * wake lock and runs in the foreground with an ongoing notification. checkAndUpdate gates the
 * check first on the "network" preference and the current connection, then on background-data
 * restrictions, and only then calls UpdateChecker. When the wanted network is missing, it arranges
 * a later wake-up: below M by enabling ConnectivityReceiver, on M and later through a
 * ConnectivityService job.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.notify.NotificationChannels;

import com.zenrotro.autoveloxitaliaplugin.R;
import com.zenrotro.autoveloxitaliaplugin.receivers.ConnectivityReceiver;

public class HelperService extends IntentService {

    /**
     * With reference counting off, one release frees the lock however many times acquire ran.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationCompat.Builder notification;
    private UpdateChecker updater;
    private BackgroundDataChecker backgroundChecker;

    public HelperService() {
        super("HelperService");
    }

    /**
     * Each gate that returns false ends this run quietly. The boolean from checkForUpdates is
     * ignored here, so nothing retries a failed check the way ConnectivityService does.
     */
    private void checkAndUpdate() {
        // check network
        if (!checkNetworkAllowed())
            return;
        // check data restrictions
        if (!backgroundChecker.isBackgroundDataAllowed())
            return;
        // check update
        updater.checkForUpdates();
    }

    /**
     * Returns true when there is no ConnectivityManager and for preference values other than 0, 1
     * and 2. For values 1 and 2 it also sets up a later wake-up before returning false.
     */
    private boolean checkNetworkAllowed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return true;
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        int pref = Integer.valueOf(sp.getString("network", "2"));
        switch (pref) {
            case 0: {
                // no network allowed
                return false;
            }
            case 1: {
                // any network, only if not metered
                boolean isMetered = connMgr.isActiveNetworkMetered();
                // For example, preference 1 on metered mobile data takes this branch: it sets up
                // the later wake-up and returns false without downloading.
                if (isMetered || activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                    // cannot download if metered
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ComponentName wifiReceiver = new ComponentName(this, ConnectivityReceiver.class);
                        PackageManager pm = getPackageManager();
                        // Enabling the receiver component lets it receive connectivity broadcasts;
                        // DONT_KILL_APP avoids stopping the app process on the state change.
                        pm.setComponentEnabledSetting(wifiReceiver,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    else {
                        // A delay of 0 means the job runs as soon as an unmetered network is
                        // available; scheduleJob also replaces any pending regular job.
                        ConnectivityService.scheduleJob(this, 0);
                    }
                    return false;
                }
                break;
            }
            case 2: {
                // any network, also metered
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                    // cannot download if not connected
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ComponentName wifiReceiver = new ComponentName(this, ConnectivityReceiver.class);
                        PackageManager pm = getPackageManager();
                        pm.setComponentEnabledSetting(wifiReceiver,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    else {
                        ConnectivityService.scheduleJob(this, 0);
                    }
                    // The retry setup matches the metered case, but the job asks for any network.
                    return false;
                }
                break;
            }
        }
        return true;
    }

    public static Intent createUpdateIntent(Context context) {
        Intent intent = new Intent(context, HelperService.class);
        // The action string must match the comparison in onHandleIntent, or the intent is ignored.
        intent.setAction("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE");
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoveloxPluginItalia:AutoveloxHelperService");
        wakeLock.setReferenceCounted(false);
        // Redelivery makes the system restart the service and resend the intent if the process
        // dies during handling.
        setIntentRedelivery(true);
        // create channel
        NotificationChannels.ChannelSpec channelSpec = NotificationChannels.ChannelSpec.UPDATE;
        NotificationChannels.createChannel(this, channelSpec);
        // notification
        notification = new NotificationCompat.Builder(this, channelSpec.getChannelId());
        notification.setSmallIcon(R.drawable.ic_sync_ongoing);
        notification.setOngoing(true);
        notification.setAutoCancel(false);
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(getString(R.string.update_notif_text));
        // create updater
        updater = new UpdateChecker(this);
        backgroundChecker = new BackgroundDataChecker(this);
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired without a timeout; the finally block releases it even when the check throws.
        wakeLock.acquire();
        try {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE".equals(action)) {
                    // check and update
                    checkAndUpdate();
                }
            }
        }
        finally {
            wakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground before super queues the intent keeps ongoing notification 1
        // visible while the intent is handled.
        startForeground(1, notification.build());
        return super.onStartCommand(intent, flags, startId);
    }
}
