/*
 * Shows a named collection and lets the user mark its entries as favorites. The collection is
 * named by the "name" query parameter of a VIEW intent; it is fetched through the retail manager
 * and flattened into rows for a list adapter. A FavoriteChangedEvent stores its info in
 * mFavoriteInfo and posts it as a product or store favorite. Without a login, a dialog first
 * starts the login screen with a request code, and onActivityResult posts the stored favorite once
 * login returns OK. Other events, and resuming while online, only redraw the adapter on the UI
 * thread, and row clicks open the URI in the view's tag.
 */
package com.valrofen.android.ui.collections;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.FavoriteChangedEvent;
import com.valrofen.android.events.FavoritesChangedEvent;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.store.EMPProductAdapter;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.valrofen.android.ui.widgets.EMSListView;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.util.ArrayList;

public class CollectionsActivity extends EMPBaseActivity implements View.OnClickListener {

	private GridLayout mCollection;

	/**
	 * The same list object is handed to the adapter before rows are appended to it, so the adapter
	 * sees the rows added in onSuccess.
	 */
	private ArrayList<EMPListItemBase> mItemList = new ArrayList<EMPListItemBase>();

	private View.OnClickListener mListener;

	private EMSListView mListView;

	private EMPCollectionItemAdapter mItemAdapter;

	/**
	 * Each request code tells onActivityResult which favorite post to finish after login: this one
	 * for store favorites, the next for product favorites.
	 */
	public static final int SHOP_REQUEST_CODE = 777;
	public static final int PRODUCT_REQUEST_CODE = 888;
	/**
	 * Set by setFavorite and read by both post methods, so it must be assigned before either post
	 * runs, including the one that runs after login.
	 */
	private EMPFavoriteInfo mFavoriteInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getEMPApplication().getTracker().logPage(this, "Collection Page: Appeared");
		setContentView(R.layout.activity_collection);

		Intent intent = getIntent();
		String action = intent.getAction();
		mListView = (EMSListView) findViewById(R.id.collectionListView);

		// Any other action loads nothing, so mItemAdapter stays null and the later refresh calls
		// do nothing.
		if (Intent.ACTION_VIEW.equals(action)) {
			// For a data string ending in "?name=summer" this yields "summer"; a missing parameter
			// gives null, which is passed on unchanged.
			String collectionName = Uri.parse(intent.getDataString()).getQueryParameter("name");

			RennozoLog.d(CollectionsActivity.class.getSimpleName(), "onCreate", "collectionName=" + collectionName);

			loadCollection(collectionName);
		}

		RennozoLog.d(CollectionsActivity.class.getSimpleName(), "onCreate", "UI thread: " + Looper.getMainLooper().getThread().getId());
		mListener = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void loadCollection(final String collectionName) {
		
		// The spinner is hidden only in onSuccess; on failure it is left to handleException.
		showActivityProgress(true);
		final CollectionsActivity activity = this;
		EMPApplication.getInstance().getRetailManager().collections(null, collectionName, new EMSRetailManager.Listener<EMSCollection>() {

			@Override
			public void onSuccess(EMSCollection collection) {
				try {
					// A new adapter is built on each success and bound before rows are added, so
					// the setInitialized call below comes after the data is in place.
					mItemAdapter = new EMPCollectionItemAdapter(activity, mItemList, null);
					mListView.setAdapter(mItemAdapter);
					mItemList.addAll(EMPCollectionHelper.createListCollection(collection));
					showActivityProgress(false);
					mItemAdapter.setInitialized(true);
					mListView.setEventsEnabled(true);
				} catch (Exception ex) {
					// createListCollection rethrows most errors, and any exception here closes the
					// activity instead of showing a partial list.
					finish();		
				}
			}

			@Override
			public void onFailure(RennozoException exception) {
				handleException(exception);
			}
		}, this);
	}

	@Override
	public void onClick(View v) {
		EMPCollectionHelper.handleOnClick(this, v);
	}
	
	/**
	 * Every favorite toggle goes through setFavorite, which checks for a login before posting.
	 */
	public void onEvent(FavoriteChangedEvent event) {
		RennozoLog.d(CollectionsActivity.class.getSimpleName(), "onEvent", "FavoriteChangedEvent");
		setFavorite(event.favoriteInfo);
	}
	
	public void onEvent(FavoritesChangedEvent event) {
		// The event may arrive off the main thread, so the redraw is posted to the UI thread; the
		// null check covers events that arrive before the collection has loaded.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (mItemAdapter != null) {
					mItemAdapter.notifyDataSetChanged();
				}
			}
		});	
	}
	
	public void onEvent(SignOutEvent event) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (mItemAdapter != null) {
					mItemAdapter.notifyDataSetChanged();
				}
			}
		});	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.getEMPApplication().getTracker().logEvent(this, "App: Foregrounded");
		
		// The rows are redrawn only when a network connection exists.
		if (Helper.isNetworkConnected()) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (mItemAdapter != null) {
						mItemAdapter.notifyDataSetChanged();
					}
				}
			});	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// A cancelled login returns another result code, so the stored favorite is never posted.
		if(resultCode == RESULT_OK){
			if (requestCode == SHOP_REQUEST_CODE) {
				setShopFavorite();
			}
			if (requestCode == PRODUCT_REQUEST_CODE) {
				setProductFavorite();
			}
		}
	}

	public void setProductFavorite() {
		RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "setProductFavorite", "");
		// On failure the error is only logged here, while setShopFavorite passes its failure to
		// handleException.
		EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT,
				mFavoriteInfo.getId(),
				mFavoriteInfo.getFlag(), new EMSHttpManager.Listener<EMSFavorites>() {

					@Override
					public void onSuccess(EMSFavorites result, String tag, int maxAge) {
						RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "success");
					}

					@Override
					public void onNotModified() {
					}

					@Override
					public void onFailure(RennozoException ex) {
						Helper.logException(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "onFailure", ex);
					}
				});
	}
	
	private void setShopFavorite() {
		EMPApplication.getInstance().getFavoritesManager().postFavorite(EMSFavoriteType.STORE,
				mFavoriteInfo.getId(),
				mFavoriteInfo.getFlag(), new EMSHttpManager.Listener<EMSFavorites>() {

			@Override
			public void onSuccess(EMSFavorites result, String tag, int maxAge) {
			}

			@Override
			public void onNotModified() {
			}

			@Override
			public void onFailure(RennozoException ex) {
				handleException(ex);
			}
		});
	}

	/**
	 * Opens the login activity for a result rather than a dialog; requestCode decides which post
	 * onActivityResult runs afterwards.
	 */
	private void showLoginDialog(int requestCode) {

		Intent intent = new Intent(this,EMPLoginActivity.class);
		startActivityForResult(intent,requestCode);
	}
	
	private void setFavorite(final EMPFavoriteInfo favoriteInfo) {

		RennozoLog.d(CollectionsActivity.class.getSimpleName(), " setFavorite", "");
		mFavoriteInfo = favoriteInfo;
	
		// A null login means no user is signed in.
		if (EMPApplication.getInstance().getStoreManager().getLogin() == null) {
			
			RennozoLog.d(CollectionsActivity.class.getSimpleName(), " setFavorite", "login is null");

			AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_login_required_title,
					R.string.dialog_login_required_message,
			        R.string.dialog_positive,
			        R.string.dialog_negative);
			// The dialog cannot be dismissed by tapping outside, so the user must answer yes or
			// no.
			dialog.setCancelable(false);
	
			// positive
			dialog.setPositiveListener(new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// Every type other than PRODUCT is treated as a store favorite.
			    	if (favoriteInfo.getFavoriteType() == EMSFavoriteType.PRODUCT) {
			    		showLoginDialog(PRODUCT_REQUEST_CODE);
			    	}
			    	else {
			    		showLoginDialog(SHOP_REQUEST_CODE);
			    	}
			    }
			});
	
			// negative
			dialog.setNegativeListener(new DialogInterface.OnClickListener() {
			    // Declining keeps mFavoriteInfo but posts nothing.
			    public void onClick(DialogInterface dialog, int which) {
			    }
			});
	
			dialog.show(getSupportFragmentManager(),"dialog");
		}
		else {
			RennozoLog.d(CollectionsActivity.class.getSimpleName(), " setFavorite", " logged in");
			
			if (favoriteInfo.getFavoriteType() == EMSFavoriteType.PRODUCT) {
				setProductFavorite();
			}
			else {
				setShopFavorite();
			}
		}
	}
}
