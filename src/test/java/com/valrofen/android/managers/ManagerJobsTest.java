/*
 * Drives the retail, store and category managers the way the app does, against the backend that
 * AppHost.install starts, and checks their caching and parsing rules. The Got helper records a
 * listener's result or error, and its await method runs the main looper through AppHost.until
 * until one of them arrives. The price, product and date checks run on plain objects without
 * installing.
 */
package com.valrofen.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rennozo.android.error.RennozoException;
import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.managers.login.EMSConfig;
import com.valrofen.android.managers.retail.EMSPrice;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSProductVariant;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.store.EMSStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The managers' cache rules, through the calls the app makes, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {

    /** What one listener was given. */
    static class Got<T> implements EMSRetailManager.Listener<T>, EMSCategoryManager.Listener<T> {
        /**
         * Whichever callback fires sets done, so a failure also ends the wait; value then stays
         * null, and the following getName throws instead of the wait timing out.
         */
        T value;
        RennozoException error;
        boolean done;

        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        public void onFailure(RennozoException ex) {
            error = ex;
            done = true;
        }

        Got<T> await() throws Exception {
            AppHost.until(() -> done);
            return this;
        }
    }

    @Test
    public void anExpiredShopIsAnsweredNotModifiedAndKeptAnotherHour() throws Exception {
        AppHost.install();
        EMPApplication app = EMPApplication.getInstance();
        EMSStoreManager store = app.getStoreManager();
        Got<EMSShop> first = new Got<EMSShop>();
        app.getRetailManager().shopDetail(102L, first, this);
        assertEquals("Harbor Supply", first.await().value.getName());

        EMSValue<EMSShop> cached = store.getShop(102L);
        // Rewrites the cached entry with expiration -1 but the same tag and value, so it counts as
        // expired and the next fetch has to go back to the backend; the test's name expects a
        // not-modified answer there.
        store.setShop(102L, new EMSValue<EMSShop>(-1, cached.getTag(), cached.getValue()));
        Got<EMSShop> again = new Got<EMSShop>();
        app.getRetailManager().shopDetail(102L, again, this);
        assertEquals("Harbor Supply", again.await().value.getName());

        // A fresh answer would be kept for its max-age of 300 s; not-modified keeps the old one an hour.
        Calendar later = Calendar.getInstance();
        // 1000 s lies between the 300 s max-age and one hour, so the check passes only if the hour
        // was applied: an expiry 300 s ahead fails and one 3600 s ahead passes.
        later.add(Calendar.SECOND, 1000);
        assertTrue(store.getShop(102L).getExpiration().after(later));
    }

    @Test
    public void missingPricesAreSkippedAndShownEmpty() {
        // An empty price string means no price, and it prints as empty both with and without the
        // currency symbol.
        EMSPrice none = new EMSPrice("");
        assertEquals("", none.toString());
        assertEquals("", none.toStringWithSymbol());

        EMSProductVariant placeholder = new EMSProductVariant();
        // A price of -1 marks a variant with no price, so the product's price has to come from the
        // other variant. It is compared with compareTo so that the scale of 12.50 does not matter.
        placeholder.setPrice("-1");
        EMSProductVariant priced = new EMSProductVariant();
        priced.setPrice("12.50");
        EMSProduct product = new EMSProduct();
        product.setVariants(Arrays.asList(placeholder, priced));
        assertEquals(0, new BigDecimal("12.50").compareTo(product.getPrice().getPrice()));

        // A fresh product has no variants, and a fresh shop does not accept returns.
        assertFalse(new EMSProduct().hasVariants());
        assertFalse(new EMSShop().isAcceptsReturns());
    }

    @Test
    public void aNoonTimestampIsReadAsNoonUtc() {
        // The trailing Z makes the timestamp UTC, so the parsed Date must equal that instant and
        // not local noon.
        assertEquals(Instant.parse("2026-06-01T12:30:00Z").toEpochMilli(),
                new EMSDate("2026-06-01T12:30:00.000Z").getDate().getTime());
    }

    @Test
    public void aSetConfigIsReadBackAndKeptAcrossAStart() throws Exception {
        AppHost.install();
        EMPApplication app = EMPApplication.getInstance();
        EMSConfig config = new EMSConfig();
        // The setter must keep the very same instance, and a store manager newly built on the same
        // app must still read a config back.
        app.getStoreManager().setConfig(config);
        assertSame(config, app.getStoreManager().getConfig());
        assertNotNull(new EMSStoreManager(app).getConfig());
    }

    @Test
    public void childCategoriesAreKeptPerShop() throws Exception {
        AppHost.install();
        EMSCategoryManager categories = EMPApplication.getInstance().getCategoryManager();
        Got<List<EMSCategory>> kettle = new Got<List<EMSCategory>>();
        // The same category id under two shop ids must give different children, so a cache keyed
        // on the category alone would return Kitchen twice and fail.
        categories.fetchChildCategories(3L, 103L, kettle, this);
        assertEquals("Kitchen", kettle.await().value.get(0).getName());
        Got<List<EMSCategory>> quiet = new Got<List<EMSCategory>>();
        categories.fetchChildCategories(3L, 104L, quiet, this);
        assertEquals("Decor", quiet.await().value.get(0).getName());
    }
}
