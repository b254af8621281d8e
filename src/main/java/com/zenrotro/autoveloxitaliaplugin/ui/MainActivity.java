/*
 * Starts the billing connection on creation, looks up the subscription product and its purchase
 * state, and reflects that state in the buy button of SettingsFragment, which then also answers
 * whether a subscription exists. A successful setup triggers querySubscriptionDetails, whose
 * asynchronous reply stores mSubDetails for the purchase flow, and refreshSubscriptionStatus,
 * which also runs on resume. A completed purchase disables the buy button, starts an update
 * through HelperService and acknowledges the purchase. A local receiver refreshes the last-update
 * time when the update checker finishes, and changes to the network preference reschedule the
 * periodic check.
 */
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenrotro.autoveloxitaliaplugin.R;
import com.zenrotro.autoveloxitaliaplugin.receivers.BootReceiver;
import com.zenrotro.autoveloxitaliaplugin.services.HelperService;

import java.util.Collections;
import java.util.List;

/**
 * Hosts the settings fragment and drives the subscription purchase. The billing callbacks are the
 * listener methods below.
 */
public class MainActivity extends Activity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener,
        AcknowledgePurchaseResponseListener {
    /**
     * Set to null once setup fails; every use first checks for null and isReady.
     */
    private BillingClient mBillingClient;
    private AlertDialog mDialog;
    private SettingsFragment mPrefsFragment;
    /**
     * Null until the details query answers. The buy flow is launched with whatever value this
     * holds, and any exception on that path shows the generic error dialog.
     */
    private SkuDetails mSubDetails;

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
     * Shows the purchase error with a numeric code formatted into the message. Does nothing while
     * an earlier error dialog is still showing, so repeated failures do not stack dialogs.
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

    /**
     * Uses the same showing-dialog guard, with a fixed retry message instead of a code.
     */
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
     * Keeps only the details for the subscription product; a non-OK result or a null list leaves
     * mSubDetails unchanged.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                if ("com.zenrotro.autoveloxitaliaplugin.subs".equals(details.getSku())) {
                    mSubDetails = details;
                    return;
                }
            }
        }
    }

    /**
     * On failure the client is dropped, so later calls see null and skip billing, and a buy click
     * shows the retry dialog.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if ((mBillingClient != null) && mBillingClient.isReady() && billingResult.getResponseCode() == 0) {
            querySubscriptionDetails();
            refreshSubscriptionStatus();
        } else {
            if ((mBillingClient != null) && mBillingClient.isReady()) {
                mBillingClient.endConnection();
            }
            mBillingClient = null;
        }
    }

    /**
     * State 1 is the billing library's purchased state, so pending purchases are ignored here.
     * Acknowledgement is requested only for unacknowledged purchases. If the client is no longer
     * ready, the method returns and leaves any remaining purchases in the list unprocessed.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                if (purchase.getSku().equals("com.zenrotro.autoveloxitaliaplugin.subs")
                        && purchase.getPurchaseState() == 1) {
                    mPrefsFragment.disableBuyButton();
                    startService(HelperService.createUpdateIntent(this));
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                        params.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams ackParams = params.build();
                        if ((mBillingClient != null) && mBillingClient.isReady()) {
                            mBillingClient.acknowledgePurchase(ackParams, this);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the cached subscription purchases synchronously. The button changes only when the
     * product is among them, so with no purchases at all the button keeps its current state.
     */
    public void refreshSubscriptionStatus() {
        if ((mBillingClient != null) && mBillingClient.isReady()) {
            List<Purchase> ownedList = mBillingClient.queryPurchases("subs").getPurchasesList();
            if (ownedList != null) {
                for (Purchase purchase : ownedList) {
                    if ("com.zenrotro.autoveloxitaliaplugin.subs".equals(purchase.getSku())) {
                        if (purchase.getPurchaseState() == 1) {
                            mPrefsFragment.disableBuyButton();
                        } else {
                            mPrefsFragment.enableBuyButton();
                        }
                    }
                }
            }
        }
    }

    /**
     * The answer arrives in onSkuDetailsResponse.
     */
    public void querySubscriptionDetails() {
        if ((mBillingClient != null) && mBillingClient.isReady()) {
            final SkuDetailsParams.Builder sParams = SkuDetailsParams.newBuilder();
            sParams.setType("subs");
            sParams.setSkusList(Collections.singletonList("com.zenrotro.autoveloxitaliaplugin.subs"));
            mBillingClient.querySkuDetailsAsync(sParams.build(), this);
        }
    }

    /**
     * The fragment is looked up after setContentView has created it; UpdateReceiver and the button
     * calls depend on mPrefsFragment being set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntegrityChecker.checkForTamperingApps(this);
        IntegrityChecker.checkInstaller(this);
        IntegrityChecker.verifySignature(this);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        mBillingClient = builder.build();
        mBillingClient.startConnection(this);
        // Defaults from the settings XML are applied only the first time, since readAgain is
        // false.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // The preference listener is registered only from API 23 on, so on older versions a
        // network change does not reschedule from this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE_NOTIFY"));
        mPrefsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Undoes each registration made in onCreate, with the same API-level condition for the
     * preference listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if ((mBillingClient != null) && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Manual sync depends on the fragment's button state, so it runs only after
     * refreshSubscriptionStatus or a purchase has disabled the buy button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.manual_sync) {
            if (mPrefsFragment.hasSubscription()) {
                startService(HelperService.createUpdateIntent(this));
            } else {
                Toast.makeText(this, R.string.no_sub, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only the buy preference, which SettingsFragment routes here. A missing or unready
     * client shows the retry dialog, and a device without subscription support shows the coded
     * dialog with -2. Returning false in every case leaves the click to the default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("buy")) {
            try {
                if ((mBillingClient == null) || !mBillingClient.isReady()) {
                    showErrorDialog();
                    return false;
                }
                int responseCode = mBillingClient.isFeatureSupported("subscriptions").getResponseCode();
                if (responseCode != 0) {
                    showErrorDialog(-2);
                    return false;
                }
                final BillingFlowParams.Builder subscriptionsParams = BillingFlowParams.newBuilder();
                subscriptionsParams.setSkuDetails(mSubDetails);
                mBillingClient.launchBillingFlow(this, subscriptionsParams.build());
            } catch (Exception ex) {
                showErrorDialog();
            }
        }
        return false;
    }

    /**
     * Refreshes the button state each time the activity returns to the foreground, for example
     * after the purchase screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((mBillingClient != null) && mBillingClient.isReady()) {
            refreshSubscriptionStatus();
        }
    }

    /**
     * Reschedules the background check whenever the network preference changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("network")) {
            BootReceiver.scheduleUpdateCheck(this);
        }
    }

    /**
     * The acknowledgement result is not examined.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
