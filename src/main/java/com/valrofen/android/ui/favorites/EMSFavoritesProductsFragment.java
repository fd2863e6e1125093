/*
 * Shows the user's favorite products in a grid. It receives serialized favorites in its arguments,
 * and fetchProducts re-fetches favorites and hands them to retrieveProductsForFavorites, which
 * either shows the empty message or asks the retail manager for the products and refills the
 * adapter. Toggling a favorite in the grid goes through the items-refresh listener to
 * setProductFavorite, which posts the change and then calls fetchProducts. Between onStart and
 * onStop it is registered on EventBus, and an AdapterFavoritesChangedEvent reloads from the store
 * manager's favorites only while no retail request is pending.
 */
package com.valrofen.android.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.product.EMPProductDetailActivity;
import com.valrofen.android.ui.store.EMPItemsRefreshListener;
import com.valrofen.android.ui.store.EMPProductAdapter;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EMSFavoritesProductsFragment extends EMSBaseFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Argument key under which getInstance stores the serialized favorites.
	 */
	private static final String KEY_FAVORITES = "favorites";

	private static final String TAG = EMSFavoritesProductsFragment.class
			.getSimpleName();
	private EMPProductAdapter mProductsAdapter;
	protected static final int PRODUCTS_PAGE_SIZE = 14;

	private GridView mProductGridView;
	private EMPItemsRefreshListener mItemsRefreshListener;
	private int mGridColumns;
	/**
	 * Product ids from the most recently applied favorites.
	 */
	private Long[] mFavoriteProducts;

	/**
	 * List given to the adapter; onItemClick looks up the tapped product by grid position in this
	 * list.
	 */
	private List<EMSProduct> mProducts = new ArrayList<EMSProduct>();
	/**
	 * Last retail result keyed by section; only section 1 is written.
	 */
	protected Map<Integer, List<EMSProduct>> products = new HashMap<Integer, List<EMSProduct>>();
	protected Set<Integer> requestedSections = new HashSet<Integer>();
	/**
	 * A new random value for each load, passed on to the adapter.
	 */
	private UUID callbackUuid;
	private TextView mItemsMessage;
	/**
	 * Number of retail product requests started and not yet answered.
	 */
	private int eventCount;
	private boolean loading;

	/**
	 * getInstance.
	 * 
	 * @param favorites
	 * 
	 * @return fragment
	 */
	public static EMSFavoritesProductsFragment getInstance(EMSFavorites favorites) {
		// onCreate calls getProducts on the stored favorites, so a fragment that actually gets
		// created needs non-null favorites here.
		final EMSFavoritesProductsFragment fragment = new EMSFavoritesProductsFragment();
		final Bundle args = new Bundle();
		args.putSerializable(KEY_FAVORITES, favorites);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EMPApplication.getInstance().getTracker()
				.logPage(getBaseActivity(), "Favorites: Product Fragment Appeared");
		mFavoriteProducts = ((EMSFavorites) getArguments().getSerializable(KEY_FAVORITES)).getProducts();
		// The adapter calls this when the user toggles a product's favorite, and the change is
		// forwarded to setProductFavorite.
		mItemsRefreshListener = new EMPItemsRefreshListener(
				new EMPItemsRefreshListener.OnItemsRefreshListener() {
					@Override
					public void onItemsRefresh(Long productId, boolean favoriteFlag) {
						setProductFavorite(productId, favoriteFlag);
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorites_products, container, false);
		mProductGridView = (GridView) view.findViewById(R.id.favoritesProductGrid);
		mItemsMessage = (TextView) view.findViewById(R.id.favoritesProductMessage);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mGridColumns = getResources().getInteger(R.integer.product_grid_columns);
		mProductsAdapter = new EMPProductAdapter(getActivity(), mProducts);
		mProductsAdapter.removeFavoriteOnly = true;

		mProductGridView.setAdapter(mProductsAdapter);
		mProductGridView.setOnItemClickListener(this);
	}

	@SuppressWarnings("unused")
	public void onEvent(AdapterFavoritesChangedEvent event) {
		RennozoLog.d(TAG, "onEvent", "AdapterFavoritesChangedEvent");
		// A pending products request will refill the grid anyway, so the event only reloads when
		// the count is zero or below; the reload runs on the UI thread because it changes views.
		if (eventCount <= 0) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					retrieveProductsForFavorites(EMPApplication.getInstance().getStoreManager().getFavorites());
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so events arrive only while the
		// fragment is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * On success the whole favorites list is fetched again, so the grid shows the updated set; a
	 * failure is only logged.
	 */
	public void setProductFavorite(Long productId, boolean favoriteFlag) {
		RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "setProductFavorite", "");
		EMPApplication.getInstance().getFavoritesManager().postFavorite(
				EMSFavoriteType.PRODUCT, productId, favoriteFlag,
				new EMSHttpManager.Listener<EMSFavorites>() {
					@Override
					public void onSuccess(EMSFavorites favorites, String tag, int maxAge) {
						RennozoLog.d(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "success");
						fetchProducts();
					}

					@Override
					public void onNotModified() {
					}

					@Override
					public void onFailure(RennozoException exception) {
						Helper.logException(EMPProductAdapter.class.getSimpleName(), "favoriteItem", "onFailure", exception);
					}
				});
	}

	public void fetchProducts() {
		// getActivity returns null once the fragment is detached, and then nothing is fetched.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getFavoritesManager() != null) {
						getFavoritesManager().fetchFavorites(new EMSHttpManager.Listener<EMSFavorites>() {
							@Override
							public void onSuccess(final EMSFavorites favorites, String tag, int maxAge) {
								retrieveProductsForFavorites(favorites);
							}

							@Override
							public void onNotModified() {
							}

							@Override
							public void onFailure(RennozoException exception) {
								handleException(exception);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * With 0 ids the message is shown, the grid hidden and no request made; with, say, 3 ids the
	 * grid is shown, progress starts and one request asks for those 3 products.
	 */
	private void retrieveProductsForFavorites(EMSFavorites favorites) {
		mFavoriteProducts = favorites.getProducts();
		if (mFavoriteProducts.length == 0) {
			mItemsMessage.setVisibility(View.VISIBLE);
			mProductGridView.setVisibility(View.GONE);
		} else {
			mItemsMessage.setVisibility(View.GONE);
			mProductGridView.setVisibility(View.VISIBLE);
			showActivityProgress(true);
			// A set, so repeated loads leave a single entry for section 1.
			requestedSections.add(1);
			callbackUuid = UUID.randomUUID();
			mProductsAdapter.callbackUuid = callbackUuid;
			mProductsAdapter.setItemsRefreshListener(mItemsRefreshListener);
			if (getRetailManager() != null) {
				// Counted as pending as the request starts; its callback decrements it on success
				// or failure.
				eventCount++;
				getRetailManager().products(mFavoriteProducts,
					new EMSRetailManager.Listener<List<EMSProduct>>() {
						@Override
						public void onSuccess(List<EMSProduct> newProducts) {
							RennozoLog.d(TAG, "fetchProducts", "onSuccess");
							showActivityProgress(false);
							products.put(1, newProducts);
							// Clearing before adding makes the grid show exactly the new result,
							// with no duplicates left from an earlier load.
							mProductsAdapter.clear();
							mProductsAdapter.notifyDataSetChanged();
							mProductsAdapter.addAll(newProducts);
							mProductsAdapter.notifyDataSetChanged();
							eventCount--;
						}

						@Override
						public void onFailure(RennozoException exception) {
							Helper.logException(TAG, "fetchProducts", "onFailure", exception);
							showActivityProgress(false);
							handleException(exception);
							eventCount--;
						}
					}
				, getActivity());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only with network and a login, the same condition the activity requires.
		if (Helper.isNetworkConnected() && getStoreManager().getLogin() != null) {
			fetchProducts();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (getBaseActivity().isEventsEnabled()) {
			// Events are turned off before the detail screen starts, so further taps are ignored
			// until they are enabled again.
			this.getBaseActivity().setEventsEnabled(false);
			// The position is checked against the list size before indexing, so a tap past the end
			// does nothing.
			if (mProducts != null && position < mProducts.size()) {
				EMSProduct product = mProducts.get(position);
				// Products without an id are not opened.
				if (product.getProductId() != null) {
					RennozoLog.d(TAG, "onItemClick", product.getProductId() + "");
					Intent i = EMPProductDetailActivity.getIntent(getActivity(), product);
					((EMPBaseActivity) getActivity()).startActivityWithView(view, i);
				}
			}
		}
	}
}
