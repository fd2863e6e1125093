/*
 * Shows the shopping bag in a full-screen WebView, and only once the user is logged in. onCreate
 * checks for a login; without one, a dialog sends the user to EMPLoginActivity or closes the
 * screen, and onActivityResult either rebuilds the screen or goes home. initializeActivity creates
 * the WebView and, when a password is stored, re-authenticates before loadWebView. loadWebView
 * POSTs a return URL, the username and password or a cached Facebook access token, and the stored
 * cookies to the bag site. CartWebViewClient then watches navigation: it tags URLs with mhead=1,
 * closes the screen on the configured continue URL, and logs checkout and purchase once each.
 */
package com.valrofen.android.ui.cart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.events.UpdateBagCountEvent;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSConfig;
import com.valrofen.android.managers.login.EMSConfigMobileClient;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.facebook.Session;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

/**
 * The Cart Activity
 * This is a simple container for the Cart WebView.
 */
public class EMSCartActivity extends EMPBaseActivity {

    /**
     * Null until initializeActivity runs, for example while the login dialog is showing, which is
     * why onResume checks it.
     */
    private WebView mWebView;

    /**
     * False until the first onResume. That resume directly follows creation, so it skips the
     * reload, and every later resume reloads the cart.
     */
    private boolean initialized;

    /**
     * Each flag makes its analytics event fire at most once per activity instance, even when
     * several visited URLs match.
     */
    private boolean checkoutTriggered;
    private boolean orderCompletedTriggered;
    private Bundle savedState;

    /**
     * Request code passed to startActivityForResult when the login activity is opened.
     */
    public static final int REQUEST_CODE = 777;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getEMPApplication().getTracker().logPage(this, "Cart: Appeared");

        // With no login the cart cannot be shown, so the WebView is not built yet and the user
        // must pick login or leave.
        if ( getStoreManager().getLogin() == null) {

            // Show modal dialog
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
                    R.string.dialog_login_required_message,
                    R.string.dialog_positive,
                    R.string.dialog_negative);

            // Not cancelable, so back or an outside tap cannot dismiss it and leave an empty
            // screen with no WebView.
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
                    EMSCartActivity.this.finish();
                }

            });

            dialog.show(getSupportFragmentManager(), "dialog");

        } else {

            initializeActivity();
        }
    }

    /**
     * Called when the activity is resumed; reloads the cart after the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if ( !initialized ) {
            initialized = true;

        } else {
            if ( mWebView != null ) {
                mWebView.reload();
            }
        }
    }

    private void initializeActivity() {

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The WebView becomes the whole content view only here, after the login check has passed.
        setContentView(mWebView);

        // A non-empty stored password means a username/password account: the login is refreshed
        // first, and the page loads only on success or not-modified. Other accounts go straight to
        // loadWebView, which uses the Facebook token instead.
        if ( getStoreManager().getPassword() != null && getStoreManager().getPassword().length() > 0 ) {

            EMPApplication.getInstance().getUserManager().authenticate(getStoreManager().getUsername(), getStoreManager().getPassword(), new EMSHttpManager.Listener<EMSLogin>() {
                @Override
                public void onSuccess(EMSLogin login, String url, int statusCode) {
                    // View.post runs loadWebView on the UI thread, where WebView methods must be
                    // called.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadWebView();

                        }
                    });
                }

                @Override
                public void onNotModified() {
                    // A not-modified answer counts as a valid login and loads the cart the same
                    // way as success.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadWebView();
                        }
                    });
                }

                // Failure offers the same two choices as the dialog in onCreate, with a message
                // saying the user check failed.
                @Override
                public void onFailure(RennozoException error) {

                    // Notify user
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
                            R.string.dialog_user_check_failed_message,
                            R.string.dialog_positive,
                            R.string.dialog_negative);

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
                            EMSCartActivity.this.finish();
                        }

                    });

                    dialog.show(getSupportFragmentManager(), "dialog");
                }
            });

        } else {

            loadWebView();
        }
    }

    /**
     * Posts the login data (credentials or access token) to the bag site and opens the cart.
     */
    private void loadWebView() {
        try {
            // Set before postUrl so the callbacks also cover the first page load.
            mWebView.setWebViewClient(new CartWebViewClient());

            String webViewUrl = getString(R.string.ems_bag_url);
            // With a bag URL B, the body starts as returnUrl= followed by the URL-encoded form of
            // B/Carts?mhead=1.
            String postData = "returnUrl=" + URLEncoder.encode(webViewUrl + "/Carts?mhead=1", "utf-8");

            if ( getStoreManager().getPassword() != null && getStoreManager().getPassword().length() > 0 ) {

                // Password accounts post to B/LoginMobileMultipartForm. Username and Password are
                // URL-encoded so an & or = in them cannot split fields; a password p&q is sent as
                // p%26q.
                webViewUrl = webViewUrl + "/LoginMobileMultipartForm";
                postData = postData + String.format("&Username=%s&Password=%s", URLEncoder.encode(getStoreManager().getUsername(), "utf-8"), URLEncoder.encode(getStoreManager().getPassword(), "utf-8"));

            } else {
                
                // External-login accounts post to B/Account/ValidateExternalLogin with the access
                // token of the cached Facebook session.
                webViewUrl = webViewUrl + "/Account/ValidateExternalLogin";
                
                Session session = Session.openActiveSessionFromCache(this);
                if (session == null || session.getAccessToken() == null) {
                    // No cached session to log in with: the user signs in again first.
                    showLoginDialog();
                    // Nothing is posted here; a successful login re-enters initializeActivity
                    // through onActivityResult.
                    return;
                }
                postData = postData + String.format("&accessToken=%s", URLEncoder.encode(session.getAccessToken(), "utf-8"));
            }

            // POST cookies also
            if ( getStoreManager().getCookieList() != null ) {
                // The stored cookie list is sent as the URL-encoded CookieListJSON field, and only
                // when one exists.
                postData = postData + String.format("&CookieListJSON=%s", URLEncoder.encode(getStoreManager().getCookieList(), "utf-8"));
            }

            byte[] bytes = EncodingUtils.getBytes(postData, "base64");

            // Sends the assembled body as a POST, and the WebView shows whatever page that request
            // returns.
            mWebView.postUrl(webViewUrl, bytes);

        } catch ( UnsupportedEncodingException ex ) {
            // The only outcome on an encoding failure is this log entry; no page is loaded. Every
            // Java platform must support UTF-8.
            RennozoLog.e(EMSCartActivity.class.getSimpleName(), "loadWebView", "URLEncoder.encode() failed", ex);
        }
    }

    /**
     * Called when the activity is stopped.
     */
    @Override
    public void onStop() {

        // Posted on every stop, whatever happened in the cart, so UpdateBagCountEvent subscribers
        // hear each time the screen is left.
        EventBus.getDefault().post(new UpdateBagCountEvent());

        super.onStop();
    }

    /**
     * Opens the login activity rather than a dialog; its result comes back to onActivityResult.
     */
    private void showLoginDialog() {

        Intent intent = new Intent(this, EMPLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * EventBus delivers a SignOutEvent here by the onEvent method name. Signing out closes the
     * cart and returns home, because the cart needs a login.
     */
    public void onEvent(SignOutEvent event) {

        finish();
        navigateHome();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK builds a fresh WebView and loads the cart again. Any other result, including
        // the user backing out of login, goes home.
        if ( resultCode == Activity.RESULT_OK ) {
            initializeActivity();

        } else {
            navigateHome();
        }
    }

    @Override
    public void onBackButtonClick() {
        super.onBackButtonClick();
    }

    /**
     * Helper method for creating start intents for this activity
     */
    public static Intent createStartActivityIntent(Context context) {
        return new Intent(context, EMSCartActivity.class);
    }

    /**
     * Logs page loads, shows progress while each page loads, and inspects every navigation the
     * page makes.
     */
    private class CartWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Logged at the start of every page load, including redirects and the first POST.
            getEMPApplication().getTracker().logEvent(getApplicationContext(), "Purchase: Appeared");
            RennozoLog.d(EMSCartActivity.class.getSimpleName(), "onPageStarted", "url=" + url);
            // Progress appears for each page start and is cleared in onPageFinished.
            showActivityProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            getEMPApplication().getTracker().logEvent(getApplicationContext(), "Cart: WebView Stopped");
            RennozoLog.d(EMSCartActivity.class.getSimpleName(), "onPageFinished", "url=" + url);
            clearActivityProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Stays false when the continue URL is matched, so only finish() ends that navigation.
            boolean exec = false;

            RennozoLog.d(EMSCartActivity.class.getSimpleName(), "shouldOverrideUrlLoading", url);

            // Extract continueUrl config
            String continueUrl = "compare";
            EMSConfig config = EMPApplication.getInstance().getStoreManager().getConfig();
            if (config != null && config.getSettings() != null) {

                EMSConfigMobileClient mobileClient = null;
                if ( config.getSettings().getMobileClient() != null ) {
                    mobileClient = config.getSettings().getMobileClient();
                }

                if (mobileClient != null) {
                    if (mobileClient.getAndroid() != null && mobileClient.getAndroid().getContinueURL() != null) {
                        continueUrl = mobileClient.getAndroid().getContinueURL();
                    }
                }
            }

            // Manually add ?mhead=1 to all urls
            if (!url.contains("mhead=1")) {
                if (!url.contains("?")) {
                    url = url + "?mhead=1";
                } else {
                    url = url + "&mhead=1";
                }
            }

            // Hijack continue url
            if (url.equals(continueUrl)) {
                RennozoLog.d(EMSCartActivity.class.getSimpleName(), "shouldOverrideUrlLoading - continueUrl ", url);
                finish();

            } else {

                // Case-sensitive substring test on the whole URL, including host and query.
                if ( !checkoutTriggered && url.contains("checkout") ) {
                    checkoutTriggered = true;
                    getEMPApplication().getTracker().logEvent(getApplicationContext(), "Cart: Checkout");
                }

                if ( !orderCompletedTriggered && url.contains("Receipt?") ) {
                    orderCompletedTriggered = true;

                    Uri uri = Uri.parse(url);

                    // Stays empty if parsing throws; getQueryParameter gives null when there is no
                    // orderId parameter.
                    String orderId = "";
                    try {
                        orderId = uri.getQueryParameter("orderId");
                    } catch ( Exception e ) {
                    }

                    getEMPApplication().getTracker().logEventWithObjectsAndKeys(getApplicationContext(), "Cart: Purchase", "purchaseid", orderId);
                }

                // The base WebViewClient returns false, so the WebView goes on loading the
                // navigation itself.
                exec = super.shouldOverrideUrlLoading(view, url);
            }

            return exec;
        }
    }

    /**
     * Answers HTTP authentication challenges with the stored username and password.
     */
    private class UsrPassClient extends CartWebViewClient {

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String hostName, String realmName) {

            handler.proceed(getStoreManager().getUsername(), getStoreManager().getPassword());
        }
    }
}
