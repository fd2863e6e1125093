package com.valrofen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.valrofen.android.ui.collections.EMPHomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.BackendStandIn;

/**
 * What the app's host gives it here: the backend stand-in, a signed install, the launcher's
 * start, and a main looper idled until a condition holds.
 */
public final class AppHost {
    private static final long TIMEOUT_MS = 20000;

    private AppHost() {
    }

    /**
     * An installed app always carries its signing certificate; Robolectric's install has none.
     */
    public static void install() throws Exception {
        BackendStandIn.start();
        EMPApplication app = EMPApplication.getInstance();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x00})};
        // A device has its id; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d");
    }

    /**
     * Starts the manifest's launcher activity as the launcher does and waits until home has
     * loaded.
     */
    public static EMPHomeActivity launch() throws Exception {
        install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EMPHomeActivity home = Robolectric.buildActivity(EMPHomeActivity.class, launch).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return EMPApplication.getInstance().isDataInitialized();
            }
        });
        return home;
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting");
    }
}
