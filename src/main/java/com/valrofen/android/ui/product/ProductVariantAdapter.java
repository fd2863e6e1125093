/*
 * Fills a product-variant spinner from one variant option's list of choices. The closed spinner
 * shows the variant name with the current choice, while the drop-down list marks each choice by
 * state.
 */
package com.valrofen.android.ui.product;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrofen.android.R;
import com.valrofen.android.managers.retail.EMSProductVariantChoice;
import com.valrofen.android.managers.retail.EMSProductVariantOption;

public class ProductVariantAdapter extends ArrayAdapter<EMSProductVariantChoice> {
    private final EMSProductVariantOption mVariant;

    public ProductVariantAdapter(Context context, EMSProductVariantOption variant) {
        // A layout id of 0 is passed because both view methods inflate their own layouts.
        super(context, 0, variant.getVariantChoices());
        mVariant = variant;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        EMSProductVariantChoice item = getItem(position);
        TextView tv = (TextView)convertView;
        tv.setEnabled(item.isEnabled());
        tv.setText(item.getValue());
        // The typeface is reset on every bind, because a recycled view may still be bold from a
        // selected row.
        tv.setTypeface(Typeface.DEFAULT);

        // A choice counts as selected only when it is flagged and its id is -1 or greater.
        // Otherwise, a disabled choice shows in red and an enabled one in dark gray.
        if (item.isSelected() && item.getId() > -1) {
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (!item.isEnabled()) {
            tv.setTextColor(Color.RED);
        } else {
            tv.setTextColor(Color.DKGRAY);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        EMSProductVariantChoice item = getItem(position);
        return item.isEnabled();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row instead of treating all rows
        // as selectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.product_detail_spinner, parent, false);
            // The title is set only when a view is first inflated. This works because every row
            // shows the same variant name, so a recycled view already carries it.
            TextView title = (TextView) convertView.findViewById(R.id.productVariantTitle);
            title.setText(mVariant.getName());
        }

        TextView value = (TextView) convertView.findViewById(R.id.productVariantOption);
        value.setText(getItem(position).getValue());

        return convertView;
    }
}
