/*
 * Drives the update code under Robolectric: the boot broadcast and the job service scheduling the
 * next check, UpdateChecker stopping without a subscription, HelperService turning the network
 * preference into job constraints, the background-data notice, and ConnectivityReceiver's retry.
 * Each test starts from an emptied billing account. The JobScheduler, ConnectivityManager and
 * default preferences are the shadowed system ones, so jobs and settings written by the code under
 * test are read back here.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.zenrotro.autoveloxitaliaplugin.R;
import com.zenrotro.autoveloxitaliaplugin.receivers.ConnectivityReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateServicesTest {
    /**
     * One day in milliseconds (86,400,000), used to place the last run days in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private SharedPreferences prefs;
    private JobScheduler scheduler;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        // The billing account is static and shared, so it is emptied before each test to keep
        // purchases from leaking between tests.
        BillingClient.resetForTest();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Fails unless exactly one job is pending, so each scheduling step must replace the earlier
     * job rather than add another.
     */
    private JobInfo onlyPendingJob() {
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The billing answers come on the main thread, so the caller's work runs on another one. */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // Polls for up to 20 seconds, idling every 5 ms. If the work is still running after that,
        // get waits one more second and throws TimeoutException. A failure inside the work
        // surfaces as ExecutionException, which the subscription test relies on.
        long deadline = System.currentTimeMillis() + 20000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void bootSchedulesTheNextCheckSevenDaysAfterTheLastRun() {
        // With no stored last run, the first check is scheduled one minute out, on any network.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(60 * 1000, onlyPendingJob().getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, onlyPendingJob().getNetworkType());

        // A last run two days back leaves five of the seven days, so the latency must fall in the
        // minute just below 5 × 86,400,000 = 432,000,000 ms.
        prefs.edit().putLong("lastupdatetime", System.currentTimeMillis() - 2 * DAY).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        long latency = onlyPendingJob().getMinLatencyMillis();
        assertTrue(latency <= 5 * DAY && latency > 5 * DAY - 60 * 1000);
    }

    @Test
    public void jobChecksForUpdatesAndSchedulesTheNextCheck() throws Exception {
        ConnectivityService service = Robolectric.buildService(ConnectivityService.class).create().get();
        // True means the work goes on elsewhere; the loop then waits for jobFinished inside
        // offMainThread, so billing answers still arrive.
        assertTrue(service.onStartJob(null));
        offMainThread(() -> {
            while (!shadowOf(service).getIsJobFinished()) {
                Thread.sleep(5);
            }
            return null;
        });
        // No subscription: no retry, the next check is in place.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The next job waits one minute, the same latency the boot test gets when no last run is
        // stored.
        assertEquals(60 * 1000, onlyPendingJob().getMinLatencyMillis());
    }

    @Test
    public void updateCheckStopsWithoutSubscriptionAndWhereTheHiddenAddressIsNeeded() throws Exception {
        UpdateChecker checker = new UpdateChecker(app);
        assertFalse(offMainThread(checker::checkForUpdates));

        BillingClient.addPurchaseForTest("com.zenrotro.autoveloxitaliaplugin.subs");
        try {
            offMainThread(checker::checkForUpdates);
            fail();
        } catch (ExecutionException e) {
            // The stand-in decoder reveals no server, so no request can be built.
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        // Neither run records an update time, so the preference keeps the missing-value default of
        // -1.
        assertEquals(-1, prefs.getLong("lastupdatetime", -1));
    }

    @Test
    public void helperServiceFollowsTheNetworkChoice() {
        // With choice "0" the run schedules no job.
        prefs.edit().putString("network", "0").apply();
        // startCommand puts the service in the foreground, which the notification check confirms
        // before onHandleIntent is called directly.
        HelperService service = Robolectric.buildService(HelperService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onHandleIntent(HelperService.createUpdateIntent(app));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        // The default network is metered: wait for an unmetered one.
        prefs.edit().putString("network", "1").apply();
        service.onHandleIntent(HelperService.createUpdateIntent(app));
        // The deferred job carries only the unmetered constraint, with zero minimum latency.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, onlyPendingJob().getNetworkType());
        assertEquals(0, onlyPendingJob().getMinLatencyMillis());

        prefs.edit().putString("network", "2").apply();
        // Choice "2" with no active network schedules a job that waits for any network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.onHandleIntent(HelperService.createUpdateIntent(app));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, onlyPendingJob().getNetworkType());
    }

    @Test
    public void restrictedBackgroundDataStopsTheRunWithANotice() {
        // With background data restricted, the run posts notification 2 instead of going on.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        HelperService service = Robolectric.buildService(HelperService.class).create().get();
        service.onHandleIntent(HelperService.createUpdateIntent(app));
        assertEquals(app.getString(R.string.background_data_error),
                shadowOf(shadowOf(notifications()).getNotification(2)).getContentTitle());
        // Tapping the notice opens the data settings screen.
        PendingIntent tap = shadowOf(notifications()).getNotification(2).contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                shadowOf(tap).getSavedIntent().getAction());

        // The job service refuses to start under the same restriction and returns false, so no
        // work is left pending.
        ConnectivityService job = Robolectric.buildService(ConnectivityService.class).create().get();
        assertFalse(job.onStartJob(null));

        // Once the app is whitelisted, the checker allows background data and notice 2 is gone
        // afterwards.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertTrue(new BackgroundDataChecker(app).isBackgroundDataAllowed());
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void connectivityReceiverRetriesOnceANetworkIsUp() {
        ComponentName receiver = new ComponentName(app, ConnectivityReceiver.class);
        PackageManager pm = app.getPackageManager();
        // The receiver is enabled first, so the test can see it disable itself.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The default active network is kept here, so it can be restored after the no-network
        // case.
        NetworkInfo up = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network the receiver returns early, so no service starts and it stays enabled.
        new ConnectivityReceiver().onReceive(app, change);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(up);
        // With a network up, it disables itself before starting HelperService with the update
        // action, so later changes no longer reach it until it is enabled again.
        new ConnectivityReceiver().onReceive(app, change);
        assertEquals("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE",
                shadowOf(app).getNextStartedService().getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }
}
