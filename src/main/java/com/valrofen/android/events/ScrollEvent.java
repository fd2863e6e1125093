/*
 * Plain holder pairing a scroll value with a fragment id; the defaults are 0 and null.
 */
package com.valrofen.android.events;

public class ScrollEvent {
    public int scroll;
    public Long fragmentId;
}
