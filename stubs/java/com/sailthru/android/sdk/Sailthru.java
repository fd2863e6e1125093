/*
 * Stand-in for the Sailthru SDK's client (the SDK and its service are not served here).
 * register() checks that the domain, API key and app id are given and reports to the logger as
 * the SDK does: "Authentication Succesful" with "<id type> - <hid>", where the hid is derived from
 * the app, the identity and the package, or "Authentication Failure" with the reason.
 * unregister() ends the registration; the stand-in keeps none.
 */
package com.sailthru.android.sdk;

import android.content.Context;

import com.sailthru.android.sdk.impl.logger.Logger;

import java.security.MessageDigest;

public class Sailthru {

    public enum Identification {
        EMAIL,
        ANONYMOUS
    }

    public enum RegistrationEnvironment {
        PROD,
        DEV
    }

    private Logger logger;

    public Sailthru(Context context) {
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void register(RegistrationEnvironment environment, String domain, String apiKey, String appId,
                         Identification identification, String email, String packageName, String gcmSenderId) {
        if (isEmpty(domain) || isEmpty(apiKey) || isEmpty(appId)) {
            report("Authentication Failure", "missing domain, API key or app id");
            return;
        }
        if (identification == Identification.EMAIL && isEmpty(email)) {
            report("Authentication Failure", "no email to identify by");
            return;
        }
        String who = identification == Identification.EMAIL ? email : "anonymous";
        String hid = digest(environment + "|" + domain + "|" + appId + "|" + who + "|" + packageName);
        report("Authentication Succesful", identification + " - " + hid);
    }

    public void unregister() {
    }

    private void report(String status, String message) {
        if (logger != null) {
            logger.report(Logger.LogLevel.BASIC, status, message);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
