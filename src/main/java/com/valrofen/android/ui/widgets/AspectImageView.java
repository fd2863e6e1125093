/*
 * Image view that measures itself to keep its bitmap's aspect ratio, taking one side from the
 * parent and deriving the other; loadImage fetches a URI through the application's shared image
 * loader and shows the result.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrofen.android.EMPApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AspectImageView extends ImageView {

    public static final int FIXED_WIDTH = 0;
    public static final int FIXED_HEIGHT = 1;

    private static final String TAG = AspectImageView.class.getSimpleName();

    /**
     * Chooses which side onMeasure takes from the parent; the AttributeSet constructor leaves it
     * at FIXED_WIDTH, and a change is used at the next measure pass.
     */
    private int axis = FIXED_WIDTH;

    ImageLoader imageLoader;

    public AspectImageView(Context context) {
        super(context);
        imageLoader = EMPApplication.getInstance().getImageLoader();
    }

    public AspectImageView(Context context, int axis) {
        super(context);
        imageLoader = EMPApplication.getInstance().getImageLoader();
        this.axis = axis;
    }

    public AspectImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        imageLoader = EMPApplication.getInstance().getImageLoader();
    }

    public int getAxis() {
        return axis;
    }

    public void setAxis(int axis) {
        this.axis = axis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // A null drawable or bitmap, or a drawable that is not a BitmapDrawable, throws here
            // and drops to the standard ImageView measuring in the catch.
            final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            int newHeight;
            int newWidth;
            if (axis == FIXED_WIDTH) {
                newWidth = MeasureSpec.getSize(widthMeasureSpec);
                // Rounded up: a 200×100 bitmap in width 300 gives ceil(100 × 300 / 200) = 150; the
                // height branch below truncates instead.
                newHeight = (int) Math.ceil((float) bitmap.getHeight() * (float) newWidth / (float) bitmap.getWidth());
            } else {
                newHeight = MeasureSpec.getSize(heightMeasureSpec);
                newWidth = (int) ((float) bitmap.getWidth() * (float) newHeight / (float) bitmap.getHeight());
            }
            setMeasuredDimension(newWidth, newHeight);
        } catch (NullPointerException | ClassCastException e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void loadImage(String imageUri) {
        final AspectImageView imageView = this;
        // Only success is handled, so a failed load leaves the current image in place.
        imageLoader.loadImage(imageUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }
        });
    }
}
