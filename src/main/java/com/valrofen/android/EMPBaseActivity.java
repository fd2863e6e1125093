/*
 * Gives each screen a shared shell. onCreate installs the base drawer layout, wires the top-bar
 * buttons and menu drawer, starts the config load and, on a fresh launch, the landing shop check;
 * the setContentView overrides put the screen's own layout into the content frame. While started,
 * the activity receives EventBus events for the bag count and app close, and on resume it
 * refreshes the badge and turns sharing back on. It also offers a counted progress indicator,
 * error dialogs, home and back navigation, scale-up transitions, drawer control and a keyed store
 * of weak refresh listeners.
 */
package com.valrofen.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrofen.android.events.CloseAppEvent;
import com.valrofen.android.events.GoHomeEvent;
import com.valrofen.android.events.ResourceLoadEvent;
import com.valrofen.android.events.UpdateBagCountEvent;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSConfig;
import com.valrofen.android.managers.login.EMSUserManager;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.ui.cart.EMSCartActivity;
import com.valrofen.android.ui.collections.EMPHomeActivity;
import com.valrofen.android.ui.menu.EMPMenuFragment;
import com.valrofen.android.ui.shop.EMSShopActivity;
import com.valrofen.android.ui.store.EMPItemsRefreshListener;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.util.EMPShareHelper;
import com.valrofen.android.ui.util.EMSActionBarDrawerToggle;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

/**
 * Base of every screen: a drawer layout whose content frame holds the screen's own layout, the
 * menu drawer, a top bar with the menu, home and bag buttons, the progress indicator and the
 * splash. Screens are registered on the EventBus while started.
 */
public class EMPBaseActivity extends FragmentActivity {
    private static final String TAG = EMPBaseActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private ViewGroup mContainer;
    private View mProgress;
    private View mSplash;
    private TextView mBagCount;
    /**
     * Number of outstanding progress shows; it is touched only on the UI thread through
     * runOnUiThread and never goes below 0.
     */
    private int mProgressCount;
    /**
     * Set to true on each resume; other code reads and changes it through the accessors below.
     */
    private boolean mEventsEnabled = true;
    /**
     * Refresh listeners keyed by UUID. The weak references let a listener be collected while still
     * queued, so a dequeued reference may yield null.
     */
    private final HashMap<UUID, WeakReference<EMPItemsRefreshListener>> mCallbacks = new HashMap<UUID, WeakReference<EMPItemsRefreshListener>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because this class's own setContentView inflates into
        // mContainer, which is still null at this point.
        super.setContentView(R.layout.activity_base);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.base_drawer);
        mContainer = (ViewGroup) findViewById(R.id.base_container);
        mProgress = findViewById(R.id.base_progress);
        mSplash = findViewById(R.id.base_splash);
        mBagCount = (TextView) findViewById(R.id.base_bag_count);

        EMSActionBarDrawerToggle toggle = new EMSActionBarDrawerToggle(mDrawerLayout, (ImageButton) findViewById(R.id.base_menu_button));
        mDrawerLayout.setDrawerListener(toggle);
        findViewById(R.id.base_bag_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(EMSCartActivity.createStartActivityIntent(EMPBaseActivity.this));
            }
        });
        findViewById(R.id.base_home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeButtonClick();
            }
        });
        View back = findViewById(R.id.base_back_button);
        // The back button is hidden on the task's root screen, where there is no earlier screen to
        // return to.
        back.setVisibility(isTaskRoot() ? View.GONE : View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClick();
            }
        });

        // After recreation the fragment manager restores the menu fragment, so it is added only
        // when none already sits in the drawer frame; this avoids a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.base_menu_drawer) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.base_menu_drawer, EMPMenuFragment.getInstance()).commit();
        }

        loadConfig();
        // The landing shop opens only on a fresh launch from the launcher: no saved state, root of
        // the task and a MAIN intent. A rotation or a deeper screen skips it.
        if (savedInstanceState == null && isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            openLandingShop();
        }
    }

    /**
     * Home waits for the client config among its resources, so it is fetched at every screen's
     * start (the user manager caches it).
     */
    private void loadConfig() {
        getEMPApplication().getUserManager().getConfig(new EMSUserManager.Listener<EMSConfig>() {
            @Override
            public void onSuccess(EMSConfig result) {
                // The event carries only success or failure; the config result itself is not
                // posted.
                EventBus.getDefault().post(new ResourceLoadEvent(true, 0, ResourceLoadEvent.ResourceType.Config));
            }

            @Override
            public void onFailure(RennozoException ex) {
                EventBus.getDefault().post(new ResourceLoadEvent(false, 0, ResourceLoadEvent.ResourceType.Config));
            }
        });
    }

    private void openLandingShop() {
        getEMPApplication().checkLaunchLandingShop(new EMSRetailManager.Listener<EMSShop>() {
            @Override
            public void onSuccess(EMSShop shop) {
                // A null shop means there is no landing shop, and the current screen stays.
                if (shop != null) {
                    startActivity(EMSShopActivity.getMainIntent(EMPBaseActivity.this, shop));
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.d(TAG, "openLandingShop", "no landing shop: " + ex.getMessage());
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Earlier content is removed first, so a second call replaces the screen's layout rather
        // than adding a new one beside it.
        mContainer.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mContainer, true);
    }

    @Override
    public void setContentView(View view) {
        mContainer.removeAllViews();
        // Added views fill the content frame, whatever layout params they had.
        mContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the onEvent methods run only between start and
        // stop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are switched back on each time the screen returns to the foreground.
        setEventsEnabled(true);
        updateBagCount();
        // Every screen resumes sharing, as the shop page does.
        synchronized (EMPShareHelper.shareLock) {
            EMPShareHelper.canShare = true;
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called by EventBus for each posted UpdateBagCountEvent while the screen is started.
     */
    public void onEvent(UpdateBagCountEvent event) {
        updateBagCount();
    }

    public void onEvent(CloseAppEvent event) {
        finish();
    }

    public EMPApplication getEMPApplication() {
        return (EMPApplication) getApplication();
    }

    public EMSStoreManager getStoreManager() {
        return getEMPApplication().getStoreManager();
    }

    /**
     * Shows are counted, so the indicator stays until each has been hidden again.
     */
    public void showActivityProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: show, show, hide leaves 1 and the indicator visible; one more hide
                // reaches 0 and hides it, and further hides stay at 0.
                mProgressCount = Math.max(0, mProgressCount + (show ? 1 : -1));
                mProgress.setVisibility(mProgressCount > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void clearActivityProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the count, so the next show starts from 1 again.
                mProgressCount = 0;
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reports the error to the trackers and shows its title and description.
     */
    public void handleException(Exception e) {
        getEMPApplication().handleException(e);
        // Only a RennozoException carries a title. For any other exception, or a null title, the
        // generic error_0 title is used, and a null message likewise gets the generic description.
        String title = e instanceof RennozoException ? ((RennozoException) e).getTitle() : null;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(title == null ? getString(R.string.error_0_title) : title,
                e.getMessage() == null ? getString(R.string.error_0_description) : e.getMessage(), R.string.dialog_positive);
        // No dialog is shown once the activity is finishing, though the error has already been
        // reported above.
        if (!isFinishing()) {
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    public void navigateHome() {
        Intent intent = EMPHomeActivity.createStartActivityIntent(this);
        // CLEAR_TOP with SINGLE_TOP reuses a home screen already in the task and closes the
        // screens above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onHomeButtonClick() {
        // On the home screen itself nothing is started; a GoHomeEvent is posted for the screen to
        // handle.
        if (this instanceof EMPHomeActivity) {
            EventBus.getDefault().post(new GoHomeEvent());
        } else {
            navigateHome();
        }
    }

    public void onBackButtonClick() {
        onBackPressed();
    }

    public void revertToPreviousActivity() {
        // As the task's root, finishing alone would leave the task empty, so home is started first
        // to take its place.
        if (isTaskRoot()) {
            navigateHome();
        }
        finish();
    }

    public void startActivityWithView(View view, Intent intent) {
        ActivityCompat.startActivity(this, intent, scaleUp(view));
    }

    public void startActivityForResultWithView(View view, Intent intent, int requestCode) {
        ActivityCompat.startActivityForResult(this, intent, requestCode, scaleUp(view));
    }

    private Bundle scaleUp(View view) {
        // A null view gives null options and a plain start; otherwise the new screen scales up
        // from the view's full bounds.
        return view == null ? null
                : ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
    }

    public EMPMenuFragment getMenuFragment() {
        return (EMPMenuFragment) getSupportFragmentManager().findFragmentById(R.id.base_menu_drawer);
    }

    public void preLoadFavorites() {
        // The result is only logged, not kept here; a not-modified reply does nothing, and a
        // failure is logged at debug level.
        getEMPApplication().getFavoritesManager().fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>() {
            @Override
            public void onSuccess(EMSFavorites result, String tag, int maxAge) {
                RennozoLog.d(TAG, "preLoadFavorites", "loaded");
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.d(TAG, "preLoadFavorites", "failed: " + ex.getMessage());
            }
        });
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public void toggleDrawer(int gravity) {
        if (mDrawerLayout.isDrawerOpen(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        } else {
            mDrawerLayout.openDrawer(gravity);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        // The end drawer is closed only when the current layout contains a filter container.
        if (mDrawerLayout.findViewById(R.id.filter_container) != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        }
    }

    public void setSplashScreenVisibility(int visibility) {
        mSplash.setVisibility(visibility);
    }

    public boolean isEventsEnabled() {
        return mEventsEnabled;
    }

    public void setEventsEnabled(boolean enabled) {
        mEventsEnabled = enabled;
    }

    /**
     * The badge shows the bag count of a signed-in user; none is shown for an empty bag.
     */
    public void updateBagCount() {
        // Without a login the badge is hidden and the retail manager is not asked.
        if (getStoreManager().getLogin() == null) {
            mBagCount.setVisibility(View.GONE);
            return;
        }
        getEMPApplication().getRetailManager().getBagCount(new EMSRetailManager.Listener<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                // A null count hides the badge; any other count is written out and shown.
                mBagCount.setText(count == null ? "" : count.toString());
                mBagCount.setVisibility(count == null ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(RennozoException ex) {
                // A failed lookup hides the badge rather than leaving an old number.
                mBagCount.setVisibility(View.GONE);
            }
        });
    }

    public void enqueueCallback(UUID key, WeakReference<EMPItemsRefreshListener> listener) {
        // Putting under a key already in use replaces its earlier listener.
        mCallbacks.put(key, listener);
    }

    public WeakReference<EMPItemsRefreshListener> dequeueCallback(UUID key) {
        // Removes the entry, so each key is dequeued once; an unknown or already taken key gives
        // null.
        return mCallbacks.remove(key);
    }
}
