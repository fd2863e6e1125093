package com.valrofen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.ui.collections.EMPHomeActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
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
        EMPApplication app = EMPApplication.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        EMPHomeActivity home = (EMPHomeActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return EMPApplication.getInstance().isDataInitialized();
            }
        });
        return home;
    }

    /**
     * Where the app's settings point: the backend (R.string.ems_url less its path) and the web store.
     */
    public static String backend() {
        Uri api = Uri.parse(EMPApplication.getInstance().getString(R.string.ems_url));
        return api.getScheme() + "://" + api.getEncodedAuthority();
    }

    public static String web() {
        return EMPApplication.getInstance().getString(R.string.ems_bag_url);
    }

    /**
     * Waits until every request the app has sent is answered, follow-ups included, so that no late
     * answer (a preference read parsed after a save, say) lands after this returns.
     */
    public static void untilAnswered() throws Exception {
        Field field = EMSHttpManager.class.getDeclaredField("queue");
        field.setAccessible(true);
        final RequestQueue queue = (RequestQueue) field.get(EMPApplication.getInstance().getHttpManager());
        until(() -> {
            final int[] open = new int[1];
            queue.cancelAll(new RequestQueue.RequestFilter() {
                public boolean apply(Request<?> request) {
                    open[0]++;
                    return false;
                }
            });
            return open[0] == 0;
        });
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
