/*
 * Fetches shops, search suggestions, collections, product lists and combined shop-with-product
 * search results over HTTP, and posts cart and coupon-discount requests, handing each outcome to a
 * caller's listener. Each public fetch is queued through executeAsync and first looks for a
 * matching EMSValue entry in the shared EMSStoreManager. Only when that entry is absent or expired
 * does it build a request URI and call EMSHttpManager, passing the cached tag so the server can
 * reply not modified. Network callbacks then write fresh EMSValue entries (tag, max age, value)
 * back to the store manager, or re-store the old entry on not modified, and route the result
 * through executeOnMain to the listener's onSuccess or onFailure. A separate point-of-view cache
 * is reached only through thin delegating methods.
 */
package com.valrofen.android.managers.retail;

import android.content.res.Resources;
import android.net.Uri;

import com.android.volley.Request.Method;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.EMSBaseManager;
import com.valrofen.android.managers.EMSDuration;
import com.valrofen.android.managers.EMSValue;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.collections.EMSPovCache;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.store.EMSCalculateCouponResponse;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.collections.EMPListItemBase;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EMSRetailManager extends EMSBaseManager {
    /**
     * Used as the log tag and as the class label in every logTiming call made here.
     */
    static final String TAG = EMSRetailManager.class.getSimpleName();

    /**
     * Format for shop detail requests, where %d takes a single id; shops reuses it and appends
     * further ids after commas.
     */
    private static final String STORE_DETAIL_URI = "stores?id=%d";
    private static final String PRODUCTS_URI = "productsMobile/detail?";
    /**
     * Paged search paths: pgno and pgsz come from the caller's page and size, and optional filters
     * are appended after them with &.
     */
    private static final String STORES_SEARCH_URI = "storeMobile?pgno=%d&pgsz=%d";
    private static final String PRODUCTS_SEARCH_URI = "productsMobile?pgno=%d&pgsz=%d";
    private static final String SUGGEST_URI = "search/suggest?term=";
    /**
     * The third %d is the caller's pps argument, sent alongside page and size.
     */
    private static final String UNIFIED_SEARCH_URI = "storesData?pgno=%d&pgsz=%d&pps=%d";
    private static final String COLLECTIONS_URI = "collections";
    /**
     * These three paths start with a slash, unlike the ones above, and are handed to httpManager
     * as they are.
     */
    private static final String CART_URI = "/cartMobile";
    private static final String Coupon_URI = "/calculateDiscounts";
    private static final String BAG_URI = "/bagCount";

    /**
     * Single-result callback; every method in this class reaches it through executeOnMain, never
     * directly from an HTTP callback.
     */
    public interface Listener<T> {
        void onSuccess(T result);
        void onFailure(RennozoException ex);
    }

    /**
     * Callback that echoes an identifier back with the outcome; the store-scoped products overload
     * passes its storeId, so a caller with requests out for several stores can tell which reply
     * belongs to which.
     */
    public interface ListenerWithIdentifier<T,I> {
        void onSuccess(T result, I identifier);
        void onFailure(RennozoException ex, I identifier);
    }

    /**
     * Holds point-of-view list items and collections by id, separate from storeManager, with its
     * own expiry set in the constructor.
     */
    private final EMSPovCache povCache;

    /**
     * Shared collaborators: httpManager performs the requests, storeManager holds EMSValue entries
     * keyed by request parameters, and errorManager turns error codes into RennozoException.
     */
    final EMSHttpManager httpManager;
    final EMSStoreManager storeManager;
    final RennozoErrorManager errorManager;

    public EMSRetailManager(EMSHttpManager httpManager, EMSStoreManager storeManager, RennozoErrorManager errorManager) {
        this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.errorManager = errorManager;

        // The expiry in seconds is read from the resource pov_bitmap_expiration_seconds through
        // the application singleton, so the application instance must exist before this manager is
        // built.
        Resources resources = EMPApplication.getInstance().getResources();
        povCache = new EMSPovCache(resources.getInteger(R.integer.pov_bitmap_expiration_seconds));
    }

    /**
     * Returns one shop by id. A fresh cache entry is delivered without a request; otherwise the
     * shop is fetched and cached, and an empty response is delivered as onSuccess(null) rather
     * than as a failure.
     */
    public void shopDetail(final Long id, final Listener<EMSShop> listener, Object context) {
        executeAsync(new Runnable() {
            // Helpers that go through executeOnMain before calling the listener; every method
            // below repeats this pair.
            private void onRetrieved(final EMSShop shop) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(shop);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                RennozoLog.d(TAG, "shopDetail", "run");
                // A null entry and an expired entry both lead to the request below.
                final EMSValue<EMSShop> shop = storeManager.getShop(id);

                // Fresh entry: answer from the cache and skip the network entirely.
                if (shop != null && ! shop.isExpired()) {
                    onRetrieved(shop.getValue());

                } else {
                    // An expired entry still supplies its tag, so the server can reply not
                    // modified instead of resending the shop.
                    String tag = null;
                    if (shop != null) {
                        tag = shop.getTag();
                    }

                    // For id 42 the request path is stores?id=42.
                    String uri = String.format(STORE_DETAIL_URI, id);
                    // Started before the request so that logTiming measures the whole round trip.
                    final EMSDuration callTime = new EMSDuration();

                    // Copied to a final local because the anonymous listener below can capture
                    // only final variables.
                    final String cachedTag = tag;
                    httpManager.executeRequest(uri, Method.GET, tag, new EMSHttpManager.Listener<EMSShops>() {
                        @Override
                        public void onSuccess(final EMSShops shops, final String tag, final int maxAge) {
                            EMPApplication.getInstance().logTiming(callTime, TAG, "shopDetail");

                            RennozoLog.d(TAG, "shopDetail", "onSuccess");

                            // Only the first shop of the response is used, and it is cached under
                            // the requested id rather than under the shop's own store id.
                            if (shops != null && shops.getShops().size() > 0) {
                                EMSValue<EMSShop> cacheValue = new EMSValue<EMSShop>(tag, maxAge, shops.getShops().get(0));
                                storeManager.setShop(id, cacheValue);

                                final EMSShop shop = shops.getShops().get(0);
                                onRetrieved(shop);

                            } else {
                                // A null or empty shop list still counts as success, so callers
                                // must handle a null shop.
                                onRetrieved(null);

                            }
                        }

                        @Override
                        public void onNotModified() {
                            // Not modified means the expired value is still valid, so it is stored
                            // again with its old tag and a max age of 0 and then delivered.
                            if (shop != null) {
                                EMSValue<EMSShop> cacheValue = new EMSValue<EMSShop>(cachedTag, 0, shop.getValue());
                                storeManager.setShop(id, cacheValue);

                                onRetrieved(shop.getValue());

                            } else {
                                RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                                onException(ex);

                            }
                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            Helper.logException(TAG, "collections", "executeRequest", ex);
                            onException(ex);
                        }
                    }, EMSShops.class, context);
                }
            }
        });
    }

    /**
     * Fetches search suggestions for a term, optionally limited to one category. No cache is read
     * or written and no tag is sent.
     */
    public void suggest(final String term, final Long categoryId, final Listener<List<EMSShopSuggestion>> listener, Object context) {
        executeAsync(new Runnable() {
            private void onRetrieved(final List<EMSShopSuggestion> shops) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(shops);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                RennozoLog.d(TAG, "suggest", "run");

                // Always null, so every call is a plain request.
                String tag = null;

                // The term is URL-encoded by Uri.encode, so a space becomes %20.
                String uri = SUGGEST_URI + Uri.encode(term);
                // The term is appended URL-encoded. Term "shoe" with category 3 gives
                // "search/suggest?term=shoe&catId=3".
                if (categoryId != null) {
                    uri += "&catId=" + categoryId.toString();
                }
                final EMSDuration callTime = new EMSDuration();

                // The list request yields one map per suggestion, and each map is converted below.
                httpManager.executeListRequest(uri, Method.GET, tag, new EMSHttpManager.ListListener<LinkedHashMap<String, String>>() {

                    @Override
                    public void onSuccess(final List<LinkedHashMap<String, String>> suggestionList, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "suggest");

                        RennozoLog.d(TAG, "suggest", "onSuccess");

                        ArrayList<EMSShopSuggestion> list = new ArrayList<EMSShopSuggestion>();
                        // Each map is read by the keys Name, StoreDomain, Type and Id, and the Id
                        // text is parsed with Long.parseLong, so "17" becomes 17L.
                        for(LinkedHashMap<String, String> shop : suggestionList){
                            EMSShopSuggestion suggest = new EMSShopSuggestion();
                            suggest.setName(shop.get("Name").toString());
                            suggest.setStoreDomain(shop.get("StoreDomain").toString());
                            suggest.setStoreType(shop.get("Type").toString());
                            suggest.setId(Long.parseLong(shop.get("Id").toString()));
                            list.add(suggest);
                        }
                        // The list keeps the server's order, and an empty response gives an empty
                        // list.
                        onRetrieved(list);
                    }

                    @Override
                    public void onNotModified() {
                        // No tag was sent, so a not-modified reply has no cached data behind it
                        // and is reported as a server error.
                        RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                        onException(ex);
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        Helper.logException(TAG, "suggest", "executeRequest", ex);
                        onException(ex);
                    }
                }, EMSShops.class, context);
            }
        });
    }

    /**
     * Returns shops for several ids and answers from the cache only when every id has a fresh
     * entry. A single missing or expired id causes all ids to be requested again.
     */
    public void shops(final Long id[], final Listener<List<EMSShop>> listener, Object context) {
        executeAsync(new Runnable() {
            private void onRetrieved(final List<EMSShop> shops) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(shops);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                RennozoLog.d(TAG, "shops", "run");

                List<EMSShop> foundShops = new ArrayList<EMSShop>();

                // Collects fresh cached shops and skips expired or absent ids, so the count
                // checked below tells whether the cache covered every id.
                for (int i=0; i<id.length; i++) {
                    EMSValue<EMSShop> shop = storeManager.getShop(id[i]);

                    if (shop != null && ! shop.isExpired()) {
                        foundShops.add(shop.getValue());

                    }
                }

                // The cache answers only on a full hit. With ids {5, 8} and only 5 cached, 1 != 2
                // and the request goes out. An empty array gives 0 == 0 and an immediate empty
                // list.
                if (foundShops.size() == id.length) {
                    onRetrieved(foundShops);

                } else {
                    // No tag is sent, because a batch request has no single cache entry to
                    // revalidate.
                    String tag = null;

                    // The Long[] is passed as the format varargs, so %d takes id[0] and the loop
                    // appends the rest; ids {5, 8, 13} give stores?id=5,8,13.
                    String uri = String.format(STORE_DETAIL_URI, id);
                    if (id.length > 1) {
                        for (int i=1; i<id.length; i++) {
                            uri += "," + String.valueOf(id[i]);
                        }
                    }
                    final EMSDuration callTime = new EMSDuration();

                    httpManager.executeRequest(uri, Method.GET, tag, new EMSHttpManager.Listener<EMSShops>() {
                        @Override
                        public void onSuccess(final EMSShops shops, final String tag, final int maxAge) {
                            EMPApplication.getInstance().logTiming(callTime, TAG, "shops");

                            RennozoLog.d(TAG, "collections", "onSuccess");

                            // Cache writes run in a separate executeAsync task while the listener
                            // is notified right away, so the listener may run before the entries
                            // are stored.
                            if (shops != null && shops.getShops().size() > 0) {
                                executeAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i=0; i<shops.getShops().size(); i++) {
                                            EMSValue<EMSShop> cacheValue = new EMSValue<EMSShop>(tag, maxAge, shops.getShops().get(i));
                                            // Each shop is keyed by its own getStoreId rather than
                                            // by its position in the request, so shops the server
                                            // leaves out stay uncached.
                                            storeManager.setShop(shops.getShops().get(i).getStoreId(), cacheValue);
                                        }
                                    }
                                });
                            }

                            // The listener gets the server's list in the server's order, which
                            // need not match the order of the requested ids.
                            onRetrieved(shops.getShops());
                        }

                        @Override
                        public void onNotModified() {
                            // No tag was sent, so a not-modified reply cannot be served from the
                            // cache and is reported as a server error.
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex);
                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            RennozoLog.d(TAG, "collections", "executeRequest");
                            onException(ex);
                        }
                    }, EMSShops.class, context);
                }
            }
        });
    }

    /**
     * Returns one collection, looked up by name when a name is given and by id otherwise. A fresh
     * cache entry ends the call early through return.
     */
    public void collections(final Long id, final String name, final Listener<EMSCollection> listener, Object context) {
        executeAsync(new Runnable() {
            private void onRetrieved(final EMSCollection collection) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(collection);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                RennozoLog.d(TAG, "collections", "run");

                EMSValue<EMSCollection> collection = null;

                // For the cache key, a name takes priority over an id.
                if (name != null) {
                    collection = storeManager.getCollection(name);
                    if (collection != null && !collection.isExpired()) {
                        onRetrieved(collection.getValue());
                        return;
                    }

                } else {
                    collection = storeManager.getCollectionById(id);
                    if (collection != null && !collection.isExpired()) {
                        onRetrieved(collection.getValue());
                        return;
                    }
                }

                String uri = COLLECTIONS_URI;

                // The query parameter prefers the id over the name, the reverse of the cache
                // lookup. With id 4 and name "summer", the cache is checked under "summer" but the
                // request sends catId=4.
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                if (id != null) {
                    params.add(new BasicNameValuePair("catId", id.toString()));

                } else if (name != null) {
                    params.add(new BasicNameValuePair("name", name));

                }

                // At this point collection is either null or an expired entry; an expired entry's
                // tag lets the server reply not modified.
                String tag = null;
                if (collection != null) {
                    tag = collection.getTag();
                }

                final EMSDuration callTime = new EMSDuration();

                // Final copies for the anonymous listener, whose onSuccess parameter shadows the
                // name collection.
                final EMSValue<EMSCollection> cachedCollection = collection;

                final String cachedTag = tag;
                httpManager.executeRequest(uri, params, Method.GET, tag, new EMSHttpManager.Listener<EMSCollection>() {
                    @Override
                    public void onSuccess(final EMSCollection collection, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "collections");

                        RennozoLog.d(TAG, "collections", "onSuccess");

                        EMSValue<EMSCollection> cacheValue = new EMSValue<EMSCollection>(tag, maxAge, collection);

                        // The result is stored under the same key the lookup used: the name if
                        // present, otherwise the id.
                        if (name != null) {
                            storeManager.setCollection(name, cacheValue);

                        } else {
                            storeManager.setCollectionById(id, cacheValue);

                        }

                        onRetrieved(collection);
                    }

                    @Override
                    public void onNotModified() {
                        if (cachedCollection != null) {
                            // The old value is re-stored with its tag and a max age of 0 through
                            // setCollectionById, keyed by id, and then delivered.
                            EMSValue<EMSCollection> cacheValue = new EMSValue<EMSCollection>(cachedTag, 0, cachedCollection.getValue());
                            storeManager.setCollectionById(id, cacheValue);

                            onRetrieved(cachedCollection.getValue());

                        } else {
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex);

                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // Failures are passed straight to the listener without logging.
                        onException(ex);
                    }
                }, EMSCollection.class, context);
            }
        });
    }

    /**
     * Fetches one page of products filtered by optional category, store and search text and
     * ordered by sort. The cache entry is keyed by all six of these parameters.
     */
    public void products(final Long categoryId, final Long storeId, final String searchText, final EMSSort sort, final int page, final int size, final Listener<List<EMSProduct>> listener, Object context) {
        executeAsync(new Runnable() {
            private void onProductsRetrieved(final List<EMSProduct> products) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(products);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                // Try reading from app cache
                EMSValue<ArrayList<EMSProduct>> products = null;
                // Any exception from the cache read is printed and treated as a miss, so the
                // request still goes out.
                try {
                    products = storeManager.getProducts(categoryId, storeId, searchText, sort, page, size);
                    if (products != null && !products.isExpired()) {
                        onProductsRetrieved(products.getValue());
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An expired entry's tag is sent so the server can reply not modified.
                String tag = null;
                if (products != null) {
                    tag = products.getTag();
                }

                // With page 0, size 20, category 3, text "red" and EMSSortAZ, the path becomes
                // productsMobile?pgno=0&pgsz=20&catId=3&term=red&sort=Name+asc.
                String uri = String.format(PRODUCTS_SEARCH_URI, page, size);

                if (categoryId != null) {
                    uri += "&catId=" + categoryId.toString();
                }

                if (storeId != null) {
                    uri += "&storeId=" + storeId.toString();
                }

                // Null or empty text adds no term parameter.
                if (searchText != null && searchText.length() > 0) {
                    uri += "&term=" + Uri.encode(searchText);
                }

                // sort must not be null, since equals is called on it; a value that matches none
                // of the six branches adds no sort parameter.
                if (sort.equals(EMSSort.EMSSortHighest)) {
                    uri += "&sort=Price+desc";
                } else if (sort.equals(EMSSort.EMSSortLowest)) {
                    uri += "&sort=Price+asc";
                } else if (sort.equals(EMSSort.EMSSortAZ)) {
                    uri += "&sort=Name+asc";
                } else if (sort.equals(EMSSort.EMSSortZA)) {
                    uri += "&sort=Name+desc";
                } else if (sort.equals(EMSSort.EMSSortNewest)) {
                    uri += "&sort=CreateDate++desc";
                } else if (sort.equals(EMSSort.EMSSortOldest)) {
                    uri += "&sort=CreateDate+asc";
                }

                final EMSDuration callTime = new EMSDuration();

                final EMSValue<ArrayList<EMSProduct>> cachedProducts = products;

                final String cachedTag = tag;
                httpManager.executeRequest(uri, Method.GET, tag, new EMSHttpManager.Listener<EMSProducts>() {
                    @Override
                    public void onSuccess(final EMSProducts products, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "products");

                        // The list is copied into a new ArrayList for the cache entry and stored
                        // in a separate executeAsync task, while the listener receives the
                        // response's own list at once.
                        executeAsync(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<EMSProduct> productsArray = new ArrayList<EMSProduct>(products.getProducts());

                                EMSValue<ArrayList<EMSProduct>> cacheValue = new EMSValue<ArrayList<EMSProduct>>(tag, maxAge, productsArray);
                                storeManager.setProducts(categoryId, storeId, searchText, sort, page, size, cacheValue);
                            }
                        });

                        onProductsRetrieved(products.getProducts());
                    }

                    @Override
                    public void onNotModified() {
                        // On not modified, the expired entry is re-stored with its old tag and a
                        // max age of 0 in a background task, and its value is delivered.
                        if (cachedProducts != null) {
                            executeAsync(new Runnable() {
                                @Override
                                public void run() {
                                    EMSValue<ArrayList<EMSProduct>> cacheValue = new EMSValue<ArrayList<EMSProduct>>(cachedTag, 0, cachedProducts.getValue());
                                    storeManager.setProducts(categoryId, storeId, searchText, sort, page, size, cacheValue);
                                }
                            });

                            onProductsRetrieved(cachedProducts.getValue());

                        } else {
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex);

                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, EMSProducts.class, context);
            }
        });
    }

    /**
     * Sends the same request with the same cache keys and URI as the Listener overload, but every
     * outcome also carries storeId back through ListenerWithIdentifier. Here the cache read is not
     * wrapped in a try.
     */
    public void products(final Long categoryId, final Long storeId, final String searchText, final EMSSort sort, final int page, final int size, final ListenerWithIdentifier<List<EMSProduct>,Long> listener, Object context) {
        executeAsync(new Runnable() {
            private void onProductsRetrieved(final List<EMSProduct> products, final Long storeId) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(products, storeId);
                    }
                });
            }

            private void onException(final RennozoException ex, final Long storeId) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex, storeId);
                    }
                });
            }

            @Override
            public void run() {
                // Try reading from app cache
                final EMSValue<ArrayList<EMSProduct>> products = storeManager.getProducts(categoryId, storeId, searchText, sort, page, size);
                // Because products is final, the not-modified handler below can capture it
                // directly, without a separate cached copy.
                if (products != null && !products.isExpired()) {
                    onProductsRetrieved(products.getValue(), storeId);
                    return;
                }

                String tag = null;
                if (products != null) {
                    tag = products.getTag();
                }

                // Built the same way as in the other overload, so both overloads share cache
                // entries for the same parameters.
                String uri = String.format(PRODUCTS_SEARCH_URI, page, size);

                if (categoryId != null) {
                    uri += "&catId=" + categoryId.toString();
                }

                if (storeId != null) {
                    uri += "&storeId=" + storeId.toString();
                }

                if (searchText != null && searchText.length() > 0) {
                    uri += "&term=" + Uri.encode(searchText);
                }

                if (sort.equals(EMSSort.EMSSortHighest)) {
                    uri += "&sort=Price+desc";
                } else if (sort.equals(EMSSort.EMSSortLowest)) {
                    uri += "&sort=Price+asc";
                } else if (sort.equals(EMSSort.EMSSortAZ)) {
                    uri += "&sort=Name+asc";
                } else if (sort.equals(EMSSort.EMSSortZA)) {
                    uri += "&sort=Name+desc";
                } else if (sort.equals(EMSSort.EMSSortNewest)) {
                    uri += "&sort=CreateDate++desc";
                } else if (sort.equals(EMSSort.EMSSortOldest)) {
                    uri += "&sort=CreateDate+asc";
                }

                final EMSDuration callTime = new EMSDuration();

                final String cachedTag = tag;
                httpManager.executeRequest(uri, Method.GET, tag, new EMSHttpManager.Listener<EMSProducts>() {
                    @Override
                    public void onSuccess(final EMSProducts products, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "products");

                        executeAsync(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<EMSProduct> productsArray = new ArrayList<EMSProduct>(products.getProducts());

                                EMSValue<ArrayList<EMSProduct>> cacheValue = new EMSValue<ArrayList<EMSProduct>>(tag, maxAge, productsArray);
                                storeManager.setProducts(categoryId, storeId, searchText, sort, page, size, cacheValue);
                            }
                        });

                        // storeId is the method's own argument, echoed back so the caller can
                        // match this reply to its request.
                        onProductsRetrieved(products.getProducts(), storeId);
                    }

                    @Override
                    public void onNotModified() {
                        // Here products is the outer cache entry, because the onSuccess parameter
                        // of the same name is out of scope.
                        if (products != null) {
                            executeAsync(new Runnable() {
                                @Override
                                public void run() {
                                    EMSValue<ArrayList<EMSProduct>> cacheValue = new EMSValue<ArrayList<EMSProduct>>(cachedTag, 0, products.getValue());
                                    storeManager.setProducts(categoryId, storeId, searchText, sort, page, size, cacheValue);
                                }
                            });

                            onProductsRetrieved(products.getValue(), storeId);

                        } else {
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex, storeId);

                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        onException(ex, storeId);
                    }
                }, EMSProducts.class, context);
            }
        });
    }

    /**
     * Returns product details for several ids, answered from per-product cache entries only when
     * all of them are fresh; otherwise every id is fetched in one request.
     */
    public void products(final Long id[], final Listener<List<EMSProduct>> listener, Object context) {
        executeAsync(new Runnable() {
            private void onProductsRetrieved(final List<EMSProduct> products) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(products);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                List<EMSProduct> foundProducts = new ArrayList<EMSProduct>();

                // Counts fresh entries. With ids {7, 9} and only 7 fresh, 1 of 2 are found and
                // both ids are requested.
                for (int i=0; i<id.length; i++) {
                    EMSValue<EMSProduct> product = storeManager.getProductDetail(id[i]);
                    if (product != null && !product.isExpired()) {
                        foundProducts.add(product.getValue());
                    }
                }

                if (foundProducts.size() == id.length) {
                    onProductsRetrieved(foundProducts);

                } else {
                    // Reads id[0] directly, so this branch needs at least one id; an empty array
                    // has already returned an empty list, since 0 equals 0. Ids {7, 9} give
                    // productsMobile/detail?id=7&id=9.
                    String uri = PRODUCTS_URI + "id=" + String.valueOf(id[0]);
                    if (id.length > 1) {
                        for (int i=1; i<id.length; i++) {
                            uri += "&id=" + String.valueOf(id[i]);
                        }
                    }
                    final EMSDuration callTime = new EMSDuration();

                    // The tag argument is always null here, so a not-modified reply is reported as
                    // a server error.
                    httpManager.executeRequest(uri, Method.GET, null, new EMSHttpManager.Listener<EMSProducts>() {
                        @Override
                        public void onSuccess(final EMSProducts products, final String tag, final int maxAge) {
                            EMPApplication.getInstance().logTiming(callTime, TAG, "products");

                            if (products != null && products.getProducts().size() > 0) {
                                executeAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i=0; i<products.getProducts().size(); i++) {
                                            EMSValue<EMSProduct> cacheValue = new EMSValue<EMSProduct>(tag, maxAge, products.getProducts().get(i));
                                            // Each product is keyed by its own getProductId, in a
                                            // background task that may finish after the listener
                                            // has been told.
                                            storeManager.setProductDetail(products.getProducts().get(i).getProductId(), cacheValue);
                                        }
                                    }
                                });
                            }

                            onProductsRetrieved(products.getProducts());
                        }

                        @Override
                        public void onNotModified() {
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex);
                        }

                        @Override
                        public void onFailure(RennozoException ex) {
                            onException(ex);
                        }
                    }, EMSProducts.class, context);
                }
            }
        });
    }

    /**
     * Searches stores together with up to pps products each, paged by page and size. The result is
     * cached under all seven parameters, including shopId.
     */
    public void storesWithProductsSearch(final Long categoryId,
                                         final String searchText,
                                         final EMSSort sort,
                                         final int page,
                                         final int size,
                                         final int pps,
                                         final Long shopId,
                                         final Listener<List<EMSShopWithProducts>> listener, Object context) {
        executeAsync(new Runnable() {

            private void onStoresRetrieved(final List<EMSShopWithProducts> stores) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(stores);
                    }
                });
            }

            private void onStoresWithProductsRetrieved(final List<EMSShopWithProducts> stores) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(stores);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                // Try reading from app cache
                EMSValue<EMSShopsWithProducts> stores = storeManager.getStoresWithProducts(categoryId, searchText, sort, page, size, pps, shopId);
                // A fresh entry delivers the shop list wrapped in the cached EMSShopsWithProducts.
                if (stores != null && !stores.isExpired()) {
                    onStoresWithProductsRetrieved(stores.getValue().getShops());
                    return;
                }

                String tag = null;
                if (stores != null) {
                    tag = stores.getTag();
                }

                // With page 1, size 10, pps 3, category 5, text "red shoe", shopId 9 and
                // EMSSortAZ, the path becomes
                // storesData?pgno=1&pgsz=10&pps=3&catId=5&psort=CreateDate++desc&term=red%20shoe&fq=StoreID:9&sort=StoreName+asc.
                String uri = String.format(UNIFIED_SEARCH_URI, page, size, pps);

                // A category filter also fixes the product ordering through psort, independent of
                // the store sort below.
                if (categoryId != null) {
                    uri += "&catId=" + categoryId.toString();
                    uri += "&psort=CreateDate++desc";
                }

                if (searchText != null && searchText.length() > 0) {
                    uri += "&term=" + Uri.encode(searchText);
                }

                // shopId narrows the results through the fq filter on StoreID.
                if(shopId != null){
                    uri += "&fq=StoreID:"+shopId.toString();
                }

                // Name and date sorts use store fields, while the price sorts use Price. The text
                // is collected first, so a sort that matches no branch leaves the parameter out.
                String sortText = null;
                if (sort.equals(EMSSort.EMSSortHighest)) {
                    sortText = "Price+desc";
                } else if (sort.equals(EMSSort.EMSSortLowest)) {
                    sortText = "Price+asc";
                } else if (sort.equals(EMSSort.EMSSortAZ)) {
                    sortText = "StoreName+asc";
                } else if (sort.equals(EMSSort.EMSSortZA)) {
                    sortText = "StoreName+desc";
                } else if (sort.equals(EMSSort.EMSSortNewest)) {
                    sortText = "StoreCreateDate+desc";
                } else if (sort.equals(EMSSort.EMSSortOldest)) {
                    sortText = "StoreCreateDate+asc";
                }
                if (sortText != null) {
                    uri += "&sort=" + sortText;
                }

                final EMSValue<EMSShopsWithProducts> cachedStores = stores;

                final String cachedTag = tag;
                // The listener is typed Object, and the response is cast to EMSShopsWithProducts,
                // the class passed as the request's type argument.
                httpManager.executeRequest(uri, Method.GET, tag, new EMSHttpManager.Listener<Object> () {
                    @Override
                    public void onSuccess(final Object result, final String tag, final int maxAge) {
                        EMSShopsWithProducts shopsWithProducts = (EMSShopsWithProducts)result;

                        // The cache write here happens inline, before the listener is posted, so
                        // the entry already exists when the listener runs.
                        EMSValue<EMSShopsWithProducts> cacheValue = new EMSValue<EMSShopsWithProducts>(tag, maxAge, shopsWithProducts);
                        storeManager.setStoresWithProducts(categoryId, searchText, sort, page, size, pps, shopId, cacheValue);

                        List<EMSShopWithProducts> shops = shopsWithProducts.getShops();
                        onStoresWithProductsRetrieved(shops);
                    }

                    @Override
                    public void onNotModified() {
                        // The expired entry is refreshed with its old tag and a max age of 0, and
                        // its shop list is delivered.
                        if (cachedStores != null) {
                            EMSValue<EMSShopsWithProducts> cacheValue = new EMSValue<EMSShopsWithProducts>(cachedTag, 0, cachedStores.getValue());
                            storeManager.setStoresWithProducts(categoryId, searchText, sort, page, size, pps, shopId, cacheValue);

                            List<EMSShopWithProducts> shops = cachedStores.getValue().getShops();
                            onStoresWithProductsRetrieved(shops);

                        } else {
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex);

                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, EMSShopsWithProducts.class, context);
            }
        });
    }

    /**
     * Paged shop search by optional category and text, cached under category, text, sort, page and
     * size.
     */
    public void storesSearch(final Long categoryId,
                             final String searchText,
                             final EMSSort sort,
                             final int page,
                             final int size,
                             final Listener<List<EMSShop>> listener, Object context) {
        executeAsync(new Runnable() {

            private void onStoresRetrieved(final List<EMSShop> stores) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(stores);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                // Try reading from app cache
                EMSValue<EMSShops> stores = storeManager.getStores(categoryId, searchText, sort, page, size);
                if (stores != null && !stores.isExpired()) {
                    onStoresRetrieved(stores.getValue().getShops());
                    return;
                }

                String tag = null;
                if (stores != null) {
                    tag = stores.getTag();
                }

                // With page 0, size 20, text "cafe" and EMSSortNewest, the path becomes
                // storeMobile?pgno=0&pgsz=20&term=cafe&sort=StoreCreateDate+desc.
                String uri = String.format(STORES_SEARCH_URI, page, size);

                if (categoryId != null) {
                    uri += "&catId=" + categoryId.toString();
                }

                if (searchText != null && searchText.length() > 0) {
                    uri += "&term=" + Uri.encode(searchText);
                }

                // Uses the same sort mapping as the unified search: price sorts on Price and the
                // rest on store fields. sort must not be null.
                if (sort.equals(EMSSort.EMSSortHighest)) {
                    uri += "&sort=Price+desc";
                } else if (sort.equals(EMSSort.EMSSortLowest)) {
                    uri += "&sort=Price+asc";
                } else if (sort.equals(EMSSort.EMSSortAZ)) {
                    uri += "&sort=StoreName+asc";
                } else if (sort.equals(EMSSort.EMSSortZA)) {
                    uri += "&sort=StoreName+desc";
                } else if (sort.equals(EMSSort.EMSSortNewest)) {
                    uri += "&sort=StoreCreateDate+desc";
                } else if (sort.equals(EMSSort.EMSSortOldest)) {
                    uri += "&sort=StoreCreateDate+asc";
                }

                final EMSDuration callTime = new EMSDuration();

                final EMSValue<EMSShops> cachedStores = stores;

                final String cachedTag = tag;
                httpManager.executeRequest(uri, Method.GET, tag, new EMSHttpManager.Listener<EMSShops> () {
                    @Override
                    public void onSuccess(final EMSShops result, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "storesSearch");

                        // Stored inline before the listener is posted, under the same key as the
                        // lookup above.
                        EMSValue<EMSShops> cacheValue = new EMSValue<EMSShops>(tag, maxAge, result);
                        storeManager.setStores(categoryId, searchText, sort, page, size, cacheValue);

                        List<EMSShop> shops = result.getShops();
                        onStoresRetrieved(shops);
                    }

                    @Override
                    public void onNotModified() {
                        // The expired entry is refreshed with its old tag and a max age of 0, and
                        // its shop list is delivered.
                        if (cachedStores != null) {
                            EMSValue<EMSShops> cacheValue = new EMSValue<EMSShops>(cachedTag, 0, cachedStores.getValue());
                            storeManager.setStores(categoryId, searchText, sort, page, size, cacheValue);

                            List<EMSShop> shops = cachedStores.getValue().getShops();
                            onStoresRetrieved(shops);

                        } else {
                            RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                            onException(ex);

                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, EMSShops.class, context);
            }
        });
    }

    /**
     * Posts one cart line as JSON and reports success with a null result. Nothing is cached and no
     * tag is sent.
     */
    public void addToCart(final Long productId, final int quantity, final Long variantId, final String couponCode, final Listener<Void> listener)
   {
       executeAsync(new Runnable() {
           private void onResult() {
               executeOnMain(new Runnable() {
                   @Override
                   public void run() {
                       listener.onSuccess(null);
                   }
               });
           }

           private void onException(final RennozoException ex) {
               executeOnMain(new Runnable() {
                   @Override
                   public void run() {
                       listener.onFailure(ex);
                   }
               });
           }

           @Override
           public void run() {
               String  uri = CART_URI;
               Map<String, String> params = new HashMap<String, String>();

               JSONObject cart= new JSONObject();
               try
               {
                   // ProductId and Quantity are sent as decimal strings, so product 42 with
                   // quantity 2 gives {"ProductId":"42","Quantity":"2"}. productId must not be
                   // null, because Long.toString unboxes it.
                   cart.put("ProductId", Long.toString(productId));
                   cart.put("Quantity",Long.toString(quantity));
                   // VariantId, when present, is put as a number rather than a string, and
                   // CouponCode is added only when it is not empty.
                   if(variantId !=null)
                   {
                       cart.put("VariantId",variantId);
                   }
                   if(couponCode!= null && !couponCode.isEmpty())
                   {
                       cart.put("CouponCode",couponCode);
                   }
               }
               catch(JSONException e1)
               {
                   // A JSONException is only printed, and the request is still sent with whatever
                   // fields were added before it.
                   e1.printStackTrace();
               }
               final EMSDuration callTime = new EMSDuration();

               httpManager.executeJsonRequest(uri, Method.POST, true, cart,null,new EMSHttpManager.Listener<JSONObject>() {
                   @Override
                   public void onSuccess(final JSONObject result, final String tag, final int maxAge) {
                       EMPApplication.getInstance().logTiming(callTime, TAG, "addToCart");

                       // The response body is logged but not parsed, so the listener always gets
                       // null on success.
                       RennozoLog.d(EMSRetailManager.class.getSimpleName(), "addToCart", "onSuccess " + result);
                       onResult();
                   }

                   @Override
                   public void onNotModified()
                   {
                       // No tag was sent, so a not-modified reply is reported as a server error.
                       RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                       onException(ex);
                   }
                   @Override
                   public void onFailure(RennozoException ex) {
                       // A failure with code 0 is replaced by the AddToCart error code so the
                       // caller sees a cart-specific error; any other code passes through
                       // unchanged.
                       if (ex.getCode() == 0) {
                           RennozoException ex1 = errorManager.createException(EMSErrorType.AddToCart.getCode());
                           onException(ex1);

                       }else {
                           onException(ex);
                       }
                   }
               });
          }
       });
   }

    /**
     * Reads the bag count, stores it in storeManager and delivers it. An unusable or zero count is
     * delivered as null rather than as a failure.
     */
    public void getBagCount(final Listener<Integer> listener)
    {
        executeAsync(new Runnable() {

            private void onResult(final Integer result) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {

                String  uri = BAG_URI;
                Map<String, String> params = new HashMap<String, String>();

                final EMSDuration callTime = new EMSDuration();

                // A GET with an empty parameter map and no tag; the result arrives as a raw
                // string.
                httpManager.executeRequest(uri, Method.GET,true, params,null,new EMSHttpManager.Listener<String>() {
                    @Override
                    public void onSuccess(final String result, final String tag, int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "getBagCount");

                        RennozoLog.d(EMSRetailManager.class.getSimpleName(), "getBagCount","suucess =  "+result);
                        try
                        {
                            // Cleared first, so any path below that does not set a count leaves
                            // the stored count null rather than an earlier value.
                            storeManager.setCurrentBagCount(null);
                            // A null or empty body is delivered as null.
                            if(!Helper.isNullorEmpty(result))
                            {
                                JSONObject reader = new JSONObject(result);
                                // Android's getString converts non-string values to text, so
                                // {"BagCount":3} and {"BagCount":"3"} both give "3", and a JSON
                                // null arrives as the text "null", which is checked next. A
                                // missing key throws JSONException.
                                String bagCount = reader.getString("BagCount");

                                if(!bagCount.equals("")&& !bagCount.equals("null"))
                                {
                                    RennozoLog.d(EMPBaseActivity.class.getSimpleName(), "loadCartCount","bagcount = "+bagCount);

                                    Integer num=0;
                                    try
                                    {
                                        num = Integer.parseInt(bagCount);
                                        // A zero count is delivered as null and not stored, while
                                        // "3" is stored and delivered as 3.
                                        if (num != 0) {
                                            storeManager.setCurrentBagCount(num);
                                            onResult(num);
                                        }
                                        else
                                        {
                                            onResult(null);
                                        }
                                    }
                                    catch(NumberFormatException nfe)
                                    {
                                        // Non-numeric text such as "abc" is delivered as null.
                                        onResult(null);
                                        nfe.printStackTrace();
                                    }

                                }
                                else
                                {
                                    // Empty text or the text "null" gives a null result.
                                    onResult(null);
                                }

                            }
                            else
                            {
                                onResult(null);
                            }
                        }
                        catch(JSONException e)
                        {
                            // Malformed JSON or a missing BagCount key also ends in a null result
                            // rather than a failure.
                            onResult(null);
                            return;
                        }
                    }

                    @Override
                    public void onNotModified() {
                        // No tag was sent, so a not-modified reply is reported as a server error.
                        RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                        onException(ex);
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                            onException(ex);
                    }
                });
            }
        });
    }

    /**
     * Delegates to povCache, which decides what an unknown or expired id returns.
     */
    public ArrayList<EMPListItemBase> getPovItems(final Long id){
        return povCache.getItems(id);
    }

    /**
     * Empties the whole point-of-view cache.
     */
    public void clearPovItems(){
        povCache.clear();
    }

    /**
     * Returns the collection stored with setPov for this id, read from povCache rather than from
     * storeManager.
     */
    public EMSCollection getCollection(final Long id){
        return povCache.getCollection(id);
    }

    /**
     * Stores list items and their collection together under one id; getPovItems and getCollection
     * read them back separately.
     */
    public void setPov(final Long id, ArrayList<EMPListItemBase> items, EMSCollection collection){
        povCache.setPov(id, items, collection);
    }

    /**
     * Posts product, quantity, optional variant and coupon code as string parameters and delivers
     * the server's EMSCalculateCouponResponse. An invalid coupon also clears the stored coupon
     * code and id.
     */
    public void calculateDiscounts(final Long productId, final int quantity, final Long variantId, final String couponCode, final Listener<EMSCalculateCouponResponse> listener)
    {
        executeAsync(new Runnable() {
            private void onResult(final EMSCalculateCouponResponse calculateCouponResponse) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(calculateCouponResponse);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                String  uri = Coupon_URI;

                // All values are strings; product 42, quantity 2, variant 7 and coupon "SAVE" give
                // productId=42, quantity=2, variantId=7 and couponCode=SAVE.
                Map<String, String> calculateDiscountRequest = new HashMap<String,String>();

                // Any exception while filling the map, such as unboxing a null productId, is
                // printed, and the request still goes out with the entries added so far.
                try
                {
                    calculateDiscountRequest.put("productId",Long.toString(productId));
                    calculateDiscountRequest.put("quantity",Long.toString(quantity));
                    if(variantId != null) {
                        calculateDiscountRequest.put("variantId",Long.toString(variantId));
                    }
                    // couponCode is put even when it is null, which a HashMap accepts.
                    calculateDiscountRequest.put("couponCode",couponCode);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
                final EMSDuration callTime = new EMSDuration();

                // This call passes no tag and no context argument.
                httpManager.executeRequest(uri, Method.POST, calculateDiscountRequest,new EMSHttpManager.Listener<EMSCalculateCouponResponse>() {
                    @Override
                    public void onSuccess(final EMSCalculateCouponResponse result, final String tag, final int maxAge) {
                        EMPApplication.getInstance().logTiming(callTime, TAG, "calculateDiscounts");

                        RennozoLog.d(EMSRetailManager.class.getSimpleName(), "calculateDiscounts", "onSuccess " + result);
                        // Only a non-null result flagged as invalid resets the coupon code and id
                        // held by storeManager.
                        if(result != null && result.isCouponInvalid())
                        {
                            storeManager.setCouponCode(null);
                            storeManager.setCouponId(null);
                        }

                        // The result is delivered whether or not the coupon was valid, so callers
                        // check isCouponInvalid themselves.
                        onResult(result);
                    }

                    @Override
                    public void onNotModified()
                    {
                        RennozoException ex = errorManager.createException(EMSErrorType.Server.getCode());
                        onException(ex);
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // Code 0 is mapped to the CouponError code, as addToCart does with its own
                        // code; other codes pass through unchanged.
                        if (ex.getCode() == 0) {
                            RennozoException ex1 = errorManager.createException(EMSErrorType.CouponError.getCode());
                            onException(ex1);

                        }else {
                            onException(ex);
                        }
                    }
                }, EMSCalculateCouponResponse.class);
            }
        });
    }
}
