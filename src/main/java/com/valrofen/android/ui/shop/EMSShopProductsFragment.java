/*
 * Shows one shop's products as a paged list of two-product rows and opens a product's detail
 * screen on tap. fetchProducts resets all paging state and starts page 1. cachePage requests a
 * page and, if its generation number still matches currentRequest, hands off to
 * loadInitialSearchResults for page 1 or loadMoreProductResults for later pages, which request the
 * page again and add its rows to the adapter. Once page 1 is stored, the scroll listener asks for
 * the next page through loadMoreProducts, and requestedSections prevents duplicate requests.
 * Category events, reloadProducts and favorite changes all lead back to fetchProducts.
 */
package com.valrofen.android.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.CategorySelectedEvent;
import com.valrofen.android.events.ClearAll;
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
import com.valrofen.android.ui.store.EMPProductAdapter;
import com.valrofen.android.ui.store.EMPProductGridAdapter;
import com.valrofen.android.ui.store.EMPProductListItemBase;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fragment showing a shop's products in a paged grid
 */
public class EMSShopProductsFragment extends EMSBaseFragment implements
        EMPProductGridAdapter.ProductViewTappedListener, AdapterView.OnItemClickListener {
    private static final String TAG = EMSShopProductsFragment.class.getSimpleName();
    /**
     * Rows per page in the list: each row holds two products, so a 12-product page becomes 6 rows,
     * and the scroll listener loads the next page when fewer than half of this (3) rows remain
     * below the visible ones.
     */
    protected static final int PRODUCTS_PAGE_LIST_SIZE = 6;
    /**
     * Products requested per page from the retail manager; loadInitialSearchResults passes the
     * same number as a literal.
     */
    protected static final int PRODUCTS_PAGE_SIZE = 12;
    private static final String KEY_SHOP = "shop";

    private ListView mProductListView;
    private TextView mProductTextView;
    private TextView mVacationTextView;

    private ImageView mIndicator;
    private EMPProductGridAdapter mProductsAdapter;
    private EMSShop mShop;
    /**
     * Category sent with every product request, null when none is set; replaced by category events
     * and by setCategoryId or setDefaultCategoryId.
     */
    private Long mCategoryId;
    private GridPositionListener positionListener;
    private DataLoadedListener dataLoadedListener;
    /**
     * Rows handed to the adapter when it is built; fetchProducts clears it and
     * loadInitialSearchResults appends page 1's rows to it.
     */
    private List<EMPProductListItemBase> mProductsBase = new ArrayList<>();
    private List<EMSProduct> mProducts = new ArrayList<>();
    /**
     * Product id to product for the loaded pages, used by onProductViewTapped; rebuilt from page 1
     * and extended by each later page, and a duplicate id keeps the latest product.
     */
    protected Map<Long, EMSProduct> mProductMap = new HashMap<>();
    /**
     * Loaded pages keyed by page number. Its size doubles as the count of pages loaded, so the
     * next page asked for is size + 1; a page that comes back empty is not stored, which ends
     * paging.
     */
    protected Map<Integer, List<EMSProduct>> products = new HashMap<>();
    private String mSearchTerm = "";
    /**
     * When true, fetchProducts does nothing at all, not even clearing the stored pages.
     */
    private boolean deferFetch;
    /**
     * Tag for cachePage requests, separate from the activity tag the two load methods pass.
     */
    private Object fetchProductsKey = new Object();
    protected EMSSort mSort = EMSSort.EMSSortMostRelevant;
    /**
     * Pages already requested or loaded for the current listing; a page is removed again only when
     * its request fails, so a later scroll can retry it.
     */
    protected Set<Integer> requestedSections = new HashSet<>();
    /**
     * Generation counter raised by each fetchProducts; replies carrying an older value are
     * ignored. Example: two quick fetches send 1 then 2, and the first page-1 reply, seeing 1 !=
     * 2, is dropped.
     */
    private int currentRequest;
    /**
     * Category restored when a category event carries no category.
     */
    private Long mDefaultCategoryId = null;
    private EMPItemsRefreshListener mItemsRefreshListener;
    /**
     * Highest page reported through setMaxPageFetched; -1 until one is reported.
     */
    private int maxPageFetched = -1;
    /**
     * Fresh id made before each load and given to the adapter along with mItemsRefreshListener.
     */
    private UUID callbackUuid;

    /**
     * Receives the first visible row's position, top and height so a host can follow the
     * scrolling.
     */
    public interface GridPositionListener {
        void onGridPositionChanged(int firstVisibleItem, int top, int height);
    }

    public boolean isDeferFetch() {
        return deferFetch;
    }


    /**
     * Set before fetchProducts runs to keep it from clearing and reloading the list.
     */
    public void setDeferFetch(boolean deferFetch) {
        this.deferFetch = deferFetch;
    }

    public void setPositionListener(GridPositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setDataLoadedListener(DataLoadedListener dataLoadedListener) {
        this.dataLoadedListener = dataLoadedListener;
    }

    /**
     * Called after page 1 loads with its product count and true, or with 0 and false on failure.
     */
    public interface DataLoadedListener {
        void onDataLoaded(int products, boolean success);
    }

    /**
     * Stores shop and sort as serializable arguments; onCreate reads both back from here.
     */
    public static EMSShopProductsFragment getInstance(EMSShop shop, EMSSort defaultSort) {
        EMSShopProductsFragment fragment = new EMSShopProductsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_SHOP, shop);
        args.putSerializable("sort", defaultSort);
        fragment.setArguments(args);
        return fragment;
    }

    public void setMaxPageFetched(int maxPageFetched) {
        // Keeps the larger value so the field never goes down: with 3 stored, a call with 2 leaves
        // 3.
        this.maxPageFetched = Math.max(maxPageFetched, this.maxPageFetched);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShop = (EMSShop) getArguments().getSerializable(KEY_SHOP);
        mSort = (EMSSort) getArguments().getSerializable("sort");
        // Favorite toggles reported through this listener, which the load methods hand to the
        // adapter, are posted to the server by setProductFavorite.
        mItemsRefreshListener = new EMPItemsRefreshListener(new EMPItemsRefreshListener.OnItemsRefreshListener() {
            @Override
            public void onItemsRefresh(Long productId, boolean favoriteFlag) {
                setProductFavorite(productId, favoriteFlag);
            }
        });
    }


    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_products,
                container, false);
        mProductListView = (ListView) view.findViewById(R.id.shopProductGrid);
        mProductTextView = (TextView) view.findViewById(R.id.shopNoProductsMessage);
        mVacationTextView = (TextView) view.findViewById(R.id.shopOnVacationMessage);
        mIndicator = (ImageView) view.findViewById(R.id.shop_products_loading_indicator);
        mIndicator.setVisibility(View.GONE);
        // The list stays hidden until page 1 returns with products.
        mProductListView.setVisibility(View.INVISIBLE);
        mProductListView.setOnScrollListener(new PauseOnScrollListener(EMPApplication.getInstance().getImageLoader(), true, true));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here so it exists before the fetchProducts call below, whose guard
        // skips the fetch while the adapter is null.
        mProductsAdapter = new EMPProductGridAdapter(getActivity(), mProductsBase, 7);
        mProductsAdapter.setProductViewTappedListener(this);
        mProductsAdapter.setHideShopName(true);
        mProductListView.setAdapter(mProductsAdapter);
        mProductsAdapter.setHideShopName(true);
        // Takes the place of the image-loader scroll listener set in onCreateView, since a
        // ListView holds a single scroll listener.
        mProductListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int
                    scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastVisibleItem = firstVisibleItem;
                // Number of pages stored so far; paging starts only after page 1 has been stored.
                int page = products.size();

                if (page > 0) {
                    // load the next page when close to the end of the list
                    if (totalItemCount - (firstVisibleItem + visibleItemCount) < Math.floor(PRODUCTS_PAGE_LIST_SIZE / 2)) {
                        loadMoreProducts(products.size() + 1, mSearchTerm);
                    }

                    if (positionListener != null) {
                        // Reports the top child's offset; with no child laid out, nothing is sent.
                        View v = mProductListView.getChildAt(0);
                        if (v != null) {
                            positionListener.onGridPositionChanged(firstVisibleItem, v.getTop(), v.getHeight());
                        }
                    }
                }

            }

        });


        // Both branches fetch page 1 with the current mCategoryId, since fetchProducts does not
        // read its argument.
        if (mSearchTerm == null) {
            fetchProducts(null);
        } else {
            fetchProducts(null);
        }

        boolean active = mShop.isShopActive();

        // Taps on rows are handled only for an active shop; an inactive one shows the vacation
        // message instead.
        if (active) {
            mProductListView.setOnItemClickListener(this);
        }
    }

    /**
     * forceTop reports position 0 with zero offset and height; otherwise the first visible row is
     * reported. Nothing is sent before a row is laid out or when no listener is set.
     */
    public void triggerOnGridPositionChanged(boolean forceTop) {
        if (positionListener != null && mProductListView != null) {
            if (forceTop) {
                positionListener.onGridPositionChanged(0, 0, 0);
            } else {
                View v = mProductListView.getChildAt(0);
                if (v != null) {
                    positionListener.onGridPositionChanged(mProductListView.getFirstVisiblePosition(), v.getTop(), v.getHeight());
                }
            }
        }
    }

    public void triggerOnGridPositionChanged() {
        triggerOnGridPositionChanged(false);
    }


    /**
     * Posts the new favorite state for the product and, on success, reloads the whole listing from
     * page 1 so the rows show it; failures are only logged and leave the list as it is.
     */
    public void setProductFavorite(Long productId, boolean favoriteFlag) {
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "setProductFavorite", "");
        EMPApplication.getInstance().getFavoritesManager().postFavorite(
                EMSFavoriteType.PRODUCT, productId, favoriteFlag,
                new EMSHttpManager.Listener<EMSFavorites>() {

                    @Override
                    public void onSuccess(EMSFavorites result, String
                            tag, int maxAge) {
                        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "success");
                        fetchProducts(mCategoryId);

                    }

                    @Override
                    public void onNotModified() {

                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        Helper.logException(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "onFailure", ex);

                    }
                });
    }

    /**
     * Only stored; it takes effect on the next request, such as one from reloadProducts or a
     * category event.
     */
    public void setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;

    }

    public void setSort(EMSSort sort) {
        this.mSort = sort;
    }

    /**
     * For an active shop only, stores the term, empties the adapter and paging state, then starts
     * page 1 again; an inactive shop ignores the call, search term included.
     */
    public void reloadProducts(String searchTerm) {
        boolean active = mShop.isShopActive();
        if (active) {
            mSearchTerm = searchTerm;
            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "reloadProducts", "");
            mProductsAdapter.clear();

            mProductsAdapter.notifyDataSetChanged();

            requestedSections.clear();

            products.clear();


            fetchProducts(mCategoryId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so category events that arrive while stopped are not
        // seen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(ClearAll event) {
    }

    /**
     * For an active shop, empties the list and switches to the event's category, or back to the
     * default one when the event has none. Products are refetched only when the event asks for it;
     * otherwise the list stays empty until another fetch.
     */
    public void onEvent(CategorySelectedEvent event) {
        boolean active = mShop.isShopActive();
        if (active) {

            RennozoLog.d(TAG, "onEvent", " reloading products");

            mProductsAdapter.clear();


            mProductsAdapter.notifyDataSetChanged();

            if (event.category != null) {
                mCategoryId = event.category.getId();
            } else {
                mCategoryId = mDefaultCategoryId;
            }


            if (event.fetchProducts) {
                fetchProducts(mCategoryId);
            }
        }
    }


    public void setCategoryId(Long categoryId) {
        mCategoryId = categoryId;
    }

    /**
     * Sets both the current category and the fallback that category events without a category
     * return to.
     */
    public void setDefaultCategoryId(Long categoryID) {
        this.mDefaultCategoryId = categoryID;
        this.mCategoryId = categoryID;
    }

    /**
     * Resets all paging state and, for an active shop, starts a new request generation for page 1.
     * Nothing happens before onActivityCreated has built the adapter, or while deferFetch is set.
     * The categoryId argument is not read; requests use mCategoryId.
     */
    private void fetchProducts(Long categoryId) {
        RennozoLog.d(TAG, "fetchProducts", "mShop.isShopStatusActive = " + mShop.isShopActive());
        if (mProductsAdapter != null && !deferFetch && requestedSections != null
                && products != null) {

            //clear out cached data
            mProductsBase.clear();
            requestedSections.clear();

            products.clear();
            mProductsAdapter.clear();

            boolean active = mShop.isShopActive();
            if (active) {

                // Marks page 1 as requested so the scroll listener cannot ask for it again.
                requestedSections.add(1);

                //add a progress bar
                mProductsAdapter.add(new EMPProductListItemBase());

                // A new generation makes any reply from an earlier fetch stale.
                currentRequest++;
                cachePage(1, currentRequest);

            } else {
                // An inactive shop shows the vacation message in place of the list.
                mVacationTextView.setVisibility(View.VISIBLE);
                mProductListView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Loads page 1 for display after cachePage has received it. The reply is applied only if no
     * newer fetch has started, and then it replaces the map and stored pages with page 1; an empty
     * page shows the no-products message instead. On failure, the data listener and indicator are
     * updated whatever the generation.
     */
    private void loadInitialSearchResults(final int thisRequest) {
        showActivityProgress(true);

        // A fresh callback id for each load, given to the adapter together with the favorite
        // listener.
        callbackUuid = UUID.randomUUID();
        mProductsAdapter.setCallbackUuid(callbackUuid);
        mProductsAdapter.setItemsRefreshListener(mItemsRefreshListener);
        mIndicator.setVisibility(View.VISIBLE);
        RennozoLog.d(TAG, "loadInitialSearchResults", " xcall - loading products- sort = " + mSort.toString());

        if (getRetailManager() != null && getActivity() != null && mShop != null) {

            getRetailManager().products(mCategoryId, mShop.getStoreId(), mSearchTerm, mSort,
                    1, 12,
                    new EMSRetailManager.Listener<List<EMSProduct>>() {

                        @Override
                        public void onSuccess(List<EMSProduct> results) {
                            RennozoLog.d(TAG, "loadInitialSearchResults", "xcall -  loaded products- sort = " + mSort.toString());
                            RennozoLog.d(TAG, "fetchProducts", "xcall  - onSuccess");
                            showActivityProgress(false);
                            if (thisRequest == currentRequest) {


                                if (results.size() == 0) {
                                    mProductListView.setVisibility(View.INVISIBLE);
                                    mProductTextView.setVisibility(View.VISIBLE);
                                } else {
                                    mProductListView.setVisibility(View.VISIBLE);
                                    mProductTextView.setVisibility(View.INVISIBLE);

                                    mProductMap.clear();
                                    addResultsToMap(results);

                                    // Page 1 is stored only here, which is what lets the scroll
                                    // listener start asking for page 2.
                                    products.clear();
                                    products.put(1, results);

                                    mProductsBase.addAll(loadItemsBase(results));


                                }
                                if (dataLoadedListener != null) {
                                    dataLoadedListener.onDataLoaded(results.size(), true);

                                }

                                // Runs for empty results too, so the adapter learns that page 1
                                // was fetched either way.
                                mProductsAdapter.setMaxPageFetched(1);
                                mIndicator.setVisibility(View.GONE);
                                mProductsAdapter.notifyDataSetChanged();


                            }
                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            showActivityProgress(false);

                            if (dataLoadedListener != null) {
                                dataLoadedListener.onDataLoaded(0, false);
                            }

                            mIndicator.setVisibility(View.GONE);

                            Helper.logException(TAG, "fetchProducts",
                                    "onFailure", ex);
                            showActivityProgress(false);
                            handleException(ex);
                        }
                    }, getActivity());
        }
    }


    /**
     * Requests a page and, if the generation still matches, passes it to the matching load method,
     * which requests it again and displays it; this first reply is only counted in the log. Before
     * sending, it asks the HTTP manager to cancel requests for the activity, the tag the load
     * methods use.
     */
    private void cachePage(final int page, final int thisRequest) {

        RennozoLog.d(TAG, "cachePage", "xcall - retrieving products - sort = " + mSort.toString());
        if (getRetailManager() != null && getActivity() != null && mShop != null && getHttpManager() != null) {

            getHttpManager().cancelRequests(getActivity());
            showActivityProgress(true);


            getRetailManager().products(mCategoryId, mShop.getStoreId(), mSearchTerm, mSort,
                    page, PRODUCTS_PAGE_SIZE,
                    new EMSRetailManager.Listener<List<EMSProduct>>() {

                        @Override
                        public void onSuccess(List<EMSProduct> results) {
                            showActivityProgress(false);
                            RennozoLog.d(TAG, "cachePage", "xcall - retrieved products - sort = " + mSort.toString());
                            RennozoLog.d(TAG, "cachePage", "xcall - retrieved products - count=" + results.size());
                            // For later pages, thisRequest is the generation current when
                            // loadMoreProducts ran, so a fetchProducts in between drops the reply.
                            if (thisRequest == currentRequest) {
                                RennozoLog.d(TAG, "cachePage", "xcall - retrieved products - will loaded cached results now");

                                if (page == 1) {
                                    loadInitialSearchResults(thisRequest);
                                } else {
                                    loadMoreProductResults(page);
                                }
                            }

                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            showActivityProgress(false);
                            // Unmarks the page so a later scroll can request it again.
                            requestedSections.remove(page);
                            handleException(ex);

                        }
                    }, fetchProductsKey);
        }
    }

    /**
     * Adds each product under its id; a duplicate id replaces the earlier entry.
     */
    private void addResultsToMap(List<EMSProduct> list) {
        for (EMSProduct product : list) {
            mProductMap.put(product.getProductId(), product);
        }
    }


    // pairs products into two-column rows
    private List<EMPProductListItemBase> loadItemsBase(List<EMSProduct> productList) {
        // Example: 5 products give rows (p0, p1), (p2, p3), (p4, null); an empty list gives no
        // rows.
        List<EMPProductListItemBase> list = new ArrayList<>();

        for (int ndx = 0; ndx < productList.size(); ndx++) {
            EMSProduct item = productList.get(ndx);
            EMPProductListItemBase itemBase = new EMPProductListItemBase();
            itemBase.setPrimaryItem(item);
            itemBase.setSecondaryItem(null);

            if ((ndx + 1) < productList.size()) {
                EMSProduct nextItem = productList.get(ndx + 1);
                itemBase.setSecondaryItem(nextItem);
                // Skips the product just used as the secondary item.
                ndx++;
            }

            list.add(itemBase);

        }
        return list;
    }


    /**
     * True only after onActivityCreated and while the adapter reports at least one item.
     */
    public boolean areProductsAvailable() {
        return (mProductsAdapter != null && mProductsAdapter.getCount() != 0);
    }

    /**
     * Starts loading a page unless it is already requested or loaded: adds a placeholder row,
     * marks the page and sends it through cachePage under the current generation. The query
     * argument is not read; the stored search term is used.
     */
    protected void loadMoreProducts(int page, String query) {
        if (requestedSections != null && !requestedSections.contains(page)) {
            RennozoLog.d(TAG, "loadMoreProducts", " page = " + page);

            mProductsAdapter.add(new EMPProductListItemBase());
            mProductsAdapter.notifyDataSetChanged();

            showActivityProgress(true);

            requestedSections.add(page);

            cachePage(page, currentRequest);


        }

    }


    /**
     * Requests a later page again and appends its rows. A non-empty page is stored under its
     * number, so products.size() grows and the next scroll asks for the following page. An empty
     * page is not stored: with pages 1 and 2 stored and page 3 empty, scrolling keeps asking for
     * page 3, which requestedSections already holds, so paging ends.
     */
    private void loadMoreProductResults(final int page) {
        if (mProductsAdapter != null) {
            callbackUuid = UUID.randomUUID();
            mProductsAdapter.setCallbackUuid(callbackUuid);
            mProductsAdapter.setItemsRefreshListener(mItemsRefreshListener);

            RennozoLog.d(TAG, "loadMoreProductResults", "page = " + page);

            if (getRetailManager() != null && getActivity() != null && mShop != null) {

                getRetailManager().products(mCategoryId, mShop.getStoreId(), mSearchTerm, mSort,
                        page, PRODUCTS_PAGE_SIZE,
                        new EMSRetailManager.Listener<List<EMSProduct>>() {

                            @Override
                            public void onSuccess(List<EMSProduct> retrieved) {


                                showActivityProgress(false);
                                if (mProductsAdapter != null && products != null) {
                                    if (retrieved != null && retrieved.size() != 0) {
                                        RennozoLog.d(TAG, "loadMoreProductResults", "gcall - onSuccess");
                                        RennozoLog.d(TAG, "loadMoreProductResults", "gcall - retrieved.size() = " + retrieved.size());
                                        products.put(page, retrieved);
                                        mProductsAdapter.setMaxPageFetched(page);
                                        addResultsToMap(retrieved);

                                        mProductsAdapter.addAll(loadItemsBase(retrieved));
                                        mProductsAdapter.notifyDataSetChanged();
                                    } else {
                                        mProductsAdapter.setMaxPageFetched(page);
                                    }
                                }

                            }

                            @Override
                            public void onFailure(RennozoException ex) {

                                RennozoLog.d(TAG, "loadMoreProducts", "gcall - onFailure");
                                showActivityProgress(false);
                                if (requestedSections != null) {
                                    // Unmarks the page so it can be retried on a later scroll.
                                    requestedSections.remove(page);
                                }

                                handleException(ex);

                            }
                        }, getActivity());
            }
        }
    }

    public void notifyDataSetChanged() {
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "notifyDataSetChanged", "");
        mProductsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {

        // Acts only while the activity accepts events and the position falls inside mProducts;
        // events are switched off before launching, so further taps fail this check until events
        // are enabled again.
        if (getBaseActivity().isEventsEnabled() && mProducts != null && position < mProducts.size()) {
            EMSProduct product = mProducts.get(position);


            if (product != null && product.getProductId() != null) {
                getBaseActivity().setEventsEnabled(false);
                if (mShop != null && mShop.getStoreId() != null) {
                    // The tracking event is sent only when the shop has a store id.
                    EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(getBaseActivity(), "Store: Product Touched", "Product",
                            product.getProductId().toString(), "Store", mShop.getStoreId().toString());
                }
                Intent intent = EMPProductDetailActivity.getIntent(getActivity(), product);
                ((EMPBaseActivity) getActivity()).startActivityWithView(view, intent);

            }
        }
    }

    /**
     * Switches events off, then opens the detail screen for the product looked up by id in
     * mProductMap; an id not loaded passes null to getIntent, and a null productId opens nothing
     * although events stay off.
     */
    @Override
    public void onProductViewTapped(Long productId) {

        if (getBaseActivity().isEventsEnabled()) {
            getBaseActivity().setEventsEnabled(false);
            RennozoLog.d(TAG, "onItemClick", "" + productId);

            if (productId != null) {

                Intent intent = EMPProductDetailActivity.getIntent(getActivity(), mProductMap.get(productId));
                getActivity().startActivity(intent);
            }
        }
    }
}
