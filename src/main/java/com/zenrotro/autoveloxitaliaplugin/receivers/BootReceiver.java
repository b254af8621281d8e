/*
 * Schedules the next update check when the device finishes booting. On Android M and later this
 * goes through a ConnectivityService job; on older versions it sets a repeating AlarmManager alarm
 * that starts HelperService. Both paths take the delay from "lastupdatetime" in the default shared
 * preferences, so checks stay about 7 days apart across reboots. scheduleUpdateCheck is public and
 * static because ConnectivityService also calls it after a job that needs no retry.
 */
package com.zenrotro.autoveloxitaliaplugin.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenrotro.autoveloxitaliaplugin.services.ConnectivityService;
import com.zenrotro.autoveloxitaliaplugin.services.HelperService;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Turns the time since the last run into a relative delay for ConnectivityService.scheduleJob.
     * For example, with the last run 2 days ago, the delay is 7 days minus 2 days, which is 5
     * days. With the last run more than 7 days ago, or no recorded run, the delay is one minute.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleUpdateCheck (Context context) {
        // get next runtime
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long nextRuntime;
        // The cast makes the product long arithmetic: 7 days is 604,800,000 ms.
        long fullRetryTime = (long)7 * 24 * 60 * 60 * 1000;
        long retrytime = 60 * 1000;
        // -1 means no run has been recorded; the check below treats any value of 0 or less the
        // same way.
        long timeOfPreviousRun = sp.getLong("lastupdatetime", -1);
        if (timeOfPreviousRun > 0) {
            // calculate elapsed time
            long timePassedSinceLastRun = System.currentTimeMillis() - timeOfPreviousRun;
            if (timePassedSinceLastRun > fullRetryTime) {
                // retry as soon as possible
                nextRuntime = retrytime;
            }
            else if (timePassedSinceLastRun > 0 && timePassedSinceLastRun < fullRetryTime) {
                // retry remaining time (even during boot?)
                nextRuntime = fullRetryTime - timePassedSinceLastRun;
            } else {
                // retry after the full interval
                nextRuntime = fullRetryTime;
            }
        }
        else {
            // retry as soon as possible
            nextRuntime = retrytime;
        }
        // scheduleJob cancels the app's pending jobs first, so repeated calls leave one job. The
        // delay is a minimum latency, not an exact run time.
        ConnectivityService.scheduleJob(context, nextRuntime);
    }

    /**
     * Makes the same decision as scheduleUpdateCheck, but as an absolute wall-clock trigger time,
     * followed by a fixed 7-day repeat. For example, with the last run 2 days ago, the first alarm
     * fires 5 days from now.
     */
    private void scheduleRepeatingAlarm(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // repeat check every 7 days
        long timeOfPreviousRun = sp.getLong("lastupdatetime", -1);
        // create update intent
        Intent updateIntent = HelperService.createUpdateIntent(context);
        // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every boot, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pending = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // schedule alarm
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am == null)
            return;
        // set next alarm on the interval time frame
        Calendar pendingCal = Calendar.getInstance();
        pendingCal.setTimeInMillis(System.currentTimeMillis());
        // This is int arithmetic, but 604,800,000 is below Integer.MAX_VALUE and is widened to
        // long without loss.
        long fullRetryTime = 7 * 24 * 60 * 60 * 1000;
        if (timeOfPreviousRun > 0) {
            // calculate elapsed time
            long timePassedSinceLastRun = pendingCal.getTimeInMillis() - timeOfPreviousRun;
            if (timePassedSinceLastRun > fullRetryTime) {
                // retry as soon as possible
                pendingCal.setTimeInMillis(System.currentTimeMillis());
                pendingCal.add(Calendar.MINUTE, 1);
            }
            else if (timePassedSinceLastRun > 0 && timePassedSinceLastRun < fullRetryTime) {
                // retry remaining time (even during boot?)
                pendingCal.setTimeInMillis(pendingCal.getTimeInMillis() + fullRetryTime - timePassedSinceLastRun);
            } else {
                // retry in 7 days
                pendingCal.add(Calendar.DAY_OF_YEAR, 7);
            }
        }
        else {
            // retry as soon as possible
            pendingCal.setTimeInMillis(System.currentTimeMillis());
            pendingCal.add(Calendar.MINUTE, 1);
        }
        // RTC_WAKEUP fires at wall-clock time and wakes the device; after the first trigger the
        // alarm repeats every fullRetryTime.
        am.setRepeating(AlarmManager.RTC_WAKEUP, pendingCal.getTimeInMillis(), fullRetryTime, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts delivered to this receiver are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Android M and later uses JobScheduler with network constraints; older versions rely
            // on the alarm plus HelperService's own network checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scheduleUpdateCheck(context);
            }
            else {
                scheduleRepeatingAlarm(context);
            }
        }
    }
}
