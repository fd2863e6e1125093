/*
 * Binds a collection's rows to list item views. Each row holds a primary item and an optional
 * secondary item, and the primary item's type string picks one of twelve layouts. getView builds a
 * row or recycles one, starts its image loads through the shared ImageLoader, and marks items
 * loaded from the load callbacks; heights reported by measured rows go into mHeights and are
 * summed into mDistances for offset queries. Shared size templates are kept by EMSViewManager and
 * are recorded from the first laid-out view of each kind, so later rows request images at a known
 * size. A Timer started by the first getView polls on the UI thread until the POV pair or the
 * verified rows are loaded, or a timeout passes, and then reports to the DataLoadedListener.
 */
package com.valrofen.android.ui.collections;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.FavoriteChangedEvent;
import com.valrofen.android.events.StartVideoEvent;
import com.valrofen.android.managers.collections.EMSCollectionItem;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.retail.EMSPrice;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.EMPGlobals;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.CircleBitmapDisplayer;
import com.valrofen.android.ui.widgets.AspectImageView;
import com.valrofen.android.ui.widgets.EMSImageSplitter;
import com.valrofen.android.ui.widgets.EMSMeasuredLayout;
import com.valrofen.android.ui.widgets.EMSMeasuredLayout.MeasureListener;
import com.valrofen.android.ui.widgets.EllipsizingTextView;
import com.valrofen.android.ui.widgets.ProductItemImageView;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.lucasr.twowayview.TwoWayView;

/**
 * Also acts as the click listener for every view that addUrlNavigation tags with a URL. The item
 * list passed in is kept by reference, so the position-indexed state (heights, offsets, verify
 * list) follows the same list the adapter displays.
 */
public class EMPCollectionItemAdapter extends ArrayAdapter<EMPListItemBase> implements OnClickListener {



    /**
     * Called with true when a POV row is tapped while both the application data and this adapter
     * are initialized; nothing in this adapter reports false.
     */
    public interface PovChangedListener{
        void onPovChanged(boolean isOpen);
    }

    /**
     * Receives true once loading is judged done, or false when the timeout passes first. The timer
     * task clears the listener after it reports, so a listener set once hears at most one report
     * from the task.
     */
    public interface DataLoadedListener{
        void onDataLoaded(boolean isLoaded);
    }

    /**
     * Tracks the load timer task: Initializing when it is created, Running from its first tick,
     * and Completed once the timer is cancelled. resetDataInitializationCheckIfNeeded restarts
     * polling only from Completed.
     */
    private enum loadStateEnum{
        Initializing,
        Running,
        Completed
    }

    /**
     * Number of supplemental-width items needed to span the screen, rounded up. For example, a
     * 1080 px screen with 300 px items gives ceil(3.6) = 4.
     */
    private final int mAnimCount;
    /**
     * The same list handed to ArrayAdapter. getView and the load checks index it directly by
     * position.
     */
    private List<EMPListItemBase> items;
    /**
     * Measured height of each row, by position. updateDimensions grows it with zeros up to
     * items.size(), and updateViewHeight writes it.
     */
    private List<Integer> mHeights;
    /**
     * Top offset of each row, which is the sum of the heights of all rows above it. updateOffsets
     * recomputes the whole list after every height change.
     */
    private List<Integer> mDistances;

    private Resources mResources;
    private int width;
    private int halfWidth;
    private int mDefaultMargins;
    /**
     * Each flag is set once its POV half bitmap is placed on a view. isPovComplete needs only one
     * of the two, not both.
     */
    private boolean mPovTopLoaded = false;
    private boolean mPovBottomLoaded = false;
    /**
     * Row positions whose items must finish loading before isLoadingComplete reports true.
     * Positions past the end of items are skipped.
     */
    private List<Integer> mVerifyLoadList;

    /**
     * Set from outside. Every click handler here does nothing until both this flag and the
     * application's data-initialized flag are true.
     */
    private boolean initialized;
    private Long collectionId;
    private EMPBaseActivity mActivity;
    /**
     * getLoadTimer creates this pair together. loadTimer stays non-null after it is cancelled, so
     * a new timer is built only when resetDataInitializationCheckIfNeeded nulls it.
     */
    private LoadTimerTask mLoadTask = null;
    private Timer loadTimer = null;
    /**
     * Start of the current polling run and its allowed length in ms. The task reports a timeout
     * once the current time minus the start exceeds mLoadTimeMs.
     */
    private Date mTaskStartTime;
    private int mLoadTimeMs;
    /**
     * Border width passed to the circular logo displayer. It is read when logoOptions is built in
     * the constructor, so changing it later does not affect logos.
     */
    private int mLogoBorderWidth = 1;
    private PovChangedListener povChangedListener;
    private DataLoadedListener dataLoadedListener;


    /**
     * Row layout kinds returned by getItemViewType. Values 0 to 11 match the count of 12 from
     * getViewTypeCount, and -1 marks a type string that has no layout.
     */
    private static final int VIEW_TYPE_STORE = 0;
    private static final int VIEW_TYPE_PRODUCT = 1;
    private static final int VIEW_TYPE_IMAGE = 2;
    private static final int VIEW_TYPE_TEXTHEADER = 3;
    private static final int VIEW_TYPE_HEADER = 4;
    private static final int VIEW_TYPE_BANNER = 5;
    private static final int VIEW_TYPE_GRID= 6;
    private static final int VIEW_TYPE_POV_TOP = 7;
    private static final int VIEW_TYPE_POV_BOTTOM = 8;
    private static final int VIEW_TYPE_STORY = 9;
    private static final int VIEW_TYPE_CATEGORY = 10;
    private static final int VIEW_TYPE_SPACER = 11;
    private static final int VIEW_TYPE_UNDEFINED = -1;

    /**
     * Both option sets cache in memory and on disk. logoOptions also draws the bitmap as a circle
     * with a grey border.
     */
    private DisplayImageOptions emptyLoadingOptions;
    private DisplayImageOptions logoOptions;
    private ImageLoader imageLoader;

    private static final String TAG = EMPCollectionItemAdapter.class.getSimpleName();

    /**
     * Splits one POV image into top and bottom bitmaps. The POV top and bottom rows share it, so
     * both halves come from a single load.
     */
    EMSImageSplitter mSplitter;

    public EMPCollectionItemAdapter(Context context, List<EMPListItemBase> items, List<Integer> verifyLoadedList) {
        // Resource id 0 is passed because getView builds every row itself and never uses
        // ArrayAdapter's default inflation.
        super(context, 0, items);
        this.items = items;
        this.mVerifyLoadList = verifyLoadedList;
        // The context must be an EMPBaseActivity. The click handlers use its fragment manager, its
        // events flag and its activity launch method.
        mActivity = (EMPBaseActivity)context;
        mDistances = new ArrayList<Integer>();
        mHeights = new ArrayList<Integer>();
        imageLoader = EMPApplication.getInstance().getImageLoader();
        mResources = EMPApplication.getInstance().getResources();
        // Used for every image except store logos. No placeholder or fail image is set here; the
        // load callbacks show loading indicators and fallbacks themselves.
        emptyLoadingOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        logoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(getContext().getResources().getColor(R.color.emp_grey), mLogoBorderWidth))
                .build();

        // Keeps the height and offset lists at least as long as the item list after each
        // notifyDataSetChanged. The lists are never shrunk, so entries past the end of a shorter
        // list remain.
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateDimensions();
            }
        });

        // Sizes both lists to the initial items, before any getView can report a height.
        updateDimensions();
        // This local float shadows the width field, which is set from the screen width just below.
        float width = context.getResources().getDimension(R.dimen.collections_supplemental_item_width);
        mAnimCount = (int)Math.ceil(context.getResources().getDisplayMetrics().widthPixels / width);

        // Example: a 1080 px screen gives halfWidth 540. With 6dp margins at density 3 (18 px),
        // each paired cell is 522 px wide.
        this.width = getContext().getResources().getDisplayMetrics().widthPixels;
        halfWidth = this.width / 2;

        int dpMargin = 6;
        // The 6dp margin is converted to pixels at the app's display density. It is subtracted
        // from halfWidth for every paired cell.
        mDefaultMargins = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, mResources.getDisplayMetrics());

        // Must come after the width assignment, because the full-width sizer is created from
        // this.width and would get 0 if this ran earlier.
        initializeSizers();
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setPovChangedListener(PovChangedListener povStateChangedListener){
        this.povChangedListener = povStateChangedListener;
    }

    public void setDataLoadedListener(DataLoadedListener dataLoadedListener){
        this.dataLoadedListener = dataLoadedListener;
    }

    /**
     * Appends zero entries to both lists, starting at the current height count and stopping at
     * items.size(). For example, 3 heights and 5 items adds two zeros to each list.
     */
    private void updateDimensions() {
        for (int i = mHeights.size(); i < items.size(); i++) {
            mDistances.add(0);
            mHeights.add(0);
        }
    }

    /**
     * EMSViewManager keeps the full-width sizer, so only the first adapter to get here sets it,
     * and later adapters reuse that width. Each adapter gets its own splitter.
     */
    private void initializeSizers() {
        if (EMSViewManager.getFullWidthImageSizer() == null)
        {
            EMSViewManager.setFullWidthImageSizer(this.width);
        }
        mSplitter = new EMSImageSplitter(mActivity);
    }

    /**
     * Builds the timer on the first call only and returns the same one afterwards. getView calls
     * this on every bind, so binding the first row starts polling.
     */
    public Timer getLoadTimer(){
        if (loadTimer == null) {
            mLoadTask = new LoadTimerTask(this);
            loadTimer = new Timer();
            // The timeout resource is in seconds and is converted to ms; for example, 10 becomes
            // 10000.
            mLoadTimeMs = EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_timeout_seconds) * 1000;
            mTaskStartTime = new Date();
            // The task first runs after the delay resource and then repeats every interval
            // resource, both in ms.
            loadTimer.schedule(mLoadTask, EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_delay_ms), EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_interval_ms));
        }
        return loadTimer;
    }

    /**
     * Walks the verify list in order and stops at the first primary item still loading. For that
     * item, position 0 fails only while no POV top sizer exists, position 1 never fails, and any
     * other position fails. A secondary item still loading fails the check when its primary is
     * done or absent. Example: list [0, 3], item 0 still loading and a top sizer recorded gives
     * true at 0, and item 3 is never checked. A null list gives true.
     */
    public boolean isLoadingComplete(){
        boolean result = true;
        if(mVerifyLoadList != null) {
            for (Integer index : mVerifyLoadList) {
                if (index >= items.size()) {
                    continue;
                }
                EMPListItemBase item = items.get(index);
                if(item.getPrimaryItem() != null && !item.getPrimaryItem().isItemLoadingCompleted()){
                    if(index == 0){
                        if(EMSViewManager.getPovTopSizer() == null) {
                            result = false;
                        }
                    }
                    else if(index == 1){
                        if(EMSViewManager.getPovTopSizer() == null) {
                            result = true;
                        }
                    }
                    else {
                        result = false;
                    }
                    break;
                }


                // This check is reached only when the primary item is null or has finished
                // loading.
                if(item.getSecondaryItem() != null && !item.getSecondaryItem().isItemLoadingCompleted()){
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when the splitter reports its images loaded and at least one POV half has been placed
     * on a view.
     */
    private boolean isPovComplete(){
        return mSplitter != null && mSplitter.areImagesLoaded() && (mPovTopLoaded || mPovBottomLoaded);
    }

    /**
     * Acts only while the POV is closed. If the POV is unfinished and the task has completed (been
     * cancelled), a fresh polling run starts with a new start time. If the POV is finished, true
     * goes straight to the listener, which is already null if the timer task has reported.
     */
    public void resetDataInitializationCheckIfNeeded(){
        if (!EMPApplication.getInstance().getViewManager().isPovOpen()) {
            if (!isPovComplete()) {
                if (mLoadTask != null && mLoadTask.getLoadState() == loadStateEnum.Completed) {
                    // The finished task's timer is cancelled, so a new one is made.
                    loadTimer = null;
                    getLoadTimer();
                }
            } else if (dataLoadedListener != null) {
                dataLoadedListener.onDataLoaded(true);
            }
        }
    }

    
    @Override
    public int getViewTypeCount() {
        // One recycling pool for each type value from 0 to 11.
        return 12;
    }

    @Override
    public int getItemViewType(int position) {
        // Compares the primary item's type string against each name in turn and returns the first
        // match, or VIEW_TYPE_UNDEFINED for any other string. The primary item and its type must
        // be non-null.
        return  getItem(position).getPrimaryItem().getType().equals("store") ? VIEW_TYPE_STORE :
                getItem(position).getPrimaryItem().getType().equals("product") ? VIEW_TYPE_PRODUCT :
                getItem(position).getPrimaryItem().getType().equals("image") ? VIEW_TYPE_IMAGE :
                getItem(position).getPrimaryItem().getType().equals("textHeader") ? VIEW_TYPE_TEXTHEADER :
                getItem(position).getPrimaryItem().getType().equals("header") ? VIEW_TYPE_HEADER :
                getItem(position).getPrimaryItem().getType().equals("banner") ? VIEW_TYPE_BANNER :
                getItem(position).getPrimaryItem().getType().equals("grid") ? VIEW_TYPE_GRID :
                getItem(position).getPrimaryItem().getType().equals("pov_top") ? VIEW_TYPE_POV_TOP :
                getItem(position).getPrimaryItem().getType().equals("pov_bottom") ? VIEW_TYPE_POV_BOTTOM :
                getItem(position).getPrimaryItem().getType().equals("story") ? VIEW_TYPE_STORY :
                getItem(position).getPrimaryItem().getType().equals("category") ? VIEW_TYPE_CATEGORY :
                getItem(position).getPrimaryItem().getType().equals("spacer") ? VIEW_TYPE_SPACER : VIEW_TYPE_UNDEFINED;
    }

    /**
     * Builds a new row when convertView is null; otherwise it reuses the holder stored in the
     * recycled view's tag. It then loads the item's content. Most rows are wrapped in an
     * EMSMeasuredLayout whose measure callback stores the row's height under the position tagged
     * on it at the end of this method.
     */
    @Override @SuppressWarnings("deprecation")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        EMSMeasuredLayout fLayout = null;

        final LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final EMPListItemBase item = items.get(position);
        Resources r = EMPApplication.getInstance().getResources();
        // Computed once here so the POV branch and its closures can tell the top half from the
        // bottom.
        boolean top = getItemViewType(position) == VIEW_TYPE_POV_TOP;

        // Only the first call creates the polling timer; later calls return the existing one.
        getLoadTimer();

        switch (getItemViewType(position)) {

            // Unknown types get a fresh hidden row on every call. The item is marked loaded so
            // that it cannot hold back isLoadingComplete.
            case VIEW_TYPE_UNDEFINED:
                fLayout = new EMSMeasuredLayout(getContext());
                final EMSMeasuredLayout undefinedRow = fLayout;
                fLayout.setOnMeasureListener(new MeasureListener() {
                    @Override
                    public void onMeasure (int height) {
                        // Reads the position from the row's tag at measure time rather than
                        // capturing it, so a recycled row reports its height under its current
                        // position.
                        updateViewHeight((Integer) undefinedRow.getTag(R.id.collection_row_position), height);
                    }
                });
                fLayout.addView(new View(getContext()));
                v = fLayout;
                v.setVisibility(View.GONE);
                item.getPrimaryItem().setLoadingCompleted(true);
                break;

            case VIEW_TYPE_STORE:

                LinearViewHolder storeHolder;
                GridLayout baseLayout = null;

                if (convertView == null) {
                    storeHolder = new StoreHolder();
                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    // The store row is a measured frame holding a grid with two supplemental
                    // panels, primary then secondary. loadShop later finds them as grid children 0
                    // and 1, so this order matters.
                    baseLayout = (GridLayout)vi.inflate(R.layout.collection_multi_base, parent, false);
                    fLayout.addView(baseLayout);
                    v = fLayout;
                    storeHolder.primary = (LinearLayout) vi.inflate(R.layout.item_collection_supplemental, parent, false);
                    storeHolder.secondary = (LinearLayout) vi.inflate(R.layout.item_collection_supplemental, parent, false);

                    // Fix the panel row heights to 100dp
                    LinearLayout pTopLayout = (LinearLayout)storeHolder.primary.findViewById(R.id.store_panel_topLayout);
                    LinearLayout pBottomLayout = (LinearLayout)storeHolder.primary.findViewById(R.id.store_panel_bottomLayout);

                    ViewGroup.LayoutParams plParams = pTopLayout.getLayoutParams();
                    ViewGroup.LayoutParams pbParams = pBottomLayout.getLayoutParams();
                    // 100dp converted to pixels for the current density, for example 300 px at
                    // density 3. The same value is applied to all four panel rows.
                    int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
                    plParams.height = height;
                    pbParams.height = height;
                    pTopLayout.setLayoutParams(plParams);
                    pBottomLayout.setLayoutParams(pbParams);

                    LinearLayout sTopLayout = (LinearLayout)storeHolder.secondary.findViewById(R.id.store_panel_topLayout);
                    LinearLayout sBottomLayout = (LinearLayout)storeHolder.secondary.findViewById(R.id.store_panel_bottomLayout);

                    ViewGroup.LayoutParams slParams = sTopLayout.getLayoutParams();
                    ViewGroup.LayoutParams sbParams = sBottomLayout.getLayoutParams();

                    slParams.height = height;
                    sbParams.height = height;
                    sTopLayout.setLayoutParams(slParams);
                    sBottomLayout.setLayoutParams(sbParams);

                    baseLayout.addView(storeHolder.primary);
                    baseLayout.addView(storeHolder.secondary);

                    ((StoreHolder) storeHolder).initialize();
                    v.setTag(storeHolder);
                } else {
                    // A recycled store row has its logos, preview images and names cleared before
                    // new loads start, so images from the previously shown stores do not stay
                    // visible during the new loads.
                    storeHolder = (LinearViewHolder) convertView.getTag();
                    ((StoreHolder)storeHolder).clear();
                }

                // The stores are stored on the holder so that the load callbacks can check,
                // through isShopViewItemMatch, that the row still shows the same store.
                storeHolder.primaryShop = item.getPrimaryItem().getStore();

                if (item.getSecondaryItem() != null) {
                    storeHolder.secondaryShop = item.getSecondaryItem().getStore();
                }

                // Column 0 loads the primary panel and column 1 the secondary one. loadShop hides
                // a column whose item or store is missing, and addUrlNavigation does nothing for a
                // null item.
                loadShop((FrameLayout) v, (StoreHolder) storeHolder, item, 0);
                addUrlNavigation(item.getPrimaryItem(), ((StoreHolder) storeHolder).primary);

                loadShop((FrameLayout) v, (StoreHolder) storeHolder, item, 1);
                addUrlNavigation(item.getSecondaryItem(), ((StoreHolder) storeHolder).secondary);
                break;

            case VIEW_TYPE_PRODUCT:
                ProductViewHolder productHolder;
                GridLayout productBaseLayout = null;

                if (convertView == null) {
                    productHolder = new ProductViewHolder();
                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    productBaseLayout = (GridLayout)vi.inflate(R.layout.collection_multi_base, parent, false);
                    fLayout.addView(productBaseLayout);
                    v = fLayout;
                    // Two product cells are added to the grid in the same primary-then-secondary
                    // order.
                    productHolder.primary = (FrameLayout) vi.inflate(R.layout.item_product_grid, parent, false);
                    productHolder.secondary = (FrameLayout) vi.inflate(R.layout.item_product_grid, parent, false);
                    productBaseLayout.addView(productHolder.primary);
                    productBaseLayout.addView(productHolder.secondary);
                    v.setTag(productHolder);
                } else {
                    productHolder = (ProductViewHolder) convertView.getTag();
                }

                // The holder's product references are what loadProductImage's callback compares
                // against, so they are set before the loads begin.
                productHolder.primaryProduct = item.getPrimaryItem().getProduct();
                loadProduct((FrameLayout) v, productHolder, item.getPrimaryItem(), 0);

                addUrlNavigation(item.getPrimaryItem(), productHolder.primary);

                productHolder.secondaryProduct = (item.getSecondaryItem() != null ? item.getSecondaryItem().getProduct() : null);
                // INVISIBLE, unlike GONE, keeps the empty second cell's place in the grid.
                productHolder.secondary.setVisibility(productHolder.secondaryProduct != null ? View.VISIBLE : View.INVISIBLE);
                if (productHolder.secondaryProduct != null) {
                    loadProduct((FrameLayout) v, productHolder, item.getSecondaryItem(), 1);
                    addUrlNavigation(item.getSecondaryItem(), productHolder.secondary);
                }
                break;

            case VIEW_TYPE_IMAGE:
                if (convertView == null) {
                    // A plain image row is a sized ImageView with only a background. Nothing is
                    // loaded into it, no height is recorded, the item is not marked loaded, and a
                    // recycled view is returned as it is.
                    v = new ImageView(getContext());
                    TwoWayView.LayoutParams params = new TwoWayView.LayoutParams((int)getContext().getResources().getDimension(R.dimen.collections_supplemental_item_width),
                            (int)getContext().getResources().getDimension(R.dimen.collections_supplemental_item_height));
                    v.setBackgroundResource(R.drawable.collection_supplemental_item_img_bg);
                    v.setLayoutParams(params);
                }
                break;

            case VIEW_TYPE_TEXTHEADER:

                boolean textEmpty = Helper.isNullorEmpty(item.getPrimaryItem().getText());
                boolean subTextEmpty = Helper.isNullorEmpty(item.getPrimaryItem().getSubText());
                // A new measured layout is built on every call. When a recycled row with a holder
                // is reused, v stays the recycled view and this layout is dropped.
                fLayout = new EMSMeasuredLayout(getContext());
                final EMSMeasuredLayout headerRow = fLayout;
                fLayout.setOnMeasureListener(new MeasureListener() {
                    @Override
                    public void onMeasure (int height) {
                        updateViewHeight((Integer) headerRow.getTag(R.id.collection_row_position), height);
                    }
                });
                // When both texts are empty, the row is hidden and the item is not marked loaded
                // here.
                if (!textEmpty || !subTextEmpty) {

                    TextHeaderHolder textHeaderHolder;
                    if (convertView == null || convertView.getTag() == null) {
                        textHeaderHolder = new TextHeaderHolder();
                        fLayout.addView(vi.inflate(R.layout.collection_text_header, parent, false));
                        v = fLayout;
                        textHeaderHolder.textArea = (LinearLayout)v.findViewById(R.id.textArea);
                        v.setTag(textHeaderHolder);
                    } else {
                        textHeaderHolder = (TextHeaderHolder) convertView.getTag();
                    }

                    // The text views are rebuilt on every bind, so a recycled header shows only
                    // the current item's lines.
                    textHeaderHolder.textArea.removeAllViews();

                    if (!textEmpty){
                        TextView viewText= new TextView(parent.getContext());
                        viewText.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        topParams.gravity = Gravity.CENTER;
                        viewText.setLayoutParams(topParams);
                        viewText.setText(item.getPrimaryItem().getText());
                        // The sizes are in sp, which is setTextSize's default unit; the subtext
                        // uses 15 sp in a fixed colour.
                        viewText.setTextSize(12);
                        textHeaderHolder.textArea.addView(viewText);
                    }

                    if (!subTextEmpty){
                        TextView viewSubText = new TextView(parent.getContext());
                        viewSubText.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        bottomParams.gravity = Gravity.CENTER;
                        viewSubText.setLayoutParams(bottomParams);

                        viewSubText.setText(item.getPrimaryItem().getSubText());
                        viewSubText.setTextSize(15);
                        viewSubText.setTextColor(Color.parseColor("#ffdf4d35"));
                        textHeaderHolder.textArea.addView(viewSubText);
                    }

                    // Text needs no download, so the item counts as loaded as soon as its views
                    // are added.
                    item.getPrimaryItem().setLoadingCompleted(true);
                }
                else{
                    fLayout.addView(new View(parent.getContext()));
                    v = fLayout;
                    v.setVisibility(View.GONE);
                }
                break;

            // Header rows hand the view directly to displayImage, which binds the bitmap itself.
            // The item counts as loaded only on success, so a failed load leaves it pending.
            case VIEW_TYPE_HEADER:
                BannerHolder bannerHolder;
                if (convertView == null) {
                    bannerHolder = new BannerHolder();
                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    fLayout.addView(vi.inflate(R.layout.aspect_view, parent, false));
                    v = fLayout;
                    bannerHolder.imageView = (AspectImageView) v.findViewById(R.id.aspectImageView);
                    v.setTag(bannerHolder);
                } else {
                    bannerHolder = (BannerHolder) convertView.getTag();
                }

                addUrlNavigation(item.getPrimaryItem(), bannerHolder.imageView);

                // Uses the raw image URL when no full-width sizer exists; otherwise it uses the
                // sizer's qualified form.
                String url = null;
                if (EMSViewManager.getFullWidthImageSizer() == null) {
                    url = item.getPrimaryItem().getImage();
                }
                else {
                    url = EMSViewManager.getFullWidthImageSizer().qualifyUrl(item.getPrimaryItem().getImage());
                }

                final BannerHolder bannerRef = bannerHolder;
                final EMPListItemBase itemHeaderThis = item;
                imageLoader.displayImage(url, bannerHolder.imageView, emptyLoadingOptions, new ImageLoadingListener(){
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The indicator is attached to the holder's image view with the large tile
                        // inset.
                        com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator(bannerRef.imageView, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.large_tile_indicator_inset));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        itemHeaderThis.getPrimaryItem().setLoadingCompleted(true);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
                break;

            // Unlike the header, the banner uses loadImage, which binds nothing to a view. The
            // bitmap is set in the completion callback.
            case VIEW_TYPE_BANNER:
                BannerHolder bHolder;
                if (convertView == null) {
                    bHolder = new BannerHolder();
                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    fLayout.addView(vi.inflate(R.layout.aspect_view, parent, false));
                    v = fLayout;
                    bHolder.imageView = (AspectImageView) v.findViewById(R.id.aspectImageView);
                    v.setTag(bHolder);
                } else {
                    bHolder = (BannerHolder) convertView.getTag();
                }

                addUrlNavigation(item.getPrimaryItem(), bHolder.imageView);
                String bannerUrl = null;
                if (EMSViewManager.getFullWidthImageSizer() == null) {
                    bannerUrl = item.getPrimaryItem().getImage();
                }
                else {
                    bannerUrl = EMSViewManager.getFullWidthImageSizer().qualifyUrl(item.getPrimaryItem().getImage());
                }
                // Recorded so that the completion callback can tell whether the holder still wants
                // this image.
                bHolder.imageUrl = bannerUrl;
                final BannerHolder bannerHolderRef = bHolder;
                final EMPListItemBase itemBannerThis = item;
                imageLoader.loadImage(bannerUrl, emptyLoadingOptions, new ImageLoadingListener(){
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator(bannerHolderRef.imageView, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.large_tile_indicator_inset));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // A recycled view that now shows another banner keeps its own picture.
                        if (imageUri.equals(bannerHolderRef.imageUrl)) bannerHolderRef.imageView.setImageBitmap(loadedImage);
                        // The item is marked loaded even when the recycled view has moved on to
                        // another banner.
                        itemBannerThis.getPrimaryItem().setLoadingCompleted(true);
                    }
                });
                break;

            case VIEW_TYPE_POV_BOTTOM:
            case VIEW_TYPE_POV_TOP:

                // Both POV halves share one layout. No measure listener is attached, because their
                // heights come from the shared top and bottom sizers.
                PovHolder povHolder;
                if (convertView == null) {
                    fLayout = new EMSMeasuredLayout(getContext());
                    fLayout.addView(vi.inflate(R.layout.aspect_view, parent, false));
                    v = fLayout;
                    povHolder = new PovHolder();
                    povHolder.imageView = (AspectImageView)v.findViewById(R.id.aspectImageView);
                    v.setTag(povHolder);
                } else {
                    povHolder = (PovHolder)convertView.getTag();
                }

                // The URL is qualified by the full-width sizer when one exists; otherwise the raw
                // URL is used.
                String imgUrl = item.getPrimaryItem().getImage();
                if (EMSViewManager.getFullWidthImageSizer() != null) {
                    imgUrl = EMSViewManager.getFullWidthImageSizer().qualifyUrl(imgUrl);
                }
                // Flags the item as loading; it is marked completed only once a half bitmap lands
                // on a view.
                item.getPrimaryItem().setLoading(true);

                final int posPov = position;
                // The first top half to lay out records the shared top sizer; the halves bound
                // before it was recorded take its height once laid out. Later binds reuse its
                // stored height directly.
                if (top) {
                    if (EMSViewManager.getPovTopSizer() == null) {
                        final ImageView iView = (ImageView)povHolder.imageView;
                        povHolder.imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    // its possible that the layout is not complete in which case
                                    // we will get all zero values for the positions, so ignore the event,
                                    // since it doesn't hold any useful information
                                    if (bottom != 0) {
                                        // Removed once laid out, so the listener is not held by
                                        // the view. The first row laid out sets the sizer; every
                                        // row records its height.
                                        iView.removeOnLayoutChangeListener(this);
                                        EMSViewManager.setPovTopSizer(right - left, bottom - top);
                                        updateViewHeight(posPov, EMSViewManager.getPovTopSizer().getHeight());
                                    }
                            }
                        });
                    }
                    else {
                        // When the top sizer is already known, its stored height is recorded for
                        // this position at once.
                        updateViewHeight(position, EMSViewManager.getPovTopSizer().getHeight());
                    }
                }
                else {
                    // The bottom half follows the same scheme with the bottom sizer.
                    if (EMSViewManager.getPovBottomSizer() == null) {
                        final ImageView iView = (ImageView)povHolder.imageView;
                        povHolder.imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // its possible that the layout is not complete in which case
                                // we will get all zero values for the positions, so ignore the event,
                                // since it doesn't hold any useful information
                                if (bottom != 0) {
                                    iView.removeOnLayoutChangeListener(this);
                                    EMSViewManager.setPovBottomSizer(right - left, bottom - top);
                                    updateViewHeight(posPov, EMSViewManager.getPovBottomSizer().getHeight());
                                }
                            }
                        });
                    }
                    else {
                        updateViewHeight(position, EMSViewManager.getPovBottomSizer().getHeight());
                    }
                }

                // If the splitter reports it is loaded, the matching half is set at once.
                // Otherwise, a split listener fills this view when the split finishes. FIT_XY
                // stretches the half to the view's bounds.
                if (mSplitter.isLoaded()) {
                    if (top) {
                        povHolder.imageView.setImageBitmap(mSplitter.getTopBitmap());
                        mPovTopLoaded = true;
                    }
                    else {
                        povHolder.imageView.setImageBitmap(mSplitter.getBottomBitmap());
                        mPovBottomLoaded = true;
                    }
                    povHolder.imageView.setScaleType(ScaleType.FIT_XY);
                    item.getPrimaryItem().setLoadingCompleted(true);
                }
                else {
                    if (top) {
                        final AspectImageView topView = povHolder.imageView;
                        final EMPListItemBase itemThis = item;
                        // Each bind that finds the splitter not yet loaded adds another listener
                        // and asks the splitter to load the URL. The listener captures this view
                        // and this item.
                        mSplitter.addBitmapSplitListener(new EMSImageSplitter.BitmapSplitListener() {
                            public void onBitmapSplit(Bitmap topBitmap, Bitmap bottomBitmap) {
                                topView.setImageBitmap(topBitmap);
                                mPovTopLoaded = true;
                                itemThis.getPrimaryItem().setLoadingCompleted(true);
                            }
                        });

                        mSplitter.loadImage(imgUrl, 0);
                    }
                    else {
                        final AspectImageView bottomView = povHolder.imageView;
                        final EMPListItemBase itemThis = item;
                        final PovHolder holder = povHolder;
                        mSplitter.addBitmapSplitListener(new EMSImageSplitter.BitmapSplitListener() {
                            public void onBitmapSplit(Bitmap topBitmap, Bitmap bottomBitmap) {
                                bottomView.setImageBitmap(bottomBitmap);
                                holder.imageView.setScaleType(ScaleType.FIT_XY);
                                mPovBottomLoaded = true;
                                itemThis.getPrimaryItem().setLoadingCompleted(true);
                            }
                        });
                        mSplitter.loadImage(imgUrl, 0);
                    }
                }
                // The tap handler is attached only when the item has an image, and it opens the
                // POV through povChangedListener.
                if(!Helper.isNullorEmpty(item.getPrimaryItem().getImage())){
                    povHolder.imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps before the application data and this adapter are initialized
                            // are ignored.
                            if (EMPApplication.getInstance().isDataInitialized() && initialized) {
                                if (povChangedListener != null) {
                                    RennozoLog.w(EMPCollectionItemAdapter.class.getSimpleName(), "getView - POV - rcall ", "****** click event *******");
                                    povChangedListener.onPovChanged(true);
                                }
                            }
                        }
                    }
                    );
                }
                break;

            // Story rows show an image with a player overlay. The overlay starts a video when the
            // item has a video link.
            case VIEW_TYPE_STORY:

                BannerHolder sHolder;
                if (convertView == null) {
                    sHolder = new BannerHolder();
                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    fLayout.addView(vi.inflate(R.layout.player_image, parent, false));
                    v = fLayout;
                    sHolder.imageView = (AspectImageView)v.findViewById(R.id.playerImageView);
                    sHolder.playerButton = (ImageView)v.findViewById(R.id.playerOverlay);
                    v.setTag(sHolder);
                } else {
                    sHolder = (BannerHolder)convertView.getTag();
                }

                addUrlNavigation(item.getPrimaryItem(), sHolder.imageView);

                // The click handler is attached only when the item has a video link, and cleared
                // otherwise.
                if(!Helper.isNullorEmpty(item.getPrimaryItem().getVideo())){

                    final EMPListItemBase itemThis = item;
                    sHolder.playerButton.setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EMPApplication.getInstance().getTracker().logEvent(getContext(), "Video Button: Pressed");
                                    if (EMPApplication.getInstance().isDataInitialized() && initialized) {

                                        // Playback goes through the YouTube app, looked up by
                                        // package name.
                                        final boolean bAppFound = Helper.isAppInstalled("com.google.android.youtube", mActivity);

                                        if(bAppFound){
                                            // The video id is the text after the last '='. For
                                            // example, a link ending in v=abc123 posts
                                            // StartVideoEvent("abc123"). A link with no '=' splits
                                            // into one part and posts nothing.
                                            String[] parts = itemThis.getPrimaryItem().getVideo().split("=");
                                            if(parts.length > 1){
                                                EventBus.getDefault().post(new StartVideoEvent(parts[parts.length - 1]));
                                            }
                                        }
                                        else{
                                            // If the app is not installed, an alert is shown
                                            // instead of playing.
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.alert_youtube, R.string.alert_youtube_app_missing, R.string.dialog_positive);
                                            dialog.show(mActivity.getSupportFragmentManager(), "dialog");
                                        }
                                    }
                                }
                            }
                    );

                } else {
                    sHolder.playerButton.setOnClickListener(null);
                }

                // The story image is loaded with loadImage, so the completion callback both sets
                // the bitmap and marks the item loaded.
                String pipelineUri = null;
                if (EMSViewManager.getFullWidthImageSizer() == null) {
                    pipelineUri = item.getPrimaryItem().getImage();
                }
                else {
                    pipelineUri = EMSViewManager.getFullWidthImageSizer().qualifyUrl(item.getPrimaryItem().getImage());
                }

                final BannerHolder sBanner = sHolder;
                final EMPListItemBase itemStoryThis = item;
                imageLoader.loadImage(pipelineUri, emptyLoadingOptions, new ImageLoadingListener(){
        
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator(sBanner.imageView, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.large_tile_indicator_inset));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        itemStoryThis.getPrimaryItem().setLoadingCompleted(true);
                        sBanner.imageView.setImageBitmap(loadedImage);
                    }
                });
                break;

            // Category rows pair two image cells in the grid, primary then secondary.
            case VIEW_TYPE_CATEGORY:

                FrameViewHolder categoryHolder;

                if (convertView == null) {
                    categoryHolder = new FrameViewHolder();

                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    baseLayout = (GridLayout)vi.inflate(R.layout.collection_multi_base, parent, false);
                    fLayout.addView(baseLayout);
                    v = fLayout;

                    categoryHolder.primary = (FrameLayout) vi.inflate(R.layout.collection_image_cell, parent, false);
                    categoryHolder.secondary = (FrameLayout) vi.inflate(R.layout.collection_image_cell, parent, false);
                    baseLayout.addView(categoryHolder.primary);
                    baseLayout.addView(categoryHolder.secondary);

                    v.setTag(categoryHolder);
                } else {

                    categoryHolder = (FrameViewHolder) convertView.getTag();

                }

                // The primary cell is always loaded, even with a null image URL, which
                // loadCategory turns into a cleared image.
                String imageUrl = item.getPrimaryItem().getImage();
                loadCategory(imageUrl, categoryHolder.primary, item.getPrimaryItem(), 0);
                addUrlNavigation(item.getPrimaryItem(), categoryHolder.primary);

                // A missing secondary item leaves the second cell unloaded and hidden.
                imageUrl = item.getSecondaryItem() != null ? item.getSecondaryItem().getImage() : null;
                categoryHolder.secondary.setVisibility(imageUrl != null ? View.VISIBLE : View.INVISIBLE);
                if (imageUrl != null) {
                    loadCategory(imageUrl, categoryHolder.secondary, item.getSecondaryItem(), 1);
                    addUrlNavigation(item.getSecondaryItem(), categoryHolder.secondary);
                }
                break;

            // A blank view 400dp tall, for example 1200 px at density 3. A recycled spacer keeps
            // the view it was built with, and the item is marked loaded on every bind.
            case VIEW_TYPE_SPACER:

                if (convertView == null) {
                    fLayout = new EMSMeasuredLayout(getContext());
                    final EMSMeasuredLayout row = fLayout;
                    fLayout.setOnMeasureListener(new MeasureListener() {
                        @Override
                        public void onMeasure (int height) {
                            updateViewHeight((Integer) row.getTag(R.id.collection_row_position), height);
                        }
                    });
                    v = fLayout;

                    SpacerHolder spacerHolder = new SpacerHolder();
                    spacerHolder.view = new View(getContext());
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, mResources.getDisplayMetrics());
                    FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                    spacerHolder.view.setLayoutParams(viewParams);

                    fLayout.addView(spacerHolder.view);
                    v.setTag(spacerHolder);
                } else {

                    SpacerHolder tag = (SpacerHolder) convertView.getTag();

                }
                item.getPrimaryItem().setLoadingCompleted(true);
                break;

            default:
                fLayout = new EMSMeasuredLayout(getContext());
                final EMSMeasuredLayout defaultRow = fLayout;
                fLayout.setOnMeasureListener(new MeasureListener() {
                    @Override
                    public void onMeasure (int height) {
                        updateViewHeight((Integer) defaultRow.getTag(R.id.collection_row_position), height);
                    }
                });
                fLayout.addView(new View(getContext()));
                v = fLayout;
                v.setVisibility(View.GONE);
                break;
        }

        // The measure listeners read the row from here, so a recycled view measures for its
        // current position.
        v.setTag(R.id.collection_row_position, position);
        return v;
    }

    /**
     * The primary and secondary cells of a two-column row.
     */
    private class FrameViewHolder {
        public FrameLayout primary;
        public FrameLayout secondary;
    }

    /**
     * The panels of a store row and the stores they currently show. The stores are what
     * isShopViewItemMatch compares against.
     */
    private class LinearViewHolder {
        public LinearLayout primary;
        public EMSShop primaryShop;
        public LinearLayout secondary;
        public EMSShop secondaryShop;
    }

    /**
     * Adds the products now shown in each cell, which isProductViewItemMatch compares against.
     */
    private class ProductViewHolder extends FrameViewHolder {

        public EMSProduct primaryProduct;
        public EMSProduct secondaryProduct;
    }

    /**
     * Caches the logo, four preview images and name of both panels. The get methods pick the
     * primary copy for true and the secondary copy for false.
     */
    private class StoreHolder extends LinearViewHolder {

        public ImageView getLogo(boolean primary){
            return primary ? pLogo : sLogo;
        }

        public ImageView getTopLeft(boolean primary){
            return primary ? pTopLeft : sTopLeft;
        }

        public ImageView getTopRight(boolean primary){
            return primary ? pTopRight : sTopRight;
        }

        public ImageView getBottomLeft(boolean primary){
            return primary ? pBottomLeft : sBottomLeft;
        }

        public ImageView getBottomRight(boolean primary){
            return primary ? pBottomRight : sBottomRight;
        }

        public TextView getStoreName(boolean primary){
            return primary ? pStoreName : sStoreName;
        }

        ImageView pLogo;
        ImageView sLogo;
        ImageView pTopLeft;
        ImageView sTopLeft;
        ImageView pTopRight;
        ImageView sTopRight;
        ImageView pBottomLeft;
        ImageView sBottomLeft;
        ImageView pBottomRight;
        ImageView sBottomRight;
        TextView pStoreName;
        TextView sStoreName;

        /**
         * Must run after primary and secondary are assigned, because it searches inside those
         * panels.
         */
        public void initialize(){
            pLogo = (ImageView)primary.findViewById(R.id.collection_shop_logo);
            sLogo = (ImageView)secondary.findViewById(R.id.collection_shop_logo);

            pTopLeft = (ImageView)primary.findViewById(R.id.store_product_image_top_left);
            sTopLeft = (ImageView)secondary.findViewById(R.id.store_product_image_top_left);
            pTopRight = (ImageView)primary.findViewById(R.id.store_product_image_top_right);
            sTopRight = (ImageView)secondary.findViewById(R.id.store_product_image_top_right);
            pBottomLeft = (ImageView)primary.findViewById(R.id.store_product_image_bottom_left);
            sBottomLeft = (ImageView)secondary.findViewById(R.id.store_product_image_bottom_left);
            pBottomRight = (ImageView)primary.findViewById(R.id.store_product_image_bottom_right);
            sBottomRight = (ImageView)secondary.findViewById(R.id.store_product_image_bottom_right);
            pStoreName = (TextView)primary.findViewById(R.id.store_name);
            sStoreName = (TextView)secondary.findViewById(R.id.store_name);
        }

        /**
         * Blanks every cached view; it requires initialize to have run.
         */
        public void clear(){
            pLogo.setImageBitmap(null);
            sLogo.setImageBitmap(null);
            pTopLeft.setImageBitmap(null);
            sTopLeft.setImageBitmap(null);
            pBottomLeft.setImageBitmap(null);
            sBottomLeft.setImageBitmap(null);
            pTopRight.setImageBitmap(null);
            sTopRight.setImageBitmap(null);
            pBottomRight.setImageBitmap(null);
            sBottomRight.setImageBitmap(null);
            pStoreName.setText("");
            sStoreName.setText("");
        }
    }

    private class SpacerHolder {
        public View view;
    }

    /**
     * Holds the single image view shared by POV top and bottom rows.
     */
    private class PovHolder {

        public AspectImageView imageView;
    }

    /**
     * Shared by header, banner and story rows. Only story binds set playerButton, and only banner
     * binds set imageUrl.
     */
    private class BannerHolder {

        public AspectImageView imageView;
        public ImageView playerButton;
        public String imageUrl;
    }


    /**
     * The container that text header binds empty and refill.
     */
    private class TextHeaderHolder {

        public LinearLayout textArea;
    }

    
    /**
     * A position past the end returns the last row's top offset, not the end of the list, and an
     * empty list gives 0. Example: heights [100, 200, 50] give offsets [0, 100, 300], so
     * getOffsetHeight(1) is 100 and getOffsetHeight(9) is 300.
     */
    public int getOffsetHeight(int position) {

        int result = 0;

        if (mDistances.size() == 0) {
            result = 0;
        } else if (position >= mDistances.size()) {
            result = mDistances.get(mDistances.size() - 1);
        } else {
            result = mDistances.get(position);
        }

        return result;
    }

    
    /**
     * Uses the same clamping: with heights [100, 200, 50], position 9 returns 50 and an empty list
     * gives 0.
     */
    public int getPositionHeight(int position) {
        int result = 0;

        if (mHeights.size() == 0) {
            result = 0;
        } else if (position >= mHeights.size()) {
            result = mHeights.get(mHeights.size() - 1);
        } else {
            result = mHeights.get(position);
        }

        return result;
    }

    /**
     * A height for a position beyond the list is dropped, but the offsets are still recomputed.
     * Every call rescans all rows.
     */
    private void updateViewHeight(int position, int height) {
        if(position < mHeights.size()) {
            mHeights.set(position, height);
        }
        updateOffsets();
    }

    /**
     * Running sum: each row's offset is the total height above it. mDistances must be at least as
     * long as mHeights, which updateDimensions ensures by growing both together.
     */
    private void updateOffsets() {
        int offset = 0;
        for (int i = 0; i < mHeights.size(); i++) {
            mDistances.set(i, offset);
            offset += mHeights.get(i);
        }
    }

    
    /**
     * Handles taps on views tagged with a URL by addUrlNavigation. Taps are ignored until the data
     * and the adapter are initialized, and while the activity's events flag is off. The flag is
     * turned off before launching, to block repeat taps, and turned back on when a link is
     * rejected.
     */
    @Override
    public void onClick(View view) {

        if (EMPApplication.getInstance().isDataInitialized() && initialized) {
            if(mActivity.isEventsEnabled()) {
                mActivity.setEventsEnabled(false);
                Intent intent = new Intent(Intent.ACTION_VIEW);

            String sTag = (String) view.getTag();
            if (sTag != null) {

                // The tag is parsed so that its query parameters can be validated before the
                // intent is built.
                Uri uri = Uri.parse(sTag);
                String sTagString = uri.toString();

                // A store link needs a storeId that passes Helper.isLong, so storeId=abc, or no
                // storeId at all, returns early without launching. Product links check productId,
                // and category links check id, in the same way.
                String shopId = uri.getQueryParameter("storeId");
                if (sTagString.startsWith("em://store?") && (shopId == null || shopId == "undefined" || !Helper.isLong(shopId))) {
                    mActivity.setEventsEnabled(true);
                    return;
                }

                String productId = uri.getQueryParameter("productId");
                if (sTagString.startsWith("em://product?") && (productId == null || productId == "undefined" || !Helper.isLong(productId))) {
                    mActivity.setEventsEnabled(true);
                    return;
                }

                String categoryId = uri.getQueryParameter("id");
                if (sTagString.startsWith("em://category?") && (categoryId == null || categoryId == "undefined" || !Helper.isLong(categoryId))) {
                    mActivity.setEventsEnabled(true);
                    return;
                }

                // Adds sort=recent to the link, and also adds sortOnly=1 for store links.
                if (!sTagString.startsWith("em://store?") || !sTagString.startsWith("em://category?")) {
                    sTagString = sTagString + "&sort=recent";

                    if (sTagString.startsWith("em://store?")) {
                        sTagString = sTagString + "&sortOnly=1";
                    }
                }
                RennozoLog.d(EMPCollectionItemAdapter.class.getSimpleName(), "onClick - launching activity", "tag = " + uri);

                // The VIEW intent carries the edited link and is launched through the activity
                // together with the tapped view.
                intent.setData(Uri.parse(sTagString));
                mActivity.startActivityWithView(view, intent);
            }
        }
    }
    }

    /**
     * Does nothing for a null item. An empty URL clears the view's tag and click listener;
     * otherwise it stores the URL as the view's tag for onClick.
     */
    private void addUrlNavigation(EMSCollectionItem item, View v) {

        if (item != null) {
            if (!Helper.isNullorEmpty(item.getUrl())) {
                
                v.setTag(item.getUrl());
                v.setOnClickListener(this);
            } else {
                v.setTag(null);
                v.setOnClickListener(null);
            }
        }
    }

    /**
     * Places the cell in its grid column at half the screen width minus the margin, then loads its
     * image. Until the shared category sizer exists, the load waits for the view's first layout,
     * which defines the sizer. The listener removes itself on that first call even if the layout
     * had zero size.
     */
    private void loadCategory(String imageUrl, FrameLayout primary, final EMSCollectionItem item, int column) {

        GridLayout.LayoutParams param = new GridLayout.LayoutParams(primary.getLayoutParams());
        param.columnSpec = GridLayout.spec(column);
        param.rowSpec = GridLayout.spec (0);
        param.width = halfWidth - mDefaultMargins;
        param.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        primary.setLayoutParams(param);

        final AspectImageView imageView = (AspectImageView)primary.findViewById(R.id.collectionImageView);
        imageView.setScaleType(ScaleType.FIT_CENTER);
        final AspectImageView iView = imageView;
        
        // A null URL clears the image. getView does not pass null for the second cell, which it
        // hides instead.
        if (imageUrl == null){
            imageView.setImageBitmap(null);
        } else {
            final String iUrl = imageUrl;
            if (EMSViewManager.getCategorySizer() == null) {
                imageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        iView.removeOnLayoutChangeListener(this);
                        // Checked again because several cells may wait on layout at the same time;
                        // only the first to run sets the sizer.
                        if (EMSViewManager.getCategorySizer() == null) {
                            EMSViewManager.setCategorySizer(right - left, bottom - top);
                        }

                        loadCategoryImage(iUrl, iView, item);
                    }
                });
            }
            else {
                loadCategoryImage(iUrl, iView, item);
            }
        }
    }

    /**
     * Requires the category sizer to exist. A sizer height of zero is not applied as a maximum.
     */
    private void loadCategoryImage(String iUrl, AspectImageView iView, final EMSCollectionItem item) {

        iView.setMaxWidth(EMSViewManager.getCategorySizer().getWidth());
        if (EMSViewManager.getCategorySizer().getHeight() != 0) {
            iView.setMaxHeight(EMSViewManager.getCategorySizer().getHeight());
        }

        imageLoader.displayImage(EMSViewManager.getCategorySizer().qualifyUrl(iUrl), iView, emptyLoadingOptions, new ImageLoadingListener(){
            
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The indicator inset here is 1, unlike the resource-sized insets the other loads
                // use.
                com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator((ImageView)view, 1);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                ((ImageView)view).setImageBitmap(loadedImage);
                // The first loaded image fixes the shared height from its aspect ratio. For
                // example, width 522 and a 400 x 600 bitmap give a ratio of 1.5 and a height of
                // 783. Later images keep that height.
                if (EMSViewManager.getCategorySizer().getHeight() == 0) {

                    float ratio  = (float)loadedImage.getHeight() / loadedImage.getWidth();
                    EMSViewManager.getCategorySizer().setHeight((int)(EMSViewManager.getCategorySizer().getWidth() * ratio));
                }
                item.setLoadingCompleted(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Fills the name, store, price and favourite state of one product cell and loads its image. As
     * with categories, the first cell laid out before a product sizer exists defines that sizer
     * and then loads its image.
     */
    private void loadProduct(final FrameLayout convertView, final ProductViewHolder productHolder, final EMSCollectionItem item, final int column) {
        EMSProduct product = column == 0 ? productHolder.primaryProduct : productHolder.secondaryProduct;
        if (product != null) {
            FrameLayout fLayout = column == 0 ? productHolder.primary : productHolder.secondary;

            // The cell is placed in its grid column at half the screen width minus the margin,
            // with its height left to wrap its content.
            GridLayout.LayoutParams param = new GridLayout.LayoutParams(fLayout.getLayoutParams());
            param.columnSpec = GridLayout.spec(column);
            param.rowSpec = GridLayout.spec (0);
            param.width = halfWidth - mDefaultMargins;
            param.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            fLayout.setLayoutParams(param);

            EllipsizingTextView productName = (EllipsizingTextView) fLayout.findViewById(R.id.product_label);
            TextView storeName = (TextView) fLayout.findViewById(R.id.store_name);
            TextView productPrice = (TextView) fLayout.findViewById(R.id.product_price);
            ProductItemImageView imageView = (ProductItemImageView) fLayout.findViewById(R.id.product_image);
            productName.setMaxLines(2);
            productName.setText(product.getCleanName());
            storeName.setText(product.getStoreName());

            EMSPrice price = product.getPrice();
            if (price != null){
                // When the price is missing, the text is blanked so that a recycled cell does not
                // show an old price.
                productPrice.setText(price.toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD));
            }
            else{
                productPrice.setText("");
            }

            final ImageView favButton = (ImageView) fLayout.findViewById(R.id.productBtnFavorite);
            RelativeLayout favHitArea = (RelativeLayout) fLayout.findViewById(R.id.favoriteHitArea);

            // The favourite mark reflects stored favourites only while logged in; otherwise it is
            // cleared.
            if (mActivity.getEMPApplication().getStoreManager().getLogin() != null) {
                favButton.setSelected(EMPApplication.getInstance().getStoreManager().isProductFavorited(product.getProductId()));
            } else {
                favButton.setSelected(false);
            }

            final EMSProduct prod = product;
            favHitArea.setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (EMPApplication.getInstance().isDataInitialized() && initialized) {
                                if (prod.getProductId() != null) {
                                    // Posts the opposite of the current mark as the requested
                                    // state. This handler does not change the mark itself.
                                    EventBus.getDefault().post(new FavoriteChangedEvent(new EMPFavoriteInfo(prod.getProductId(), !favButton.isSelected(), EMSFavoriteType.PRODUCT, null)));
                                }
                            }
                        }
                    }
            );

            final ProductItemImageView iView = imageView;
            if (EMSViewManager.getProductSizer() == null) {
                imageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself on the first layout and loads the image
                        // whether or not it set the sizer.
                        iView.removeOnLayoutChangeListener(this);
                        if (EMSViewManager.getProductSizer() == null) {
                            int width = right - left;
                            int height = bottom - top;
                            EMSViewManager.setProductSizer(width, height);
                        }

                        loadProductImage(convertView, productHolder, iView, item, column);
                    }
                });
            }
            else {
                loadProductImage(convertView, productHolder, imageView, item, column);
            }
            // Moves the price down by 11.6dp converted to pixels, about 35 px at density 3.
            float dpOffset  = (float)11.6;
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOffset, EMPApplication.getInstance().getResources().getDisplayMetrics());
            productPrice.setTranslationY(px);
        }
    }

    /**
     * Reads the holder from the row's tag and compares the product in the given column with the id
     * captured when the load started. An emptied column gives false, and productId must be
     * non-null. Example: a load for product 7 that finishes after the row was rebound to product 9
     * returns false.
     */
    private boolean isProductViewItemMatch(final FrameLayout convertView, final Long productId, final int column){
        ProductViewHolder holder = (ProductViewHolder) convertView.getTag();
        EMSProduct product = (column == 0 ? holder.primaryProduct : holder.secondaryProduct);
        return product == null ? false : productId.equals(product.getProductId());
    }

    /**
     * With a product sizer, the URL is qualified and the view's maximum size is capped to the
     * sizer. Without one, the raw thumbnail URL is used. A missing thumbnail, or an
     * IllegalArgumentException while building the request, shows the fixed drawable fallback
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadProductImage(final FrameLayout convertView, ProductViewHolder productHolder, final ProductItemImageView imageView, final EMSCollectionItem item, final int column) {

        EMSProduct product = column == 0 ? productHolder.primaryProduct : productHolder.secondaryProduct;
        if (product != null){

            FrameLayout fLayout = column == 0 ? productHolder.primary : productHolder.secondary;
            if (product.getDefaultImage() != null && product.getDefaultImage().getThumbnailUrl() != null) {
                try {
                    String url = null;
                    if (EMSViewManager.getProductSizer() == null) {
                        url = product.getDefaultImage().getThumbnailUrl().toString();
                    }
                    else {
                        url = EMSViewManager.getProductSizer().qualifyUrl(product.getDefaultImage().getThumbnailUrl().toString());
                        imageView.setMaxWidth(EMSViewManager.getProductSizer().getWidth());
                        imageView.setMaxHeight(EMSViewManager.getProductSizer().getHeight());
                    }
                    // The id is captured now so that the callback compares against this product,
                    // not whatever the holder shows later.
                    final Long productId = product.getProductId();
                    RennozoLog.w(TAG, "loadProductImage - Submitting url", "url = " + url);
                    imageLoader.displayImage(url, imageView, emptyLoadingOptions, new ImageLoadingListener(){
                        
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator((ImageView)view, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.medium_tile_indicator_inset));
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            ((ImageView) view).setImageDrawable(EMPApplication.getInstance().getResources().getDrawable(R.drawable.emp_bag));
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // Marks the item loaded only if the row still shows the same product
                            // in that column, so a late result in a recycled row does not complete
                            // the wrong item.
                            if(isProductViewItemMatch(convertView, productId, column)) {
                                item.setLoadingCompleted(true);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } catch (IllegalArgumentException ex) {
                    imageLoader.displayImage("drawable://2130837604", imageView, emptyLoadingOptions);
                }
            } else {
                imageLoader.displayImage("drawable://2130837604", imageView, emptyLoadingOptions);
            }
        }
    }

    /**
     * The same check for store rows, comparing store ids. The row's tag must be a StoreHolder, and
     * shopId must be non-null.
     */
    private boolean isShopViewItemMatch(final FrameLayout convertView, final Long shopId, final int column){
        StoreHolder holder = (StoreHolder) convertView.getTag();
        EMSShop shop = (column == 0 ? holder.primaryShop : holder.secondaryShop);
        return shop == null ? false : shopId.equals(shop.getStoreId());
    }

    /**
     * Takes the panel as child `column` of the row's grid, so it depends on getView adding primary
     * then secondary. A missing item or store hides the panel. Otherwise, the panel is sized to
     * half the screen minus the margin, and its preview images, name and logo are loaded.
     */
    private void loadShop(final FrameLayout convertView, final StoreHolder holder, final EMPListItemBase itemBase, final int column) {

        final boolean primary = column == 0;
        final EMSCollectionItem item = primary ? itemBase.getPrimaryItem() : itemBase.getSecondaryItem();

        final EMSShop shop = item != null ? item.getStore() : null;

        GridLayout gridLayout = (GridLayout)convertView.getChildAt(0);
        LinearLayout storeLayout = (LinearLayout)gridLayout.getChildAt(column);

        if (shop == null) {
            storeLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            storeLayout.setVisibility(View.VISIBLE);

            GridLayout.LayoutParams param = new GridLayout.LayoutParams(storeLayout.getLayoutParams());
            param.columnSpec = GridLayout.spec(column);
            param.rowSpec = GridLayout.spec (0);
            param.width = halfWidth - mDefaultMargins;
            param.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            storeLayout.setLayoutParams(param);

            List<String> prodList = shop.getPreviewProducts();
            // The primary top-left preview view is the size template for the shared inset sizer,
            // even when the secondary panel is being loaded.
            final ImageView template = holder.pTopLeft;

            // Preview images load only when the store lists at least one. Otherwise, the views
            // cleared on recycle stay empty.
            if(prodList != null && prodList.size() > 0) {
                item.setAllProductsExist(true);
                if (EMSViewManager.getStoreProductInsetSizer() == null) {
                    template.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            template.removeOnLayoutChangeListener(this);

                            if (EMSViewManager.getStoreProductInsetSizer() == null) {

                                EMSViewManager.setStoreProductInsetSizer(right - left, bottom - top);
                            }

                            // Runs on the template's first layout, after the sizer has been set,
                            // whether by this panel or by an earlier one.
                            loadStoreProductInsets(convertView, holder, itemBase, column);
                        }
                    });
                }
                else {
                    loadStoreProductInsets(convertView, holder, itemBase, column);
                }
            }

            holder.getStoreName(primary).setText(shop.getName() + " ");

            final ImageView logoImage = holder.getLogo(primary);
            // The logo follows the same first-layout scheme with its own sizer.
            if (EMSViewManager.getLogoInsetSizer() == null) {

                logoImage.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        logoImage.removeOnLayoutChangeListener(this);

                        if (EMSViewManager.getLogoInsetSizer() == null) {
                            EMSViewManager.setLogoInsetSizer(right - left, bottom - top);
                        }

                        loadStoreLogo(convertView, holder, itemBase, column);
                    }
                });
            }
            else {
                loadStoreLogo(convertView, holder, itemBase, column);
            }
        }
    }

    /**
     * Requires a non-null item and an existing logo sizer; loadShop calls this only once both
     * hold.
     */
    private void loadStoreLogo(final FrameLayout convertView, StoreHolder holder, EMPListItemBase itemBase, final int column) {
        final boolean primary = column == 0;
        final EMSCollectionItem item = primary ? itemBase.getPrimaryItem() : itemBase.getSecondaryItem();

        EMSShop shop = item.getStore();
        if (shop != null) {

            RennozoLog.w(TAG, "loadStoreLogo", String.format("Shop id: %s - shop name: %s", shop.getStoreId(), shop.getName()));

            ImageView imageView = holder.getLogo(primary);

            String url = shop.getLogoUrl();

            // A missing or empty logo URL clears the view and leaves the item's logo flag
            // untouched.
            if (url == null || url.isEmpty()) {
                imageView.setImageBitmap(null);
            } else {
                item.setLogoExists(true);

                final FrameLayout holdView = convertView;
                final Long shopId = shop.getStoreId();
                imageView.setMaxWidth(EMSViewManager.getLogoInsetSizer().getWidth());
                imageView.setMaxHeight(EMSViewManager.getLogoInsetSizer().getHeight());

                // Each logo URL gains its column and store id, for example type=secondary and
                // shopId=42 for store 42 in the right panel. As a result, the same logo in the
                // left and right columns gives two distinct request URLs.
                String displayBaseType = "&type=" + (column == 0 ? "primary" : "secondary");
                String holdUrl = EMSViewManager.getLogoInsetSizer().qualifyUrl(url);
                holdUrl += displayBaseType;
                holdUrl += "&shopId=" + shopId;

                RennozoLog.w(TAG, "loadStoreLogo", String.format("Shop id: %s - url: %s", shop.getStoreId(), holdUrl));

                final EMSCollectionItem shopItem = item;
                imageLoader.displayImage(holdUrl, imageView, logoOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        if(isShopViewItemMatch(holdView, shopId, column)) {
                            // Slot 0 of the item's grid completion flags belongs to the logo;
                            // slots 1 to 4 belong to the preview images.
                            shopItem.setLoadingGridCompleted(0, true);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        }
    }

    /**
     * Loads up to four preview images into the top-left, top-right, bottom-left and bottom-right
     * views, in that order. Previews beyond the fourth are ignored, and views without a preview
     * are cleared. Example: two previews fill the top two views and clear the bottom two.
     */
    private void loadStoreProductInsets(final FrameLayout convertView, final StoreHolder holder, EMPListItemBase itemBase, final int column) {

        final boolean primary = column == 0;
        final EMSCollectionItem item = primary ? itemBase.getPrimaryItem() : itemBase.getSecondaryItem();

        final EMSShop shop = item.getStore();
        if (shop != null) {

            ImageView[] iViews = {holder.getTopLeft(primary), holder.getTopRight(primary), holder.getBottomLeft(primary), holder.getBottomRight(primary)};
            List<String> prodList = shop.getPreviewProducts();

            final FrameLayout holdView = convertView;
            final Long shopId = shop.getStoreId();
            String displayBaseType = "&type=" + (column == 0 ? "primary" : "secondary");

            for (int ndx = 0; ndx < 4; ndx++) {

                final ImageView imageView = iViews[ndx];
                imageView.setMaxWidth(EMSViewManager.getStoreProductInsetSizer().getWidth());
                imageView.setMaxHeight(EMSViewManager.getStoreProductInsetSizer().getHeight());
                final int iNdx = ndx;
                String url;
                // Each preview URL gets the same type and shopId suffix as the logo.
                if (prodList != null && ndx < prodList.size()) {
                    imageView.setImageBitmap(null);
                    url = EMSViewManager.getStoreProductInsetSizer().qualifyUrl(prodList.get(ndx));
                    url += displayBaseType;
                    url += "&shopId=" + shopId;

                    final EMSCollectionItem shopItem = item;
                    imageLoader.displayImage(url, imageView, emptyLoadingOptions, new ImageLoadingListener() {
                        
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator(imageView, (int)EMPApplication.getInstance().getResources().getDimension(R.dimen.small_tile_indicator_inset));
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // A failed preview falls back to the fixed drawable, loaded without
                            // the preview options.
                            imageLoader.displayImage("drawable://2130837604", imageView);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            if(isShopViewItemMatch(holdView, shopId, column)) {
                                // Preview ndx sets grid slot ndx + 1, and only while the row still
                                // shows the same store.
                                shopItem.setLoadingGridCompleted(iNdx + 1, true);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Runs on the timer thread but does all of its checks on the UI thread, so it reads adapter
     * state and calls listeners there. Each tick first checks the timeout: once past it, the task
     * reports false, loads the stub POV and stops the timer. It then waits for isLoadingComplete
     * when the POV is open, or for isPovComplete when it is closed, and reports true once and
     * stops.
     */
    private class LoadTimerTask extends TimerTask {

        private loadStateEnum loadState;
        private EMPCollectionItemAdapter main;

        public loadStateEnum getLoadState(){
            return loadState;
        }

        private LoadTimerTask(EMPCollectionItemAdapter main){
            this.main = main;
            this.loadState = loadStateEnum.Initializing;
        }

        @Override
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {

                    loadState = loadStateEnum.Running;
                    boolean verified = false;
                    // Wall-clock ms elapsed since the run started. For example, with a 10 s
                    // timeout, mLoadTimeMs is 10000, and the first tick after 10000 ms takes this
                    // branch.
                    if(new Date().getTime() - mTaskStartTime.getTime() > mLoadTimeMs){
                        if(dataLoadedListener != null){
                            dataLoadedListener.onDataLoaded(false);
                            // set listener null to avoid sending event multiple times.
                            dataLoadedListener = null;
                        }
                        loadStubPovIfNeeded();
                        loadTimer.cancel();
                        loadTimer.purge();
                        loadState = loadStateEnum.Completed;
                    }

                    // These checks still run in the same tick after a timeout. By then the
                    // listener is null, so nothing further is reported.
                    if(EMPApplication.getInstance().getViewManager().isPovOpen()) {
                        if (main.isLoadingComplete()) {
                            loadTimer.cancel();
                            loadTimer.purge();
                            verified = true;
                            loadState = loadStateEnum.Completed;
                        }
                        // in the scenario where the POV is open and we are not done loading, the timer will continue to run.
                        if(verified && dataLoadedListener != null){
                            dataLoadedListener.onDataLoaded(true);
                            dataLoadedListener = null;
                        }
                    }
                    else if(main.isPovComplete()){
                        loadTimer.cancel();
                        loadTimer.purge();
                        loadState = loadStateEnum.Completed;
                        if(dataLoadedListener != null){
                            dataLoadedListener.onDataLoaded(true);
                            // set listener null to avoid sending event multiple times.
                            dataLoadedListener = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * While the POV is closed and not complete, the stub bitmap from EMSViewManager is handed to
     * the splitter in place of the downloaded image.
     */
    private void loadStubPovIfNeeded(){
        if (!EMPApplication.getInstance().getViewManager().isPovOpen()) {
            if (!isPovComplete()) {
                Bitmap bitmap = EMSViewManager.getPovStub();
                mSplitter.loadImage(bitmap, 0);
            }
        }
    }
}
