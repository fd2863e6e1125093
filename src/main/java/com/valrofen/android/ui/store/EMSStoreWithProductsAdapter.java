/*
 * Shows a list of shops, each row with a horizontal strip of products that loads more pages from
 * the retail manager as the user scrolls near its end. Rows whose shop id is 1 or more are shop
 * rows. Any other row is a footer indicator whose page is the negated id, and it is shown only
 * while that page is above maxPageFetched. Each shop row's ViewHolder keeps its own paging state:
 * a page-to-results map, the set of pages already requested and a loading flag. setData resets
 * that state, or keeps it for a rebind of the same shop or a favorite refresh, and then posts
 * setScrollListener so paging starts from the current strip. Search, category and sort are held on
 * the adapter and frozen into apiData at the first shop row bound after any of them changes. Store
 * favorites go through the favorites manager, or through a login dialog and a login activity when
 * no one is signed in.
 */
package com.valrofen.android.ui.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopWithProducts;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.CircleBitmapDisplayer;
import com.valrofen.android.ui.util.EMPShareHelper;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.lucasr.twowayview.TwoWayView;

/**
 * Row views are inflated in getView, not from a resource given to the superclass, and each shop
 * row carries a ViewHolder in its tag that owns that row's product strip.
 */
public class EMSStoreWithProductsAdapter extends ArrayAdapter<EMSShopWithProducts> {


    /**
     * Receives taps on items in a shop's product strip, with the tapped view and the product at
     * that strip position.
     */
    public interface OnProductClickListener {
        public void onProductClick(View view, EMSProduct item);
    }

    /**
     * Row types returned by getItemViewType; getViewTypeCount must stay equal to the number of
     * these values.
     */
    private static final int VIEW_TYPE_STORE = 0;
    private static final int VIEW_TYPE_INDICATOR = 1;

    /**
     * Shares the value 777 with STORE_FAVORITE_REQUEST_CODE, so results for the two cannot be told
     * apart by request code.
     */
    public static final int REQUEST_CODE = 777;
    private ImageLoader imageLoader;
    private DisplayImageOptions logoOptions;
    private OnShopClickListener shopClickListener;
    private EMPBaseActivity mActivity;

    private HoldApiData apiData = null; // holds the parameters used for product requests
    private EMSStoreManager mStoreManager;
    private EMSFavoritesManager mFavoritesManager;
    private String TAG = EMSStoreProductAdapter.class.getSimpleName();
    private EMSSort mSort;
    private String mSearchTerm = null;
    private Long mCategoryId = null;
    /**
     * Store id, new favorite flag and button of the last favorite tap in any row; they live on the
     * adapter, so a later tap in another row replaces them before setStoreFavorite or the login
     * dialog reads them.
     */
    public long mCurrentStoreId;
    public boolean mFavoriteFlag;
    public View mCurrentView;

    /**
     * Request code used when showLoginDialog starts the login activity for result.
     */
    public static final int STORE_FAVORITE_REQUEST_CODE = 777;

    /**
     * Request parameters for product pages, fixed at the first shop row bound after the adapter's
     * search, category or sort changed, so every row pages with the same query until the next
     * change.
     */
    public class HoldApiData {
        public String searchTerm;
        public Long categoryId;
        public int pageSize;
        public EMSSort sort;

        public HoldApiData(String searchTerm, Long categoryId, int pageSize,
                           EMSSort sort) {
            super();
            this.searchTerm = searchTerm;
            this.categoryId = categoryId;
            this.pageSize = pageSize;
            this.sort = sort;
        }
    }

    /**
     * Holds the ListView item
     */
    public class ViewHolder {
        public ImageView logo;
        public TextView shopName;
        public TwoWayView productsContainer;
        public TextView adapterOnVacationTextView;
        public TextView adapterNoProductsTextView;
        public ImageView loadingIndicator;
        public View favorite;
        public View share;
        public EMPProductAdapter adapter;
        /**
         * Shop currently bound to this holder; the scroll and product callbacks compare its id
         * with the id captured when they were created to drop work for a recycled row.
         */
        private EMSShopWithProducts mShop;
        /**
         * Page last asked for by the scroll listener; it is recomputed from productMap before each
         * request, so this value is only a working copy.
         */
        private int page;
        private UUID callbackUuid;
        private EMPItemsRefreshListener mItemsRefreshListener;
        /**
         * Weak so the holder never keeps a detached row alive; paging and results are skipped once
         * the row view has been collected.
         */
        private WeakReference<View> convertViewHold;
        private int firstVisible;
        private boolean touched;
        /**
         * Results stored by page number; only non-empty results are stored, so its size plus one
         * is the next page to ask for.
         */
        private Map<Integer, List<EMSProduct>> productMap = new HashMap<Integer, List<EMSProduct>>();
        /**
         * Pages with a request sent or done; a page is added before its request and removed only
         * on failure, so each page is fetched once per reset unless it fails.
         */
        private Set<Integer> requestedSections = new HashSet<Integer>();

        /**
         * True while a product request for this row is in flight; the scroll listener starts no
         * new request while it is set.
         */
        private boolean loading = false;

        /**
         * Binds the row's sub-views and builds a fresh product adapter for the strip; setData must
         * follow before the row shows anything, because the strip starts empty.
         */
        public ViewHolder(View view, EMSShopWithProducts shop) {
            super();

            // Kept so callbacks can read this row's tag later and check which shop the recycled
            // row shows by then.
            convertViewHold = new WeakReference<View>(view);
            mShop = shop;

            RennozoLog.d(TAG, "ViewHolder constructor ", "azcall - " + mShop.getName());

            logo = (ImageView) view.findViewById(R.id.itemShopProductsLogo);
            shopName = (TextView) view
                    .findViewById(R.id.itemShopProductsShopName);
            productsContainer = (TwoWayView) view
                    .findViewById(R.id.itemShopProductsContainer);
            adapterOnVacationTextView = (TextView) view
                    .findViewById(R.id.adapterOnVacationMessage);
            adapterNoProductsTextView = (TextView) view
                    .findViewById(R.id.adapterNoProductsMessage);
            loadingIndicator = (ImageView) view
                    .findViewById(R.id.shopProductsLoadingIndicator);
            favorite = view.findViewById(R.id.itemShopBtnFavorite);
            share = view.findViewById(R.id.shopBtnShare);

            // The strip's items are sized to the product item width dimension and hide the shop
            // name, since the row header already shows it.
            adapter = new EMPProductAdapter(getContext(),
                    new ArrayList<EMSProduct>(), 13);
            adapter.storeProductAdapterChild = true;
            adapter.setItemWidth((int) view.getResources().getDimension(
                    R.dimen.item_product_width));
            adapter.setHideShopName(true);

            productsContainer.setAdapter(adapter);
            // Forwards strip taps to the adapter-level product listener, if one was given, with
            // the product at the tapped strip position.
            productsContainer
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View view, int position, long l) {
                            if (productClickListener != null) {
                                productClickListener.onProductClick(view,
                                        adapter.getItem(position));
                            }
                        }
                    });

            // Paging starts before page 1, which is the first page the scroll listener can
            // request.
            this.page = 0;

            // Product adapters report favorite toggles through this listener, and each toggle is
            // posted to the server by setProductFavorite.
            this.mItemsRefreshListener = new EMPItemsRefreshListener(
                    new EMPItemsRefreshListener.OnItemsRefreshListener() {
                        @Override
                        public void onItemsRefresh(Long productId,
                                                   boolean favoriteFlag) {

                            setProductFavorite(productId, favoriteFlag);
                        }
                    });
        }

        /**
         * Attaches the strip's scroll listener, which triggers loadMoreProducts when the user
         * nears the end of the strip; it does nothing if the row view has already been collected.
         */
        public void setScrollListener() {
            RennozoLog.d(TAG, "azcall - setScrollListener ", "Entering - shop = " + mShop.getName());

            if (convertViewHold != null && convertViewHold.get() != null) {
                final Long shopId = mShop.getId();

                final View currentConvertView = convertViewHold.get();
                if (currentConvertView != null) {

                    RennozoLog.d(TAG, "azcall - setScrollListener ", "Shop matches - shop = " + mShop.getName());

                    this.page = 0;
                    // Pages still shown in the strip (kept by a rebind of the same shop or a
                    // favorite refresh) stay counted, matching requestedSections.
                    if (adapter.maxPageFetched == 0) productMap.clear();

                    // The listener captures the shop id at attach time; a recycled row bound to
                    // another shop gets a new listener from its next setData, and this one ignores
                    // scrolls once the ids differ.
                    this.productsContainer
                            .setOnScrollListener(new TwoWayView.OnScrollListener() {
                                final EMPProductAdapter adapter = ViewHolder.this.adapter;
                                final EMSShopWithProducts shop = ViewHolder.this.mShop;

                                @Override
                                public void onScrollStateChanged(
                                        TwoWayView view, int scrollState) {
                                    RennozoLog.d(TAG, "azcall - onScrollStateChanged ", "scrollState = " + scrollState);
                                }

                                @Override
                                public void onScroll(TwoWayView view,
                                                     int firstVisibleItem, int visibleItemCount,
                                                     int totalItemCount) {
                                    // A pass with no visible items carries no position to judge
                                    // the distance to the end.
                                    if (visibleItemCount != 0) {

                                        if (currentConvertView != null) {
                                            ViewHolder currentHolder = (ViewHolder) currentConvertView
                                                    .getTag();
                                            Long currentShopId = currentHolder.mShop.getId();

                                            // The check against the row's current tag skips loads
                                            // when this listener outlived a rebind, and an empty
                                            // strip never pages.
                                            if (currentShopId.equals(shopId) && adapter.getCount() != 0) {
                                                RennozoLog.d(TAG, "azcall - onScroll ", "touched = " + touched + "   :    " + mShop.getName());
                                                RennozoLog.d(TAG, "azcall - onScroll ", "firstVisibleItem = " + firstVisibleItem);
                                                RennozoLog.d(TAG, "azcall - onScroll ", "visibleItemCount = " + visibleItemCount);
                                                RennozoLog.d(TAG, "azcall - onScroll ", "page = " + page);
                                                // Loads when fewer than 6 items are left after the
                                                // visible ones: with 15 items, first visible 8 and 3
                                                // visible, the last index is 11 and 15 - 11 = 4, so
                                                // a load starts.
                                                int lastVisibleItem = firstVisibleItem
                                                        + visibleItemCount;
                                                if (totalItemCount
                                                        - lastVisibleItem < 6
                                                        && !loading) {
                                                    // With no pages stored this gives page 1; after page
                                                    // 1 is stored it gives 2. If page 2 comes back empty
                                                    // nothing is stored, the same page 2 is computed
                                                    // again, and requestedSections stops a repeat, so
                                                    // paging ends there.
                                                    page = productMap.size() + 1;
                                                    RennozoLog.d(TAG, "azcall - onScroll ", "calling loadMoreProducts with new page = " + page);
                                                    loadMoreProducts(page,
                                                            adapter, shop);
                                                }
                                            }
                                        }

                                    }
                                }
                            });
                }
            }
        }

        /**
         * Posts a product favorite change and, on success, rebinds the row in favoriting mode so
         * the strip keeps its products and only redraws, then tells listeners through the event
         * bus that product favorites changed.
         */
        public void setProductFavorite(final Long productId,
                                       final boolean favoriteFlag) {

            EMPApplication
                    .getInstance()
                    .getFavoritesManager()
                    .postFavorite(EMSFavoriteType.PRODUCT, productId,
                            favoriteFlag, new EMSHttpManager.Listener<EMSFavorites>() {
                                @Override
                                public void onSuccess(EMSFavorites result,
                                                      String tag, int maxAge) {
                                    // The tracker gets the id as a string, so the log call is
                                    // skipped when there is no id.
                                    if (productId != null) {
                                        EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(getContext(), "Favorites: Toggle",
                                                "Set Favorite", productId.toString());
                                    }
                                    ViewHolder.this.setData();
                                    EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.product));
                                }

                                @Override
                                public void onNotModified() {
                                }

                                @Override
                                public void onFailure(RennozoException ex) {
                                    Helper.logException(TAG, "favoriteItem",
                                            "onFailure", ex);
                                }
                            });
        }

        /**
         * Before the login screen opens, the activity is given this row's refresh listener under
         * the row's current callback id; the reference is weak, so the activity alone does not
         * keep the listener alive.
         */
        private void showLoginDialog(EMPFavoriteInfo favoriteInfo) {
            EMPApplication
                    .getInstance()
                    .getTracker()
                    .logEvent(getContext(),
                            "Favorites: Login Required Alert Appeared");

            if (mItemsRefreshListener != null) {
                mActivity.enqueueCallback(callbackUuid,
                        new WeakReference<>(
                                mItemsRefreshListener)
                );
            }

            // The login activity gets the favorite info and is started for result with the store
            // favorite request code.
            mActivity.startActivityForResult(
                    EMPLoginActivity.getIntent(EMPApplication.getInstance()
                            .getApplicationContext(), favoriteInfo),
                    STORE_FAVORITE_REQUEST_CODE);
        }

        /**
         * Rebinds the current shop with no convertView and favoriting true, so setData takes the
         * keep branch and only redraws the strip.
         */
        public void setData() {
            if (mShop != null) {

                setData(mShop, null, true);
            }
        }

        /**
         * Starts one page request unless the retail manager or the shop is missing, or the page
         * was already requested. For page 1 a strip of fewer than 3 items is treated as complete,
         * and the page is neither requested nor recorded, so a later scroll checks again.
         */
        protected void loadMoreProducts(int page, EMPProductAdapter adapter,
                                        EMSShopWithProducts shop) {
            if (EMPApplication.getInstance().getRetailManager() != null
                    && shop != null) {

                RennozoLog.d(TAG, "loadMoreProducts",
                        "azcall - storeId =" + mShop.getStoreId());
                RennozoLog.d(TAG, "loadMoreProducts",
                        "azcall - store name =" + mShop.getName());
                if (!this.requestedSections.contains(page)) {
                    RennozoLog.d(TAG, "loadMoreProducts",
                            "azcall - apiData.page = " + page);
                    if (page == 1) {
                        // if the product list is small, do not load more products
                        if (adapter.getCount() < 3) {
                            return;
                        }
                        RennozoLog.d(TAG, "loadMoreProducts", "bzcall - maxPageFetched = 0");
                        // The first page of a new paging run sets the strip's max fetched page
                        // back to 0 before results arrive.
                        adapter.maxPageFetched = 0;
                    }
                    // A null item is appended to the strip before the request, and
                    // notifyDataSetChanged redraws it so the strip shows it at once.
                    adapter.add(null);
                    adapter.notifyDataSetChanged();
                    // Recorded before the request goes out, so fast repeated scroll events cannot
                    // send the same page twice.
                    this.requestedSections.add(page);
                    loadMoreProductResults(page, adapter, shop);
                }
            }
        }

        /**
         * Requests one page with apiData's category, search term and sort, the shop's store id and
         * a page size of 12. It applies the results only if the row still shows the same shop when
         * they arrive; apiData must be built, which getView does before any shop row is bound.
         */
        private void loadMoreProductResults(final int page,
                                            final EMPProductAdapter adapter, final EMSShopWithProducts shop) {

            RennozoLog.d(TAG, "loadMoreProductResults",
                    "azcall - storeId =" + mShop.getStoreId());
            RennozoLog.d(TAG, "loadMoreProductResults",
                    "azcall - store name =" + mShop.getName());

            if (convertViewHold != null && convertViewHold.get() != null) {
                final Long shopId = mShop.getId();

                final View currentConvertView = convertViewHold.get();
                if (currentConvertView != null) {
                    // Cleared in both callbacks, except when results arrive for a row that now
                    // shows another shop; in that case setData of the rebind has cleared it
                    // already.
                    this.loading = true;
                    final EMPProductAdapter thisAdapter = adapter;
                    EMPApplication
                            .getInstance()
                            .getRetailManager()
                            .products(
                                    apiData.categoryId,
                                    shop.getStoreId(),
                                    apiData.searchTerm,
                                    apiData.sort,
                                    page,
                                    PRODUCTS_PAGE_SIZE,
                                    new EMSRetailManager.ListenerWithIdentifier<List<EMSProduct>, java.lang.Long>() {

                                        @Override
                                        public void onSuccess(List<EMSProduct> results, java.lang.Long storeId) {
                                            // If the row was recycled to another shop, the results
                                            // are dropped, and so are the max page update and the
                                            // loading reset.
                                            if (currentConvertView != null) {
                                                ViewHolder currentHolder = (ViewHolder) currentConvertView
                                                        .getTag();
                                                Long currentShopId = currentHolder.mShop
                                                        .getId();

                                                if (currentShopId
                                                        .equals(shopId)) {
                                                    RennozoLog.d(TAG,
                                                            "loadMoreProductResults",
                                                            "bzcall - maxPageFetched ="
                                                                    + page);

                                                    // Update the adapter pages
                                                    adapter.maxPageFetched = page;

                                                    loading = false;
                                                    if (results != null && results.size() != 0) {
                                                        // Page 1 repeats the shop's first 3 products, which
                                                        // the strip already holds from setData: from 12
                                                        // results, indexes 3 to 11 are added, 9 products.
                                                        // With 3 or fewer results nothing is added, but the
                                                        // page still counts in productMap.
                                                        if (page == 1) {
                                                            //Do not add the first 3, they are already loaded
                                                            if (results.size() > 3) {
                                                                for (int i = 3; i < results.size(); i++) {
                                                                    thisAdapter.add(results.get(i));
                                                                }
                                                            }
                                                        } else {
                                                            thisAdapter
                                                                    .addAll(results);
                                                        }
                                                        // Storing the page moves the next computed page on
                                                        // by one; empty pages are never stored.
                                                        productMap.put(page,
                                                                results);
                                                        thisAdapter
                                                                .notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(RennozoException ex, java.lang.Long storeId) {
                                            // Forgetting the page lets a later scroll request it
                                            // again.
                                            ViewHolder.this.requestedSections
                                                    .remove(page);
                                            loading = false;
                                        }

                                    }, EMSStoreWithProductsAdapter.this
                            );
                }
            }
        }

        /**
         * Binds a shop to this row: logo, name, product strip, shop click handlers, favorite
         * button and finally the scroll listener. The strip keeps its items and paging state when
         * favoriting is true, or when a convertView is given, the previously bound shop had the
         * same store id and the strip is not empty. Otherwise it is refilled from the shop's own
         * products and paging starts over.
         */
        public void setData(final EMSShopWithProducts shop, View convertView, boolean favoriting) {
            RennozoLog.d(TAG, "setData ", "azcall shop = " + shop.getName());

            // Read before mShop is replaced, so it holds the store id of the shop this row showed
            // before.
            Long priorId = mShop.getStoreId();
            mShop = shop;
            // Clearing this here matters because a response for the row's previous shop returns
            // without resetting it.
            loading = false;

            // The old logo is cleared first so a recycled row does not show another shop's logo
            // while the new one loads.
            this.logo.setImageBitmap(null);
            if (shop.getLogoUrl() != null && !shop.getLogoUrl().isEmpty()) {
                final EMSShop shopThis = shop;
                // set logo based on calculated logo size
                final ImageView logoImage = this.logo;
                // The logo inset size is measured once from the first laid-out logo view and then
                // shared; until it exists, loading waits for layout.
                if (EMSViewManager.getLogoInsetSizer() == null) {
                    logoImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View view, int left, int top,
                                                   int right, int bottom, int oldLeft, int oldTop,
                                                   int oldRight, int oldBottom) {
                            // Removed first so the listener runs once per bind even if more layout
                            // passes follow.
                            logoImage.removeOnLayoutChangeListener(this);

                            // Another row may have measured it in the meantime; only the first
                            // measurement is kept.
                            if (EMSViewManager.getLogoInsetSizer() == null) {
                                EMSViewManager.setLogoInsetSizer(right - left, bottom - top);
                            }

                            imageLoader
                                    .displayImage(
                                            EMSViewManager
                                                    .getLogoInsetSizer()
                                                    .qualifyUrl(
                                                            shopThis.getLogoUrl()),
                                            logoImage, logoOptions);

                        }
                    });
                } else {

                    imageLoader
                            .displayImage(
                                    EMSViewManager.getLogoInsetSizer()
                                            .qualifyUrl(shopThis.getLogoUrl()),
                                    logoImage, logoOptions);
                }
            }
            this.shopName.setText(shop.getName());
            this.productsContainer.setVisibility(View.VISIBLE);
            this.adapterOnVacationTextView.setVisibility(View.GONE);
            this.adapterNoProductsTextView.setVisibility(View.GONE);

            // A new id per bind ties callbacks queued by showLoginDialog to this bind and not to
            // an earlier shop shown in the same row.
            this.callbackUuid = UUID.randomUUID();
            this.adapter.callbackUuid = callbackUuid;
            this.adapter.setItemsRefreshListener(mItemsRefreshListener);

            RennozoLog.d(TAG, "setData ", "azcall - setting products = " + shop.getName());
            // A shop with no products shows the no-products message and skips the strip and paging
            // setup.
            if (this.mShop.getProducts().size() == 0) {
                DisplayItemView(this, DisplayTypeEnum.NoProducts);

            } else {
                DisplayItemView(this, DisplayTypeEnum.Indicator);

                // Stays null when setData is called without a row view, as from the no-argument
                // setData; then only favoriting can select the keep branch.
                Long currentShopId = null;
                if (convertView != null) {
                    ViewHolder currentHolder = (ViewHolder) convertView.getTag();
                    currentShopId = currentHolder.mShop.getId();
                }
                // And binds tighter than or, so favoriting alone keeps the strip. A holder created
                // in getView has the same shop before and after but an empty strip, so its first
                // bind takes the reset branch.
                if (currentShopId != null && priorId.equals(this.mShop.getStoreId()) && adapter.getCount() != 0 || favoriting) {
                    adapter.notifyDataSetChanged();
                } else {
                    RennozoLog.d(TAG, "setOnScrollListener ", "azcall - setData - setting maxPageFetched page = 0" + shop.getName());
                    // Resetting the max page, the requested pages and the page map together lets
                    // paging start again at page 1 for the new contents.
                    adapter.maxPageFetched = 0;
                    this.requestedSections.clear();
                    this.productMap.clear();
                    adapter.clear();
                    adapter.addAll(mShop.getProducts());
                    adapter.notifyDataSetChanged();

                    RennozoLog.d(TAG, "setOnScrollListener ", "azcall - setData - setSelectionFromOffset = " + shop.getName());
                    // A recycled row would otherwise keep the scroll offset of the shop it showed
                    // before.
                    this.productsContainer.setSelectionFromOffset(0, 0);

                }
                // The loading indicator shown above is replaced by the strip within the same call,
                // so both branches end with the products showing.
                DisplayItemView(this, DisplayTypeEnum.Products);
            }

            // Handlers are set only when a shop listener was registered before binding; a listener
            // set later reaches only rows bound after it.
            if (shopClickListener != null) {
                this.shopName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shopClickListener.onShopClick(ViewHolder.this.shopName,
                                shop);
                    }
                });
                this.logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shopClickListener.onShopClick(ViewHolder.this.logo,
                                shop);
                    }
                });
            }

            // setup favorite - favorite is always refreshed, so reset every time
            this.favorite.setSelected(false);
            // If the store manager has no favorites yet, or they hold no store list, the exception
            // is swallowed and the button stays unselected; a favorites fetch in Initialize
            // redraws the list once they arrive.
            try {
                for (Long faveProduct : mStoreManager.getFavorites().getStores()) {
                    if (faveProduct.equals(shop.getId())) {
                        this.favorite.setSelected(true);
                        break;
                    }
                }
            } catch (NullPointerException e) {
            }
            // A tap asks for the opposite of the button's current state: with no login a dialog
            // offers the login screen, otherwise the change goes straight to setStoreFavorite.
            this.favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCurrentStoreId = shop.getId();
                    // A selected button means the store is a favorite now, so the tap asks to
                    // remove it, and the other way round.
                    mFavoriteFlag = v.isSelected() == true ? false : true;
                    mCurrentView = v;

                    if ((mActivity.getEMPApplication().getStoreManager().getLogin() == null)) {
                        // ask user to go to login screen
                        AlertDialogFragment dialog = AlertDialogFragment
                                .newInstance(R.string.dialog_login_required_title,
                                        R.string.dialog_login_required_message,
                                        R.string.dialog_positive,
                                        R.string.dialog_negative);
                        // The dialog cannot be dismissed by back or an outside tap, only by one of
                        // its two buttons.
                        dialog.setCancelable(false);
                        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // Reads the adapter-level id and flag when the button is pressed,
                                // not when the dialog opened, so a favorite tap in another row in
                                // between changes what is sent.
                                showLoginDialog(new EMPFavoriteInfo(
                                        mCurrentStoreId,
                                        mFavoriteFlag, EMSFavoriteType.STORE,
                                        null));
                            }

                        });
                        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // dismiss and do nothing
                            }

                        });
                        dialog.show(mActivity.getSupportFragmentManager(),
                                "dialog");
                    } else {
                        setStoreFavorite(new EMPFavoriteInfo(
                                mCurrentStoreId,
                                mFavoriteFlag, EMSFavoriteType.STORE,
                                null));
                    }

                }
            });

            // Posted so the scroll listener is attached after the container has processed this
            // bind. setScrollListener also resets page, and productMap unless pages are kept.
            productsContainer.post(new Runnable() {
                @Override
                public void run() {
                    ViewHolder.this.setScrollListener();
                }
            });
        }

    }

    /**
     * Row states applied by DisplayItemView: the product strip, a running loading animation, the
     * vacation message or the no-products message.
     */
    public enum DisplayTypeEnum {
        Products, Indicator, Vacation, NoProducts
    }

    /**
     * Puts a shop row into one display state by setting the visibility of the strip, the indicator
     * and both messages together, so no earlier state is left over.
     */
    private void DisplayItemView(ViewHolder holder, DisplayTypeEnum displayType) {
        switch (displayType) {
            case Products:
                holder.loadingIndicator.setImageDrawable(null);
                holder.loadingIndicator.setVisibility(View.GONE);
                holder.productsContainer.setVisibility(View.VISIBLE);
                holder.adapterOnVacationTextView.setVisibility(View.GONE);
                holder.adapterNoProductsTextView.setVisibility(View.GONE);
                break;

            case Vacation:
                holder.loadingIndicator.setImageDrawable(null);
                holder.loadingIndicator.setVisibility(View.GONE);
                // The strip is made invisible rather than gone, so it keeps its place in the row
                // layout.
                holder.productsContainer.setVisibility(View.INVISIBLE);
                holder.adapterOnVacationTextView.setVisibility(View.VISIBLE);
                holder.adapterNoProductsTextView.setVisibility(View.GONE);
                break;

            case NoProducts:
                holder.loadingIndicator.setImageDrawable(null);
                holder.loadingIndicator.setVisibility(View.GONE);
                holder.productsContainer.setVisibility(View.INVISIBLE);
                holder.adapterOnVacationTextView.setVisibility(View.GONE);
                holder.adapterNoProductsTextView.setVisibility(View.VISIBLE);
                break;

            case Indicator:
                holder.loadingIndicator.setVisibility(View.VISIBLE);
                // The drawable is set before the cast below, which expects it to be an
                // AnimationDrawable in order to start it.
                holder.loadingIndicator.setImageDrawable(EMPApplication.getInstance().getResources().getDrawable(R.drawable.loading_indicator_transparent));
                ((AnimationDrawable) holder.loadingIndicator.getDrawable()).start();
                holder.productsContainer.setVisibility(View.INVISIBLE);
                holder.adapterOnVacationTextView.setVisibility(View.GONE);
                holder.adapterNoProductsTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Tag object for a footer row, holding its animated loading image.
     */
    private class IndicatorViewHolder {
        public ImageView indicatorImageView;
        public int page;

        public IndicatorViewHolder(ImageView indicatorImageView) {
            super();
            this.indicatorImageView = indicatorImageView;
        }

    }

    /**
     * May be null; strip taps are then ignored.
     */
    private OnProductClickListener productClickListener;

    /**
     * Takes the category only for its id; no category means null, so product requests are not
     * limited to one category.
     */
    public EMSStoreWithProductsAdapter(Context context,
                                       List<EMSShopWithProducts> objects, String searchTerm, EMSCategory category,
                                       OnProductClickListener productClickListener) {
        super(context, 0, objects);
        mSearchTerm = searchTerm;
        mCategoryId = category != null ? category.getId(): null;
        this.productClickListener = productClickListener;
        Initialize(context, objects);
    }

    public interface OnShopClickListener {
        public void onShopClick(View view, EMSShop item);
    }

    /**
     * Two layouts are used, shop rows and footer indicator rows, so recycled views are only handed
     * back to rows of the same type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A shop with a null id or an id below 1 marks a footer row; getView reads the page of that
     * footer from the negated id.
     */
    @Override
    public int getItemViewType(int position) {
        EMSShopWithProducts shop = getItem(position);
        if (shop.getId() != null && shop.getId() >= 1)
            return VIEW_TYPE_STORE;
        else
            return VIEW_TYPE_INDICATOR;
    }


    /**
     * Shop rows get apiData built if needed, a holder bound to the shop, a vacation state for
     * inactive shops and a share handler. Footer rows show a running loading animation while their
     * page is above maxPageFetched, and an empty view otherwise.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        IndicatorViewHolder indicatorViewHolder = null;
        ViewHolder viewHolder = null;
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_STORE:

                // Built from the search, category and sort in effect at the first shop row bound
                // after setSort, setCategory or setDefaultValues.
                if (apiData == null) {
                    apiData = new HoldApiData(mSearchTerm, mCategoryId,
                            PRODUCTS_PAGE_SIZE, mSort);
                }

                // A new row gets a holder that starts bound to this shop; setData below then fills
                // it, and because its strip is empty it loads the shop's products from scratch.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.item_shop_products, parent, false);

                    // create ViewHolder and insert into tag (for reuse)
                    viewHolder = new ViewHolder(convertView, getItem(position));
                    convertView.setTag(viewHolder);

                } else {
                    // get view from tag
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Update views and widgets
                viewHolder.setData(getItem(position), convertView, false);

                // Without a retail manager the row keeps its normal bind but gets no vacation
                // state and no share handler.
                if (EMPApplication.getInstance().getRetailManager() == null) {
                    break;
                }

                // Applied after setData, so the vacation message replaces whatever state setData
                // left for an inactive shop.
                if (!viewHolder.mShop.isShopActive()) {
                    DisplayItemView(viewHolder, DisplayTypeEnum.Vacation);
                }

                viewHolder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The list may have shrunk since this row was bound, so the position is
                        // checked again before the shop is read.
                        if (position < getCount()) {
                            EMSShopWithProducts shop = getItem(position);
                            // Full shop details are fetched before sharing; the context is cast to
                            // an Activity, and a failed fetch shares nothing.
                            EMPApplication.getInstance().getRetailManager().shopDetail(shop.getId(), new EMSRetailManager.Listener<EMSShop>() {
                                @Override
                                public void onSuccess(EMSShop results) {
                                    EMPShareHelper.shareShop((Activity) getContext(), results);
                                }

                                @Override
                                public void onFailure(RennozoException ex) {
                                    // Do nothing when onFailure is called
                                }
                            }, getContext());
                        }
                    }
                });
                break;
            case VIEW_TYPE_INDICATOR:

                RennozoLog.d(TAG, "getView ", "bzcall - ");
                RennozoLog.d(TAG, "getView ", "bzcall - ");
                RennozoLog.d(TAG, "getView ", "bzcall - VIEW_TYPE_INDICATOR ");
                RennozoLog.d(TAG, "getView ", "bzcall - maxPageFetched = " + this.maxPageFetched);
                RennozoLog.d(TAG, "getView ", "bzcall - page from control = " + (-getItem(position).getId()));
                RennozoLog.d(TAG, "getView ", "bzcall - ");

                // Footer ids are negative page numbers: an id of -3 gives page 3, which shows the
                // indicator while maxPageFetched is below 3, as it is from the start at -1.
                long controlPage = -getItem(position).getId();

                if (controlPage > this.maxPageFetched) {
                    // The footer's holder is tagged on its image view, not on the row, so a
                    // recycled row without a tag of its own is inflated again.
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = ((LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.item_shop_footer, parent, false);
                        ImageView iView = (ImageView) convertView
                                .findViewById(R.id.shop_footer_loading_indicator);
                        indicatorViewHolder = new IndicatorViewHolder(iView);
                        iView.setTag(indicatorViewHolder);
                    } else {
                        RennozoLog.d(TAG, "getView ", "bzcall - showing indicator" );
                        indicatorViewHolder = (IndicatorViewHolder) convertView
                                .getTag();
                    }
                    AnimationDrawable animation = (AnimationDrawable) indicatorViewHolder.indicatorImageView
                            .getDrawable();
                    animation.start();
                } else {
                    RennozoLog.d(TAG, "getView ", "bzcall - clearing indicator" );
                    // A fresh blank view takes the place of a footer whose page has been fetched.
                    convertView = new View(getContext());
                }
                break;
        }
        return convertView;
    }

    /**
     * Only raises the value: with 4 stored, a call with 2 leaves 4, and a call with 5 stores 5.
     */
    public void setMaxPageFetched(int maxPageFetched) {
        this.maxPageFetched = Math.max(maxPageFetched, this.maxPageFetched);
    }

    /**
     * Page size passed with every product request, and stored in apiData.
     */
    public static final int PRODUCTS_PAGE_SIZE = 12;

    public void setShopClickListener(OnShopClickListener shopClickListener) {
        this.shopClickListener =shopClickListener;
    }

    /**
     * Highest page known as fetched for footer rows; -1 means none, so any footer for page 0 or
     * above shows its indicator.
     */
    public int maxPageFetched = -1;

    /**
     * Sets the default sort, the image loader and logo options, the managers and the activity used
     * for favorites; the context must be an EMPBaseActivity or the cast fails.
     */
    private void Initialize(Context context, List<EMSShopWithProducts> shops) {

        if (this.mSort == null) {
            mSort = EMSSort.EMSSortMostRelevant;
        }

        imageLoader = EMPApplication.getInstance().getImageLoader();
        // Logos are drawn in a circle with a 1-unit border in the app's black, cached in memory
        // and on disk, and decoded as RGB_565.
        logoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(getContext().getResources().getColor(R.color.emp_black), 1))
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        mStoreManager = EMPApplication.getInstance().getStoreManager();
        mFavoritesManager = EMPApplication.getInstance().getFavoritesManager();
        mActivity = (EMPBaseActivity) context;

        // When signed in but favorites are not loaded yet, they are fetched once, and the list is
        // redrawn on success so favorite buttons pick them up.
        if (EMPApplication.getInstance().getStoreManager().getLogin() != null
                && EMPApplication.getInstance().getStoreManager().getFavorites() == null) {
            mFavoritesManager.fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>() {
                @Override
                public void onSuccess(EMSFavorites result, String tag, int maxAge) {
                    notifyDataSetChanged();
                }

                @Override
                public void onNotModified() {
                }

                @Override
                public void onFailure(RennozoException ex) {
                }
            });
        }
    }

    /**
     * Replaces search, category and sort in one call; apiData is cleared, so the next shop row
     * bound rebuilds it from these values.
     */
    public void setDefaultValues(String searchTerm, EMSCategory category, EMSSort sort) {
        mSearchTerm = searchTerm;
        mCategoryId = category == null? null : category.getId();
        mSort = sort;
        apiData = null;
    }

    /**
     * Posts a store favorite change for the store and flag saved by the last favorite tap. The
     * button is selected at once and set again on success, and listeners get a shop favorites
     * event; a failure is only logged, and the button keeps the state set before the request.
     */
    public void setStoreFavorite(final EMPFavoriteInfo favoriteInfo) {
        // Nothing is sent before any favorite tap, without favorite info, or when the info's id is
        // below 1.
        if (mCurrentView == null || favoriteInfo == null || favoriteInfo.getId() < 1) {
            return;
        }
        // The store id is copied for the success callback, which logs the id it was sent with even
        // if another tap has replaced the adapter's value.
        final long currShopId = mCurrentStoreId;
        mCurrentView.setSelected(mFavoriteFlag);

        mFavoritesManager.postFavorite(EMSFavoriteType.STORE,
                mCurrentStoreId, mFavoriteFlag,
                new EMSHttpManager.Listener<EMSFavorites>() {
                    @Override
                    public void onSuccess(EMSFavorites result, String tag,
                                          int maxAge) {
                        if (currShopId != 0) {
                            EMPApplication
                                    .getInstance()
                                    .getTracker()
                                    .logEventWithObjectsAndKeys(getContext(),
                                            "Favorites: Toggle",
                                            "Set Favorite", currShopId + "");
                        }
                        // Reads the adapter-level view and flag when the response arrives, so a
                        // later tap in another row makes this call update that row's button.
                        mCurrentView.setSelected(mFavoriteFlag);
                        EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.shop));
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        Helper.logException(TAG,
                                "favoriteItem", "onFailure", ex);
                    }
                });
    }

    /**
     * Only affects product requests made after the next shop row bind rebuilds apiData; rows
     * already showing products keep them.
     */
    public void setSort(EMSSort sort) {
        mSort = sort;
        apiData = null;
    }

    /**
     * A null category clears the category filter; apiData is rebuilt at the next shop row bind.
     */
    public void setCategory(EMSCategory category) {
        mCategoryId = category == null? null : category.getId();
        apiData = null;
    }

}
