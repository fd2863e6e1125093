package com.valrofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView, in the typeface its theme gives.
 */
public class EMPTextView extends TextView {

    public EMPTextView(Context context) {
        super(context);
    }

    public EMPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
