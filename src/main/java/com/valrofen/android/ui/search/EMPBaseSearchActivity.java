/*
 * Hosts two fragments in a two-page ViewPager, products at page 0 and shops at page 1, both built
 * with the same search term, category and sorts. For a VIEW intent the starting sort comes from
 * the sort query parameter of its data URI; any other intent supplies the term and sorts as
 * extras. Refine callbacks are forwarded: a sort change reloads only the matching page, and a
 * category change reloads both. Favourite and sign-out events refresh both pages. Login results
 * started for a favourite are routed back to the product callback or the shops fragment.
 */
package com.valrofen.android.ui.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valrofen.android.EMSFilterActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.FavoritesChangedEvent;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.store.EMPItemsRefreshListener;
import com.valrofen.android.ui.store.EMPProductGridAdapter;
import com.valrofen.android.ui.store.EMSStoreWithProductsAdapter;

import java.lang.ref.WeakReference;

/**
 * Search results for a term, a category or both: a products page and a shops page, with the
 * refine drawer's sort and category applied to both.
 */
public class EMPBaseSearchActivity extends EMSFilterActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * EMPSearchActivity also uses this key for the term it returns as a result.
     */
    public static final String KEY_SEARCH_TERM = "search_term";
    private static final int PAGE_PRODUCTS = 0;
    private static final int PAGE_SHOPS = 1;

    private EMSSearchProductsFragment mProductsFragment;
    private EMSSearchShopsFragment mShopsFragment;
    private ViewPager mPager;

    public static Intent getIntent(Context context, String searchTerm, EMSCategory category, EMSShop shop, EMSSort sort, EMSSort currentSort) {
        return new Intent(context, EMPBaseSearchActivity.class)
                .putExtra(KEY_SEARCH_TERM, searchTerm)
                .putExtra(KEY_CATEGORY, category)
                .putExtra(KEY_STORE, shop)
                .putExtra(KEY_SORT, sort)
                .putExtra(KEY_CURRENT_SORT, currentSort);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        EMSSort sort;
        EMSSort currentSort = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Only a sort parameter of exactly "recent" gives Newest; any other value, or none,
            // gives Most relevant. A VIEW intent sets no search term and no current sort.
            sort = "recent".equals(Uri.parse(intent.getDataString()).getQueryParameter(KEY_SORT)) ? EMSSort.EMSSortNewest : EMSSort.EMSSortMostRelevant;
        } else {
            setSearchTerm(intent.getStringExtra(KEY_SEARCH_TERM));
            // A missing sort extra defaults to Most relevant.
            sort = intent.getSerializableExtra(KEY_SORT) == null ? EMSSort.EMSSortMostRelevant : (EMSSort) intent.getSerializableExtra(KEY_SORT);
            currentSort = (EMSSort) intent.getSerializableExtra(KEY_CURRENT_SORT);
        }
        // The category is read after super.onCreate. The title shows the search term, else the
        // category name, else nothing.
        EMSCategory category = getCategory();
        ((TextView) findViewById(R.id.searchTitle)).setText(getSearchTerm() != null ? getSearchTerm()
                : category != null && category.getName() != null ? category.getName() : "");

        // The pager adapter hands out these two fields, and the callbacks below call them
        // directly, so both must exist before any callback arrives.
        mProductsFragment = EMSSearchProductsFragment.getInstance(getSearchTerm(), category, null, sort, currentSort);
        mShopsFragment = EMSSearchShopsFragment.getInstance(getSearchTerm(), category, null, sort, currentSort);
        mPager = (ViewPager) findViewById(R.id.searchPager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == PAGE_PRODUCTS ? mProductsFragment : mShopsFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mPager.setOnPageChangeListener(this);
        findViewById(R.id.searchBtnProducts).setOnClickListener(this);
        findViewById(R.id.searchBtnShops).setOnClickListener(this);
        findViewById(R.id.searchBtnFilter).setOnClickListener(this);
        // Called by hand for the starting page. It marks the Products button and sets the sort
        // view to products.
        onPageSelected(PAGE_PRODUCTS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtnProducts:
                mPager.setCurrentItem(PAGE_PRODUCTS);
                break;
            case R.id.searchBtnShops:
                mPager.setCurrentItem(PAGE_SHOPS);
                break;
            case R.id.searchBtnFilter:
                toggleFilterDisplay();
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        findViewById(R.id.searchBtnProducts).setSelected(position == PAGE_PRODUCTS);
        findViewById(R.id.searchBtnShops).setSelected(position == PAGE_SHOPS);
        // The sort mode follows the page, turning on shop sorting only on the shops page.
        setSortView(position == PAGE_SHOPS);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void setProductSort(EMSSort sort) {
        super.setProductSort(sort);
        // A sort change reloads only the page it belongs to, after the superclass has recorded it.
        mProductsFragment.setSort(sort);
        mProductsFragment.reloadProducts();
    }

    @Override
    public void setShopSort(EMSSort sort) {
        super.setShopSort(sort);
        mShopsFragment.setSort(sort);
        mShopsFragment.reloadShops();
    }

    /**
     * The refine drawer chose another category.
     */
    @Override
    protected void reloadProducts() {
        // Both pages take the same category, and each reloads its own list.
        mProductsFragment.setCategory(getCategory());
        mProductsFragment.reloadProducts();
        mShopsFragment.setCategory(getCategory());
        mShopsFragment.reloadShops();
    }

    /**
     * Both pages are told that their items changed.
     */
    public void onEvent(FavoritesChangedEvent event) {
        mProductsFragment.notifyProductChanges();
        mShopsFragment.notifyShopChanges();
    }

    /**
     * A sign-out is handled the same way as a favourites change.
     */
    public void onEvent(SignOutEvent event) {
        mProductsFragment.notifyProductChanges();
        mShopsFragment.notifyShopChanges();
    }

    /**
     * Finishes a favourite that waited for the user to sign in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled logins and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        EMPFavoriteInfo info = (EMPFavoriteInfo) data.getSerializableExtra(EMPLoginActivity.KEY_FAVORITE_INFO);
        if (info == null) {
            return;
        }
        if (requestCode == EMPProductGridAdapter.PRODUCT_FAVORITE_REQUEST_CODE && info.getReferenceKey() != null) {
            // The callback queued under the reference key is taken. It is skipped when it is
            // absent or its listener has already been collected.
            WeakReference<EMPItemsRefreshListener> listener = dequeueCallback(info.getReferenceKey());
            if (listener != null && listener.get() != null) {
                listener.get().getItemsRefreshListener().onItemsRefresh(info.getId(), info.getFlag());
            }
        } else if (requestCode == EMSStoreWithProductsAdapter.STORE_FAVORITE_REQUEST_CODE) {
            // A shop favourite goes to the shops fragment whole.
            mShopsFragment.setStoreFavorite(info);
        }
    }
}
