/*
 * Lists seven legal documents and opens each one in EMSWebActivity when tapped. onCreate makes the
 * activity the click listener for every row. onClick maps the view id to one page address, logs a
 * Legal Information Viewed event with that address and starts the web activity. No page-appeared
 * event is logged here, because EMSSettingsActivity logs it before starting this screen.
 */
package com.valrofen.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.ui.web.EMSWebActivity;

public class EMSSettingsLegalActivity extends EMPBaseActivity implements View.OnClickListener {

    public EMSSettingsLegalActivity() {
    }

    /**
     * Explicit intent with no extras, used by the legal row of EMSSettingsActivity.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, EMSSettingsLegalActivity.class);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        // Make items clickable
        findViewById(R.id.legalPrivacy).setOnClickListener(this);
        // Each id registered here needs a matching case in onClick. A row registered without one
        // would reach the default branch, and tapping it would do nothing.
        findViewById(R.id.legalMerchantAgreement).setOnClickListener(this);
        findViewById(R.id.legalBilling).setOnClickListener(this);
        findViewById(R.id.legalContentLicenses).setOnClickListener(this);
        findViewById(R.id.legalCopyright).setOnClickListener(this);
        findViewById(R.id.legalDisputes).setOnClickListener(this);
        findViewById(R.id.legalAppPolicy).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In every case the tracked value is the page address without its query string, while
            // the address opened in the web view carries an added query parameter. When a page
            // changes, both strings must change together. The false flag is passed the same way as
            // on the settings screen.
            case R.id.legalPrivacy:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/privacy");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/privacy?mhead=1", false));
                break;
            case R.id.legalMerchantAgreement:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/merchantagreement");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/merchantagreement?mhead=1", false));
                break;
            case R.id.legalBilling:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/billing");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/billing?mhead=1", false));
                break;
            case R.id.legalContentLicenses:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/contentandlicenses");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/contentandlicenses?mhead=1", false));
                break;
            case R.id.legalCopyright:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/copyright");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/copyright?mhead=1", false));
                break;
            case R.id.legalDisputes:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/legaldisputespolicy");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/legaldisputespolicy?mhead=1", false));
                break;
            case R.id.legalAppPolicy:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Webview: Legal Information Viewed", "https://market.example/mobileapppolicy");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/mobileapppolicy?mhead=1", false));
                break;
            // Any id not matched above is ignored, so no event is logged and no page opens.
            default:
                break;
        }
    }

}
