/*
 * Adds, removes and fetches favorites through the HTTP manager on a background thread. Each
 * successful reply is written to the store manager, and the listener is then called on the main
 * thread. A static map and lock, shared by every instance, allow one add or remove at a time per
 * object: postFavorite claims a key before its request, and each of its callbacks releases it. In
 * both calls a not-modified reply reaches the listener as a Server-coded failure.
 */
package com.valrofen.android.managers.favorites;

import com.android.volley.Request.Method;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.managers.EMSBaseManager;
import com.valrofen.android.managers.EMSDuration;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.http.EMSHttpManager.Listener;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EMSFavoritesManager extends EMSBaseManager {
	private static final String TAG = EMSFavoritesManager.class.getSimpleName();
	
	private static final String FAVORITES_URI = "/favoritesMobile";
	/**
	 * Both static fields are created by the first constructor call and shared by all later
	 * instances.
	 */
	private static Object favoriteLock = null;
	/**
	 * Used as a set whose key and value are the same string, e.g. "42PRODUCT" for product 42.
	 */
	private static HashMap<String, String> favoriteObjects = null;
	private final EMSHttpManager httpManager;
	private final EMSStoreManager storeManager;
	private final RennozoErrorManager errorManager;
	
	public EMSFavoritesManager(EMSHttpManager httpManager, EMSStoreManager storeManager, RennozoErrorManager errorManager) {
		super();
		this.httpManager = httpManager;
		this.storeManager = storeManager;
		this.errorManager = errorManager;
		
		if (favoriteLock == null) {
			favoriteLock = new Object();
		}
		
		synchronized (favoriteLock) {
			if (favoriteObjects == null) {
				favoriteObjects = new HashMap<String, String>();
			}
		}
	}
	
	/**
	 * Returns false without sending anything while the same object already has a call in flight.
	 * Returns true once the request is queued, and the outcome arrives through the listener.
	 */
	public boolean postFavorite(final EMSFavoriteType type, final Long id, final boolean isFavorite, final Listener<EMSFavorites> listener) {
		// Joins the id and the enum name, so id 42 with PRODUCT gives "42PRODUCT", which differs
		// from the same id with STORE.
		final String favoriteKey = ""+id+type;
		synchronized (favoriteLock) {
			if (favoriteObjects.containsKey(favoriteKey)) {
				return false;
			} else {
				favoriteObjects.put(favoriteKey, favoriteKey);
			}
		}
		// The key stays claimed until one of the three callbacks below removes it. Until then,
		// further posts for that object return false.
		executeAsync(new Runnable() {
			@Override
			public void run() {
				// Adding sends the values as payload, removing sends them as query parameters
				String uri = FAVORITES_URI;
				Map<String, String> payload = null;
				if (isFavorite) {
					payload = new HashMap<String, String>();
					payload.put("favobject", type.getKey());
					payload.put("id", id.toString());
				} else {
					// For example, removing store 7 requests /favoritesMobile?id=7&favobject=store
					// with no body.
					uri += "?id="+id+"&favobject="+type.getKey();
				}
				final EMSDuration callTime = new EMSDuration();
				httpManager.executeRequest(uri, 
					isFavorite ? Method.POST : Method.DELETE,
					payload, 
					new Listener<EMSFavorites>() {
						@Override
						public void onSuccess(final EMSFavorites result, final String eTag, final int maxAge) {
							EMPApplication.getInstance().logTiming(callTime, TAG, "postFavorite");
							RennozoLog.d(EMSFavoritesManager.class.getSimpleName(), "postFavorite", "onSuccess result="+result);
							// The server's reply replaces the stored favorites before the key is
							// released and before the listener runs.
							storeManager.setFavorites(result);
							synchronized (favoriteLock) {
								favoriteObjects.remove(favoriteKey);
							}
							executeOnMain(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess(result, eTag, maxAge);
								}
							});
						}
	
						@Override
						public void onNotModified() {
							synchronized (favoriteLock) {
								favoriteObjects.remove(favoriteKey);
							}
							executeOnMain(new Runnable() {
								@Override
								public void run() {
									// A not-modified reply carries no favorites, so it is reported
									// as a failure with the Server code.
									listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
								}
							});
						}
	
						@Override
						public void onFailure(final RennozoException ex) {
							RennozoLog.d(EMSFavoritesManager.class.getSimpleName(), "postFavorite", "onFailure");
							synchronized (favoriteLock) {
								favoriteObjects.remove(favoriteKey);
							}
							executeOnMain(new Runnable() {
								@Override
								public void run() {
									listener.onFailure(ex);
								}
							});
						}				
					}, EMSFavorites.class);
			}
		});
		return true;
	}

	/**
	 * Unlike postFavorite, it does not guard against duplicate calls, and every successful fetch
	 * overwrites the store manager's favorites.
	 */
	public void fetchFavorites(final Listener<EMSFavorites> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				final String uri = FAVORITES_URI;
				final EMSDuration callTime = new EMSDuration();
				httpManager.executeRequest(uri, 
					Method.GET,
					null, 
					new Listener<EMSFavorites>() {
						@Override
						public void onSuccess(final EMSFavorites result, final String eTag, final int maxAge) {
							EMPApplication.getInstance().logTiming(callTime, TAG, "fetchFavorites");
							storeManager.setFavorites(result);
							// Arrays.toString prints "null" for an array missing from the reply.
							RennozoLog.d(EMSFavoritesManager.class.getSimpleName(), "fetchFavorites", "onSuccess products="+Arrays.toString(result.getProducts())+" stores="+Arrays.toString(result.getStores()));
							executeOnMain(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess(result, eTag, maxAge);
								}
							});
						}
	
						@Override
						public void onNotModified() {
							executeOnMain(new Runnable() {
								@Override
								public void run() {
									listener.onFailure(errorManager.createException(EMSErrorType.Server.getCode()));
								}
							});
						}
	
						@Override
						public void onFailure(final RennozoException ex) {
							RennozoLog.d(EMSFavoritesManager.class.getSimpleName(), "fetchFavorites", "onFailure");
							executeOnMain(new Runnable() {
								@Override
								public void run() {
									listener.onFailure(ex);
								}
							});
						}				
					}, EMSFavorites.class);
			}
		});
	}
}
