/*
 * Shows the signed-in user's account screen. It has a native panel with the username and Facebook
 * link state, and a WebView that replaces the panel to show order history. Opening orders first
 * checks any stored password with the user manager. It then POSTs either the username and password
 * or the cached Facebook token to the shop site, so the WebView is signed in; a failed check or a
 * missing token sends the user to the login activity, whose result returns through
 * onActivityResult. Facebook linking is finished either by the session status callback or by
 * onActivityResult, and the mIgnore flag decides which of the two calls LinkFacebookAccount. The
 * code keeps at most one of mMain and mWebView visible: new intents and back presses swap them,
 * and mWebViewWasHidden lets one back press restore a page that a new intent hid.
 */
package com.valrofen.android.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSLandingShopsActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.login.EMSUserManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class EMSAccountActivity extends EMPBaseActivity implements
		View.OnClickListener {

	private boolean mIgnoreFirst = true;
	/**
	 * Request code for the login activity started by showLoginDialog; onActivityResult treats
	 * every other request code as a Facebook session result.
	 */
	public static final int LOGIN_REQUEST_CODE = 777;
	private static String TAG = EMSAccountActivity.class.getSimpleName();
	/**
	 * Set by onNewIntent when the order page was on screen; the next back press shows that page
	 * again and clears the flag.
	 */
	private boolean mWebViewWasHidden = false;
	
	/**
	 * Shows progress while a page loads and makes every page load with mhead=1 in its query
	 * string; the site's home URL leads to the app's home screen instead.
	 */
	private class AccountWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            RennozoLog.d(TAG, "onPageStarted", "url=" + url);
            // Progress starts on each page start and is cleared on each finish, so the about:blank
            // load used to blank the view also shows it briefly.
            showActivityProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            RennozoLog.d(TAG, "onPageFinished", "url=" + url);
            clearActivityProgress();
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// Returning true tells the WebView this client handled the URL, so the WebView does
        	// not load it; only URLs that already carry mhead=1 get the default answer and load
        	// normally.
        	boolean breturn = true;
        	RennozoLog.d(TAG, "shouldOverrideUrlLoading", url );
        	if (url.equals("https://shop.example/")){
        		onHomeButtonClick();
        	} else {
        		// Any other URL gets the parameter appended and is reloaded, which calls back here
        		// and then passes this check; e.g. /Account/BuyerOrders becomes
        		// /Account/BuyerOrders?mhead=1, and /Orders?id=5 becomes /Orders?id=5&mhead=1.
        		if (url.contains("mhead=1")){
        			breturn = super.shouldOverrideUrlLoading(view, url);
        		} else {
        			if (!url.contains("?"))
        				url += "?mhead=1";
        			else
        				url += "&mhead=1";
        			view.loadUrl(url);
        		}
        	}
        	return breturn;
        }
    }
	
	/**
	 * Builds the intent other screens use to open this activity; it carries no extras.
	 */
	public static Intent getIntent(Context context) {
		return new Intent(context, EMSAccountActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RennozoLog.d(TAG, "onCreate", "rzcall - getActiveSession");
        Initialize();
	}
	
	/**
	 * Binds views, fills the username label and wires click listeners; the WebView starts hidden
	 * and only loadAccountOrdersWebView shows it.
	 */
	private void Initialize(){
	    getEMPApplication().getTracker().logPage(this, "Account: Appeared");
		RennozoLog.d(TAG, "Initialize", "rzcall - setContentView");
        setContentView(R.layout.activity_account);
        mLayout = (LinearLayout) findViewById(R.id.activity_layout);
	    mMain = (RelativeLayout) findViewById(R.id.account_main);
        mFacebookView = (LoginButton) findViewById(R.id.accountFacebookLink);
        mLinkedView = (TextView) findViewById(R.id.accountFacebookLinked);
        mUnlinkedView = (TextView) findViewById(R.id.accountFacebookUnlinked);

        mWebView = (WebView) findViewById(R.id.account_webview);

        RennozoLog.d(TAG, "Initialize", "rzcall - getStoreManager().getUsername()");
        // A stored username is shown directly; without one, a name comes from the current user
        // only when the Facebook-linked flag is true, and in every other case the username title
        // is hidden.
        String username = getStoreManager().getUsername();
        if (username == null) {
			RennozoLog.d(TAG, "Initialize", "rzcall - getStoreManager().getFacebookLinkedKey()");
        	// Boolean.TRUE.equals treats a null flag as not linked instead of throwing on
        	// unboxing.
        	if (Boolean.TRUE.equals(getStoreManager().getFacebookLinkedKey())) {
				RennozoLog.d(TAG, "Initialize", "rzcall - getStoreManager().getCurrentUser()");
        		EMSCurrentUser currentUser = getStoreManager().getCurrentUser();
        		if(currentUser != null && currentUser.getUser() != null && currentUser.getUser().getUserName() != null) {
    	        	TextView mUserNameView = (TextView) findViewById(R.id.accountUsername);
    	        	mUserNameView.setText(currentUser.getUser().getUserName());
        		}
        		else {
        			findViewById(R.id.accountUsernameTitle).setVisibility(View.GONE);
        		}
        	}
        	else {
        		// Hide the username label
        		findViewById(R.id.accountUsernameTitle).setVisibility(View.GONE);
        	}
        }
        else{
        	TextView mUserNameView = (TextView) findViewById(R.id.accountUsername);
        	mUserNameView.setText(username);
        }

        mFacebookView.setOnClickListener(this);
        mUnlinkedView.setOnClickListener(this);
	    
		RennozoLog.d(TAG, "Initialize", "setFacebookButtonState - setContentView");
        setFacebookButtonState();
        
        // The client must be set before any load so every navigation passes through the mhead rule
        // and the progress handling.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new AccountWebViewClient());
        mWebView.setVisibility(View.GONE);        

        mViewPurchases = (TextView) findViewById(R.id.accountOpenOrders);
        mViewPurchases.setOnClickListener(this);
        
        mViewLandingShops = (TextView) findViewById(R.id.landingShops);
        mViewLandingShops.setOnClickListener(this);
        
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    RennozoLog.d(TAG, "onNewIntent", "Entering" );
	    
	    // Only a visible order page sets the flag; either way the screen returns to the native
	    // panel.
	    if ( mWebView.getVisibility() == View.VISIBLE ){
	    	mWebViewWasHidden = true;
	    }
    	mMain.setVisibility(View.VISIBLE);
    	mWebView.setVisibility(View.GONE);
	}	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
        // Buttons stay disabled until the status callback, onActivityResult or a dialog enables
        // them again; clearing mIgnore lets the status callback link the account once the session
        // opens.
        case R.id.accountFacebookUnlinked:
        	setButtonsState(false);
        	mIgnore = false;
            Session.openActiveSession(this, true, EMSUserManager.FACEBOOK_PERMISSIONS, statusCallback);
            break;
        case R.id.accountOpenOrders:
        	accountOpenOrders_click();
            break;
		case R.id.landingShops:
			startActivity(new Intent(EMSAccountActivity.this, EMSLandingShopsActivity.class));
			break;
		}
	}
	
	private void accountOpenOrders_click(){
        // The user needs to log in before accessing the order list
        // There are two possible scenarios:
        // - User logged in with Facebook:
        // 		POST the access token to Account/ValidateExternalLogin to log in the user on the webview
        // - User logged in with username and password
        //      POST the credentials to LoginMobile in the webview
        getEMPApplication().getTracker().logEvent(this, "Account: View Purchases Clicked");
        // A null or empty password means a Facebook login, so the page loads at once using the
        // cached token; otherwise the stored credentials are checked with the server first.
        if ( getStoreManager().getPassword() == null || getStoreManager().getPassword().length() <= 0 )
        	loadAccountOrdersWebView();
        else{
            // The user has username and password set
            // We first need to verify there is a connection and the user can sign in with the 
            // stored login
	        EMPApplication.getInstance().getUserManager().authenticate(getStoreManager().getUsername(), getStoreManager().getPassword(),
	                new EMSHttpManager.Listener<EMSLogin>() {
	                    @Override
	                    public void onSuccess(EMSLogin response, String tag, int maxAge) {
	                    	// Posting to the WebView runs the page load on the UI thread, whatever
	                    	// thread delivered the result.
	                    	mWebView.post(new Runnable() {
								
								@Override
								public void run() {
	    	                    	loadAccountOrdersWebView();
								}
							});
	                    }
	                    
	                    @Override
	                    public void onNotModified() {
	                    	// A not-modified answer counts as a valid login, the same as success.
	                    	mWebView.post(new Runnable() {
								
								@Override
								public void run() {
	    	                    	loadAccountOrdersWebView();
								}
							});
	                    }
	                    
	                    @Override
	                    public void onFailure(RennozoException exception) {
	                        // At this point the user can access the app but cannot sign in to the web page
	                        // We need to tell the user we cannot sign in and that they need to log in to see their orders
	                        // let's display a dialog asking if the user would like to log in
	                    	
	                    	AlertDialogFragment authFailedDialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
	                                R.string.dialog_user_check_failed_message,
	                                R.string.dialog_positive,
	                                R.string.dialog_negative);
	                    	// The dialog cannot be dismissed, so the user must choose between
	                    	// logging in again and leaving this screen.
	                    	authFailedDialog.setCancelable(false);
	                    	authFailedDialog.setPositiveListener(new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int id) {
	                            	//The dialog positive button was clicked
	                            	//Display the login dialog to the user
	                            	showLoginDialog();
	                            }
	                    	});
	                    	authFailedDialog.setNegativeListener(new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int id) {
	                            	//The dialog negative button was clicked
	                            	finish();
	                            }
	                    	});
	                    	authFailedDialog.show(getSupportFragmentManager(), "dialog");
	                    }
	                }   
	            );
        }
	}
	
	/**
	 * Shows the WebView, blanks the old page, then POSTs a login form whose returnUrl takes the
	 * signed-in session on to the buyer orders page.
	 */
	private void loadAccountOrdersWebView(){
        mMain.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        // Below API 18 clearView blanks the view; on later versions an about:blank load does this
        // instead.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
        	mWebView.clearView();
        else
        	mWebView.loadUrl("about:blank");
        
        String url = "";
        try {
        	String baseUrl = getString(R.string.ems_bag_url);
        	String returnUrl = baseUrl + "/Account/BuyerOrders?mhead=1";
        	String params = "returnUrl=" + URLEncoder.encode(returnUrl, "utf-8");

        	// Check to see which type of login we need to use to access the order history
            if ( getStoreManager().getPassword() != null && getStoreManager().getPassword().length() > 0 ){
        		// Use the regular username and password
            	url = baseUrl + "/LoginMobile";
            	// Username and password are form-encoded so each stays one field; e.g. a password
            	// a&b is sent as a%26b.
            	params += String.format("&Username=%s&Password=%s", 
					URLEncoder.encode(getStoreManager().getUsername(),"utf-8"), 
					URLEncoder.encode(getStoreManager().getPassword(),"utf-8"));
            } else {
    			// Use the facebook token to login
            	url = baseUrl + "/Account/ValidateExternalLogin";
				// Only a token already cached is used here; if none exists, the login activity
				// runs, and RESULT_OK from it calls this method again.
				Session session = Session.openActiveSessionFromCache(this);
				if (session == null || session.getAccessToken() == null) {
					// No cached session to log in with: the user signs in again first.
					showLoginDialog();
					return;
				}
				params += String.format("&accessToken=%s", URLEncoder.encode(session.getAccessToken(), "utf-8"));
	            mWebView.setWebViewClient(new AccountWebViewClient());

            }
			// The form goes in the POST body, and the site's response and redirects then pass
			// through AccountWebViewClient like any other page.
			mWebView.postUrl(url, EncodingUtils.getBytes(params, "base64"));
		} catch (UnsupportedEncodingException e) {
			// Only a log is written here, so the WebView stays on the blank page it was just
			// given.
			RennozoLog.e(EMSAccountActivity.class.getSimpleName(), "loadAccountOrdersWebView", "URLEncoder.encode() failed", e);
		}
	}
	
    /**
     * Starts the login activity for a result; onActivityResult loads the orders on RESULT_OK and
     * goes home otherwise.
     */
    private void showLoginDialog(){
		Intent i = new Intent(this, EMPLoginActivity.class);
		startActivityForResult(i, LOGIN_REQUEST_CODE);
    }
    
	/**
	 * Enables or disables the link and orders labels together, so neither can be tapped while a
	 * Facebook link is pending.
	 */
	private void setButtonsState(boolean state) {
        mUnlinkedView.setEnabled(state);
        mViewPurchases.setEnabled(state);
	}	

	private void setFacebookButtonState() {
		// determine the state
		boolean bLinked = false;
		// A null linked flag counts as unlinked; afterwards exactly one of the linked and unlinked
		// labels is visible.
		if ((getStoreManager().getFacebookLinkedKey() != null)
				&& (getStoreManager().getFacebookLinkedKey())) {
			bLinked = true;
		}

		// set button visibility
		mUnlinkedView.setVisibility(((!bLinked) ? View.VISIBLE : View.GONE));
		mLinkedView.setVisibility(((!bLinked) ? View.GONE : View.VISIBLE));
	}

    /**
     * Session last passed to LinkFacebookAccount, kept so the 400 dialog can close it and clear
     * its token.
     */
    private Session fSession;
    /**
     * When true the status callback skips linking because onActivityResult does it; it is cleared
     * before a login or permission request that the callback should finish.
     */
    private boolean mIgnore;
    /**
     * A null session or state shows an error whose button closes the screen. An opened session
     * links the account only when mIgnore is false and the required permissions are held, and a
     * closed session re-enables the buttons.
     */
    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	RennozoLog.d(TAG, "Session.StatusCallback", "Entering");
        	if (session == null || state == null){
				RennozoLog.d(TAG, "Session.StatusCallback", "session null");
				
				AlertDialogFragment dialogError = AlertDialogFragment.newInstance(R.string.error_2010_title, R.string.error_2010_description, R.string.dialog_positive);
				dialogError.setCancelable(false);
	        	dialogError.setPositiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
				    }
				});
	        	setButtonsState(true);
				dialogError.show(getSupportFragmentManager(), "dialog");				
        	} else {
	        	RennozoLog.d(TAG, "Session.StatusCallback", "Facebook session callback - State: " + state.toString());
	            if (state.isOpened() && !mIgnore) {
	                RennozoLog.d(TAG, "Session.StatusCallback", "state.isOpened");
	
	            	if (EMSUserManager.hasRequiredPermissions()) {
	    				RennozoLog.d(TAG, "Session.StatusCallback", "hasRequiredPermissions");
	            		getEMPApplication().getTracker().logEvent(EMSAccountActivity.this, "Account: Link Facebook Button Pressed ");
	            		LinkFacebookAccount(session);
	            	} 
	            } else if (state.isClosed()) {
	                RennozoLog.d(TAG, "Session.StatusCallback", "state.isClosed");
	                setButtonsState(true);
	            }
        	}
            
        }
    };

	/**
	 * Shows progress, then asks the user manager to link the session to the account; success
	 * updates the menu login state and labels, and failure picks a dialog or generic handling from
	 * the error.
	 */
	private void LinkFacebookAccount(Session session) {
		RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - Entering");
        showActivityProgress(true);
        
        fSession = session;
        
        RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - calling  getUserManager.LinkFacebookAccount");
        
		EMSUserManager userManager = getEMPApplication().getUserManager();
		userManager.linkFacebookAccount(this, session,
            new EMSHttpManager.PassListener<String>() {
                @Override
                public void onSuccess(String response, String tag, int maxAge) {
    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - success - getUserManager.LinkFacebookAccount");
                	RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - success - runOnUiThread - ");
        				// runOnUiThread runs the view updates on the UI thread, whatever thread
        				// delivered the success.
        				runOnUiThread(new Runnable() {
        					@Override
        					public void run() {
        	    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - success - runOnUiThread - run");
        						showActivityProgress(false);
        						Toast.makeText(EMSAccountActivity.this, "Facebook linked", Toast.LENGTH_LONG).show();
        						getMenuFragment().setUserLogin(true);
        	    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - success - runOnUiThread - setFacebookState");
        						setFacebookButtonState();
        	                    setButtonsState(true);
        					}
        				});
                }

                @Override
                public void onFailure(Exception exception, VolleyError error) {
    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - failure  - linkFacebookAccount");
    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - failure - setFacebookState");
    				// Labels and buttons are restored and progress cleared before any dialog
    				// appears, so the screen is usable again once it closes.
    				setFacebookButtonState();
                    setButtonsState(true);
    				showActivityProgress(false);

    				// A 400 response means this Facebook account cannot be linked, and its dialog
    				// closes the session. Any other Volley error is converted to the app's error
    				// code and handled generically; with no Volley error, the plain exception is
    				// handled if present.
    				if (error != null) {
    					// test for network response
    					if((error.networkResponse != null) &&
    					   (error.networkResponse.statusCode == 400)) {
    	    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - failure - server 400 - account cannot be linked");
    	    				AlertDialogFragment dialogError = AlertDialogFragment.newInstance(R.string.error_2008_title, R.string.error_2008_description, R.string.dialog_positive);
    	    				dialogError.setCancelable(false);
    	    	        	dialogError.setPositiveListener(new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    			    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - failure - close session");
    							    // set active session and close and clear tokens
    							    Session.setActiveSession(fSession);
    							    if(fSession != null)
    							    	fSession.closeAndClearTokenInformation();
    							    if(fSession != null)
    							    	fSession.close();
    							    Session.setActiveSession(null);
    			    				RennozoLog.d(TAG, "LinkFacebookAccount)", "rzcall  - Facebook record already exists");
    				            }
    				        });
    	    				dialogError.show(getSupportFragmentManager(), "dialog");
    					} else {
    	    				RennozoLog.d(TAG, "LinkFacebookAccount", "rzcall - failure - other exception - account cannot be linked");
    						// try ems object exception
							RennozoException rennozoEx = getEMPApplication().getErrorManager().createException(EMSHttpManager.convertVolleyErrorToRennozo(error).getCode(), error.networkResponse);
    						handleException(rennozoEx);
    					}
    				} else {
        				if (exception != null) {
        					// process exception
    						handleException(exception);
        				}
    				}
                }
            }
		);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the order page for the native panel. If a new intent hid the order
		// page, back shows it again once. Only otherwise does the activity handle back normally.
		if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
			mMain.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		}
		else if (mWebView != null && mWebViewWasHidden) {
			mMain.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebViewWasHidden = false;
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onBackButtonClick() {
		// Same three-step order as onBackPressed, applied to the base activity's back button
		// handler.
		if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
			mMain.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		}
		else if (mWebView != null && mWebViewWasHidden) {
			mMain.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebViewWasHidden = false;
		}
		else {
			super.onBackButtonClick();
		}
	}	

	/**
	 * A sign-out closes this screen and returns to the home screen.
	 */
	public void onEvent(SignOutEvent event) {
		RennozoLog.d(TAG, "onEvent", "rzcall - SignOutEvent");
		// signout
		finish();
		navigateHome();
	}

	public void onResume() {
		super.onResume();
		RennozoLog.d(TAG, "onResume", "rzcall - Entering");
		// make sure we are still logged in
		if (Helper.isNetworkConnected() && getStoreManager().getLogin() == null){
			finish();
			navigateHome();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		RennozoLog.d(TAG, "onActivityResult", "rzcall - getActiveSession.onActivityResult");

		// Results for any other request come from Facebook login or permission screens and are
		// passed to the active session first, so its state is current before the checks below.
		if (requestCode == LOGIN_REQUEST_CODE){
			if (resultCode == RESULT_OK){
				// The user signed in properly
				// Let's log it in
				loadAccountOrdersWebView();
			} else {
				// The user cancelled the sign in
				// We should go back to the landing page
				navigateHome();
			}
		} else {
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			RennozoLog.d(TAG, "onActivityResult", "rzcall - Session.getActiveSession()");
	        
	        final Session session = Session.getActiveSession();
	        
	        // With RESULT_OK and all permissions the account is linked here, and mIgnore stops the
	        // status callback from linking it a second time.
	        if ((resultCode == RESULT_OK) && (EMSUserManager.hasRequiredPermissions())) {
				RennozoLog.d(TAG, "onActivityResult", "rzcall - hasRequiredPermissions");
	            // track event
	    		getEMPApplication().getTracker().logEvent(EMSAccountActivity.this, "Account: Link Facebook Button Pressed ");
	    		// ignore the following session callback, the account is linked from here
	    		mIgnore = true;
	    		// proceed with linking the account
				RennozoLog.d(TAG, "onActivityResult", "rzcall - LinkFacebookAccount");
	    		LinkFacebookAccount(session);
	        } else {
	            // Does not have necessary permissions 

	            // From now on every login happens when user is asking for/retrying permission
	            mIgnore = true;
				RennozoLog.d(TAG, "onActivityResult", "rzcall - does not have require permissions");

	            // RESULT_OK without permissions offers a retry, cancelling shows a notice, and any
	            // other result code only sets mIgnore.
	            if (resultCode == RESULT_OK) {
	    			RennozoLog.d(TAG, "onActivityResult", "rzcall - does not have require permissions - pop alert");
	    			// pop two option alert
					AlertDialogFragment dialogError = AlertDialogFragment.newInstance(R.string.error_2016_title, R.string.error_2016_description, R.string.dialog_retry, R.string.dialog_negative);
					dialogError.setCancelable(false);
			    	dialogError.setPositiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	// user chose to retry permission
			    			setButtonsState(true);
							RennozoLog.d(TAG, "onActivityResult", "rzcall - does not have require permissions - getActiveSession");
			    			Session session = Session.getActiveSession();
			    			if (session != null && session.getState().isOpened() && !EMSUserManager.hasRequiredPermissions()) {
								RennozoLog.d(TAG, "onActivityResult", "rzcall - does not have require permissions - NewPermissionsRequest");
			    				// handle the next login
			    				mIgnore = false;
			    	    	    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(EMSAccountActivity.this, EMSUserManager.FACEBOOK_PERMISSIONS);
			    	    		session.requestNewReadPermissions(newPermissionsRequest);
			    			}
			            }
			        });
			    	dialogError.setNegativeListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			RennozoLog.d(TAG, "onActivityResult", "rzcall - does not have require permissions - declined");
			    			setButtonsState(true);
			            }
			        });
					dialogError.show(getSupportFragmentManager(), "dialog");
					
	            } else if (resultCode == RESULT_CANCELED) {
	            	// user has canceled the login
	    			RennozoLog.d(TAG, "onActivityResult", "rzcall - does not have require permissions - cancelled");
	    			// pop option alert
					AlertDialogFragment dialogError = AlertDialogFragment.newInstance(R.string.error_2014_title, R.string.error_2014_description, R.string.dialog_positive);
					dialogError.setCancelable(false);
			    	dialogError.setPositiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			setButtonsState(true);
			            }
			        });
					dialogError.show(getSupportFragmentManager(), "dialog");
	            }
	        }
		}
    }
	
	/**
	 * View fields bound in Initialize; the methods that use them rely on onCreate having run
	 * first.
	 */
	private WebView mWebView;
	private RelativeLayout mMain;
	private LinearLayout mLayout;
	private TextView mLinkedView;
	private TextView mUnlinkedView;
	private TextView mViewPurchases;
	private LoginButton mFacebookView;
	private TextView mViewLandingShops;
}
