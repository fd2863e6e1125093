/*
 * Stand-in for the AdX Connect SDK (its service is not served here): writes each event it would
 * send to the Android log under the tag "AdXConnect".
 */
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdXConnect {
    private static final String TAG = "AdXConnect";

    private static Map<String, Object> extendedParameters;

    public static void setKey(String secretKey) {
    }

    public static void getAdXConnectInstance(Context context, boolean launch, int logLevel) {
        Log.d(TAG, "launch " + launch + " log level " + logLevel);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        Log.d(TAG, "event " + event + " data " + data + " currency " + currency);
    }

    public static void startNewExtendedEvent(Context context) {
        extendedParameters = new LinkedHashMap<String, Object>();
    }

    public static void setEventParameterOfName(String name, Object value) {
        extendedParameters.put(name, value);
    }

    public static void sendExtendedEventOfName(String event) {
        Log.d(TAG, "event " + event + " " + extendedParameters);
    }
}
