/*
 * Gives trackers built on it one funnel: key-value events, registrations, timings and exceptions
 * all become a named parameter map passed to logEventWithParams. A subclass supplies that method
 * along with logEvent and the page methods. The lifecycle hooks do nothing unless overridden, and
 * toStrings converts a parameter map to the string form the SDK subclasses send.
 */
package com.rennozo.android.tracker;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A tracker that needs only events and pages: registrations, timings and exceptions reach
 * logEventWithParams as the events "Registration", "Timing" and "Exception".
 */
public abstract class RennozoBaseTracker implements RennozoTracker {

    @Override
    public void logEventWithObjectsAndKeys(Context context, String name, Object... keysAndValues) {
        Map<Object, Object> parameters = new HashMap<Object, Object>();
        // Steps two at a time, so ("a", 1, "b") gives a=1 and b=null; a repeated key keeps its
        // last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], i + 1 < keysAndValues.length ? keysAndValues[i + 1] : null);
        }
        logEventWithParams(context, name, parameters);
    }

    @Override
    public void logRegistration(Context context, Map<Object, Object> data) {
        logEventWithParams(context, "Registration", data);
    }

    @Override
    public void logTiming(Context context, Map<Object, Object> data) {
        logEventWithParams(context, "Timing", data);
    }

    @Override
    public void logException(Context context, Throwable exception) {
        // Uses the exception's own message and no place, so the map carries where=null.
        logException(context, null, exception.getMessage(), exception);
    }

    @Override
    public void logException(Context context, String where, String message, Throwable exception) {
        Map<Object, Object> parameters = new HashMap<Object, Object>();
        parameters.put("where", where);
        parameters.put("message", message);
        // Only the class name is sent, not the stack trace; a null exception leaves the value
        // null.
        parameters.put("exception", exception == null ? null : exception.getClass().getName());
        logEventWithParams(context, "Exception", parameters);
    }

    /**
     * The parameters as the SDKs take them, keys and values as strings; none gives an empty map.
     */
    protected static Map<String, String> toStrings(Map<Object, Object> parameters) {
        Map<String, String> values = new HashMap<String, String>();
        if (parameters != null) {
            for (Map.Entry<Object, Object> parameter : parameters.entrySet()) {
                // String.valueOf turns null keys and values into the text "null", so where=null
                // arrives as where="null".
                values.put(String.valueOf(parameter.getKey()), String.valueOf(parameter.getValue()));
            }
        }
        return values;
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }
}
