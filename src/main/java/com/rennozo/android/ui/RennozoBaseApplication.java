/*
 * Gives application-wide access to an error manager and a tracker that subclasses build on first
 * use, and feeds activity starts, resumes and pauses to that tracker. Both getters check, lock,
 * then check again, so concurrent first calls build each object once. The lock is shared and
 * reentrant, so a build method may call the other getter on the same thread without blocking.
 */
package com.rennozo.android.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.tracker.RennozoTracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Application base that builds its error manager and tracker lazily under one init lock, and
 * reports every activity's start, resume and pause to the tracker.
 */
public abstract class RennozoBaseApplication extends Application {

    private final Lock initLock = new ReentrantLock();
    private RennozoErrorManager errorManager;
    private RennozoTracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here means the first activity start is the point at which buildTracker runs,
        // if nothing asked for the tracker earlier.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                getTracker().onStart(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                getTracker().onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                getTracker().onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Subclasses can lock the same object, which keeps their own setup from overlapping with the
     * builds below.
     */
    protected Lock getInitLock() {
        return initLock;
    }

    protected abstract RennozoErrorManager buildErrorManager();

    protected abstract RennozoTracker buildTracker();

    public RennozoErrorManager getErrorManager() {
        return getErrorManager(true);
    }

    public RennozoErrorManager getErrorManager(boolean create) {
        // With create false, the current value is returned, possibly null, and nothing is built.
        if (create && errorManager == null) {
            getInitLock().lock();
            try {
                if (errorManager == null) {
                    // If the build throws, the finally releases the lock and the field stays null,
                    // so the next call tries again; a null result is retried the same way.
                    errorManager = buildErrorManager();
                }
            } finally {
                getInitLock().unlock();
            }
        }
        return errorManager;
    }

    public RennozoTracker getTracker() {
        if (tracker == null) {
            getInitLock().lock();
            try {
                if (tracker == null) {
                    tracker = buildTracker();
                }
            } finally {
                getInitLock().unlock();
            }
        }
        return tracker;
    }
}
