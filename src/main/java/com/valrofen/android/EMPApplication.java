/*
 * Sets up the process-wide application object and hands out its shared services. onCreate stores
 * the instance for getInstance(), starts crash reporting, loads manifest meta-data, sets memory
 * and disk caching as the image loader's default, creates the Sailthru client with a logger, and
 * sets isLoggedIn from the store manager. Managers are built lazily behind the base class's init
 * lock, and the category, retail, user and favorites managers all share one HTTP, store and error
 * manager. registerSailthru chooses email or anonymous identity and records it, and the logger
 * reads that record when it turns the SDK's authentication result into tracker events.
 */
package com.valrofen.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.valrofen.android.managers.EMSDuration;
import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.managers.error.EMSErrorManager;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.login.EMSUserManager;
import com.valrofen.android.managers.login.EMSUserPreferences;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.EMSAppState;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.utils.EMUAdXTracker;
import com.valrofen.android.utils.EMUAdobeMobileTracker;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.rennozo.android.tracker.RennozoFlurryTracker;
import com.rennozo.android.tracker.RennozoGoogleAnalyticsTracker;
import com.rennozo.android.tracker.RennozoMultipleTracker;
import com.rennozo.android.tracker.RennozoTracker;
import com.rennozo.android.ui.RennozoBaseApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sailthru.android.sdk.Sailthru;
import com.sailthru.android.sdk.impl.logger.Logger;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EMPApplication extends RennozoBaseApplication {
    /**
     * Log tag passed to Helper and RennozoLog calls in this class.
     */
    private static final String TAG = EMPApplication.class.getSimpleName();

    /**
     * Read only by getSailthruInstance(); when false that method returns null, while
     * registerSailthru and unregisterSailthru still use mSailthru directly.
     */
    public static boolean sailThruEnabled = true;

    /**
     * Whether a login is stored; the store manager keeps it in step with sign-in and sign-out.
     */
    public boolean isLoggedIn;

    /**
     * Assigned in onCreate, so getInstance() returns null before the application has been created.
     */
    private static EMPApplication instance;

    /**
     * Cache for getAppVersionName(); null means the lookup has not yet produced a value.
     */
    private String appVersionName = null;
    private ImageLoader imageLoader;
    /**
     * Manifest meta-data bundle read once in onCreate; if it cannot be read, startup stops with an
     * exception.
     */
    private Bundle metaData;

    /**
     * Each manager field stays null until its getter is called with create set to true, and is
     * then kept for the life of the process.
     */
    private EMSStoreManager storeManager;
    private EMSHttpManager httpManager;
    private EMSCategoryManager categoryManager;
    private EMSRetailManager retailManager;
    private EMSUserManager userManager;
    private EMSViewManager viewManager;
    private EMSFavoritesManager favoritesManager;
    /**
     * Created in setLogger during onCreate, so register and unregister calls must come after
     * onCreate.
     */
    private Sailthru mSailthru;

    /**
     * Bounds of the user id inside the hid: characters 32 through 55, since the end index is 32 +
     * 24 = 56.
     */
    public static final int SAILTHRU_ID_START = 32;
    public static final int SAILTHRU_ID_LENGTH = 24;
    /**
     * Email and identity type of the latest register call, kept so the logger can report which
     * identity the SDK result belongs to; before any registration the logger reports "Anonymous"
     * and "none".
     */
    private String mSailthruEmail;
    private Sailthru.Identification mSailthruIdType;
    /**
     * The splash and data flags are only stored and read through their accessors here.
     */
    private boolean splashScreenShown;
    private boolean dataInitialized;
    
    /**
     * Held for other components; null until setAppState is called.
     */
    private EMSAppState appState = null;

    public boolean isSplashScreenShown() {
        return splashScreenShown;
    }

    public void setSplashScreenShown(boolean splashScreenShown) {
        this.splashScreenShown = splashScreenShown;
    }

    public boolean isDataInitialized() {
        return dataInitialized;
    }

    public void setDataInitialized(boolean dataInitialized) {
        this.dataInitialized = dataInitialized;
    }

    public EMSAppState getAppState() {
        return appState;
    }

    public void setAppState(EMSAppState appState) {
        this.appState = appState;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other setup, so code run by the steps below can already reach this object
        // through getInstance().
        instance = this;

        // Crash reporting starts before the meta-data lookup, whose failure is rethrown below as
        // an unchecked exception and ends startup.
        Fabric.with(this, new Crashlytics());

        try {
            metaData = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            final String message = "Failed to load application meta-data";
            Helper.logException(TAG, "onCreate", message, e);
            // The rethrown RuntimeException carries only the message; the NameNotFoundException is
            // passed to the log call above, not kept as its cause.
            throw new RuntimeException(message);
        }

        // Display calls that pass no options of their own cache images in memory and on disk; init
        // must run before any code displays images through getImageLoader().
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(
                defaultOptions).build();

        ImageLoader.getInstance().init(config);

        // Builds mSailthru and attaches the logger; this must happen before registerSailthru or
        // unregisterSailthru.
        setLogger(mSailthru);

        // Calling getStoreManager() here also creates the store manager during startup.
        isLoggedIn = getStoreManager().getLogin() != null;
    }

    /**
     * Looks up the stored landing shop id: a positive id is fetched through the retail manager and
     * the result or error is forwarded to the listener; zero or a negative id fails at once, in
     * this call, with a code 0 "Not Found" exception.
     */
    public void checkLaunchLandingShop(
            final EMSRetailManager.Listener<EMSShop> listener) {
        final EMSUserPreferences preferences = EMSUserPreferences.getInstance();
        long landingShopId = preferences.getLandingShopId(getApplicationContext());

        if (landingShopId > 0) {
            getRetailManager().shopDetail(landingShopId,
                    new EMSRetailManager.Listener<EMSShop>() {
                        @Override
                        public void onSuccess(EMSShop landingShop) {
                            listener.onSuccess(landingShop);
                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            listener.onFailure(ex);
                        }
                    }, EMSShop.class);
        } else {
            listener.onFailure(new RennozoException(0, "Not Found",
                    "Not landing shop"));
        }
    }

    private void setLogger(Sailthru sailthru) {
        // Create Logger that tracks the Sailthru registration result
        Logger sailthruLogger = new Logger() {

            // Each call writes the two identity debug lines first; only a status containing one of
            // the two checked phrases also sends a tracker event, and any other status ends after
            // those lines.
            @Override
            protected void d(final LogLevel level, final String status, final String message) {
                // status carries the SDK's authentication result, message the details (error or hid)
                RennozoLog.d(TAG, "setLogger.d", "Sailthru - id type: " + (mSailthruIdType  == Sailthru.Identification.EMAIL ? "Email" : "Anonymous"));
                RennozoLog.d(TAG, "setLogger.d", "Sailthru - email: " + mSailthruEmail);
                if (status.contains("Authentication Failure")) {
                    RennozoLog.d(TAG, "setLogger.d", "Sailthru - authentication failure - error: " + message);
                    getTracker().logEventWithObjectsAndKeys(EMPApplication.this,
                            "SailThru: RegistrationUsingSDKMode Failed",
                            "Domain", getSailthruDomain(),
                            "Api Key", getSailthruApiKey(),
                            "AppId ", getSailthruAppId(),
                            "Package Name", getPackageName(),
                            "GCM SenderId", getGcmSenderId(),
                            "Environment", "PROD",
                            "Id Type", (mSailthruIdType  == Sailthru.Identification.EMAIL ? "Email" : "Anonymous"),
                            "Email", (mSailthruEmail == null ? "none" : mSailthruEmail),
                            "Error", message);
                } else if (status.contains("Authentication Succesful")) {
                    RennozoLog.d(TAG, "setLogger.d", "Sailthru - authentication success: ");
                    String hid = null;
                    String sailthruUserId = null;
                    // Only a message with exactly one '-' yields a hid. For "x - H" with H 60
                    // characters long, hid is H and the user id is H.substring(32, 56). A message
                    // with no dash or with two dashes leaves both values null, and the event
                    // reports "none".
                    String[] atoms = message.split("-");
                    if (atoms.length == 2) {
                        hid = atoms[1].trim();
                        if (!hid.isEmpty()) {
                            // If the hid is empty the user id stays null, so the event reports
                            // "-none": an empty hid, a dash, then "none".
                            sailthruUserId = hid.substring(SAILTHRU_ID_START, SAILTHRU_ID_START + SAILTHRU_ID_LENGTH);
                        }
                    }
                    RennozoLog.d(TAG, "setLogger.d", "Sailthru - hid: " + hid);
                    RennozoLog.d(TAG, "setLogger.d", "Sailthru - sailthru user id: " + sailthruUserId);
                    getTracker().logEventWithObjectsAndKeys(EMPApplication.this,
                            "SailThru: RegistrationUsingSDKMode Success",
                            "Domain", getSailthruDomain(),
                            "Api Key", getSailthruApiKey(),
                            "AppId ", getSailthruAppId(),
                            "Package Name", getPackageName(),
                            "GCM SenderId", getGcmSenderId(),
                            "Environment", "PROD",
                            "Id Type", (mSailthruIdType  == Sailthru.Identification.EMAIL ? "Email" : "Anonymous"),
                            "Email", (mSailthruEmail == null ? "none" : mSailthruEmail),
                            "HID-UserId", hid == null ? "none" : hid + "-" + (sailthruUserId == null ? "none" : sailthruUserId));

                }

            }

            // Warning and error callbacks from the SDK are ignored; only the debug callback
            // produces output.
            @Override
            protected void w(final LogLevel level, final String status, final String message) {

            }

            @Override
            protected void e(final LogLevel level, final String status, final String message) {

            }
        };
        //Set the logger
        mSailthru = new Sailthru(getApplicationContext());
        mSailthru.setLogger(sailthruLogger);
    }

    public void unregisterSailthru() {
        // Relies on mSailthru having been created in onCreate.
        mSailthru.unregister();
    }

    /**
     * With no stored login it registers anonymously. With a login and a cached current user, it
     * uses that user's email, or anonymous if there is none. With a login and no cached user, it
     * fetches the user first, and a fetch failure registers anonymously. The identity fields are
     * set before every register call so the logger reports the identity of this attempt.
     */
    public void registerSailthru() {
        if (getStoreManager().getLogin() != null) {
            if (getStoreManager().getCurrentUser() == null) {
                getUserManager().getCurrentUser(new EMSHttpManager.Listener<EMSCurrentUser>() {
                    @Override
                    public void onSuccess(EMSCurrentUser result, String tag, int maxAge) {
                        // A null result or an onNotModified callback leaves the device
                        // unregistered for this call.
                        if (result != null) {

                             if (result.getEmail() != null) {
                                mSailthruEmail = result.getEmail();
                                mSailthruIdType = Sailthru.Identification.EMAIL;
                                mSailthru.register(Sailthru.RegistrationEnvironment.PROD, getSailthruDomain(), getSailthruApiKey(),  getSailthruAppId(), Sailthru.Identification.EMAIL, result.getEmail(), getPackageName(), getGcmSenderId());
                            } else {
                                mSailthruEmail = null;
                                 mSailthruIdType = Sailthru.Identification.ANONYMOUS;
                                 mSailthru.register(Sailthru.RegistrationEnvironment.PROD, getSailthruDomain(), getSailthruApiKey(), getSailthruAppId(), Sailthru.Identification.ANONYMOUS, null, getPackageName(), getGcmSenderId());
                            }
                        }
                    }

                    @Override
                    public void onNotModified() {

                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        mSailthruEmail = null;
                        mSailthruIdType = Sailthru.Identification.ANONYMOUS;
                        mSailthru.register(Sailthru.RegistrationEnvironment.PROD, getSailthruDomain(), getSailthruApiKey(), getSailthruAppId(), Sailthru.Identification.ANONYMOUS, null, getPackageName(), getGcmSenderId());
                    }
                });
            } else {
                if (getStoreManager().getCurrentUser().getEmail() != null) {
                    mSailthruEmail = getStoreManager().getCurrentUser().getEmail();
                    mSailthruIdType = Sailthru.Identification.EMAIL;
                    mSailthru.register(Sailthru.RegistrationEnvironment.PROD, getSailthruDomain(), getSailthruApiKey(),  getSailthruAppId(), Sailthru.Identification.EMAIL, getStoreManager().getCurrentUser().getEmail(), getPackageName(), getGcmSenderId());
                } else {
                    mSailthruEmail = null;
                    mSailthruIdType = Sailthru.Identification.ANONYMOUS;
                    mSailthru.register(Sailthru.RegistrationEnvironment.PROD, getSailthruDomain(), getSailthruApiKey(), getSailthruAppId(), Sailthru.Identification.ANONYMOUS, null, getPackageName(), getGcmSenderId());
                }
            }
        } else {
            mSailthruEmail = null;
            mSailthruIdType = Sailthru.Identification.ANONYMOUS;
            mSailthru.register(Sailthru.RegistrationEnvironment.PROD, getSailthruDomain(), getSailthruApiKey(), getSailthruAppId(), Sailthru.Identification.ANONYMOUS, null, getPackageName(), getGcmSenderId());
        }
    }

    public static EMPApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public ImageLoader getImageLoader() {
        // Returns the library's shared instance configured in onCreate.
        return ImageLoader.getInstance();
    }

    public EMSStoreManager getStoreManager() {
        return getStoreManager(true);
    }

    /**
     * With create false it returns the current field, which may be null, and builds nothing. With
     * create true, the null check is repeated under the init lock so that two threads racing here
     * build only one manager. The other manager getters follow the same pattern.
     */
    public EMSStoreManager getStoreManager(boolean create) {
        if (create && storeManager == null) {
            getInitLock().lock();
            try {
                if (storeManager == null)
                    storeManager = new EMSStoreManager(this);
            } finally {
                getInitLock().unlock();
            }
        }
        return storeManager;
    }

    public EMSHttpManager getHttpManager() {
        return getHttpManager(true);
    }

    /**
     * Builds the HTTP manager from the string-resource base URL; getStoreManager() runs while the
     * init lock is held and may create the store manager in the same step.
     */
    public EMSHttpManager getHttpManager(boolean create) {
        if (create && httpManager == null) {
            getInitLock().lock();
            try {
                if (httpManager == null)
                    httpManager = new EMSHttpManager(this, getBaseUrl(), getErrorManager(), getStoreManager());
            } finally {
                getInitLock().unlock();
            }
        }
        return httpManager;
    }

    public EMSCategoryManager getCategoryManager() {
        return getCategoryManager(true);
    }

    /**
     * The category, retail, user and favorites managers share the single HTTP manager, so
     * whichever is requested first also builds the HTTP manager.
     */
    public EMSCategoryManager getCategoryManager(boolean create) {
        if (create && categoryManager == null) {
            getInitLock().lock();
            try {
                if (categoryManager == null)
                    categoryManager = new EMSCategoryManager(getHttpManager(), getStoreManager(), getErrorManager());
            } finally {
                getInitLock().unlock();
            }
        }
        return categoryManager;
    }

    public EMSRetailManager getRetailManager() {
        return getRetailManager(true);
    }

    public EMSRetailManager getRetailManager(boolean create) {
        if (create && retailManager == null) {
            getInitLock().lock();
            try {
                if (retailManager == null)
                    retailManager = new EMSRetailManager(getHttpManager(), getStoreManager(), getErrorManager());
            } finally {
                getInitLock().unlock();
            }
        }
        return retailManager;
    }

    public EMSUserManager getUserManager() {
        return getUserManager(true);
    }

    public EMSUserManager getUserManager(boolean create) {
        if (create && userManager == null) {
            getInitLock().lock();
            try {
                if (userManager == null)
                    userManager = new EMSUserManager(getHttpManager(), getStoreManager(), getErrorManager());
            } finally {
                getInitLock().unlock();
            }
        }
        return userManager;
    }

    public EMSFavoritesManager getFavoritesManager() {
        return getFavoritesManager(true);
    }

    public EMSFavoritesManager getFavoritesManager(boolean create) {
        if (create && favoritesManager == null) {
            getInitLock().lock();
            try {
                if (favoritesManager == null)
                    favoritesManager = new EMSFavoritesManager(getHttpManager(), getStoreManager(), getErrorManager());
            } finally {
                getInitLock().unlock();
            }
        }
        return favoritesManager;
    }

    public EMSViewManager getViewManager() {
        return getViewManager(true);
    }

    public EMSViewManager getViewManager(boolean create) {
        if (create && viewManager == null) {
            getInitLock().lock();
            try {
                if (viewManager == null)
                    viewManager = new EMSViewManager(this);
            } finally {
                getInitLock().unlock();
            }
        }
        return viewManager;
    }

    /**
     * Factory used by the base class; getErrorManager() below casts the base class's result to
     * EMSErrorManager.
     */
    @Override
    protected EMSErrorManager buildErrorManager() {
        return new EMSErrorManager(this);
    }

    @Override
    public EMSErrorManager getErrorManager() {
        return (EMSErrorManager) getErrorManager(true);
    }

    public String getBaseUrl() {
        return getString(R.string.ems_url);
    }
    
    /**
     * Combines the Flurry, Google Analytics, Adobe Mobile and AdX trackers into one
     * RennozoMultipleTracker, the tracker that getTracker() calls use for events, timings and
     * exceptions.
     */
    @Override
    protected RennozoTracker buildTracker() {
        ArrayList<RennozoTracker> trackers = new ArrayList<>();

        trackers.add(new RennozoFlurryTracker(getString(R.string.ems_flurry_api_key), getAppVersionName(), true,
                4));
        trackers.add(new RennozoGoogleAnalyticsTracker(getApplicationContext(), getString(R.string.ems_google_analytics_api_key)));
        trackers.add(new EMUAdobeMobileTracker());
        trackers.add(new EMUAdXTracker());

        return new RennozoMultipleTracker(trackers);
    }

    /**
     * Packs a timing into a map. A duration of 1500 ms named "load" with label "home" becomes
     * category "timings", value 1500, name "load", label "home".
     */
    public void logTiming(EMSDuration duration, String name, String label) {
        Map<Object, Object> timingData = new HashMap<>();
        timingData.put("category", "timings");
        timingData.put("value", duration.getElapsedMilliseconds());
        timingData.put("name", name);
        timingData.put("label", label);

        getTracker().logTiming(this, timingData);
    }

    /**
     * Looked up once and cached. Any exception caches "UNKNOWN" for later calls, while a null
     * versionName leaves the cache empty and the lookup repeats on the next call.
     */
    public String getAppVersionName() {
        if (appVersionName == null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionName = pInfo.versionName;
            } catch (Exception e) {
                appVersionName = "UNKNOWN";
            }
        }
        return appVersionName;
    }

    /**
     * Builds the text from the API level; level 28 gives "Android 28".
     */
    public String getAndroidVersion() {
        int version = android.os.Build.VERSION.SDK_INT;
        return "Android " + version;
    }

    public String getDeviceType() {
        // Manufacturer and device name joined by one space.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
    }

    /**
     * Each Sailthru and GCM setting is read from string resources on every call rather than
     * cached.
     */
    public String getSailthruAppId() {
        return getString(R.string.sailthru_app_id);
    }

    public String getSailthruApiKey() {
        return getString(R.string.sailthru_api_key);
    }

    public String getSailthruDomain() {
        return getString(R.string.sailthru_domain);
    }

    public String getGcmSenderId() {
        return getString(R.string.gcm_sender_id);
    }

    /**
     * Two separate try blocks, so a tracker failure while logging the exception does not stop the
     * error event, and failures in either step never reach the caller.
     */
    public void handleException(Throwable exception) {
        try {
            getTracker().logException(this, exception);
        } catch (Exception e) {
            // tracking failures are ignored
        }
        try {
            // Only RennozoExceptions add an "Error" event, with the numeric code as text, e.g. 404
            // becomes "404".
            if (exception instanceof RennozoException) {
                RennozoException lex = (RennozoException) exception;
                String code = Integer.toString(lex.getCode());
                getTracker().logEventWithObjectsAndKeys(this, "Error", "error", code);
            }
        } catch (Exception e) {}
    }

    /**
     * The static switch decides whether callers get the client or null.
     */
    public Sailthru getSailthruInstance() {
        if (sailThruEnabled)
            return mSailthru;

        return null;
    }
}
