package com.rennozo.android.tracker;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Receives the app's analytics: events and pages with optional parameters, registrations,
 * timings, exceptions and the activity lifecycle.
 */
public interface RennozoTracker {

    void logEvent(Context context, String name);

    void logEventWithParams(Context context, String name, Map<Object, Object> parameters);

    /**
     * The arguments alternate key, value; a trailing key without a value maps to null.
     */
    void logEventWithObjectsAndKeys(Context context, String name, Object... keysAndValues);

    void logPage(Context context, String name);

    void logPageWithParams(Context context, String name, Map<Object, Object> parameters);

    void logRegistration(Context context, Map<Object, Object> data);

    void logTiming(Context context, Map<Object, Object> data);

    void logException(Context context, Throwable exception);

    void logException(Context context, String where, String message, Throwable exception);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);
}
