package com.valrofen.android.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.rennozo.android.error.RennozoException;
import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopSuggestion;
import com.valrofen.android.managers.retail.EMSShops;
import com.valrofen.android.managers.retail.EMSSort;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.BackendStandIn;

/**
 * Each manager job, through the app's own managers, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.start();
    }

    /** What one listener was given. */
    static class Got<T> implements EMSRetailManager.Listener<T>, EMSCategoryManager.Listener<T>, EMSHttpManager.Listener<T>,
            EMSHttpManager.PassListener<T> {
        T value;
        RennozoException error;
        VolleyError volleyError;
        boolean done;
        boolean notModified;

        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        public void onSuccess(T value, String tag, int maxAge) {
            onSuccess(value);
        }

        public void onNotModified() {
            notModified = true;
            done = true;
        }

        public void onFailure(RennozoException ex) {
            error = ex;
            done = true;
        }

        public void onFailure(Exception ex, VolleyError volleyError) {
            this.error = (RennozoException) ex;
            this.volleyError = volleyError;
            done = true;
        }

        Got<T> await() throws Exception {
            AppHost.until(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }

    private static EMPApplication app() {
        return EMPApplication.getInstance();
    }

    private static void signIn(String user, String password) throws Exception {
        Got<EMSLogin> login = new Got<EMSLogin>();
        app().getUserManager().postUserLogin(user, password, true, login);
        assertNull(login.await().error);
    }

    @Test
    public void categoriesAndTheirChildren() throws Exception {
        Got<List<EMSCategory>> roots = new Got<List<EMSCategory>>();
        app().getCategoryManager().fetchCategories(null, null, roots, this);
        assertEquals(3, roots.await().value.size());
        assertEquals("Women", roots.value.get(0).getName());

        Got<List<EMSCategory>> children = new Got<List<EMSCategory>>();
        app().getCategoryManager().fetchChildCategories(1L, null, children, this);
        assertEquals(2, children.await().value.size());
        assertEquals(Long.valueOf(1), children.value.get(0).getParentId());
    }

    @Test
    public void shopDetail() throws Exception {
        Got<EMSShop> shop = new Got<EMSShop>();
        app().getRetailManager().shopDetail(101L, shop, this);
        assertEquals("Linen and Loom", shop.await().value.getName());
        assertEquals(Long.valueOf(101), shop.value.getStoreId());
    }

    @Test
    public void productsOfACategoryTreeByLowestPrice() throws Exception {
        Got<List<EMSProduct>> products = new Got<List<EMSProduct>>();
        app().getRetailManager().products(1L, null, null, EMSSort.EMSSortLowest, 1, 20, products, this);
        List<Long> ids = new ArrayList<Long>();
        for (EMSProduct product : products.await().value) {
            ids.add(product.getProductId());
        }
        assertArrayEquals(new Long[]{1004L, 1001L, 1002L}, ids.toArray());

        Got<List<EMSProduct>> found = new Got<List<EMSProduct>>();
        app().getRetailManager().products(null, 103L, "copper sauce", EMSSort.EMSSortNone, 1, 20, found, this);
        assertEquals(1, found.await().value.size());
        assertEquals("Copper Saucepan", found.value.get(0).getName());
    }

    @Test
    public void shopSuggestions() throws Exception {
        Got<List<EMSShopSuggestion>> suggestions = new Got<List<EMSShopSuggestion>>();
        app().getRetailManager().suggest("cop", null, suggestions, this);
        assertEquals(1, suggestions.await().value.size());
        assertEquals("Copper Kettle", suggestions.value.get(0).getName());
        assertEquals(Long.valueOf(103), suggestions.value.get(0).getId());
    }

    @Test
    public void homeAndNamedCollections() throws Exception {
        Got<EMSCollection> home = new Got<EMSCollection>();
        app().getRetailManager().collections(null, null, home, this);
        assertNotNull(home.await().value.getHero());
        assertEquals("Linen and Loom", home.value.getMain().get(1).getStore().getName());

        Got<EMSCollection> named = new Got<EMSCollection>();
        app().getRetailManager().collections(null, "summer", named, this);
        assertEquals("Summer", named.await().value.getHero().getTitle());
    }

    @Test
    public void signInThenFavouritesAddListRemove() throws Exception {
        signIn("ada", "lovelace");
        assertNotNull(app().getStoreManager().getLogin());

        Got<EMSFavorites> added = new Got<EMSFavorites>();
        assertTrue(app().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT, 1001L, true, added));
        assertTrue(Arrays.asList(added.await().value.getProducts()).contains(1001L));

        Got<EMSFavorites> listed = new Got<EMSFavorites>();
        app().getFavoritesManager().fetchFavorites(listed);
        assertTrue(Arrays.asList(listed.await().value.getProducts()).contains(1001L));

        Got<EMSFavorites> removed = new Got<EMSFavorites>();
        app().getFavoritesManager().postFavorite(EMSFavoriteType.PRODUCT, 1001L, false, removed);
        assertFalse(Arrays.asList(removed.await().value.getProducts()).contains(1001L));
    }

    @Test
    public void addToBagThenBagCount() throws Exception {
        signIn("grace", "hopper");
        Got<Integer> before = new Got<Integer>();
        app().getRetailManager().getBagCount(before);
        int had = before.await().value == null ? 0 : before.value;

        Got<Void> added = new Got<Void>();
        app().getRetailManager().addToCart(1005L, 2, null, null, added);
        assertNull(added.await().error);

        Got<Integer> count = new Got<Integer>();
        app().getRetailManager().getBagCount(count);
        assertEquals(Integer.valueOf(had + 2), count.await().value);
    }

    @Test
    public void registrationRefusesATakenNameAndTakesANewOne() throws Exception {
        Got<String> taken = new Got<String>();
        app().getUserManager().postUserReg(app(), "someone@example.com", "ada", "secret", taken);
        assertEquals(400, taken.await().volleyError.networkResponse.statusCode);
        assertEquals("Registration failed", taken.error.getTitle());

        Got<String> registered = new Got<String>();
        app().getUserManager().postUserReg(app(), "new@example.com", "newcomer", "secret", registered);
        assertNull(registered.await().error);
        signIn("newcomer", "secret");
    }

    @Test
    public void aWrongPasswordLeavesNoLoginAndShowsTheServersError() throws Exception {
        Got<EMSLogin> login = new Got<EMSLogin>();
        app().getUserManager().authenticate("ada", "wrong", login);
        assertEquals("The username or password is not right.", login.await().error.getMessage());
        assertNull(app().getStoreManager().getLogin());
    }

    @Test
    public void aKnownTagIsAnsweredNotModified() throws Exception {
        final String[] etag = new String[1];
        Got<EMSShops> first = new Got<EMSShops>() {
            @Override
            public void onSuccess(EMSShops value, String tag, int maxAge) {
                etag[0] = tag;
                assertEquals(300, maxAge);
                super.onSuccess(value, tag, maxAge);
            }
        };
        app().getHttpManager().executeRequest("stores?id=102", 0, null, first, EMSShops.class, this);
        assertNotNull(first.await().value);

        Got<EMSShops> again = new Got<EMSShops>();
        app().getHttpManager().executeRequest("stores?id=102", 0, etag[0], again, EMSShops.class, this);
        assertTrue(again.await().notModified);
    }
}
