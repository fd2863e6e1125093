/*
 * Stand-in for Pinterest's PinItListener (the PinIt SDK is not served here).
 */
package com.pinterest.pinit;

public class PinItListener {

    public void onComplete(boolean completed) {
    }

    public void onException(Exception e) {
    }
}
