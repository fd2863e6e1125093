/*
 * Holds display-related state for the app. Per instance, that is the screen size read once at
 * construction, a pov height, ratio and open flag, and a go-home state. It also holds a set of
 * static image sizers shared by every instance. Each sizer is built by its setter under
 * double-checked locking on one static lock. After the first successful call, later calls with
 * other sizes are ignored. Getters return null until the matching setter has run. The constructor
 * reads display metrics through EMPApplication's instance, so that instance must exist first.
 */
package com.valrofen.android.managers.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.managers.EMSBaseManager;
import com.valrofen.android.managers.image.EMSImageSizer;
import com.valrofen.android.ui.EMPGlobals;
import com.rennozo.android.log.RennozoLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EMSViewManager extends EMSBaseManager {
    /**
     * One lock serves all static sizer setters, so two threads creating different sizers still
     * take turns.
     */
    private static Lock staticLock = new ReentrantLock();
    private Lock initLock = new ReentrantLock();
    protected Lock getInitLock() {
        return initLock;
    }
    protected static Lock getStaticLock() {
        return staticLock;
    }

    private Application application;
    private SharedPreferences preferences;
    /**
     * Set only in the constructor from the default display, so these do not follow later rotation
     * or display changes.
     */
    private int screenWidth;
    private int screenHeight;
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Static fields, so all instances share one sizer of each kind; each stays null until its
     * setter runs.
     */
    private static EMSImageSizer povTopSizer;
    private static EMSImageSizer povBottomSizer;
    private static EMSImageSizer fullWidthImageSizer;
    private static EMSImageSizer productSizer;
    private static EMSImageSizer supplementalStoreProductSizer;
    private static EMSImageSizer categorySizer;
    private static EMSImageSizer supplementalCategorySizer;
    private static EMSImageSizer storeProductInsetSizer;
    private static EMSImageSizer logoInsetSizer;

    public static EMSImageSizer getPovTopSizer() {
        return povTopSizer;

    }
    public static EMSImageSizer getPovBottomSizer() {
        return povBottomSizer;
    }
    public static EMSImageSizer getProductSizer() {
        return productSizer;
    }
    public static EMSImageSizer getCategorySizer() {
        return categorySizer;
    }
    public static EMSImageSizer getStoreProductInsetSizer() { return storeProductInsetSizer; }
    public static EMSImageSizer getFullWidthImageSizer() {
        return fullWidthImageSizer;
    }
    public static EMSImageSizer getSupplementalStoreProductSizer() { return supplementalStoreProductSizer; }
    public static EMSImageSizer getSupplementalCategorySizer() { return supplementalCategorySizer; }
    public static EMSImageSizer getLogoInsetSizer() { return logoInsetSizer; }

    /**
     * This class only stores and returns the state; it does not enforce any order of transitions
     * between values.
     */
    public enum GoHomeStateEnum {
        Idle,
        GoingHome,
        OpeningHome,
        Home
    }

    /**
     * Nullable and never set by the constructor, so it is null until setPovHeight is called.
     */
    private Integer povHeight;
    public Integer getPovHeight() {
        return povHeight;
    }
    public void setPovHeight(Integer povHeight) {
        this.povHeight = povHeight;
    }

    private Float povRatio;
    public Float getPovRatio() {
        return povRatio;
    }
    public void setPovRatio(Float povRatio) {
        this.povRatio = povRatio;
    }

    private boolean povOpen;
    public boolean isPovOpen() { return povOpen; }
    public void setPovOpen(boolean povOpen) {
        this.povOpen = povOpen;
    }

    /**
     * Starts null rather than Idle, because nothing here assigns an initial state.
     */
    private GoHomeStateEnum goHomeState;
    public GoHomeStateEnum getGoHomeState() {
        return goHomeState;
    }
    public void setGoHomeState(GoHomeStateEnum goHomeState) {
        this.goHomeState = goHomeState;
    }

    public static void setPovTopSizer(int width, int height) {
        // The outer check skips locking once the sizer exists. The inner check, made under the
        // lock, stops two threads that both saw null from each building a sizer.
        if (povTopSizer == null) {
            staticLock.lock();
            try {
                if (povTopSizer == null) {
                    // The pov and full-width sizers pass 90 as the last argument, where the
                    // product, category and inset sizers pass 25.
                    povTopSizer = new EMSImageSizer(width, height, false, 90);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setPovBottomSizer(int width, int height) {
        if (povBottomSizer == null) {
            staticLock.lock();
            try {
                if (povBottomSizer == null) {
                    povBottomSizer = new EMSImageSizer(width, height, false, 90);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setFullWidthImageSizer(int width) {
        if (fullWidthImageSizer == null) {
            staticLock.lock();
            try {
                if (fullWidthImageSizer == null) {
                    // Passes height 0 with the flag true, unlike the other four-argument sizers,
                    // which pass a given height with false.
                    fullWidthImageSizer = new EMSImageSizer(width, 0, true, 90);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setProductSizer(int width, int height) {
        if (productSizer == null) {
            staticLock.lock();
            try {
                if (productSizer == null) {
                    // This is the only setter that logs, and it does so only on the call that
                    // actually creates the sizer.
                    productSizer = new EMSImageSizer(width, height, false, 25);
                    RennozoLog.w(EMSViewManager.class.getSimpleName(), "setProductSizer", " *********************  ProductSizer Initialized");
                    RennozoLog.w(EMSViewManager.class.getSimpleName(), "setProductSizer", " *******  ProductSizer width = " + width);
                    RennozoLog.w(EMSViewManager.class.getSimpleName(), "setProductSizer", " *******  ProductSizer height = " + height);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setSupplementalStoreProductSizer(int width, int height) {
        if (supplementalStoreProductSizer == null) {
            staticLock.lock();
            try {
                if (supplementalStoreProductSizer == null) {
                    supplementalStoreProductSizer = new EMSImageSizer(width, height, false, 25);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setCategorySizer(int width, int height) {
        if (categorySizer == null) {
            staticLock.lock();
            try {
                if (categorySizer == null) {
                    categorySizer = new EMSImageSizer(width, height, false, 25);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setSupplementalCategorySizer(int width, int height) {
        if (supplementalCategorySizer == null) {
            staticLock.lock();
            try {
                if (supplementalCategorySizer == null) {
                    // This is the only setter using the two-argument EMSImageSizer constructor, so
                    // its remaining settings are that constructor's defaults.
                    supplementalCategorySizer = new EMSImageSizer(width, height);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setStoreProductInsetSizer(int width, int height) {
        if (storeProductInsetSizer == null) {
            staticLock.lock();
            try {
                if (storeProductInsetSizer == null) {
                    storeProductInsetSizer = new EMSImageSizer(width, height, false, 25);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }
    public static void setLogoInsetSizer(int width, int height) {
        if (logoInsetSizer == null) {
            staticLock.lock();
            try {
                if (logoInsetSizer == null) {
                    logoInsetSizer = new EMSImageSizer(width, height, false, 25);
                }
            }
            finally {
                staticLock.unlock();
            }
        }
    }

    public EMSViewManager(Application application)
    {
        super();
        this.application = application;
        // Other code reading these settings must open the same private file.
        this.preferences = this.application.getSharedPreferences(EMPGlobals.PREFERENCES_FILE_NAME,Context.MODE_PRIVATE);
        // Metrics come from EMPApplication's instance, not the application argument, so that
        // instance must already be available.
        DisplayMetrics dm = EMSViewManager.getDisplayDimensions(EMPApplication.getInstance());
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Fills a fresh DisplayMetrics from the window service's default display; widthPixels and
     * heightPixels reflect the orientation at call time.
     */
    public static DisplayMetrics getDisplayDimensions(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        return metrics;
    }

    public static Bitmap getPovStub() {

        // Allocates a new blank ALPHA_8 bitmap on every call, sized by the pov_width and
        // pov_height integer resources at one byte per pixel; for example, 100 by 50 takes 5000
        // bytes.
        return Bitmap.createBitmap(EMPApplication.getInstance().getResources().getInteger(R.integer.pov_width),
                EMPApplication.getInstance().getResources().getInteger(R.integer.pov_height), Bitmap.Config.ALPHA_8);
    }
}
