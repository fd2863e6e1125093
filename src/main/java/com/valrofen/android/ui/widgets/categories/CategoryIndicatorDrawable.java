/*
 * Draws a bitmap turned about its centre by mRotation, which an ObjectAnimator moves between 0 and
 * 90 degrees through the public setRotation and getRotation pair, and setRotation invalidates so
 * each animated value redraws. setOpen either starts the turn and tints the bitmap with a multiply
 * color filter, or reverses the turn and removes the tint.
 */
package com.valrofen.android.ui.widgets.categories;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

import com.valrofen.android.R;

public class CategoryIndicatorDrawable extends BitmapDrawable {
    private float mRotation = 0.0F;
    private final ObjectAnimator mAnimation;
    private final int mColorCategoryOpen;

    public CategoryIndicatorDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        mAnimation = ObjectAnimator.ofFloat(this, "rotation", 0f, 90f);
        mColorCategoryOpen = res.getColor(R.color.shop_category_open);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        // The pivot is the integer half of the intrinsic size, and save and restore keep the
        // rotation from affecting later drawing on the canvas.
        canvas.rotate(mRotation, getIntrinsicWidth() / 2, getIntrinsicHeight() / 2);
        super.draw(canvas);
        canvas.restore();
    }

    public void setOpen(boolean enabled) {
        if (enabled == true) {
            setColorFilter(mColorCategoryOpen, PorterDuff.Mode.MULTIPLY);
            mAnimation.start();
        } else {
            setColorFilter(null);
            mAnimation.reverse();
        }
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        invalidateSelf();
    }

    public float getRotation() {
        return mRotation;
    }
}
