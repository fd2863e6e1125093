/*
 * Adapts a list of categories into item_category rows, each with the category name, a visible
 * arrow and a hidden select mark. Inflated rows are reused through an EMSCategoryViewHolder kept
 * in the view's tag, and item ids are category ids rather than positions.
 */
package com.valrofen.android.ui.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.ui.widgets.EllipsizingTextView;

import java.util.ArrayList;

public class EMPCategoryAdapter extends ArrayAdapter<EMSCategory> {

    public EMPCategoryAdapter(Context context, ArrayList<EMSCategory> categoryList) {
        super(context, 0, categoryList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EMSCategoryViewHolder viewHolder;

        // A row is inflated only when the list has none to recycle; its holder is kept in the tag
        // so later binds skip the findViewById lookups.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_category, parent, false);

            viewHolder = new EMSCategoryViewHolder();
            // Set only when the row is created, so a recycled row keeps the name of the category
            // it was first built for.
            viewHolder.originalText = getItem(position).getName();
            viewHolder.text = (EllipsizingTextView) convertView.findViewById(R.id.text);
            viewHolder.arrow = convertView.findViewById(R.id.arrow);
            viewHolder.select =  convertView.findViewById(R.id.select);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (EMSCategoryViewHolder) convertView.getTag();
        }

        // Text, visibility and id are set on every bind because a recycled row may still hold
        // another category's state.
        viewHolder.text.setText(getItem(position).getName());
        viewHolder.arrow.setVisibility(View.VISIBLE);
        viewHolder.select.setVisibility(View.GONE);
        viewHolder.categoryId = getItemId(position);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Returns the category's own id, so position 0 holding category 42 reports 42 to the
        // list's callbacks.
        return getItem(position).getId();
    }

}
