/*
 * Shows an AlertDialog built from the title and message string resource ids in the intent. Each of
 * its two buttons gets a FinishClickListener for this activity, which has no layout of its own.
 */
package com.valrofen.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrofen.android.R;

/**
 * A screen that is only an alert; either button closes it.
 */
public class EMPDisplayDialogActivity extends Activity {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    /**
     * Takes string resource ids, not text. onCreate reads them back with 0 as the default.
     */
    public static Intent getIntent(Context context, int titleId, int messageId) {
        return new Intent(context, EMPDisplayDialogActivity.class).putExtra(KEY_TITLE, titleId).putExtra(KEY_MESSAGE, messageId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so Back or a tap outside does not dismiss it, and only the two buttons
        // act.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getIntExtra(KEY_TITLE, 0))
                .setMessage(getIntent().getIntExtra(KEY_MESSAGE, 0))
                .setPositiveButton(R.string.dialog_positive, new FinishClickListener(this))
                .setNegativeButton(R.string.dialog_negative, new FinishClickListener(this))
                .setCancelable(false)
                .show();
    }
}
