/*
 * Stand-in for the Sailthru SDK's Logger (the SDK is not served here): the SDK reports each step
 * to it as a level, a status and a message.
 */
package com.sailthru.android.sdk.impl.logger;

public abstract class Logger {

    public enum LogLevel {
        NONE,
        BASIC,
        FULL
    }

    protected abstract void d(LogLevel level, String status, String message);

    protected abstract void w(LogLevel level, String status, String message);

    protected abstract void e(LogLevel level, String status, String message);

    /**
     * How the stand-in Sailthru client hands a debug report to this logger.
     */
    public final void report(LogLevel level, String status, String message) {
        d(level, status, message);
    }
}
