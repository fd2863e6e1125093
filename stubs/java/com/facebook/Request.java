/*
 * Stand-in for Facebook SDK 3's Request (the SDK and its service are not served here): a Graph
 * request made with an open session is taken as the service would take it, and the post it
 * carries is written to the Android log under the tag "Facebook", where it can be seen; without
 * an open session it is refused.
 */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Request {
    private static final String TAG = "Facebook";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
    }

    public void executeAsync() {
        if (session == null || session.getAccessToken() == null) {
            Log.w(TAG, httpMethod + " " + graphPath + " refused: no open session");
            return;
        }
        Map<String, Object> post = new TreeMap<String, Object>();
        for (String key : parameters.keySet()) {
            post.put(key, parameters.get(key));
        }
        Log.d(TAG, httpMethod + " " + graphPath + " " + post);
    }
}
