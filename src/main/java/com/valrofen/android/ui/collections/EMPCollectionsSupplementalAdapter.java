/*
 * Binds collection items into tiles of two kinds: store tiles, with four product images, a round
 * logo and a name, and category tiles, with one image. getView picks a layout by item type and
 * reuses view holders. It waits until the target view has been laid out so that a size helper in
 * EMSViewManager can be recorded, and then passes the image URLs to the shared ImageLoader. Loader
 * callbacks set completion flags on each item. A polling timer, started by the first getView,
 * reads those flags on the UI thread and posts one ResourceLoadEvent, marked as success or
 * failure, with collectionId and the last bound resource type.
 */
package com.valrofen.android.ui.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.ResourceLoadEvent;
import com.valrofen.android.managers.collections.EMSCollectionItem;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.ui.util.CircleBitmapDisplayer;
import com.valrofen.android.ui.util.Helper;
import com.valrofen.android.ui.widgets.AspectImageView;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EMPCollectionsSupplementalAdapter extends ArrayAdapter<EMSCollectionItem> {

    /**
     * View type codes returned by getItemViewType; together with getViewTypeCount they must stay
     * within 0..1.
     */
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_STORE = 0;

    /**
     * Number of tiles that fit across the screen, rounded up; only these first positions get the
     * entrance animation. Example: a 1080 px wide screen with 400 px tiles gives ceil(2.7) = 3.
     */
    private final int mAnimCount;
    /**
     * Border width passed to CircleBitmapDisplayer for the logo images.
     */
    private int mLogoBorderWidth = 1;

    /**
     * Id carried in every ResourceLoadEvent this adapter posts; it stays null unless
     * setCollectionId is called before the timer fires.
     */
    private Long collectionId;
    private EMPBaseActivity mActivity;
    /**
     * The timer and its task are created together in getLoadTimer; mTaskStartTime and mLoadTimeMs
     * define the timeout window that the task checks.
     */
    private LoadTimerTask mLoadTask = null;
    private Timer loadTimer = null;
    private Date mTaskStartTime;
    private int mLoadTimeMs;
    /**
     * Overwritten by each getView call, so the posted event carries the type of whichever tile was
     * bound last.
     */
    private ResourceLoadEvent.ResourceType resourceType;
    private DisplayImageOptions loadingOptions;
    private DisplayImageOptions logoOptions;
    private ImageLoader imageLoader;
    /**
     * The same list given to the superclass; getView and isLoadingComplete read it directly rather
     * than through getItem.
     */
    private List<EMSCollectionItem> items;

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * Reports true only when every non-null item says its loading is done; null entries are
     * skipped and an empty list counts as complete. The loop stops at the first unfinished item.
     */
    public boolean isLoadingComplete() {
        boolean allCompleted = true;
        for (EMSCollectionItem item : items) {
            if (item != null && !item.isItemLoadingCompleted()) {
                allCompleted = false;
                break;
            }
        }
        return allCompleted;
    }

    /**
     * Creates the timer once and returns it on later calls, even after the task has cancelled it,
     * so polling runs only once for each adapter. The timeout is a resource in seconds times 1000
     * (10 becomes 10000 ms). The task first runs after the delay resource and then repeats at the
     * interval resource.
     */
    public Timer getLoadTimer() {
        if (loadTimer == null) {
            mLoadTask = new LoadTimerTask();
            loadTimer = new Timer();
            mLoadTimeMs = EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_timeout_seconds) * 1000;
            // The start time is taken just before scheduling, so the timeout counts from the first
            // getView that created the timer.
            mTaskStartTime = new Date();
            loadTimer.schedule(mLoadTask,
                    EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_delay_ms),
                    EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_interval_ms)
            );
        }
        return loadTimer;
    }

    /**
     * Runs on the Timer's own thread and moves its work onto the UI thread, where getView and the
     * loader callbacks also change the item flags.
     */
    private class LoadTimerTask extends TimerTask
    {
        @Override
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Timeout is checked before completion, so if the window has passed the event
                    // reports failure even when everything has finished. Example: with a 10000 ms
                    // window, a check at 10500 ms posts false.
                    if ((new Date()).getTime() - mTaskStartTime.getTime() > mLoadTimeMs) {
                        RennozoLog.w(EMPCollectionsSupplementalAdapter.class.getSimpleName(), "uucall LoadTimerTask", "expired");
                        // cancel stops further runs and purge drops the cancelled task from the
                        // timer queue.
                        loadTimer.cancel();
                        loadTimer.purge();
                        EventBus.getDefault().post(new ResourceLoadEvent(false, collectionId, resourceType));
                    }
                    else if (isLoadingComplete()) {
                        RennozoLog.w(EMPCollectionsSupplementalAdapter.class.getSimpleName(), "uucall LoadTimerTask", "loading complete");
                        loadTimer.cancel();
                        loadTimer.purge();
                        EventBus.getDefault().post(new ResourceLoadEvent(true, collectionId, resourceType));
                    }
                }
            });
        }
    }

    /**
     * The context is cast to EMPBaseActivity, which the timer task needs for runOnUiThread, so
     * another kind of Context throws ClassCastException. The layout id 0 is never used, because
     * getView inflates its own layouts.
     */
    public EMPCollectionsSupplementalAdapter(Context context, List<EMSCollectionItem> items) {
        super(context, 0, items);
        this.items = items;
        mActivity = (EMPBaseActivity) context;

        mAnimCount = (int)Math.ceil(
            context.getResources().getDisplayMetrics().widthPixels /
            context.getResources().getDimension(R.dimen.collections_supplemental_item_width)
        );

        imageLoader = EMPApplication.getInstance().getImageLoader();

        // Used for category images and product insets: cached in memory and on disk, with no
        // special displayer.
        loadingOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Used only for shop logos: the same caching, drawn as a circle with a grey border.
        logoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(getContext().getResources().getColor(R.color.emp_grey), mLogoBorderWidth))
                .build();
    }

    /**
     * Caches the views of one store tile; shop is set only when the tile is first inflated, not
     * when it is reused.
     */
    private class StoreViewHolder { public ImageView topLeftImageView, topRightImageView, bottomLeftView, bottomRightView, logoView; public TextView storeNameTextView; public EMSShop shop; }
    private class CategoryViewHolder { public AspectImageView categoryView; public EMSShop shop; }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only the type string "store" gives a store tile; every other value is bound as a category.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().equals("store") ? VIEW_TYPE_STORE : VIEW_TYPE_CATEGORY;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EMSCollectionItem item = items.get(position);

        // Makes sure the polling timer has started; once it exists this call does nothing.
        getLoadTimer();

        switch (getItemViewType(position)) {
            case (VIEW_TYPE_STORE):
                final EMSShop shop = item.getStore();
                resourceType = ResourceLoadEvent.ResourceType.SupplementalShops;
                final StoreViewHolder viewHolder;

                // Only a newly inflated tile gets a holder and the entrance animation, so recycled
                // views do not animate again.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_collection_supplemental, parent, false);
                    viewHolder = new StoreViewHolder();

                    viewHolder.topLeftImageView = (ImageView) convertView.findViewById(R.id.store_product_image_top_left);
                    viewHolder.topRightImageView = (ImageView) convertView.findViewById(R.id.store_product_image_top_right);
                    viewHolder.bottomLeftView = (ImageView) convertView.findViewById(R.id.store_product_image_bottom_left);
                    viewHolder.bottomRightView = (ImageView) convertView.findViewById(R.id.store_product_image_bottom_right);
                    viewHolder.logoView = (ImageView) convertView.findViewById(R.id.collection_shop_logo);
                    viewHolder.storeNameTextView = (TextView) convertView.findViewById(R.id.store_name);
                    viewHolder.shop = shop;
                    convertView.setTag(viewHolder);
                    addAnimation(convertView, position);
                } else {
                    viewHolder = (StoreViewHolder) convertView.getTag();
                }

                // With no shop the recycled view keeps its old content and the item is not marked
                // as loading.
                if (shop != null) {
                    // Clears all five images first, so a recycled tile does not show the previous
                    // shop's pictures while the new ones load.
                    viewHolder.topLeftImageView.setImageBitmap(null);
                    viewHolder.topRightImageView.setImageBitmap(null);
                    viewHolder.bottomLeftView.setImageBitmap(null);
                    viewHolder.bottomRightView.setImageBitmap(null);
                    viewHolder.logoView.setImageBitmap(null);
                    viewHolder.storeNameTextView.setText(shop.getName() + " ");

                    final ImageView topLeftImageView = viewHolder.topLeftImageView;
                    final List<String> prodList = shop.getPreviewProducts();
                    // The same four views as in the holder, looked up again in URL order; index n
                    // here becomes grid slot n+1 when loading completes.
                    final ImageView[] imageList =
                            new ImageView[] {
                                    (ImageView) convertView.findViewById(R.id.store_product_image_top_left),
                                    (ImageView) convertView.findViewById(R.id.store_product_image_top_right),
                                    (ImageView) convertView.findViewById(R.id.store_product_image_bottom_left),
                                    (ImageView) convertView.findViewById(R.id.store_product_image_bottom_right)
                            };

                    // Product images load only when there are exactly four preview URLs; otherwise
                    // the four cells stay empty.
                    if (prodList != null && prodList.size() == 4) {
                        item.setAllProductsExist(true);
                        // The inset size helper is shared by every tile, so only the first store
                        // tile waits for layout to measure its top-left cell; later tiles load at
                        // once with the stored size.
                        if (EMSViewManager.getStoreProductInsetSizer() == null) {
                            // measure the first inset once it is laid out, then load all insets
                            imageList[0].addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    imageList[0].removeOnLayoutChangeListener(this);
                                    // Checked again because another tile's listener may have
                                    // stored a size in the meantime; the first measurement wins.
                                    if (EMSViewManager.getStoreProductInsetSizer() == null) {
                                        EMSViewManager.setStoreProductInsetSizer(right - left, bottom - top);
                                    }
                                    loadStoreProductInsets(prodList, imageList, item);
                                }
                            });
                        } else {
                            loadStoreProductInsets(prodList, imageList, item);
                        }
                    }

                    // The logo follows the same pattern, with its own shared size helper measured
                    // from the logo view.
                    final EMSShop shopThis = shop;
                    final ImageView shopImage = (ImageView) convertView.findViewById(R.id.collection_shop_logo);
                    if (EMSViewManager.getLogoInsetSizer() == null) {
                        shopImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                shopImage.removeOnLayoutChangeListener(this);
                                if (EMSViewManager.getLogoInsetSizer() == null) {
                                    EMSViewManager.setLogoInsetSizer(right - left, bottom - top);
                                }
                                loadStoreLogo(shopThis.getLogoUrl(), shopImage, item, shopThis);
                            }
                        });
                    } else {
                        loadStoreLogo(shopThis.getLogoUrl(), shopImage, item, shopThis);
                    }

                    // Set after the loads are started; completion is tracked separately by the
                    // loader callbacks.
                    item.setLoading(true);
                }
                break;

            case (VIEW_TYPE_CATEGORY):
                // Category items are marked as loading before binding, even when they have no
                // image URL.
                item.setLoading(true);

                resourceType = ResourceLoadEvent.ResourceType.SupplementalCategories;
                final CategoryViewHolder catViewHolder;
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_category_supplemental, parent, false);
                    catViewHolder = new CategoryViewHolder();

                    catViewHolder.categoryView = (AspectImageView) convertView.findViewById(R.id.categoryImageView);
                    convertView.setTag(catViewHolder);
                    addAnimation(convertView, position);
                } else {
                    catViewHolder = (CategoryViewHolder) convertView.getTag();
                }
                loadCategory(item.getImage(), catViewHolder.categoryView, item);
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * A null URL leaves the view untouched. Otherwise it clears the old image and sets a minimum
     * width of 120 dp (240 px at density 2.0). The URL is sized with the shared category size
     * helper, which is measured once from the first laid-out category view.
     */
    private void loadCategory(String imageUrl, final AspectImageView imageView, final EMSCollectionItem item) {
        if (imageUrl != null) {
            imageView.setImageBitmap(null);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final AspectImageView iView = imageView;
            iView.setAxis(1);
            iView.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, EMPApplication.getInstance().getResources().getDisplayMetrics()));
            final String iUrl = imageUrl;
            if (EMSViewManager.getSupplementalCategorySizer() == null) {
                imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        iView.removeOnLayoutChangeListener(this);
                        if (EMSViewManager.getSupplementalCategorySizer() == null) {
                            EMSViewManager.setSupplementalCategorySizer(right - left, bottom - top);
                        }
                        loadCategoryImage(iUrl, iView, item);
                    }
                });
            } else {
                loadCategoryImage(iUrl, iView, item);
            }
        }
    }

    /**
     * Expects the category size helper to be set, as loadCategory ensures. Only a successful load
     * sets the item's completed flag; failure and cancel leave it unset, so the timer will report
     * failure once the timeout passes.
     */
    private void loadCategoryImage(String iUrl, final AspectImageView iView, final EMSCollectionItem item) {
        if (iView != null && item != null) {
            imageLoader.displayImage(
                EMSViewManager.getSupplementalCategorySizer().qualifyUrl(iUrl),
                iView,
                    loadingOptions,
                    new ImageLoadingListener() {
                        public void onLoadingStarted(String imageUri, View view) {
                            Helper.createAndStartLoadingIndicator((ImageView) view, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.small_tile_indicator_inset));
                        }
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            item.setLoadingCompleted(true);
                        }
                        public void onLoadingCancelled(String imageUri, View view) { }
                    }
            );
        }
    }

    /**
     * The logo URL is checked on the shop, but the url argument is what gets loaded; both callers
     * pass shop.getLogoUrl(). A successful load marks grid slot 0.
     */
    private void loadStoreLogo(String url, final ImageView imageView, final EMSCollectionItem item, EMSShop shop) {
        imageView.setImageBitmap(null);
        if (shop.getLogoUrl() != null && !shop.getLogoUrl().isEmpty()) {
            item.setLogoExists(true);
            imageLoader.displayImage(
                    EMSViewManager.getLogoInsetSizer().qualifyUrl(url),
                    imageView,
                    logoOptions,
                    new ImageLoadingListener() {
                        public void onLoadingStarted(String s, View view) {
                        }

                        public void onLoadingFailed(String s, View view, FailReason failReason) {}

                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            item.setLoadingGridCompleted(0, true);
                        }

                        public void onLoadingCancelled(String s, View view) {}
                    }
            );
        }
    }

    /**
     * Expects at least four URLs, four views and a stored inset size helper. Each URL is resized,
     * the view is cleared, and a loading indicator shows while it loads. iNdx keeps a fixed copy
     * of the loop index for use in the callback.
     */
    private void loadStoreProductInsets(List<String> productInsetUrls, ImageView[] iViews, final EMSCollectionItem item) {
        for (int ndx = 0; ndx < 4; ndx++) {
            String url = EMSViewManager.getStoreProductInsetSizer().qualifyUrl(productInsetUrls.get(ndx));
            final ImageView imageView = iViews[ndx];

            imageView.setImageBitmap(null);
            final int iNdx = ndx;
            imageLoader.displayImage(
                url,
                imageView,
                loadingOptions,
                new ImageLoadingListener() {
                    public void onLoadingStarted(String imageUri, View view) {
                        Helper.createAndStartLoadingIndicator((ImageView)view, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.small_tile_indicator_inset));
                    }
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure a bundled drawable is shown in the same view, and the grid
                        // slot is not marked complete.
                        imageLoader.displayImage("drawable://2130837604", imageView);
                    }
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // slot 0 is the logo, product insets follow
                        item.setLoadingGridCompleted(iNdx+1, true);
                    }
                    public void onLoadingCancelled(String imageUri, View view) { }
                }
            );
        }
    }

    /**
     * For positions on the first screen, the view is set 50 px to the right and fully transparent
     * just before its first draw, then slides in. The listener removes itself and returns false to
     * skip that frame. Each position waits 100 ms more than the one before, so position 2 starts
     * after 200 ms.
     */
    private void addAnimation(final View view, final int position) {
        if (position < mAnimCount) {
            view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        view.setTranslationX(50);
                        view.setAlpha(0f);
                        view.animate().translationX(0).alpha(1.0f).setInterpolator(new DecelerateInterpolator()).setStartDelay(position * 100);
                        return false;
                    }
                }
            );
        }
    }

}
