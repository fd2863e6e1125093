/*
 * Sends events and pages alike to Flurry as logged events with string parameters. The Flurry agent
 * is built on the first send that has a non-null context.
 */
package com.rennozo.android.tracker;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Sends each event and page to Flurry. The agent is built on the first call that brings a context.
 */
public class RennozoFlurryTracker extends RennozoBaseTracker {
    private final String apiKey;
    private final String appVersion;
    private final boolean logEnabled;
    private final int logLevel;
    /**
     * Set once the agent has been built. It is read and written only inside the synchronized send,
     * so concurrent first calls build the agent once.
     */
    private boolean built;

    public RennozoFlurryTracker(String apiKey, String appVersion, boolean logEnabled, int logLevel) {
        this.apiKey = apiKey;
        this.appVersion = appVersion;
        this.logEnabled = logEnabled;
        this.logLevel = logLevel;
    }

    @Override
    public void logEvent(Context context, String name) {
        send(context, name, null);
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        send(context, name, parameters);
    }

    @Override
    public void logPage(Context context, String name) {
        send(context, name, null);
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        send(context, name, parameters);
    }

    private synchronized void send(Context context, String name, Map<Object, Object> parameters) {
        // A call with a null context before any build still logs the event without building the
        // agent; the build is tried again on a later call that brings a context.
        if (!built && context != null) {
            FlurryAgent.setVersionName(appVersion);
            new FlurryAgent.Builder().withLogEnabled(logEnabled).withLogLevel(logLevel)
                    .build(context.getApplicationContext(), apiKey);
            built = true;
        }
        // A page name is logged as an ordinary event, and null parameters become an empty map.
        FlurryAgent.logEvent(name, toStrings(parameters));
    }
}
