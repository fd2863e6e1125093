package com.valrofen.android;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EMPApplicationTest {

    @Test
    public void startsFromTheManifestAndRegistersWithSailthru() {
        EMPApplication application = (EMPApplication) RuntimeEnvironment.getApplication();

        assertTrue(ImageLoader.getInstance().isInited());

        application.registerSailthru();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            reported |= item.msg.contains("SailThru: RegistrationUsingSDKMode Success") && item.msg.contains("Anonymous");
        }
        assertTrue("the anonymous registration reaches the trackers", reported);
    }
}
