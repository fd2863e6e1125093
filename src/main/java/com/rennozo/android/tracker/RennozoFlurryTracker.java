package com.rennozo.android.tracker;

import android.content.Context;

import com.rennozo.android.log.RennozoLog;

import java.util.Map;

/**
 * Flurry's SDK is not served here: this tracker keeps its settings and records each event and
 * page it is given through RennozoLog, when logging is enabled.
 */
public class RennozoFlurryTracker extends RennozoBaseTracker {
    private static final String TAG = RennozoFlurryTracker.class.getSimpleName();

    private final String apiKey;
    private final String appVersion;
    private final boolean logEnabled;
    private final int logLevel;

    public RennozoFlurryTracker(String apiKey, String appVersion, boolean logEnabled, int logLevel) {
        this.apiKey = apiKey;
        this.appVersion = appVersion;
        this.logEnabled = logEnabled;
        this.logLevel = logLevel;
    }

    @Override
    public void logEvent(Context context, String name) {
        record("logEvent", name, null);
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        record("logEvent", name, parameters);
    }

    @Override
    public void logPage(Context context, String name) {
        record("logPage", name, null);
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        record("logPage", name, parameters);
    }

    private void record(String method, String name, Map<Object, Object> parameters) {
        if (logEnabled) {
            RennozoLog.d(TAG, method, "[" + apiKey + " " + appVersion + " level " + logLevel + "] " + name
                    + (parameters == null ? "" : " " + parameters));
        }
    }
}
