/*
 * Text view whose background image sets its shape: it keeps the width from the parent and picks
 * the height from the background bitmap's aspect ratio, and loadImage fetches an image through the
 * shared image loader to use as that background.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AspectTextView extends TextView {

    ImageLoader imageLoader = EMPApplication.getInstance().getImageLoader();

    public AspectTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            assert getBackground() != null;
            // A null background or bitmap, or a background that is not a BitmapDrawable, throws
            // and falls back to normal TextView measuring in the catch.
            final Bitmap bitmap = ((BitmapDrawable) getBackground()).getBitmap();
            int newWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Truncated: width 400 with an 800×600 bitmap gives 300.
            int newHeight = (int) ((float) bitmap.getHeight() * (float) newWidth / (float) bitmap.getWidth());
            setMeasuredDimension(newWidth, newHeight);
        } catch (NullPointerException | ClassCastException e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void loadImage(String imageUri) {
        imageLoader.loadImage(imageUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setBackgroundImage(new BitmapDrawable(getResources(), loadedImage));
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundImage(Drawable drawable) {
        // View.setBackground exists from API 16 (Jelly Bean); older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }
}
