/*
 * Shows sort options as checkable rows, with the check mark on the row whose option equals the
 * current selection. Labels come from string resources.
 */
package com.valrofen.android.ui.refine;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.valrofen.android.R;
import com.valrofen.android.managers.retail.EMSSort;

import java.util.List;

public class EMPSortAdapter extends ArrayAdapter<EMSSort> {	
	private List<EMSSort> items;
	private Context context;
	/**
	 * When this is null, no row is checked.
	 */
	private EMSSort selectedItem;
	
	public EMPSortAdapter(Context context, 
			int textViewResourceId, List<EMSSort> items, EMSSort selectedItem) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.selectedItem = selectedItem;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		    		.inflate(R.layout.emp_row_check, parent, false);
		}
		EMSSort item = items.get(position);
		
		if (item != null) {
		    CheckedTextView tt = (CheckedTextView) v.findViewById(R.id.item_name);
		    if (tt != null ) {
			    tt.setText(getDisplayText(item));
			    // Equality with the stored selection sets the check mark on each bind, so a
			    // recycled row never keeps a stale check.
			    boolean selected = item.equals(this.selectedItem);
			    tt.setChecked(selected);
			 }
		 }

	    return v;
	}
	
	/**
	 * notifyDataSetChanged makes the list rebind visible rows, which moves the check mark.
	 */
	public void setSelectedItem(EMSSort item) {
		selectedItem = item;
		notifyDataSetChanged();
	}
	
	/**
	 * Maps each sort constant to its localized label. Any constant without a case yields an empty
	 * label.
	 */
	private String getDisplayText(EMSSort inSort)
	{
		String display = "";
		
		Resources res = context.getResources();
		switch (inSort)
		{
		case EMSSortAZ:
			display = res.getString(R.string.emp_sort_az);
			break;
		case EMSSortHighest:
			display = res.getString(R.string.emp_sort_highest);
			break;
		case EMSSortLowest:
			display = res.getString(R.string.emp_sort_lowest);
			break;
		case EMSSortNewest:
			display = res.getString(R.string.emp_sort_newest);
			break;
		case EMSSortOldest:
			display = res.getString(R.string.emp_sort_oldest);
			break;
		case EMSSortZA:
			display = res.getString(R.string.emp_sort_za);
			break;
		case EMSSortMostRelevant:
			display = res.getString(R.string.emp_sort_most_relevant);
			break;
		default:
			return "";
		}
		
		return display;
	}
}
