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
        tracker.send(withParameters(new HitBuilders.EventBuilder().setAction(name), parameters).build());
    }

    @Override
    public void logPage(Context context, String name) {
        logPageWithParams(context, name, null);
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        tracker.setScreenName(name);
        tracker.send(withParameters(new HitBuilders.ScreenViewBuilder(), parameters).build());
    }

    private static <T extends HitBuilders.HitBuilder<T>> T withParameters(T hit, Map<Object, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<Object, Object> parameter : parameters.entrySet()) {
                hit.set(String.valueOf(parameter.getKey()), String.valueOf(parameter.getValue()));
            }
        }
        return hit;
    }
}
