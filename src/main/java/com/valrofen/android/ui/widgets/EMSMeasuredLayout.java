/*
 * Lays out like a frame and, after each measure pass, hands the measured height to the single
 * listener set, if there is one.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame that reports its measured height to a listener after each measure.
 */
public class EMSMeasuredLayout extends FrameLayout {

    public interface MeasureListener {
        void onMeasure(int height);
    }

    private MeasureListener mListener;

    public EMSMeasuredLayout(Context context) {
        super(context);
    }

    public void setOnMeasureListener(MeasureListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure must run first, or getMeasuredHeight would not yet hold this pass's
        // result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mListener != null) {
            mListener.onMeasure(getMeasuredHeight());
        }
    }
}
