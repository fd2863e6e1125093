/*
 * Hosts a filter drawer on the end edge of the screen that holds either a refine fragment or a
 * sort-only fragment. onCreate reads its inputs either from deep-link query parameters
 * (ACTION_VIEW) or from serializable intent extras, then initializeFilterFragment attaches a
 * container to the drawer layout and commits one of the two fragments into it. The sort setters
 * pass their value on to whichever fragment was created. setCategory and setShop call
 * reloadProducts, which is empty here and protected so a subclass can override it.
 */
package com.valrofen.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.valrofen.android.events.FilterRequestEvent;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopWithProducts;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.ui.refine.EMPRefineDelegate;
import com.valrofen.android.ui.refine.EMPRefineFragment;
import com.valrofen.android.ui.refine.EMPSortFragment;

import java.io.Serializable;

public class EMSFilterActivity extends EMPBaseActivity implements EMPRefineDelegate {

    /**
     * Extra keys; onCreate reads the same names as string literals. KEY_SORT is also the query
     * parameter name read from a deep link.
     */
    public static final String KEY_SORT_ONLY = "sortonly";
    public static final String KEY_SORT = "sort";
    public static final String KEY_STORE = "store";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CURRENT_SORT = "current_sort";

    /**
     * Stays null unless the "store" extra is an EMSShopWithProducts or setShop is called.
     */
    private EMSShopWithProducts mShop = null;
    private EMSCategory mCategory = null;
    private EMSSort mCurrentSort;
    private EMSSort mDefaultSort;

    /**
     * Set only through setShopSort and setProductSort, never by onCreate, and kept apart from the
     * default and current sorts handed to the fragment.
     */
    private EMSSort shopSort;
    private EMSSort productSort;

    private EMPRefineFragment refineFragment;
    private EMPSortFragment sortFragment;
    private String mSearchTerm;
    private boolean mSortOnly;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Intent intent = this.getIntent();
        // Defaults to false; the deep-link branch replaces it with its own parsed value.
        boolean sortOnly = intent.getBooleanExtra(KEY_SORT_ONLY, false);

        // Pull in intent parameters (if any)
        String action = intent.getAction();
        // On a deep link only the default sort, category and sort-only flag are set, so
        // mCurrentSort and mShop stay null.
        if (Intent.ACTION_VIEW.equals(action)) {
            // Here because of a deep link. We'll need to set some defaults
            Uri appLinkData = Uri.parse(intent.getDataString());
            String sortOrder = appLinkData.getQueryParameter(KEY_SORT);

            // If we got handed Newest, we'll set the sort to that
            if (sortOrder != null && sortOrder.equals("recent")) {
                mDefaultSort = EMSSort.EMSSortNewest;
            }
            else {
                mDefaultSort = EMSSort.EMSSortMostRelevant;
            }

            // See if we can pick out a category ID, if it exists
            try {
                // A missing "id" makes parseLong throw a NumberFormatException, as does a
                // non-numeric value, so either case leaves no category.
                Long categoryId = Long.parseLong(appLinkData.getQueryParameter("id"));
                mCategory = new EMSCategory(categoryId);
            }
            catch (Exception e) {
                mCategory = null;
            }

            // See if we got passed a sort only parameter
            try {
                // "sortOnly=1" gives true; "0", any other number, a missing value or text all give
                // false.
                int sortonly = Integer.parseInt(appLinkData.getQueryParameter("sortOnly"));
                sortOnly = (sortonly == 1);
            }
            catch (Exception e) {
                // NOT sort only
                sortOnly = false;
            }

            this.initializeFilterFragment(sortOnly);
        }
        else {
            // We came here thru a standard avenue, examine the intent
            mDefaultSort = (EMSSort)intent.getSerializableExtra("sort");
            mCurrentSort = (EMSSort)intent.getSerializableExtra("current_sort");
            mCategory = (EMSCategory)intent.getSerializableExtra("category");
            // A missing extra or one of another type fails the instanceof test and leaves mShop
            // null.
            Serializable store = intent.getSerializableExtra("store");
            if (store instanceof EMSShopWithProducts)
                mShop = (EMSShopWithProducts)intent.getSerializableExtra("store");

            // Sanity check
            if (null == mDefaultSort) {
                mDefaultSort = EMSSort.EMSSortMostRelevant;
            }

            // Set up the filter drawer and its fragment
            this.initializeFilterFragment(sortOnly);
        }

    }

    public String getSearchTerm() {
        return mSearchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
    }

    /**
     * Only the refine fragment takes a shop sort, so in sort-only mode the value is just stored.
     */
    public void setShopSort(EMSSort sort) {
        this.shopSort = sort;
        if (this.refineFragment != null)
            this.refineFragment.setShopSort(sort);
    }

    /**
     * initializeFilterFragment creates only one of the two fragments, so at most one of these
     * calls runs.
     */
    public void setProductSort(EMSSort sort) {
        this.productSort = sort;
        if (this.sortFragment != null)
            this.sortFragment.setProductSort(sort);
        if (this.refineFragment != null)
            this.refineFragment.setProductSort(sort);
    }

    public EMSSort getShopSort() {
        return this.shopSort;
    }

    public EMSSort getProductSort() {
        return this.productSort;
    }

    /**
     * The drawer closes on every call, but products reload only on a real change: null to
     * category, category to null, or two unequal categories. Passing the same category, or null
     * when none is set, does nothing more.
     */
    public void setCategory(EMSCategory category) {
        this.closeDrawer();

        // Check to see if we're changing the category
        boolean categoryChanged = false;
        if (category == null && mCategory != null)
            categoryChanged = true;
        else if (category != null && mCategory == null)
            categoryChanged = true;
        else if (category != null && mCategory != null && !mCategory.equals(category))
            categoryChanged = true;

        // Now do we reload?
        if (categoryChanged == true) {
            mCategory = category;
            this.reloadProducts();
        }

    }

    public EMSCategory getCategory() {
        return mCategory;
    }

    /**
     * Reloads on every call, even when the same shop is passed again.
     */
    public void setShop(EMSShopWithProducts shop) {
        mShop = shop;
        this.reloadProducts();
    }

    public EMSShop getShop() {
        return mShop;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Any FilterRequestEvent opens or closes the drawer; the event's contents are not read.
     */
    public void onEvent(FilterRequestEvent event) {
        this.toggleFilterDisplay();
    }

    public void toggleFilterDisplay() {
        // END is the same edge the filter frame is given in initializeFilterFragment.
        this.toggleDrawer(Gravity.END);
    }

    protected void initializeFilterFragment(boolean sortOnly) {

        // Ok, first set up the filter drawer, and add it as a view to
        // our current layout.
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.filter_container);

        // getDimension returns pixels as a float, and the cast drops the fraction.
        int filterWidth = (int)this.getResources().getDimension(R.dimen.filter_drawer_width);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(filterWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        // END gravity in DrawerLayout params is what makes the frame act as the end-edge drawer.
        params.gravity = Gravity.END;
        frame.setLayoutParams(params);

        DrawerLayout drawerLayout = getDrawerLayout();
        drawerLayout.addView(frame, params);

        // Now, add the filter fragment
        mSortOnly = sortOnly;
        if (sortOnly == false) {
            // Only the refine fragment is given the current sort; the sort fragment gets just the
            // category and default sort.
            refineFragment = EMPRefineFragment.getInstance(mCategory, mDefaultSort, mCurrentSort);
            getSupportFragmentManager().beginTransaction().replace(R.id.filter_container, refineFragment).commit();
        }
        else {
            sortFragment = EMPSortFragment.getInstance(mCategory, mDefaultSort);
            getSupportFragmentManager().beginTransaction().replace(R.id.filter_container, sortFragment).commit();
        }

    }

    public void setRootCategoryName(String rootCategory) {
        if (null != refineFragment)
            refineFragment.setRootCategoryName(rootCategory);
    }

    /**
     * Checks mSortOnly rather than null; the refine fragment exists exactly when sort-only mode is
     * off.
     */
    public void setSortView(boolean shopSortEnabled) {
        if (mSortOnly == false) {
            refineFragment.setSortView(shopSortEnabled);
        }
    }

    protected EMPRefineFragment getRefineFragment() {
        return refineFragment;
    }

    protected EMPSortFragment getSortFragment() {
        return sortFragment;
    }

    protected void reloadProducts() {
        // Default is to do nothing since
        // the base class does not contain
        // any product data
    }

}
