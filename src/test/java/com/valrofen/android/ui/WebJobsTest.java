package com.valrofen.android.ui;

import static com.valrofen.android.ui.HomeJobsTest.findText;
import static com.valrofen.android.ui.HomeJobsTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.rennozo.android.log.RennozoLog;
import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.events.SignOutEvent;
import com.valrofen.android.ui.cart.EMSCartActivity;
import com.valrofen.android.ui.logviewer.EMSLogViewerActivity;
import com.valrofen.android.ui.settings.EMSSettingsActivity;
import com.valrofen.android.ui.settings.EMSSettingsLegalActivity;
import com.valrofen.android.ui.web.EMSWebActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.Set;

/**
 * The bag, settings, legal and web pages, the log viewer and the trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    /**
     * The last hit that the Google Analytics tracker sent with this text.
     */
    public static String lastTracked(String text) {
        // Every log item under the tag is scanned, and each match replaces the one before. If
        // "Cart: Checkout" was sent twice, the later hit is returned; null means no hit held the
        // text.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains(text)) {
                found = item.msg;
            }
        }
        return found;
    }

    @Test
    public void theBagSignedOutAsksToSignInAndItsNegativeCloses() throws Exception {
        AppHost.install();
        EMSCartActivity bag = Robolectric.buildActivity(EMSCartActivity.class).setup().get();
        // The dialog fragment is looked up by its "dialog" tag only once it exists.
        // android.R.id.button2 is the dialog's negative button, and clicking it must lead the bag
        // to finish.
        AppHost.until(() -> bag.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ((DialogFragment) bag.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(android.R.id.button2).performClick();
        AppHost.until(() -> bag.isFinishing());
    }

    @Test
    public void theBagChecksTheUserTracksCheckoutAndClosesOnTheContinuePage() throws Exception {
        // The user is signed in and the store manager holds the same name and password before the
        // bag is built, unlike the signed-out test above.
        HomeJobsTest.signIn("grace", "hopper");
        EMPApplication.getInstance().getStoreManager().setUsername("grace");
        EMPApplication.getInstance().getStoreManager().setPassword("hopper");
        EMSCartActivity bag = Robolectric.buildActivity(EMSCartActivity.class).setup().get();
        ViewGroup content = (ViewGroup) bag.findViewById(R.id.base_container);
        // The test waits until the web view and its client are both in place, then calls the
        // client directly to stand in for the page navigating.
        AppHost.until(() -> content.getChildAt(0) instanceof WebView && shadowOf((WebView) content.getChildAt(0)).getWebViewClient() != null);
        WebView web = (WebView) content.getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, AppHost.web() + "/checkout/start");
        assertTrue(lastTracked("Cart: Checkout") != null);
        // The order id in the query, 77, must appear in the purchase hit. If no purchase hit was
        // logged, lastTracked returns null and the contains call fails the test.
        client.shouldOverrideUrlLoading(web, AppHost.web() + "/Receipt?orderId=77");
        assertTrue(lastTracked("Cart: Purchase").contains("77"));
        // The continue page comes from the client config, which every screen fetches at start.
        AppHost.until(() -> EMPApplication.getInstance().getStoreManager().getConfig() != null);
        client.shouldOverrideUrlLoading(web, AppHost.web() + "/continue");
        assertTrue(bag.isFinishing());
    }

    @Test
    public void settingsShowTheVersionAndOpenTheirPages() throws Exception {
        AppHost.install();
        EMSSettingsActivity settings = Robolectric.buildActivity(EMSSettingsActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.settingsVersion)).getText().toString());
        settings.findViewById(R.id.settingsSupport).performClick();
        Intent support = nextStarted(settings);
        assertEquals(EMSWebActivity.class.getName(), support.getComponent().getClassName());
        assertTrue(support.getStringExtra("url").endsWith("?mhead=1"));
        settings.findViewById(R.id.settingsLegal).performClick();
        assertEquals(EMSSettingsLegalActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void eachLegalRowOpensItsPage() throws Exception {
        AppHost.install();
        EMSSettingsLegalActivity legal = Robolectric.buildActivity(EMSSettingsLegalActivity.class).setup().get();
        int[] rows = {R.id.legalPrivacy, R.id.legalMerchantAgreement, R.id.legalBilling, R.id.legalContentLicenses,
                R.id.legalCopyright, R.id.legalDisputes, R.id.legalAppPolicy};
        // The urls go into a set, so two rows opening the same page would leave fewer than seven
        // entries and fail the check against rows.length, which is 7.
        Set<String> pages = new HashSet<String>();
        for (int row : rows) {
            legal.findViewById(row).performClick();
            pages.add(nextStarted(legal).getStringExtra("url"));
        }
        assertEquals(rows.length, pages.size());
    }

    @Test
    public void aWebPageLoadsAndAnAuthorizedOneClosesOnSignOut() throws Exception {
        AppHost.install();
        EMSWebActivity page = Robolectric.buildActivity(EMSWebActivity.class,
                EMSWebActivity.getIntent(EMPApplication.getInstance(), AppHost.web() + "/terms?mhead=1", true)).setup().get();
        // The web view is the first child of the first child of base_container.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.base_container)).getChildAt(0)).getChildAt(0);
        assertEquals(AppHost.web() + "/terms?mhead=1", shadowOf(web).getLastLoadedUrl());
        // The assert follows the post at once, so the page must already be finishing once the post
        // returns.
        EventBus.getDefault().post(new SignOutEvent());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theLogViewerShowsTheKeptLines() throws Exception {
        AppHost.install();
        RennozoLog.d("WebJobsTest", "theLogViewerShowsTheKeptLines", "a line to show");
        EMSLogViewerActivity viewer = Robolectric.buildActivity(EMSLogViewerActivity.class).setup().get();
        ListView lines = (ListView) viewer.findViewById(R.id.logList);
        // The viewer is expected to show the line as level letter, tag, method and message, which
        // is how the d() call above must appear.
        AppHost.until(() -> findText(lines, "D/WebJobsTest theLogViewerShowsTheKeptLines: a line to show") != null);
    }

    @Test
    public void aListedEventReachesAdXAndAdobeAnUnlistedOneOnlyAdobe() throws Exception {
        AppHost.install();
        EMPApplication.getInstance().getTracker().logEvent(EMPApplication.getInstance(), "App: Launched");
        // Adobe keeps its queue in the app's files once the first event has given it its context.
        long queued = Analytics.getQueueSize();
        EMPApplication.getInstance().getTracker().logEvent(EMPApplication.getInstance(), "Search: Opened");
        boolean listed = false;
        boolean unlisted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdXConnect")) {
            listed |= item.msg.contains("App%3A+Launched");
            unlisted |= item.msg.contains("Search%3A+Opened");
        }
        assertTrue(listed);
        assertFalse(unlisted);
        // The queue size read after the first event must grow once the second, unlisted event has
        // reached Adobe.
        AppHost.until(() -> Analytics.getQueueSize() > queued);
    }
}
