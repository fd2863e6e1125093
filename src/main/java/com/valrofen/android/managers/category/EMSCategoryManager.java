/*
 * Loads category data for callers, first from the store manager's cache and then from the server.
 * Each public method runs its work through executeAsync. When the cached value is missing or
 * expired, it sends a GET that carries the cached tag. It stores the reply with the server's tag
 * and maxAge and passes the result to a Listener through executeOnMain. A "not modified" reply
 * re-stores the cached value with maxAge 0. fetchCategories and fetchChildCategories use separate
 * cache slots. category always asks the server, even after delivering a fresh cached value.
 */
package com.valrofen.android.managers.category;

import com.android.volley.Request.Method;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.managers.EMSBaseManager;
import com.valrofen.android.managers.EMSDuration;
import com.valrofen.android.managers.EMSValue;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class EMSCategoryManager extends EMSBaseManager {

    /**
     * Used as the class label in the timing logs written after each server reply.
     */
    private static final String TAG = EMSCategoryManager.class.getSimpleName();
    private static String CATEGORIES_ROOT_URI = "mobileRoots";
    /**
     * Ends in "?" so that query parameters can be appended directly.
     */
    private static String CATEGORIES_URI = "categories?";

    private EMSHttpManager httpManager;
    private EMSStoreManager storeManager;
    private RennozoErrorManager errorManager;

    public EMSCategoryManager(EMSHttpManager httpManager, EMSStoreManager storeManager, RennozoErrorManager errorManager) {

        this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.errorManager = errorManager;
    }

    /**
     * The cache entry is read and written under categoryId and storeId together, and either may be
     * null.
     */
    public void fetchCategories(final Long categoryId, final Long storeId, final Listener<List<EMSCategory>> categoriesListener, final Object context) {
        executeAsync(new Runnable() {

            // Hands the list to executeOnMain, so the listener is not called from the thread that
            // runs run().
            private void onCategoriesRetrieved(final List<EMSCategory> categories) {
                executeOnMain(new Runnable() {

                    @Override
                    public void run() {
                        categoriesListener.onSuccess(categories);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {

                    @Override
                    public void run() {
                        categoriesListener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                // Cache lookup that decides between answering from the cache and asking the
                // server.
                final EMSValue<EMSCategories> categories = storeManager.getCategories(categoryId, storeId);

                // A fresh cached value skips the network and is delivered directly by the else
                // branch.
                if (categories == null || categories.isExpired()) {

                    // The tag of the cached value, even an expired one, goes with the request so
                    // the server can answer not modified. It is null when nothing is cached.
                    final String tag = categories == null ? null : categories.getTag();
                    String uri = null;
                    // With neither id given, the root categories endpoint is used and no query
                    // string is built.
                    if (categoryId == null
                            && storeId == null) {
                        uri = CATEGORIES_ROOT_URI;
                    } else {

                        // Example: categoryId 12 and storeId 3 give
                        // "categories?id=12&storeId=3&parentId=0". URLEncodedUtils.format joins
                        // the pairs with "&" and encodes them in UTF-8.
                        List<NameValuePair> params = new LinkedList<NameValuePair>();
                        if (categoryId != null) {

                            params.add(new BasicNameValuePair("id", categoryId.toString()));
                        }

                        if (storeId != null) {
                            params.add(new BasicNameValuePair("storeId", storeId.toString()));
                            // Whenever a store id is given, parentId=0 is added too. For example,
                            // storeId 3 alone gives "categories?storeId=3&parentId=0".
                            params.add(new BasicNameValuePair("parentId", "0"));
                        }

                        uri = CATEGORIES_URI + URLEncodedUtils.format(params, "utf-8");
                    }

                    // Started before the request, so the duration logged on success covers the
                    // whole server call.
                    final EMSDuration callTime = new EMSDuration();

                    httpManager.executeRequest(uri,
                            Method.GET,
                            tag,
                            new EMSHttpManager.Listener<EMSCategories>() {

                                @Override
                                public void onSuccess(EMSCategories categories, String tag, int maxAge) {

                                    EMPApplication.getInstance().logTiming(callTime, TAG, "fetchCategories");
                                    RennozoLog.d("EMSCategoryManager", "fetchCategories", "server request onSuccess");
                                    // The parameter categories here is the server reply. It hides
                                    // the cached value of the same name.
                                    EMSValue<EMSCategories> cacheValue = new EMSValue<EMSCategories>(tag, maxAge, categories);
                                    storeManager.setCategories(categoryId, storeId, cacheValue);
                                    final List<EMSCategory> categoryList = categories.getCategories();
                                    onCategoriesRetrieved(categoryList);
                                }

                                @Override
                                public void onNotModified() {

                                    // Here categories is the cached EMSValue read before the
                                    // request, because onNotModified receives no data of its own.
                                    if (categories != null) {

                                        // The cached categories are stored again under the same
                                        // key with the old tag and a maxAge of 0.
                                        EMSValue<EMSCategories> cacheValue = new EMSValue<EMSCategories>(tag, 0, categories.getValue());
                                        storeManager.setCategories(categoryId, storeId, cacheValue);
                                        final List<EMSCategory> categoryList = categories.getValue().getCategories();
                                        onCategoriesRetrieved(categoryList);
                                    } else {
                                        // A not-modified answer with nothing cached leaves nothing
                                        // to return, so it is reported as a Server error.
                                        RennozoException e = errorManager.createException(EMSErrorType.Server.getCode());
                                        onException(e);
                                    }
                                }

                                @Override
                                public void onFailure(RennozoException e) {

                                    // Server failures are handed to the listener through
                                    // executeOnMain as well.
                                    onException(e);
                                }
                            },
                            EMSCategories.class,
                            context);
                } else {

                    onCategoriesRetrieved(categories.getValue().getCategories());
                }
            }
        });
    }

    /**
     * The cache is read and written by parentCategoryId and shopId together.
     */
    public void fetchChildCategories(final Long parentCategoryId, final Long shopId, final Listener<List<EMSCategory>> categoriesListener, final Object context) {
        // Follows the same flow as fetchCategories, but uses the child-category cache slot and a
        // parentId query.
        executeAsync(new Runnable() {

            private void onCategoriesRetrieved(final List<EMSCategory> categories) {
                executeOnMain(new Runnable() {

                    @Override
                    public void run() {
                        categoriesListener.onSuccess(categories);
                    }
                });
            }

            private void onException(final RennozoException ex) {
                executeOnMain(new Runnable() {

                    @Override
                    public void run() {
                        categoriesListener.onFailure(ex);
                    }
                });
            }

            @Override
            public void run() {
                // Reads the child-category cache, which is kept apart from the slot used by
                // fetchCategories.
                final EMSValue<EMSCategories> categories = storeManager.getChildCategories(parentCategoryId, shopId);

                if (categories == null || categories.isExpired()) {

                    final String tag = categories == null ? null : categories.getTag();
                    String uri = null;

                    // String.valueOf on a null Long yields "null", so a null parent id is sent
                    // literally. Example: parent 4 and shop 9 give
                    // "categories?parentId=4&storeId=9".
                    uri = CATEGORIES_URI + "parentId=" + String.valueOf(parentCategoryId);
                    if (shopId != null) {
                        uri += "&" + "storeId=" + String.valueOf(shopId);
                    }

                    final EMSDuration callTime = new EMSDuration();

                    httpManager.executeRequest(uri,
                            Method.GET,
                            tag,
                            new EMSHttpManager.Listener<EMSCategories>() {

                                @Override
                                public void onSuccess(EMSCategories categories, String tag, int maxAge) {

                                    EMPApplication.getInstance().logTiming(callTime, TAG, "fetchChildCategories");
                                    RennozoLog.d("EMSCategoryManager", "fetchCategories", "server request onSuccess");
                                    EMSValue<EMSCategories> cacheValue = new EMSValue<EMSCategories>(tag, maxAge, categories);
                                    // The reply is stored only in the child-category slot, so
                                    // fetchCategories never reads it.
                                    storeManager.setChildCategories(parentCategoryId, shopId, cacheValue);
                                    final List<EMSCategory> categoryList = categories.getCategories();
                                    onCategoriesRetrieved(categoryList);
                                }

                                @Override
                                public void onNotModified() {

                                    if (categories != null) {

                                        // The cached value is re-stored with its old tag and
                                        // maxAge 0, as in fetchCategories.
                                        EMSValue<EMSCategories> cacheValue = new EMSValue<EMSCategories>(tag, 0, categories.getValue());
                                        storeManager.setChildCategories(parentCategoryId, shopId, cacheValue);
                                        final List<EMSCategory> categoryList = categories.getValue().getCategories();
                                        onCategoriesRetrieved(categoryList);
                                    } else {
                                        RennozoException e = errorManager.createException(EMSErrorType.Server.getCode());
                                        onException(e);
                                    }
                                }

                                @Override
                                public void onFailure(RennozoException e) {

                                    onException(e);
                                }
                            },
                            EMSCategories.class,
                            context);
                } else {

                    onCategoriesRetrieved(categories.getValue().getCategories());
                }
            }
        });
    }

    /**
     * A null id is answered at once with onSuccess(null), on the calling thread and without
     * executeOnMain.
     */
    public void category(final Long categoryId, final Listener<EMSCategory> categoryListener, final Object context) {

        if (categoryId == null) {
            categoryListener.onSuccess(null);
        } else {
            executeAsync(new Runnable() {

                private void onCategoryRetrieved(final EMSCategory category) {
                    executeOnMain(new Runnable() {

                        @Override
                        public void run() {
                            categoryListener.onSuccess(category);
                        }
                    });
                }

                private void onException(final RennozoException ex) {
                    executeOnMain(new Runnable() {

                        @Override
                        public void run() {
                            categoryListener.onFailure(ex);
                        }
                    });
                }

                @Override
                public void run() {
                    // The cached entry, expired or not, supplies both the early answer and the tag
                    // for the request.
                    final EMSValue<EMSCategory> category = storeManager.getCategory(categoryId);

                    // A cached value is delivered right away; the server is still asked for a fresh one
                    if (category != null && !category.isExpired()) {

                        onCategoryRetrieved(category.getValue());
                    }

                    // Because the request below always runs, a fresh cached value makes the
                    // listener's onSuccess fire twice: first with the cached category, then with
                    // the server's or the re-stored one.
                    final String tag = category == null ? null : category.getTag();
                    String uri = null;

                    // Example: categoryId 12 gives "categories?id=12".
                    uri = CATEGORIES_URI + "id=" + String.valueOf(categoryId);

                    final EMSDuration callTime = new EMSDuration();

                    httpManager.executeRequest(uri,
                            Method.GET,
                            tag,
                            new EMSHttpManager.Listener<EMSCategories>() {

                                @Override
                                public void onSuccess(EMSCategories categories, String tag, int maxAge) {

                                    EMPApplication.getInstance().logTiming(callTime, TAG, "category");

                                    // The server answers with a category list, and only the first
                                    // element is used. An empty list is reported as a Server
                                    // error.
                                    if (categories.getCategories().size() > 0) {

                                        EMSCategory categoryValue = categories.getCategories().get(0);
                                        EMSValue<EMSCategory> cacheValue = new EMSValue<EMSCategory>(tag, maxAge, categoryValue);
                                        storeManager.setCategory(categoryId, cacheValue);
                                        onCategoryRetrieved(categoryValue);
                                    } else {

                                        RennozoException e = errorManager.createException(EMSErrorType.Server.getCode());
                                        onException(e);
                                    }
                                }

                                @Override
                                public void onNotModified() {

                                    // category is the cached EMSValue read in run(), so an expired
                                    // cached value is also delivered on a not-modified reply.
                                    if (category != null) {

                                        EMSValue<EMSCategory> cacheValue = new EMSValue<EMSCategory>(tag, 0, category.getValue());
                                        storeManager.setCategory(categoryId, cacheValue);
                                        final EMSCategory returnedCategory = category.getValue();
                                        onCategoryRetrieved(returnedCategory);
                                    } else {
                                        RennozoException e = errorManager.createException(EMSErrorType.Server.getCode());
                                        onException(e);
                                    }
                                }

                                @Override
                                public void onFailure(RennozoException e) {

                                    onException(e);
                                }
                            },
                            EMSCategories.class,
                            context);
                }
            });
        }
    }

    /**
     * Callback pair used by every fetch method. In the asynchronous paths both methods are invoked
     * through executeOnMain.
     */
    public interface Listener<T> {

        public void onSuccess(T value);

        public void onFailure(RennozoException ex);
    }
}
