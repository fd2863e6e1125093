/*
 * Builds a one-button alert from three string resource ids kept in the fragment's arguments, so
 * the texts can be read again whenever the dialog is rebuilt. A caller creates it with
 * newInstance, may set a click listener, then calls show. The show override adds the fragment in a
 * transaction committed with state loss allowed, so it does not throw after the activity has saved
 * its state.
 */
package com.valrofen.android.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert on the framework's fragment manager that may be shown even after the activity saved
 * its state.
 */
public class SafeAlertDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";

    /**
     * Held only in this instance and not in the arguments, so a fragment the system recreates
     * starts with it null.
     */
    private DialogInterface.OnClickListener mPositiveListener;

    public static SafeAlertDialogFragment newInstance(int title, int message, int positiveText) {
        SafeAlertDialogFragment fragment = new SafeAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MESSAGE, message);
        args.putInt(KEY_POSITIVE, positiveText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(KEY_TITLE))
                .setMessage(getArguments().getInt(KEY_MESSAGE))
                .setPositiveButton(getArguments().getInt(KEY_POSITIVE), mPositiveListener)
                .create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
