/*
 * Stand-in for Facebook SDK 3's Session (the SDK and its sign-in service are not served here).
 * Opening a session opens it at once, with the permissions asked for and an access token that the
 * backend stand-in knows; the token stays cached until closeAndClearTokenInformation(). Status
 * callbacks are posted to the main thread, as the SDK reports after its login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final String ACCESS_TOKEN = "stand-in-facebook-token";

    private static Session activeSession;
    private static List<String> cachedPermissions;

    private final List<String> permissions = new ArrayList<String>();
    private final StatusCallback callback;
    private SessionState state = SessionState.OPENED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private Session(List<String> permissions, StatusCallback callback) {
        this.permissions.addAll(permissions);
        this.callback = callback;
        cachedPermissions = new ArrayList<String>(permissions);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Null unless a session was opened before and its token not cleared.
     */
    public static Session openActiveSessionFromCache(Context context) {
        if (cachedPermissions == null) {
            return null;
        }
        activeSession = new Session(cachedPermissions, null);
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        activeSession = new Session(permissions, callback);
        activeSession.report();
        return activeSession;
    }

    public String getAccessToken() {
        return state.isOpened() ? ACCESS_TOKEN : null;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public SessionState getState() {
        return state;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return true;
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        cachedPermissions = new ArrayList<String>(permissions);
        report();
    }

    public void close() {
        state = SessionState.CLOSED;
        report();
    }

    public void closeAndClearTokenInformation() {
        cachedPermissions = null;
        close();
    }

    private void report() {
        if (callback != null) {
            final SessionState reported = state;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, reported, null);
                }
            });
        }
    }
}
