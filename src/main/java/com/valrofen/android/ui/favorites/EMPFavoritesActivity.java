/*
 * Shows the user's favorite shops and products as two ViewPager pages switched by two segment
 * buttons. onCreate requires a login: without one it shows a non-cancelable dialog that either
 * starts the login activity for a result or finishes. initializeActivity runs once a login exists
 * or the login returns RESULT_OK; it inflates the layout, wires the buttons and fetches favorites,
 * and the fetch callback installs the pager adapter on the UI thread and opens the products page.
 * The creating flag lets onResume tell its first run from later ones, so a later resume without a
 * login leaves the screen.
 */
package com.valrofen.android.ui.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.rennozo.android.error.RennozoException;

public class EMPFavoritesActivity extends EMPBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Request code used when starting the login activity for a result.
     */
    public static final int REQUEST_CODE = 777;

    private ViewPager mPager;
    private EMSFavoritesShopsFragment mShopFragment;
    private EMSFavoritesProductsFragment mProductFragment;
    private Bundle savedState;
    private View mBtnProducts;
    private View mBtnShops;
    /**
     * True from onCreate until the first onResume that has network and takes the else branch;
     * while set, a missing login does not close the screen.
     */
    private boolean creating;

    /**
     * createStartActivityIntent.
     * @param context
     * @return
     */
    public static Intent createStartActivityIntent(final Context context)
    {
        final Intent intent = new Intent(context.getApplicationContext(), EMPFavoritesActivity.class);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getEMPApplication().getTracker().logEvent(this, "Favorites: Appeared");
        // Set before the login check so the onResume that follows while the login dialog is
        // showing does not finish the activity.
        creating = true;
        if (getStoreManager().getLogin() == null) {
            getEMPApplication().getTracker().logEvent(this, "Favorites: Login Required Alert Appeared");
            // Kept so initializeActivity can receive the original bundle once the login result
            // arrives.
            savedState = savedInstanceState;
            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title, 
                    R.string.dialog_login_required_message, R.string.dialog_positive, R.string.dialog_negative);
            // Without cancel, the dialog closes only through its positive or negative button, so
            // the user must log in or leave.
            dialog.setCancelable(false);
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showLoginDialog();
                }
            });
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog");
        }
        else {
            initializeActivity(savedInstanceState);
        }
    }

    private void initializeActivity(Bundle savedInstanceState) {
        // The layout is inflated only here, so nothing is on screen behind the login dialog until
        // the login succeeds.
        setContentView(R.layout.activity_favorites);
        mBtnProducts = findViewById(R.id.favoritesBtnProducts);
        mBtnShops = findViewById(R.id.favoritesBtnShops);
        // Products starts selected to match page 1, which the fetch callback opens.
        mBtnProducts.setSelected(true);
        mBtnProducts.setOnClickListener(this);
        mBtnShops.setOnClickListener(this);
        mPager = (ViewPager) findViewById(R.id.favoritesPager);
        // Favorites are fetched, and the pager adapter is set, on every start, a recreated one
        // included.
        fetchFavorites();
        mProductFragment = EMSFavoritesProductsFragment.getInstance(null);
        mShopFragment = EMSFavoritesShopsFragment.getInstance(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 is products; page 0, and any other position, is treated as shops.
        if (position == 1) {
            mBtnProducts.setSelected(true);
            mBtnShops.setSelected(false);
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Favorites: Changed", "Segment", "Products");
        }
        else {
            mBtnProducts.setSelected(false);
            mBtnShops.setSelected(true);
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Favorites: Changed", "Segment", "Shops");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        // Each button moves the pager to its page; the pager then calls onPageSelected, which
        // updates which button is selected.
        switch (view.getId()) {
        case R.id.favoritesBtnShops:
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Favorites: Changed", "Segment", "Stores");
            mPager.setCurrentItem(0);
            break;
        case R.id.favoritesBtnProducts:
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Favorites: Changed", "Segment", "Products");
            mPager.setCurrentItem(1);
            break;
        }
    }

    /**
     * Fixed two-page adapter; each page is built from the favorites fetched before the adapter was
     * created.
     */
    private class FavoritesPagerAdapter extends FragmentPagerAdapter {

        private final EMSFavorites favorites;

        public FavoritesPagerAdapter(FragmentManager fm, EMSFavorites favorites) {
            super(fm);
            this.favorites = favorites;
        }

        @Override
        public Fragment getItem(int position) {
            EMSBaseFragment instance;
            // Position 0 gives the shops fragment and position 1 the products fragment; with
            // getCount at 2 the null default is never asked for.
            switch (position) {
                case 0:
                    instance = EMSFavoritesShopsFragment.getInstance(favorites);
                    break;
                case 1:
                    instance = EMSFavoritesProductsFragment.getInstance(favorites);
                    break;
                default:
                    instance = null;
            }

            return instance;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Fetches the favorites and sets up the pager with them.
     */
    private void fetchFavorites()
    {
        this.getEMPApplication().getFavoritesManager().fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>()
        {
            @Override
            public void onSuccess(final EMSFavorites favorites, String tag, int expire)
            {
                // The listener may be called off the main thread, and pager and adapter changes
                // must run on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // The pager is assigned in initializeActivity before this fetch starts;
                        // the check skips setup if it is missing.
                        if (mPager != null) {
                            mPager.setAdapter(new FavoritesPagerAdapter(getSupportFragmentManager(), favorites));
                            mPager.setOnPageChangeListener(EMPFavoritesActivity.this);
                            // Passing false jumps straight to the products page without a scroll
                            // animation.
                            mPager.setCurrentItem(1, false);
                        }
                    }
                });
            }

            // Not-modified leaves the pager as it is.
            @Override
            public void onNotModified()
            {

            }

            @Override
            public void onFailure(RennozoException exception)
            {
                handleException(exception);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without network nothing here runs, and creating stays set.
        if (Helper.isNetworkConnected()) {
            // Only after the first resume: a login lost since then closes this screen and returns
            // home.
            if (!creating && getStoreManager().getLogin() == null) {
                finish();
                navigateHome();
            }
            else {
                if (mProductFragment != null) {
                    mProductFragment.fetchProducts();
                }
                if (mShopFragment != null) {
                }
                // Cleared here, so every later resume without a login finishes the screen.
                creating = false;
            }
        }
    }

    private void showLoginDialog() {
        Intent intent = new Intent(this, EMPLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Sign-out handler; leaves the screen the same way onResume does when the login is gone.
     */
    public void onEvent(SignOutEvent event) {
        finish();
        navigateHome();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login builds the screen with the bundle saved in onCreate; any other result
        // returns home.
        if (resultCode == Activity.RESULT_OK) {
            initializeActivity(savedState);
        }
        else {
            navigateHome();
        }
    }
}
