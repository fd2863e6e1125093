/*
 * Shows a list of categories in which null entries become empty spacer rows and other entries
 * become disclosure rows with the category name. A recycled view is reused only when its id
 * matches the row kind needed; otherwise a new one is inflated.
 */
package com.valrofen.android.ui.refine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;

import java.util.ArrayList;

public class EMPRefineAdapter extends ArrayAdapter<EMSCategory>{
	
	/**
	 * This is the same list given to the superclass, and it may contain null entries.
	 */
	private ArrayList<EMSCategory> items;
	private Context context;
	
	public EMPRefineAdapter(Context context, 
			int textViewResourceId, ArrayList<EMSCategory> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		EMSCategory item = items.get(position);
		
		/*
		 * If item is null then we've inserted an empty row.
		 * Check its id matches else inflate
		 */
		if (item == null && (v == null || v.getId() != R.id.emp_row_empty)) {
			v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		    		.inflate(R.layout.emp_row_empty, parent, false);
		} else {
			/*
			 * If we haven't got a view, but we should have a disclosure
			 */
			if (item != null && (v == null || v.getId() != R.id.item_name)) {
				v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			    		.inflate(R.layout.emp_row_disclosure, parent, false);
			}
			// This check is needed because the outer else branch is also taken for a null item
			// when the recycled view is already an empty row.
			if (item != null) {
			    TextView tt = (TextView) v.findViewById(R.id.item_name);
			    tt.setText(item.getName());
			 }
		}

	    return v;
	}
}
