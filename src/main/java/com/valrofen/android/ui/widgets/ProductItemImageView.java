/*
 * An image view that adds nothing beyond the two usual constructors; the product cell looks its
 * picture up as this type.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a product cell.
 */
public class ProductItemImageView extends ImageView {

    public ProductItemImageView(Context context) {
        super(context);
    }

    public ProductItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
