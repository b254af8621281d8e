/*
 * Builds an alert dialog from two string resource ids. newInstance stores the ids in the
 * fragment's argument bundle, which the framework keeps when it recreates the fragment, and
 * onCreateDialog reads the same keys back to fill in the texts.
 */
package com.zenrotro.autoveloxitaliaplugin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog with a title, a message and an OK button, both texts given as string resources.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * The keys "title" and "message" must match the ones onCreateDialog reads, and both values are
     * resource ids, not text.
     */
    public static MessageDialogFragment newInstance(int titleRes, int messageRes) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
