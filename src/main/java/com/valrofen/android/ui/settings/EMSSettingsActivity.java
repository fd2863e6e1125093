/*
 * Builds the settings screen. It logs that the page appeared, shows the installed app version and
 * sends three rows to one click handler. onClick picks the target by view id and logs a tracker
 * event before each navigation. Two rows open a web page in EMSWebActivity and the third opens
 * EMSSettingsLegalActivity.
 */
package com.valrofen.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.ui.web.EMSWebActivity;

public class EMSSettingsActivity extends EMPBaseActivity implements View.OnClickListener {

    public EMSSettingsActivity() {
    }

    /**
     * Factory for the explicit intent that callers start; it carries no extras, so the screen
     * needs no input.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, EMSSettingsActivity.class);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getEMPApplication().getTracker().logPage(this, "Settings: Appeared");
        setContentView(R.layout.activity_settings);
        try {
            String version;
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version string comes from this package's own PackageInfo, with versionName
            // filled into the version format resource.
            version = getString(R.string.version, pInfo.versionName );
            TextView tv = (TextView) findViewById(R.id.settingsVersion);
            tv.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the version row is hidden with INVISIBLE, which keeps
            // its space in the layout, unlike GONE.
            findViewById(R.id.settingsVersion).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.settingsSupport).setOnClickListener(this);
        findViewById(R.id.settingsTOS).setOnClickListener(this);
        findViewById(R.id.settingsLegal).setOnClickListener(this);
   }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingsSupport:
                getEMPApplication().getTracker().logPage(this, "Settings: Customer Support Clicked");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/contact?mhead=1", false));
                break;
            case R.id.settingsTOS:
                getEMPApplication().getTracker().logPage(this, "Settings: Terms of Use Clicked");
                startActivity(EMSWebActivity.getIntent(this, "https://market.example/terms?mhead=1", false));
                break;
            case R.id.settingsLegal:
                // The legal screen's appeared event is logged here on the click, since
                // EMSSettingsLegalActivity logs no page event in its own onCreate.
                getEMPApplication().getTracker().logPage(this, "Settings Legal: Appeared");
                startActivity(EMSSettingsLegalActivity.getIntent(this));
                break;
            // Clicks from any other view fall through with nothing logged or opened.
            default:
                break;
        }
    }

}
