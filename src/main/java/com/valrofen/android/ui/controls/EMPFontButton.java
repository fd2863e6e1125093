package com.valrofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button, in the typeface its theme gives.
 */
public class EMPFontButton extends Button {

    public EMPFontButton(Context context) {
        super(context);
    }

    public EMPFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
