package com.valrofen.android.ui;

import static org.junit.Assert.assertTrue;

import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.ui.collections.EMPHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test
    public void startLoadsHome() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        assertTrue(EMPApplication.getInstance().isDataInitialized());
    }
}
