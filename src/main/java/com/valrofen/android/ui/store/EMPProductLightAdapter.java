/*
 * Feeds a list or two-way view with product cells, binding each product's name, price, shop and
 * favorite state, and shows an animated loading indicator in place of null entries that lie beyond
 * the last fetched page. Product images load through Glide once EMSViewManager holds a shared
 * sizer; until then the first cell to be laid out creates that sizer from its own image size. A
 * tap on a favorite button stores the product id, the wanted flag and the tapped view in public
 * fields. It then either asks the user to log in and launches the login activity, or calls
 * setProductFavorite, which posts the change and on success updates the button or drops the item,
 * posts an EventBus event and refreshes the adapter. Owners set maxPageFetched, callbackUuid and
 * the mode flags directly.
 */
package com.valrofen.android.ui.store;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSProductLight;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.widgets.EMSProductCellView;
import com.valrofen.android.ui.widgets.ProductItemImageView;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import org.lucasr.twowayview.TwoWayView;


/**
 * The same list instance is handed to ArrayAdapter and kept in items, so removing from items also
 * changes what getCount and getItem report.
 */
public class EMPProductLightAdapter extends ArrayAdapter<EMSProductLight> {


    private static final String TAG = EMPProductLightAdapter.class.getSimpleName();
    /**
     * Fetched once from the application singleton when the class loads and shared by every adapter
     * instance.
     */
    private static final EMSStoreManager mStoreManager = EMPApplication.getInstance().getStoreManager();
    private static final ImageLoader imageLoader = EMPApplication.getInstance().getImageLoader();
    private static final EMSFavoritesManager mFavoritesManager = EMPApplication.getInstance().getFavoritesManager();
    private Context context;
    private List<EMSProductLight> items;
    private int itemSpacing;
    private EMPBaseActivity mActivity;
    private DisplayImageOptions options;
    /**
     * While false, getCount reports zero, so the view shows no rows whatever the list holds.
     */
    private boolean productsVisible=true;
    private boolean hideShopName=false;
    /**
     * Zero leaves the inflated width alone; a positive value is written into TwoWayView layout
     * params when a cell is inflated.
     */
    private int itemWidth=0;
    /**
     * Request code passed to startActivityForResult when the login screen is opened from a
     * favorite tap.
     */
    public static final int PRODUCT_FAVORITE_REQUEST_CODE = 888;
    private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int VIEW_TYPE_INDICATOR = 1;
    /**
     * Starts at -1; the loading indicator is drawn only for positions whose page number is greater
     * than this.
     */
    public int maxPageFetched=-1;
    /**
     * Set only by the three-argument constructor; the indicator branch divides positions by it to
     * get a page number.
     */
    private int mPageSize;
    /**
     * The id, wanted state and tapped view of the most recent favorite tap, read later by
     * setProductFavorite and by the login dialog.
     */
    public long mCurrentProductId;
    public boolean mFavoriteFlag;
    public View mCurrentView;
    public EMSBaseFragment mFragment;
    /**
     * Key under which the refresh listener is queued on the activity; it is also carried in the
     * EMPFavoriteInfo sent to login.
     */
    public UUID callbackUuid;
    /**
     * Picks the event type posted after a favorite change: shop when true, product otherwise.
     */
    public boolean storeProductAdapterChild = false;
    /**
     * When true, a successful favorite post removes the product from the list instead of toggling
     * its button.
     */
    public boolean removeFavoriteOnly=false;
    private EMPItemsRefreshListener itemsRefreshListener;

    public EMPProductLightAdapter(EMSBaseFragment fragment, List<EMSProductLight> items) {
        super(fragment.getActivity(), 0, items);
        this.context = fragment.getActivity();
        this.mFragment = fragment;
        setupAdapter(context, items);
    }

    public EMPProductLightAdapter(EMSBaseFragment fragment, List<EMSProductLight> items, int pageSize) {
        super(fragment.getActivity(), 0, items);
        this.context = fragment.getActivity();
        this.mFragment = fragment;
        setupAdapter(context, items);
        mPageSize=pageSize;
    }
    /**
     * The listener is only used when a logged-out user chooses to log in, where it is queued on
     * the activity before login starts.
     */
    public void setItemsRefreshListener(EMPItemsRefreshListener itemsRefreshListener) {

        this.itemsRefreshListener = itemsRefreshListener;
    }
    /**
     * The fragment's activity must be an EMPBaseActivity, because the context is cast to it here
     * and later used for dialogs and login.
     */
    private void setupAdapter(Context context, List<EMSProductLight> items) {
        this.items = items;
        this.context = context;
        this.itemSpacing = (int) context.getResources().getDimension(R.dimen.product_detail_spacing);
        this.mActivity = (EMPBaseActivity) context;
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    @Override
    public int getCount() {
        // Hiding products drops every row, including loading indicators.
        if (!productsVisible) {
            return 0;
        } else {
            return super.getCount();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep recycled product cells and indicator views in separate pools, so a
        // product cell is never handed back for an indicator slot.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list marks a slot for the page-loading indicator.
        EMSProductLight itemMaybe = getItem(position);
        if (itemMaybe == null) {
            return VIEW_TYPE_INDICATOR;
        }
        return VIEW_TYPE_PRODUCT;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // May be null; the view type check below routes null items to the indicator branch.
        final EMSProductLight item = items.get(position);
        float t0 = System.nanoTime();

        if (getItemViewType(position) == VIEW_TYPE_PRODUCT) {

            final EMPProductLightViewHolder viewHolder;
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RennozoLog.d(TAG, "getView ", "fxcall - before product inflation: ");
                convertView = vi.inflate(R.layout.item_product_grid, parent, false);

                // Height is derived from the screen width and height; the extra shop-name height
                // is added only when the shop line is shown, and -1 asks for full width.
                if (convertView.getLayoutParams() instanceof AbsListView.LayoutParams) {
                    float itemHeight = EMSProductCellView.getHeight(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels);
                    if (!hideShopName) {
                        itemHeight += EMSProductCellView.getShopNameDifference();
                        }
                    AbsListView.LayoutParams baseParams = new AbsListView.LayoutParams(-1, Math.round(itemHeight));
                    convertView.setLayoutParams(baseParams);

                }

                viewHolder = new EMPProductLightViewHolder();

                // The cell view's child views are looked up once here and cached in the holder so
                // recycled views skip these lookups.
                viewHolder.productCellView = (EMSProductCellView) convertView.findViewById(R.id.favoriteBtn);

                // Copied only when the cell is inflated, so setHideShopName should be called
                // before rows are created.
                viewHolder.productCellView.mHideShop=hideShopName;

                viewHolder.product = item;

                viewHolder.productPrice = viewHolder.productCellView.getPriceTextView();

                viewHolder.productLabel = viewHolder.productCellView.getProductNameTextView();
                viewHolder.productImage = viewHolder.productCellView.getProductItemImageView();

                viewHolder.productButton = viewHolder.productCellView.getFavoriteImageView();

                viewHolder.storeLabel = viewHolder.productCellView.getShopTextView();

                convertView.setTag(viewHolder);
                // The width override and left padding of itemSpacing apply only when the parent is
                // a TwoWayView.
                if (itemWidth > 0) {
                    if (convertView.getLayoutParams() instanceof TwoWayView.LayoutParams) {
                        TwoWayView.LayoutParams params = (TwoWayView.LayoutParams) convertView.getLayoutParams();
                        params.width = itemWidth;
                        convertView.setPadding(itemSpacing, 0, 0, 0);

                    }
                }

            } else {
                viewHolder = (EMPProductLightViewHolder) convertView.getTag();
                // The holder's product is refreshed so a pending layout listener can tell that
                // this view now shows a different product.
                viewHolder.product = item;
            }
            // An item without a product id keeps its slot but is drawn invisible.
            if (item != null && item.getProductId() != null) {
                convertView.setVisibility(View.VISIBLE);
                viewHolder.productLabel.setText(item.getName() + " ");
                // Check if price is not null
                if (item.getFormattedPrice() != null) {
                    viewHolder.productPrice.setText(item.getFormattedPrice());
                } else {
                    viewHolder.productPrice.setText("");
                }
                if (!hideShopName) {
                    viewHolder.storeLabel.setText(item.getShopName());

                } else {
                    viewHolder.storeLabel.setVisibility(View.GONE);
                }
                // Cleared first because a recycled view may still show the previous product's
                // favorite state.
                viewHolder.productButton.setSelected(false);
                // check if already in favorite list
                if (EMPApplication.getInstance().isLoggedIn) {
                    try {
                        // Linear scan of the stored favorite ids; if the favorites or their list
                        // are absent, the exception is swallowed and the button stays unselected.
                        for (Long faveProduct : mStoreManager.getFavorites().getProducts()) {
                            if (faveProduct.equals(item.getProductId())) {
                                viewHolder.productButton.setSelected(true);
                                break;
                            }
                        }
                    } catch (java.lang.NullPointerException e) {
                        // nothing to do
                    }
                }
                // A fresh listener is set on each bind so it captures this position's item and
                // holder rather than the one the view was first built for.
                viewHolder.productButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        mCurrentProductId = item.getProductId();
                        // The wanted state is the opposite of the current one: a selected button
                        // means the tap removes the favorite.
                        mFavoriteFlag = !viewHolder.productButton.isSelected();
                        mCurrentView = v;
                        if (!EMPApplication.getInstance().isLoggedIn) {
                            // The dialog cannot be dismissed by back or outside taps; only the
                            // positive button leads to login, the negative one just closes it.
                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title, R.string.dialog_login_required_message, R.string.dialog_positive, R.string.dialog_negative);
                            dialog.setCancelable(false);
                            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showLoginDialog(new EMPFavoriteInfo(mCurrentProductId, mFavoriteFlag, EMSFavoriteType.PRODUCT,callbackUuid));
                                }
                            });
                            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // nothing just closes pop-up
                                }
                            });
                            dialog.show((mActivity).getSupportFragmentManager(), "dialog");
                        } else {
                            setProductFavorite();
                        }

                    }
                });
                ProductItemImageView iView = viewHolder.productImage;


                final EMSProductLight prod = item;
                // Without a sizer the image size is unknown, so loading waits until the image view
                // has been laid out.
                if (EMSViewManager.getProductSizer() == null) {
                    // we need to call the resize function inside of a listener.

                    final View currentConvertView = convertView;
                    final Long productId= item.getProductId();
                    iView.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            // The view may have been recycled before layout ran. For example, if
                            // it was bound to product 5 and then rebound to product 9, the
                            // listener for 5 sees 9 and does nothing, while the listener for 9
                            // loads the image.
                            EMPProductLightViewHolder currentTag =(EMPProductLightViewHolder) currentConvertView.getTag();
                            if(productId.equals(currentTag.product.getProductId())) {
                                // Checked again because another cell's layout may have created the
                                // sizer in the meantime; the first measured size wins.
                                if (EMSViewManager.getProductSizer() == null) {
                                    EMSViewManager.setProductSizer(right - left, bottom - top);
                                }
                                loadProductImage(prod, iView);
                                // Removes itself after one load so later relayouts do not trigger
                                // more image requests.
                                iView.removeOnLayoutChangeListener(this);
                            }
                        }
                    });

                } else {
                    loadProductImage(item, iView);
                }

            } else {
                convertView.setVisibility(View.INVISIBLE);
            }
        } else {
            // One-based page of this position: with a page size of 12, position 24 gives ceil(25 /
            // 12) = 3.
            int currentPage = (int)Math.ceil((float)(position+1)/mPageSize)  ;

            // The indicator appears only for pages not yet fetched and never at position 0; any
            // other null slot gets an empty plain View.
            if (currentPage> maxPageFetched && position!=0) {
                IndicatorViewHolder indicatorViewHolder;

                // A view without a tag is inflated again rather than reused.
                if (convertView == null || convertView.getTag() == null) {
                    RennozoLog.d(TAG, "getView ", "fxcall - before product indicator inflation: ");
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_shop_category_view, parent, false);
                    final ImageView iView = (ImageView) convertView.findViewById(R.id.shop_footer_null_indicator);

                    indicatorViewHolder = new IndicatorViewHolder(iView);
                    iView.setTag(indicatorViewHolder);


                } else {
                    indicatorViewHolder = (IndicatorViewHolder) convertView.getTag();
                }
                // The indicator's drawable must be an AnimationDrawable; it is restarted on every
                // bind.
                AnimationDrawable frameAnimation = (AnimationDrawable) indicatorViewHolder.indicatorImageView.getDrawable();
                frameAnimation.start();
            } else {
                convertView = new View(getContext());
            }

        }


        return convertView;
    }

    private void loadProductImage(EMSProductLight item, ProductItemImageView iView) {
        float t1 = System.nanoTime();
        if (item.getImageUrl() != null && item.getImageUrl() != null) {
            try {

                final String qualifiedUrl;

                // With no sizer the raw image URL is used; otherwise the sizer rewrites the URL
                // and caps the view's maximum width and height at the sizer's size.
                if (EMSViewManager.getProductSizer() == null) {
                    qualifiedUrl = item.getImageUrl();
                } else {
                    qualifiedUrl = EMSViewManager.getProductSizer().qualifyUrl(item.getImageUrl());
                    iView.setMaxWidth(EMSViewManager.getProductSizer().getWidth());
                    iView.setMaxHeight(EMSViewManager.getProductSizer().getHeight());
                }

                // A fixed bgcolor query parameter is appended to every request URL.
                String builtUrl = qualifiedUrl + "&bgcolor=ffffff";

                RennozoLog.w(TAG, "loadProductImage - Glide", "url = " + builtUrl);


                // Tying Glide to the fragment lets requests follow its lifecycle; the placeholder
                // shows until the image arrives, and the source image is cached on disk.
                Glide.with(mFragment)
                        .load(builtUrl)
                        .placeholder(R.drawable.loading_tr_01)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iView);



            } catch (IllegalArgumentException e) {
                // The same fallback bag image is used when the URL is rejected and when the item
                // has no image URL.
                iView.setImageDrawable(context.getResources().getDrawable(R.drawable.emp_bag));
            }
        } else {
            iView.setImageDrawable(context.getResources().getDrawable(R.drawable.emp_bag));
        }
    }


    /**
     * Removes only the first non-null entry whose id matches, then refreshes; with no match the
     * list and views are left as they are.
     */
    private void removeProductById(Long productId) {

        if (this == null || this.items == null) {
            return;
        }
        EMSProductLight resultItem = null;
        for (EMSProductLight productItem : this.items) {
            if (productItem != null && productItem.getProductId().equals(productId)) {
                resultItem = productItem;
                break;
            }
        }

        if (resultItem != null) {
            this.items.remove(resultItem);
            this.notifyDataSetChanged();
        }
    }


    public void setProductFavorite() {

        // Does nothing until a tap has recorded a view and an id of at least 1.
        if (!(mCurrentView!= null
                && mCurrentProductId>=1
        )
                ) {
            return;
        }
        // Copied into a local so the success callback removes the product that was posted, even if
        // a later tap changes mCurrentProductId first.
        final long currProdId= mCurrentProductId;

        // The returned boolean is not acted on; either branch leaves the state unchanged.
        if (mFavoritesManager.postFavorite(
                EMSFavoriteType.PRODUCT, mCurrentProductId, mFavoriteFlag,
                new EMSHttpManager.Listener<EMSFavorites>() {
                    @Override
                    public void onSuccess(final EMSFavorites result, String tag, int maxAge) {

                        // In removal mode the product leaves the list; otherwise the recorded
                        // view's selection is set to the posted flag.
                        if (removeFavoriteOnly) {
                            removeProductById(currProdId);
                        } else {

                            if (mCurrentView != null) {
                                mCurrentView.setSelected(mFavoriteFlag);
                            }
                        }
                        // Other screens learn of the change through this event, typed as shop or
                        // product according to storeProductAdapterChild.
                        EventBus.getDefault().post(new AdapterFavoritesChangedEvent(storeProductAdapterChild?AdapterFavoritesChangedEvent.FavoriteTypeEnum.shop:AdapterFavoritesChangedEvent.FavoriteTypeEnum.product));
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // On failure the error is only logged, so the button keeps its state from
                        // before the tap.
                        Helper.logException(TAG, "favoriteItem", "onFailure", ex);
                    }
                })) {
        } else {
            // Nothing to do
        }
    }

    /**
     * The refresh listener is queued under callbackUuid only when one was set, and only through a
     * weak reference, so the queue does not keep it alive.
     */
    private void showLoginDialog(EMPFavoriteInfo favoriteInfo) {
        if (itemsRefreshListener != null) {
            mActivity.enqueueCallback(callbackUuid, new WeakReference<EMPItemsRefreshListener>(itemsRefreshListener));
        }

        // The result returns to the activity under PRODUCT_FAVORITE_REQUEST_CODE, carrying the
        // favorite info built from the tap.
        mActivity.startActivityForResult(EMPLoginActivity.getIntent(EMPApplication.getInstance().getApplicationContext(),favoriteInfo),
                PRODUCT_FAVORITE_REQUEST_CODE);
    }


    /**
     * Read only when a cell is inflated, so it should be set before the view first asks for rows.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Read both at inflation, for the cell height and the cell's flag, and at each bind, for the
     * shop label.
     */
    public void setHideShopName(boolean hide) {
        this.hideShopName = hide;
    }

    /**
     * Holds the indicator image so its animation can be restarted when the view is reused.
     */
    private class IndicatorViewHolder {

        public ImageView indicatorImageView;
        public IndicatorViewHolder(ImageView imageView) {
            indicatorImageView = imageView;
        }
    }
}
