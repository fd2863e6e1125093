package com.valrofen.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennozo.android.error.RennozoException;
import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.store.EMSStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The managers' cache rules, through the calls the app makes, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {

    /** What one listener was given. */
    static class Got<T> implements EMSRetailManager.Listener<T> {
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
        store.setShop(102L, new EMSValue<EMSShop>(0, cached.getTag(), cached.getValue()));
        Got<EMSShop> again = new Got<EMSShop>();
        app.getRetailManager().shopDetail(102L, again, this);
        assertEquals("Harbor Supply", again.await().value.getName());

        // A fresh answer would be kept for its max-age of 300 s; not-modified keeps the old one an hour.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.SECOND, 1000);
        assertTrue(store.getShop(102L).getExpiration().after(later));
    }
}
