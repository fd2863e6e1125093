/*
 * Binds a list of two-product rows to a grid, where each row is a GridLayout holding two cell
 * frames side by side at half the screen width each, and a row with no primary product becomes a
 * paging indicator. getView recycles rows through view holders and calls loadProduct for each
 * cell, which fills in the text, favorite state and click handlers. loadProductImage then fetches
 * the image through Glide, sized by a shared product sizer measured from the first image view that
 * gets laid out. A favorite tap stores the product id, the wanted state and the tapped view in
 * public fields. setProductFavorite then posts that change, or a login prompt passes the same data
 * through the host activity.
 */
package com.valrofen.android.ui.store;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.events.FavoriteChangedEvent;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSProductLight;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.widgets.EMSProductCellView;
import com.valrofen.android.ui.widgets.EllipsizingTextView;
import com.valrofen.android.ui.widgets.ProductItemImageView;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EMPProductLightGridAdapter extends ArrayAdapter<EMPProductLightListItemBase>
{
    /**
     * Receives the product id when a cell is tapped; the id comes straight from the product and
     * may be null.
     */
    public interface ProductViewTappedListener
    {
        void onProductViewTapped(Long productId);
    }

    /**
     * Request code used when starting the login activity after a favorite tap, so the host
     * activity can match the result.
     */
    public static final int PRODUCT_FAVORITE_REQUEST_CODE = 888;
    /**
     * The two view types must stay 0 and 1, because getViewTypeCount returns 2 and the list keys
     * its recycle bins by these values.
     */
    private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int VIEW_TYPE_INDICATOR = 1;
    private static final String TAG = EMPProductLightGridAdapter.class.getSimpleName();

    /**
     * Rows per fetched page; getView divides by it to find which page an indicator row belongs to.
     */
    private int mPageSize;
    private int halfWidth;
    private EMSBaseFragment mFragment;
    private Resources mResources;
    /**
     * Identifies this adapter's callback when a favorite tap needs a login first; it goes into the
     * favorite info and keys the queued refresh listener.
     */
    private UUID callbackUuid;
    private ProductViewTappedListener productViewTappedListener;
    private EMSFavoritesManager mFavoritesManager;
    private EMPItemsRefreshListener itemsRefreshListener;
    /**
     * Same list that is given to the superclass, so indexes from getItem and items.get agree.
     */
    private List<EMPProductLightListItemBase> items;
    private int width;
    private int mDefaultMargins;
    private boolean productsVisible = true;
    private EMPBaseActivity mActivity;
    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * fragment's activity here.
     */
    private LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private boolean gridDisplayed = true;
    private boolean hideShopName = false;
    private ArrayList<EMPProductLightListItemBase> mItemList = new ArrayList<EMPProductLightListItemBase>();
    /**
     * Highest page loaded so far; -1 means none, so every indicator row spins until a page is
     * recorded.
     */
    private int maxPageFetched = -1;
    /**
     * State of the latest favorite tap, read later by setProductFavorite and the login prompt;
     * only one pending tap is kept, and a newer tap overwrites it.
     */
    public Long mCurrentProductId;
    public boolean mFavoriteFlag;
    public View mCurrentView;

    public EMPItemsRefreshListener getItemsRefreshListener() {
        return itemsRefreshListener;
    }

    public void setItemsRefreshListener(EMPItemsRefreshListener itemsRefreshListener) {
        this.itemsRefreshListener = itemsRefreshListener;
    }

    public void setMaxPageFetched(int maxPageFetched) {
        // Only raises the value: with 3 stored, a call with 2 leaves 3, so a page that arrives out
        // of order never brings back indicators for pages already loaded.
        this.maxPageFetched = Math.max(maxPageFetched, this.maxPageFetched);
    }

    public void setCallbackUuid(UUID callbackUuid)
    {
        this.callbackUuid = callbackUuid;
    }

    public void setProductViewTappedListener(ProductViewTappedListener listener)
    {
        productViewTappedListener = listener;
    }

    /**
     * The fragment must already be attached to an EMPBaseActivity, since its activity is both the
     * adapter context and the object cast in setupAdapter. The superclass call runs first because
     * setupAdapter reads getContext.
     */
    public EMPProductLightGridAdapter(EMSBaseFragment fragment, List<EMPProductLightListItemBase> items, int pageSize) {
        super(fragment.getActivity(), 0, items);
        mFragment = fragment;
        this.setupAdapter(fragment.getActivity(),items);
        this.mPageSize = pageSize;
    }



    /**
     * Returns no items while the products are hidden
     */
    @Override
    public int getCount()
    {
        if(!this.productsVisible)
        {
            return 0;
        }
        else
        {
            return super.getCount();
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // indicator + product
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // A row with no primary product is a placeholder for a page and is drawn as an indicator.
        EMPProductLightListItemBase item = getItem(position);

        return (item.getPrimaryItem() == null)?VIEW_TYPE_INDICATOR:VIEW_TYPE_PRODUCT;
    }

    private void setupAdapter(Context context, List<EMPProductLightListItemBase> items) {
        this.items = items;
        // Throws ClassCastException if the context is not an EMPBaseActivity; this activity later
        // shows the dialogs and starts the login.
        mActivity = (EMPBaseActivity) context;
        this.mFavoritesManager = EMPApplication.getInstance().getFavoritesManager();
        context.getResources().getDimension(R.dimen.collections_supplemental_item_width);
        // Cells are sized from the full screen width, not the parent's width; for example, 1080 px
        // gives 540 px per cell.
        width = getContext().getResources().getDisplayMetrics().widthPixels;
        halfWidth = width / 2;
        int defaultMarginsDp = 0;
        mResources = EMPApplication.getInstance().getResources();
        // A margin of 0 dp converts to 0 px, so each cell width equals halfWidth.
        mDefaultMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMarginsDp, mResources.getDisplayMetrics());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        if(this.getItemViewType(position) == VIEW_TYPE_PRODUCT)  // product
        {
            EMPProductLightListItemBase item = items.get(position);
            EMPApplication.getInstance().getResources();

            FrameViewHolder productHolder;
            // Rows are built once and then reused: a new row gets its GridLayout and two cell
            // frames, which are kept in a holder on the tag.
            if(convertView==null)
            {
                productHolder = new FrameViewHolder();
                RennozoLog.d(TAG, "getView", "******************* Inflating ****************************");
                GridLayout baseLayout = (GridLayout) vi.inflate(R.layout.search_bar, parent, false);
                // Row height is fixed at inflation from the screen size, so changing hideShopName
                // later affects only rows inflated after the change.
                float height = EMSProductCellView.getHeight(width, getContext().getResources().getDisplayMetrics().heightPixels);

                if(!hideShopName)
                {
                    height += EMSProductCellView.getShopNameDifference();
                }
                AbsListView.LayoutParams baseParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,Math.round(height));
                baseLayout.setLayoutParams(baseParams);
                convertView = baseLayout;

                productHolder.primary = (FrameLayout) vi.inflate(R.layout.item_product_grid, parent, false);
                productHolder.secondary = (FrameLayout) vi.inflate(R.layout.item_product_grid, parent, false);
                baseLayout.addView(productHolder.primary);
                baseLayout.addView(productHolder.secondary);
                convertView.setTag(productHolder);

            }
            else
            {
                productHolder = (FrameViewHolder) convertView.getTag();
            }
            EMSProductLight product = item.getPrimaryItem();

            loadProduct(product,productHolder.primary,0);

            // Secondary visibility is reset on each bind because a recycled row may have hidden
            // it.
            if(item.getSecondaryItem() != null)
            {
                product = item.getSecondaryItem();
            }
            else
            {
                product = null;
            }
            if(product != null)
            {
                productHolder.secondary.setVisibility(View.VISIBLE);
                loadProduct(product,productHolder.secondary,1);
            }
            else  //placeholder to right
            {
                // An odd last product leaves the right cell blank; the frame stays in the row for
                // later reuse.
                productHolder.secondary.setVisibility(View.INVISIBLE);
            }
        }
        else  // indicator
        {
            IndicatorViewHolder viewHolder;
            // Page of this row, counting from 1: with a page size of 10, positions 0 to 9 give
            // page 1, position 19 gives page 2 and position 20 gives page 3. A page size of 0
            // yields infinity, which casts to Integer.MAX_VALUE, so the indicator then always
            // shows.
            int currentPage = (int)Math.ceil(((float)position + 1)/(float)mPageSize);

            // Only rows past the last fetched page show a spinner; other placeholder rows become a
            // blank View.
            if(currentPage > this.maxPageFetched)
            {
                // A reused blank View has no tag, so it is replaced with a fresh indicator layout.
                if(convertView == null || convertView.getTag() == null)
                {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.item_shop_products, parent, false);
                    ImageView iView = (ImageView) convertView.findViewById(R.id.adapterOnVacationMessage);

                    // The indicator image's drawable is cast to AnimationDrawable and started on
                    // every bind, so the layout must supply that kind of drawable.
                    viewHolder = new IndicatorViewHolder(iView);
                    convertView.setTag(viewHolder);
                } else
                {
                    viewHolder = (IndicatorViewHolder) convertView.getTag();
                }
                ((AnimationDrawable) viewHolder.indicatorImageView.getDrawable()).start();
            }
            else
            {
                // The blank View has no tag and is created anew on each bind.
                convertView = new View(getContext());
            }
        }
        return convertView;
    }

    /**
     * Does nothing for a null product; column is 0 for the left cell and 1 for the right.
     */
    private void loadProduct(EMSProductLight product,FrameLayout productLayout,int column){
        if (product!=null){
            // Params are rebuilt on each bind to pin the frame to its column in the single grid
            // row, at half the screen width.
            GridLayout.LayoutParams param =new GridLayout.LayoutParams(productLayout.getLayoutParams());
            param.columnSpec= GridLayout.spec(column);
            param.rowSpec=GridLayout.spec(0);
            param.width=halfWidth-mDefaultMargins;
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            productLayout.setLayoutParams(param);

            final EMSProductCellView productCellView = (EMSProductCellView)productLayout.findViewById(R.id.favoriteBtn);
            productCellView.mHideShop = (hideShopName);
            final EllipsizingTextView productName = productCellView.getProductNameTextView();
            final TextView storeName = productCellView.getShopTextView();
            final TextView productPrice = productCellView.getPriceTextView();
            final ProductItemImageView imageView = productCellView.getProductItemImageView();
            productName.setMaxLines(2);
            productName.setText(product.getName());
            // A null price clears the text, so a recycled cell does not keep the previous
            // product's price.
            String price = product.getFormattedPrice();
            if(price!=null){
                productPrice.setText(price);
            }else{
                productPrice.setText("");
            }
            if(!hideShopName){
                // The shop name is upper-cased with a fixed locale, so the result does not depend
                // on the device language.
                storeName.setText(product.getShopName().toUpperCase(Locale.US) + " ");
            }else{
                storeName.setVisibility(View.GONE);
            }
            final ImageView favButton = productCellView.getFavoriteImageView();


            // Logged-out users never see a filled favorite icon.
            if (EMPApplication.getInstance().isLoggedIn){
                favButton.setSelected(EMPApplication.getInstance()
                        .getStoreManager().isProductFavorited(product.getProductId()));
            }else{
                favButton.setSelected(false);
            }

            // Listeners are replaced on each bind, so a recycled cell reports the product it now
            // shows.
            productLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(productViewTappedListener != null)
                    {
                        productViewTappedListener.onProductViewTapped(product.getProductId());
                    }
                }
            });

            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Records the tap in the shared fields; taps on products with a null id are
                    // ignored.
                    mCurrentProductId= product.getProductId();
                    if(mCurrentProductId != null) {
                        ImageView button = (ImageView) view.findViewById(R.id.productBtnFavorite);
                        // The wanted state is the opposite of what the icon shows now; for
                        // example, an unselected icon means add to favorites.
                        mFavoriteFlag = !button.isSelected();
                        mCurrentView = view;
                        // user currently not logged in
                        if (!EMPApplication.getInstance().isLoggedIn) {
                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
                                    R.string.dialog_login_required_message, R.string.dialog_positive,
                                    R.string.dialog_negative);
                            // Not cancelable, so the user must choose one of the two buttons.
                            dialog.setCancelable(false);

                            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes the id, the wanted state and the callback UUID on to
                                    // the login flow.
                                    showLoginDialog(new EMPFavoriteInfo(mCurrentProductId.longValue(), mFavoriteFlag, EMSFavoriteType.PRODUCT, callbackUuid));
                                }
                            });

                            // Declining only dismisses the dialog; no favorite change is sent.
                            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            dialog.show(mActivity.getSupportFragmentManager(), "dialog");

                        } else // all good!
                        {
                            setProductFavorite();
                        }
                    }
                }
            });
            final ProductItemImageView iView = imageView;
            // The product sizer is shared by all cells; the first cell to lay out measures it from
            // its image view.
            if (EMSViewManager.getProductSizer()==null) {
                imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        // The listener removes itself, so it runs only once per bind.
                        iView.removeOnLayoutChangeListener(this);
                        // Checked again because another cell may have set the sizer in the
                        // meantime.
                        if (EMSViewManager.getProductSizer() == null) {
                            EMSViewManager.setProductSizer(right - left, bottom - top);
                        }
                        loadProductImage(product, iView);
                    }
                });
            }else{
                loadProductImage(product, imageView);
            }
        }
    }


    /**
     * Falls back to the bag drawable when the product has no image URL or Glide rejects the
     * arguments.
     */
    private void loadProductImage(EMSProductLight product, ProductItemImageView imageView) {
        // loads the image
        if (product.getImageUrl() != null) {
            try {

                String url =null;
                // Without a sizer the raw URL is used; with one, the image view is capped to the
                // sizer's dimensions and the sizer qualifies the URL.
                if(EMSViewManager.getProductSizer()==null){
                    url = product.getImageUrl();
                }
                else{
                    imageView.setMaxWidth(EMSViewManager.getProductSizer().getWidth());
                    imageView.setMaxHeight(EMSViewManager.getProductSizer().getHeight());
                    url= EMSViewManager.getProductSizer().qualifyUrl(product.getImageUrl());
                }
                // A white background parameter is appended in both cases.
                url+="&bgcolor=ffffff";
                RennozoLog.w(TAG,"loadProductImage - Glide", "url = "+url);
                // Glide is bound to the fragment, so the request follows the fragment's lifecycle;
                // the downloaded source data is cached on disk.
                Glide.with(mFragment)
                        .load(url)
                        .placeholder(R.drawable.loading_tr_01)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.emp_bag));
            }
        } else {
            imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.emp_bag));
        }

    }


    /**
     * Sends the change recorded by the last favorite tap. It needs mCurrentView set and an id of
     * at least 1, so call it only after a tap.
     */
    public void setProductFavorite() {
        if(mCurrentView != null && mCurrentProductId >= 1L) {
            // The boolean result of postFavorite is not used; the outcome arrives through the
            // listener.
            if(!this.mFavoritesManager.postFavorite(EMSFavoriteType.PRODUCT, mCurrentProductId, mFavoriteFlag, new EMSHttpManager.Listener<EMSFavorites>() {
                public void onSuccess(EMSFavorites favorite, String eTag, int maxAge) {
                    // On success the tapped view takes the new state, two events announce the
                    // change with no callback UUID, and the data set refresh re-reads the favorite
                    // state for every visible cell.
                    mCurrentView.setSelected(mFavoriteFlag);
                    EventBus.getDefault().post(new AdapterFavoritesChangedEvent(AdapterFavoritesChangedEvent.FavoriteTypeEnum.product));

                    EventBus.getDefault().post(new FavoriteChangedEvent(new EMPFavoriteInfo(mCurrentProductId.longValue(), mFavoriteFlag, EMSFavoriteType.PRODUCT, null)));
                    EMPProductLightGridAdapter.this.notifyDataSetChanged();
                }

                public void onNotModified() {
                }

                // A failure is only logged, and the icon keeps its old state.
                public void onFailure(RennozoException ex) {
                    Helper.logException(EMPProductLightGridAdapter.TAG, "favoriteItem", "onFailure", ex);
                }
            })){
            }
        }
    }


    /**
     * The refresh listener is queued as a weak reference under callbackUuid, so the activity's
     * queue alone does not keep it reachable; login then starts for a result.
     */
    private void showLoginDialog(EMPFavoriteInfo favoriteInfo)
    {
        if(itemsRefreshListener != null)
        {
            mActivity.enqueueCallback(callbackUuid,new WeakReference<EMPItemsRefreshListener>(itemsRefreshListener));
        }
        mActivity.startActivityForResult(EMPLoginActivity.getIntent(EMPApplication.getInstance().getApplicationContext(),favoriteInfo),PRODUCT_FAVORITE_REQUEST_CODE);
    }

    public boolean isGridDisplayed() {
        return gridDisplayed;
    }

    public void setGridDisplayed(boolean gridDisplayed) {
        this.gridDisplayed = gridDisplayed;
    }

    /**
     * Read at row inflation, where it adds the shop-name height, and on each bind for the shop
     * label.
     */
    public void setHideShopName(boolean hideShopName) {
        this.hideShopName = hideShopName;
    }

    /**
     * The two cell frames of a product row, stored as the row's tag.
     */
    private class FrameViewHolder
    {
        public FrameLayout primary;
        public FrameLayout secondary;
    }

    /**
     * The indicator image whose animation starts on each bind.
     */
    private class IndicatorViewHolder
    {
        public ImageView indicatorImageView;

        public IndicatorViewHolder(ImageView indicatorImageView) {
            this.indicatorImageView = indicatorImageView;
        }
    }

}
