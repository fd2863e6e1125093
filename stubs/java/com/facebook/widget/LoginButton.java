/*
 * Stand-in for Facebook SDK 3's LoginButton (the SDK is not served here): a plain button; the app
 * sets its own click listener.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
