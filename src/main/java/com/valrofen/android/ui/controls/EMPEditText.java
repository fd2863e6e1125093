package com.valrofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's EditText, in the typeface its theme gives.
 */
public class EMPEditText extends EditText {

    public EMPEditText(Context context) {
        super(context);
    }

    public EMPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
