/*
 * Stand-in for New Relic's ApplicationStateMonitor (the agent is not served here): counts the
 * started activities, from which the agent would tell foreground from background.
 */
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {
    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();

    private int started;

    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    public synchronized void activityStarted() {
        started++;
    }

    public synchronized void activityStopped() {
        started--;
    }
}
