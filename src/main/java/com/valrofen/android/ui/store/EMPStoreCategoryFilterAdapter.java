/*
 * Feeds a list of category filters, where a null entry renders as an empty spacer row and any
 * other entry as a filter row with a name and a remove button. getView reuses convertView only
 * when its root id matches the layout that entry needs, and otherwise inflates the right layout.
 */
package com.valrofen.android.ui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;

import java.util.ArrayList;

public class EMPStoreCategoryFilterAdapter extends ArrayAdapter<Object>
{
    private ArrayList<Object> items;
    private Context context = null;

    public EMPStoreCategoryFilterAdapter(Context context, int textViewResourceId, ArrayList<Object> items)
    {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        Object item = items.get(position);
        // A recycled view is kept only if its root id is the empty-row id; otherwise a recycled
        // category row would be shown in place of the spacer.
        if(item == null && (v == null || v.getId() != R.id.emp_row_empty))  // empty row (to allow list to scroll to the top)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.emp_row_empty, parent, false);
        }
        else
        {
            // A null item never reaches this point, since the first branch handles every null
            // item.
            if (item != null && (v == null || v.getId() != R.id.emp_row_categoryfilter))  // category row
            {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.emp_row_categoryfilter, parent, false);
            }
            if (item != null)
            {
                TextView tt = (TextView) v.findViewById(R.id.item_name);
                ImageButton removeButton = (ImageButton) v.findViewById(R.id.category_remove);

                // A non-null item that is not an EMSCategory keeps whatever text and tag the
                // reused row already had.
                if(item instanceof EMSCategory)
                {
                    EMSCategory category = (EMSCategory) item;

                    tt.setText(category.getName());
                    // The category id is stored as the remove button's tag, so code handling that
                    // button can read which category the row shows.
                    removeButton.setTag(category.getId());
                }
            }
        }
        return v;
    }
}
