/*
 * Shows one shop's category tree and relays its callbacks onto the default EventBus. The shop
 * arrives in the fragment arguments, and onCreate logs a category-appeared event with its store
 * id. onCreateView builds a CategoryView for the shop id and registers this fragment as both of
 * its listeners. Selections and load results are then posted as CategorySelectedEvent and
 * CategoriesLoadedEvent for other components to handle.
 */
package com.valrofen.android.ui.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.CategoriesLoadedEvent;
import com.valrofen.android.events.CategorySelectedEvent;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.ui.widgets.categories.CategoryView;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

public class EMSShopCategoriesFragment extends EMSBaseFragment implements CategoryView.OnCategorySelectedListener,
        CategoryView.OnCategoriesLoadedListener {
    private static final String KEY_SHOP = "shop";

    private EMSShop mShop;
    private CategoryView mCatView;

    public static EMSShopCategoriesFragment getInstance(EMSShop shop) {
        // Reads the shop's name for logging, so shop must not be null here.
        RennozoLog.d(EMSShopCategoriesFragment.class.getSimpleName(), "getInstance", shop.getName());
        EMSShopCategoriesFragment f = new EMSShopCategoriesFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_SHOP, shop);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShop = (EMSShop) getArguments().getSerializable(KEY_SHOP);

        if(mShop!=null)
            EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(getBaseActivity(), "Store: Category Appeared", "StoreId", returnShopId());
    }

    /**
     * Store id as text for tracking; yields "none" when no shop is set.
     */
    private String returnShopId(){
        return mShop==null? "none" : mShop.getStoreId().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CategoryView view = new CategoryView(container.getContext(), mShop.getId());
        view.setBackgroundColor(Color.BLACK);
        view.setOnCategorySelectedListener(this);
        view.setOnCategoryLoadedListener(this);
        view.setId(R.id.shopCategoryView);
        // View.findViewById matches the view itself first, so mCatView is the CategoryView just
        // created. It stays null until onCreateView runs.
        mCatView = (CategoryView)view.findViewById(R.id.shopCategoryView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCategorySelected(EMSCategory category) {
        // The single-argument form always asks for a reload.
        onCategorySelected(category, true);
    }

    @Override
    public void onCategorySelected(EMSCategory category, boolean reload) {
        RennozoLog.d("EMSShopCategoriesFragment.java", "onCategorySelected", "EventBus.getDefault().post(new CategorySelectedEvent");
        // The event is posted even for a null category, with null as its second argument; only the
        // tracker call is skipped for null.
        EventBus.getDefault().post(new CategorySelectedEvent(category, null, reload));
        if(category!=null)
            EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(getBaseActivity(), "Store: Category Selected", "Category", category);
    }

    @Override
    public void onCategoriesLoaded(boolean hasCategories) {
        RennozoLog.d("EMSShopCategoriesFragment.java", "onCategoriesLoaded", "EventBus.getDefault().post(new onCategoriesLoaded");
        EventBus.getDefault().post(new CategoriesLoadedEvent(hasCategories));
    }

    public void resetCategories() {
        resetCategories(true);
    }

    public void resetCategories(boolean reload) {
        // Does nothing before onCreateView has set mCatView. From here the first argument to the
        // view's resetCategories is always true.
        if (mCatView != null) { mCatView.resetCategories(true, reload); }
    }
}
