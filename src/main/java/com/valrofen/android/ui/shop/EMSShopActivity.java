/*
 * Shows one shop on a screen with a large header that can collapse into a mini header, above a
 * three-page ViewPager holding the about page, the products grid and the categories page. onCreate
 * accepts two kinds of entry. The first is an in-app Intent that carries a serialized shop with
 * optional sort, category and search extras. The second is a VIEW Intent whose URI query gives the
 * storeId, the sort, campaign and coupon values for the store manager, and an optional auth cookie
 * that can lead to a confirmed sign-in and a landing-shop preference dialog. The shop data comes
 * either straight from the extra or from the retail manager, and displayShop then builds the
 * pager. The products fragment reports its grid scroll position back, and modifyHeader turns that
 * into animated header changes. mAllowHeaderChange and mWaitForData decide when those changes may
 * run, while onEvent handlers and onActivityResult react to search, sort, category, favorites and
 * sign-in changes.
 */
package com.valrofen.android.ui.shop;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMSFilterActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.CategoriesLoadedEvent;
import com.valrofen.android.events.CategorySelectedEvent;
import com.valrofen.android.events.ClearAll;
import com.valrofen.android.events.FavoritesChangedEvent;
import com.valrofen.android.events.FlyoutOpened;
import com.valrofen.android.events.LoginEvent;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.managers.campaign.EMSCampaignManager;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSAuthCookieResponse;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.login.EMSUserPreference;
import com.valrofen.android.managers.login.EMSUserPreferences;
import com.valrofen.android.managers.login.EMSUserSettings;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.search.EMPSearchActivity;
import com.valrofen.android.ui.store.EMPItemsRefreshListener;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.CircleBitmapDisplayer;
import com.valrofen.android.ui.util.EMPShareHelper;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as page listener for the pager, as click listener for every header button and segment
 * button, and as the products fragment's DataLoadedListener, which is told when a product load
 * finishes.
 */
public class EMSShopActivity extends EMSFilterActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        EMSShopProductsFragment.DataLoadedListener {
    private static final String TAG = EMSShopActivity.class.getSimpleName();

    /**
     * Extra holding the serialized EMSShop. When present, onCreate takes the in-app entry path
     * instead of parsing a URI.
     */
    public static final String KEY_STORE = "store";
    /**
     * Optional search term extra. onCreate copies it into both mDefaultSearchTerm and mSearchTerm,
     * so the products page starts out filtered.
     */
    public static final String KEY_SEARCH_KEY = "searchkey";
    public static final String KEY_SORT_ONLY = "sortonly";
    /**
     * Extra holding an EMPFavoriteInfo. It is read from the launch Intent and also from the result
     * of a PRODUCT_FAVORITE_REQUEST_CODE activity.
     */
    public static final String KEY_FAVORITE_INFO = "FAVORITE_INFO";

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, and only
     * results with RESULT_OK are acted on.
     */
    public static final int SEARCH_REQUEST_CODE = 555;
    public static final int SHOP_FAVORITE_REQUEST_CODE = 777;
    public static final int PRODUCT_FAVORITE_REQUEST_CODE = 888;
    public static final int SHARE_REQUEST_CODE = 311;

    private ViewPager mPager;
    private TextView mBtnAbout;
    private View mBtnProducts;
    private View mBtnFilter;
    private View mViewFilter;
    private TextView mBtnCategories;
    private ImageView mImageLogo;

    private LinearLayout headerLayout;

    /**
     * Gate for changeHeaderVisibility: while false, every expand or collapse request is dropped.
     * The products page sets it true. The about and categories pages set it true only around a
     * forced expand and then false again, so late grid scroll reports cannot collapse the header
     * there.
     */
    private boolean mAllowHeaderChange;

    private EMPFavoriteInfo mFavoriteInfo;
    private EMSShop mShop;
    private String mSearchTerm;
    private ImageLoader imageLoader;
    private DisplayImageOptions logoOptions;
    private RelativeLayout miniHeaderLayout;
    /**
     * Records the target state of the header. It flips as soon as an animation starts, not when
     * the animation ends.
     */
    private boolean headerExpanded = true;
    /**
     * Header height measured lazily on the first modifyHeader call, once layout has given
     * headerLayout a real size.
     */
    private int headerHeight = 0;
    /**
     * Full and mini header heights in pixels, read once from dimension resources. slideAnimator
     * scales against these fixed values, not against the current layout heights.
     */
    private float initialHeaderHeight = 0;
    private float initialMiniHeaderHeight = 0;
    /**
     * Sort chosen through setProductSort and returned by getProductSort; it starts at EMSSortNone.
     */
    protected EMSSort sort = EMSSort.EMSSortNone;
    /**
     * Set by ShopPagerAdapter.getItem when the pager creates page 1, and null until then, which is
     * why most uses check it first.
     */
    private EMSShopProductsFragment productsFragment;
    private EMSCategory mCategory;
    private EMSShopProductsFragment.GridPositionListener mPositionListener;
    /**
     * Sort handed to the products fragment when it is created. The "sort" extra or the URI's sort
     * parameter can overwrite it.
     */
    private EMSSort mDefaultSort = EMSSort.EMSSortMostRelevant;
    private EMSShopCategoriesFragment categoriesFragment;
    /**
     * The header animation currently or last running. changeHeaderVisibility refuses to start a
     * new one while this one is still running.
     */
    private ValueAnimator headerAnimation = null;
    private String mDefaultSearchTerm;
    private ValueAnimator miniHeaderAnimation = null;
    /**
     * True while a product reload that was asked for by search, sort or category has not yet
     * reported back. While set, resetProductTab and onPageSelected skip working out the header
     * from a grid that is about to change. onDataLoaded clears it.
     */
    private boolean mWaitForData;
    /**
     * The favorite button that was tapped while signed out. It is kept so that a successful login
     * result (SHOP_FAVORITE_REQUEST_CODE) can toggle that same button.
     */
    private View shopView;

    /**
     * Builds an explicit Intent for the in-app path, with the shop, the sort-only flag and a
     * newest-first default sort.
     */
    public static Intent getIntent(Context context, EMSShop shop) {
        Intent intent = new Intent(context, EMSShopActivity.class);
        intent.putExtra(KEY_STORE, shop)
                .putExtra(KEY_SORT_ONLY, true)
                .putExtra("sort", EMSSort.EMSSortNewest);
        return intent;
    }

    /**
     * Same extras as getIntent, but on an Intent built with makeMainActivity, so the shop screen
     * opens as a main-activity launch for this package.
     */
    public static Intent getMainIntent(Context context, EMSShop shop) {
        Intent intent = Intent.makeMainActivity(new ComponentName(context.getPackageName(), EMSShopActivity.class.getName()));
        intent.putExtra(KEY_STORE, shop)
                .putExtra(KEY_SORT_ONLY, true)
                .putExtra("sort", EMSSort.EMSSortNewest);
        return intent;
    }

    /**
     * Adds a search term on top of the basic in-app Intent; onCreate reads it back through
     * KEY_SEARCH_KEY.
     */
    public static Intent getIntent(Context context, EMSShop shop, String searchTerm) {
        return getIntent(context, shop).putExtra(KEY_SEARCH_KEY, searchTerm);
    }

    /**
     * Category variant. onCreate stores the "category" extra in mCategory, and the adapter then
     * gives its id to the products fragment as the default category.
     */
    public static Intent getIntent(Context context, EMSCategory category, EMSShop store) {
        return new Intent(context, EMSShopActivity.class).
                putExtra("category", category).
                putExtra("sort", EMSSort.EMSSortNewest).
                putExtra(KEY_STORE, store).
                putExtra(KEY_SORT_ONLY, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RennozoLog.d(TAG, "onCreate", "Entering");
        // Two tracker events are logged on every creation, one for the store appearing and one for
        // the app launch.
        getEMPApplication().getTracker().logEvent(this, "Store: Appeared");
        setContentView(R.layout.activity_shop);

        EMPApplication.getInstance().getTracker().logEvent(this, "App: Launched");

        imageLoader = EMPApplication.getInstance().getImageLoader();
        // Logos are cached in memory and on disk and drawn through CircleBitmapDisplayer with the
        // grey color. The same options are used for both the full and the mini logo.
        logoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(getResources().getColor(R.color.emp_grey), 1))
                .build();

        mFavoriteInfo = (EMPFavoriteInfo) getIntent().getSerializableExtra(KEY_FAVORITE_INFO);

        mPager = (ViewPager) findViewById(R.id.shop_pager);

        mBtnAbout = (TextView) findViewById(R.id.shopBtnAbout);
        mImageLogo = (ImageView) findViewById(R.id.shop_logo);
        mBtnProducts = findViewById(R.id.shopBtnProducts);
        mBtnCategories = (TextView) findViewById(R.id.shopBtnCategories);
        mBtnCategories = (TextView) findViewById(R.id.shopBtnCategories);
        mViewFilter = findViewById(R.id.shopViewProductsFilter);
        mBtnFilter = findViewById(R.id.shopBtnProductsFilter);

        // The products tab is marked selected from the start to match page 1, which displayShop
        // moves the pager to.
        mBtnProducts.setSelected(true);
        mBtnProducts.setOnClickListener(this);
        mBtnCategories.setOnClickListener(this);
        mViewFilter.setOnClickListener(this);
        mBtnFilter.setOnClickListener(this);

        headerLayout = (LinearLayout)findViewById(R.id.shopHeaderLayout);
        miniHeaderLayout = (RelativeLayout)findViewById(R.id.shopMiniHeaderLayout);
        headerLayout.setVisibility(View.VISIBLE);
        // Both values pass through an int cast before being stored as floats, so any fractional
        // pixel is dropped. Example: 180.5 becomes 180.0.
        initialHeaderHeight = (int)getResources().getDimension(R.dimen.shop_header_full_height);
        initialMiniHeaderHeight = (int)getResources().getDimension(R.dimen.shop_header_mini_height);
        mBtnAbout.setOnClickListener(this);
        // Categories stay disabled until a CategoriesLoadedEvent reports that categories exist.
        setCategoryControls(false);

        mImageLogo.setOnClickListener(this);

        // Handed to the products fragment by the adapter. A report with firstVisibleItem 0 and
        // height 0 turns header changes back on, and every report is then passed to modifyHeader.
        mPositionListener = new EMSShopProductsFragment.GridPositionListener() {
            @Override
            public void onGridPositionChanged(int firstVisibleItem, int top,
                                                    int height) {
                if (firstVisibleItem == 0 && height == 0)
                    mAllowHeaderChange = true;
                modifyHeader(firstVisibleItem, top, height);
            }
        };

        //Handle the entry condition for this activity...
        //it should come from one of the following:
        //
        //1.  another displayed activity from within EM passing a Shop
        //2.  a "resolved" view intent for the shop URL

        Intent intent = getIntent();
        String action = intent.getAction();
        // Stays 0 if the Intent has neither a shop extra nor the VIEW action. In that case no shop
        // is loaded at all.
        Long shopId = 0l;

        // In-app path: the sort and category extras are optional, and the shop extra must not be
        // null, because its fields are read at once.
        if (getIntent().hasExtra(KEY_STORE)) {
            //this is for coming from an in-EM navigation state
            if (getIntent().hasExtra("sort"))
                mDefaultSort = (EMSSort) getIntent().getSerializableExtra("sort");
            if (getIntent().hasExtra("category"))
                mCategory = (EMSCategory) getIntent().getSerializableExtra("category");

            EMSShop store = (EMSShop) getIntent().getSerializableExtra(KEY_STORE);
            // Whether a description is present decides if the passed shop is shown as it is or its
            // details are fetched by id first.
            if (store.getDescription() != null)
                displayShop(store); //we have this information already, no need for the get-network step
            else
                loadShopDetails(store.getId()); //have to hit the retail manager to get shop details

            shopId = store.getId();

            if (intent.hasExtra(KEY_SEARCH_KEY)) {
                // The String is read through getSerializableExtra, which works because String is
                // Serializable.
                mDefaultSearchTerm = (String) getIntent().getSerializableExtra(KEY_SEARCH_KEY);
                mSearchTerm = mDefaultSearchTerm;
            }

        } else if (Intent.ACTION_VIEW.equals(action)) {
            //hang off the main intent view implementation

            RennozoLog.d(TAG, "onCreate", "intentPath=" + intent.getDataString());

            // Link path: everything is taken from the query string of the Intent's data URI.
            Uri intentUri = Uri.parse(intent.getDataString());
            String sortOption = intentUri.getQueryParameter("sort");
            // Only the exact value "recent" selects newest first. Example: ?sort=recent gives
            // EMSSortNewest, while ?sort=price or a missing sort gives EMSSortMostRelevant.
            if (sortOption != null && sortOption.equals("recent"))
                mDefaultSort = EMSSort.EMSSortNewest;
            else
                mDefaultSort = EMSSort.EMSSortMostRelevant;

            String storeIdValue = intentUri.getQueryParameter("storeId");
            // A storeId that is missing or not numeric, such as storeId=abc, sends the user home
            // and finishes this screen. Nothing further runs, because the rest of onCreate sits in
            // the else branch.
            if (!Helper.isLong(storeIdValue)) {
                this.onHomeButtonClick();
                finish();
            } else {
                shopId = Long.parseLong(storeIdValue);
                // The campaign store id is recorded before the campaign fields are settled, and it
                // stays set even when those fields are cleared below.
                getEMPApplication().getStoreManager().setCampaignStoreId(shopId);

                //this version requires certain campaign parameters. campaignId, couponId, couponCode must be present
                final String campaignId = intentUri.getQueryParameter("campaignId");
                String couponId = intentUri.getQueryParameter("couponId");
                String couponCode = intentUri.getQueryParameter("couponCode");
                final String authCookie = intentUri.getQueryParameter("authcookie");

                final String cidCode = intentUri.getQueryParameter("cidCode");
                final String refCode = intentUri.getQueryParameter("refCode");

                //first get the coupon, campaign info correct.
                if (!Helper.isNullorEmpty(campaignId)) {
                    if (!Helper.isNullorEmpty(couponId)) {
                        if (!Helper.isNullorEmpty(couponCode) && Helper.isLong(couponId)) {
                            getEMPApplication().getStoreManager().setCampaignId(campaignId);
                            getEMPApplication().getStoreManager().setCouponId(Long.parseLong(couponId));
                            getEMPApplication().getStoreManager().setCouponCode(couponCode);

                            getEMPApplication().getStoreManager().setAuthCookie(authCookie);

                        } else {
                            getEMPApplication().getStoreManager().setCampaignId(null);
                            getEMPApplication().getStoreManager().setCouponId(null);
                            getEMPApplication().getStoreManager().setCouponCode(null);
                            getEMPApplication().getStoreManager().setAuthCookie(null);
                        }
                    } else {
                        getEMPApplication().getStoreManager().setCampaignId(null);
                        getEMPApplication().getStoreManager().setCouponId(null);
                        getEMPApplication().getStoreManager().setCouponCode(null);
                        getEMPApplication().getStoreManager().setAuthCookie(null);
                    }
                } else {
                    getEMPApplication().getStoreManager().setCampaignId(null);
                    getEMPApplication().getStoreManager().setCouponId(null);
                    getEMPApplication().getStoreManager().setCouponCode(null);
                    getEMPApplication().getStoreManager().setAuthCookie(null);
                }

                // The link only carries an id, so the shop details always have to be fetched on
                // this path.
                loadShopDetails(shopId);

                // Final copy of the id so that the nested login callbacks can pass it to
                // displayDefaultShopDialog.
                final Long sid = shopId;

                // Automatic sign-in is tried only when the link has a non-empty auth cookie and no
                // user is signed in yet.
                if (authCookie != null && !authCookie.isEmpty() && EMPApplication.getInstance().getStoreManager().getLogin() == null) {
                    //decrypt and log us in

                    showActivityProgress(true);
                    // The user manager turns the cookie into credentials. A response that is null
                    // or has an empty user name or password leads to no dialog and no sign-in.
                    getEMPApplication().getUserManager().decryptUserCookie(authCookie, new EMSHttpManager.Listener<EMSAuthCookieResponse>() {
                        @Override
                        public void onSuccess(EMSAuthCookieResponse response, String responseParams, int resultCode) {

                            if (response != null && !response.getPassword().isEmpty() && !response.getUserName().isEmpty()) {
                                RennozoLog.d(TAG, "startUserLogin", "postUserLogin");

                                final String username = response.getUserName();
                                final String password = response.getPassword();

                                // The link's account is signed in only once the user agrees.
                                showActivityProgress(false);
                                // Non-cancelable confirmation that shows the decoded user name.
                                // Only the positive button has a listener, so the negative button
                                // just closes it and the user stays signed out.
                                AlertDialogFragment confirm = AlertDialogFragment.newInstance(getString(R.string.login_sign_in),
                                        String.format(getString(R.string.authcookie_message), username),
                                        R.string.dialog_positive, R.string.dialog_negative);
                                confirm.setCancelable(false);
                                confirm.setPositiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                showActivityProgress(true);
                                getEMPApplication().getUserManager()
                                    .postUserLogin(username, password, true, new EMSHttpManager.Listener<EMSLogin>() {
                                                @Override
                                                public void onSuccess(EMSLogin login, String responseParams, int resultCode) {
                                                    // The download-complete campaign event goes out from
                                                    // the callback before any UI work. It carries the
                                                    // link's refCode, cidCode and campaignId.
                                                    EMSCampaignManager.sendDownloadCompleteEvent(getStoreManager().getCurrentUser(), refCode, cidCode, 0, campaignId);
                                                    // The UI work goes through runOnUiThread, which runs
                                                    // it at once when already on the main thread and
                                                    // otherwise posts it there.
                                                    EMSShopActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            RennozoLog.d(TAG, "startUserLogin", "postUserLogin");
                                                            showActivityProgress(false);
                                                            getEMPApplication().getTracker().logEvent(getApplicationContext(), "Login: Logged In");

                                                            Toast.makeText(EMSShopActivity.this, "Signed in", Toast.LENGTH_LONG).show();
                                                            getMenuFragment().setUserLogin(true);
                                                            // The credentials are kept in the store manager, and
                                                            // the favorites are preloaded so that favorite
                                                            // markers are right once signed in.
                                                            getStoreManager().setUsername(username);
                                                            getStoreManager().setPassword(password);
                                                            preLoadFavorites();
                                                            EMPApplication.getInstance().registerSailthru();

                                                            Map<Object, Object> data = new HashMap<>();
                                                            data.put("userName", getStoreManager().getUsername());
                                                            getEMPApplication().getTracker().logRegistration(EMSShopActivity.this, data);
                                                            // LoginEvent lets other subscribers react to the
                                                            // sign-in. The landing-shop dialog follows only
                                                            // after a successful login.
                                                            EventBus.getDefault().post(new LoginEvent());
                                                            displayDefaultShopDialog(sid);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onNotModified() {
                                                }

                                                @Override
                                                public void onFailure(RennozoException ex) {
                                                    // On failure the progress is hidden, the failure is
                                                    // logged to the tracker, and handleException deals
                                                    // with the error. No dialog follows.
                                                    showActivityProgress(false);
                                                    RennozoLog.d(TAG, "startUserLogin", "onFailure");
                                                    getEMPApplication().getTracker().logEvent(getApplicationContext(), "Login: Failed");
                                                    handleException(ex);
                                                }
                                            }
                                    );
                                    }
                                });
                                confirm.show(getSupportFragmentManager(), "signin");
                            }
                        }

                        @Override
                        public void onNotModified() {

                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            RennozoLog.e(EMSShopActivity.class.getSimpleName(), "decryptUserCookie", "onFailure: " + ex.getMessage());
                            handleException(ex);
                        }
                    });

                    //send start event
                    EMSCampaignManager.sendStartEvent("em://store", "", 0, getStoreManager().getCampaignId());
                }
            }
        }
    }

    /**
     * Looks up the shop in the store manager by id. If no shop is found, no dialog appears. The
     * dialog is non-cancelable: the positive button saves the shop as the landing shop and the
     * negative button saves it as the referred shop.
     */
    private void displayDefaultShopDialog(final Long shopId) {
        final EMSShop shop = EMPApplication.getInstance().getStoreManager().getShop(shopId).getValue();
        if (shop != null) {
            String message =  String.format(getString(R.string.shoplanding_message), (shop != null) ? shop.getName() : "");
            final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                    getString(R.string.shoplanding_title), message,
                    R.string.shoplanding_positive,
                    R.string.shoplanding_negative);

            alertDialogFragment.setCancelable(false);
            alertDialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveUserPreferences(shopId, shop, true);
                }
            });
            alertDialogFragment.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveUserPreferences(shopId, shop, false);
                }
            });
            alertDialogFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Fetches the current user first, because a new preference needs the user id. It then searches
     * the cached EMSUserPreferences for an entry whose scope and name match the string resources
     * and updates that entry in place; if several match, the last one is the one sent. With no
     * match it builds a new preference holding fresh EMSUserSettings. The result is saved in the
     * background, and the outcome is only logged. Example: the positive button with an existing
     * match calls setLandingShopValue on that entry's value.
     */
    private void saveUserPreferences(final Long shopId, final EMSShop shop, final boolean pressedPositiveBtn) {
        EMPApplication.getInstance().getUserManager().getCurrentUser(new EMSHttpManager.Listener<EMSCurrentUser>() {
            @Override
            public void onSuccess(EMSCurrentUser result, String originalURL, int resultCode) {
                EMSUserPreferences userPreferences = EMSUserPreferences.getInstance();
                EMSUserPreference userPreference = new EMSUserPreference();
                if (userPreferences.getPreferences() != null && userPreferences.getPreferences().size() > 0) {
                    for(EMSUserPreference preference : userPreferences.getPreferences()) {
                        if (preference.getScope().equals(getString(R.string.userpref_scope))
                                && preference.getName().equals(getString(R.string.userpref_name))) {
                            userPreference = preference;

                            //default or referral shop switch
                            if (pressedPositiveBtn) {
                                userPreference.getValue().setLandingShopValue(shopId, shop.getName());
                            } else {
                                userPreference.getValue().setReferredShop(shopId, shop.getName());
                            }
                        }
                    }
                }
                // A null name marks that nothing matched, since the default EMSUserPreference
                // created above is the one left in place.
                if (userPreference.getName() == null) {
                    userPreference.setName(getString(R.string.userpref_name));
                    userPreference.setScope(getString(R.string.userpref_scope));
                    userPreference.setUser_Id(result.getUser().getUserId());

                    EMSUserSettings emsUserSettings = new EMSUserSettings();
                    //default or referral shop switch
                    if (pressedPositiveBtn) {
                        emsUserSettings.setLandingShopValue(shopId, shop.getName());
                    } else {
                        emsUserSettings.setReferredShop(shopId, shop.getName());
                    }
                    userPreference.setValue(emsUserSettings);
                }
                EMPApplication.getInstance().getUserManager().saveUserPreference(userPreference, new EMSHttpManager.Listener<EMSUserPreferences>() {
                    @Override
                    public void onSuccess(EMSUserPreferences result, String originalURL, int resultCode) {
                        RennozoLog.d(EMSShopActivity.class.getSimpleName(), "saveUserPreference", "onSuccess: ");
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        RennozoLog.e(EMSShopActivity.class.getSimpleName(), "saveUserPreference", "onFailure: " + ex.getMessage());
                    }
                });
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.e(EMSShopActivity.class.getSimpleName(), "getCurrentUser", "onFailure: " + ex.getMessage());
            }
        });

    }

    /**
     * Only logs. Nothing here reads the new Intent, so the shop already shown stays on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RennozoLog.d(TAG, "onNewIntent", "Entering");
    }

    /**
     * Besides the look of the button, the enabled state decides in onPageSelected whether page 2
     * is allowed or bounced back to the products page.
     */
    public void setCategoryControls(boolean enable) {
        mBtnCategories.setEnabled(enable);
        mBtnCategories.setTextColor(enable ? Color.BLACK : Color.GRAY);
    }

    /**
     * Shows progress while the retail manager fetches the shop and hides it on success before
     * displayShop. A failure goes to handleException.
     */
    private void loadShopDetails(Long shopId) {

        // wait popup
        showActivityProgress(true);

        getEMPApplication().getRetailManager().shopDetail(shopId, new EMSRetailManager.Listener<EMSShop>() {
            @Override
            public void onSuccess(EMSShop shop) {
                showActivityProgress(false);
                displayShop(shop);
            }

            @Override
            public void onFailure(RennozoException ex) {
                handleException(ex);
            }
        }, this);
    }

    //collapses or expands the header depending on the grid scroll position
    private void modifyHeader(int firstVisibleItem, int top, int height) {

        if (headerHeight == 0)
            headerHeight = headerLayout.getHeight();

        if (firstVisibleItem < 2 && !headerExpanded) {
            changeHeaderVisibility(true);
        }
        else if (firstVisibleItem >= 2 && headerExpanded &&
                top < - (height / 2)) {
            changeHeaderVisibility(false);
        }
        else if (firstVisibleItem >= 4 && headerExpanded) {
            changeHeaderVisibility(false);
        }
    }

    /**
     * Animates an int from start to end, read as percent of expansion. The full header gets that
     * percent of its initial height and the mini header the rest. Example: value 25 with a full
     * height of 200px and a mini height of 80px gives 50px and 60px. Each frame sets new layout
     * params on both views.
     */
    private ValueAnimator slideAnimator(int start, int end) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue(); // value is between 0 and 100
                ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
                layoutParams.height = (int)(value/100.0f * initialHeaderHeight);
                headerLayout.setLayoutParams(layoutParams);

                ViewGroup.LayoutParams miniLayoutParams = miniHeaderLayout.getLayoutParams();
                miniLayoutParams.height = (int)((100-value)/100.0f * initialMiniHeaderHeight);
                miniHeaderLayout.setLayoutParams(miniLayoutParams);
            }
        });
        return animator;
    }

    // Animates between the full and the mini header
    private void changeHeaderVisibility(boolean expand, int duration) {

        // A request is dropped, not queued, when changes are blocked, when the header is already
        // in that state, or when an animation is still running. Both layouts are made visible
        // first because the animation resizes both of them.
        if (mAllowHeaderChange && expand != headerExpanded &&
                (headerAnimation == null || !headerAnimation.isRunning())) {
            headerExpanded = expand;
            headerLayout.setVisibility(View.VISIBLE);
            miniHeaderLayout.setVisibility(View.VISIBLE);

            if (expand) {
                headerAnimation = slideAnimator(0, 100);
            }
            else {
                headerAnimation = slideAnimator(100, 0);
            }
            headerAnimation.setDuration(duration);

            // AccelerateInterpolator with factor 0.5 starts slowly and speeds up, but more gently
            // than the default factor of 1.
            headerAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
            headerAnimation.start();

        }
    }

    /**
     * Default animation length of 220 ms; clear() passes 0 instead, so the change is immediate.
     */
    private void changeHeaderVisibility(boolean expand) {
        changeHeaderVisibility(expand, 220);
    }

    /**
     * Stores the shop even when it is null, and a null shop sends the user back to the previous
     * activity. Otherwise it fills in the header, builds a new pager adapter, and wires all header
     * clicks.
     */
    private void displayShop(EMSShop shop) {
        mShop = shop;

        if (shop == null) {
            //skip this step if we don't actually have a shop specified
            revertToPreviousActivity();
        } else {
            ((TextView)findViewById(R.id.shop_name)).setText(shop.getName());
            ((TextView)findViewById(R.id.shop_mini_name)).setText(shop.getName());

            if (shop.getLogoUrl() != null && !shop.getLogoUrl().isEmpty()) {
                final EMSShop shopThis = shop;
                final ImageView logoImage = (ImageView) findViewById(R.id.shop_logo);
                final ImageView logoMiniImage = (ImageView) findViewById(R.id.shop_mini_logo);

                // The logo sizer is held statically by EMSViewManager. If it does not exist yet,
                // it is created from the logo view's first layout size; the listener removes
                // itself, so this runs only once. After that every shop uses the existing sizer
                // right away. Both logos load the same qualified URL.
                if (EMSViewManager.getLogoInsetSizer() == null) {
                    logoImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            logoImage.removeOnLayoutChangeListener(this);
                            if (EMSViewManager.getLogoInsetSizer() == null)
                                EMSViewManager.setLogoInsetSizer(right - left, bottom - top);

                            imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().qualifyUrl(shopThis.getLogoUrl()), logoImage, logoOptions);
                            imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().qualifyUrl(shopThis.getLogoUrl()), logoMiniImage, logoOptions);
                        }
                    });
                } else {
                    imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().qualifyUrl(shopThis.getLogoUrl()),
                            logoImage, logoOptions);
                    imageLoader.displayImage(EMSViewManager.getLogoInsetSizer().qualifyUrl(shopThis.getLogoUrl()),
                            logoMiniImage, logoOptions);
                }

            }

            // A null byline hides the tagline view instead of leaving it empty.
            if (shop.getByline() != null) {
                ((TextView)findViewById(R.id.shop_tagline)).setText(shop.getByline());
            }
            else
                findViewById(R.id.shop_tagline).setVisibility(View.GONE);

            // The posted Runnable runs after the current message, by which time the adapter has
            // been attached. It jumps to page 1 without animation and only then hides the
            // placeholder, so the about page never shows first.
            final View placeholder = findViewById(R.id.shop_pager_placeholder);

            //show the placeholder until the pager has moved to the products page
            placeholder.setVisibility(View.VISIBLE);
            mPager.setAdapter(new ShopPagerAdapter(getSupportFragmentManager(), shop));
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    RennozoLog.d(TAG, "displayShop", "setting pager visibility");
                    mPager.setCurrentItem(1, false);
                    placeholder.setVisibility(View.GONE);
                }
            });
            // The search bar works as a button that opens the search screen, and its hint includes
            // the shop name.
            findViewById(R.id.searchBar).setOnClickListener(this);
            ((TextView)findViewById(R.id.searchBar)).setText(getString(R.string.emp_searchhint_category, shop.getName()));

            // Runs after mShop is set, because updateFavorites does nothing without a shop.
            updateFavorites();
            findViewById(R.id.shopBtnFavorite).setOnClickListener(this);
            findViewById(R.id.shopBtnMiniFavorite).setOnClickListener(this);
            findViewById(R.id.shop_mini_logo).setOnClickListener(this);
            findViewById(R.id.shopMiniHeaderLayout).setOnClickListener(this);
            findViewById(R.id.shopHeaderTopLayout).setOnClickListener(this);
            findViewById(R.id.shopBtnShare).setOnClickListener(this);
            // Registered before the posted jump to page 1 runs, so that jump also reaches
            // onPageSelected.
            mPager.setOnPageChangeListener(this);
        }
    }

    /**
     * Clears both favorite buttons, then marks them again only when the user is signed in and this
     * shop's id is among the favorite stores. If no favorites are cached, they are fetched and
     * checked in the callback. Otherwise the cached list is scanned, and the tracker event is
     * logged only on that cached path.
     */
    private void updateFavorites() {
        if (mShop != null) {
            findViewById(R.id.shopBtnFavorite).setSelected(false);
            findViewById(R.id.shopBtnMiniFavorite).setSelected(false);
            if (getStoreManager().getLogin() != null) {
                if (getStoreManager().getFavorites() == null) {
                    EMPApplication.getInstance().getFavoritesManager().fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>() {
                        @Override
                        public void onSuccess(EMSFavorites result, String originalURL, int resultCode) {
                            if (result.getStores() != null) for (Long l : result.getStores()) {
                                if (l.equals(mShop.getId())) {
                                    findViewById(R.id.shopBtnFavorite).setSelected(true);
                                    findViewById(R.id.shopBtnMiniFavorite).setSelected(true);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onNotModified() {
                        }

                        @Override
                        public void onFailure(RennozoException ex) {

                        }
                    });
                }else if (getStoreManager().getFavorites() != null && getStoreManager().getFavorites().getStores() != null) {
                    for (Long l : getStoreManager().getFavorites().getStores()) {
                        if (l.equals(mShop.getId())) {
                            findViewById(R.id.shopBtnFavorite).setSelected(true);
                            findViewById(R.id.shopBtnMiniFavorite).setSelected(true);
                            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Favorites: Store Touched", "StoreId", storeIdString());
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SHOP_FAVORITE_REQUEST_CODE:
                    // Reached after a successful login started from a favorite tap, and toggles
                    // the button remembered in shopView.
                    addShopFavorite(shopView);
                    break;
                case PRODUCT_FAVORITE_REQUEST_CODE:
                    // The reference key finds the weak-referenced refresh listener queued for that
                    // product, and it is told the item's new id and flag.
                    EMPFavoriteInfo fInfo = (EMPFavoriteInfo) data.getSerializableExtra(KEY_FAVORITE_INFO);
                    if (fInfo != null && fInfo.getReferenceKey() != null) {
                        WeakReference listener = dequeueCallback(fInfo.getReferenceKey());
                        if (listener != null) {
                            ((EMPItemsRefreshListener) listener.get()).getItemsRefreshListener().onItemsRefresh(fInfo.getId(), fInfo.getFlag());
                        }
                    }
                    break;
                case SHARE_REQUEST_CODE:
                    shareStoreInfo();
                    break;
                case SEARCH_REQUEST_CODE:
                    // mSearchTerm is replaced even when the result is empty, but a reload with the
                    // wait flag only happens for a non-empty term. Example: a returned "" clears
                    // the term without reloading.
                    mSearchTerm = data.getStringExtra("search_term");

                    if (!Helper.isNullorEmpty(mSearchTerm)) {
                        mWaitForData = true;
                        resetProducts();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * After a successful load, expands the header only when the products page is showing. In every
     * case it ends the wait started by a reload.
     */
    @Override
    public void onDataLoaded(int count, boolean success) {
        if (mPager.getCurrentItem() == 1){
            //force header to re-display
            if (success)
                changeHeaderVisibility(true);
        }

        mWaitForData = false;
    }

    /**
     * With products present, the grid position decides the header state. With none, the header is
     * opened. Before page 1 exists, nothing happens.
     */
    private void resetHeader() {
        if (productsFragment != null) {
            if (productsFragment.areProductsAvailable()) {
                //let the grid position decide the header state
                productsFragment.triggerOnGridPositionChanged();
            } else {
                //if there are no items, put it open
                RennozoLog.d(TAG, "resetHeader", "start");
                changeHeaderVisibility(true);
            }
        }
    }


    /**
     * setCurrentItem without the second argument scrolls with animation. The header is then
     * re-evaluated unless a reload is still pending.
     */
    private void resetProductTab() {
        if (mPager.getCurrentItem() != 1) {
            mPager.setCurrentItem(1);
        }
        if (!mWaitForData)
            resetHeader();
    }

    /**
     * Reloads with the current search term and returns to the products tab. Nothing happens until
     * the products fragment exists.
     */
    private void resetProducts() {
        if (productsFragment != null) {
            productsFragment.reloadProducts(mSearchTerm);
            resetProductTab();
        }
    }

    @Override
    public void onBackButtonClick() {
        super.onBackButtonClick();
    }

    private void shareStoreInfo() {
    }

    /**
     * Flips the button at once and posts the new state for this shop. The flip is reverted if
     * postFavorite returns false or the request fails later.
     */
    private void addShopFavorite(final View view) {
        final boolean selected = !view.isSelected();
        view.setSelected(selected);
        boolean success = EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.STORE, mShop.getId(),
                selected,
                new EMSHttpManager.Listener<EMSFavorites>() {
                    @Override
                    public void onSuccess(EMSFavorites result, String originalURL, int resultCode) {
                    }


                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        handleException(ex);
                        view.setSelected(!selected);
                    }
                }
        );
        if (!success) view.setSelected(!selected);
    }

    /**
     * Starts the login activity with SHOP_FAVORITE_REQUEST_CODE, so a successful sign-in leads to
     * addShopFavorite on the remembered button.
     */
    private void showLoginDialog() {
        getEMPApplication().getTracker().logEvent(this, "Alert: Login Dialog Appeared");
        Intent intent = new Intent(this, EMPLoginActivity.class);
        startActivityForResult(intent, SHOP_FAVORITE_REQUEST_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // All of this work is skipped while offline. When online, it refreshes the favorite
        // markers, redraws the grid, and sets the share flag under EMPShareHelper.shareLock.
        if (Helper.isNetworkConnected()) {
            updateFavorites();
            if (productsFragment != null){
                productsFragment.notifyDataSetChanged();
            }

            synchronized (EMPShareHelper.shareLock) {
                EMPShareHelper.canShare = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onEvent(CategorySelectedEvent event){
        // A reload is expected, so the wait flag is set before switching tabs. That keeps the
        // stale grid from deciding the header.
        mWaitForData = true;
        resetProductTab();
    }

    public void onEvent(FlyoutOpened event){

    }

    public void onEvent(ClearAll event) {
        // Resets every filter, then lets the base class update the filter display.
        clear();
        toggleFilterDisplay();
    }

    public void onEvent(SignOutEvent event){
        // Signed out, updateFavorites leaves both buttons unselected, and the grid is redrawn so
        // its product markers update.
        updateFavorites();
        if (productsFragment != null){
            productsFragment.notifyDataSetChanged();
        }
    }

    public void onEvent(FavoritesChangedEvent event){
        // The event can arrive off the main thread, so the view updates are moved onto it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFavorites();
                if (productsFragment != null){
                    productsFragment.notifyDataSetChanged();
                }
            }
        });
    }

    public void onEvent(CategoriesLoadedEvent event){
        setCategoryControls(event.hasCategories);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Does nothing until the products fragment and all segment views exist. Page 1 lets the grid
     * decide the header unless a reload is pending. Pages 0 and 2 drop any pending wait and force
     * the header open by allowing changes just for that call. A disabled categories page bounces
     * to page 1, and that move also calls this method for position 1.
     */
    @Override
    public void onPageSelected(int position) {

        if (productsFragment != null && mPager != null && mBtnProducts != null && mBtnCategories != null && mBtnAbout != null) {
            if (position == 1) {
                mAllowHeaderChange = true;
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Layout Changed", "Segment", "Items");
                mBtnProducts.setSelected(true);
                mBtnCategories.setSelected(false);
                mBtnAbout.setSelected(false);
                if (!mWaitForData)
                    productsFragment.triggerOnGridPositionChanged();
            } else if (position == 0) {
                mWaitForData = false;

                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Layout Changed", "Segment", "About");
                mBtnProducts.setSelected(false);
                mBtnCategories.setSelected(false);
                mBtnAbout.setSelected(true);
                mAllowHeaderChange = true;
                changeHeaderVisibility(true);
                mAllowHeaderChange = false;
            } else {
                if (mBtnCategories.isEnabled() == false) {
                    //bounce it back to the products grid and redirect
                    mPager.setCurrentItem(1, true);
                    resetHeader(); //restore the header to visible state
                    mBtnProducts.setSelected(true);
                    mBtnCategories.setSelected(false);
                    mBtnAbout.setSelected(false);
                } else {
                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Layout Changed", "Segment", "Categories");
                    mWaitForData = false;
                    mAllowHeaderChange = true;
                    changeHeaderVisibility(true);
                    mAllowHeaderChange = false;
                    mBtnProducts.setSelected(false);
                    mBtnCategories.setSelected(true);
                    mBtnAbout.setSelected(false);
                }
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void setProductSort(EMSSort sort) {
        // The wait flag is set even when no reload follows.
        mWaitForData = true;
        this.sort = sort;

        if (productsFragment != null) {

            productsFragment.setSort(sort);
            // While the fragment defers fetching, as during clear(), the sort is only stored.
            // Example: clear() sets defer, sets newest first, clears defer, then reloads once.
            if (!productsFragment.isDeferFetch()) {
                resetProducts();
            }
        }
    }

    @Override
    public EMSSort getProductSort() {
        return sort;
    }

    @Override
    public void setCategory(EMSCategory cat) {
        // Resets the selection in the categories fragment, which is only set after the pager has
        // created page 2.
        categoriesFragment.resetCategories();
    }

    /**
     * The search bar opens search for a result with a fade. Taps on the header or a logo clear all
     * filters. A favorite tap asks for login first when signed out, and otherwise toggles the
     * favorite. The segment buttons move the pager. The filter views toggle the drawer at the end
     * edge.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBar:
                Intent intent = EMPSearchActivity.getIntent(this, mShop, null);
                startActivityForResult(intent, EMSShopActivity.SEARCH_REQUEST_CODE);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.shopHeaderTopLayout:
            case R.id.shop_logo:
            case R.id.shopMiniHeaderLayout:
            case R.id.shop_mini_logo:
                getEMPApplication().getTracker().logEvent(this, "Store: Store Logo Pressed");
                clear();
                break;
            case R.id.shopBtnShare:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Share Pressed", "Segment", "Categories", "StoreId", storeIdString());
                shareShop();
                break;
            case R.id.shopBtnFavorite:
            case R.id.shopBtnMiniFavorite:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Favorite Store", "StoreId", mShop.getId());
                if (getStoreManager().getLogin() == null) {
                    shopView = v;
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
                            R.string.dialog_login_required_message, R.string.dialog_positive, R.string.dialog_negative);
                    alertDialogFragment.setCancelable(false);
                    alertDialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoginDialog();

                        }
                    });
                    alertDialogFragment.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogFragment.show(getSupportFragmentManager(), "dialog");

                } else {
                    addShopFavorite(v);
                }

                break;
            case R.id.shopBtnAbout:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Segment Changed", "Segment", "About");
                mPager.setCurrentItem(0);
                break;
            case R.id.shopBtnProducts:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Segment Changed", "Segment", "Products");
                resetProductTab();
                break;
            case R.id.shopBtnCategories:
                getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Store: Segment Changed", "Segment", "Categories");
                // If categories are disabled, onPageSelected sends the pager back to the products
                // page.
                mPager.setCurrentItem(2);
                break;
            case R.id.shopViewProductsFilter:
            case R.id.shopBtnProductsFilter:
                toggleDrawer(GravityCompat.END);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. Fetching is deferred so that resetting the search term, category,
     * categories selection and sort causes no reload of its own. Fetching is then enabled again
     * and resetProducts reloads once. The header expand uses duration 0 but still obeys
     * mAllowHeaderChange.
     */
    private void clear() {
        mSearchTerm = "";
        if (productsFragment != null) {
            productsFragment.setDeferFetch(true);
            productsFragment.setSearchTerm(mSearchTerm);
            productsFragment.setCategoryId(null);
        }

        if (categoriesFragment != null) {
            categoriesFragment.resetCategories(false);
        }

        if (getSortFragment() != null) {
            getSortFragment().resetSortViews();
            setProductSort(EMSSort.EMSSortNewest);
        }

        if (productsFragment != null)
            productsFragment.setDeferFetch(false);

        changeHeaderVisibility(true, 0);
        resetProducts();
        findViewById(R.id.shopHeaderLayout).bringToFront();
        findViewById(R.id.shopFullLayout).invalidate();
        mPager.invalidate();
    }

    /**
     * Returns "none" when no shop is set. Note that it uses getStoreId, not the getId used
     * elsewhere.
     */
    private String storeIdString() {
        return ((mShop != null) ?
                mShop.getStoreId().toString() : "none");
    }

    /**
     * FragmentPagerAdapter calls getItem only when a page's fragment is not already held by the
     * FragmentManager. So productsFragment and categoriesFragment are assigned only when those
     * pages are first created. Page 1 also receives the position listener, the current search term
     * and any default category.
     */
    private class ShopPagerAdapter extends FragmentPagerAdapter {
        public static final int PAGE_COUNT = 3;
        private final EMSShop mShop;


        public ShopPagerAdapter(FragmentManager fm, EMSShop shop) {
            super(fm);
            mShop = shop;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            RennozoLog.d(TAG, "getItem", "position=" + position);

            switch (position) {
                case 0:
                    fragment = EMSShopAboutFragment.getInstance(mShop);
                    break;
                case 1:
                    productsFragment = EMSShopProductsFragment.getInstance(mShop, mDefaultSort);
                    productsFragment.setPositionListener(mPositionListener);
                    productsFragment.setSearchTerm(mSearchTerm);
                    fragment = productsFragment;
                    if (mCategory != null)
                        productsFragment.setDefaultCategoryId(mCategory.getId());
                    break;
                case 2:
                    categoriesFragment = EMSShopCategoriesFragment.getInstance(mShop);
                    fragment = categoriesFragment;
                    break;
                default:
                    productsFragment = EMSShopProductsFragment.getInstance(mShop,mDefaultSort);
                    fragment = productsFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /**
     * Reloads the grid with the current search term, and expects the products page to have been
     * created already.
     */
    @Override
    protected void reloadProducts(){
        productsFragment.reloadProducts(mSearchTerm);
    }

    /**
     * Sharing is delegated to EMPShareHelper with this activity and the current shop.
     */
    private void shareShop(){
        EMPShareHelper.shareShop(this, mShop);
    }
}
