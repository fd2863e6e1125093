/*
 * Feeds a Spinner the quantities 1 through the given maximum, where position p stands for quantity
 * p + 1. The closed view shows a quantity title above the number, and the drop-down rows show the
 * bare number.
 */
package com.valrofen.android.ui.product;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrofen.android.R;

/**
 * Quantities 1 to max: position 0 is 1.
 */
public class QuantitySpinnerAdapter extends BaseAdapter {
    private final int mMaxQuantity;

    public QuantitySpinnerAdapter(int maxQuantity) {
        mMaxQuantity = maxQuantity;
    }

    @Override
    public int getCount() {
        // There is one row per quantity, so a maximum of 5 gives positions 0 to 4, and a maximum
        // of 0 gives an empty spinner.
        return mMaxQuantity;
    }

    @Override
    public Integer getItem(int position) {
        return position + 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the quantity it stands for.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The title is set only when a row is inflated, because a recycled row already carries
            // it.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_detail_spinner, parent, false);
            ((TextView) convertView.findViewById(R.id.productVariantTitle)).setText(R.string.product_quantity);
        }
        ((TextView) convertView.findViewById(R.id.productVariantOption)).setText(String.valueOf(getItem(position)));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(String.valueOf(getItem(position)));
        return convertView;
    }
}
