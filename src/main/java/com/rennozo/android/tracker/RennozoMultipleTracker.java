/*
 * Fans each tracker call out to a fixed list of trackers, in list order, passing the arguments
 * unchanged, so one app-wide tracker can feed several analytics services. It keeps no state
 * besides the list and adds no behavior of its own.
 */
package com.rennozo.android.tracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands every call on to each of its trackers, in order.
 */
public class RennozoMultipleTracker implements RennozoTracker {

    /**
     * A private copy: changes the caller later makes to its own list do not add or remove trackers
     * here.
     */
    private final List<RennozoTracker> trackers;

    public RennozoMultipleTracker(List<RennozoTracker> trackers) {
        this.trackers = new ArrayList<RennozoTracker>(trackers);
    }

    @Override
    public void logEvent(Context context, String name) {
        // Trackers run one after another on the calling thread. An exception thrown by one ends
        // the loop, so the trackers after it miss that call.
        for (RennozoTracker tracker : trackers) {
            tracker.logEvent(context, name);
        }
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        for (RennozoTracker tracker : trackers) {
            // The same map instance goes to every tracker, so one that changes it changes what the
            // later ones see.
            tracker.logEventWithParams(context, name, parameters);
        }
    }

    @Override
    public void logEventWithObjectsAndKeys(Context context, String name, Object... keysAndValues) {
        for (RennozoTracker tracker : trackers) {
            // The raw key and value array is passed on, so each tracker does its own pairing; one
            // built on RennozoBaseTracker turns it into its own logEventWithParams call.
            tracker.logEventWithObjectsAndKeys(context, name, keysAndValues);
        }
    }

    @Override
    public void logPage(Context context, String name) {
        for (RennozoTracker tracker : trackers) {
            tracker.logPage(context, name);
        }
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        for (RennozoTracker tracker : trackers) {
            tracker.logPageWithParams(context, name, parameters);
        }
    }

    @Override
    public void logRegistration(Context context, Map<Object, Object> data) {
        for (RennozoTracker tracker : trackers) {
            tracker.logRegistration(context, data);
        }
    }

    @Override
    public void logTiming(Context context, Map<Object, Object> data) {
        for (RennozoTracker tracker : trackers) {
            tracker.logTiming(context, data);
        }
    }

    @Override
    public void logException(Context context, Throwable exception) {
        for (RennozoTracker tracker : trackers) {
            // The exception is forwarded whole rather than expanded, so each tracker chooses what
            // to report from it.
            tracker.logException(context, exception);
        }
    }

    @Override
    public void logException(Context context, String where, String message, Throwable exception) {
        for (RennozoTracker tracker : trackers) {
            tracker.logException(context, where, message, exception);
        }
    }

    @Override
    public void onStart(Activity activity) {
        for (RennozoTracker tracker : trackers) {
            tracker.onStart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        for (RennozoTracker tracker : trackers) {
            tracker.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        for (RennozoTracker tracker : trackers) {
            tracker.onPause(activity);
        }
    }
}
