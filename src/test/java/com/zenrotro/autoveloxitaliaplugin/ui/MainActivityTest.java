/*
 * Runs MainActivity and its SettingsFragment under Robolectric against the in-process billing
 * client. It checks preference summaries, the network choice rescheduling the job, the buy flow
 * and its errors, the manual sync menu item and the link preferences. Billing setup and its
 * answers are posted to the main looper, so tests idle it before reading state that depends on
 * them.
 */
package com.zenrotro.autoveloxitaliaplugin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.zenrotro.autoveloxitaliaplugin.R;
import com.zenrotro.autoveloxitaliaplugin.services.HelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The product id of the subscription; adding a purchase under it gives the account an active
     * subscription.
     */
    private static final String SKU = "com.zenrotro.autoveloxitaliaplugin.subs";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        // The billing account and store flags are static, so each test starts from a reachable
        // store with no purchase.
        BillingClient.resetForTest();
    }

    /** Starts the activity; the billing setup and its answers arrive when the main looper runs. */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup() runs create through resume, so the fragment is already attached to its container
        // id here.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Calls the preference's click listener directly; the returned boolean says whether the click
     * was handled, which some tests assert.
     */
    private boolean click(String key) {
        Preference preference = fragment.findPreference(key);
        return preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog was shown, so callers can assert that none appeared.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void settingsScreenShowsLastUpdateAndRefreshesItAfterARun() {
        start();
        // The installer is not the store: the licence check stays in force.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The summary "-" means no update time is recorded yet.
        Preference lastUpdate = fragment.findPreference("last_update");
        assertEquals("-", lastUpdate.getSummary());
        assertEquals("Any network", fragment.findPreference("network").getSummary());
        assertTrue(((android.preference.CheckBoxPreference) fragment.findPreference("notify_update")).isChecked());

        // Storing a time and then sending the local UPDATE_NOTIFY broadcast makes the fragment
        // refresh the summary; the broadcast is handled once the main looper idles.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("lastupdatetime", 1000L).apply();
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE_NOTIFY"));
        ShadowLooper.idleMainLooper();
        assertNotEquals("-", lastUpdate.getSummary());
    }

    @Test
    public void networkChoiceUpdatesSummaryAndReschedulesTheJob() {
        start();
        ((ListPreference) fragment.findPreference("network")).setValue("1");
        // Setting the value runs the change listener, which updated the summary and scheduled a
        // job that needs an unmetered network.
        assertEquals("Unmetered networks only", fragment.findPreference("network").getSummary());
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
    }

    @Test
    public void buyShowsRetryWithoutTheStoreAndTheFeatureErrorWhenSubscriptionsAreUnsupported() {
        // With the store unreachable, setup ends as BILLING_UNAVAILABLE, so the buy click is not
        // handled and shows the retry message.
        BillingClient.setStoreAvailableForTest(false);
        start();
        assertFalse(click("buy"));
        assertEquals(activity.getString(R.string.iap_error_again), latestDialogMessage());
        // The activity is destroyed before the reset, so the second run builds a fresh one under
        // the new flags.
        controller.destroy();

        BillingClient.resetForTest();
        BillingClient.setSubscriptionsSupportedForTest(false);
        start();
        click("buy");
        // The feature error message carries the response code, -2 for FEATURE_NOT_SUPPORTED.
        assertEquals(activity.getString(R.string.iap_error, -2), latestDialogMessage());
    }

    @Test
    public void buyLaunchesTheFlowAndAPurchaseDisablesBuyAndStartsAnUpdate() {
        start();
        // Idling lets the setup and purchase answers arrive; with nothing owned, buy stays
        // enabled.
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.findPreference("buy").isEnabled());

        // The purchase is added before the flow, so launchBillingFlow reports it as bought with
        // OK.
        BillingClient.addPurchaseForTest(SKU);
        click("buy");
        ShadowLooper.idleMainLooper();
        assertNull(latestDialogMessage());
        assertFalse(fragment.findPreference("buy").isEnabled());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(HelperService.class.getName(), service.getComponent().getClassName());
        // A new client sees the same static account, so the acknowledgement made by the activity
        // is visible here.
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases("subs").getPurchasesList().get(0).isAcknowledged());
    }

    @Test
    public void manualSyncNeedsASubscription() {
        start();
        ShadowLooper.idleMainLooper();
        // Before a subscription exists, manual sync only shows a toast and starts no service.
        shadowOf(activity).clickMenuItem(R.id.manual_sync);
        assertEquals(activity.getString(R.string.no_sub), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        BillingClient.addPurchaseForTest(SKU);
        // Pausing and resuming makes the activity look at purchases again, which now finds the
        // subscription and disables buy.
        controller.pause().resume();
        assertFalse(fragment.findPreference("buy").isEnabled());
        shadowOf(activity).clickMenuItem(R.id.manual_sync);
        assertEquals("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE",
                shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void linksOpenChoosersOrReportThatNoAppCanOpenThem() {
        start();
        assertTrue(click("share"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent in a chooser, which carries it under EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        assertTrue(click("contact"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail intent's data is a mailto-style URI whose scheme-specific part is the support
        // address.
        assertEquals("support@developer.example", mail.getData().getSchemeSpecificPart());

        // No activity here can handle the other-apps link, so nothing starts and a toast reports
        // it.
        assertTrue(click("other_apps"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());

        // The license click returns false but still shows a dialog with the license text once the
        // looper idles.
        assertFalse(click("license"));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.license_msg), latestDialogMessage());
    }
}
