/*
 * Stand-in for New Relic's instrumentation (the agent is not served here): passes straight
 * through to the plain Android call.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectInstrumentation {

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }
}
