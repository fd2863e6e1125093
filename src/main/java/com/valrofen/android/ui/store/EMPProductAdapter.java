/*
 * Binds a list of products to grid cells, treating null entries as paging slots that show either
 * an animated loading indicator or an empty view. Images wait until the first product cell has
 * been laid out, which records a global image size through EMSViewManager that later cells reuse.
 * A tap on a cell's favorite area stores the product id, the wanted flag and the tapped view in
 * adapter fields. setProductFavorite then reads these fields to post the change when a login
 * exists. Without a login, a confirm dialog leads to the login activity, passing the same values
 * as an EMPFavoriteInfo.
 */
package com.valrofen.android.ui.store;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSPrice;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.ui.EMPGlobals;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.Helper;
import com.valrofen.android.ui.widgets.ProductItemImageView;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.lucasr.twowayview.TwoWayView;

public class EMPProductAdapter extends ArrayAdapter<EMSProduct> {

    private static final String TAG = EMPProductAdapter.class.getSimpleName();

    private DisplayImageOptions options;
    private EMPBaseActivity mActivity;
    /**
     * These three are read from the application singleton once, when the class is initialized, and
     * are shared by every adapter instance.
     */
    private static final EMSStoreManager mStoreManager = EMPApplication.getInstance().getStoreManager();
    private static final ImageLoader imageLoader = EMPApplication.getInstance().getImageLoader();
    private static final EMSFavoritesManager mFavoritesManager = EMPApplication.getInstance().getFavoritesManager();
    private Context context;
    private List<EMSProduct> items;
    private boolean productsVisible = true;
    private int itemSpacing;
    private boolean hideShopName = false;
    private int itemWidth = 0;
    private EMPItemsRefreshListener itemsRefreshListener;
    /**
     * Chooses between the shop and product event types that setProductFavorite posts after a
     * successful change.
     */
    public boolean storeProductAdapterChild;
    /**
     * When true, a successful favorite post removes the product from the list instead of updating
     * the tapped view's selection.
     */
    public boolean removeFavoriteOnly;
    public boolean mFavoriteFlag;
    /**
     * mCurrentProductId, mFavoriteFlag and mCurrentView are written by the favorite click listener
     * and read by setProductFavorite and the login dialog callback.
     */
    public long mCurrentProductId;
    public View mCurrentView;
    public UUID callbackUuid;
    public static final int PRODUCT_FAVORITE_REQUEST_CODE = 888;
    /**
     * Only the page-size constructor sets this; the indicator branch of getView divides by it.
     */
    private int mPageSize;
    private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int VIEW_TYPE_INDICATOR = 1;
    /**
     * Null slots on pages above this number show the loading indicator; at -1, no page counts as
     * fetched.
     */
    public int maxPageFetched = -1;

    public EMPProductAdapter(Context context, List<EMSProduct> items) {
        super(context, 0, items);
        setupAdapter(context, items);
    }

    public EMPProductAdapter(Context context, List<EMSProduct> items, int pageSize) {
        super(context, 0, items);
        setupAdapter(context, items);
        mPageSize = pageSize;
    }

    public EMPProductAdapter(Context context, List<EMSProduct> items, boolean hideShops) {
        super(context, 0, items);
        this.hideShopName = hideShops;
        setupAdapter(context, items);
    }

    public void setItemsRefreshListener(EMPItemsRefreshListener itemsRefreshListener) {
        this.itemsRefreshListener = itemsRefreshListener;
    }

    /**
     * The context must be an EMPBaseActivity, or the cast below throws ClassCastException. RGB_565
     * stores 2 bytes per pixel instead of 4, halving bitmap memory, and images are cached in
     * memory and on disk.
     */
    private void setupAdapter(Context context, List<EMSProduct> items){

        this.items   = items;
        this.context = context;

        itemSpacing = (int)context.getResources().getDimension(R.dimen.product_detail_spacing);

        mActivity = (EMPBaseActivity)context;

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        // With productsVisible false, the adapter reports no rows without clearing the backing
        // list.
        return productsVisible ? super.getCount() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep product cells and indicator cells in separate recycle pools, so a
        // recycled view always matches its branch in getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        EMSProduct product = getItem(position);
        // A null entry marks a slot for a page that has not been loaded yet.
        return product == null ? VIEW_TYPE_INDICATOR : VIEW_TYPE_PRODUCT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EMPProductViewHolder viewHolder;
        final EMSProduct item = items.get(position);

        int itemViewType = getItemViewType(position);
        if (itemViewType == VIEW_TYPE_PRODUCT) {
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_product_grid, parent, false);

                viewHolder = new EMPProductViewHolder();
                // The product is recorded only when the cell is inflated; the layout listener
                // below reads it back to detect recycling.
                viewHolder.product = item;
                viewHolder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
                viewHolder.productLabel = (TextView) convertView.findViewById(R.id.product_label);
                viewHolder.productImage = (ProductItemImageView) convertView.findViewById(R.id.product_image);
                viewHolder.productButton = (ImageView) convertView.findViewById(R.id.productBtnFavorite);
                viewHolder.productFavorite = (RelativeLayout) convertView.findViewById(R.id.favoriteHitArea);

                // 11.6dp is converted to pixels using the display density (at density 2.0 it
                // becomes 23.2 px) and shifts the price label down.
                float px = 11.6F;
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, EMPApplication.getInstance().getResources().getDisplayMetrics());
                viewHolder.productPrice.setTranslationY(px);

                viewHolder.storeLabel = (TextView) convertView.findViewById(R.id.store_name);

                convertView.setTag(viewHolder);
                // itemWidth is positive only after setItemWidth. The parent's layout params must
                // then be TwoWayView.LayoutParams, and the cell gets a fixed width plus left
                // padding of itemSpacing.
                if (itemWidth > 0) {
                    TwoWayView.LayoutParams layoutParams = (TwoWayView.LayoutParams) convertView.getLayoutParams();
                    layoutParams.width = itemWidth;
                    convertView.setPadding(itemSpacing, 0, 0, 0);
                }
            } else {
                viewHolder = (EMPProductViewHolder) convertView.getTag();
            }

            // Always true here, because the view type was chosen by the null check on the same
            // item.
            if (item != null) {
                viewHolder.productLabel.setText(item.getCleanName() + " ");

                EMSPrice price = item.getPrice();
                if (price != null) {
                    viewHolder.productPrice.setText(price.toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD));
                } else {
                    viewHolder.productPrice.setText("");
                }

                if (!hideShopName) {
                    // Locale.US keeps the uppercasing the same on every device, unaffected by
                    // locale-specific case rules.
                    viewHolder.storeLabel.setText(item.getStoreName().toUpperCase(Locale.US) + " ");
                } else {
                    viewHolder.storeLabel.setVisibility(View.GONE);
                }

                // Recycled cells keep their previous selection, so the button is cleared before
                // the favorites are checked.
                viewHolder.productButton.setSelected(false);
                if (mActivity.getEMPApplication().getStoreManager().getLogin() != null) {
                    viewHolder.productButton.setSelected(false);
                    try {
                        EMSFavorites userFavorites = mStoreManager.getFavorites();
                        // A null favorites object leaves prodIds null. The loop then throws
                        // NullPointerException, which is caught, so the button stays unselected.
                        List<Long> prodIds = userFavorites != null ? Arrays.asList(userFavorites.getProducts()) : null;
                        for (Long favoritesProductId : prodIds) {
                            // Long.equals compares values, so a match is found regardless of
                            // boxing identity.
                            if (favoritesProductId.equals(item.getProductId())) {
                                viewHolder.productButton.setSelected(true);
                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                    }
                }

                viewHolder.productFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        mCurrentProductId = item.getProductId();
                        ImageView btn = (ImageView) view.findViewById(R.id.productBtnFavorite);
                        // The wanted state is the inverse of what the button shows now: tapping a
                        // selected star asks to remove the favorite.
                        mFavoriteFlag = !btn.isSelected();
                        mCurrentView = view;

                        // Without a login, the user confirms first; the positive button sends the
                        // stored id and flag to the login activity through showLoginDialog.
                        if (mActivity.getEMPApplication().getStoreManager().getLogin() == null) {
                            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
                                    R.string.dialog_login_required_message,
                                    R.string.dialog_positive,
                                    R.string.dialog_negative);
                            dialog.setCancelable(false);
                            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showLoginDialog(new EMPFavoriteInfo(mCurrentProductId, mFavoriteFlag, EMSFavoriteType.PRODUCT, callbackUuid));
                                }
                            });
                            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                            dialog.show(mActivity.getSupportFragmentManager(), "dialog");
                        } else {
                            setProductFavorite();
                        }
                    }
                });
            }

            final ProductItemImageView iView = viewHolder.productImage;
            final EMSProduct prod = item;
            // No size is known until some product cell has been measured, so loading waits for
            // this image view's first layout.
            if (EMSViewManager.getProductSizer() == null) {
                final View currentConvertView = convertView;
                final Long productId = item.getProductId();

                iView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        //Make sure view hasn't been recycled. Otherwise don't bother showing image
                        EMPProductViewHolder innerViewHolder = (EMPProductViewHolder) currentConvertView.getTag();
                        // The holder read from the tag must still hold this product id; otherwise
                        // the cell has been reused and no image is loaded.
                        if (innerViewHolder.product.getProductId() == productId) {
                            if (EMSViewManager.getProductSizer() == null) {
                                // Only the first measured cell sets the size: a view laid out from
                                // left 0 to right 300 and top 0 to bottom 400 records 300 by 400.
                                EMSViewManager.setProductSizer(right - left, bottom - top);
                            }
                            loadProductImage(prod, iView);
                            // The listener removes itself so the image is requested once, not on
                            // every later layout.
                            v.removeOnLayoutChangeListener(this);
                        }
                    }
                });
            } else {
                loadProductImage(item, iView);
            }
        } else {
            // The 0-based position becomes a 1-based page number. With mPageSize 20, position 20
            // gives ceil(21 / 20) = page 2, and the indicator shows if maxPageFetched is below 2.
            // Position 0 never shows it.
            int currentPosition = position + 1;
            int currentPage = (int) Math.ceil((float) currentPosition / mPageSize);
            if (currentPage > maxPageFetched && position != 0) {
                IndicatorViewHolder indicatorViewHolder;
                // A view without a tag, such as the empty View produced below, is replaced by a
                // freshly inflated preloader.
                if (convertView == null || convertView.getTag() == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.item_product_preloader, parent, false);
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.productPreloaderImageView);
                    indicatorViewHolder = new IndicatorViewHolder(imageView);
                    imageView.setTag(indicatorViewHolder);
                } else {
                    indicatorViewHolder = (IndicatorViewHolder) convertView.getTag();
                }
                // The preloader image's drawable must be an AnimationDrawable; start() runs its
                // frame animation.
                AnimationDrawable loadingIndicator = (AnimationDrawable) indicatorViewHolder.indicatorImageView.getDrawable();
                loadingIndicator.start();
            } else {
                // Slots on pages already fetched, and position 0, get a blank view with no
                // content.
                convertView = new View(getContext());
            }
        }

        return convertView;
    }

    /**
     * Takes the default image's thumbnail URL. When a global size is known, it lets the sizer
     * qualify the URL and caps the view to that width and height. The loader shows a spinner while
     * loading and the placeholder on failure. A missing thumbnail or an IllegalArgumentException
     * also gives the placeholder.
     */
    private void loadProductImage(final EMSProduct product, ProductItemImageView imageView) {
        final ProductItemImageView sizedImage = imageView;
        if (product.getDefaultImage() != null && product.getDefaultImage().getThumbnailUrl() != null) {
            try {
                String url = null;
                if (EMSViewManager.getProductSizer() == null) {
                    url = product.getDefaultImage().getThumbnailUrl().toString();
                } else {
                    url = EMSViewManager.getProductSizer().qualifyUrl(product.getDefaultImage().getThumbnailUrl().toString());
                    imageView.setMaxWidth(EMSViewManager.getProductSizer().getWidth());
                    imageView.setMaxHeight(EMSViewManager.getProductSizer().getHeight());
                }
                RennozoLog.w(TAG, "loadProductImage", "width = " + sizedImage.getWidth());
                RennozoLog.w(TAG, "loadProductImage", "height = " + sizedImage.getHeight());
                imageLoader.displayImage(url, imageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Helper.createAndStartLoadingIndicator((ImageView) view, (int) EMPApplication.getInstance().getResources().getDimension(R.dimen.medium_tile_indicator_inset));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        imageLoader.displayImage("drawable://" + R.drawable.main_placeholder_xxlg, sizedImage);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

            } catch (IllegalArgumentException iae) {
                imageLoader.displayImage("drawable://" + R.drawable.main_placeholder_xxlg, imageView);
            }
        } else {
            imageLoader.displayImage("drawable://" + R.drawable.main_placeholder_xxlg, imageView);
        }
    }

    /**
     * Scans for the first non-null product whose id equals pId, removes it from the shared list
     * and refreshes the view; if nothing matches, nothing changes.
     */
    private void removeProductById(Long pId) {
        if (this == null || this.items == null) return;
        EMSProduct target = null;
        for (EMSProduct product : this.items) {
            if (product != null && product.getProductId().equals(pId)) {
                target = product;
                break;
            }
        }

        if (target != null) {
            this.items.remove(target);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Returns early unless a favorite tap has stored a view and a product id of at least 1. The id
     * is copied to a local so the async callback removes the product posted here, even if another
     * tap changes the field first. On success the product is either removed or the tapped hit area
     * is selected; selecting a ViewGroup also selects its children, including the favorite button.
     * An event is then posted and the list refreshed. Failures are only logged.
     */
    public void setProductFavorite() {

        if (this.mCurrentView == null) {
            return;
        }
        if (mCurrentProductId < 1) {
            return;
        }

        final long currProdId = mCurrentProductId;
        if (!mFavoritesManager.postFavorite(EMSFavoriteType.PRODUCT, mCurrentProductId, mFavoriteFlag, new EMSHttpManager.Listener<EMSFavorites>() {
            @Override
            public void onSuccess(final EMSFavorites result, final String tag, final int maxAge) {
                if (removeFavoriteOnly) {
                    removeProductById(currProdId);
                } else {
                    if (mCurrentView != null)
                        mCurrentView.setSelected(mFavoriteFlag);
                }

                EventBus.getDefault().post(new AdapterFavoritesChangedEvent(storeProductAdapterChild ? AdapterFavoritesChangedEvent.FavoriteTypeEnum.shop : AdapterFavoritesChangedEvent.FavoriteTypeEnum.product));
                EMPProductAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(final RennozoException ex) {
                com.valrofen.android.managers.utils.Helper.logException(TAG, "favoriteItem", "onFailure", ex);
            }
        })) {
        }
    }

    /**
     * The refresh listener is queued under callbackUuid through a WeakReference, so the activity's
     * queue does not keep it alive. The login activity then starts with the favorite info and
     * PRODUCT_FAVORITE_REQUEST_CODE.
     */
    private void showLoginDialog(EMPFavoriteInfo favoriteInfo) {
        if (itemsRefreshListener != null) {
            mActivity.enqueueCallback(callbackUuid, new WeakReference<>(itemsRefreshListener));
        }

        mActivity.startActivityForResult(EMPLoginActivity.getIntent(EMPApplication.getInstance().getApplicationContext(), favoriteInfo), PRODUCT_FAVORITE_REQUEST_CODE);
    }

    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    public void setHideShopName(boolean hideShopName) {
        this.hideShopName = hideShopName;
    }

    /**
     * Keeps the preloader image view so its animation can be restarted when the indicator view is
     * recycled.
     */
    private class IndicatorViewHolder {

        public ImageView indicatorImageView;

        public IndicatorViewHolder(ImageView indicatorImageView) {
            this.indicatorImageView = indicatorImageView;
        }
    }
}
