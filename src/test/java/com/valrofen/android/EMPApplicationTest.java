package com.valrofen.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rennozo.android.log.RennozoLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EMPApplicationTest {

    @Test
    public void startsFromTheManifestAndRegistersWithSailthru() {
        EMPApplication application = (EMPApplication) RuntimeEnvironment.getApplication();

        assertNotNull(EMPApplication.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(application.getSailthruInstance());

        application.registerSailthru();
        boolean reported = false;
        for (String line : RennozoLog.getLines()) {
            reported |= line.contains("SailThru: RegistrationUsingSDKMode Success") && line.contains("Anonymous");
        }
        assertTrue("the anonymous registration reaches the trackers", reported);
    }
}
