package com.zenrotro.autoveloxitaliaplugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.integrity.IntegrityChecker;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.zenrotro.autoveloxitaliaplugin.R;
import com.zenrotro.autoveloxitaliaplugin.receivers.BootReceiver;
import com.zenrotro.autoveloxitaliaplugin.services.HelperService;

import java.util.Collections;
import java.util.List;

/**
 * Hosts the settings fragment and drives the subscription purchase. The billing callbacks are the
 * single-letter methods below.
 */
public class MainActivity extends Activity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, e_2, h, j, com.android.billingclient.api.b_2 {
    private c_2 mBillingClient;
    private AlertDialog mDialog;
    private SettingsFragment mPrefsFragment;
    private SkuDetails mSubDetails;

    /**
     * Refreshes the last-update summary when UpdateChecker finishes a run.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            mPrefsFragment.refreshLastUpdate();
        }
    }
    private final UpdateReceiver updateReceiver = new UpdateReceiver();

    /**
     * Only one error dialog is shown at a time. The code is formatted into the message, and it is
     * -2 when the check in onPreferenceClick fails.
     */
    private void showErrorDialog(final int str) {
        if ((mDialog == null) || !mDialog.isShowing()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.iap_error_title);
            String msg = getString(R.string.iap_error, str);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setNeutralButton(android.R.string.ok, null);
            mDialog = alertDialogBuilder.create();
            mDialog.show();
        }
    }

    private void showErrorDialog() {
        if ((mDialog == null) || !mDialog.isShowing()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.iap_error_title);
            alertDialogBuilder.setMessage(R.string.iap_error_again);
            alertDialogBuilder.setNeutralButton(android.R.string.ok, null);
            mDialog = alertDialogBuilder.create();
            mDialog.show();
        }
    }

    /**
     * Keeps the first details entry for the subscription id. mSubDetails stays null until this
     * arrives, and the buy flow passes it on.
     */
    @Override
    public void c(g billingResult, List<SkuDetails> skuDetailsList) {

        if (billingResult.a() == 0 && skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                if ("com.zenrotro.autoveloxitaliaplugin.subs".equals(details.b())) {
                    mSubDetails = details;
                    return;
                }
            }
        }
    }

    /**
     * On success, details and status are loaded. Otherwise the client is dropped, so later
     * handlers see null and show the retry dialog.
     */
    @Override
    public void d(g billingResult) {
        if ((mBillingClient != null) && mBillingClient.d() && billingResult.a() == 0) {
            querySubscriptionDetails();
            refreshSubscriptionStatus();
        } else {
            if ((mBillingClient != null) && mBillingClient.d()) {
                mBillingClient.b();
            }
            mBillingClient = null;
        }
    }

    /**
     * A matching purchase with state value 1 disables the buy button and starts an update at once.
     * An unusable client stops processing of the remaining purchases.
     */
    @Override
    public void e(g billingResult, List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                if (purchase.e().equals("com.zenrotro.autoveloxitaliaplugin.subs")
                        && purchase.b() == 1) {
                    mPrefsFragment.disableBuyButton();
                    startService(HelperService.createUpdateIntent(this));
                    if (!purchase.f()) {
                        com.android.billingclient.api.a_2.a_3 params = com.android.billingclient.api.a_2.b();
                        params.b(purchase.c());
                        com.android.billingclient.api.a_2 ackParams = params.a();
                        if ((mBillingClient != null) && mBillingClient.d()) {
                            mBillingClient.a(ackParams, this);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the purchase for this subscription id decides the buy button. Without a usable client
     * the button keeps its current state.
     */
    public void refreshSubscriptionStatus() {
        if ((mBillingClient != null) && mBillingClient.d()) {
            List<Purchase> ownedList = mBillingClient.g("subs").b();
            if (ownedList != null) {
                for (Purchase purchase : ownedList) {
                    if ("com.zenrotro.autoveloxitaliaplugin.subs".equals(purchase.e())) {
                        if (purchase.b() == 1) {
                            mPrefsFragment.disableBuyButton();
                        } else {
                            mPrefsFragment.enableBuyButton();
                        }
                    }
                }
            }
        }
    }

    public void querySubscriptionDetails() {
        if ((mBillingClient != null) && mBillingClient.d()) {
            final i.a_2 sParams = i.c();
            sParams.c("subs");
            sParams.b(Collections.singletonList("com.zenrotro.autoveloxitaliaplugin.subs"));
            mBillingClient.h(sParams.a(), this);
        }
    }

    /**
     * The fragment is looked up only after setContentView, which inflates it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntegrityChecker.checkForTamperingApps(this);
        IntegrityChecker.checkInstaller(this);
        IntegrityChecker.verifySignature(this);
        c_2.a_2 builder = c_2.f(this);
        builder.c(this);
        builder.b();
        mBillingClient = builder.a();
        mBillingClient.i(this);
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // Registration here and unregistration in onDestroy use the same SDK condition so they
        // stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        }
        // Unregistered in onDestroy.
        b.i.a.a_2.b(this).c(updateReceiver, new IntentFilter("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE_NOTIFY"));
        mPrefsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if ((mBillingClient != null) && mBillingClient.d()) {
            mBillingClient.b();
        }
        b.i.a.a_2.b(this).e(updateReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.manual_sync) {
            // The subscription state is read from the buy button, so before the status is known a
            // manual sync shows the no-subscription message.
            if (mPrefsFragment.hasSubscription()) {
                startService(HelperService.createUpdateIntent(this));
            } else {
                Toast.makeText(this, R.string.no_sub, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("buy")) {
            try {
                // A client that was dropped in setup or is not ready gets the generic retry dialog
                // instead of a launch attempt.
                if ((mBillingClient == null) || !mBillingClient.d()) {
                    showErrorDialog();
                    return false;
                }
                int responseCode = mBillingClient.c("subscriptions").a();
                if (responseCode != 0) {
                    showErrorDialog(-2);
                    return false;
                }
                final f.a_2 subscriptionsParams = f.e();
                subscriptionsParams.b(mSubDetails);
                // mSubDetails may still be null here. Any exception from the launch is reported
                // with the retry dialog.
                mBillingClient.e(this, subscriptionsParams.a());
            } catch (Exception ex) {
                showErrorDialog();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Re-reads the status so that a purchase made while the activity was away updates the
        // button.
        super.onResume();
        if ((mBillingClient != null) && mBillingClient.d()) {
            refreshSubscriptionStatus();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changing the network preference reschedules the update check.
        if (key.equals("network")) {
            BootReceiver.scheduleUpdateCheck(this);
        }
    }

    /**
     * Left empty.
     */
    @Override
    public void a(g billingResult) {
    }

    @Override
    public void b() {
    }
}
