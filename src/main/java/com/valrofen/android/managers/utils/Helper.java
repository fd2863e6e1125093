/*
 * Static utilities with no shared state. They cover a connectivity check, integer and long parse
 * tests, null-or-empty and email checks, and currency formatting. There is also a rough HTML test,
 * exception logging to both the log and the app tracker, and a check for whether a package has a
 * launch intent. Network and logging calls go through EMPApplication's instance, so it must exist
 * before they are used.
 */
package com.valrofen.android.managers.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.valrofen.android.EMPApplication;
import com.rennozo.android.log.RennozoLog;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class Helper {

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) EMPApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Returns true for the first network of any type found in the CONNECTED state, so a
            // link with no internet access still counts.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    public static boolean isNullorEmpty(String input) {
        // Whitespace is not treated as empty: " " returns false.
        return input == null || input.isEmpty();
    }

    public static String currencyFormat(BigDecimal bigdecimal) {
        // Uses the device's default locale, so the symbol and separators vary; for example, 12.5
        // gives $12.50 under a US locale.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        return format.format(bigdecimal);
    }

    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty covers null, so null input returns false instead of reaching the
        // matcher.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isHtml(String input) {
        // Any string holding both a < and a > anywhere counts, so "a < b > c" is true; null input
        // throws NullPointerException.
        return (input.contains("<") && input.contains(">"));
    }

    public static void logException(String className, String methodName, String message, Throwable ex) {
        // The message is always debug-logged, whether or not an exception was given.
        RennozoLog.d(className, methodName, message);
        if (ex != null) {
            Log.e(className, methodName, ex);
            // The tracker receives a tag built as className:methodName, for example Foo:bar,
            // together with the message and the exception.
            EMPApplication.getInstance().getTracker().logException(EMPApplication.getInstance().getApplicationContext(),
                    String.format("%s:%s", className, methodName), message, ex);
        } else {
            RennozoLog.d(className, methodName, "Attempt to log exception on null exception ");
        }
    }

    public static void logException(String className, String methodName, Throwable ex) {
        // Sends an empty message, so only the tag and the exception reach the tracker.
        logException(className, methodName, "", ex);
    }

    public static boolean isInteger(String strValue) {
        boolean result = false;
        try {
            // Accepts an optional sign and rejects spaces and decimals. It also rejects values
            // outside int range, so "2147483648" is false here but true for isLong. Null throws
            // NumberFormatException and also gives false.
            Integer.parseInt(strValue);
            result = true;
        } catch (NumberFormatException ex) {
            result = false;
        }
        return result;
    }

    public static boolean isLong(String strValue) {
        boolean result = false;
        try {
            // Same rules as isInteger, but over the long range.
            Long.parseLong(strValue);
            result = true;
        } catch (NumberFormatException ex) {
            result = false;
        }
        return result;
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        // Returns null both when the package is absent and when it has no launchable activity, so
        // an installed app with no launcher entry reports false.
        Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mIntent != null) {
            return true;
        } else {
            return false;
        }
    }
}
