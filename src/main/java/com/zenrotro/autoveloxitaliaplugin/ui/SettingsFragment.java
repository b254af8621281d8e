/*
 * Shows the settings screen and keeps two summaries current: the chosen network option and the
 * time of the last completed update. The buy preference's enabled state doubles as the
 * subscription flag; MainActivity sets it and reads it back through hasSubscription. Clicks on
 * share, contact, other apps and license are handled here, while clicks on buy go to the host
 * activity.
 */
package com.zenrotro.autoveloxitaliaplugin.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.autoveloxitaliaplugin.R;

import java.text.DateFormat;
import java.util.Date;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreate; the button methods below throw NullPointerException if called before
     * then.
     */
    private Preference buyPreference;

    public void disableBuyButton() {
        buyPreference.setEnabled(false);
    }

    /**
     * Derived from the button, where disabled means subscribed. Before MainActivity has checked
     * billing, this reflects the state the preference was created with.
     */
    public boolean hasSubscription() {
        return !buyPreference.isEnabled();
    }

    public void enableBuyButton() {
        buyPreference.setEnabled(true);
    }

    /**
     * The update checker stores lastupdatetime as epoch milliseconds. A value of -1 means no
     * update has completed and shows a dash; any other value is formatted with the default
     * locale's date and time style.
     */
    public void refreshLastUpdate() {
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        Preference lastUpdate = findPreference("last_update");
        long time = settings.getLong("lastupdatetime", -1);
        if (time == -1) {
            lastUpdate.setSummary("-");
        } else {
            lastUpdate.setSummary(DateFormat.getDateTimeInstance().format(new Date(time)));
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        ListPreference listPreference = (ListPreference) findPreference("network");
        // The summary shows the label of the selected entry, not its stored value.
        listPreference.setSummary(listPreference.getEntry());
        buyPreference = findPreference("buy");
        // The host activity must implement OnPreferenceClickListener, or this cast throws
        // ClassCastException.
        buyPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        Preference sharePreference = findPreference("share");
        sharePreference.setOnPreferenceClickListener(this);
        Preference contactPreference = findPreference("contact");
        contactPreference.setOnPreferenceClickListener(this);
        Preference otherPreference = findPreference("other_apps");
        otherPreference.setOnPreferenceClickListener(this);
        Preference licensePreference = findPreference("license");
        licensePreference.setOnPreferenceClickListener(this);
        Preference lastUpdate = findPreference("last_update");
        long time = settings.getLong("lastupdatetime", -1);
        if (time == -1) {
            lastUpdate.setSummary("-");
        } else {
            lastUpdate.setSummary(DateFormat.getDateTimeInstance().format(new Date(time)));
        }
        // Registered here and removed in onDestroy, so summaries update only while the fragment
        // exists.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns true for the three intent-launching keys, and false for license and any other key.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        switch (key) {
            case "share":
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String text = getActivity().getResources().getString(R.string.share_pref_title);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, text + " " + getActivity().getResources().getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.autoveloxitaliaplugin");
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                // If no app can take the share, the chooser launch throws
                // ActivityNotFoundException and a toast is shown instead.
                try {
                    startActivity(Intent.createChooser(sendIntent, text));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "contact": {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@developer.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "other_apps": {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Sample Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Opens the store page only if some activity resolves the market URI; otherwise a
                // toast reports that no app was found.
                if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "license": {
                // The dialog is added with the preference key as its fragment tag.
                final MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.license_title, R.string.license_msg);
                getFragmentManager().beginTransaction()
                        .add(dialog, key)
                        .commit();
                break;
            }
        }
        return false;
    }

    /**
     * Only the network key updates its summary; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "network": {
                ListPreference listPreference = (ListPreference) findPreference(key);
                listPreference.setSummary(listPreference.getEntry());
                break;
            }
        }
    }

}
