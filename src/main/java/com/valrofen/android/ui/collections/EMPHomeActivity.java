/*
 * Runs the home screen: it fetches the top-level categories, adds a synthetic "11main" category,
 * and shows them in two linked pagers. One pager holds collection fragments and the other holds
 * title labels, and both wrap around by repeating the category list CATEGORY_CYCLES times. A
 * splash screen and disabled swiping stay in place until page, supplemental-shop and config load
 * events have all arrived, or until a timer runs out, and then completeLoading unlocks the screen.
 * The pager position, the list scroll and the POV flag are stored in an EMSAppState that is shared
 * through EMPApplication, saved on pause or state save, and read back when the pagers are rebuilt.
 * The side panel lists featured stores or subcategories for the current collection, and favorite
 * changes may first go through a login activity whose result posts the favorite.
 */
package com.valrofen.android.ui.collections;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.FavoriteChangedEvent;
import com.valrofen.android.events.FavoritesChangedEvent;
import com.valrofen.android.events.GoHomeEvent;
import com.valrofen.android.events.LaunchReferralEvent;
import com.valrofen.android.events.PovChangedEvent;
import com.valrofen.android.events.ResourceLoadEvent;
import com.valrofen.android.events.ScrollEvent;
import com.valrofen.android.events.SearchBarVisibilityEvent;
import com.valrofen.android.events.StartVideoEvent;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.collections.EMSCollectionItem;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.utils.EMSAppState;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.search.EMPSearchActivity;
import com.valrofen.android.ui.store.EMPProductAdapter;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.widgets.EMSViewPager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.lucasr.twowayview.TwoWayView;

/**
 * Acts as the click listener for the search bar and panel buttons, the page listener for the
 * collections pager, and the supplemental-load listener for the current collection fragment. The
 * onEvent methods receive event objects posted elsewhere in the app.
 */
public class EMPHomeActivity
        extends EMPBaseActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, OnSupplementalLoadedListener {

    /**
     * Id given to the synthetic main category built in loadRootCategories; searches from that
     * category pass no category, and goHome treats virtual position 0 as this page.
     */
    public static long CATEGORY_11MAIN_ID = Long.MAX_VALUE;
    /**
     * Each pager reports categories.size() * CATEGORY_CYCLES pages and maps a page to a category
     * with a modulo, so starting in the middle lets the user swipe a long way in either direction,
     * as if the list were circular.
     */
    private static int CATEGORY_CYCLES = 2000;
    private static final String TAG = EMPHomeActivity.class.getSimpleName();
    /**
     * Intent extra read in onCreate and onNewIntent; when it is false, saved state is not applied
     * and onNewIntent jumps home.
     */
    public static final String KEY_RESTORE_STATE = "restore_state";
    private TwoWayView mCategoriesView;
    private View mBtnArrow;
    private EMSViewPager mCollectionsPager;
    private EMSViewPager mTitlePager;
    private EMSAppState mAppState;
    private float mBtnArrowFadeDist;
    private TwoWayView mFeaturedView;
    private ViewGroup mShopZone;
    private TextView mSearchBar;
    private Handler mHandler;
    private CollectionPagerAdapter mCollectionPagerAdapter;
    private CollectionTitleAdapter mCollectionTitleAdapter;
    private SharedPreferences preferences;
    /**
     * Set to true here and never read in the shown code.
     */
    private boolean firstRun = true;
    private EMSCategory mSelectedCategory;
    /**
     * Raw pager position of the last page selected; getAppState and the search button use it to
     * find the current fragment.
     */
    private int mLastPosition;
    /**
     * Set by onSaveInstanceState and cleared in onResume, so onPause publishes state only when no
     * save has happened since the last resume.
     */
    private boolean mStateSaved;
    /**
     * Matches the featured-stores button, which onCreate marks as selected; onSupplementalLoaded
     * uses it to decide which side list to make visible.
     */
    private boolean mFeaturedSelected = true;
    private List<EMSCategory> mCategories;
    /**
     * Set to true while goHome rebuilds the titles on the main page, so ScrollEvents fired during
     * that reset do not move the shop zone or arrow.
     */
    private boolean mIgnoreEvents;
    /**
     * Maps each category id to its index in the sorted list; goHome uses it to find which
     * registered fragments sit next to the main page.
     */
    private HashMap<Long,Integer> mCategoryMap = new HashMap<Long, Integer>();
    /**
     * Index of the last category, which is the left neighbour of index 0 when the pager wraps
     * around.
     */
    private int mEndCategoryIndex;
    EMSCollection mCollection;
    private EMPCollectionsSupplementalAdapter catAdapter;
    private EMPCollectionsSupplementalAdapter shopAdapter;
    /**
     * Each of the three load flags is set by a matching ResourceLoadEvent; once all three are
     * true, completeLoading runs.
     */
    private boolean mPageResourcesLoaded;
    private boolean mSupplementalResourcesLoaded;
    private boolean mConfigLoaded;
    /**
     * Guards completeLoading so that the events and the timer can both reach it while its body
     * runs only once.
     */
    private boolean mCompletedLoading;
    private boolean mRestoreState = true;
    private LoadTimerTask mLoadTask = null;
    private Timer loadTimer = null;
    /**
     * Timeout in milliseconds after which LoadTimerTask forces completeLoading, measured from
     * mTaskStartTime.
     */
    private int mLoadTimeMs;
    private Date mTaskStartTime;
    /**
     * Favorite waiting to be posted; it is kept here because, when the user is not logged in, it
     * is posted only after the login activity returns.
     */
    private EMPFavoriteInfo mFavoriteInfo;
    /**
     * Request codes passed to the login activity so that onActivityResult knows whether to post a
     * store or a product favorite.
     */
    public static final int SHOP_REQUEST_CODE = 777;
    public static final int PRODUCT_REQUEST_CODE = 888;


    /**
     * Does all setup only when Helper.isNetworkConnected() is true; otherwise the content view is
     * not set and no loading starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onCreate", " ggcall Starting");

        if(Helper.isNetworkConnected()) {

            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onCreate", " ggcall Past task root check" );

            RennozoLog.d(TAG, "onCreate", "cccall - savedInstanceState != null : " + (savedInstanceState != null));
            // A saved bundle holds the EMSAppState written by onSaveInstanceState; it is pushed to
            // the application so that displayCollections, displayTitles and getItem can read it
            // later.
            if (savedInstanceState != null) {
                // restore state
                RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onCreate", " ggcall saveInstance not null");
                mAppState = (EMSAppState) savedInstanceState.getSerializable("app_state");
                EMPApplication.getInstance().setAppState(mAppState);
                RennozoLog.d(TAG, "onCreate", "cccall - mAppState != null : " + (mAppState != null));
                if (mAppState != null) RennozoLog.d(TAG, "onCreate", "cccall - mAppState.getPosition() : " + mAppState.getPosition());
            }

            // Defaults to true when the extra is absent, so only intents from
            // createStartActivityIntent turn state restoring off.
            final Boolean restoreState = getIntent().getBooleanExtra(KEY_RESTORE_STATE, true);
            mRestoreState = restoreState == null ?  true : (boolean) restoreState;

            // The application-wide flag keeps the splash from being shown again when the activity
            // is recreated within the same process.
            if (!EMPApplication.getInstance().isSplashScreenShown()) {
                setSplashScreenVisibility(View.VISIBLE);
            }
            EMPApplication.getInstance().setSplashScreenShown(true);

            setContentView(R.layout.activity_home);

            mBtnArrowFadeDist = getResources().getDimension(R.dimen.pov_handle_fade_dist);

            mFeaturedView = (TwoWayView) findViewById(R.id.collectionsSupplementalList);
            mCategoriesView = (TwoWayView) findViewById(R.id.collectionSubcategories);

            mFeaturedView.setVisibility(View.GONE);
            mCategoriesView.setVisibility(View.GONE);

            mCollectionsPager = (EMSViewPager) findViewById(R.id.collections_pager);
            mTitlePager = (EMSViewPager) findViewById(R.id.collectionsTitlePager);
            // The title pager cannot be swiped; it follows the collections pager through
            // onPageSelected and goHome.
            mTitlePager.setEnabled(false);
            mTitlePager.setSwipingDisabled(true);

            //disable to prevent swipe from occurring
            disableInput();

            mShopZone = (ViewGroup) findViewById(R.id.collectionsShopZone);
            mBtnArrow = findViewById(R.id.collectionsArrow);
            mSearchBar = (TextView) findViewById(R.id.searchBar);
            mSearchBar.setOnClickListener(this);

            findViewById(R.id.categoriesBtnView).setOnClickListener(this);
            findViewById(R.id.shopBtnView).setOnClickListener(this);
            findViewById(R.id.drawShopImageView).setOnClickListener(this);
            findViewById(R.id.drawCategoriesImageView).setOnClickListener(this);

            // The featured tab starts selected, which matches the initial value of
            // mFeaturedSelected.
            findViewById(R.id.collectionsBtnFeatured).setSelected(true);
            // Stays false until completeLoading; until then clicks, list item taps and goHome are
            // ignored, and ResourceLoadEvents are counted.
            getEMPApplication().setDataInitialized(false);
            EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.Idle);

            mHandler = new Handler();

            PackageManager lPackageManager = getPackageManager();
            PackageInfo lPackageInfo;
            try {
                lPackageManager.getApplicationInfo(getBaseContext().getApplicationInfo().packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            try {
                lPackageInfo = lPackageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature signature: lPackageInfo.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e1) {
            }

            // The category fetch starts before the load timer, so the timeout covers the whole
            // wait for the fetch and for the resource events that follow.
            loadRootCategories();
            getLoadTimer();

            // Favorites are preloaded only for a logged-in user; the favorites manager needs a
            // login.
            if (EMPApplication.getInstance().getStoreManager().getLogin() != null) {
                preLoadFavorites();
            }

            // Sends the device id once; the result is saved in the store manager so later launches
            // skip the call, and a failure clears the flag so the next launch tries again.
            if (!getEMPApplication().getStoreManager().isUniqueDeviceIdSent()) {
                getEMPApplication().getUserManager().sendUniqueDeviceId(new EMSHttpManager.PassListener<String>() {
                    @Override
                    public void onSuccess(String result, String tag, int maxAge) {
                        EMPApplication.getInstance().getStoreManager().setUniqueDeviceIdSent(true);
                    }

                    @Override
                    public void onFailure(Exception e, VolleyError volleyError) {
                        EMPApplication.getInstance().getStoreManager().setUniqueDeviceIdSent(false);
                    }
                });
            }
            // Re-register with Sailthru on app startup
            getEMPApplication().registerSailthru();

            // Sets the bag badge from the store manager once setup is done.
            updateBagCount();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onNewIntent", " ggcall Starting");
        // When the activity is brought back with restoring turned off, for example through
        // createStartActivityIntent, the pagers are sent back to the main page.
        final Boolean restoreState = intent.getBooleanExtra(KEY_RESTORE_STATE, true);
        mRestoreState = restoreState == null ?  true : (boolean) restoreState;
        if(!mRestoreState) {
            goHome();
        }
    }

    @Override
    protected void onResume() {
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onResume", " ggcall Starting");
        super.onResume();
        mStateSaved = false;
        if (!Helper.isNetworkConnected()) {
        }
    }

    @Override
    protected void onPause() {
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onPause", " ggcall Starting");
        super.onPause();
        // onSaveInstanceState already published the same state, so publishing it again here is
        // skipped.
        if (!mStateSaved) {
            RennozoLog.d(TAG, "onPause", "cccall - setting -    :   ");
            EMPApplication.getInstance().setAppState(getAppState());
            RennozoLog.d(TAG, "onPause", "cccall - app state set -    :   ");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        RennozoLog.d(TAG, "onSaveInstanceState", "cccall - getAppState - ");
        // The state is written both to the bundle, for process recreation, and to the application,
        // which the pagers read when they are rebuilt.
        final EMSAppState appState = getAppState();
        RennozoLog.d(TAG, "onSaveInstanceState", "cccall - saving instance state - ");

        // read back from the bundle in onCreate
        outState.putSerializable("app_state", appState);

        RennozoLog.d(TAG, "onSaveInstanceState", "cccall - setting internal app state - ");
        EMPApplication.getInstance().setAppState(appState);
        mStateSaved = true;
    }

    /**
     * Returns null until the collection adapter exists, that is before the categories arrive.
     * Otherwise it records the current pager item, the list scroll of the fragment at
     * mLastPosition (null if that fragment is gone) and whether the POV is open.
     */
    private EMSAppState getAppState() {
        EMSAppState result;

        if (mCollectionPagerAdapter == null) {
            result = null;
        } else {
            EMSCollectionFragment fragment = (EMSCollectionFragment)  mCollectionPagerAdapter.getRegisteredFragment(mLastPosition);
            Integer lastListViewPosition = null;

            if (fragment != null) {

                RennozoLog.d(TAG, "getAppState", "vvcall -    :   " + fragment.getFragmentCategoryId());

                lastListViewPosition = fragment.getLastListViewPosition();
            }

            final int lastFragmentPosition;
            if (mCollectionPagerAdapter == null || mCollectionsPager == null) {
                lastFragmentPosition = mLastPosition;
            } else {
                lastFragmentPosition = mCollectionsPager.getCurrentItem();
            }

            final EMSAppState appState = new EMSAppState("Home", lastFragmentPosition, lastListViewPosition, EMPApplication.getInstance().getViewManager().isPovOpen());
            result = appState;
        }

        return result;
    }

    /**
     * Swiping is turned off in onCreate and turned back on by completeLoading, so the user cannot
     * page through collections that are still loading.
     */
    private void disableInput() {
        mCollectionsPager.setEnabled(false);
        mCollectionsPager.setSwipingDisabled(true);
    }

    private void enableInput() {
        mCollectionsPager.setEnabled(true);
        mCollectionsPager.setSwipingDisabled(false);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until completeLoading has marked the data as initialized.
        if (getEMPApplication().isDataInitialized()) {
            switch (v.getId()) {

                case R.id.searchBar:
                    getEMPApplication().getTracker().logEvent(this, "Search: Bar Button Pressed");

                    // Before the search screen opens, it takes a screenshot of the current
                    // collection and hands it to the store manager. The selected category is
                    // passed on unless it is the synthetic main category or has a null id.
                    if (mSelectedCategory != null) {
                        EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mLastPosition);
                        if (fragment != null) {
                            getEMPApplication().getStoreManager().setHomeBitmap(fragment.captureScreen());
                        }
                        if (mSelectedCategory.getId() != null && !mSelectedCategory.getId().equals(CATEGORY_11MAIN_ID)) {
                            startActivity(EMPSearchActivity.getIntent(this, null, mSelectedCategory));
                        } else {
                            startActivity(EMPSearchActivity.getIntent(this, null, null));
                        }
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }

                    break;

                // The image and the button both switch the side panel to featured stores and hide
                // the subcategory list.
                case R.id.drawShopImageView:
                case R.id.shopBtnView: {

                    getEMPApplication().getTracker().logEvent(this, "Open Store Button: Pressed");
                    findViewById(R.id.collectionsBtnFeatured).setSelected(true);
                    findViewById(R.id.collectionsBtnCategories).setSelected(false);
                    mFeaturedView.setVisibility(View.VISIBLE);
                    mCategoriesView.setVisibility(View.GONE);
                    mFeaturedSelected = true;
                }
                break;

                case R.id.drawCategoriesImageView:
                case R.id.categoriesBtnView: {
                    getEMPApplication().getTracker().logEvent(this, "Category: Clicked");
                    findViewById(R.id.collectionsBtnCategories).setSelected(true);
                    findViewById(R.id.collectionsBtnFeatured).setSelected(false);
                    mCategoriesView.setVisibility(View.VISIBLE);
                    mFeaturedView.setVisibility(View.GONE);

                    mFeaturedSelected = false;
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login result posts the favorite held in mFavoriteInfo; a cancelled
        // login drops it.
        if (resultCode == RESULT_OK) {
            if (requestCode == SHOP_REQUEST_CODE) {
                setShopFavorite();
            }
            if (requestCode == PRODUCT_REQUEST_CODE) {
                setProductFavorite();
            }
        }
    }

    /**
     * Posts the favorite flag of mFavoriteInfo; on success the current collection fragment
     * refreshes its favorite markers.
     */
    public void setProductFavorite() {
        EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT, mFavoriteInfo.getId(), mFavoriteInfo.getFlag(), new EMSHttpManager.Listener<EMSFavorites>() {
            @Override
            public void onSuccess(EMSFavorites result, String tag, int maxAge) {
                updateCollectionViews();
            }

            @Override
            public void onNotModified() {

            }

            @Override
            public void onFailure(final RennozoException ex) {
                Helper.logException(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "onFailure", ex);
            }
        });
    }

    /**
     * Listener callbacks may not run on the main thread, so the refresh is posted to the UI
     * thread. It touches only the fragment at the current pager item.
     */
    private void updateCollectionViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mCollectionPagerAdapter != null && mCollectionsPager != null && mCollectionsPager.getCurrentItem() >= 0) {
                    EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
                    if(fragment != null) {
                        fragment.updateFavorites();
                    }

                }
            }
        });
    }

    private void setShopFavorite() {
        EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.STORE, mFavoriteInfo.getId(), mFavoriteInfo.getFlag(), new EMSHttpManager.Listener<EMSFavorites>() {
            @Override
            public void onSuccess(EMSFavorites result, String tag, int maxAge) {
                updateCollectionViews();
            }

            @Override
            public void onNotModified() {

            }

            @Override
            public void onFailure(final RennozoException ex) {
                handleException(ex);
            }
        });
    }

    /**
     * Despite its name this opens the login activity, and the request code decides which favorite
     * onActivityResult posts.
     */
    private  void showLoginDialog(int requestCode) {
        Intent intent = new Intent(this, EMPLoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Without a login, a non-cancelable dialog asks the user to sign in; the positive button
     * starts the login for a product or a store result code, and the negative button just closes
     * the dialog. With a login, the favorite is posted right away.
     */
    private void setFavorite(EMPFavoriteInfo favoriteInfo) {
        mFavoriteInfo = favoriteInfo;
        if (EMPApplication.getInstance().getStoreManager().getLogin() == null) {
            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title, R.string.dialog_login_required_message, R.string.dialog_positive, R.string.dialog_negative);
            dialog.setCancelable(false);
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (favoriteInfo.getFavoriteType() == EMSFavoriteType.PRODUCT) {
                        showLoginDialog(PRODUCT_REQUEST_CODE);
                    } else {
                        showLoginDialog(SHOP_REQUEST_CODE);
                    }
                }
            });

            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            if (favoriteInfo.getFavoriteType() == EMSFavoriteType.PRODUCT) {
                setProductFavorite();
            } else {
                setShopFavorite();
            }
        }
    }

    /**
     * Called from completeLoading, so an em: link in the launch intent is forwarded only once the
     * home data is ready. The scheme check ignores case, so EM: and em: both match.
     */
    private void launchDeepLink() {
        Uri uri = getIntent().getData();
        if (uri != null && uri.getScheme().equalsIgnoreCase("em")) {

            try
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Publishes the current state before leaving for the video player so that the home screen can
     * restore its page and scroll on return. The video id is sent both in the vnd.youtube URI and
     * as an extra.
     */
    public void onEvent(StartVideoEvent event) {
        EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mLastPosition);
        if (fragment != null) {
            RennozoLog.d(TAG, "getAppState", "vvcall - onEvent (StartVideo) -    :   " + fragment.getFragmentCategoryId());
        }

        EMPApplication.getInstance().setAppState(getAppState());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + event.getVideoId()));
        intent.putExtra("VIDEO_ID", event.getVideoId());
        intent.putExtra("force_fullscreen", true);
        startActivity(intent);
    }

    public void onEvent(FavoriteChangedEvent event) {
        setFavorite(event.favoriteInfo);
    }

    public void onEvent(FavoritesChangedEvent event) {
        updateCollectionViews();
    }

    /**
     * Events are counted only until the data is initialized. When restoring, page and shop events
     * for collections other than the current fragment are dropped, so loading ends only once the
     * restored page has its own resources; config events always count.
     */
    public void onEvent(ResourceLoadEvent event) {
        if (!getEMPApplication().isDataInitialized()) {
            // when restoring state the event's collection needs to match the current fragment
            if (!event.getResourceType().equals(ResourceLoadEvent.ResourceType.Config) && mAppState != null && mRestoreState) {
                EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
                if (fragment == null || event.getCollectionId() != fragment.getFragmentCategoryId().longValue()) {
                    // not for the current fragment
                    return;
                }
            }

            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "PageLoadEvent", "pcall - Success - collection id = " + event.getCollectionId());
            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "PageLoadEvent", "pcall - Success - resource type = " + event.getResourceType());
            if (event.getResourceType().equals(ResourceLoadEvent.ResourceType.Page)) {
                mPageResourcesLoaded = true;
            }

            if (event.getResourceType().equals(ResourceLoadEvent.ResourceType.SupplementalShops)) {
                mSupplementalResourcesLoaded = true;
            }

            if (event.getResourceType().equals(ResourceLoadEvent.ResourceType.Config)) {
                mConfigLoaded = true;
            }

            if (mPageResourcesLoaded && mSupplementalResourcesLoaded && mConfigLoaded) {
                completeLoading();
            }
        }
    }

    /**
     * Builds the URL from the config chain; any exception on the way, such as a missing config
     * part or a failed start, is caught and printed, and no page opens.
     */
    public void onEvent(LaunchReferralEvent event) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreManager().getConfig().getSettings().getMobileClient().getAndroid().getSellerReferralUrl()));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once: it stops the timer, hides the splash, marks the data ready, clears the shared app
     * state so later rebuilds start fresh, forwards any deep link, and turns swiping back on.
     */
    private void completeLoading() {
        if (!mCompletedLoading) {
            mCompletedLoading = true;
            cancelLoadTimer();
            setSplashScreenVisibility(View.GONE);
            getEMPApplication().setDataInitialized(true);
            getEMPApplication().setAppState(null);
            launchDeepLink();
            enableInput();
        }
    }

    public void onEvent(SearchBarVisibilityEvent event) {
    }

    /**
     * Does nothing before loading is complete or before the categories arrive. On the main page it
     * only resets that fragment and rebuilds the titles; from any other page it resets every
     * registered fragment and jumps both pagers to the initial item.
     */
    private void goHome() {
        if (getEMPApplication().isDataInitialized() && mCollectionPagerAdapter != null) {
            EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.GoingHome);
            EMPApplication.getInstance().getViewManager().setPovOpen(false);
            EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
            // The initial item always maps to virtual position 0, because size * CATEGORY_CYCLES /
            // 2 equals size * 1000, which is a multiple of size.
            if (mCollectionPagerAdapter.getVirtualPosition(mCollectionsPager.getCurrentItem()) == 0) { // virtual position 0 is the 11main page
                RennozoLog.d(TAG, "goHome", "xzcall - Virtual position 11main page");
                if (fragment != null) {
                    fragment.setHomeFlags();
                    mIgnoreEvents = true;
                    RennozoLog.d(TAG, "goHome", "xzcall - Virtual position 11main page - fragment not null - set pov open");

                    displayTitles(mCategories);

                    mTitlePager.setCurrentItem(getInitialPagerItem(), false);

                    mIgnoreEvents = false;
                    EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.Idle);
                }
            } else {
                // registeredFragments is keyed by virtual position, so each category has at most
                // one entry here.
                for (int x = 0; x < mCollectionPagerAdapter.registeredFragments.size(); x++)
                {
                    WeakReference<Fragment> weakRef = mCollectionPagerAdapter.registeredFragments.valueAt(x);
                    if (weakRef != null) {
                        EMSCollectionFragment frag = (EMSCollectionFragment) weakRef.get();
                        RennozoLog.d(TAG, "goHome","xzcall - set terminating flag on " + frag);
                        if (frag != null) {
                            frag.setHomeFlags();

                            // Index 0 is the main page, and index 1 and mEndCategoryIndex are its
                            // right and left neighbours. The pager keeps those three on return,
                            // while every other fragment is marked as terminating.
                            final int index = mCategoryMap.get(frag.getFragmentCategoryId());
                            if (index != 1 && index != 0 && index != mEndCategoryIndex) {
                                frag.setTerminating(true);
                            }
                        }
                    }
                }

                RennozoLog.d(TAG, "goHome", "xzcall - Virtual position other page - set current page");
                // Resets the destroy counter so that the first three destroyItem calls caused by
                // the jump are skipped again.
                mCollectionPagerAdapter.prepareForReset();

                displayTitles(mCategories);

                mCollectionsPager.setCurrentItem(getInitialPagerItem(), false);
                mTitlePager.setCurrentItem(getInitialPagerItem(), false);
            }

            if (fragment == null)
                RennozoLog.d(TAG, "goHome", "xzcall - Fragment is null");

            if (fragment != null) {
                fragment.setPovOpen(false, false);
            }
        }
    }

    public void onEvent(GoHomeEvent event) {
        goHome();
    }

    /**
     * Closed: the shop zone and arrow return to their resting place at full opacity. Open: both
     * move apart by the height of the fragment's first position, or by the POV top sizer height
     * when that is still 0, and the arrow fades in step. For example, a height of 100 with a fade
     * distance of 200 gives an alpha of 0.5.
     */
    private void resetBarnDoor(boolean open) {
        EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
        if (!open) {
            mShopZone.setTranslationY(0);
            mBtnArrow.setTranslationY(0);
            mBtnArrow.setAlpha(1f);
            mShopZone.setVisibility(View.VISIBLE);
        } else if (fragment != null) {
            int height = fragment.getPositionHeight(0);
            height = height == 0 ? EMSViewManager.getPovTopSizer().getHeight() : height;

            mShopZone.setTranslationY(height);
            mBtnArrow.setTranslationY(-height);
            mBtnArrow.setAlpha(1 - (float) height / mBtnArrowFadeDist);
        }
    }

    public void onEvent(PovChangedEvent event) {
        EMSCollectionFragment registeredFragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
        resetBarnDoor(event.openFlag);
    }

    /**
     * Moves the shop zone down and the arrow up as the current fragment scrolls. Events for other
     * fragments are ignored, and so are events that arrive before the fragment's first two rows
     * have a height.
     */
    public void onEvent(ScrollEvent event) {
        if (mIgnoreEvents)
            return;

        if (mCollectionPagerAdapter != null && mCollectionsPager != null) {
            EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
            if (fragment != null) {

                if ((event.fragmentId == null) ^ (fragment.getFragmentCategoryId() == null)) {
                    // only one of the ids is null, so the event doesn't match the current fragment
                    return;
                }

                if (fragment.getPositionHeight(0) == 0 || fragment.getPositionHeight(1) == 0) {
                    // page not fully loaded
                    return;
                }

                // After the XOR check a null event id means the fragment id is null too, so the
                // first clause is true and equals is never called on null.
                if (event.fragmentId == null && fragment.getFragmentCategoryId() == null || event.fragmentId.equals(fragment.getFragmentCategoryId())) {
                    // Scales the scroll by (row0 + row1) / row0. For example, rows of 200 and 100
                    // give 1.5, so a scroll of 40 moves the shop zone by 60, while the arrow alpha
                    // still uses the raw 40.
                    float ratio = (float) (fragment.getPositionHeight(0) + fragment.getPositionHeight(1)) / (float) fragment.getPositionHeight(0);
                    float scroll = Math.max(event.scroll * ratio, 0);

                    if (!mIgnoreEvents) {
                        mShopZone.setTranslationY(scroll);
                        mBtnArrow.setTranslationY(-scroll);
                        mBtnArrow.setAlpha(1 - event.scroll / mBtnArrowFadeDist);
                    }
                }
            }
        }
    }

    /**
     * The activity progress indicator stays on until the fetch succeeds or fails; a failure goes
     * to handleException and no pagers are built.
     */
    private void loadRootCategories() {
        // Get the top level categories
        showActivityProgress(true);
        RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "loadRootCategories", " ggcall fetchCategories");
        getEMPApplication().getCategoryManager().fetchCategories(null, null, new EMSCategoryManager.Listener<List<EMSCategory>>() {

            @Override
            public void onSuccess(List<EMSCategory> categories) {
                showActivityProgress(false);

                // Hack up the data a bit to create the "11main" category
                EMSCategory main = new EMSCategory(CATEGORY_11MAIN_ID, null, getString(R.string.ElevenSpaceMain).toUpperCase(), 0);
                // The synthetic category has order 0. Collections.sort is stable, so it stays
                // ahead of other order-0 categories but goes after any category with a negative
                // order.
                categories.add(0, main);

                // Sort the categories by order
                Collections.sort(categories, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        int returnVal = 0;

                        EMSCategory p1 = (EMSCategory) o1;
                        EMSCategory p2 = (EMSCategory) o2;
                        returnVal = p1.getOrder().compareTo(p2.getOrder());
                        return returnVal;
                    }
                });

                RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "loadRootCategories", " ggcall success fetchCategories");
                // Order matters: the map and end index must exist before goHome uses them, and
                // displayTitles runs after displayCollections so that the title pager ends on the
                // same item as the collections pager.
                mCategories = categories;
                indexCategories(categories);
                displayCollections(categories);
                displayTitles(categories);
            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);
                handleException(ex);
            }

        }, EMPHomeActivity.this);
    }


    /**
     * Fills mCategoryMap with id to sorted index. For 5 categories, mEndCategoryIndex becomes 4,
     * and a repeated id keeps its last index.
     */
    private void indexCategories(List<EMSCategory> categories) {
        int ndx=0;
        for (EMSCategory cat : categories) {
            mCategoryMap.put(cat.getId(), ndx++);
        }
        mEndCategoryIndex = ndx-1;
    }

    /**
     * For 5 categories: 5 * 2000 / 2.0 = 5000, whose virtual position 5000 % 5 is 0, the first
     * category.
     */
    private int getInitialPagerItem() {
        return (int)((mCategories.size() * CATEGORY_CYCLES) / 2.0f);
    }
    /**
     * If attaching the adapter fails, the method returns before any position is set. With
     * restorable state, the POV flag and saved page are applied; otherwise it goes to the initial
     * item.
     */
    private void displayCollections(List<EMSCategory> categories) {
        mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager(), categories);
        try {
            mCollectionsPager.setAdapter(mCollectionPagerAdapter);
            mCollectionsPager.setOnPageChangeListener(EMPHomeActivity.this);
        } catch (Exception e) {
            return;
        }

        mAppState = EMPApplication.getInstance().getAppState();

        RennozoLog.d(TAG, "displayCollections", "cccall - mAppState != null : " + (mAppState != null));
        if (mAppState != null) RennozoLog.d(TAG, "displayCollections", "cccall - mAppState.getPosition() : " + mAppState.getPosition());

        if (mAppState != null && mRestoreState) {

            RennozoLog.d(TAG, "displayCollections", " xzcall restoring state ");
            RennozoLog.d(TAG, "displayCollections", " xzcall setting povOpen to " + mAppState.getPovOpen());
            EMPApplication.getInstance().getViewManager().setPovOpen(mAppState.getPovOpen());
            try {
                RennozoLog.d(TAG, "displayCollections", " xzcall setting page = " + mAppState.getPage());
                mCollectionsPager.setCurrentItem(mAppState.getPage(), false);
            } catch (Exception e) {

            }
        } else {
            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "displayCollections", " xzcall - no state to restore");
            try {
                mCollectionsPager.setCurrentItem(getInitialPagerItem(), false);
                // Calling onPageSelected(0) directly sets up the first category. Page 0 and the
                // initial item share virtual position 0, so getRegisteredFragment and getCategory
                // resolve the same fragment and category.
                onPageSelected(0);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns extra padding only for labels narrower than 53dp, so short side titles keep a gap
     * from the centre title. At density 2 the limits are 106px and 54px; a label 80px wide gets
     * 106 - 80 + 54 = 80, and one 106px or wider gets 0.
     */
    private int getIntPadding(TextView textView) {
        double pad = Math.ceil(com.valrofen.android.ui.util.Helper.getTextWidth(textView));

        int ipad = (int)pad;
        final int minPad = 53;
        final int padFromEdge = 27;
        int ret = 0;

        Resources r = EMPApplication.getInstance().getResources();
        int pxMinPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                minPad, r.getDisplayMetrics());

        int pxPadFromEdge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                padFromEdge, r.getDisplayMetrics());

        if (ipad < pxMinPad) {
            ret = pxMinPad - ipad + pxPadFromEdge;
        }

        return ret;
    }
    /**
     * Builds a new title adapter each time; goHome calls it again to reset the title views before
     * jumping back.
     */
    private void displayTitles(List<EMSCategory> categories) {
        mCollectionTitleAdapter = new CollectionTitleAdapter(categories);
        try {
            mTitlePager.setAdapter(mCollectionTitleAdapter);
        } catch (Exception e) {
            return;
        }
        mTitlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Posted so that the views for the new position and its neighbours are laid out
                // and findable by the position tags set in instantiateItem. Any error during
                // styling is swallowed.
                mTitlePager.post(new Runnable() {
                    public void run() {

                        if (mCollectionPagerAdapter != null && mTitlePager != null) {
                            try {
                                TextView tvRight, tvLeft, tvCenter;
                                tvRight = (TextView)mTitlePager.findViewWithTag(position + 1);
                                tvLeft = (TextView)mTitlePager.findViewWithTag(position - 1);
                                tvCenter = (TextView)mTitlePager.findViewWithTag(position);

                                // The centre title is white and centred with no padding, while the
                                // neighbours are black and pushed toward the centre title, with
                                // padding from getIntPadding.
                                if (tvCenter != null) {
                                    tvCenter.setTextColor(Color.WHITE);
                                    tvCenter.setGravity(Gravity.CENTER);
                                    tvCenter.setPadding(0, 0, 0, 0);
                                }

                                if (tvLeft != null) {
                                    tvLeft.setTextColor(Color.BLACK);
                                    tvLeft.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                    int leftPad = getIntPadding(tvLeft);
                                    tvLeft.setPadding(0, 0, leftPad, 0);
                                }


                                if (tvRight != null) {
                                    tvRight.setTextColor(Color.BLACK);
                                    tvRight.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    int rightPad = getIntPadding(tvRight);
                                    tvRight.setPadding(rightPad, 0, 0, 0);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }

            @Override public void onPageScrollStateChanged(int state) { }
        });


        mAppState = EMPApplication.getInstance().getAppState();

        RennozoLog.d(TAG, "displayTitles", "cccall - mAppState != null : " + (mAppState != null));
        if (mAppState != null) RennozoLog.d(TAG, "displayTitles", "cccall - mAppState.getPosition() : " + mAppState.getPosition());

        // Uses the same page as displayCollections, so both pagers show the same category after
        // restoring.
        if (mAppState != null && mRestoreState) {
            // restore state
            RennozoLog.d(TAG, "displayTitles", " ggcall else");
            try {
                mTitlePager.setCurrentItem(mAppState.getPage(), false);
            } catch (Exception e) {

            }
        } else {
            RennozoLog.d(TAG, "displayTitles", " ggcall mAppState == null || !mRestoreState");
            try {
                mTitlePager.setCurrentItem(getInitialPagerItem(), false);
            } catch (Exception e) {

            }
        }
    }

    @Override public void onPageScrollStateChanged(int state) { }
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * Records the position, refreshes the search hint, and attaches this activity to the page's
     * fragment. The hint always shows the main title, whatever the page.
     */
    @Override
    public void onPageSelected(final int position) {

        mLastPosition = position;

        final CharSequence pageTitle = getString(R.string.ElevenSpaceMain).toUpperCase(Locale.US);
        mSearchBar.setText(getString(R.string.emp_searchhint_category, pageTitle));

        final EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(position);
        EMSViewManager.GoHomeStateEnum state = EMPApplication.getInstance().getViewManager().getGoHomeState();

        // Reaching a page ends a go-home cycle that is in the Home or OpeningHome state, so the
        // view manager returns to Idle.
        if (state == EMSViewManager.GoHomeStateEnum.Home || state == EMSViewManager.GoHomeStateEnum.OpeningHome) {
            EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.Idle);
        }
        if (fragment != null) {

            // The shop zone stays hidden until onSupplementalLoaded fills the side lists for this
            // page.
            mShopZone.setVisibility(View.INVISIBLE);
            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onPageSelected", " ggcall fragment not null");
            setupFragment(fragment);
            fragment.reset();
            fragment.setTerminating(false);
        } else {
            RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "onPageSelected", " ggcall fragment null");
            final int pos = position;
            try { Looper.prepare();} catch (RuntimeException e) { } // throws if this thread already has a Looper

            // The fragment may not be registered yet when the page is selected, so setup is tried
            // once more after 1000 ms; if it is still missing, nothing further happens.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(pos);
                    if (fragment != null) {
                        setupFragment(fragment);
                        fragment.reset();
                    }
                }
            },1000);
        }

        // Keeps the title pager on the same raw position, with animation, since it cannot be
        // swiped itself.
        mTitlePager.setCurrentItem(position);
        mSelectedCategory = mCollectionPagerAdapter.getCategory(position);

    }

    @Override
    public void onBackButtonClick() {
        super.onBackButtonClick();
    }

    private void setupFragment(EMSCollectionFragment fragment) {
        RennozoLog.d(TAG, "setupFragment", "ggcall - start");

        if (fragment != null) {
            RennozoLog.d(TAG, "setupFragment", "ggcall - set setOnSupplementalLoadedListener");
            fragment.setOnSupplementalLoadedListener(this);
        }
    }

    @Override
    public void onSupplementalLoaded(EMSCollection collection, Long collectionId) {
        RennozoLog.d(TAG, "onSupplementalLoaded", "ggcall - started");
        EMSCollectionFragment fragment = (EMSCollectionFragment) mCollectionPagerAdapter.getRegisteredFragment(mCollectionsPager.getCurrentItem());
        if (fragment != null && fragment.getFragmentCategoryId().equals(collectionId)) {
            mCollection = collection;
            if (!mFeaturedSelected) {
                mCategoriesView.setVisibility(View.VISIBLE);
            }
            List<EMSCollectionItem> featuredList;
            if (collection != null && collection.getFeatured() != null) {
                featuredList = collection.getFeatured();
                for (final Iterator<EMSCollectionItem> iterator = featuredList.iterator(); iterator.hasNext();)
                {
                    final EMSCollectionItem item = iterator.next();
                    // Remove all but "store" type featured items
                    if (!item.getType().equals("store")) {
                        iterator.remove();
                    }
                }
            } else {
                featuredList = new ArrayList<EMSCollectionItem>();
            }

            shopAdapter = new EMPCollectionsSupplementalAdapter(this, featuredList);

            final EMPCollectionsSupplementalAdapter adapter = shopAdapter;
            if(mFeaturedView != null){
                mFeaturedView.setAdapter(adapter);

                // show the featured list when it is the selected tab
                if (mFeaturedSelected) {
                    mFeaturedView.setVisibility(View.VISIBLE);
                }

                mFeaturedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (getEMPApplication().isDataInitialized()) {
                            if (isEventsEnabled()) {
                                // Events are turned off before the store activity starts so that a
                                // second tap cannot open another one; they are turned back on here
                                // only when the URL is not a store link with a numeric storeId.
                                setEventsEnabled(false);
                                final Uri url = Uri.parse(adapter.getItem(position).getUrl());

                                final String storeId = url.getQueryParameter("storeId");

                                if (url.toString().startsWith("em://store?") && storeId != null && storeId != "undefined" && Helper.isLong(storeId)) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    final String sUri = url.toString() + "&sortOnly=1&sort=recent";
                                    intent.setData(Uri.parse(sUri));
                                    startActivityWithView(view, intent);
                                } else {
                                    setEventsEnabled(true);
                                }
                            }
                        }
                    }
                });

                List<EMSCollectionItem> categoriesList;
                if (collection == null || collection.getCategories() == null) {
                    categoriesList = new ArrayList<EMSCollectionItem>();
                } else {
                    categoriesList = collection.getCategories();
                }

                catAdapter = new EMPCollectionsSupplementalAdapter(this, categoriesList);
                final EMPCollectionsSupplementalAdapter cAdapter = catAdapter;

                mCategoriesView.setAdapter(cAdapter);
                mCategoriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (getEMPApplication().isDataInitialized()) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Subcategory links get sortOnly=0 and sort=recent appended before the
                            // view intent starts.
                            final String sUri = cAdapter.getItem(position).getUrl() + "&sortOnly=0";
                            intent.setData(Uri.parse(sUri + "&sort=recent"));
                            startActivityWithView(view, intent);
                        }
                    }
                });

                // Tags both adapters with the collection id of the current fragment.
                if (fragment != null) {
                    catAdapter.setCollectionId(fragment.getFragmentCategoryId());
                    shopAdapter.setCollectionId(fragment.getFragmentCategoryId());
                }

                mShopZone.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The false extra makes onNewIntent send a running instance home and keeps a new one from
     * applying saved state.
     */
    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context, EMPHomeActivity.class);
        intent.putExtra(KEY_RESTORE_STATE, false);
        return intent;
    }

    /**
     * Creates the timer only on the first call and returns it after that. For example, a timeout
     * resource of 10 seconds gives (10 + 3) * 1000 = 13000 ms, and the task then checks it after
     * the configured delay and at each interval.
     */
    public Timer getLoadTimer() {

        if(loadTimer == null) {

            mLoadTask = new LoadTimerTask();

            loadTimer = new Timer();
            mLoadTimeMs = (EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_timeout_seconds)+3) * 1000;
            mTaskStartTime = new Date();

            loadTimer.schedule(mLoadTask, EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_delay_ms), EMPApplication.getInstance().getResources().getInteger(R.integer.collection_load_interval_ms));

        }

        return loadTimer;

    }

    /**
     * Expects the timer created by getLoadTimer; cancel stops future runs and purge drops the
     * cancelled task from the queue.
     */
    private void cancelLoadTimer() {
        loadTimer.cancel();
        loadTimer.purge();
    }

    /**
     * Runs on the timer thread but hands its work to the UI thread, because completeLoading
     * changes views.
     */
    private class LoadTimerTask extends TimerTask {

        public LoadTimerTask(){}

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Date now = new Date();
                    long delta = now.getTime() - mTaskStartTime.getTime();

                    // If the timeout passes without all three load events, loading is forced to
                    // finish so that the splash and disabled input do not stay forever.
                    if (delta > mLoadTimeMs) {
                        RennozoLog.w(TAG, "LoadTimerTask.run()",
                                "Expiring waiting for events to completed");
                        completeLoading();
                        loadTimer.cancel();
                        loadTimer.purge();
                    }
                }
            });
        }
    }

    /**
     * Draws a plain TextView for each title page. It repeats the categories CATEGORY_CYCLES times
     * and tags each view with its raw position for the selection styling in displayTitles.
     */
    public class CollectionTitleAdapter extends PagerAdapter {
        private int mDestroyCount = 0;
        private final List<EMSCategory> mCategories;
        public final int mCollectionCount;

        public CollectionTitleAdapter(List<EMSCategory> categories) {
            mCategories = categories;
            // The fallback of 4 is used only when the list is empty; getCount is then 0, and the
            // modulo still has a non-zero divisor.
            mCollectionCount = categories.size() > 0 ? mCategories.size() : 4;
        }

        @Override
        public int getCount() {
            return mCategories.size() * CATEGORY_CYCLES;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final TextView view = new TextView(container.getContext());
            view.setGravity(Gravity.CENTER);
            final EMSCategory cat = mCategories.get(position % mCollectionCount);
            view.setText((cat.getDisplayName() == null ? cat.getName() : cat.getDisplayName()).toUpperCase(Locale.US));
            view.setTextColor(Color.WHITE);
            view.setTag(position);
            view.setTextSize(18);
            final ViewGroup cont = container;
            final int pos = position;
            // Each page is 0.6 of the width, so it is shifted by 0.5 * (1 - 0.6) = 0.2 of the
            // container width, for example 200px in a 1000px pager, once the container has been
            // measured.
            container.post(new Runnable() { public void run() {
                view.setTranslationX(cont.getWidth() * 0.5f * (1f - getPageWidth(pos)));
            }});
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, int position, final Object object) {
            // The first three destroy calls after the adapter is created leave their views in
            // place; later calls remove the view.
            if (mDestroyCount++ > 2) {
                position = position % mCollectionCount;
                container.removeView((View) object);
            }
        }


        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }



        /**
         * A width below 1 lets parts of the neighbouring titles show on each side of the centre
         * title.
         */
        @Override
        public float getPageWidth(final int position) {
            return 0.6f;
        }
    }

    /**
     * Passes only the virtual position (raw modulo category count) to the base adapter, so each
     * category has at most one fragment even though there are CATEGORY_CYCLES pages per category.
     * Fragments are tracked weakly by virtual position for lookup.
     */
    public class CollectionPagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<WeakReference<Fragment>> registeredFragments = new SparseArray<WeakReference<Fragment>>();
        private int mDestroyCount = 0;
        private final List<EMSCategory> mCategories;
        public final int mCollectionCount;

        public CollectionPagerAdapter(
                final FragmentManager fm, final List<EMSCategory> categories) {
            super(fm);
            mCategories = categories;
            mCollectionCount = categories.size() > 0 ? mCategories.size() : 4;
        }

        /**
         * Called by goHome before jumping back, so that the next three destroy calls are skipped
         * as they were after construction.
         */
        public void prepareForReset() {
            mDestroyCount = 0;
        }
        /**
         * Receives the virtual position from instantiateItem, so indexing mCategories directly
         * stays in range. The saved app state goes only to the fragment whose virtual position
         * matches the saved page, and it is marked loaded so that only one fragment gets it.
         */
        @Override
        public Fragment getItem(final int position) {
            RennozoLog.d(TAG, "getItem", "position " + position);
            Fragment fragment;
            if (mCategories.size() > 0) {
                final EMSCategory category = mCategories.get(position);
                fragment = new EMSCollectionFragment();
                final Bundle args = new Bundle();
                args.putLong("category_id", category.getId());

                RennozoLog.d(TAG, "getItem", "xzcall - position = " + position);
                mAppState = EMPApplication.getInstance().getAppState();
                if (mAppState != null && !mAppState.isLoaded() && mRestoreState) {
                    RennozoLog.d(TAG, "getItem", "xzcall - appState not null and loaded = " + position);
                    if (getVirtualPosition(mAppState.getPage()) == position )
                    {
                        RennozoLog.d(TAG, "getItem", "xzcall - virtual position matches = " + position);
                        args.putSerializable("app_state", mAppState);
                        EMPApplication.getInstance().getAppState().setLoaded(true);
                    }
                }

                fragment.setArguments(args);
            } else {
                RennozoLog.d(TAG, "getItem", "xzcall - null at position " + position);
                fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mCategories.size() * CATEGORY_CYCLES;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return mCategories.size() > 0 ? mCategories.get(position % mCollectionCount).getName().toUpperCase(Locale.US) : "";
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            RennozoLog.d(TAG, "instantiateItem", "xzcall - position " + position);
            final int virtualPosition = position % mCollectionCount;
            // The base class keys fragments by the position it is given, so raw positions 3, 8 and
            // 13 with 5 categories all resolve to the fragment for virtual position 3.
            final Fragment fragment = (Fragment) super.instantiateItem(container, virtualPosition);
            final WeakReference<Fragment> wFrag = new WeakReference<Fragment>(fragment);
            registeredFragments.put(virtualPosition, wFrag);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            RennozoLog.d(TAG, "destroyItem", "position " + position);
            final EMSCollectionFragment frag = (EMSCollectionFragment) object;
            RennozoLog.d(TAG, "destroyItem", "collection Id " + frag.getFragmentCategoryId());
            // The first three calls after construction or prepareForReset leave the fragment and
            // its registration in place; later calls unregister it and let the base class remove
            // it at its virtual position.
            if (mDestroyCount++ > 2) {
                final int virtualPosition = position % mCollectionCount;
                registeredFragments.remove(virtualPosition);
                super.destroyItem(container, virtualPosition, object);
            }
        }

        /**
         * Returns null when no fragment is registered for the virtual position, or when the weakly
         * held fragment has been collected.
         */
        public Fragment getRegisteredFragment(final int position) {
            final int virtualPosition = position % mCollectionCount;
            return registeredFragments.get(virtualPosition) == null
                    ? null : registeredFragments.get(virtualPosition).get();
        }

        public int getVirtualPosition(final int position) {
            return position % mCollectionCount;
        }

        public EMSCategory getCategory(final int position) {
            final int virtualPosition = position % mCollectionCount;
            return mCategories.get(virtualPosition);
        }
    }


}
