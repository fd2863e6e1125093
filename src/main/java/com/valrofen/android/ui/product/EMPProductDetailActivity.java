/*
 * Shows one product's detail screen: the product comes serialized in the launching intent, or is
 * fetched by the numeric productId query parameter of a VIEW deep link, and displayProduct then
 * fills in the name, price, HTML description, variant spinners, return policy, shipping text,
 * image pager, favorite state and shop section. Variant spinners find their option in the product
 * model through two maps between option ids and generated view ids, and each valid choice
 * recomputes the price and quantity limit. Adding to the bag runs through addToBag, a login prompt
 * when no one is signed in, addToBagValidated and then addToShoppingBag, with an optional coupon
 * check in between. The canAddToBag and mIgnoreActivityClick flags block repeated taps until a
 * callback, dialog, activity result or resume clears them. Favorites are toggled on screen first
 * and then reconciled by updateFavorites, which also runs on sign-out and favorites-changed
 * events.
 */
package com.valrofen.android.ui.product;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.FavoritesChangedEvent;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.events.UpdateBagCountEvent;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSImage;
import com.valrofen.android.managers.retail.EMSPrice;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSProductVariant;
import com.valrofen.android.managers.retail.EMSProductVariantChoice;
import com.valrofen.android.managers.retail.EMSProductVariantOption;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShippingOption;
import com.valrofen.android.managers.retail.EMSShipsFrom;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.store.EMSCalculateCouponResponse;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.EMPGlobals;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.shop.EMSShopActivity;
import com.valrofen.android.ui.store.EMPProductAdapter;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.CircleBitmapDisplayer;
import com.valrofen.android.ui.util.EMPShareHelper;
import com.valrofen.android.ui.util.SafeAlertDialogFragment;
import com.valrofen.android.ui.util.ViewPagerAdapter;
import com.valrofen.android.ui.widgets.CirclePageIndicator;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayView;

public class EMPProductDetailActivity extends EMPBaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult dispatches on them: the
     * first two come back from the login screen through showRequestDialog, the third from the
     * image viewer.
     */
    public static final int ADD_TO_BAG_REQUEST_CODE = 777;
    public static final int FAVORITE_REQUEST_CODE = 888;
    public static final int IMAGEVIEWER_REQUEST_CODE = 101;
    static final String TAG = EMPProductDetailActivity.class.getSimpleName();
    /**
     * Extra key under which getIntent stores the serialized product and onCreate reads it back.
     */
    public static String KEY_PRODUCT = "Product";
    ImageLoader imageLoader;
    DisplayImageOptions logoOptions;
    public TextView mAddToBagTextView;
    /**
     * Set together by the favorite button in onClick. mCurrentView is what onActivityResult uses
     * to replay the toggle after a login; it is nulled once replayed.
     */
    public long mCurrentProductId;
    public View mCurrentView;
    public boolean mFavoriteFlag;
    public TextView mMoreFromThisShopTitle;
    public TwoWayView mShopList;
    EMSProduct mProduct;
    /**
     * Set before opening another screen so a second tap cannot open one more. onResume clears it,
     * but only when the network is connected.
     */
    boolean mIgnoreActivityClick;
    /**
     * Set when an image is tapped and cleared only when the image viewer returns RESULT_OK, so a
     * second viewer cannot be opened while the first is up.
     */
    boolean mImageViewInProgress;
    private EMSCategory category;
    private FrameLayout mDescFrame;
    private View mDescOverlay;
    private WebView mDescWebView;
    /**
     * Starts false, so the first ToggleDescription expands the description frame.
     */
    private boolean mDescriptionExpanded;
    /**
     * Quantity chosen by the user, counting from 1: spinner position 0 maps to 1, position 4 to 5.
     */
    private int mQuantity = 1;
    /**
     * variantMap goes from option id to the generated spinner view id, and viewMap goes back.
     * Spinner listeners use viewMap to find their option from the view's id.
     */
    private HashMap<Long, Integer> variantMap = new HashMap<Long, Integer>();
    private HashMap<Integer, Long> viewMap = new HashMap<Integer, Long>();
    private LayoutInflater layoutInflater;
    private DisplayImageOptions options;
    private ScrollView mScrollContainer;
    private TextView mPoliciesView;
    private TextView mShippingInfoView;
    /**
     * Variant chosen when add to bag had to wait for a login. onActivityResult passes it to
     * addToBagValidated once the login succeeds.
     */
    private Long mVariantId;
    private ImageView mPreloader;
    private EMSShop mShop;
    /**
     * Cleared at the start of addToBag and set again by every path that ends the attempt: the
     * toast, the sold-out and low-quantity dialogs, the login dialog's negative button, a non-OK
     * activity result and both network callbacks.
     */
    private boolean canAddToBag = true;
    /**
     * True from onCreate until the first onResume with a network connection. That first resume
     * then skips the favorites refresh, because displayProduct already runs updateFavorites.
     * Offline resumes leave it true.
     */
    private boolean creating;
    private boolean updating;

    public EMSCategory getCategory() {
        return category;
    }

    public void setCategory(EMSCategory category) {
        this.category = category;
    }

    /**
     * Builds the explicit intent that opens this screen for a product; onCreate reads the product
     * back from KEY_PRODUCT.
     */
    public static Intent getIntent(Context context, EMSProduct product) {
        Intent intent = new Intent(context, EMPProductDetailActivity.class);
        intent.putExtra(KEY_PRODUCT, product);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onResume tell the resume right after creation apart from later returns to this
        // screen.
        creating = true;

        imageLoader = EMPApplication.getInstance().getImageLoader();

        setContentView(R.layout.activity_product_detail);

        // Memory and disk caching for the product images in the pager.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mScrollContainer = (ScrollView) findViewById(R.id.productContainer);
        mPoliciesView = (TextView) findViewById(R.id.productPolicies);
        mShippingInfoView = (TextView) findViewById(R.id.productShippingInfo);
        mAddToBagTextView = (TextView) findViewById(R.id.productBtnAddToBag);
        mMoreFromThisShopTitle = (TextView) findViewById(R.id.productMoreFromShopTitle);
        mShopList = (TwoWayView) findViewById(R.id.productShopProductsContainer);

        mDescWebView = (WebView) findViewById(R.id.productDescription);

        mDescFrame = (FrameLayout) findViewById(R.id.product_description_frame);

        mPreloader = (ImageView) findViewById(R.id.productImagePreloader);

        // The description, policies and shipping titles and bodies all go to onClick, which
        // toggles the matching section. Ids missing from the layout are skipped.
        setOnClickListener(new int[]{R.id.productDescriptionTitle, R.id.productPolicies,
                R.id.productPoliciesTitle, R.id.productShippingInfo,
                R.id.productShippingInfoTitle});

        // Shop logo options: shown as a circle with a 1-wide grey border by CircleBitmapDisplayer.
        logoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(getResources().getColor(R.color.emp_grey),
                        1))
                .build();

        // Add to bag stays disabled and grey until loadShop succeeds, because addToBag reads
        // mShop.
        mAddToBagTextView.setEnabled(false);
        mAddToBagTextView.setBackgroundColor(getBaseContext().getResources().getColor(R.color.emp_lightgrey));

        Intent intent = getIntent();
        String action = intent.getAction();
        Long productId = 0L;
        // Serialized-product path. A product without a description is not displayed, so the screen
        // stays empty with the button disabled.
        if (getIntent().hasExtra(KEY_PRODUCT)) {
            EMSProduct product = (EMSProduct) getIntent().getSerializableExtra(KEY_PRODUCT);
            if (product == null) {
                return;
            }

            if (product.getDescription() != null) {
                displayProduct(product);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) { // This is a deep link

            RennozoLog.d(TAG, "onCreate", "intentPath=" + intent.getDataString());
            Uri intentUri = Uri.parse(intent.getDataString());
            String id = intentUri.getQueryParameter("productId");

            if (id == null || !Helper.isLong(id)) {

                SafeAlertDialogFragment alertDialogFragment = SafeAlertDialogFragment.
                        newInstance(R.string.error_2020_title,
                                R.string.error_2020_description,
                                R.string.dialog_positive);

                alertDialogFragment.setCancelable(false);
                alertDialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialogFragment.show(getFragmentManager(), "dialog");
                return;
            }

            productId = Long.parseLong(id);
            displayProduct(productId);
        }

        // Every finger lift on the description that ends no drag toggles its collapsed or
        // expanded state. Returning false leaves each event to the WebView too, so it can still
        // scroll and handle links.
        mDescWebView.setOnTouchListener(new View.OnTouchListener() {

            // Touch state machine. DOWN from RELEASED moves to TOUCHED, MOVE from TOUCHED moves to
            // DRAGGING, and UP toggles unless the state is DRAGGING, then resets to RELEASED. Any
            // other action, or a DOWN while not released, sets UNDEFINED. Because MOVE only acts
            // on TOUCHED, an UNDEFINED gesture still toggles on UP.
            private int fingerState = FINGER_RELEASED;
            private static final int FINGER_RELEASED = 0;
            private static final int FINGER_TOUCHED = 1;
            private static final int FINGER_DRAGGING = 2;
            private static final int FINGER_UNDEFINED = 3;

            /**
             * Toggles the description when the finger is lifted from the description without a drag.
             */
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (fingerState == FINGER_RELEASED) fingerState = FINGER_TOUCHED;
                        else fingerState = FINGER_UNDEFINED;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (fingerState != FINGER_DRAGGING) ToggleDescription();
                        fingerState = FINGER_RELEASED;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (fingerState == FINGER_TOUCHED) fingerState = FINGER_DRAGGING;
                        break;
                    default:
                        fingerState = FINGER_UNDEFINED;
                }
                return false;
            }
        });
    }

    /**
     * Fetches the shop of the product. On success it enables the add-to-bag button, keeps the shop
     * in mShop for addToBag and tracking, and loads its logo.
     */
    private void loadShop(Long shopId) {
        final Context activity = this;
        EMPApplication.getInstance().getRetailManager()
                .shopDetail(shopId,
                        new EMSRetailManager.Listener<EMSShop>() {

                            @Override
                            public void onSuccess(EMSShop shop) {

                                mAddToBagTextView.setEnabled(true);
                                mAddToBagTextView.setBackgroundColor(getBaseContext().getResources().getColor(R.color.emp_red_text));

                                mShop = shop;

                                // Logo URLs go through the shared logo inset sizer. If the sizer
                                // is not yet set, the image view is measured on its first layout
                                // and the sizer is built from that width and height before the URL
                                // is qualified.
                                if (shop.getLogoUrl() != null && !shop.getLogoUrl().isEmpty()) {
                                    final EMSShop shopThis = shop;

                                    final ImageView logoImage = (ImageView) findViewById(R.id.productShopLogo);
                                    if (EMSViewManager.getLogoInsetSizer() == null) {
                                        logoImage.addOnLayoutChangeListener(
                                                new View.OnLayoutChangeListener() {
                                                    @Override
                                                    public void onLayoutChange(View view, int left, int top,
                                                                               int right, int bottom,
                                                                               int oldLeft, int oldTop,
                                                                               int oldRight, int oldBottom) {
                                                        // Removing the listener first makes it run once,
                                                        // even though later layouts of the logo view would
                                                        // call it again.
                                                        logoImage.removeOnLayoutChangeListener(this);

                                                        // Checked again because the sizer may have been set
                                                        // by another view between registering and this
                                                        // layout.
                                                        if (EMSViewManager.getLogoInsetSizer() == null) {
                                                            EMSViewManager.setLogoInsetSizer(right - left, bottom - top);
                                                        }
                                                        imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().qualifyUrl(shopThis.getLogoUrl()),
                                                                logoImage, logoOptions);
                                                    }
                                                });
                                    } else {
                                        imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().qualifyUrl(shopThis.getLogoUrl()),
                                                logoImage, logoOptions);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(RennozoException exception) {
                                if (activity instanceof EMPBaseActivity) {
                                    ((EMPBaseActivity) activity).handleException(exception);
                                }
                            }

                                }, this
                );
    }

    /**
     * Fetches one product by id through the batch products call. The first result is displayed; an
     * empty or null list leaves the screen as it is.
     */
    private void displayProduct(Long productId) {

        Long[] productIds = new Long[1];
        productIds[0] = productId;
        ((EMPApplication) getApplication()).getRetailManager().products(productIds,
                new EMSRetailManager.Listener<List<EMSProduct>>() {

                    @Override
                    public void onSuccess(List<EMSProduct> results) {

                        RennozoLog.d(TAG, "fetchProducts", "onSuccess");
                        showActivityProgress(false);
                        if (results != null && results.size() > 0) {
                            displayProduct(results.get(0));
                        }
                    }

                    @Override
                    public void onFailure(RennozoException exception) {

                        Helper.logException(TAG, "fetchProducts", "onFailure", exception);
                        showActivityProgress(false);
                        handleException(exception);
                    }
                }, this);
    }

    private void displayProduct(EMSProduct product) {

        // mProduct must be set before anything below, because the price, variant, favorite and
        // tracking code reads the field rather than the parameter.
        mProduct = product;

        loadShop(product.getStoreId());

            // productIdString and storeIdString fall back to "none" and never return null, so this
            // event is logged for every product displayed.
            if (productIdString() != null && storeIdString() != null)
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(
                    this,
                    "Product Detail: Product Appeared",
                    "Product", productIdString(),
                    "Store", storeIdString());

        // initialize runs before the price, option and variant lookups that follow.
        mProduct.initialize();

        setTextOnView(product.getCleanName(), R.id.productName);

        setPriceAndQuantity();

        // The description is raw HTML, loaded with a null base URL as UTF-8 text.
        mDescWebView.loadDataWithBaseURL(null, product.getDescription(), "text/html", "UTF-8", null);

        ((Spinner) findViewById(R.id.productQuantity)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mQuantity = i + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        displayVariant(product);

        if (product.isReturnsAccepted()) {
            mPoliciesView.setText(R.string.product_returns_accepted);
        } else {
            mPoliciesView.setText(R.string.product_returns_not_accepted);
        }

        // Shipping text is built in sections: ships-from city and state, ships-to countries, then
        // one block per shipping option. Each city, state or country gets a three-space indent;
        // countries share one line. For example, a city of "Austin" with no state and ships-to
        // ["US"] yields the ships-from label, "   Austin", a blank line, the ships-to label and "
        // US".
        String shipText = "";

        EMSShipsFrom shipsFrom = product.getShipsFrom();
        if (shipsFrom != null) {
            if (!Helper.isNullorEmpty(shipsFrom.getCity()) || !Helper.isNullorEmpty(shipsFrom.getState())) {
                shipText += getString(R.string.product_ships_from_label) + "\n";
                if (!Helper.isNullorEmpty(shipsFrom.getCity()))
                    shipText += "   " + shipsFrom.getCity() + "\n";
                if (!Helper.isNullorEmpty(shipsFrom.getState()))
                    shipText += "   " + shipsFrom.getState() + "\n";
            }
        }
        List<String> shipsTo = product.getShipsTo();
        if (shipsTo != null && !shipsTo.isEmpty()) {
            // A reference comparison: it holds only while shipText is still the untouched ""
            // literal, since every concatenation makes a new string. The first section therefore
            // gets no leading blank line and each later section does.
            if (shipText != "") shipText += "\n";
            shipText += getString(R.string.product_ships_to_label) + '\n';
            for (String country : shipsTo) {
                shipText += "   " + country;
            }
        }
        List<EMSShippingOption> shipList = product.getShippingOptions();
        if (shipList != null && !shipList.isEmpty()) {
            for (EMSShippingOption ship : shipList) {
                // Each shipping option block is separated from the text before it by a blank line.
                if (shipText != "") shipText += "\n";
                if (!Helper.isNullorEmpty(ship.getName()))
                    shipText += getString(R.string.product_shipping_method) + " " + ship.getName() + "\n";
                // A cost of 0, at any scale, shows the "free" text.
                if (ship.getCost() != null)
                    shipText += getString(R.string.product_cost_label) + "  " +
                            (ship.getCost().compareTo(BigDecimal.ZERO) == 0 ?
                                    getString(R.string.free) :
                                    Helper.currencyFormat(ship.getCost())
                            ) + '\n';
                if (ship.getAdditionalItemCost() != null)
                    shipText += getString(R.string.product_additional_cost_label) + "  " +
                            (ship.getAdditionalItemCost().compareTo(BigDecimal.ZERO) == 0 ?
                                    getString(R.string.free) :
                                    Helper.currencyFormat(ship.getAdditionalItemCost())
                            ) + '\n';
                shipText += getString(R.string.product_shiptype_label) + "  " + ship.getShippingType() + "\n";
                shipText += getString(R.string.product_handling_days_label) + "  " + ship.getHandlingDays().toString() + "\n";
            }
        }
        // The trimmed copy only tests for whitespace-only text; the untrimmed text is what gets
        // shown.
        String shipInfo = shipText.trim();
        if (Helper.isNullorEmpty(shipInfo)) {
            mShippingInfoView.setText(getString(R.string.no_shipping_info));
        } else {
            mShippingInfoView.setText(shipText);
        }

        final ViewPager imagePager = (ViewPager) findViewById(R.id.productImagePager);
        // The pager builds one ImageView per product image. Building any page hides the preloader.
        ViewPagerAdapter<EMSImage> pagerAdapter = new ViewPagerAdapter<EMSImage>(product.getImages()) {

            @Override
            protected View getView(ViewGroup container, final EMSImage item) {

                ImageView view = new ImageView(EMPProductDetailActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                mPreloader.setVisibility(View.GONE);

                if (Helper.isNullorEmpty(item.getProcessedUrl())) {
                    imageLoader.displayImage("drawable://2130837604", view);
                } else {

                    imageLoader.displayImage(item.getProcessedUrl(), view, EMPProductDetailActivity.this.options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Shows a loading indicator in the image view, inset by the
                            // medium-large tile dimension, while the image downloads.
                            com.valrofen.android.ui.util.Helper.createAndStartLoadingIndicator(
                                    (ImageView) view,
                                    (int) EMPApplication.getInstance().getResources().getDimension(R.dimen.medium_large_tile_indicator_inset));
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            imageLoader.displayImage("drawable://2130837604",
                                    (ImageView) view);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ((ImageView) view).setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
                // A tap opens the full-screen viewer at the current page with a copy of the image
                // list. Both guard flags are set first, so a double tap cannot start two viewers.
                // onActivityResult later reads the page the viewer returns.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!mImageViewInProgress && !mIgnoreActivityClick) {
                            mImageViewInProgress = true;
                            mIgnoreActivityClick = true;

                            RennozoLog.d(TAG, "onClick", "szcall - Entering");

                            if (mProduct == null || mProduct.getImages() == null || mProduct.getImages().size() == 0) {
                                return;
                            }

                            Intent intent = EMPImageViewActivity.getIntent(
                                    EMPProductDetailActivity.this,
                                    new ArrayList<EMSImage>(mProduct.getImages()),
                                    imagePager.getCurrentItem());

                            if (productIdString() != null && storeIdString() != null)
                                getEMPApplication().getTracker().logEventWithObjectsAndKeys(getApplicationContext(),
                                    "Product: Image",
                                    "Product", productIdString(),
                                    "Store", storeIdString());

                            startActivityForResultWithView(v, intent, IMAGEVIEWER_REQUEST_CODE);
                        }
                    }
                });

                return view;
            }
        };

        imagePager.setAdapter(pagerAdapter);

        CirclePageIndicator titleIndicator = (CirclePageIndicator)
                findViewById(R.id.productImagePageIndicator);
        // The page indicator is attached only when there are at least two images; one image shows
        // no dots.
        if (product.getImages().size() > 1) {
            titleIndicator.setFillColor(Color.WHITE);
            titleIndicator.setViewPager(imagePager);
        } else {
            titleIndicator.setVisibility(View.GONE);
        }

        // Animates height changes in the layout, such as the description frame growing or
        // shrinking in ToggleDescription. CHANGING transitions can only be enabled from Jelly Bean
        // on.
        LayoutTransition transition = new LayoutTransition();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.productLinearLayout);

        linearLayout.setLayoutTransition(transition);

        // Sets the favorite button's selected state from the signed-in user's favorites.
        updateFavorites();

        findViewById(R.id.productBtnFavorite).setOnClickListener(this);
        findViewById(R.id.productBtnShare).setOnClickListener(this);

        // Fills the shop section from the product's own store object, while loadShop fetches the
        // shop separately by store id.
        displayStoreData(product.getStore());
    }

    /**
     * Used as tracking values. When there is no product or id they return "none" instead of null.
     */
    final String productIdString() {
        return (mProduct != null && mProduct.getProductId() != null ?
                mProduct.getProductId().toString() :
                "none");
    }

    final String storeIdString() {
        return (mProduct != null && mProduct.getStoreId() != null ?
                mProduct.getStoreId().toString() :
                "none");
    }

    /**
     * Clears the favorite button, then selects it if the product id is among the user's favorite
     * products. When the store manager holds no favorites yet they are fetched, and the button is
     * set in the callback. Signed out, the button stays cleared. The shop list is then redrawn so
     * its items show current favorite state.
     */
    final void updateFavorites() {

        if (mProduct != null) {

            findViewById(R.id.productBtnFavorite).setSelected(false);

            if (getStoreManager().getLogin() != null) {

                if (getStoreManager().getFavorites() == null) {

                    EMPApplication.getInstance().getFavoritesManager()
                            .fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>() {
                                        @Override
                                        public void onSuccess(EMSFavorites result, String tag, int maxAge) {

                                            // Linear scan that stops at the first match. Ids are
                                            // compared with equals because they are boxed Longs.
                                            if (result.getProducts() != null) for (Long productId : result.getProducts()) {
                                                if (productId.equals(mProduct.getProductId())) {
                                                    findViewById(R.id.productBtnFavorite).setSelected(true);
                                                    break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onNotModified() {

                                        }

                                        @Override
                                        public void onFailure(RennozoException exception) {

                                        }
                                    }
                            );

                } else if (getStoreManager().getFavorites() != null && getStoreManager().getFavorites().getProducts() != null) {

                    for (Long productId : getStoreManager().getFavorites().getProducts()) {
                        if (productId.equals(mProduct.getProductId())) {
                            findViewById(R.id.productBtnFavorite).setSelected(true);
                            break;
                        }
                    }
                }
            }

            if (mShopList != null && mShopList.getAdapter() != null)
                ((EMPProductAdapter) mShopList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Adds one spinner per option that has at least one choice. An option with no choices adds no
     * view but is still entered in both id maps.
     */
    private void addVariant(LinearLayout variantContainer, EMSProductVariantOption option) {

        // get an available view id
        int currId = com.valrofen.android.ui.util.Helper.generateViewId();

        // map the view id to the option id
        variantMap.put(option.getId(), currId);
        viewMap.put(currId, option.getId());

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.product_detail_item_height));
        itemParams.bottomMargin = (int) getResources().getDimension(R.dimen.product_detail_spacing);

        if (option.getVariantChoices().size() != 0) {
            //  'List' type options (e.g. size, color): the user selects one
            //  of the offered choices from a spinner.
            final Spinner spinner = new Spinner(this);
            spinner.setId(currId);
            spinner.setAdapter(new ProductVariantAdapter(this, option));
            spinner.setBackgroundResource(R.drawable.product_detail_item_bg);
            spinner.setPadding(0, 0, 0, 0);
            variantContainer.addView(spinner, itemParams);
            // Consumes every touch and opens the spinner by hand on finger lift. First, if the
            // option has more than two choices, the product is asked to update its options: three
            // sizes triggers the update, two does not.
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        RennozoLog.d(TAG, "onClick", "Variant option clicked ");
                        EMSProductVariantOption opt = mProduct.getOptionById(viewMap.get(v.getId()));
                        if (opt.getVariantChoices().size() > 2) {
                            RennozoLog.d(TAG, "onClick", "Variant option clicked - calling updateOptions");
                            mProduct.updateOptions(opt);
                        }
                        spinner.performClick();
                    }
                    return true;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The option is looked up fresh from the product through viewMap instead of
                    // captured, so the listener works with the product's current option object.
                    EMSProductVariantOption opt = mProduct.getOptionById(viewMap.get(adapterView.getId()));
                    RennozoLog.d(TAG, "onItemSelected", "Entered ");
                    if (opt.getId() != null)
                        getEMPApplication().getTracker()
                                .logEventWithObjectsAndKeys(getBaseContext(),
                                        "Product Detail Popover: Variant Selected",
                                        "Variant", opt.getId().toString());
                    if (opt.isList()) {
                        EMSProductVariantChoice choice = (EMSProductVariantChoice) adapterView.getItemAtPosition(i);
                        // A disabled choice is ignored: the product keeps its previous choice and
                        // the price and quantity are not recomputed.
                        if (choice.isEnabled()) {
                            RennozoLog.d(TAG, "onItemSelected", "choice.isEnabled ");
                            mProduct.setChoice(choice);
                            setPriceAndQuantity();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

    }

    /**
     * Once the product has variants and every option has a choice, the matched variant's price and
     * stock drive the display. Otherwise the product's own price or its min-max range is shown, or
     * blank when there is no price. A variant without a price leaves the previous price text in
     * place.
     */
    private void setPriceAndQuantity() {
        if (mProduct.hasVariants() && mProduct.allOptionsSelected()) {
            EMSProductVariant variant = mProduct.getVariantFromChoices();
            if (variant.getPrice() != null) {
                setTextOnView(variant.getPrice().toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD), R.id.productPrice);
            }
            ((Spinner) findViewById(R.id.productQuantity)).setAdapter(new QuantitySpinnerAdapter(
                    Math.min(EMSProduct.MAX_QUANTITY,
                            (variant.getQuantity() == null || variant.getQuantity().getIntegerValue() == null) ? EMSProduct.MAX_QUANTITY : variant.getQuantity().getIntegerValue())
            ));
        } else {
            EMSPrice price = mProduct.getPrice();
            if (price != null) {
                if (!mProduct.isPriceRange)
                    setTextOnView(price.toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD), R.id.productPrice);
                else {

                    // A price range renders as "min - max", with each end truncated by the same
                    // threshold as a single price.
                    String rangePrice = mProduct.minPrice.toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD)
                            + " - " + mProduct.maxPrice.toStringWithSymbolTruncated(EMPGlobals.CURRENCY_NO_DECIMAL_THRESHOLD);
                    setTextOnView(rangePrice, R.id.productPrice);
                }
            } else {
                setTextOnView("", R.id.productPrice);
            }
            ((Spinner) findViewById(R.id.productQuantity)).setAdapter(new QuantitySpinnerAdapter(
                    Math.min(EMSProduct.MAX_QUANTITY, (mProduct.getQuantity() == null || mProduct.getQuantity().getIntegerValue() == null) ? EMSProduct.MAX_QUANTITY : mProduct.getQuantity().getIntegerValue())
            ));
        }
    }

    /**
     * Adds spinners in the product's option order; a null option list adds none.
     */
    private void displayVariant(EMSProduct product) {
        LinearLayout variantContainer = (LinearLayout) findViewById(R.id.productVariations);
        if (product.getVariantOptions() != null) {
            for (EMSProductVariantOption option : product.getVariantOptions()) {
                addVariant(variantContainer, option);
            }
        }
    }

    private void setTextOnView(String text, int id) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Fills the shop section: title, a horizontal list of other products from the same shop, and
     * click targets that open the shop. An inactive shop hides the list and relabels the
     * add-to-bag button.
     */
    private void displayStoreData(final EMSShop store) {

        setTextOnView(store.getName(), R.id.productShopTitle);

        // The adapter starts empty and is filled when the store's products arrive. Tapping an item
        // opens a new detail screen for that product.
        final EMPProductAdapter productsAdapter = new EMPProductAdapter(this, new ArrayList());
        productsAdapter.setItemWidth((int) getResources().getDimension(R.dimen.item_product_width));
        productsAdapter.setHideShopName(true);
        mShopList.setAdapter(productsAdapter);
        mShopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (!mIgnoreActivityClick) {
                    mIgnoreActivityClick = true;

                    if (productsAdapter == null || productsAdapter.getItem(i) == null) {
                        return;
                    }

                    final Intent intent = EMPProductDetailActivity.getIntent(
                            EMPProductDetailActivity.this,
                            productsAdapter.getItem(i));
                    startActivityWithView(view, intent);
                }
            }
        });

        showActivityProgress(true);
        ((EMPApplication) getApplication()).getRetailManager().products(null, store.getId(),
                null, EMSSort.EMSSortNone, 1, 10,
                new EMSRetailManager.Listener<List<EMSProduct>>() {

                    @Override
                    public void onSuccess(List<EMSProduct> results) {
                        RennozoLog.d(TAG, "displayStoreData", "onSuccess " + results.size() + " products");
                        showActivityProgress(false);
                        results.remove(mProduct);
                        productsAdapter.addAll(results);
                        productsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(RennozoException exception) {
                        Helper.logException(TAG, "displayStoreData", "onFailure", exception);
                        showActivityProgress(false);
                        handleException(exception);
                    }
                },
                this);

        // Shared by the shop header and the "more from this shop" title. It opens the shop screen
        // once, guarded by mIgnoreActivityClick.
        final View.OnClickListener storeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIgnoreActivityClick) {
                    mIgnoreActivityClick = true;
                        if (mProduct.getStoreId() != null)
                            EMPApplication.getInstance().getTracker()
                                    .logEventWithObjectsAndKeys(getApplicationContext(),
                                            "Product: Store Pressed",
                                            "StoreId", mProduct.getStoreId());
                    Intent intent = EMSShopActivity.getIntent(EMPProductDetailActivity.this, store);
                    startActivityWithView(v, intent);
                }
            }
        };

        findViewById(R.id.productShopLayout).setOnClickListener(storeClickListener);
        mMoreFromThisShopTitle.setOnClickListener(storeClickListener);

        // An inactive shop makes the button read unavailable. addToBag checks the same flag on
        // mShop and returns early.
        if (store != null && !store.isShopActive()) {
            mAddToBagTextView.setText(getResources().getString(R.string.product_add_to_bag_unavailable));
            mMoreFromThisShopTitle.setVisibility(View.GONE);
            mShopList.setVisibility(View.GONE);
        }

        mAddToBagTextView.setOnClickListener(this);
    }

    /**
     * Add product to bag
     */
    private void addToBag() {
        // mShop is set by loadShop, whose success is also what enables the button that leads here.
        if (!canAddToBag || !mShop.isShopActive()) return;
        canAddToBag = false;
        // Every option still without a choice is named in one toast, for example the please-choose
        // text followed by "Size, Color".
        final ArrayList<String> unselectedOptions = mProduct.getUnselectedOptionNames();
        if (unselectedOptions.size() != 0) {
            String msg = getString(R.string.pleaseChoose) + " ";
            String delim = "";
            for (String opt : unselectedOptions) {
                msg += delim + opt;
                delim = ", ";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            canAddToBag = true;

        } else {
            final Long variantId;
            Integer quantity;
            EMSProductVariant variant = mProduct.getVariantFromChoices();
            if (variant != null) {
                variantId = variant.getId();
            } else {
                variantId = null;
            }

            // The stock to check comes from the variant only when every option is chosen, and from
            // the product otherwise. Unknown stock skips both checks.
            if (variant != null && mProduct.allOptionsSelected()) {
                quantity = (variant.getQuantity() == null ? null : variant.getQuantity().getIntegerValue());
            } else {
                quantity = (mProduct.getQuantity() == null ? null : mProduct.getQuantity().getIntegerValue());
            }

            if (quantity != null) {
                // A stock of 0 shows the sold-out dialog. Asking for more than the stock, say 3
                // when 2 remain, shows the low-quantity dialog with the requested count. Both
                // re-enable add to bag and stop.
                if (quantity == 0) {

                    AlertDialog.Builder itemSoldOutDialog = new AlertDialog.Builder(this);
                    Resources res = EMPApplication.getInstance().getResources();
                    itemSoldOutDialog.setMessage(res.getString(R.string.emp_sold_out));
                    itemSoldOutDialog.setTitle(res.getString(R.string.dialog_sold_out_title));
                    itemSoldOutDialog.setPositiveButton(res.getString(R.string.dialog_positive),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    itemSoldOutDialog.setCancelable(true);

                    AlertDialog dlg = itemSoldOutDialog.create();
                    dlg.show();
                    canAddToBag = true;
                    return;
                } else if (mQuantity > quantity) {

                    AlertDialog.Builder lowQuantityDialog = new AlertDialog.Builder(this);
                    Resources res = EMPApplication.getInstance().getResources();
                    lowQuantityDialog.setMessage(res.getString(R.string.emp_low_quantity, Integer.toString(mQuantity)));
                    lowQuantityDialog.setTitle(res.getString(R.string.dialog_low_quantity_title));
                    lowQuantityDialog.setPositiveButton(res.getString(R.string.dialog_positive),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    lowQuantityDialog.setCancelable(true);

                    AlertDialog dlg = lowQuantityDialog.create();
                    dlg.show();
                    canAddToBag = true;
                    return;
                }
            }

            // Without a login, the variant is kept in mVariantId and the login prompt uses
            // ADD_TO_BAG_REQUEST_CODE, so onActivityResult can resume with addToBagValidated.
            if (getStoreManager().getLogin() == null) {
                mVariantId = variantId;
                showRequestDialog(ADD_TO_BAG_REQUEST_CODE);
                getEMPApplication().getTracker().logEvent(this, "Product: Purchase: Login Alert");
            } else {
                addToBagValidated(variantId);
            }
        }
    }

    /**
     * Continues the add to bag operation after validation, using the given variant.
     */
    private void addToBagValidated(Long variantId) {
        // Runs only after addToBag's checks, either directly or after a successful login. It shows
        // progress, and the callbacks further on hide it.
        final EMSStoreManager storeManager = this.getEMPApplication().getStoreManager();
        final EMSRetailManager retailManager = EMPApplication.getInstance().getRetailManager();

        showActivityProgress(true);
        // Tracking sends -1 as the variant id when the product has no variant.
        if (productIdString() != null && mProduct != null && mShop != null)
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(
                    this,
                    "Product Detail: Product Added To Bag",
                    "Product", productIdString(),
                    "Store", mShop.getStoreId().toString(),
                    "Quantity", mQuantity,
                    "VariantId", (variantId == null ? -1L : variantId.longValue()));

        final String couponCode = storeManager.getCouponCode();

        final Long variantIdentifier = variantId;
        // With no coupon the item goes straight to the cart. Otherwise calculateDiscounts runs
        // first, and the coupon is passed on unless the response says it does not apply, in which
        // case an empty code is sent. A null response keeps the coupon.
        if (couponCode == null || couponCode.isEmpty()) {
            addToShoppingBag(mProduct.getProductId(), mQuantity, variantIdentifier, couponCode);
        } else {
            retailManager.calculateDiscounts(mProduct.getProductId(), mQuantity,
                    variantIdentifier, couponCode,
                    new EMSRetailManager.Listener<EMSCalculateCouponResponse>() {

                        @Override
                        public void onSuccess(EMSCalculateCouponResponse results) {

                            showActivityProgress(false);
                            addToShoppingBag(mProduct.getProductId(), mQuantity, variantIdentifier,
                                    (results == null || !results.isCouponDoesNotApply() ? storeManager.getCouponCode(): ""));
                        }

                        @Override
                        public void onFailure(RennozoException exception) {
                            canAddToBag = true;
                            showActivityProgress(false);
                            handleException(exception);
                        }
                    });
        }
    }

    /**
     * Actually add the product to the shopping bag (without calculating discount)
     */
    private void addToShoppingBag(Long productId, int quantity, Long variantId, String couponCode) {
        // Adds the item to the cart. On success it confirms with a toast counting mQuantity and
        // posts UpdateBagCountEvent so bag badges refresh. Both outcomes re-enable add to bag and
        // hide progress.
        EMPApplication.getInstance().getRetailManager()
                .addToCart(productId, quantity, variantId,
                        couponCode,
                        new EMSRetailManager.Listener<Void>() {

                            @Override
                            public void onSuccess(Void results) {

                                showActivityProgress(false);
                                canAddToBag = true;
                                String msg;
                                if (mQuantity == 1) {
                                    msg = "1 item added to bag";
                                } else {
                                    msg = String.format(Locale.US, "%d items added to bag", mQuantity);
                                }
                                Toast.makeText(EMPProductDetailActivity.this, msg, Toast.LENGTH_SHORT).show();

                                // Force bag badge refresh
                                EventBus bus = EventBus.getDefault();
                                UpdateBagCountEvent event = new UpdateBagCountEvent();

                                bus.post(event);
                            }

                            @Override
                            public void onFailure(RennozoException exception) {
                                canAddToBag = true;
                                showActivityProgress(false);
                                handleException(exception);
                            }
                        }
                );
    }

    /**
     * Opens the login screen for a result, using the request code that onActivityResult dispatches
     * on. mIgnoreActivityClick stops a second login screen from opening.
     */
    private void showLoginDialog(int request_code) {
        if (!mIgnoreActivityClick) {
            mIgnoreActivityClick = true;

            Intent intent = new Intent(this, EMPLoginActivity.class);
            startActivityForResult(intent, request_code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        RennozoLog.d(TAG, "onActivityResult", "szcall - Entering");
        // Any result other than RESULT_OK, such as a cancelled login, re-enables add to bag and
        // does nothing else.
        if (resultCode == RESULT_OK) {

            RennozoLog.d(TAG, "onActivityResult", "szcall - Result ok");
            if (requestCode == ADD_TO_BAG_REQUEST_CODE) {
                addToBagValidated(mVariantId);
            } else if (requestCode == FAVORITE_REQUEST_CODE) {
                // When mCurrentView is set, the favorite button on this screen started the login
                // and its toggle is replayed. Otherwise the result carries an EMPFavoriteInfo
                // under "FAVORITE_INFO" from the shop list, and the list is redrawn.
                if (mCurrentView != null) {
                    addFavorite(false, mCurrentView, !mCurrentView.isSelected(), mProduct.getProductId());
                    mCurrentView = null;
                } else {
                    EMPFavoriteInfo favoriteInfo = (EMPFavoriteInfo) result.getSerializableExtra("FAVORITE_INFO");
                    addFavorite(true, null, favoriteInfo.getFlag(), favoriteInfo.getId());
                    ((EMPProductAdapter)mShopList.getAdapter()).notifyDataSetChanged();
                }
            } else if (requestCode == IMAGEVIEWER_REQUEST_CODE) {
                RennozoLog.d(TAG, "onActivityResult", "szcall - image viewer result");
                mImageViewInProgress = false;

                ViewPager imagePager = (ViewPager) findViewById(R.id.productImagePager);
                // The viewer returns the page it was showing, 0 if absent. The jump is made
                // without animation, and only once the pager has pages.
                int page = result.getIntExtra("page", 0);

                if (imagePager.getChildCount() > 0) {
                    imagePager.setCurrentItem(page, false);
                }
            }
        } else {
            canAddToBag = true;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Favorites change on screen first. When the source is the button rather than the shop list
     * adapter, the view is set to flag at once and set back if postFavorite returns false or the
     * request fails. On success the list or the button state is refreshed from favorites.
     */
    public void addFavorite(final boolean adapterIsSource, final View view, final boolean flag, long productId) {
        if (!adapterIsSource) {
            view.setSelected(flag);
        }
        if (productIdString() != null && storeIdString() != null)
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                "Product: Favorite Product",
                "Product", productIdString(),
                "Store", storeIdString());
        if (!EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT,
                productId,
                flag,
                new EMSHttpManager.Listener<EMSFavorites>() {
                    @Override
                    public void onSuccess(EMSFavorites result, String tag, int maxAge) {

                        if (adapterIsSource) {
                            ((EMPProductAdapter)mShopList.getAdapter()).notifyDataSetChanged();
                        } else {
                            updateFavorites();
                        }
                    }

                    @Override
                    public void onNotModified() {

                    }

                    @Override
                    public void onFailure(RennozoException exception) {
                        handleException(exception);
                        // toggle the value back
                        if (view != null)
                            view.setSelected(!flag);
                    }
                }))
            // Request not submitted, toggle the value back
            if (view != null)
                view.setSelected(flag ? false : true);
    }

    @Override
    public void onClick(View v) {

        // The shipping and policies cases toggle their section between visible and gone, and mark
        // the clicked view selected while the section is visible.
        switch (v.getId()) {
            case R.id.productShippingInfo:
            case R.id.productShippingInfoTitle:
                if (productIdString() != null && storeIdString() != null)
                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                        "Product: Segment Changed - Shipping",
                        "ProductId", productIdString(),
                        "StoreId", storeIdString());
                if (mShippingInfoView.getVisibility() == View.VISIBLE) {
                    mShippingInfoView.setVisibility(View.GONE);
                    v.setSelected(false);
                } else {
                    mShippingInfoView.setVisibility(View.VISIBLE);
                    v.setSelected(true);
                }
                break;
            case R.id.productPolicies:
            case R.id.productPoliciesTitle:
                if (productIdString() != null && storeIdString() != null)
                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                        "Product: Segment Changed - Policies",
                        "ProductId", productIdString(),
                        "StoreId", storeIdString());
                if (mPoliciesView.getVisibility() == View.VISIBLE) {
                    mPoliciesView.setVisibility(View.GONE);
                    v.setSelected(false);
                } else {
                    mPoliciesView.setVisibility(View.VISIBLE);
                    v.setSelected(true);
                }
                break;
            case R.id.productDescriptionTitle:
                ToggleDescription();
                break;
            case R.id.productBtnFavorite:

                if (productIdString() != null && storeIdString() != null)
                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                        "Product Detail: Favorite Button Clicked",
                        "Product", productIdString(),
                        "Store", storeIdString());
                // The requested state is the opposite of the button's current state. It is
                // recorded with the view so a login detour can replay the toggle through
                // onActivityResult.
                mCurrentProductId = mProduct.getProductId();
                mFavoriteFlag = !v.isSelected();
                mCurrentView = v;

                if (getStoreManager().getLogin() == null) {
                    showRequestDialog(FAVORITE_REQUEST_CODE);
                } else {
                    addFavorite(false, v, !v.isSelected(), mProduct.getProductId());
                }
                break;
            case R.id.productBtnShare:
                if (productIdString() != null && storeIdString() != null)
                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                        "Product: Share",
                        "Product", productIdString(),
                        "Store", storeIdString());
                shareProduct();
                break;
            case R.id.productBtnAddToBag:
                if (productIdString() != null && storeIdString() != null)
                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                        "Product: Buy Now Pressed",
                        "Product", productIdString(),
                        "Store", storeIdString());
                addToBag();
                break;
        }
    }

    /**
     * Flips between a fixed condensed height and full content height. The title's selected state
     * follows, and the frame's layout transition animates the change.
     */
    private void ToggleDescription(){
        if (productIdString() != null && storeIdString() != null)
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                "Product: Segment Changed - Description",
                "ProductId", productIdString(),
                "StoreId", storeIdString());

        mDescriptionExpanded = !mDescriptionExpanded;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDescFrame.getLayoutParams();

        if (mDescriptionExpanded) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = (int) getResources().getDimension(R.dimen.product_description_condensed_height);
        }

        mDescFrame.setLayoutParams(params);
        findViewById(R.id.productDescriptionTitle).setSelected(mDescriptionExpanded);
    }

    /**
     * Login-required prompt that cannot be cancelled. Yes opens login with the given request code.
     * No re-enables add to bag, which matters for the add-to-bag flow where canAddToBag is still
     * false.
     */
    private void showRequestDialog(final int requestCode) {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.
                newInstance(R.string.dialog_login_required_title,
                            R.string.dialog_login_required_message,
                            R.string.dialog_positive,
                            R.string.dialog_negative);
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginDialog(requestCode);
            }
        });
        alertDialogFragment.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                canAddToBag = true;
                getEMPApplication().getTracker().logEvent(getApplicationContext(), "Product: Purchase: Login Alert Cancelled");
            }
        });
        alertDialogFragment.show(EMPProductDetailActivity.this.getSupportFragmentManager(), "dialog");
    }

    /**
     * Both overloads attach this activity as click listener to each id found in the layout and
     * skip ids with no view.
     */
    public void setOnClickListener(int[] ids) {
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    public void setOnClickListener(Integer[] ids) {
        for (Integer id : ids) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Hands the product and its store to the share helper after logging a share event.
     */
    private void shareProduct() {
        if (productIdString() != null && storeIdString() != null)
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this,
                "Product: Share",
                "Product", productIdString(),
                "Store", storeIdString());

        EMPShareHelper.shareProduct(this, mProduct, mProduct.getStore());
    }

    @Override
    protected void onStop() {

        // Posts a bag count update whenever the screen stops, so badges elsewhere refresh after
        // adds made here.
        EventBus bus = EventBus.getDefault();
        UpdateBagCountEvent event = new UpdateBagCountEvent();

        bus.post(event);

        super.onStop();
    }

    public void onEvent(SignOutEvent event) {
        // With no login after sign-out, updateFavorites leaves the favorite button cleared.
        updateFavorites();
    }

    public void onEvent(FavoritesChangedEvent event) {
        // Runs on the UI thread because updateFavorites touches views, whatever thread posted the
        // event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFavorites();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // While offline, neither the click guard nor the creating flag is cleared, so taps guarded
        // by mIgnoreActivityClick stay blocked until a resume with a network connection.
        if (Helper.isNetworkConnected()) {
            mIgnoreActivityClick = false;
            if (!creating) {
                if (getStoreManager().getLogin() != null) {
                    updateFavorites();
                }
            }
            creating = false;
        }
    }
}
