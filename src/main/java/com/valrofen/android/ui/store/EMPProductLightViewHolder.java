/*
 * Groups the views of one light product cell with the product it shows, as public fields with no
 * logic of their own.
 */
package com.valrofen.android.ui.store;

import android.widget.ImageView;
import android.widget.TextView;

import com.valrofen.android.managers.retail.EMSProductLight;
import com.valrofen.android.ui.widgets.EMSProductCellView;
import com.valrofen.android.ui.widgets.EllipsizingTextView;
import com.valrofen.android.ui.widgets.ProductItemImageView;

/**
 * The views of one light product cell, kept as its tag.
 */
public class EMPProductLightViewHolder {
    public EMSProductCellView productCellView;
    /**
     * The product currently bound to this cell.
     */
    public EMSProductLight product;
    public TextView productPrice;
    public EllipsizingTextView productLabel;
    public ProductItemImageView productImage;
    public ImageView productButton;
    public TextView storeLabel;
}
