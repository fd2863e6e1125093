package com.rennozo.android.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes through android.util.Log as "method: message" under the given tag, and keeps the most
 * recent lines in memory for the log viewer.
 */
public final class RennozoLog {
    /**
     * Lines kept for the log viewer; the oldest line is dropped when a new one would pass this.
     */
    public static final int MAX_LINES = 500;

    private static final LinkedList<String> lines = new LinkedList<String>();

    private RennozoLog() {
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, keep("D", tag, method, msg));
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, keep("W", tag, method, msg));
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, keep("E", tag, method, msg));
    }

    public static void e(String tag, String method, Throwable t) {
        e(tag, method, String.valueOf(t), t);
    }

    public static void e(String tag, String method, String msg, Throwable t) {
        Log.e(tag, keep("E", tag, method, msg + " " + t), t);
    }

    /**
     * A copy of the kept lines, oldest first, each as "level/tag method: message".
     */
    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    private static String keep(String level, String tag, String method, String msg) {
        String text = method + ": " + msg;
        synchronized (lines) {
            lines.add(level + "/" + tag + " " + text);
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
        return text;
    }
}
