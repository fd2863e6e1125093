package com.valrofen.android.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopWithProducts;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.product.EMPProductDetailActivity;
import com.valrofen.android.ui.shop.EMSShopActivity;
import com.valrofen.android.ui.store.EMSStoreWithProductsAdapter;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paged list of shops with products for a search term or category. Each requested page first adds
 * a placeholder shop, then appends the fetched shops. When a fixed shop is set, only that shop is
 * shown.
 */
public class EMSSearchShopsFragment extends EMSBaseFragment
        implements EMSStoreWithProductsAdapter.OnProductClickListener, EMSStoreWithProductsAdapter.OnShopClickListener {

    /**
     * Number of shops asked for per page request.
     */
    public static final int SHOPS_PAGE_SIZE = 6;
    /**
     * Sent as the number of products fetched with each shop.
     */
    public static final int PRODUCTS_PER_SHOP = 3;
    // constants
    // Half of the page size.
    protected static final int SHOPS_PAGE_HALF_SIZE = (int)
            (Math.floor(PRODUCTS_PER_SHOP));
    //KEYS
    public static final String KEY_SORT = "sort";
    // data
    private List<EMSShopWithProducts> mShops = new ArrayList<EMSShopWithProducts>();
    // The category for search
    private EMSCategory mCategory;

    private Long mCategoryId;
    // the default sort option.
    private EMSSort mDefaultSort;

    protected Map<Integer, List<EMSShopWithProducts>> shopMap = new HashMap<Integer, List<EMSShopWithProducts>>();
    // pages that have already been requested
    protected Set<Integer> requestedSections = new HashSet<Integer>();

    // The search term for fetching shops
    private String mSearchTerm;

    // The fixed shop for fetching shops
    private EMSShopWithProducts mShop;

    protected EMSSort mSort = EMSSort.EMSSortMostRelevant;
    protected EMSSort mCurrentSort;

    private static final String TAG = EMSSearchShopsFragment.class.getSimpleName();

    // views
    // list
    private ListView mListView;
    // for no shop found message
    private TextView mTextView;

    // loading indicator
    private ImageView mIndicator;

    private EMSStoreWithProductsAdapter mAdapter;

    public static EMSSearchShopsFragment getInstance(String searchTerm, EMSCategory category, EMSShop shop,
                                                     EMSSort defaultSort, EMSSort currentSort) {
        EMSSearchShopsFragment f = new EMSSearchShopsFragment();

        // Supply parameters as an argument.
        Bundle args = new Bundle();

        args.putString("searchterm", searchTerm);
        args.putSerializable("category", category);
        args.putSerializable("store", shop);
        args.putSerializable("sort", defaultSort);
        args.putSerializable("current_sort", currentSort);
        f.setArguments(args);

        return f;
    }

    /**
     * Sets the initial values of category, search term and sort option.
     *
     * @param savedInstanceState the bundle with the saved instance of this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSearchTerm = getArguments().getString("searchterm");
        mCategory = (EMSCategory) getArguments().getSerializable("category");
        mShop = (EMSShopWithProducts) getArguments().getSerializable("store");

        mDefaultSort = (EMSSort) getArguments().getSerializable("sort");
        mCurrentSort = (EMSSort) getArguments().getSerializable("current_sort");

        // A current sort from the arguments wins, and the default sort is used only when it is
        // absent.
        mSort = mCurrentSort == null ? mDefaultSort : mCurrentSort;

        mCategoryId = mCategory == null ? null : mCategory.getId();

        if (mSearchTerm != null) {
            EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(this.getBaseActivity(),
                    "Store Search: Searched", "Searched Term", returnSearchTerm());
        }
    }

    /**
     * Called on pause methods.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Updates the default values of the search.
     *
     * @param searchTerm The search term.
     * @param category   The category for the search.
     * @param sort       The new selected sort option.
     */
    public void setDefaultValues(String searchTerm, EMSCategory category, EMSSort sort) {
        mSearchTerm = searchTerm;
        mCategory = category;
        mCategoryId = mCategory == null ? null : mCategory.getId();
        // Clearing the fixed shop makes the next searchShops page through results. The list is not
        // reloaded here.
        mShop = null;

        mDefaultSort = sort;
        mSort = mDefaultSort;

        if (null != mAdapter) {
            mAdapter.setDefaultValues(mSearchTerm, mCategory, mSort);
        }
    }

    /**
     * Creates the view of this fragment.
     *
     * @param inflater           The layout inflater for this fragment.
     * @param container          The source container for the fragment.
     * @param savedInstanceState the bundle with the saved instance of this fragment.
     * @return the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_shops, container, false);

        mListView = (ListView) view.findViewById(R.id.searchShopList);

        mListView.setVisibility(View.INVISIBLE);

        mTextView = (TextView) view.findViewById(R.id.searchShopMessage);

        mIndicator = (ImageView) view.findViewById(R.id.search_shops_loading_indicator);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter shares mShops, so adapter changes land in that list.
        mAdapter = new EMSStoreWithProductsAdapter(getActivity(), mShops, mSearchTerm, mCategory, this);
        mListView.setAdapter(mAdapter);
        mAdapter.setShopClickListener(this);

        // Image loading pauses during both scroll and fling. The inner listener still receives
        // every event.
        mListView.setOnScrollListener(new PauseOnScrollListener(EMPApplication.getInstance().getImageLoader(), true, true,
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        RennozoLog.d(TAG, "onScrollStateChanged ", "ayCall - scrollState = " + scrollState);

                        if (scrollState == SCROLL_STATE_IDLE) {
                            // Asks for a collection each time scrolling stops.
                            System.gc();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        int page = shopMap.size();
                        // Stays zero until page 1 returns at least one shop, so scrolling cannot
                        // request more before that.
                        if (page > 0) {
                            //If it's first visible items plus last one:
                            int lastVisibleItem = firstVisibleItem + visibleItemCount;
                            //on scroll the specific position how many items left to load more data
                            if (totalItemCount > SHOPS_PAGE_HALF_SIZE && totalItemCount - lastVisibleItem < 3) {
                                // The next page is one past the pages stored so far. An empty or
                                // failed page never enters shopMap, so the number does not
                                // advance, and requestedSections stops the same page being
                                // requested again.
                                loadMoreShops(shopMap.size() + 1);
                            }
                        }
                    }
                }));

        // the initial search
        searchShops();
    }

    /**
     * Called on destroy methods.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private String returnSearchTerm() {
        // Tracking receives "none" instead of a null term.
        return mSearchTerm == null ? "none" : mSearchTerm;
    }

    /**
     * Sets the parameters for calling the private method to search the shops and filling in the list.
     */
    private void searchShops() {
        mAdapter.clear();
        // A fixed shop is shown alone and no request is made.
        if (null != mShop) {
            mAdapter.add(mShop);
            mAdapter.notifyDataSetChanged();
        }
        else {
            // The placeholder for page 1 sits in the list until the first page arrives. A
            // non-empty result replaces the whole list.
            mAdapter.add(getEmptyShop(1));
            mAdapter.notifyDataSetChanged();
            loadInitialPage(mCategoryId);
        }
    }

    /**
     * Loads the first page of shops for the given category and shows it in the list.
     */
    private void loadInitialPage(Long categoryId) {
        mIndicator.setVisibility(View.VISIBLE);
        // Marks page 1 so loadMoreShops never requests it a second time.
        requestedSections.add(1);
        // Cancels requests still pending under fetchShopsKey so a new first page does not race an
        // older one.
        getHttpManager().cancelRequests(fetchShopsKey);
        this.showActivityProgress(true);
        getRetailManager().storesWithProductsSearch(categoryId, mSearchTerm, mSort, 1, SHOPS_PAGE_SIZE,
                PRODUCTS_PER_SHOP, null, new EMSRetailManager.Listener<List<EMSShopWithProducts>>() {

                    @Override
                    public void onSuccess(List<EMSShopWithProducts> retrieved) {
                        showActivityProgress(false);
                        RennozoLog.d(TAG, "loadInitialPage ", "bzcall - setMaxPageFetched = 1");
                        //since the page retrieved is the first one, the maxpagefetched will be 1
                        mAdapter.setMaxPageFetched(1);
                        mIndicator.setVisibility(View.INVISIBLE);

                        // The list stays hidden and the placeholder stays in the adapter. Only the
                        // message is shown.
                        if (retrieved.size() == 0) {
                            mTextView.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.INVISIBLE);
                        }
                        else {
                            mTextView.setVisibility(View.INVISIBLE);
                            mListView.setVisibility(View.VISIBLE);

                            shopMap.put(1, retrieved);

                            mAdapter.setSort(mSort);
                            // Clearing before adding drops the page 1 placeholder and any earlier
                            // rows.
                            mAdapter.clear();
                            mAdapter.addAll(retrieved);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // The list is left in its current visibility, which is invisible from
                        // onCreateView on a first search.
                        mTextView.setVisibility(View.INVISIBLE);

                        mIndicator.setVisibility(View.INVISIBLE);

                        Helper.logException(TAG, "searchShops", "ucall - onFailure", ex);
                        showActivityProgress(false);
                        handleException(ex);
                    }
                }, fetchShopsKey);
    }

    /**
     * Creates an empty shop for showing in the top of every page fetched.
     *
     * @param page The page number for the empty shop. This number is used to generate
     *             the shop ID, since the empty shop will need a different shop ID
     *             every time is shown to the user.
     * @return The empty shop with no information but the ID.
     */
    private EMSShopWithProducts getEmptyShop(int page) {
        EMSShopWithProducts shop = new EMSShopWithProducts();
        // The id is the negated page number, so page 3 gets -3 and each page's placeholder is
        // distinct.
        shop.setId(new Long(-page));
        return shop;
    }

    /**
     * Load more shops method. Requests the given page once, unless a fixed shop is shown.
     *
     * @param page The page for the request.
     */
    protected void loadMoreShops(int page) {
        if (!requestedSections.contains(page)) {
            requestedSections.add(page);
            // With a fixed shop the page is only marked as requested, so it is never fetched
            // later.
            if (null == mShop) {
                mAdapter.add(getEmptyShop(page));
                mAdapter.notifyDataSetChanged();
                loadPage(page);
            }
        }
    }

    // key used to cancel pending shop requests when a new search is performed
    private Object fetchShopsKey = new Object();

    private void loadPage(int page) {
        showActivityProgress(true);
        RennozoLog.d(TAG, "loadPage ", "bzcall - loading page = " + page);
        getRetailManager().storesWithProductsSearch(mCategoryId, mSearchTerm, mSort, page, SHOPS_PAGE_SIZE,
                PRODUCTS_PER_SHOP, null, new EMSRetailManager.Listener<List<EMSShopWithProducts>>() {

                    @Override
                    public void onSuccess(List<EMSShopWithProducts> retrieved) {
                        showActivityProgress(false);
                        RennozoLog.d(TAG, "loadPage ", "bzcall - setMaxPageFetched = " + page);
                        // Recorded before the emptiness check, so an empty page still counts as
                        // fetched.
                        mAdapter.setMaxPageFetched(page);

                        if (retrieved != null && retrieved.size() != 0) {
                            shopMap.put(page, retrieved);
                            mAdapter.addAll(retrieved);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // we make the page request avaliable again
                        showActivityProgress(false);
                        // Lets the next qualifying scroll request this page again. The placeholder
                        // added for it stays in the adapter.
                        requestedSections.remove(page);
                        handleException(ex);
                    }
                }, fetchShopsKey);
    }

    /**
     * Sets the information about the favored store clicked from the table or from
     * the favorite view.
     *
     * @param favoriteInfo The information about the favorite store.
     */
    public void setStoreFavorite(EMPFavoriteInfo favoriteInfo) {
        if (null != favoriteInfo && favoriteInfo.getId() != null && getBaseActivity() != null) {
            EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(this.getBaseActivity(),
                    "Search: Favorite Store", "StoreId", favoriteInfo.getId().toString());
        }

        if (null != mAdapter) {
            mAdapter.setStoreFavorite(favoriteInfo);
        }
    }

    /**
     * Called when a product was clicked
     *
     * @param view the clicked view
     * @param p    the product that was clicked
     */
    @Override
    public void onProductClick(View view, EMSProduct p) {
        if (getBaseActivity() != null && getBaseActivity().isEventsEnabled()) {
            // Events are turned off before navigating, so further taps are ignored while they stay
            // off.
            getBaseActivity().setEventsEnabled(false);

            // Nothing is logged or opened without both a product id and a store id.
            if (p != null && p.getProductId() != null && p.getStoreId() != null) {
                EMPApplication.getInstance()
                        .getTracker()
                        .logEventWithObjectsAndKeys(getBaseActivity(), "Search: Store Product Touched", "Product",
                                p.getProductId(), "Store", p.getStoreId());

                if (getActivity() != null && view != null) {
                    Intent i = EMPProductDetailActivity.getIntent(getActivity(), p);
                    ((EMPBaseActivity) getActivity()).startActivityWithView(view, i);
                }
            }
        }
    }

    /**
     * Called when a shop is selected
     *
     * @param v the view
     * @param s the shop that was clicked
     */
    @Override
    public void onShopClick(View v, EMSShop s) {
        if(getBaseActivity().isEventsEnabled()) {
            getBaseActivity().setEventsEnabled(false);

            if(s.getStoreId() != null) {
                EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(this.getBaseActivity(),
                        "Search: Store Touched", "Store", s.getStoreId());
            }

            Intent i = EMSShopActivity.getIntent(getActivity(), s, mSearchTerm);
            // The category variant is used only when browsing a category without a search term.
            if (mCategory != null && mSearchTerm == null) {
                i = EMSShopActivity.getIntent(getActivity(), mCategory, s);
            }

            startActivity(i);
        }
    }

    /**
     * Sets a new sort option.
     *
     * @param sort the new sort option.
     */
    public void setSort(EMSSort sort) {
        mSort = sort;

        if (null != mAdapter) {
            mAdapter.setSort(sort);
        }
    }

    /**
     * Sets a new category.
     *
     * @param c new initial category.
     */
    public void setCategory(EMSCategory c) {
        mCategory = c;
        mCategoryId = mCategory == null ? null : mCategory.getId();
        if (null != mAdapter) {
            mAdapter.setCategory(c);
        }
    }

    /**
     * Notifies the adapter of the new passed information.
     */
    public void notifyShopChanges() {
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the initial shop.
     *
     * @param shop the shop considered as the initial shop.
     */
    public void setShop(EMSShopWithProducts shop) {
        // Requires mAdapter, which exists only after onActivityCreated. A null shop is stored, but
        // the list is left as it is.
        mShop = shop;

        if (null != shop) {
            mAdapter.clear();
            mAdapter.add(shop);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the shops.
     */
    public void reloadShops() {
        // Does nothing before the adapter exists.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            // Forgetting requested and stored pages restarts paging at page 1.
            requestedSections.clear();
            shopMap.clear();
            searchShops();
        }
    }

}
