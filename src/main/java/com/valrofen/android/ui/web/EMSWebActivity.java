/*
 * Shows a web page in a WebFragment placed in the base container, taking the URL, an authorized
 * flag and a referral flag from the launching intent, and closes itself on a sign-out event when
 * it was opened as authorized.
 */
package com.valrofen.android.ui.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.SignOutEvent;

public class EMSWebActivity extends EMPBaseActivity {

    public static final String KEY_URL = "url";
    public static final String KEY_AUTHORIZED = "authorized";
    public static final String KEY_REFERRAL = "referral";

    public boolean mAuthorized = false;
    public boolean mReferral = false;

    /**
     * Leaves the referral extra unset, so onCreate reads it as false.
     */
    public static Intent getIntent(Context context, String url, boolean authorized) {
        Intent intent = new Intent(context, EMSWebActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_AUTHORIZED, authorized);
        return intent;
    }

    public static Intent getIntent(Context context, String url, boolean authorized, boolean referral) {
        Intent intent = new Intent(context, EMSWebActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_AUTHORIZED, authorized);
        intent.putExtra(KEY_REFERRAL, referral);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the earlier fragment, so adding only on a
        // fresh start avoids a second copy; without a URL extra no fragment is added.
        if (savedInstanceState == null && getIntent().hasExtra(KEY_URL)) {
            WebFragment fragment = WebFragment.getInstance(getIntent().getStringExtra(KEY_URL), getIntent().getBooleanExtra(KEY_REFERRAL, false));
            getSupportFragmentManager().beginTransaction().add(R.id.base_container, fragment).commit();
        }

        if (getIntent().hasExtra(KEY_AUTHORIZED)) {
            mAuthorized = getIntent().getBooleanExtra(KEY_AUTHORIZED, false);
        }
    }


    /**
     * Remove screen from stack after signing out
     *
     * @param event The notifying event
     */
    public void onEvent(SignOutEvent event) {
        // Screens opened without the authorized flag stay open after sign-out.
        if (mAuthorized) {
            finish();
            navigateHome();
        }
    }
}
