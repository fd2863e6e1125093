/*
 * Wraps the app's user-account HTTP endpoints: registration, password and Facebook-token login,
 * Facebook account linking, current-user and config fetches, user preferences and device
 * registration, plus a static logout. Each call builds a relative path and a parameter map, sends
 * them through the shared EMSHttpManager, logs timing with an EMSDuration, and forwards the
 * outcome to the caller's listener. Successful logins are written to EMSStoreManager, and most
 * login paths then chain a getCurrentUser call to refresh the stored user and Facebook-linked
 * flag. getCurrentUser, getConfig and sendUniqueDeviceId run their work inside executeAsync;
 * getCurrentUser and getConfig hand their results back through executeOnMain. getConfig serves a
 * cached EMSConfig from the store until it expires.
 */
package com.valrofen.android.managers.login;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.events.UpdateBagCountEvent;
import com.valrofen.android.managers.EMSBaseManager;
import com.valrofen.android.managers.EMSDuration;
import com.valrofen.android.managers.EMSValue;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.Helper;
import com.facebook.Session;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class EMSUserManager extends EMSBaseManager {
    private static final String TAG = EMSUserManager.class.getSimpleName();
	
    private static final String EMAIL_PERMISSION = "email";
    /**
     * Holds a single entry, the same "email" string that hasRequiredPermissions checks for in the
     * active session's granted permissions.
     */
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList(EMAIL_PERMISSION);
    private static final String DECRYPT_COOKIE_URL = "/authcookie";
    private static final String USER_REGISTRATION_URI = "/users";
    private static final String USER_URI = "/currentUser";
    private static final String USER_DEVICES_URI = "/userDevices";
    private static final String FACEBOOK_TOKEN_URI = "/auth/fbToken";
    private static final String FACEBOOK_LINK_URI = "/currentUser/facebook";
    private static final String USER_LOGIN_URI = "/auth/token";
    private static final String CONFIG_URL = "/config";
    private static final String USER_PREF = "/userpref";
    private final EMSHttpManager httpManager;
    private final EMSStoreManager storeManager;
    private final RennozoErrorManager errorManager;

    private static final int SECONDS_PER_MINUTE = 60;
    private static final int CONFIG_MAX_AGE = 15;
    /**
     * Fallback cache lifetime for the config: 60 * 15 = 900 seconds, used by getConfig when the
     * server reports a max age of 0.
     */
    private static final int CONFIG_MAX_AGE_SECONDS = SECONDS_PER_MINUTE * CONFIG_MAX_AGE;
    
    public boolean isCurrentUserInitialized() {
		return CurrentUserInitialized;
	}

	public void setCurrentUserInitialized(boolean currentUserInitialized) {
		CurrentUserInitialized = currentUserInitialized;
	}

	/**
	 * Starts false and is switched to true only by a successful getCurrentUser response, which
	 * reaches it through the application's user manager rather than through this instance
	 * directly.
	 */
	private boolean CurrentUserInitialized;

    public EMSUserManager(EMSHttpManager httpManager, EMSStoreManager storeManager, RennozoErrorManager errorManager) {
        this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.errorManager = errorManager;
    }
	
	/**
	 * Registers a new user, passing along any pending campaign store, coupon or campaign id.
	 */
    public void postUserReg(Context context, String email, String username, String password, final EMSHttpManager.PassListener<String> listener) {
        // The path is relative and is handed to httpManager unchanged.
        final String url =  USER_REGISTRATION_URI;

        // No extra headers are sent with registration; the null is passed straight to
        // executeRequestResult.
        Map<String, String> headers = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("Email", email);
        params.put("Username", username);
        params.put("Password", password);
        // The campaign store, coupon and campaign ids are each added only when the store manager
        // currently holds one, so a plain registration sends just Email, Username and Password.
        if (EMPApplication.getInstance().getStoreManager().getCampaignStoreId() != null) {
        	params.put("storeId", EMPApplication.getInstance().getStoreManager().getCampaignStoreId().toString());
        }
        if (EMPApplication.getInstance().getStoreManager().getCouponId() != null) {
            params.put("couponId", EMPApplication.getInstance().getStoreManager().getCouponId().toString());
        }
        if (EMPApplication.getInstance().getStoreManager().getCampaignId() != null) {
            params.put("campaignId", EMPApplication.getInstance().getStoreManager().getCampaignId().toString());
        }

        final EMSDuration callTime = new EMSDuration();
        httpManager.executeRequestResult(url, Method.POST, true, params, headers, new EMSHttpManager.PassListener<String>() {

            @Override
            public void onSuccess(String result, String tag, int maxAge) {
            	EMPApplication.getInstance().logTiming(callTime, TAG, "postUserReg");
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "postUserReg", "onSuccess " + result);
                // The caller is notified before the pending ids are cleared. Because they are
                // cleared only on success, a failed registration keeps them, and a retry sends
                // them again.
                listener.onSuccess(result, tag, maxAge);
                EMPApplication.getInstance().getStoreManager().setCampaignStoreId(null); // reset the id so it is not passed back in on a later create
                EMPApplication.getInstance().getStoreManager().setCouponId(null); // reset the id so it is not passed back in on a later create
                EMPApplication.getInstance().getStoreManager().setCampaignId(null); // reset the id so it is not passed back in on a later create
            }

            @Override
            public void onFailure(Exception ex,VolleyError volleyError) {
            	// The failure path leaves the pending campaign, coupon and store ids in place and
            	// passes both the raw exception and the Volley error on untouched.
            	Helper.logException(EMSUserManager.class.getSimpleName(), "postUserReg", "onFailure", ex);
            	listener.onFailure(ex, volleyError);
            }
        });
    }

    /**
     * Exchanges a username and password for an EMSLogin token with an OAuth-style password grant
     * and saves the result in the store manager. It does not fetch the current user; postUserLogin
     * layers that on top.
     */
    public void authenticate (String username, String password, final EMSHttpManager.Listener<EMSLogin> listener) {
        String url = USER_LOGIN_URI;
        RennozoLog.d("EMSHttpManager", "Login url", "URL " + url);
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        final EMSDuration callTime = new EMSDuration();
        storeManager.setLogin(null);          // clear any stored login before authenticating
		// Sent with REQUEST_NO_RETRY, so one failure goes straight to onFailure. Because the
		// stored login was cleared just before, any failure leaves the store with no login at all.
		httpManager.executeRequest(url, Method.POST, EMSHttpManager.REQUEST_NO_RETRY, params, new EMSHttpManager.Listener<EMSLogin>() {

            @Override
            public void onSuccess(EMSLogin result, String tag, int maxAge) {
                EMPApplication.getInstance().logTiming(callTime, TAG, "postUserLogin");
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "authenticate", "onSuccess tokenType=" + result.getTokenType());
                // The login is stored before the listener runs, so code inside the caller's
                // onSuccess already sees it through storeManager.getLogin().
                storeManager.setLogin(result);
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                // A not-modified reply cannot be satisfied here because the cached login was
                // cleared before the request, so it is reported as a Server-type error.
                listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "postUserLogin", "onFailure");
                listener.onFailure(ex);
            }
        }, EMSLogin.class);
    }
    
    /**
     * Convenience overload that notifies the caller as soon as the token arrives, without waiting
     * for the user profile.
     */
    public void postUserLogin (String username, String password, final EMSHttpManager.Listener<EMSLogin> listener) {
    	postUserLogin(username, password, false, listener);
    }
    
    /**
     * Authenticates, then always fetches the current user. When waitForUserInfo is true the
     * caller's onSuccess fires only after the user fetch succeeds. When it is false, onSuccess
     * fires right after authentication, so a later user-fetch failure or not-modified can still
     * reach the same listener afterwards.
     */
    public void postUserLogin (final String username, final String password, final boolean waitForUserInfo, final EMSHttpManager.Listener<EMSLogin> listener) {
        authenticate(username, password, new EMSHttpManager.Listener<EMSLogin>() {
			
			@Override
			public void onSuccess(final EMSLogin loginResult, final String loginTag, final int loginMaxAge) {
				if (!waitForUserInfo) {
					listener.onSuccess(loginResult, loginTag, loginMaxAge);
				}
                final EMSDuration userTime = new EMSDuration();
                getCurrentUser(new EMSHttpManager.Listener<EMSCurrentUser>() {

                    @Override
                    public void onSuccess(EMSCurrentUser result, String tag, int maxAge) {
                        EMPApplication.getInstance().logTiming(userTime, TAG, "getCurrentUser");
                        // The Facebook-linked flag comes from the freshly fetched user, so it
                        // reflects the server's view rather than how this login was made.
                        storeManager.setFacebookLinkedKey(result.isFacebookLinked());
                        // The preference load is started without being awaited; its outcome is
                        // only logged and never reaches this listener.
                        loadUserPreferences(result);
                        if (waitForUserInfo) {
        					listener.onSuccess(loginResult, loginTag, loginMaxAge);
                        }
                    }

                    @Override
                    public void onNotModified() {
                        // A not-modified from the user fetch is passed through as onNotModified
                        // rather than turned into an error, unlike the authentication step.
                        listener.onNotModified();
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        listener.onFailure(ex);
                    }
                });
			}
			
			@Override
			public void onNotModified() {
                // As in authenticate, a not-modified reply to the login itself is reported as a
                // Server-type error.
                listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
			}
			
			@Override
			public void onFailure(RennozoException ex) {
                listener.onFailure(ex);
			}
		});
    }

    /**
     * Fetches preferences for the given user only to log the outcome. A null user skips the
     * request entirely, and not-modified is silently ignored.
     */
    private void loadUserPreferences(EMSCurrentUser loggedInUser){
        if (loggedInUser != null) {
            // Goes through the application's user manager instead of this instance, and reads the
            // id from the nested user object of the current-user response.
            EMPApplication.getInstance().getUserManager().getUserPreference(loggedInUser.getUser().getUserId(), new EMSHttpManager.Listener<EMSUserPreferences>() {
                @Override
                public void onSuccess(EMSUserPreferences result, String tag, int maxAge) {
                    RennozoLog.d(EMSUserManager.class.getSimpleName(), "loadUserPreferences", "onSuccess:");
                }

                @Override
                public void onNotModified() {

                }

                @Override
                public void onFailure(RennozoException ex) {
                    RennozoLog.e(EMSUserManager.class.getSimpleName(), "loadUserPreferences", "onFailure: " + ex.getMessage());
                }
            });
        }
    }

    /**
     * Posts an auth cookie string to the server and returns the EMSAuthCookieResponse it sends
     * back. Not-modified is treated as a Server-type error, the same way the other typed requests
     * handle it.
     */
    public void decryptUserCookie(String authCookieString, final EMSHttpManager.Listener<EMSAuthCookieResponse> listener) {
        String url = DECRYPT_COOKIE_URL;
        Map<String, String> params = new HashMap<String, String>();
        params.put("authCookie", authCookieString);
        RennozoLog.d("EMSHttpManager", "Decrypt cookie url", "URL " + url);
        final EMSDuration callTime = new EMSDuration();
        // Uses the executeRequest overload without an explicit retry argument, unlike
        // authenticate, which passes REQUEST_NO_RETRY.
        httpManager.executeRequest(url, Method.POST, params, new EMSHttpManager.Listener<EMSAuthCookieResponse>() {

            @Override
            public void onSuccess(EMSAuthCookieResponse result, String tag, int maxAge) {
                EMPApplication.getInstance().logTiming(callTime, TAG, "postDecryptAuthCookie");
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "postDecryptAuthCookie", "onSuccess");
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "decryptUserCookie", "onFailure");
                listener.onFailure(ex);
            }
        }, EMSAuthCookieResponse.class);
    }

    /**
     * Fetches one user's preferences with a GET on the preference path followed by the id. For
     * example, userId "42" gives "/userpref/42".
     */
    public void getUserPreference(String userId, final EMSHttpManager.Listener<EMSUserPreferences> listener) {
        // The parameter map stays empty; the user id travels only in the path.
        Map<String, String> params = new HashMap<String, String>();
        RennozoLog.d("EMSHttpManager", "Get User Preferences", "URL " + USER_PREF);
        final EMSDuration callTime = new EMSDuration();
        httpManager.executeRequest(USER_PREF+ "/" + userId, Method.GET, params,
                new EMSHttpManager.Listener<EMSUserPreferences>() {

                    @Override
                    public void onSuccess(EMSUserPreferences result, String tag, int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime,
                                TAG, "getUserPreference");
                        RennozoLog.d(EMSUserManager.class.getSimpleName(), "getUserPreference", "onSuccess");
                        listener.onSuccess(result, tag, maxAge);
                    }

                    @Override
                    public void onNotModified() {
                        listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        RennozoLog.e(EMSUserManager.class.getSimpleName(), "getUserPreference", "onFailure: " + ex.getMessage());
                        listener.onFailure(ex);
                    }
                }, EMSUserPreferences.class);
    }

    /**
     * Saves one preference with a PUT. Scope, Name and User_Id are sent as given, and the value
     * object is serialized to a JSON string with Jackson first.
     */
    public void saveUserPreference(final EMSUserPreference userPref, final EMSHttpManager.Listener<EMSUserPreferences> listener) {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        params.put("Scope", userPref.getScope());
        params.put("Name", userPref.getName());
        params.put("User_Id", userPref.getUser_Id());
        try {
            // Turns the preference value into JSON text, so a structured value reaches the server
            // as one string parameter.
            params.put("Value", mapper.writeValueAsString(userPref.getValue()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        RennozoLog.d("EMSHttpManager", "Decrypt cookie url", "URL " + USER_PREF);
        final EMSDuration callTime = new EMSDuration();
        httpManager.executeRequest(USER_PREF, Method.PUT, params,
                new EMSHttpManager.Listener<EMSUserPreferences>() {

                    @Override
                    public void onSuccess(EMSUserPreferences result, String tag, int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime,
                                TAG, "saveUserPreference");
                        RennozoLog.d(EMSUserManager.class.getSimpleName(), "saveUserPreference", "onSuccess");
                        // The caller is notified before the follow-up fetch starts, so its result
                        // does not depend on that fetch.
                        listener.onSuccess(result, tag, maxAge);
                        // Re-reads the same user's preferences after a save. Every callback here
                        // is empty, so neither the result nor a failure of this read is passed on.
                        getUserPreference(userPref.getUser_Id(),new EMSHttpManager.Listener<EMSUserPreferences>() {

                            @Override
                            public void onSuccess(EMSUserPreferences result, String tag, int maxAge) {
                            }

                            @Override
                            public void onNotModified() {
                            }

                            @Override
                            public void onFailure(RennozoException ex) {
                            }
                        });
                    }

                    @Override
                    public void onNotModified() {
                        // A not-modified reply to a save is reported as a Server-type error.
                        listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        RennozoLog.e(EMSUserManager.class.getSimpleName(), "saveUserPreference", "onFailure");
                        listener.onFailure(ex);
                    }
                }, EMSUserPreferences.class);
    }

    /**
     * Exchanges the Facebook session's access token for an app login, stores it, and notifies the
     * caller. It then refreshes the Facebook-linked flag from the current user in the background.
     */
    public void postFacebookToken(Context context, Session session, final EMSHttpManager.Listener<EMSLogin> listener) {
    	final String url = FACEBOOK_TOKEN_URI;
        RennozoLog.d("EMSHttpManager", "Facebook token url", "URL " + url);
        final Map<String, String> params = new HashMap<String, String>();
        // Only the access token is sent; the session's other fields are not used.
        params.put("token", session.getAccessToken());        
        final EMSDuration callTime = new EMSDuration();
        httpManager.executeRequest(url, Method.POST, params, new EMSHttpManager.Listener<EMSLogin>() {

            @Override
            public void onSuccess(final EMSLogin result, String tag, int maxAge) {
                EMPApplication.getInstance().logTiming(callTime, TAG, "postFacebookToken");
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "postFacebookToken", "onSuccess tokenType=" + result.getTokenType());
                // Stored before notifying the caller, matching authenticate.
                storeManager.setLogin(result);
                listener.onSuccess(result, tag, maxAge);
                final EMSDuration userTime = new EMSDuration();
                // Runs after the caller has already been told about success. The only effect is
                // refreshing the linked flag, and not-modified and failures are ignored.
                getCurrentUser(new EMSHttpManager.Listener<EMSCurrentUser>() {

                    @Override
                    public void onSuccess(EMSCurrentUser result, String tag, int maxAge) {
                        EMPApplication.getInstance().logTiming(userTime, TAG, "getCurrentUser");
                        storeManager.setFacebookLinkedKey(result.isFacebookLinked());
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                    }
                });
            }

            @Override
            public void onNotModified() {
            	// On not-modified, the login already in the store is returned as a success with a
            	// null tag and a max age of 0. If nothing is stored, the caller receives null.
            	EMSLogin result = storeManager.getLogin();
                listener.onSuccess(result, null, 0);
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "postFacebookToken", "onFailure");
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "postFacebookToken - exception", ex.getMessage());
                listener.onFailure(ex);
            }
        }, EMSLogin.class);
    }
    
    // Uses PassListener so the caller receives the raw exception and volley error
    public void linkFacebookAccount(Context context, Session session, final EMSHttpManager.PassListener<String> listener) {
    	final String url = FACEBOOK_LINK_URI;
        RennozoLog.d("EMSHttpManager", "linkFacebookAccount", "URL " + url);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("token", session.getAccessToken());
        final EMSDuration callTime = new EMSDuration();
        // Calls the executeRequestResult overload without the boolean argument used by
        // registration and sendUniqueDeviceId.
        httpManager.executeRequestResult(url, Method.POST, params, new EMSHttpManager.PassListener<String>() {

            @Override
            public void onSuccess(String result, String tag, int maxAge) {
                EMPApplication.getInstance().logTiming(callTime, TAG, "linkFacebookAccount");
                RennozoLog.d(EMSUserManager.class.getSimpleName(), "linkFacebookAccount", "onSuccess");
                listener.onSuccess(result, tag, maxAge);
                // The linked flag is set to true right away so the store reflects the link before
                // the user refresh completes; the refresh below then overwrites it with the
                // server's value.
                storeManager.setFacebookLinkedKey(true);
                final EMSDuration userTime = new EMSDuration();
                // Failures and not-modified from this refresh are ignored, so the optimistic true
                // set above stays in place in those cases.
                getCurrentUser(new EMSHttpManager.Listener<EMSCurrentUser>() {

                    @Override
                    public void onSuccess(EMSCurrentUser result, String tag, int maxAge) {
                        EMPApplication.getInstance().logTiming(userTime, TAG, "getCurrentUser");
                        storeManager.setFacebookLinkedKey(result.isFacebookLinked());
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                    }
                });
            }

			@Override
            public void onFailure(Exception ex,VolleyError volleyError) {
				listener.onFailure(ex,volleyError);
            }
        }, EMSLogin.class);
    }

    /**
     * Loads the signed-in user's profile inside executeAsync, stores it, marks the user as
     * initialized, and delivers every outcome to the listener through executeOnMain.
     */
    public void getCurrentUser(final EMSHttpManager.Listener<EMSCurrentUser> listener) {
        executeAsync(new Runnable() {
            public void run() {
            	String url = USER_URI;
                final EMSDuration callTime = new EMSDuration();
                // No parameters are sent; the endpoint identifies the user without an id in the
                // path.
                httpManager.executeRequest(url, Method.GET, null, new EMSHttpManager.Listener<EMSCurrentUser>() {

                    @Override
                    public void onSuccess(final EMSCurrentUser result, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "getCurrentUser");
                        RennozoLog.d(EMSUserManager.class.getSimpleName(), "getCurrentUser", "onSuccess userName =" + result);
                        // The result is stored before the null check below, so a null body also
                        // replaces the stored current user with null.
                        EMPApplication.getInstance().getStoreManager().setCurrentUser(result);
                        // Marked as initialized on any success, including a null body.
                        EMPApplication.getInstance().getUserManager().setCurrentUserInitialized(true);

                        if (result != null) {
                        	// update stored facebook linked flag
                            EMPApplication.getInstance().getStoreManager().setFacebookLinkedKey(result.isFacebookLinked());
                        }
                        executeOnMain(new Runnable() {
							
							@Override
							public void run() {
		                        listener.onSuccess(result, tag, maxAge);
							}
						});
                    }

                    @Override
                    public void onNotModified() {
                    	executeOnMain(new Runnable() {
							
							@Override
							public void run() {
		                        // Not-modified is turned into a Server-type error. Like the
		                        // success and failure paths, it is delivered through
		                        // executeOnMain.
		                        listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
							}
						});
                    }

                    @Override
                    public void onFailure(final RennozoException ex) {
                        RennozoLog.d(EMSUserManager.class.getSimpleName(), "getCurrentUser", "onFailure");
                        executeOnMain(new Runnable() {
							
							@Override
							public void run() {
		                        listener.onFailure(ex);
							}
						});
                    }
                }, EMSCurrentUser.class);
            }
        });
    }

    /**
     * A simpler callback with no tag or max age, used only by getConfig, since that method manages
     * caching itself.
     */
    public interface Listener<T> {

        void onSuccess(T result);

        void onFailure(RennozoException ex);
    }

    /**
     * Returns the app configuration, preferring the store's cached EMSValue while it has not
     * expired. Otherwise it requests the config and falls back to the stale cached copy when the
     * server sends no body or replies not-modified. Every result is delivered through
     * executeOnMain.
     */
    public void getConfig(final EMSUserManager.Listener<EMSConfig> listener) {
        executeAsync(new Runnable() {

            // Helper that wraps a listener success in executeOnMain, so every call path below
            // reports a config the same way.
            private void onRetrieved(final EMSConfig config) {
            	executeOnMain(new Runnable() {
					
					@Override
					public void run() {
						listener.onSuccess(config);
					}
				});
            }
            
            // Counterpart of onRetrieved for errors, also delivered through executeOnMain.
            private void onException(final RennozoException ex) {
            	executeOnMain(new Runnable() {
					
					@Override
					public void run() {
						listener.onFailure(ex);
					}
				});
            }

			public void run() {
                // Captured once, so the network callbacks below can fall back to this same cached
                // value even after the store changes.
                final EMSValue<EMSConfig> config = storeManager.getConfigValue(); // retrieve cached result
                // A fresh cache entry is returned without any network call; a missing or expired
                // one leads to a request.
                if (config != null && !config.isExpired()) {
                    onRetrieved(config.getValue());

                } else {
                	String url = CONFIG_URL;
                    final EMSDuration callTime = new EMSDuration();
                    httpManager.executeRequest(url, Method.GET, null, new EMSHttpManager.Listener<EMSConfig>() {

                        @Override
                        public void onSuccess(final EMSConfig result, String tag, int maxAge) {
                            EMPApplication.getInstance().logTiming(callTime, TAG, "getConfig");
                            if (result != null) {
                            	// A max age of 0 from the server is replaced with the 900-second
                            	// default. For example, maxAge 0 gives a cache entry that lives
                            	// 900 seconds, while maxAge 300 is kept as 300.
                            	if (maxAge == 0) {
                                    maxAge = CONFIG_MAX_AGE_SECONDS;
                            	}
                            	EMSValue<EMSConfig> cacheValue = new EMSValue<EMSConfig>(maxAge, tag, result);
                                // The config is cached before the continue URL is read and before
                                // the listener is notified.
                                storeManager.setConfigValue(cacheValue); // cache result
                                RennozoLog.d(EMSConfig.class.getSimpleName(), "getConfig", "onSuccess userName =" + result);
                                executeOnMain(new Runnable() {
									
									@Override
									public void run() {
			                            // The continue URL is copied into the store only when the
			                            // config provides one, so an existing stored URL is kept
			                            // when the new config lacks it.
			                            String continueUrl = result.getSettings().getMobileClient().getAndroid().getContinueURL();
			                            if(continueUrl != null) {
			                                storeManager.setContinueURL(result.getSettings().getMobileClient().getAndroid().getContinueURL());
			                            }
			                            onRetrieved(result);
									}
								});
                                
                            } else if (config == null) {
            					// A null body with nothing cached cannot be answered, so a
            					// Generic-type error is sent instead.
            					RennozoException e = errorManager.createException(EMSErrorType.Generic.getCode());
                                onException(e);
                            } else {
                                // A null body with an expired cache serves the stale cached config
                                // rather than failing.
                                onRetrieved(config.getValue());
                            }
                        }

                        @Override
                        public void onNotModified() {
                            RennozoLog.d(EMSConfig.class.getSimpleName(), "getConfig", "onNotModified");
                            if (config != null) {
                                // On not-modified, the cached config is stored again with max age
                                // 0 and no tag, then returned to the caller.
                                EMSValue<EMSConfig> cacheValue = new EMSValue<EMSConfig>(0, null, config.getValue());
                                storeManager.setConfigValue(cacheValue);
                                final EMSConfig value = config.getValue();
                                onRetrieved(value);
                            } else {
                                // Not-modified with no cached copy has nothing to return, so it
                                // becomes a Server-type error.
                                RennozoException e = errorManager.createException(EMSErrorType.Server.getCode());
                                onException(e);
                            }
                        }

                        @Override
                        public void onFailure(final RennozoException ex) {
                            RennozoLog.d(EMSConfig.class.getSimpleName(), "getConfig", "onFailure");
                            // Network failures are passed on as they are; they do not fall back to
                            // the stale cache, unlike the null-body and not-modified cases.
                            executeOnMain(new Runnable() {
								
								@Override
								public void run() {
									listener.onFailure(ex);
								}
							});
                        }
                    }, EMSConfig.class);
                }
            }
        });
    }

    /**
     * Registers the current device with the user-devices endpoint inside executeAsync. No
     * parameters or headers are sent, and both success and failure go straight to the PassListener
     * without executeOnMain.
     */
    public void sendUniqueDeviceId(final EMSHttpManager.PassListener<String> listener) {
    	executeAsync(new Runnable() {
            public void run() {
            	String url = USER_DEVICES_URI;
        		final EMSDuration callTime = new EMSDuration();
            	httpManager.executeRequestResult(url, Method.POST, true, null, null, new EMSHttpManager.PassListener<String>() {
        
        		    @Override
        		    public void onSuccess(String result, String tag, int maxAge) {
                    	EMPApplication.getInstance().logTiming(callTime, TAG, "sendUniqueDeviceId");
        		        listener.onSuccess(result, tag, maxAge);
        		    }
        
        		    @Override
        			public void onFailure(Exception ex, VolleyError volleyError) {
        		    	Helper.logException(EMSUserManager.class.getSimpleName(), "sendUniqueDeviceId", "onFailure", ex);
                    	listener.onFailure(ex, volleyError);
        		    }
        		});
            }
        });
    }

    /**
     * Static, so it can run without an instance. It clears stored credentials, the user and the
     * linked flag, resets tracker and application registrations, clears favorites, posts sign-out
     * and bag-count events, and closes any Facebook session.
     */
    public static void userLogout(Context context) {
        EMSStoreManager storeManager = EMPApplication.getInstance().getStoreManager();

        storeManager.setLogin(null);
        storeManager.setUsername(null);
        storeManager.setPassword(null);
        // Set to null rather than false, so the flag is cleared instead of recorded as unlinked.
        storeManager.setFacebookLinkedKey(null);
        storeManager.setCurrentUser(null);

        // Log a registration with no user name so the tracker no longer associates the user
        Map<Object, Object> regData = new HashMap<Object, Object>();
        // HashMap accepts a null value, so the key is sent with an explicit null user name.
        regData.put("userName", null);
        EMPApplication.getInstance().getTracker().logRegistration(EMPApplication.getInstance().getApplicationContext(), regData);

        // Unregisters and then re-registers on the application, in that order, while no user is
        // stored.
        EMPApplication.getInstance().unregisterSailthru();
        EMPApplication.getInstance().registerSailthru();

        // Clear favorites
        storeManager.clearFavorites();

        // The sign-out event is posted before the bag-count event, and both are posted only after
        // the store has been cleared, so subscribers see the signed-out state.
        EventBus.getDefault().post(new SignOutEvent());
        EventBus.getDefault().post(new UpdateBagCountEvent());

        // When no session is active, one is reopened from the cache so that cached Facebook token
        // information can still be closed and cleared.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(context);
        }
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Returns true only when the active Facebook session's permissions are non-empty and include
     * "email". A null or empty list returns false.
     */
    public static boolean hasRequiredPermissions() {
        Session session = Session.getActiveSession();

        if (session.getPermissions() == null || session.getPermissions().size() == 0 || !session.getPermissions().contains(EMAIL_PERMISSION)) {
            return false;
        } else {
            return true;
        }
    }
}
