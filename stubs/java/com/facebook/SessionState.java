/*
 * Stand-in for Facebook SDK 3's SessionState (the SDK is not served here): the states the
 * stand-in Session passes through.
 */
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
