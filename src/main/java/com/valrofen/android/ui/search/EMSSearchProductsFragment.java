/*
 * Shows product search results as a paged list with two products per row, filtered by an optional
 * search term, category and shop and ordered by a sort. The first page loads once the activity
 * exists. Later pages are requested as the user scrolls near the bottom, and each page number is
 * kept in requestedSections so it is not asked for again until a failure or reset frees it. Every
 * page goes through cachePage, which on success hands off to loadInitialSearchResults for page 1
 * or to loadMoreProductResults for later pages. Those loaders fill the row list, the page map and
 * the id lookup used when a product is tapped. Marking a product favorite posts the change and
 * then reloads from page 1.
 */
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
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.product.EMPProductDetailActivity;
import com.valrofen.android.ui.store.EMPItemsRefreshListener;
import com.valrofen.android.ui.store.EMPProductGridAdapter;
import com.valrofen.android.ui.store.EMPProductListItemBase;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements the adapter's tap callback so that a tapped product opens its detail screen.
 */
public class EMSSearchProductsFragment extends EMSBaseFragment implements EMPProductGridAdapter.ProductViewTappedListener {

    private static final String TAG = EMSSearchProductsFragment.class.getSimpleName();
    public static final String KEY_SORT = "sort";

    /**
     * Number of products asked for in each page request.
     */
    protected static final int PRODUCTS_PAGE_SIZE = 12;
    /**
     * Half a page, 6, which is the number of rows a full page fills since each row pairs two
     * products.
     */
    protected static final int PRODUCTS_PAGE_LIST_SIZE = PRODUCTS_PAGE_SIZE / 2;

    private Long mStoreId;
    private EMSShop mStore;
    private String mSearchTerm;
    private Long mCategoryId;
    private EMSCategory mCategory;

    /**
     * Row items given to the adapter when it is created; each row holds up to two products.
     */
    private List<EMPProductListItemBase> mProductsBase = new ArrayList<EMPProductListItemBase>();

    /**
     * Fetched products keyed by page number starting at 1; its size is the count of stored pages,
     * from which the scroll listener derives the next page to ask for.
     */
    protected Map<Integer, List<EMSProduct>> products = new HashMap<Integer, List<EMSProduct>>();
    /**
     * Lookup from product id to product across loaded pages, used to open the detail screen.
     */
    protected Map<Long, EMSProduct> mProductMap = new HashMap<Long, EMSProduct>();
    /**
     * Pages already asked for; a page stays here after success, even with an empty result, and is
     * removed only on failure or when the list is reset.
     */
    protected Set<Integer> requestedSections = new HashSet<Integer>();
    private ListView mProductListView;
    private TextView mProductTextView;
    private EMPProductGridAdapter mProductsAdapter;
    protected EMSSort mDefaultSort;
    protected EMSSort mCurrentSort;
    /**
     * The sort sent with every request; it starts as none and is replaced in onCreate.
     */
    protected EMSSort mSort = EMSSort.EMSSortNone;
    /**
     * Tag passed with each product request so the whole group can be cancelled together.
     */
    private Object fetchProductsKey = new Object();
    private EMPItemsRefreshListener mItemsRefreshListener;
    private UUID callbackUuid;
    private ImageView mIndicator;

    /**
     * Builds the fragment with its inputs in the argument bundle, which onCreate reads back under
     * the same keys; any of them may be null.
     */
    public static EMSSearchProductsFragment getInstance( String searchTerm, EMSCategory category, EMSShop store, EMSSort sort, EMSSort currentSort) {
        EMSSearchProductsFragment frag = new EMSSearchProductsFragment();

        Bundle args = new Bundle();
        args.putString("searchterm", searchTerm );
        args.putSerializable("category", category);
        args.putSerializable("store", store);
        args.putSerializable(KEY_SORT, sort);
        args.putSerializable("current_sort", currentSort);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments written by getInstance; a fragment made without them has no bundle,
        // and this line throws.
        mSearchTerm = getArguments().getString("searchterm");
        mCategory = (EMSCategory) getArguments().getSerializable("category");
        mStore = (EMSShop) getArguments().getSerializable("store");
        mDefaultSort = (EMSSort) getArguments().getSerializable(KEY_SORT);
        mCurrentSort = (EMSSort) getArguments().getSerializable("current_sort");
        // A current sort passed in wins over the default; when it is null, the default sort is
        // used.
        mSort = (mCurrentSort == null ? mDefaultSort : mCurrentSort);
        mCategoryId = ( mCategory == null ? null : mCategory.getId() );
        mStoreId = ( mStore != null ? mStore.getId() : null );

        // Favorite toggles reported through the adapter are forwarded to setProductFavorite.
        mItemsRefreshListener = new EMPItemsRefreshListener(new EMPItemsRefreshListener.OnItemsRefreshListener() {
            @Override
            public void onItemsRefresh(Long productId, boolean favoriteFlag) {
                setProductFavorite(productId, favoriteFlag);
            }
        });
    }

    /**
     * Replaces the search inputs and resets the sort to the default without fetching; the change
     * shows on the next load or reload.
     */
    public void setDefaultValues( String searchTerm, EMSCategory category, EMSShop store, EMSSort defaultSort  ) {
        mSearchTerm = searchTerm;
        mCategory = category;
        mCategoryId = (mCategory == null ? null : mCategory.getId());
        mStore = store;
        mStoreId = (mStore != null ? mStore.getId() : null);
        mDefaultSort = defaultSort;
        mSort = mDefaultSort;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View retview = inflater.inflate(R.layout.fragment_search_products, parent, false);

        mProductListView = (ListView) retview.findViewById(R.id.search_products_listview);
        mProductTextView = (TextView) retview.findViewById(R.id.searchProductMessage);
        mIndicator = (ImageView)retview.findViewById(R.id.search_products_loading_indicator);
        // The indicator is hidden and the list stays invisible until the first page arrives with
        // products.
        mIndicator.setVisibility(View.GONE);
        mProductListView.setVisibility(View.INVISIBLE);

        // Pauses image loading while the list scrolls or flings.
        mProductListView.setOnScrollListener(new PauseOnScrollListener(EMPApplication.getInstance().getImageLoader(), true, true));

        return retview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here because it needs the activity; until then loadSearchResults
        // does nothing.
        mProductsAdapter = new EMPProductGridAdapter(getActivity(), mProductsBase, 7);

        mProductsAdapter.setProductViewTappedListener(this);
        mProductListView.setAdapter(mProductsAdapter);

        mProductListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // First visible item reported by the latest scroll event
            public int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                lastVisibleItem = firstVisibleItem;

                // Number of stored pages, not items; no further page is requested until the first
                // page has been stored.
                int curPageSize = products.size();

                if (curPageSize > 0) {
                    // Rows left below the visible ones. Example: 8 rows, first visible 4 and 3
                    // visible gives 1 remaining, so with pages 1 and 2 stored, page 3 is
                    // requested.
                    int remainingItems = totalItemCount - (firstVisibleItem + visibleItemCount);

                    // Load the next page once fewer than three rows remain below the visible ones
                    if (remainingItems < Math.floor(3.0)) {
                        RennozoLog.d(TAG, "onActivityCreated", "onScroll - loadMoreProducts - page loading = "
                                + (products.size() + 1));
                        // Repeated scroll events ask for the same page. loadMoreProducts ignores
                        // it once it is in requestedSections. A page that came back empty is never
                        // stored, so the same page number keeps coming up and no further page is
                        // requested.
                        loadMoreProducts(products.size() + 1, mSearchTerm);
                    }
                }
            }
        });

        // Starts the first page for the current search term.
        loadSearchResults(mSearchTerm);
    }

    /**
     * Gives the search term, or the text none when it is null.
     */
    private String returnSearchTerm() {
        return ( mSearchTerm == null ? "none" : mSearchTerm);
    }

    /**
     * Posts the favorite flag for one product, then on success reloads the list from page 1 so the
     * rows show the new state; failures are only logged.
     */
    public void setProductFavorite( Long productId, boolean favoriteFlag) {

        RennozoLog.d(TAG, "setProductFavorite", "");

        EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT, productId, favoriteFlag, new EMSHttpManager.Listener<EMSFavorites>() {
            @Override
            public void onSuccess(EMSFavorites result, String tag, int maxAge) {

                RennozoLog.d(TAG, "favoriteItem", "success");
                loadSearchResults(mSearchTerm);
            }

            @Override
            public void onNotModified() {

            }

            @Override
            public void onFailure(RennozoException ex) {
                Helper.logException(TAG, "favoriteItem", "onFailure", ex);
            }
        });
    }

    /**
     * Passes the favorite update straight to the adapter without a server call.
     */
    public void setProductFavorite() {
        mProductsAdapter.setProductFavorite();
    }

    // This is used for the first page load, and any
    // refresh / change in sort
    protected void loadSearchResults( String searchTerm ) {
        // Does nothing before onActivityCreated has built the adapter.
        if ( mProductsAdapter != null) {

            RennozoLog.d( TAG, "loadSearchResults", "");

            if (requestedSections != null && products != null) {
                // Reset status
                mProductsBase.clear();
                requestedSections.clear();
                products.clear();
                // Page 1 is marked before the request, so a scroll during the load cannot ask for
                // it again.
                requestedSections.add(1);
                mProductsAdapter.add(new EMPProductListItemBase()); //-- ITEM like Placeholder For the Progress Indicator
                // cachePage routes page 1 to loadInitialSearchResults.
                cachePage(1, searchTerm);

            }
        }

    }

    /**
     * Loads page 1 and fills the list; the page argument is only used to free that page in
     * requestedSections when the request fails.
     */
    private void loadInitialSearchResults( final String searchterm, final int page ) {

        // A fresh UUID and the favorite listener are handed to the adapter on each load.
        callbackUuid = UUID.randomUUID();
        mProductsAdapter.setCallbackUuid( callbackUuid );
        mProductsAdapter.setItemsRefreshListener(mItemsRefreshListener);


        // Nothing is requested when there is no HTTP manager.
        if ( getHttpManager() != null ) {

            // Cancels every page request still pending under fetchProductsKey.
            getHttpManager().cancelRequests(fetchProductsKey);
            mIndicator.setVisibility( View.VISIBLE );
            showActivityProgress(true);

        // Requests page 1 of PRODUCTS_PAGE_SIZE products with the current filters and sort, tagged
        // with fetchProductsKey.
        getRetailManager().products(mCategoryId, mStoreId, searchterm, mSort, 1, PRODUCTS_PAGE_SIZE, new EMSRetailManager.Listener<List<EMSProduct>>() {
                @Override
                public void onSuccess(List<EMSProduct> results) {

                    showActivityProgress(false);

                    RennozoLog.d(TAG, "loadInitialSearchResults", "retrieved products - count=" + results.size());

                        // Keep the first page of products.

                        products.put(1, results);

                        // convert products to list items.
                        if (results.size() == 0) {
                            // An empty first page hides the list and shows the message text
                            // instead.
                            mProductListView.setVisibility(View.INVISIBLE);
                            mProductTextView.setVisibility(View.VISIBLE);
                        } else {
                            mProductListView.setVisibility(View.VISIBLE);
                            mProductTextView.setVisibility(View.INVISIBLE);

                            // The id lookup is rebuilt from this page; later pages add to it.
                            mProductMap.clear();
                            addResultsToMap(results);
                            // Twelve products become six rows, as loadItemsBase pairs them.
                            mProductsBase.addAll(loadItemsBase(results));
                            mProductsAdapter.notifyDataSetChanged();
                            RennozoLog.d( TAG, "loadInitialSearchResults", "notifydataset=" + results.size());
                        }

                        // Remember the first page we retrieved.
                        RennozoLog.d( TAG, "loadInitialSearchResults", "setting max page fetched to 1");
                        // Records page 1 in the adapter, even when it was empty.
                        mProductsAdapter.setMaxPageFetched(1);
                        mIndicator.setVisibility(View.GONE);
                        RennozoLog.d(TAG, "loadInitialSearchResults", "mProductListView visibility: "+ mProductListView.getVisibility());

                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        mIndicator.setVisibility(View.GONE);
                        showActivityProgress(false);
                        if (requestedSections != null) {
                            // Freeing the page lets a later load ask for it again.
                            requestedSections.remove(page);
                        }
                        handleException(ex);
                    }
                }, fetchProductsKey);
        }
    }

        // Requests the page, then hands off to the initial or follow-up page loader.
    private void cachePage( final int page, final  String searchTerm ) {


            // The result here is only counted in the log; on success the page number is passed on,
            // and the chosen loader makes its own request for the same page.
            getRetailManager().products(mCategoryId, mStoreId, searchTerm, mSort, page, PRODUCTS_PAGE_SIZE, new EMSRetailManager.Listener<List<EMSProduct>>() {

                    @Override
                    public void onSuccess(List<EMSProduct> results) {

                        RennozoLog.d(TAG, "cachePage", "retrieved products - count=" + results.size());

                            // Page 1 fills a freshly reset list; any other page is appended.
                            if (page == 1) {

                                loadInitialSearchResults(searchTerm, page);

                            } else {
                                loadMoreProductResults(page, searchTerm);
                            }


                        RennozoLog.d(TAG, "cachePage", "mProductListView visibility" + mProductListView.getVisibility());


                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // Frees the page so a later scroll can request it again.
                        showActivityProgress(false);
                        requestedSections.remove(page);
                        handleException(ex);
                    }
                }, fetchProductsKey);

        }

    /**
     * Indexes products by id; a later product with the same id replaces the earlier one.
     */
    private void addResultsToMap( List<EMSProduct> list ) {
        for (EMSProduct item : list) {
            mProductMap.put(item.getProductId(), item);
        }
    }

    /**
     * Pairs products into rows of two, and an odd count leaves the last row with no secondary
     * item. Example: 5 products give rows (1,2), (3,4) and (5, none). An empty list gives no rows.
     */
    private List<EMPProductListItemBase> loadItemsBase( List<EMSProduct> productList  ) {
        List<EMPProductListItemBase> list = new ArrayList<EMPProductListItemBase>();
        for (int ndx = 0; ndx < productList.size(); ndx++) {

            EMSProduct item = productList.get(ndx);
            EMPProductListItemBase itemBase = new EMPProductListItemBase();

            itemBase.setPrimaryItem(item);
            itemBase.setSecondaryItem(null);
            if (ndx + 1 < productList.size()) {
                // There's a second item, so set that here
                EMSProduct nextItem = productList.get(ndx + 1);
                itemBase.setSecondaryItem(nextItem);

                // Skip ahead since it's set manually here
                ndx++;

            }

            list.add(itemBase);
        }


        return list;

    }


    /**
     * Asks for one more page unless it is already in requestedSections; a blank row is appended
     * first as the loading placeholder, and the page is marked before the request starts.
     */
    protected void loadMoreProducts( final int page, final String searchterm ) {

        if ( requestedSections != null && !requestedSections.contains(page) ) {
            mProductsAdapter.add(new EMPProductListItemBase()); //-- ITEM like Placeholder For the Progress Indicator
            mProductsAdapter.notifyDataSetChanged();
            showActivityProgress(true);
            requestedSections.add(page);

            cachePage(page, searchterm);
        }
    }


    /**
     * Requests a later page and appends its rows; a null or empty result leaves the rows, the
     * lookup and the stored pages unchanged.
     */
    private void loadMoreProductResults( final int page, final String searchterm ) {

        callbackUuid = UUID.randomUUID();
        mProductsAdapter.setCallbackUuid( callbackUuid );
        mProductsAdapter.setItemsRefreshListener(mItemsRefreshListener);

        RennozoLog.d(TAG, "loadMoreProductResults", "actually loading more product results - page = " + page);

        if ( getRetailManager() != null && getActivity() != null ) {

            getRetailManager().products(mCategoryId, mStoreId, searchterm, mSort, page, PRODUCTS_PAGE_SIZE, new EMSRetailManager.Listener<List<EMSProduct>>() {

            @Override
            public void onSuccess(List<EMSProduct> retrieved) {

                showActivityProgress(false);
                // only if there's a result - Even if only one item is returned
                if (retrieved != null && retrieved.size() != 0) {

                    // Save it in the page map.
                    products.put(page, retrieved);

                    // Tells the adapter the highest page now held; storing the page above is what
                    // lets the scroll listener move on to the next page number.
                    mProductsAdapter.setMaxPageFetched(page);

                    // Adds the retrieved items to the BASE adapter and notifies; This is the adapter appending
                    // additional rows.
                    addResultsToMap(retrieved);
                    mProductsAdapter.addAll(loadItemsBase(retrieved));
                    mProductsAdapter.notifyDataSetChanged();

                }

            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);
                if ( requestedSections != null ) {
                    // Freeing the page lets the next scroll near the bottom request it again.
                    requestedSections.remove(page);
                }
                handleException(ex);
            }
        }, fetchProductsKey);
        }

    }

    @Override
    public void onProductViewTapped(Long productId) {

        // Events are turned off before the detail screen starts, so further taps are ignored while
        // the flag stays off; a product not found in the lookup opens nothing.
        if (getBaseActivity().isEventsEnabled()) {
            getBaseActivity().setEventsEnabled(false);

            RennozoLog.d(TAG, "onItemClick", "" + productId);
            // TODO: Handle the case where the product was selected but nolonger exists
            // in the map.

            if (mProductMap != null && productId != null && mProductMap.get(productId) != null) {
                Intent intent = EMPProductDetailActivity.getIntent(getActivity(), mProductMap.get(productId));
                getActivity().startActivity(intent);
            }
        }

    }

    /**
     * Changes the sort for later requests only; reloadProducts refetches with it.
     */
    public void setSort( EMSSort sort ) {
        mSort = sort;
    }

    public EMSSort getSort() {
        return mSort;
    }

    /**
     * Updates the category filter and the id sent in requests; no reload is started.
     */
    public void setCategory( EMSCategory category ) {
        mCategory = category;
        mCategoryId = ( mCategory == null ? null : mCategory.getId() );
    }

    /**
     * Updates the shop filter and the id sent in requests; no reload is started.
     */
    public void setShop(EMSShop shop) {
        mStore = shop;
        mStoreId = ( mStore == null ? null : mStore.getId() );
    }

    /**
     * Redraws rows from data already held, without a request.
     */
    public void notifyProductChanges() {
        if ( mProductsAdapter != null ) {
            mProductsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the adapter and refetches from page 1 with the current inputs; does nothing before
     * the adapter exists.
     */
    public void reloadProducts() {
        RennozoLog.d( TAG, "reloadProducts", "");
        if ( mProductsAdapter != null ) {
            mProductsAdapter.clear();
            mProductsAdapter.notifyDataSetChanged();

            if (requestedSections != null) {
                requestedSections.clear();
                products.clear();
                loadSearchResults(mSearchTerm);
            }

        }
    }
}
