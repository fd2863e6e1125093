/*
 * Binds a list of row items to a two-column product grid, and shows a loading footer for rows that
 * carry no primary product. getView inflates each product row as a GridLayout holding two product
 * frames. loadProduct fills each frame with name, price, store, favorite state and an image whose
 * requested size comes from a shared product sizer, which is measured from the first image laid
 * out. A heart tap stores the product id, the wanted flag and the view in public fields;
 * setProductFavorite then posts the change and, on success, updates the view and broadcasts
 * events, while logged-out users are sent to login first. A footer row animates only while its
 * page is beyond the highest page fetched, a value that setMaxPageFetched raises.
 */
package com.valrofen.android.ui.store;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.events.FavoriteChangedEvent;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSPrice;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.ui.EMPGlobals;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.Helper;
import com.valrofen.android.ui.widgets.EllipsizingTextView;
import com.valrofen.android.ui.widgets.ProductItemImageView;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Each list item is one grid row: its primary and secondary products fill the left and right
 * columns, and an item with no primary product is a footer row. The context passed in must be an
 * EMPBaseActivity, since setupAdapter casts it.
 */
public class EMPProductGridAdapter extends ArrayAdapter<EMPProductListItemBase> {
	private static final String TAG = EMPProductGridAdapter.class.getSimpleName();
	
	/**
	 * Used to check login, show the login-required dialog and start the login activity.
	 */
	private EMPBaseActivity mActivity;
	private EMSFavoritesManager mFavoritesManager;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
    /**
     * Screen width in pixels; halfWidth is the width each column gets, so 1080 gives 540.
     */
    private int width;
    private int halfWidth;
    
	/**
	 * These three fields hold the last heart tap. setProductFavorite and the login dialog's
	 * positive button both read them, so they must be set together before either runs.
	 */
	public Long mCurrentProductId;
	public boolean mFavoriteFlag;
	public View mCurrentView;
	
	private boolean storeProductAdapterChild;
	
	/**
	 * Row types from getItemViewType; there must be as many as getViewTypeCount reports, so the
	 * list recycles product rows and footer rows separately.
	 */
	private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int VIEW_TYPE_INDICATOR = 1;
    /**
     * While false, getCount reports zero rows, so the list shows nothing without clearing its
     * items.
     */
    private boolean productsVisible = true;

    private EMPItemsRefreshListener itemsRefreshListener;

    /**
     * Key under which showLoginDialog queues the refresh listener with the activity; it is also
     * carried in the favorite info sent to login.
     */
    private UUID callbackUuid;

    /**
     * Number of items per page, used to work out which page a footer position belongs to
     */
    private int mPageSize;


	/**
	 * Only this constructor sets mPageSize. With the other one it stays 0, and the footer page in
	 * getView becomes Integer.MAX_VALUE (the float division gives infinity), so that footer always
	 * animates.
	 */
	public EMPProductGridAdapter(Context context, List<EMPProductListItemBase> items, int pageSize){
	    super(context, 0, items);
	    this.setupAdapter(context, items);
	    mPageSize = pageSize;
	}
	
	/**
	 * The assignment comes after the field initializers have run, so the false default at the
	 * field's declaration does not overwrite it.
	 */
	public EMPProductGridAdapter(Context context, List<EMPProductListItemBase> items, boolean hideShops){
	    super(context, 0, items);
	    this.hideShopName = hideShops;
		this.setupAdapter(context, items);
	}

    public EMPItemsRefreshListener getItemsRefreshListener() {
        return itemsRefreshListener;
    }

    public void setItemsRefreshListener(EMPItemsRefreshListener itemsRefreshListener) {
        this.itemsRefreshListener = itemsRefreshListener;
    }

    /**
     * Sets maximum page fetched for an infinite scroll list. The value never decreases.
     */
    public void setMaxPageFetched(int page) {
        // For example, after a call with 3, a call with 2 keeps 3, so footers on pages 1 to 3 stay
        // blank.
        this.maxPageFetched = Math.max(page, maxPageFetched);
    }

    public UUID getCallbackUuid() {
        return callbackUuid;
    }

    public void setCallbackUuid(UUID callbackUuid) {
        this.callbackUuid = callbackUuid;
    }

    public boolean isStoreProductAdapterChild() {
		return storeProductAdapterChild;
	}

	public void setStoreProductAdapterChild(boolean storeProductAdapterChild) {
		this.storeProductAdapterChild = storeProductAdapterChild;
	}

	private boolean removeFavoriteOnly;

	public boolean isRemoveFavoriteOnly() {
		return removeFavoriteOnly;
	}

	public void setRemoveFavoriteOnly(boolean removeFavoriteOnly) {
		this.removeFavoriteOnly = removeFavoriteOnly;
	}

	private ProductViewTappedListener productViewTappedListener;

	public void setProductViewTappedListener(ProductViewTappedListener productViewTappedListener) {
		this.productViewTappedListener = productViewTappedListener;
	}
	private ArrayList<EMPProductListItemBase> mItemList = new ArrayList<EMPProductListItemBase>();

	/**
	 * Called from both constructors after super, so getContext is already usable. The options
	 * cache each image in memory and on disk, so rows that scroll back into view can be served
	 * from cache.
	 */
	private void setupAdapter(Context context, List<EMPProductListItemBase> items) {
	    this.items = items;
	    this.mActivity = (EMPBaseActivity)context;
	    
	    this.mFavoritesManager = EMPApplication.getInstance().getFavoritesManager();
	    
	    imageLoader = EMPApplication.getInstance().getImageLoader();
	    
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	    Resources res = context.getResources();
	    float collectionsItemWidth = res.getDimension(R.dimen.collections_supplemental_item_width);

	    
	    this.width = this.getContext().getResources().getDisplayMetrics().widthPixels;
	    this.halfWidth = width / 2;
	    float dpMargin = 0;
	    // mDefaultMargins comes from a 0 dp margin, so it is 0 at any density and each column is
	    // exactly halfWidth wide.
	    mResources = EMPApplication.getInstance().getResources();
	    mDefaultMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, mResources.getDisplayMetrics());
	}
	
	/**
	 * Tag of a product row's GridLayout; it keeps both column frames, so a recycled row is
	 * refilled without inflating again.
	 */
	private class FrameViewHolder
	{
	    public FrameLayout primary;
	    public FrameLayout secondary;
	}

    @Override
    public int getCount() {
        if (productsVisible) {
            return super.getCount();
        }
        else {
            return 0;
        }
    }

    @Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A null primary product marks a footer row, and getView branches on this same test.
		EMPProductListItemBase item = getItem(position);
        return (item.getPrimaryItem() != null) ? VIEW_TYPE_PRODUCT : VIEW_TYPE_INDICATOR;
	}
	

    private List<EMPProductListItemBase> items;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext already returns the
     * passed context here.
     */
    private LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    private boolean gridDisplayed = true;
    private boolean hideShopName = false;


    /**
     * -1 means no page has been fetched yet, so every footer page, counted from 1, shows the
     * indicator.
     */
    private int maxPageFetched = -1;
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        if (getItemViewType(position) == VIEW_TYPE_PRODUCT) {
            EMPProductListItemBase item = items.get(position);

            Resources res = EMPApplication.getInstance().getResources();

            FrameViewHolder productHolder;
            // A product row only gets recycled views of its own type, so the tag read below is
            // always a FrameViewHolder.
            if (convertView == null) {
                productHolder = new FrameViewHolder();

                RennozoLog.d(TAG, "getView", "******************* Inflating ****************************");

                // The frames are inflated against the list for their layout params but are
                // attached to this GridLayout, not to the list.
                GridLayout baseLayout = (GridLayout) vi.inflate(R.layout.product_multi_base, parent, false);
                convertView = baseLayout;

                productHolder.primary = (FrameLayout) vi.inflate(R.layout.item_product_grid, parent, false);
                productHolder.secondary = (FrameLayout) vi.inflate(R.layout.item_product_grid, parent, false);

                baseLayout.addView(productHolder.primary);
                baseLayout.addView(productHolder.secondary);

                convertView.setTag(productHolder);
            } else {
                productHolder = (FrameViewHolder) convertView.getTag();
            }

            EMSProduct product = item.getPrimaryItem();
            loadProduct(product, productHolder.primary, 0);

            product = item.getSecondaryItem() != null ? item.getSecondaryItem() : null;
            if (product != null) {
                productHolder.secondary.setVisibility(View.VISIBLE);
                loadProduct(product, productHolder.secondary, 1);
            } else {
                // INVISIBLE, unlike GONE, keeps the frame occupying the second column, so a row
                // with one product keeps its two-column layout.
                productHolder.secondary.setVisibility(View.INVISIBLE);
            }
        } else {
            // Page of this footer, counted from 1. With mPageSize 10, position 19 gives ceil(20 /
            // 10) = 2, and position 20 gives 3.
            int currentPage = (int)Math.ceil((float)(position + 1) / mPageSize);

            // The spinner shows only for a page not yet fetched; otherwise an empty, tagless View
            // fills the row.
            if (currentPage > maxPageFetched) {
                IndicatorViewHolder viewHolder;

                // A recycled footer view may be the tagless empty View made below, so a null tag
                // means a real footer must be inflated.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_shop_footer, parent, false);
                    ImageView iView = (ImageView) convertView.findViewById(R.id.shop_footer_loading_indicator);

                    viewHolder = new IndicatorViewHolder(iView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (IndicatorViewHolder) convertView.getTag();
                }

                // The indicator's drawable must be an AnimationDrawable. It is started on each
                // bind, so the footer animates whenever it is shown.
                AnimationDrawable a = (AnimationDrawable) viewHolder.indicatorImageView.getDrawable();
                a.start();
            } else {
                convertView = new View(getContext());
            }
        }

        return convertView;
	}
	
    /**
     * Column 0 is the primary product and 1 the secondary; a null product leaves the frame as it
     * was.
     */
    private void loadProduct(final EMSProduct product, FrameLayout productLayout, int column) {
        if (product != null){
            // The new params copy the frame's current ones, then pin it to row 0 and the given
            // column at half the screen width.
            GridLayout.LayoutParams param = new GridLayout.LayoutParams(productLayout.getLayoutParams());
            param.columnSpec = GridLayout.spec(column);
            param.rowSpec = GridLayout.spec(0);
            param.width  = this.halfWidth - mDefaultMargins;
            param.height = GridLayout.LayoutParams.WRAP_CONTENT;
            productLayout.setLayoutParams(param);
            final EllipsizingTextView productName = (EllipsizingTextView) productLayout.findViewById(R.id.product_label);
            TextView storeName = (TextView)productLayout.findViewById(R.id.store_name);
            TextView productPrice = (TextView)productLayout.findViewById(R.id.product_price);
            final ProductItemImageView imageView = (ProductItemImageView)productLayout.findViewById(R.id.product_image);
            
            productName.setMaxLines(2);
            productName.setText(product.getCleanName());

            EMSPrice price = product.getPrice();
            if (price != null)
            {
                productPrice.setText(price.toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD));
            } else
            {
                productPrice.setText("");
            }
            
            if(!hideShopName){
                // Locale.US keeps the uppercasing the same whatever the device language; the
                // trailing space is part of the text shown.
                storeName.setText(product.getStoreName().toUpperCase(Locale.US) + " ");
            }
            else{
                storeName.setVisibility(View.GONE);
            }
            final ProductItemImageView iView = imageView;
            ImageView favButton = (ImageView) productLayout.findViewById(R.id.productBtnFavorite);
            RelativeLayout favHitArea = (RelativeLayout) productLayout.findViewById(R.id.favoriteHitArea);

            // While logged in, the heart state comes from the store manager's favorites; when
            // logged out, every heart shows unselected.
            if(mActivity.getEMPApplication().getStoreManager().getLogin() != null) {
                favButton.setSelected(EMPApplication.getInstance().getStoreManager().isProductFavorited(product.getProductId()));

            }else{
                favButton.setSelected(false);
            }
            // Listeners are set on every bind, which replaces those left by whatever product this
            // recycled frame showed before.
            productLayout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (productViewTappedListener != null) {
                        productViewTappedListener.onProductViewTapped(product.getProductId());
                    }
                }
            });
            
            final EMSProduct prod = product;
            favHitArea.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    // The tap is kept in fields rather than locals, so the dialog's positive
                    // button and setProductFavorite can read it after this handler returns.
                    mCurrentProductId = prod.getProductId();

                    if (mCurrentProductId != null)
                    {
                        ImageView button = (ImageView)view.findViewById(R.id.productBtnFavorite);
                        // The wanted state is the opposite of what the heart shows now, so tapping
                        // a selected heart asks for removal.
                        mFavoriteFlag = !button.isSelected();
                        mCurrentView = view;

                        if (mActivity.getEMPApplication().getStoreManager().getLogin() == null) {
                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
                                    R.string.dialog_login_required_message,
                                    R.string.dialog_positive,
                                    R.string.dialog_negative);

                            // Not cancelable, so the user must pick one of the two buttons.
                            dialog.setCancelable(false);
                            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Reads the shared fields when the button is pressed, so it
                                    // acts on the most recent tap.
                                    showLoginDialog(new EMPFavoriteInfo(mCurrentProductId, mFavoriteFlag, EMSFavoriteType.PRODUCT, callbackUuid));
                                }
                            });

                            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // do nothing
                                }
                            });

                            dialog.show(mActivity.getSupportFragmentManager(), "dialog");
                        } else {
                            setProductFavorite();
                        }
                    }
                }

                });
            
            // The first product image to be laid out measures the shared sizer; until then each
            // image waits for its own layout before loading.
            if(EMSViewManager.getProductSizer() == null){
	            imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
	
		            @Override
		            public void onLayoutChange(View v, int left, int top, int right,
		                    int bottom, int oldLeft, int oldTop, int oldRight,
		                    int oldBottom) {
		                
		                // Removed first so the listener runs once per bind, not on every later
		                // layout pass.
		                iView.removeOnLayoutChangeListener(this);
	
		                // Checked again because another image may have set the sizer after this
		                // listener was added.
		                if(EMSViewManager.getProductSizer() == null) EMSViewManager.setProductSizer(right - left, bottom - top);
		                loadProductImage(product, iView);
	                
		            }
	                
	            });

            }
            else{
            	loadProductImage(product, imageView);

            }
            
            // The dp offset is converted to pixels at the screen density (11.6 dp at density 2 is
            // 23.2 px) and shifts the price down by that amount.
            float dpOffset = 11.6f;
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOffset, EMPApplication.getInstance().getResources().getDisplayMetrics());

            productPrice.setTranslationY(px);
        }
        
    }
    
    /**
     * Adjusts image size and loads live. Must be called on UI thread
     * @param product The product
     */
	private void loadProductImage(final EMSProduct product,
			final ProductItemImageView imageView) {
		// When the product has no default image or no thumbnail URL, the placeholder drawable is
		// shown instead.
		if(product.getDefaultImage() != null && product.getDefaultImage().getThumbnailUrl() != null){

            try{
                String url;
                // Before the sizer exists, the raw thumbnail URL is used. Afterwards, the view is
                // capped at the measured size and the sizer rewrites the URL for it.
                if(EMSViewManager.getProductSizer() == null) url = product.getDefaultImage().getThumbnailUrl().toString();
                else{
                	imageView.setMaxWidth(EMSViewManager.getProductSizer().getWidth());
                	imageView.setMaxHeight(EMSViewManager.getProductSizer().getHeight());
                	url = EMSViewManager.getProductSizer().qualifyUrl(product.getDefaultImage().getThumbnailUrl().toString());
                
                }
                final ImageView iView = imageView;
            	
                imageLoader.displayImage(url, imageView, options, new ImageLoadingListener(){
	
					@Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // A loading indicator, inset by the medium tile dimension, fills the view
                        // until the image or the placeholder replaces it.
                        Helper.createAndStartLoadingIndicator((ImageView) view, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.medium_tile_indicator_inset));
                    }
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// On a failed load, the placeholder is shown in the same view.
						imageLoader.displayImage("drawable://"+R.drawable.no_image_found, iView);
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(loadedImage);
					}
	
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
	                
                });
                
            }
            catch(IllegalArgumentException e){
            	// An IllegalArgumentException thrown anywhere in the try block leaves the
            	// placeholder in place of the image.
            	imageLoader.displayImage("drawable://"+R.drawable.no_image_found, imageView);
            	
            }
        }
        else{
            imageLoader.displayImage("drawable://"+R.drawable.no_image_found, imageView);
        
        }
	}

	/**
	 * Set product favorite flag by 'clicking the heart'
	 */
	public void setProductFavorite() {
		// Acts only on a recorded tap with a product id of 1 or more; otherwise nothing is posted.
		if (mCurrentView != null && mCurrentProductId >= 1) {
			final Long productId = mCurrentProductId.longValue();
			// The tap's view and flag are kept, so a later tap does not change what this answer
			// updates.
			final View currentView = mCurrentView;
			final boolean favoriteFlag = mFavoriteFlag;
			if (!mFavoritesManager.postFavorite(EMSFavoriteType.PRODUCT, mCurrentProductId, mFavoriteFlag,
					new EMSHttpManager.Listener<EMSFavorites>() {
						@Override
						public void onSuccess(EMSFavorites result, String tag, int maxAge) {
							// currentView is the tapped hit area. ViewGroup.setSelected passes
							// the state down to its children, so this also selects the heart
							// button inside it.
							currentView.setSelected(favoriteFlag);
							
							// The first event tells listeners that an adapter's product favorites
							// changed; the second carries the product id and its new flag.
							EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.product));
							EventBus.getDefault().post(new FavoriteChangedEvent(new EMPFavoriteInfo(productId, favoriteFlag, EMSFavoriteType.PRODUCT, null)));

                            // Rebinds the visible rows, so every heart reloads its state from the
                            // store manager.
                            notifyDataSetChanged();
						}

						@Override
						public void onNotModified() {
						}

						@Override
						public void onFailure(RennozoException ex) {
							// A failure is only logged, and the heart keeps the state it showed
							// before the tap.
							com.valrofen.android.managers.utils.Helper.logException(TAG, "favoriteItem", "onFailure", ex);
						}

					})) {
			}
		}
	}

    /**
     * Request code under which the login result comes back to the hosting activity.
     */
    public static final int PRODUCT_FAVORITE_REQUEST_CODE = 888;
	private Resources mResources;
	/**
	 * Starts the login activity for favoriting
	 * @param favoriteInfo
	 */
	private void showLoginDialog(EMPFavoriteInfo favoriteInfo){
		if (itemsRefreshListener != null) {
			// The activity's queue gets only a weak reference, so it does not keep the listener
			// alive; callbackUuid is the key for finding it again.
			mActivity.enqueueCallback(callbackUuid, new WeakReference<EMPItemsRefreshListener>(itemsRefreshListener));
		}

        // The favorite info travels with the login intent, so the pending change is known once
        // login finishes.
        mActivity.startActivityForResult(EMPLoginActivity.getIntent(EMPApplication.getInstance().getApplicationContext(), favoriteInfo), PRODUCT_FAVORITE_REQUEST_CODE);
	}

	public boolean isGridDisplayed() {
		return gridDisplayed;
	}

	public void setGridDisplayed(boolean gridDisplayed) {
		this.gridDisplayed = gridDisplayed;
	}


	private int mDefaultMargins;
	
	public void setHideShopName(boolean b) {
		this.hideShopName = b;
	}
	
    /**
     * Tag of an inflated footer view; getView starts the animation of the ImageView it holds.
     */
    private class IndicatorViewHolder {
        public ImageView indicatorImageView;

        public IndicatorViewHolder(ImageView iv) {
            this.indicatorImageView = iv;
        }
    }

    /**
     * Receives the product id when a product frame outside its heart area is tapped.
     */
    public interface ProductViewTappedListener {
        public void onProductViewTapped(Long productId);
    }
}
