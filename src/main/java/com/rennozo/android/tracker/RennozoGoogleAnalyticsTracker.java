/*
 * Turns each call into a Google Analytics hit on one tracker, created from the tracking id at
 * construction. Events become event hits whose action is the name; pages set the screen name
 * before sending a screen-view hit.
 */
package com.rennozo.android.tracker;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Sends each event as an event hit and each page as a screen hit to Google Analytics, through the
 * tracker of its tracking id.
 */
public class RennozoGoogleAnalyticsTracker extends RennozoBaseTracker {
    private final Tracker tracker;

    public RennozoGoogleAnalyticsTracker(Context context, String trackingId) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    @Override
    public void logEvent(Context context, String name) {
        logEventWithParams(context, name, null);
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        // Parameters are converted to strings and added as raw hit fields; null parameters, as
        // logEvent passes, add none.
        tracker.send(new HitBuilders.EventBuilder().setAction(name).setAll(toStrings(parameters)).build());
    }

    @Override
    public void logPage(Context context, String name) {
        logPageWithParams(context, name, null);
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        // The screen name is set on the tracker itself, so it stays for later hits until the next
        // page replaces it.
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().setAll(toStrings(parameters)).build());
    }
}
