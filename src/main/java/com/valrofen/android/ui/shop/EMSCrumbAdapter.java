/*
 * Adapter that shows a list of categories as breadcrumb labels, one TextView row per category.
 */
package com.valrofen.android.ui.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;

import java.util.List;

public class EMSCrumbAdapter extends ArrayAdapter<EMSCategory> {
    private static final String CRUMB = "%s >";
    private static final String CRUMB_REMOVE = "%s X";

    public EMSCrumbAdapter(Context context, List<EMSCategory> objects) {
        // Passes 0 as the resource because getView inflates item_crumb itself; the root of that
        // layout must be a TextView for the casts below.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_crumb, parent, false);
        }
        EMSCategory cat = getItem(position);
        // The suffix depends on the size of the list, not on the position. With two crumbs, Shoes
        // and Boots, they read "Shoes >" and "Boots >". A single crumb alone reads "Shoes X".
        if (getCount() > 1) {
            ((TextView) convertView).setText(String.format(CRUMB, cat.getName()));
        } else {
            ((TextView) convertView).setText(String.format(CRUMB_REMOVE, cat.getName()));
        }
        return convertView;
    }
}
