/*
 * Drives a refine panel with two parts. The first is a sort list whose choice applies to products
 * or to shops, depending on the mode set by setSortView. The second is a category drill-down:
 * crumbs holds the path from the top to the chosen category, and children lists what lies under
 * the last crumb. Choices go to the host activity only when it implements EMPRefineDelegate.
 * Public setters let the host update the stored sorts, the root label and the mode. Children are
 * fetched from the category manager, scoped to the delegate's shop when it has one.
 */
package com.valrofen.android.ui.refine;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.EMSFilterActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.ClearAll;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.ui.shop.EMSCrumbAdapter;
import com.rennozo.android.error.RennozoException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Refine panel of the filter drawer: the sort (of products, or of shops on the shops page) and a
 * category drill-down whose path shows as crumbs. Choices go to the host as EMPRefineDelegate.
 */
public class EMPRefineFragment extends EMSBaseFragment implements View.OnClickListener {
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_DEFAULT_SORT = "default_sort";
	private static final String KEY_CURRENT_SORT = "current_sort";

	private EMSCategory mDefaultCategory;
	private EMSSort mDefaultSort;
	/**
	 * One sort is remembered for each page, and currentSort picks between them using
	 * mShopSortEnabled.
	 */
	private EMSSort mProductSort;
	private EMSSort mShopSort;
	private boolean mShopSortEnabled;
	private String mRootCategoryName;

	/**
	 * This is null when the host activity is not an EMPRefineDelegate. Sort clicks then do
	 * nothing, and category choices are not reported.
	 */
	private EMPRefineDelegate delegate;
	private EMPSortAdapter sortAdapter;
	private ListView sortList;
	private TextView rootView;
	/**
	 * The path of chosen categories, top first. Its last element is the category whose children
	 * are listed, and when it is empty the top level is listed.
	 */
	private final List<EMSCategory> crumbs = new ArrayList<EMSCategory>();
	private final ArrayList<EMSCategory> children = new ArrayList<EMSCategory>();
	private EMSCrumbAdapter crumbAdapter;
	private EMPRefineAdapter childAdapter;

	public static EMPRefineFragment getInstance(EMSCategory category, EMSSort defaultSort, EMSSort currentSort) {
		EMPRefineFragment fragment = new EMPRefineFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_CATEGORY, category);
		args.putSerializable(KEY_DEFAULT_SORT, defaultSort);
		args.putSerializable(KEY_CURRENT_SORT, currentSort);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDefaultCategory = (EMSCategory) getArguments().getSerializable(KEY_CATEGORY);
		mDefaultSort = (EMSSort) getArguments().getSerializable(KEY_DEFAULT_SORT);
		EMSSort current = (EMSSort) getArguments().getSerializable(KEY_CURRENT_SORT);
		// A missing current sort falls back to the default for products, while the shop sort
		// always starts at the default.
		mProductSort = current == null ? mDefaultSort : current;
		mShopSort = mDefaultSort;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The panel inflates with the dark theme whatever the host activity's theme is.
		Context dark = new ContextThemeWrapper(getActivity(), R.style.AppThemeDark);
		View view = inflater.cloneInContext(dark).inflate(R.layout.emp_refine_fragment, container, false);
		if (getActivity() instanceof EMPRefineDelegate) {
			delegate = (EMPRefineDelegate) getActivity();
		}

		List<EMSSort> sorts = new ArrayList<EMSSort>();
		sorts.add(EMSSort.EMSSortMostRelevant);
		sorts.add(EMSSort.EMSSortNewest);
		sorts.add(EMSSort.EMSSortLowest);
		sorts.add(EMSSort.EMSSortHighest);
		// The adapter gets the selected sort here; later changes reach it through showSort.
		sortAdapter = new EMPSortAdapter(getActivity(), R.id.item_name, sorts, currentSort());
		sortList = (ListView) view.findViewById(R.id.sort_list);
		sortList.setAdapter(sortAdapter);
		sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				if (delegate == null) {
					return;
				}
				EMSSort sort = sortAdapter.getItem(position);
				getBaseActivity().getEMPApplication().getTracker().logEventWithObjectsAndKeys(getActivity(), "Sort: Changed", "sort", sort.toString());
				if (mShopSortEnabled) {
					mShopSort = sort;
					delegate.setShopSort(sort);
				} else {
					mProductSort = sort;
					delegate.setProductSort(sort);
				}
				// The list re-checks the new sort, then the host's filter display is toggled.
				showSort();
				((EMSFilterActivity) getActivity()).toggleFilterDisplay();
			}
		});

		rootView = (TextView) view.findViewById(R.id.refine_root);
		rootView.setOnClickListener(this);
		crumbAdapter = new EMSCrumbAdapter(getActivity(), crumbs);
		ListView crumbList = (ListView) view.findViewById(R.id.refine_crumbs);
		crumbList.setAdapter(crumbAdapter);
		crumbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// A crumb goes back to that level; the last one alone clears the category.
				if (crumbs.size() == 1) {
					choose(null);
				} else {
					choose(crumbs.get(position));
				}
			}
		});
		childAdapter = new EMPRefineAdapter(getActivity(), R.id.item_name, children);
		ListView childList = (ListView) view.findViewById(R.id.refine_categories);
		childList.setAdapter(childAdapter);
		childList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Null entries in the child list are ignored on click.
				if (children.get(position) != null) {
					choose(children.get(position));
				}
			}
		});
		view.findViewById(R.id.refineBtnDone).setOnClickListener(this);
		view.findViewById(R.id.refineBtnClearAll).setOnClickListener(this);

		// The starting category becomes the first crumb, so the first fetch lists the children
		// under it.
		if (mDefaultCategory != null) {
			crumbs.add(mDefaultCategory);
		}
		showSort();
		showRoot();
		loadChildren();
		return view;
	}

	private EMSSort currentSort() {
		return mShopSortEnabled ? mShopSort : mProductSort;
	}

	/**
	 * This does nothing before onCreateView has built the list. A setter called earlier only
	 * stores its value, which onCreateView then picks up through currentSort.
	 */
	private void showSort() {
		if (sortAdapter != null) {
			sortAdapter.setSelectedItem(currentSort());
			sortList.setItemChecked(sortAdapter.getPosition(currentSort()), true);
			sortAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Before the view exists the name is only stored, and onCreateView shows it.
	 */
	private void showRoot() {
		if (rootView != null) {
			rootView.setText(mRootCategoryName == null ? getString(R.string.refine_all_categories) : mRootCategoryName);
		}
	}

	/**
	 * Makes the category the filter, keeps the path to it as crumbs and lists its children.
	 */
	private void choose(EMSCategory category) {
		// Trace with crumbs [A, B, C]: choosing B finds index 1 and drops C; choosing a new child
		// D appends it; choosing null clears every crumb.
		int at = crumbs.indexOf(category);
		if (category == null) {
			crumbs.clear();
		} else if (at >= 0) {
			crumbs.subList(at + 1, crumbs.size()).clear();
		} else {
			crumbs.add(category);
		}
		crumbAdapter.notifyDataSetChanged();
		if (delegate != null) {
			// The delegate receives null when the category is cleared.
			delegate.setCategory(category);
		}
		loadChildren();
	}

	private void loadChildren() {
		EMSCategoryManager.Listener<List<EMSCategory>> listener = new EMSCategoryManager.Listener<List<EMSCategory>>() {
			@Override
			public void onSuccess(List<EMSCategory> result) {
				// The list is refilled in place because childAdapter holds this same list object.
				// A null result leaves it empty.
				children.clear();
				if (result != null) {
					children.addAll(result);
				}
				childAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(RennozoException ex) {
				handleException(ex);
			}
		};
		// The shop id is null unless the host is a delegate with a shop.
		Long shopId = delegate == null || delegate.getShop() == null ? null : delegate.getShop().getId();
		// With no crumbs, all categories are fetched, or, for a shop, the children of id 0.
		if (crumbs.isEmpty()) {
			if (shopId == null) {
				getCategoryManager().fetchCategories(null, null, listener, this);
			} else {
				getCategoryManager().fetchChildCategories(0L, shopId, listener, this);
			}
		} else {
			// Otherwise the children of the last crumb are fetched, scoped to the shop when there
			// is one.
			getCategoryManager().fetchChildCategories(crumbs.get(crumbs.size() - 1).getId(), shopId, listener, this);
		}
	}

	public void setShopSort(EMSSort sort) {
		mShopSort = sort;
		showSort();
	}

	public void setProductSort(EMSSort sort) {
		mProductSort = sort;
		showSort();
	}

	public void setRootCategoryName(String name) {
		mRootCategoryName = name;
		showRoot();
	}

	/**
	 * Pass true while the shops page is showing. The flag switches which stored sort the list
	 * checks and which one a click changes.
	 */
	public void setSortView(boolean shopSortEnabled) {
		mShopSortEnabled = shopSortEnabled;
		showSort();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.refine_root:
				choose(null);
				break;
			// Clear all posts ClearAll on the default event bus. It then resets both sorts and the
			// crumbs to those the panel was created with, tells the delegate, reloads the children
			// and toggles the filter display.
			case R.id.refineBtnClearAll:
				EventBus.getDefault().post(new ClearAll());
				mProductSort = mDefaultSort;
				mShopSort = mDefaultSort;
				if (delegate != null) {
					delegate.setProductSort(mDefaultSort);
					delegate.setShopSort(mDefaultSort);
				}
				crumbs.clear();
				if (mDefaultCategory != null) {
					crumbs.add(mDefaultCategory);
				}
				crumbAdapter.notifyDataSetChanged();
				if (delegate != null) {
					delegate.setCategory(mDefaultCategory);
				}
				showSort();
				loadChildren();
				((EMSFilterActivity) getActivity()).toggleFilterDisplay();
				break;
			case R.id.refineBtnDone:
				((EMSFilterActivity) getActivity()).toggleFilterDisplay();
				break;
		}
	}
}
