/*
 * Forwards analytics events and page views to the AdX SDK, but only for a fixed list of names that
 * isAnAcceptedEvent accepts without regard to case. Each logging method ignores its context
 * argument and uses the application context from EMPApplication. On first use it runs initialize,
 * then sends the URL-encoded name. Without parameters the name goes out as a plain event. With
 * parameters it builds an extended event by calling startNewExtendedEvent, then
 * setEventParameterOfName for each entry, then sendExtendedEventOfName, in that order. onStart
 * separately reports deep-link launches that carry an ADXID query parameter.
 */
package com.valrofen.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.AdX.tag.AdXConnect;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.rennozo.android.tracker.RennozoBaseTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class EMUAdXTracker extends RennozoBaseTracker {
    /**
     * Static, so once initialize succeeds it covers every instance of this tracker.
     */
    private static boolean initialized = false;

    private synchronized void initialize(Context context) {
        if (!initialized) {
            // Falls back to level 1 when the adx_log_level string is not a parseable integer.
            int log_level = 1;
            try {
                log_level = Integer.parseInt(context.getString(R.string.adx_log_level));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String adXSecretKey = context.getString(R.string.adx_secret_key);
            // The key is passed to the SDK only when the resource is non-empty; otherwise the SDK
            // is started without a key being set.
            if (adXSecretKey != null && !adXSecretKey.isEmpty()) {
                AdXConnect.setKey(adXSecretKey);
            }
            AdXConnect.getAdXConnectInstance(context, true, log_level);
            initialized = true;
        }
    }

    @Override
    public void logEvent(Context context, String name) {
        if (isAnAcceptedEvent(name)) {
            Context applicationContext = EMPApplication.getInstance().getApplicationContext();
            if (!initialized) {
                initialize(applicationContext);
            }
            AdXConnect.getAdXConnectEventInstance(applicationContext, getURLEncoded(name), "", "");
        }
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        if (isAnAcceptedEvent(name)) {
            Context applicationContext = EMPApplication.getInstance().getApplicationContext();
            if (!initialized) {
                initialize(applicationContext);
            }
            AdXConnect.startNewExtendedEvent(applicationContext);
            // parameters must be non-null; each key is sent through toString() and each value is
            // sent as it is.
            for (Object key : parameters.keySet()) {
                AdXConnect.setEventParameterOfName(key.toString(), parameters.get(key));
            }
            AdXConnect.sendExtendedEventOfName(getURLEncoded(name));
        }
    }

    @Override
    public void logPage(Context context, String name) {
        if (isAnAcceptedEvent(name)) {
            Context applicationContext = EMPApplication.getInstance().getApplicationContext();
            if (!initialized) {
                initialize(applicationContext);
            }
            AdXConnect.getAdXConnectEventInstance(applicationContext, getURLEncoded(name), "", "");
        }
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        if (isAnAcceptedEvent(name)) {
            Context applicationContext = EMPApplication.getInstance().getApplicationContext();
            if (!initialized) {
                initialize(applicationContext);
            }
            AdXConnect.startNewExtendedEvent(applicationContext);
            for (Object key : parameters.keySet()) {
                AdXConnect.setEventParameterOfName(key.toString(), parameters.get(key));
            }
            AdXConnect.sendExtendedEventOfName(getURLEncoded(name));
        }
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);

        // Launch intents with no data, or whose ADXID parameter is missing or empty, report
        // nothing. This event bypasses both the accepted-name filter and initialize.
        Uri screenUri = activity.getIntent().getData();
        if (screenUri != null) {
            String adxid = screenUri.getQueryParameter("ADXID");
            if (adxid != null && adxid.length() > 0) {
                AdXConnect.getAdXConnectEventInstance(activity.getApplicationContext(), "DeepLinkLaunch", adxid, "");
            }
        }
    }

    /**
     * Returns the name in UTF-8 form-urlencoded form, so "App: Launched" becomes
     * "App%3A+Launched". If UTF-8 is unsupported, the literal text "UnsupportedEncodingException"
     * is sent instead.
     */
    private static String getURLEncoded(String name) {
        String eventEncoded;
        try {
            eventEncoded = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            eventEncoded = "UnsupportedEncodingException";
        }
        return eventEncoded;
    }

    /**
     * Matches against ten fixed event names without regard to case, so "app: launched" is accepted
     * too; a null name throws NullPointerException.
     */
    private static boolean isAnAcceptedEvent(String name) {
        return name.equalsIgnoreCase("App: Installed") ||
                name.equalsIgnoreCase("App: Launched") ||
                name.equalsIgnoreCase("App: Foregrounded") ||
                name.equalsIgnoreCase("App: Resigned") ||
                name.equalsIgnoreCase("App: Backgrounded") ||
                name.equalsIgnoreCase("Login: Logged In") ||
                name.equalsIgnoreCase("Login: Facebook Logged In") ||
                name.equalsIgnoreCase("Product Detail: Product Added To Bag") ||
                name.equalsIgnoreCase("Product: Purchase: Login Alert") ||
                name.equalsIgnoreCase("Product: Purchase: Login Alert Cancelled");
    }

}
