package com.rennozo.android.tracker;

import android.content.Context;

import com.rennozo.android.log.RennozoLog;

import java.util.Map;

/**
 * Google Analytics (Play Services) is not served here: this tracker keeps its tracking id and
 * records each event and page (screen) it is given through RennozoLog.
 */
public class RennozoGoogleAnalyticsTracker extends RennozoBaseTracker {
    private static final String TAG = RennozoGoogleAnalyticsTracker.class.getSimpleName();

    private final Context context;
    private final String trackingId;

    public RennozoGoogleAnalyticsTracker(Context context, String trackingId) {
        this.context = context;
        this.trackingId = trackingId;
    }

    @Override
    public void logEvent(Context context, String name) {
        record("event", name, null);
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        record("event", name, parameters);
    }

    @Override
    public void logPage(Context context, String name) {
        record("screen", name, null);
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        record("screen", name, parameters);
    }

    private void record(String hitType, String name, Map<Object, Object> parameters) {
        RennozoLog.d(TAG, hitType, "[" + trackingId + " " + context.getPackageName() + "] " + name
                + (parameters == null ? "" : " " + parameters));
    }
}
