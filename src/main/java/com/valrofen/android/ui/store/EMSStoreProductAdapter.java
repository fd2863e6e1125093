/*
 * Shows shops as list rows, each holding a horizontally scrolling strip of that shop's products,
 * plus a footer row for any shop whose id is null; the footer spins a loading image while
 * currentPage is above maxPageFetched. getView recycles store rows through a ViewHolder that owns
 * the row's product sub-adapter, a map of loaded pages and a set of requested page numbers.
 * Binding a row to a different shop calls refreshProducts, which fetches page 1, and scrolling
 * near the strip's end fetches later pages. The search term, category id and sort are shared by
 * every row and read when each request starts. A row's favorite star either asks the user to log
 * in or calls setStoreFavorite, which acts on mCurrentStoreId, mFavoriteFlag and mCurrentView as
 * set by the last star click.
 */
package com.valrofen.android.ui.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
 * Adapter for shops/products in store screens
 */
public class EMSStoreProductAdapter extends ArrayAdapter<EMSShop>{
    /**
     * Request code passed to startActivityForResult when showLoginDialog opens the login screen.
     */
    public static final int REQUEST_CODE = 777;
    public static final int STORE_FAVORITE_REQUEST_CODE = 777;
    /**
     * Page size sent with every product request of a row; the product pages are numbered from 1.
     */
    public static final int PRODUCTS_PAGE_SIZE = 12;
    /**
     * Row types returned by getItemViewType: a shop with a null id becomes the loading footer, and
     * every other shop becomes a store row.
     */
    private static final int VIEW_TYPE_STORE = 0;
    private static final int VIEW_TYPE_INDICATOR = 1;
    private EMSStoreManager mStoreManager;
    private EMSFavoritesManager mFavoritesManager;
    /**
     * These three public fields are written by a row's star click and read later by
     * setStoreFavorite, so the login path and the logged-in path both act on the last shop
     * clicked.
     */
    public long mCurrentStoreId;
    public boolean mFavoriteFlag;
    public View mCurrentView;
    private String TAG = EMSStoreProductAdapter.class.getSimpleName();
    private ImageLoader imageLoader;
    private DisplayImageOptions logoOptions;
    private OnProductClickListener productClickListener;
    private OnShopClickListener shopClickListener;
    private String mSearchTerm = null;
    private boolean storeDetail; //Is the store detail page active
    private Long mCategoryId = null;
    private EMSSort mSort;
    private EMPBaseActivity mActivity;
    /**
     * The same list given to the ArrayAdapter constructor, so removeShopById changes the adapter's
     * contents directly and then only has to notify.
     */
    private List <EMSShop> mShops;
    /**
     * Starts at -1 and only grows through setMaxPageFetched; getView shows the footer while
     * currentPage is greater than this, e.g. currentPage 0 against -1 shows it, and after
     * setMaxPageFetched(0) it hides.
     */
    private int maxPageFetched = -1;
    /**
     * Set true just before a store favorite is posted, and cleared on success or when postFavorite
     * returns false.
     */
    private boolean settingFavorite;
    private boolean indicatorOn;
    private int currentPage = 0;
    private ImageView mCurrentLoadingIndicator;
    /**
     * Passed as the last argument of the product request made by cachePage; the other two product
     * requests pass the adapter itself.
     */
    private Object fetchProductsKey = new Object();
    private boolean sortByName;
    /**
     * When true, a successful store favorite post removes that shop from the list instead of only
     * updating its star.
     */
    private boolean removeFavoriteOnly;

    //Constructor
    public EMSStoreProductAdapter(Context context, List<EMSShop> shops) {
        super(context, 0,shops);
        // The search term, category and sort stay null here, and Initialize then sets the sort to
        // most relevant.
        Initialize(context,shops);
    }

    //Constructor
    public EMSStoreProductAdapter(Context context, List<EMSShop> shops,String forceSearchTerm,
                                  EMSCategory forceCategory,EMSSort forceSort,OnProductClickListener clickListener) {
        super(context, 0,shops);
        mSearchTerm = forceSearchTerm;
        // A null category leaves the category id null, which is what every product request then
        // receives.
        mCategoryId = forceCategory == null ? null : forceCategory.getId();
        mSort = forceSort;
        productClickListener = clickListener;
        // Initialize runs after the forced values are stored, so it keeps a non-null forced sort
        // and replaces only a null one.
        Initialize(context, shops);
    }

    //Constructor
    public EMSStoreProductAdapter(Context context, List<EMSShop> shops,String forceSearchTerm,
                                  EMSCategory forceCategory,OnProductClickListener clickListener) {
        super(context, 0,shops);
        mSearchTerm = forceSearchTerm;
        mCategoryId = forceCategory == null ? null : forceCategory.getId();
        productClickListener = clickListener;
        // No sort is given here, so Initialize sets mSort to EMSSortMostRelevant.
        Initialize(context, shops);
    }

    public boolean isIndicatorOn() {
        return indicatorOn;
    }

    //Set the indicator
    public void setIndicatorOn(boolean indicatorOnSet) {
        indicatorOn = indicatorOnSet;
        // Redraws the list so getView can re-evaluate its rows.
        notifyDataSetChanged();
    }

    //Set the page tracker (remove the end indicator)
    public void setCurrentPage(int pageNo) {
        // getView compares this with maxPageFetched to decide whether the footer row shows the
        // loading image or an empty view.
        currentPage = pageNo;
    }

    //Stop requesting pages when all the pages have been retrieved
    public void setMaxPageFetched(int maxFetched) {
        // Math.max keeps the value from going down: with 3 stored, a call with 2 leaves 3.
        maxPageFetched = Math.max(maxFetched,maxPageFetched);
    }

    public boolean isRemoveFavoriteOnly() {
        return removeFavoriteOnly;
    }

    public void setRemoveFavoriteOnly(boolean removeFavoriteOnly) {
        this.removeFavoriteOnly = removeFavoriteOnly;
    }

    public boolean isStoreDetail() {
        return storeDetail;
    }

    public void setStoreDetail(boolean storeDetail) {
        this.storeDetail = storeDetail;
    }

    public boolean isSortByName() {
        return sortByName;
    }

    public void setSortByName(boolean sortByName) {
        this.sortByName = sortByName;
    }

    //Sets the default settings back to the adapter
    public void setDefaultValues(String defaultSearchTerm, EMSCategory defaultCategory,
                                 EMSSort defaultSort) {
        // New values reach cachePage and loadInitialSearchResults at once, because they read these
        // fields when they run. Scroll-triggered pages keep using the values captured in
        // HoldApiData until the row is bound again.
        mSearchTerm = defaultSearchTerm;
        mCategoryId = defaultCategory == null ? null : defaultCategory.getId();
        mSort = defaultSort;
    }

    /**
     * Most common initialization steps.
     */
    private void Initialize(Context context, List<EMSShop> shops) {
        // The sort default must be applied before any row builds its HoldApiData, which copies
        // mSort.
        if (mSort == null) {
            mSort = EMSSort.EMSSortMostRelevant;
        }
        mShops = shops;
        imageLoader = EMPApplication.getInstance().getImageLoader();
        // Logos are cached in memory and on disk and drawn through CircleBitmapDisplayer with the
        // black color resource.
        logoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(getContext().getResources().
                        getColor(R.color.emp_black), 1))
                .build();
        mStoreManager = EMPApplication.getInstance().getStoreManager();
        mFavoritesManager = EMPApplication.getInstance().getFavoritesManager();
        // The context must be an EMPBaseActivity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (EMPBaseActivity) context;
        // Favorites are fetched only when a user is logged in and none are loaded yet, so stars
        // drawn before the fetch finishes may be unselected. On success the list redraws so
        // setData can mark favorite shops; failure and not-modified results change nothing.
        if ((EMPApplication.getInstance().getStoreManager().getLogin() != null)
                && (EMPApplication.getInstance().getStoreManager().getFavorites() == null)) {
            mFavoritesManager.fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>() {
                @Override
                public void onSuccess(EMSFavorites results, String cacheState, int age) {
                    notifyDataSetChanged();
                }

                @Override
                public void onNotModified() {

                }

                @Override
                public void onFailure(RennozoException exception) {

                }
            });
        }
    }

    /**
     * Snapshot of the request parameters for one row's scroll-triggered pages. Only page is
     * changed afterwards, by the scroll listener before each loadMoreProducts, and
     * requestedSections is the holder's own set, not a copy.
     */
    public class HoldApiData {
        public EMSShop shop;
        public String searchTerm;
        public Long categoryId;
        public int page;
        public int pageSize;
        public EMSSort sort;
        public Set<Integer> requestedSections;
        public EMPProductAdapter adapter;

        public HoldApiData(EMSShop shopVal, String searchTermVal, Long categoryIdVal,
                           int pageVal, int pageSizeVal, EMSSort sortVal, Set<Integer> sections,
                           EMPProductAdapter adapter) {
            shop = shopVal;
            searchTerm = searchTermVal;
            categoryId = categoryIdVal;
            page = pageVal;
            pageSize = pageSizeVal;
            sort = sortVal;
            requestedSections = sections;
            this.adapter = adapter;
        }
    }

    /**
     * Item View types
     */
    @Override
    public int getViewTypeCount() {
        // Two types matching the view-type constants, so the list keeps store rows and footer rows
        // in separate recycling pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A shop whose id is null is the footer placeholder; getId on any other item must be
        // non-null.
        EMSShop thisItem = getItem(position);
        return (thisItem.getId() == null) ? VIEW_TYPE_INDICATOR : VIEW_TYPE_STORE;
    }

    /**
     * States that DisplayItemView can show for a row; Products, Vacation, NoProducts and Indicator
     * are handled there.
     */
    public enum DisplayTypeEnum {
        Products, Indicator, Vacation, NoProducts
    }

    /**
     * Get the view for an item
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        // For store rows, sameShop is true only when a recycled holder's shop id equals the new
        // item's store id, and then the product strip is not fetched again.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_STORE:
                final Long currentShopId = getItem(position).getStoreId();
                boolean sameShop = false;
                ViewHolder viewHolder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.item_shop_products, parent, false);
                    // A new holder already has this item's shop, so sameShop stays false and the
                    // strip is fetched below.
                    viewHolder = new ViewHolder(rowView, getItem(position));
                    rowView.setTag(viewHolder);
                } else {
                    rowView = convertView;
                    viewHolder = (ViewHolder) rowView.getTag();
                    sameShop = (viewHolder.mShop != null
                            && viewHolder.mShop.getId().equals(getItem(position).getStoreId()));
                }
                // Rebinds the holder to this shop, resets the visible state, gives it a fresh
                // callback UUID and rebuilds its scroll listener.
                viewHolder.setData(getItem(position));

                // Without a retail manager, no products are fetched and the share button gets no
                // listener.
                if (EMPApplication.getInstance().getRetailManager() != null) {
                    // An inactive shop shows the vacation message instead of products; an active
                    // one refetches only when the row changed shop.
                    if (viewHolder.mShop.isShopActive()) {
                        if (!sameShop) {
                            viewHolder.refreshProducts(rowView);
                        }
                    } else {
                        DisplayItemView(viewHolder,DisplayTypeEnum.Vacation);
                    }

                    // The final position is captured here, and by the time of the click the list
                    // may have shrunk, for example through removeShopById, so the click re-reads
                    // the position first.
                    viewHolder.share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check that the original position is in the same place, then make call to get full shop info.
                            if (position < getCount()) {
                                EMSShop shop = getItem(position);
                                EMPApplication.getInstance().
                                        getRetailManager().shopDetail(shop.getId(), new EMSRetailManager.Listener<EMSShop>() {
                                    @Override
                                    public void onSuccess(EMSShop results) {
                                        // The detailed shop from shopDetail is what gets shared,
                                        // and the context is assumed to be an Activity; a failed
                                        // lookup shares nothing.
                                        EMPShareHelper.shareShop((Activity)
                                                getContext(), results);
                                    }

                                    @Override
                                    public void onFailure(RennozoException exception) {
                                    }
                                }, getContext());
                            }
                        }
                    });
                }
                break;
            case VIEW_TYPE_INDICATOR:
                IndicatorViewHolder indViewHolder;
                // The footer spins only while pages are still expected: with currentPage 2 and
                // maxPageFetched 1 it shows, while with both at 2 an empty plain View takes its
                // place.
                if (currentPage > maxPageFetched) {
                    // A recycled footer is reused only when the row view carries a tag; otherwise
                    // a new footer is inflated and its holder is tagged onto the image view.
                    if (convertView != null && convertView.getTag() != null) {
                        rowView = convertView;
                        indViewHolder = (IndicatorViewHolder) rowView.getTag();
                    }
                    else {
                        LayoutInflater inflater = (LayoutInflater) getContext().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.item_shop_footer, parent, false);
                        ImageView iView = (ImageView)rowView.findViewById(R.id.shop_footer_loading_indicator);
                        indViewHolder = new IndicatorViewHolder(iView);
                        iView.setTag(indViewHolder);
                    }

                    // The footer image's drawable must be an AnimationDrawable, or this cast
                    // fails.
                    AnimationDrawable loadingAnimation =
                            (AnimationDrawable) indViewHolder.indicatorImageView.getDrawable();
                    loadingAnimation.start();
                } else {
                    rowView = new View(getContext());
                }
                break;
            default:
                // Reached only for a view type other than the two returned by getItemViewType.
                rowView = convertView;
        }

        return rowView;
    }

    /**
     * Puts a row into one of four states, leaving exactly one of the loading image, the product
     * strip, the vacation text and the no-products text shown. The strip becomes INVISIBLE rather
     * than GONE, so it keeps its space in the row.
     */
    private void DisplayItemView(ViewHolder holder, DisplayTypeEnum displayType) {
        switch (displayType) {
            case Products:
                // Clearing the drawable drops the loading animation whenever the row leaves the
                // loading state.
                holder.loadingIndicator.setImageDrawable(null);
                holder.loadingIndicator.setVisibility(View.GONE);
                holder.productsContainer.setVisibility(View.VISIBLE);
                holder.adapterOnVacationTextView.setVisibility(View.GONE);
                holder.adapterNoProductsTextView.setVisibility(View.GONE);
                break;
            case Vacation:
                holder.loadingIndicator.setImageDrawable(null);
                holder.loadingIndicator.setVisibility(View.GONE);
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
                // A fresh loading drawable is set each time, and it must be an animation list for
                // the cast and start below to work.
                holder.loadingIndicator.setImageDrawable(EMPApplication.getInstance().getResources().getDrawable(R.drawable.loading_indicator_transparent));
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) holder.loadingIndicator.getDrawable();
                frameAnimation.start();
                holder.productsContainer.setVisibility(View.INVISIBLE);
                holder.adapterOnVacationTextView.setVisibility(View.GONE);
                holder.adapterNoProductsTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * General viewHolder to store references to elements within a row and set data
     */
    private class ViewHolder {
        private EMSShop mShop;
        /**
         * Regenerated on every setData, given to the product adapter, and used as the key when the
         * refresh listener is queued with the activity before login.
         */
        private UUID callbackUuid;
        /**
         * Page number to products for pages added to the strip; its size is what the scroll
         * listener treats as the count of loaded pages.
         */
        private Map<Integer,List<EMSProduct>> productMap = new HashMap<Integer,List<EMSProduct>>();
        /**
         * Page numbers already asked for, so repeated scroll events do not fetch a page twice;
         * failures remove the number so the page can be asked for again.
         */
        private Set <Integer> requestedSections = new HashSet<Integer>();
        /**
         * Weak, so pending requests do not keep the row view alive; each callback first checks
         * that the view still exists and still shows the same shop.
         */
        private WeakReference<View> convertViewHold;
        public ImageView logo;
        public TextView shopName;
        public TwoWayView productsContainer;
        public TextView adapterOnVacationTextView;
        public TextView adapterNoProductsTextView;
        public ImageView loadingIndicator;
        public View favorite;
        public View share;
        public EMPProductAdapter adapter;
        private EMPItemsRefreshListener mItemsRefreshListener;

        public ViewHolder(View view, EMSShop shopData) {
            convertViewHold = new WeakReference<View>(view);
            mShop = shopData;
            logo = (ImageView) view.findViewById(R.id.itemShopProductsLogo);
            shopName = (TextView) view.findViewById(R.id.itemShopProductsShopName);
            productsContainer = (TwoWayView) view.findViewById(R.id.itemShopProductsContainer);
            adapterOnVacationTextView = (TextView)view.findViewById(R.id.adapterOnVacationMessage);
            adapterNoProductsTextView = (TextView)view.findViewById(R.id.adapterNoProductsMessage);
            loadingIndicator = (ImageView)view.findViewById(R.id.shopProductsLoadingIndicator);
            favorite = view.findViewById(R.id.itemShopBtnFavorite);
            share = view.findViewById(R.id.shopBtnShare);
            // The product strip starts empty and gets products only through the page loads below;
            // the shop name is hidden in its items because the row already shows it.
            adapter = new EMPProductAdapter(getContext(), new ArrayList<EMSProduct>(), 13);
            adapter.storeProductAdapterChild = true;
            adapter.setItemWidth((int)view.
                    getResources().getDimension(R.dimen.item_product_width));
            adapter.setHideShopName(true); // Hide the shop name in the product.
            productsContainer.setAdapter(adapter);
            // Forwards the tapped product, looked up at pos in the strip's adapter, to the
            // adapter-wide product click listener if one is set.
            productsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> lView, View view, int pos, long id) {
                    if (productClickListener != null) {
                        productClickListener.onProductClick(view, adapter.getItem(pos));
                    }
                }
            });

            //Attach a scroll listener to the product container
            setScrollListener();

            //Set the multiple favorite listener
            mItemsRefreshListener = new EMPItemsRefreshListener(new EMPItemsRefreshListener.OnItemsRefreshListener() {
                @Override
                public void onItemsRefresh(Long productId, boolean favoriteFlag) {
                    setProductFavorite(productId, favoriteFlag);
                }
            });
        }

        /**
         * Builds a new HoldApiData from the current shop and the adapter-wide search settings,
         * with page 0, and replaces any earlier scroll listener. Each bind therefore pages with
         * the settings in force at that bind.
         */
        public void setScrollListener() {
            final EMSStoreProductAdapter.HoldApiData apiData = new EMSStoreProductAdapter.HoldApiData(mShop, mSearchTerm,
                    mCategoryId, 0, PRODUCTS_PAGE_SIZE, mSort, requestedSections, adapter);
            productsContainer.setOnScrollListener(new TwoWayView.OnScrollListener() {
                public int lastVisibleItem = 0;

                @Override
                public void onScrollStateChanged(TwoWayView view,
                                                 int scrollState) {
                }

                @Override
                public void onScroll(TwoWayView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    lastVisibleItem = firstVisibleItem ;
                    // Paging starts only after a page is stored. With 12 items and items 0 to 7
                    // visible, 12 - 8 = 4 is below 6, so page productMap.size() + 1, here 2, is
                    // requested; loadMoreProducts ignores repeats of an already requested page.
                    int page = productMap.size();
                    if (page > 0) {
                        if ((totalItemCount - (firstVisibleItem + visibleItemCount)) < 6) {
                            apiData.page = productMap.size() + 1;
                            loadMoreProducts(apiData);
                        }
                    }
                }
            });
        }

        /**
         * Posts a product favorite change. On success it logs the toggle when the id is non-null,
         * rebinds the row through setData, which refetches the strip, and posts an event so that
         * other listeners can update; a failure is only logged.
         */
        public void setProductFavorite(final Long productId, final boolean favoriteFlag) {
            EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT, productId,
                    favoriteFlag, new EMSHttpManager.Listener<EMSFavorites>() {
                        @Override
                        public void onSuccess(EMSFavorites results, String cacheState, int age) {
                            // Log the event.
                            if (productId != null) {
                                EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(getContext(), "Favorites: Toggle", "Set Favorite", productId.toString());
                            }
                            setData();
                            EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.product));
                        }

                        @Override
                        public void onNotModified() {

                        }

                        @Override
                        public void onFailure(RennozoException exception) {
                            Helper.logException(TAG, "favoriteItem", "onFailure", exception);
                        }
                    });
        }

        /**
         * Before the login screen opens, the refresh listener is queued with the activity under
         * this binding's UUID, wrapped in a WeakReference, so the activity can act on it after
         * login without holding the holder strongly.
         */
        private void showLoginDialog(EMPFavoriteInfo favoriteInfo) {
            EMPApplication.getInstance().getTracker().logEvent(getContext(), "Favorites: Login Required Alert Appeared");
            if (mItemsRefreshListener != null) {
                mActivity.enqueueCallback(callbackUuid, new WeakReference<>(mItemsRefreshListener));
            }
            mActivity.startActivityForResult(EMPLoginActivity.getIntent(EMPApplication.getInstance().getApplicationContext(), favoriteInfo), REQUEST_CODE);
        }

        //Set the data with locally stored information
        public void setData() {
            // Rebinds the stored shop and refetches its products, but only while the row view is
            // still reachable; with no shop it does nothing.
            if (mShop != null) {
                setData(mShop);
                if (convertViewHold != null && convertViewHold.get() != null) {
                    refreshProducts(convertViewHold.get());
                }
            }
        }

    /*
     * Fetch a page of products, then continue with the matching load step
     */
        private void cachePage(final int page,String searchWord, final EMSStoreProductAdapter.HoldApiData apiData) {
            // On success, and only if the row still shows the same shop, page 1 continues to
            // loadInitialSearchResults and any other page to loadMoreProductResults. Both make
            // their own request, and that second response is the one added to the strip, so
            // apiData may be null only for page 1.
            if (convertViewHold != null && convertViewHold.get() != null) {
                final Long shopId = mShop.getId();
                final View currentConvertView = convertViewHold.get();

                if (currentConvertView != null) {
                    EMPApplication.getInstance().getRetailManager().
                            products(mCategoryId, mShop.getStoreId(), searchWord, mSort, page, PRODUCTS_PAGE_SIZE,
                            new EMSRetailManager.ListenerWithIdentifier<List<EMSProduct>, Long>() {
                                @Override
                                public void onSuccess(List<EMSProduct> results, Long storeId) {
                                    if (currentConvertView != null) {
                                        // The tag is this row's holder, whose mShop changes when
                                        // the row is rebound, so comparing ids detects a row that
                                        // now shows another shop.
                                        ViewHolder currentHolder = (ViewHolder) currentConvertView.getTag();
                                        Long currentShopId = currentHolder.mShop.getId();
                                        if (currentShopId.equals(shopId)) {
                                            if (page == 1) {
                                                loadInitialSearchResults();
                                            }
                                            else {
                                                loadMoreProductResults(apiData);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(RennozoException exception, Long storeIdentifier) {
                                    // The page can be asked for again; a first page says so.
                                    requestedSections.remove(page);
                                    // A failed first page leaves the row showing the no-products
                                    // message.
                                    if (page == 1) DisplayItemView(ViewHolder.this, DisplayTypeEnum.NoProducts);
                                    EMPApplication.getInstance().handleException(exception);
                                }
                            },
                            fetchProductsKey);
                }
            }
        }

        //Populates with a loading indicator and sets up the adapter
        public void refreshProducts(View convertView) {
            // forget previously requested pages
            requestedSections.clear();

            // Inactive shops show the vacation message. Otherwise the strip and page map are
            // emptied, and a single null entry stands in as the loading item before page 1 is
            // requested; with the map empty, the scroll listener asks for nothing until page 1 is
            // stored.
            if (adapter != null) {
                if (!mShop.isShopActive()) {
                    DisplayItemView(this,DisplayTypeEnum.Vacation);
                } else {
                    adapter.clear();
                    productMap.clear();
                    adapter.add(null);
                    adapter.notifyDataSetChanged();
                    cachePage(1, mSearchTerm, null);
                }
            }
        }

        //Kick off the actual search
        private void loadInitialSearchResults() {
            // Needs the retail manager and a live row view; otherwise the row stays with its null
            // loading entry.
            if (EMPApplication.getInstance().getRetailManager() != null
                    && convertViewHold != null && convertViewHold.get() != null) {
                final ViewHolder thisHolder = this;
                final Long shopId = mShop.getId();
                final View currentConvertView = convertViewHold.get();
                if (currentConvertView != null) {
                    adapter.maxPageFetched = 0;
                    // The row shows the loading image until the page-1 response arrives.
                    DisplayItemView(this,DisplayTypeEnum.Indicator);

                    EMPApplication.getInstance().getRetailManager().
                            products(mCategoryId, mShop.getStoreId(), mSearchTerm,
                                    mSort, 1, PRODUCTS_PAGE_SIZE,
                                    new EMSRetailManager.ListenerWithIdentifier<List<EMSProduct>, Long>() {
                                        @Override
                                        public void onSuccess(List<EMSProduct> results, Long storeId) {
                                            if (currentConvertView != null) {
                                                ViewHolder currentHolder = (ViewHolder) currentConvertView.getTag();
                                                Long currentShopId = currentHolder.mShop.getId();
                                                if (currentShopId.equals(shopId)) {
                                                    // The loading entry gives way to the products.
                                                    adapter.remove(null);
                                                    // An empty first page shows the no-products message
                                                    // and records no page, so productMap stays empty and
                                                    // scrolling never asks for page 2.
                                                    if (results.size() == 0) {
                                                        DisplayItemView(thisHolder, DisplayTypeEnum.NoProducts);
                                                    } else {
                                                        DisplayItemView(thisHolder, DisplayTypeEnum.Products);
                                                        // Page 1 is recorded before its products are added,
                                                        // so the scroll listener can compute the next page
                                                        // as 2.
                                                        requestedSections.add(1);
                                                        productMap.put(1,results);
                                                        adapter.maxPageFetched = 1;
                                                        adapter.addAll(results);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(RennozoException exception, Long storeIdentifier) {
                                            // A failed first page shows no products and frees page
                                            // 1 to be requested again.
                                            DisplayItemView(thisHolder, DisplayTypeEnum.NoProducts);
                                            requestedSections.remove(1);
                                        }
                                    },
                                    EMSStoreProductAdapter.this);
                }
            }
        }

        //Load more products for a specific page
        protected void loadMoreProducts(HoldApiData apiData) {

            // Marks the page as requested first, so a burst of scroll events for the same page
            // starts only one request.
            if (!requestedSections.contains(apiData.page)) {
                requestedSections.add(apiData.page);
                if (apiData.shop != null) {
                    // A null entry at the end of the strip stands for the loading item until the
                    // page's response removes it.
                    adapter.add(null);
                    adapter.notifyDataSetChanged();

                    if (EMPApplication.getInstance().getRetailManager() != null) {
                        cachePage(apiData.page, mSearchTerm, apiData);
                    }
                }
            }
        }

        //Kick off a paginated search request (when more products needed)
        private void loadMoreProductResults(final HoldApiData apiData) {
            // Unlike the first-page load, this request uses the category, shop, search term and
            // sort captured in apiData when the row was last bound.
            if (convertViewHold != null && convertViewHold.get() != null) {
                final Long shopId = mShop.getId();
                final View currentConvertView = convertViewHold.get();
                if (currentConvertView != null) {
                    final EMPProductAdapter thisAdapter = apiData.adapter;
                    EMPApplication.getInstance().getRetailManager().
                            products(apiData.categoryId, apiData.shop.getStoreId(), apiData.searchTerm,
                                    apiData.sort, apiData.page, PRODUCTS_PAGE_SIZE,
                                    new EMSRetailManager.ListenerWithIdentifier<List<EMSProduct>,Long>() {
                                        @Override
                                        public void onSuccess(List<EMSProduct> results, Long storeId) {
                                            if (currentConvertView != null) {
                                                ViewHolder currentHolder = (ViewHolder)
                                                        currentConvertView.getTag();
                                                Long currentShopId = currentHolder.mShop.getId();
                                                // Products are added only if the row still shows the
                                                // shop the request was made for.
                                                if (currentShopId.equals(shopId)) {
                                                    // The loading entry gives way to the products.
                                                    thisAdapter.remove(null);
                                                    // Save the page number to the adapter.
                                                    adapter.maxPageFetched = apiData.page;
                                                    // An empty page leaves productMap the same size. The
                                                    // next scroll then computes the same page number,
                                                    // which is already requested, so paging stops: with
                                                    // 2 pages stored and page 3 empty, every later
                                                    // trigger asks for page 3 and is ignored.
                                                    if(results == null || results.size() == 0)
                                                        return;
                                                    // Save the section to the product map
                                                    productMap.put(apiData.page,results);
                                                    thisAdapter.addAll(results);
                                                    thisAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(RennozoException exception, Long storeIdentifier) {
                                            // A failed page is removed from the requested set, so
                                            // the next scroll near the end asks for it again.
                                            requestedSections.remove(apiData.page);
                                        }
                                    },
                                    EMSStoreProductAdapter.this);
                }
            }
        }

        //Set the rest of the data
        public void setData(final EMSShop shop) {
            // The holder's shop is replaced first, so the pending callbacks that compare shop ids
            // see the new binding.
            mShop = shop;
            //Remove the old image before it is loaded/loading
            logo.setImageBitmap(null);
            //Set the logo
            if (shop.getLogoUrl() != null && !shop.getLogoUrl().isEmpty()) {
                final EMSShop shopThis = shop;
                final ImageView logoImage = logo;
                // The logo size helper is shared through EMSViewManager. If it is not set yet, the
                // logo waits for its first layout, records its measured width and height once, and
                // then loads; the listener removes itself, so it runs only once.
                if (EMSViewManager.getLogoInsetSizer() == null) {
                    logoImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left,int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            logoImage.removeOnLayoutChangeListener(this);
                            if (EMSViewManager.getLogoInsetSizer() == null) {
                                // Checked again because another row may have recorded the size
                                // between adding this listener and its layout.
                                EMSViewManager.setLogoInsetSizer(right - left, bottom - top);
                            }
                            imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().
                                    qualifyUrl(shopThis.getLogoUrl()), logoImage, logoOptions);
                        }
                    });
                }
                else {
                    imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().
                            qualifyUrl(shopThis.getLogoUrl()), logoImage, logoOptions);
                }
            }

            shopName.setText(shop.getName());

            //Set the shop and logo click listener for sorting
            if (shopClickListener != null) {
                // These shop click listeners are attached only if a shop click listener is set
                // when the row is bound; a listener set later reaches a row at its next bind.
                shopName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shopClickListener.onShopClick(shopName, shop);
                    }
                });

                logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shopClickListener.onShopClick(logo, shop);
                    }
                });
            }

            // A recycled row may have been left in the vacation or no-products state, so it is
            // reset to show the strip before its products load.
            productsContainer.setVisibility(View.VISIBLE);
            adapterOnVacationTextView.setVisibility(View.GONE);
            adapterNoProductsTextView.setVisibility(View.GONE);

            //Set the product thumbnails if needed
            callbackUuid = UUID.randomUUID();
            // The fresh UUID and the refresh listener are shared with the product adapter, so
            // product favorites set from this strip map back to this binding.
            adapter.callbackUuid = callbackUuid;
            adapter.setItemsRefreshListener(mItemsRefreshListener);
            adapter.notifyDataSetChanged();
            adapter.maxPageFetched = 0;


            // The scroll listener is rebuilt so its HoldApiData refers to the new shop and the
            // current search settings.
            setScrollListener();

            favorite.setSelected(false);
            // The star is selected only if this shop's id is among the favorite store ids. A
            // NullPointerException, for example from favorites not yet fetched, is swallowed and
            // leaves the star unselected.
            try {
                for (Long faveProduct : mStoreManager.getFavorites().getStores()) {
                    if (faveProduct.equals(shop.getId())) {
                        favorite.setSelected(true);
                        break;
                    }
                }
            } catch (NullPointerException e) {
            }

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The star click records the shop, the inverse of the star's current state as
                    // the target, and the clicked view, for setStoreFavorite to use.
                    mCurrentStoreId = shop.getId();
                    mFavoriteFlag = !v.isSelected();
                    mCurrentView = v;

                    // If the user is not logged in, prompt the user.
                    if (mActivity.getEMPApplication().getStoreManager().getLogin() == null) {
                        // Logged-out users get a dialog that cannot be dismissed by cancelling.
                        // Its positive button opens login with the pending store favorite, and its
                        // negative button does nothing.
                        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                                R.string.dialog_login_required_title,
                                R.string.dialog_login_required_message,
                                R.string.dialog_positive,
                                R.string.dialog_negative);
                        dialog.setCancelable(false);
                        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showLoginDialog(new EMPFavoriteInfo(mCurrentStoreId, mFavoriteFlag, EMSFavoriteType.STORE, null));
                            }
                        });
                        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // User clicked "cancel" button.  Do nothing.
                            }
                        });
                        dialog.show(mActivity.getSupportFragmentManager(), "dialog");
                    } else {
                        // The user is logged in, set the favorite without further user interaction.
                        setStoreFavorite(new EMPFavoriteInfo(mCurrentStoreId, mFavoriteFlag, EMSFavoriteType.STORE, null));
                    }
                }
            });
        }
    }

    /**
     * Holds the footer's loading image so a recycled footer can restart its animation.
     */
    private class IndicatorViewHolder {
        public ImageView indicatorImageView;

        public IndicatorViewHolder(ImageView indicatorViewIn) {
            indicatorImageView = indicatorViewIn;
        }
    }

    /**
     * Removes the first shop whose id equals shopId and redraws; with no match the list is left as
     * it is.
     */
    private void removeShopById(Long shopId) {
        EMSShop result = null;
        for (EMSShop shop: mShops) {
            if (shop.getId().equals(shopId)) {
                result = shop;
                break;
            }
        }

        if (result != null) {
            mShops.remove(result);
            notifyDataSetChanged();
        }
    }

    /* Set favorite methods */

    public void setStoreFavorite(EMPFavoriteInfo favoriteInfo) {
        // Runs only with a clicked star view and an info id of at least 1, e.g. id 0 does nothing.
        // The request uses mCurrentStoreId and mFavoriteFlag rather than the info's own values.
        if (mCurrentView != null && favoriteInfo != null && favoriteInfo.getId() >= 1) {
            // The shop id is copied here so a later star click cannot change which shop this
            // callback logs or removes, while mCurrentView and mFavoriteFlag are read again when
            // the response arrives.
            final long currShopId = mCurrentStoreId;

            settingFavorite = true;
            // The star changes at once, before the server answers, and a failure leaves it that
            // way.
            mCurrentView.setSelected(mFavoriteFlag);
            if (!mFavoritesManager.postFavorite(EMSFavoriteType.STORE, mCurrentStoreId, mFavoriteFlag, new EMSHttpManager.Listener<EMSFavorites>() {
                @Override
                public void onSuccess(EMSFavorites results, String cacheState, int age) {
                    // Log the event unless there is no shop id.
                    if (isRemoveFavoriteOnly()) {
                        if (currShopId != 0) {
                            EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(
                                    getContext(), "Favorites: Toggle", "Remove Favorite", Long.toString(currShopId));
                        }
                        removeShopById(currShopId);
                        notifyDataSetChanged();
                        EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.shop));
                    } else {
                        if (currShopId != 0) {
                            EMPApplication.getInstance().getTracker().logEventWithObjectsAndKeys(
                                    getContext(), "Favorites: Toggle", "Set Favorite", Long.toString(currShopId));
                        }
                        mCurrentView.setSelected(mFavoriteFlag);
                        EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.shop));
                    }
                    settingFavorite = false;
                }

                @Override
                public void onNotModified() {

                }

                @Override
                public void onFailure(RennozoException exception) {
                    Helper.logException(TAG, "favoriteItem", "onFailure", exception);
                }
            })) {
                // When postFavorite returns false, the in-progress flag is cleared at once.
                settingFavorite = false;
            }
        }
    }

    public void setProductClickListener(OnProductClickListener listener) {
        productClickListener = listener;
    }

    public void setShopClickListener(OnShopClickListener listener) {
        // Applies to rows at their next bind, since setData reads it when attaching the shop and
        // logo click listeners.
        shopClickListener = listener;
    }

    //Interface for a click listener
    public interface OnProductClickListener {
        /**
         * Called with the tapped strip item view and the product at that position.
         */
        public void onProductClick(View view, EMSProduct oProduct);
    }

    public interface OnShopClickListener {
        /**
         * Called with the shop name or logo view that was tapped and the shop bound to that row.
         */
        public void onShopClick(View view, EMSShop oShop);
    }

    public void setSort(EMSSort paramSort) {
        // Reaches first-page requests at once, and scroll-triggered pages once a row is rebound
        // and its HoldApiData is rebuilt.
        mSort = paramSort;
    }

    public void setCategory(EMSCategory paramCategory) {
        // A null category clears the filter, and the id is read again by the next first-page
        // request of any row.
        mCategoryId = (paramCategory == null) ? null : paramCategory.getId();
    }
}
