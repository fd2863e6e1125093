/*
 * Shows the user's favorite shops as a list, or a message when there are none. getInstance stores
 * a serialized favorites object in the arguments, and onCreate reads its store ids.
 * onActivityCreated builds the adapter over mShops. Each onResume with a network connection calls
 * fetchShops, which re-reads the ids from the store manager, asks the retail manager for those
 * shops, puts them in id order and refills the adapter. Between onStart and onStop the fragment is
 * on the default EventBus, so favorite changes refresh the list.
 */
package com.valrofen.android.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.AdapterFavoritesChangedEvent;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.product.EMPProductDetailActivity;
import com.valrofen.android.ui.shop.EMSShopActivity;
import com.valrofen.android.ui.store.EMSStoreProductAdapter;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMSFavoritesShopsFragment extends EMSBaseFragment implements EMSStoreProductAdapter.OnProductClickListener, EMSStoreProductAdapter.OnShopClickListener {

    /**
     * Bundle key that getInstance writes the favorites under and onCreate reads them back from.
     */
    private static final String KEY_FAVORITES = "favorites";
    protected static final int PRODUCTS_PAGE_SIZE = 15;
    private static final String TAG = EMSFavoritesShopsFragment.class.getSimpleName();
    private ListView mListView;
    private List<EMSShop> mShops = new ArrayList<>();
    private TextView mShopsMessage;
    private EMSStoreProductAdapter mAdapter;
    /**
     * True while a shops request is in flight; fetchShops ignores calls while it is set, and both
     * callbacks clear it.
     */
    private boolean loading;
    /**
     * Favorite store ids in display order. They come from the arguments in onCreate and are
     * replaced from the store manager on each fetch; sortShops follows this order.
     */
    private Long[] mFavoriteShops;

    /**
     * Only key 1 is ever written, holding the latest sorted result.
     */
    protected Map<Integer, List<EMSShop>> shopMap = new HashMap<>();
    /**
     * Raised once per shops request and lowered in whichever callback answers it.
     */
    private int eventCount;
    private EMSShop mShop;

    public static EMSFavoritesShopsFragment getInstance(EMSFavorites favorites) {
        EMSFavoritesShopsFragment fragment = new EMSFavoritesShopsFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_FAVORITES, favorites);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EMPApplication.getInstance().getTracker().logPage(getBaseActivity(), "Favorites: Shop Fragment Appeared");

        // Relies on the fragment having been made through getInstance; without those arguments
        // there is nothing to read here.
        EMSFavorites favorites = (EMSFavorites) getArguments().getSerializable(KEY_FAVORITES);
        mFavoriteShops = favorites.getStores();
        RennozoLog.d(TAG, "onCreate", "numShops=" + mFavoriteShops.length);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_shops, container, false);

        mListView = (ListView) view.findViewById(R.id.favoritesShopList);
        mShopsMessage = (TextView) view.findViewById(R.id.favoritesShopMessage);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connection no request is made and the list keeps whatever it showed before.
        if (Helper.isNetworkConnected()) {
            fetchShops();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter exists only from here on, and fetchShops does nothing while mAdapter is
        // null.
        mAdapter = new EMSStoreProductAdapter(getActivity(), mShops);
        mListView.setAdapter(mAdapter);

        mAdapter.setProductClickListener(this);
        mAdapter.setShopClickListener(this);
    }

    /**
     * Retrieves the user's favorite shops
     */
    public void fetchShops() {
        if (!loading && mAdapter != null) {
            boolean exitFetch = false;

            // Stops the fetch when there is no login, no favorites, a null store array, or an
            // empty one. For example, a stores array of length 0 shows the message and hides the
            // list.
            if (getStoreManager().getLogin() == null || getStoreManager().getFavorites() == null || (getStoreManager().getFavorites() != null && getStoreManager().getFavorites().getStores() == null) || (getStoreManager().getFavorites().getStores() != null && getStoreManager().getFavorites().getStores().length == 0)) {
                exitFetch = true;
            }

            // These adapter settings are applied on every call, including the early-exit path.
            mAdapter.setRemoveFavoriteOnly(true);
            mAdapter.setStoreDetail(true);
            mAdapter.setSortByName(false);

            if (exitFetch) {
                RennozoLog.d(TAG, "fetchShops", "favorites null or zero");
                if (mShopsMessage != null) {
                    mShopsMessage.setVisibility(View.VISIBLE);
                }
                if (mListView != null) {
                    mListView.setVisibility(View.GONE);
                }
            } else {
                // Re-reads the ids so that favorites changed since the fragment was created are
                // used instead of the copy from the arguments.
                mFavoriteShops = getStoreManager().getFavorites().getStores();

                loading = true;
                showActivityProgress(true);
                if (getRetailManager() != null) {
                    eventCount++;
                    getRetailManager().shops(mFavoriteShops, new EMSRetailManager.Listener<List<EMSShop>>() {
                        @Override
                        public void onSuccess(List<EMSShop> result) {
                            RennozoLog.d(TAG, "fetchShops", "onSuccess");
                            showActivityProgress(false);
                            eventCount--;

                            // An empty result shows the message. A non-empty one is put in
                            // favorite order, cached and swapped into the adapter in place of the
                            // old rows.
                            setMessageVisibility(result.size() == 0);
                            if (result.size() != 0) {
                                List<EMSShop> sortedShops = sortShops(result);

                                shopMap.put(1, sortedShops);

                                mAdapter.clear();
                                mAdapter.notifyDataSetChanged();
                                mAdapter.addAll(sortedShops);
                                mAdapter.notifyDataSetChanged();
                            }

                            loading = false;

                        }

                        @Override
                        public void onFailure(RennozoException exception) {
                            showActivityProgress(false);
                            eventCount--;
                            // On failure the list is left as it was; only the progress indicator,
                            // the counter and the loading flag are reset.
                            handleException(exception);
                            loading = false;
                        }
                    }, getActivity());
                }
            }
        }
    }

    private void setMessageVisibility(boolean showMessage) {
        if (showMessage) {
            RennozoLog.d(TAG, "setMessageVisibility", "show message");
            mShopsMessage.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            RennozoLog.d(TAG, "setMessageVisibility", "show items");
            mShopsMessage.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

    }

    /*
     * Orders the fetched shops to match the order of the favorite shop ids
     */
    public List<EMSShop> sortShops(List<EMSShop> retShops) {
        ArrayList<EMSShop> shops = new ArrayList<>();

        for (Long storeId : mFavoriteShops) {
            for (EMSShop shop : retShops) {
                if (shop.getStoreId().equals(storeId)) {
                    shops.add(shop);
                }
            }
        }

        return shops;
    }

    /*
     * Click handler for product clicks
     */
    @Override
    public void onProductClick(View view, EMSProduct product) {
        // Opens the product screen only while the activity accepts events, and turns events off
        // first so that further clicks are ignored.
        if (getBaseActivity().isEventsEnabled()) {
            getBaseActivity().setEventsEnabled(false);
            if (product != null) {
                Intent i = EMPProductDetailActivity.getIntent(getActivity(), product);
                ((EMPBaseActivity) getActivity()).startActivityWithView(view, i);
            }
        }
    }

    /*
     * Click handler for shop clicks
     */
    @Override
    public void onShopClick(View view, EMSShop shop) {
        // Same event gate as product clicks, then opens the shop screen with an ordinary
        // startActivity.
        if (getBaseActivity().isEventsEnabled()) {
            getBaseActivity().setEventsEnabled(false);
            Intent i = EMSShopActivity.getIntent(getActivity(), shop);
            startActivity(i);
        }
    }

    public void onEvent(final AdapterFavoritesChangedEvent event) {
        RennozoLog.d(TAG, "onEvent", "AdapterFavoritesChangedEvent");
        // The event can arrive off the main thread, so the adapter and views are updated on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mAdapter.notifyDataSetChanged();
                // Shows the message once the adapter has no rows left.
                setMessageVisibility(mAdapter.getCount() == 0);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
