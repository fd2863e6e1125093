package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;

/**
 * A product cell: picture, name, price, shop name and favourite heart, found in its own children.
 */
public class EMSProductCellView extends FrameLayout {
    private static final int TEXT_LINES_DP = 64;
    private static final int SHOP_LINE_DP = 18;

    public boolean mHideShop;

    public EMSProductCellView(Context context) {
        super(context);
    }

    public EMSProductCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A cell's height in a two-column grid: a square picture half the screen wide and the text
     * lines below it.
     */
    public static float getHeight(int screenWidth, int screenHeight) {
        return screenWidth / 2f + TEXT_LINES_DP * density();
    }

    public static float getShopNameDifference() {
        return SHOP_LINE_DP * density();
    }

    private static float density() {
        return EMPApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public EllipsizingTextView getProductNameTextView() {
        return (EllipsizingTextView) findViewById(R.id.product_label);
    }

    public TextView getShopTextView() {
        return (TextView) findViewById(R.id.store_name);
    }

    public TextView getPriceTextView() {
        return (TextView) findViewById(R.id.product_price);
    }

    public ProductItemImageView getProductItemImageView() {
        return (ProductItemImageView) findViewById(R.id.product_image);
    }

    public ImageView getFavoriteImageView() {
        return (ImageView) findViewById(R.id.productBtnFavorite);
    }
}
