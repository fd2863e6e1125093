/*
 * Builds the navigation drawer menu and routes each tapped entry to the matching screen or action.
 * onCreateView wires every direct child of the inflated layout to one shared click handler.
 * onResume and a sign-out event from the event bus both refresh which login, logout and account
 * entries are shown. The flush-cache entry is shown only to signed-in users whose admin role is
 * exactly "true". Event-bus delivery is active only between onStart and onStop, and setUserLogin
 * needs the fragment view to exist.
 */
package com.valrofen.android.ui.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.login.EMSUserManager;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.ui.account.EMSAccountActivity;
import com.valrofen.android.ui.category.EMPCategoryActivity;
import com.valrofen.android.ui.collections.EMPHomeActivity;
import com.valrofen.android.ui.favorites.EMPFavoritesActivity;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.logviewer.EMSLogViewerActivity;
import com.valrofen.android.ui.settings.EMSSettingsActivity;
import com.valrofen.android.ui.util.AlertDialogFragment;

import de.greenrobot.event.EventBus;

public class EMPMenuFragment extends EMSBaseFragment implements View.OnClickListener {
	/**
	 * Kept so that onEvent and setFlushCacheButton can look up the flush-cache entry.
	 */
	public View rootView;
	
	public static EMPMenuFragment getInstance() {
		return new EMPMenuFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_menu, container, false);
		// Only the root and its direct children get this listener, so entries nested deeper in the
		// layout never reach onClick.
		rootView.setOnClickListener(this);
		for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); ++i) {
		     View nextChild = ((ViewGroup) rootView).getChildAt(i);
		     nextChild.setOnClickListener(this);
		}		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so a login or logout done on another screen shows up when the
		// user returns to the drawer.
		setUserLogin(getStoreManager().getLogin() != null);
	}
	
	@Override
	public void onClick(View v) {
		// The drawer closes before the switch, so any click closes it, including a tap on the
		// root, which matches no case.
		getBaseActivity().closeDrawer();
		final EMPBaseActivity activity = this.getBaseActivity();
		
		switch (v.getId()) {
		case R.id.text_categories:
			activity.getEMPApplication().getTracker().logEvent(activity, "Category: Root Category Touched");
			// Skipped when the host already is the category screen, so repeated taps do not stack
			// copies of the same activity.
			if (!(activity instanceof EMPCategoryActivity)) {
				Intent i = new Intent(getActivity(), EMPCategoryActivity.class);
				activity.startActivity(i);
			}
			break;		
		case R.id.text_favorites:
			activity.getEMPApplication().getTracker().logEvent(activity, "Menu: Favorites Clicked");
			// The same check as for categories, so favorites does not open on top of itself.
			if (!(activity instanceof EMPFavoritesActivity)) {
				Intent intent = EMPFavoritesActivity.createStartActivityIntent(activity.getApplicationContext());
				activity.startActivity(intent);
			}
			break; 
		case R.id.text_logout:
			activity.getEMPApplication().getTracker().logEvent(activity, "Menu: Logout Clicked");
			final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_sign_out_title, R.string.dialog_sign_out_message, R.string.dialog_positive, R.string.dialog_negative);
		    // The sign-out runs only when the user confirms in the dialog; cancelling leaves the
		    // session as it was.
		    dialog.setPositiveListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
		    });		
			dialog.show(getFragmentManager(),"dialog");
			break;
		case R.id.text_login:
			activity.getEMPApplication().getTracker().logEvent(activity, "Menu: Login Clicked");
			EMPLoginActivity.startActivity(getActivity());			
			break;
		case R.id.text_settings:
			activity.getEMPApplication().getTracker().logEvent(activity, "Menu: Setings Clicked");
			activity.startActivity(EMSSettingsActivity.getIntent(getActivity()));
			break;
		case R.id.text_account:
			activity.getEMPApplication().getTracker().logEvent(activity, "Menu: Account Clicked");
			activity.startActivity(EMSAccountActivity.getIntent(getActivity()));
			break;
		case R.id.text_view_log:
			Intent i = new Intent(getActivity(), EMSLogViewerActivity.class);
			activity.startActivity(i);
			break;
		case R.id.text_flush_cache:
		{
			Activity a = getActivity();
			// The flush runs only from the home screen, because the home activity is then finished
			// and restarted so that it reloads the cleared data.
			if (a instanceof EMPHomeActivity) {
				flushCache();
				a.finish();		
				startActivity(EMPHomeActivity.createStartActivityIntent(EMPApplication.getInstance().getApplicationContext()));
			} else {
				// On any other screen the caches stay as they are, and the user only gets a
				// dialog.
				final AlertDialogFragment dialogError = AlertDialogFragment.newInstance(R.string.dialog_cacheflush_title, R.string.dialog_cacheflush_message, R.string.dialog_cacheflush);
				dialogError.setPositiveListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});		
				dialogError.show(getFragmentManager(), "dialog");
			}
		}
			break;
		}
	}
	
	/**
	 * Clears both image-loader caches (disk and memory), the retail manager's POV items and the
	 * store manager's collections.
	 */
	private void flushCache() {
		EMPApplication app = EMPApplication.getInstance();
		app.getImageLoader().clearDiskCache();
		app.getImageLoader().clearMemoryCache();
		app.getRetailManager().clearPovItems();
		getStoreManager().clearCollections();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration here is paired with unregistering in onStop, so onEvent only fires while
		// the fragment is started.
		EventBus.getDefault().register(this);		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);		
	}	
	
	/**
	 * Resets the entries to the signed-out state, then hides the flush-cache entry without
	 * checking the admin role.
	 */
	public void onEvent(SignOutEvent event){
		setUserLogin(false);
		View flushCacheButton = rootView.findViewById(R.id.text_flush_cache);
		flushCacheButton.setVisibility(View.INVISIBLE);		
	}
	
	private void logout() {
		EMPApplication app = getBaseActivity().getEMPApplication();
		app.getUserManager();
		EMSUserManager.userLogout(getActivity());
	}	
	
	/**
	 * Toggles enabled state as well as visibility, because INVISIBLE views still take up space in
	 * the layout. getView() must not be null here, so this is only safe after onCreateView.
	 */
	public void setUserLogin(boolean login) {
		if (login) {
			getView().findViewById(R.id.text_login).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.text_login).setEnabled(false);
			getView().findViewById(R.id.text_logout).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.text_logout).setEnabled(true);
			getView().findViewById(R.id.text_account).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.text_logout).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.text_logout).setEnabled(false);
			getView().findViewById(R.id.text_login).setVisibility(View.VISIBLE);  
			getView().findViewById(R.id.text_login).setEnabled(true);
			getView().findViewById(R.id.text_account).setVisibility(View.INVISIBLE);
		}
		setFlushCacheButton();
	}
	
	public void setFlushCacheButton() {
		EMPApplication app = EMPApplication.getInstance();
		if (app != null) {
			EMSStoreManager storeManager = app.getStoreManager();
			if (storeManager != null) {
				final EMSCurrentUser ensoUser = storeManager.getCurrentUser();
				if (rootView != null) {
					// The role must equal "true" exactly, since compareTo is case-sensitive.
					// "TRUE", null or a missing login all hide the entry.
					if ((storeManager.getLogin() != null)
							&& ensoUser != null
							&& (ensoUser.getAdminRole() != null)
							&& (ensoUser.getAdminRole().compareTo("true") == 0)) {
						View flushCacheButton = rootView.findViewById(R.id.text_flush_cache);
						flushCacheButton.setVisibility(View.VISIBLE);
					} else {
						View flushCacheButton = rootView.findViewById(R.id.text_flush_cache);
						flushCacheButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}	
}
