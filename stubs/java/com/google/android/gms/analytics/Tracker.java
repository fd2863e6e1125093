/*
 * Stand-in for Google Analytics' Tracker (Play Services' analytics is not served here): writes each
 * hit it would send to the Android log under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, trackingId + " screen " + screenName + " hit " + hit);
    }
}
