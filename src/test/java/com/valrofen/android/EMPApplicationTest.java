/*
 * Checks that the application the runner builds from the manifest has initialised the image
 * loader. It also checks that registering with the tracking service leads WebJobsTest.lastTracked
 * to report a success message that mentions an anonymous registration.
 */
package com.valrofen.android;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrofen.android.ui.WebJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EMPApplicationTest {

    @Test
    public void startsFromTheManifestAndRegistersWithSailthru() {
        EMPApplication application = (EMPApplication) RuntimeEnvironment.getApplication();

        assertTrue(ImageLoader.getInstance().isInited());

        application.registerSailthru();
        String reported = WebJobsTest.lastTracked("SailThru: RegistrationUsingSDKMode Success");
        assertTrue("the anonymous registration reaches the trackers", reported != null && reported.contains("Anonymous"));
    }
}
