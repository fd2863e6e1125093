/*
 * Shows the product-sort panel of the refine screen with four fixed options, starting from the
 * default sort passed in its arguments. A tap on an option logs it, checks it and passes it to the
 * hosting activity through EMPRefineDelegate. The tap then toggles the filter panel. Clear All
 * posts a ClearAll event, toggles the panel and restores the default sort. The host activity must
 * be an EMSFilterActivity, because the click handlers cast to it.
 */
package com.valrofen.android.ui.refine;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.EMSFilterActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.ClearAll;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSSort;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EMPSortFragment extends EMSBaseFragment implements View.OnClickListener {
	
	private View rootView;
	private LinearLayout mSortLayout;
	private static final String KEY_DEFAULT_SORT = "default_sort";
	private static final String KEY_DEFAULT_CATEGORY = "default_category";

	private String mSearchTerm;
	private EMSSort mDefaultSort;
	private EMSCategory mDefaultCategory;
	
	//Preffered sort options
    private EMPSortAdapter sortAdapter;
    private ListView 		sortList;
	
	//Delegate to talk to the hosting activity
	private EMPRefineDelegate delegate = null;
	
	/**
	 * The sort and category travel as serializable arguments, so onCreate can read them back after
	 * the fragment is recreated.
	 */
	public static EMPSortFragment getInstance(EMSCategory inCategory, EMSSort inSort) {
		final EMPSortFragment empSortFragment = new EMPSortFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_DEFAULT_SORT, inSort);
		args.putSerializable(KEY_DEFAULT_CATEGORY, inCategory);
		empSortFragment.setArguments(args);
		return empSortFragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDefaultSort = (EMSSort) getArguments().getSerializable(KEY_DEFAULT_SORT);
        mDefaultCategory = (EMSCategory) getArguments().getSerializable(KEY_DEFAULT_CATEGORY);
    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a dark theme wrapper, so this panel is styled dark whatever
		// the host's theme is.
		final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppThemeDark);
		LayoutInflater darkInflater = inflater.cloneInContext(contextThemeWrapper);
		rootView = darkInflater.inflate(R.layout.emp_sort_fragment, container, false);	
		
		final EMPBaseActivity activity = this.getBaseActivity();
		
		//Setup a delegate
		if (activity instanceof EMPRefineDelegate) {
			delegate = (EMPRefineDelegate)activity;
		}
		
		//Setup preferred sort options
		List<EMSSort> sortItems = new ArrayList<EMSSort>();
		sortItems.add(EMSSort.EMSSortMostRelevant);
		sortItems.add(EMSSort.EMSSortNewest);
		sortItems.add(EMSSort.EMSSortLowest);
		sortItems.add(EMSSort.EMSSortHighest);
		// If the default sort is not one of the four listed options, no row is checked.
		EMSSort selectedItem = mDefaultSort;
		
		sortAdapter = new EMPSortAdapter(
				this.getActivity(),
				R.id.item_name,
				sortItems, 
				selectedItem);
		sortList = (ListView)rootView.findViewById(R.id.sort_list);
		mSortLayout = (LinearLayout)rootView.findViewById(R.id.sort_layout);
		mSortLayout.setOnClickListener(this);
	   	 sortList.setAdapter(sortAdapter);
	   	 sortAdapter.setSelectedItem(selectedItem);
	   	sortList.setItemChecked(sortAdapter.getPosition(selectedItem), true);
		sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View item, final int position, long id) {
				// The tap is ignored without a delegate, so in a host that is not an
				// EMPRefineDelegate the choice neither changes nor closes the panel.
				if (position >= 0 && position < sortAdapter.getCount() && delegate != null) {
					EMSSort selectedItem = sortAdapter.getItem(position);
					if (selectedItem.toString() != null)
						activity.getEMPApplication().getTracker().logEventWithObjectsAndKeys(activity, "Sort: Changed", "sort", selectedItem.toString());
					sortAdapter.setSelectedItem(selectedItem);
					delegate.setProductSort(selectedItem);				
					((EMSFilterActivity)getActivity()).toggleFilterDisplay();
				}
			}
			});
		rootView.findViewById(R.id.refineBtnDone).setOnClickListener(this);
		rootView.findViewById(R.id.refineBtnClearAll).setOnClickListener(this);
	    
	    return rootView;
	}

	/*
	 * Reset the sort views
	 * Default to whatever is passed in
	 */
	public void resetSortViews() {
		EMSSort selectedItem = mDefaultSort;
		if (sortAdapter != null ) {
			sortAdapter.setSelectedItem(selectedItem);
			sortList.setItemChecked(sortAdapter.getPosition(selectedItem), true);
		}
	}
	
	/*
	 * Default to whatever is passed in
	 */
	public void resetSort() {
		EMSSort selectedItem = mDefaultSort;
		if (sortAdapter != null ) {
			sortAdapter.setSelectedItem(selectedItem);
			sortList.setItemChecked(sortAdapter.getPosition(selectedItem), true);
		}
	}
	
	/**
	 * Only moves the list's checked position. The adapter's selected item, which draws the check
	 * mark, is left unchanged.
	 */
	public void setProductSort(EMSSort inSort) {
		if (sortAdapter != null) {
			sortList.setItemChecked(sortAdapter.getPosition(inSort),true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.refineBtnClearAll:
		    	// The list's choices are cleared before resetSort, so that only the default sort
		    	// ends up checked. The ClearAll event lets other listeners reset their own
		    	// filters.
		    	sortList.clearChoices();
		    	EventBus.getDefault().post(new ClearAll());
		    	((EMSFilterActivity)getActivity()).toggleFilterDisplay();
		    	resetSort();
		    	sortAdapter.notifyDataSetChanged();
		    	break;
		    case R.id.refineBtnDone:
		    	((EMSFilterActivity)getActivity()).toggleFilterDisplay();
		    	break;
		}
	}	
}
