/*
 * Image-loader displayer that crops each loaded bitmap to a circle through
 * Helper.createEncircledBitmap and hands the result to the target view. The no-argument
 * constructor keeps borderWidth at 0, so no ring is drawn. The two-argument form adds a ring of
 * the given color and width.
 */
package com.valrofen.android.ui.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class CircleBitmapDisplayer implements BitmapDisplayer {
    private int borderColor;
    private float borderWidth = 0f;

    public CircleBitmapDisplayer() {
    }

    public CircleBitmapDisplayer( int borderColor, int borderWidth ) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    public void display( Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom ) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap output = Helper.createEncircledBitmap( bitmap, w, h, borderWidth, borderColor );
        imageAware.setImageBitmap( output );
    }

}
