/*
 * Public references for one product row: the product shown and the views for its description,
 * price, image, button, labels, divider line and favorite area, all filled by whoever inflates the
 * row.
 */
package com.valrofen.android.ui.store;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.ui.widgets.ProductItemImageView;

public class EMPProductViewHolder {
    public EMSProduct product;
    public TextView productDescription;
    public TextView productPrice;
    public ProductItemImageView productImage;
    public ImageView productButton;
    public TextView productLabel;
    public TextView storeLabel;
    public View horizontalLine;
    public RelativeLayout productFavorite;

    public EMPProductViewHolder() {
    }

}
