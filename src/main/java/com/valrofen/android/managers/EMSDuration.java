/*
 * Measures time since construction with the monotonic nanosecond clock, clamped to zero and
 * convertible to whole milliseconds by truncation.
 */
package com.valrofen.android.managers;

public class EMSDuration {

    Long initialTime = System.nanoTime();

    public Long getElapsedNanoSeconds() {
        return Math.max(System.nanoTime() - initialTime, 0);
    }

    public Long getElapsedMilliseconds() {
        return this.getElapsedNanoSeconds()/1000000;
    }

}
