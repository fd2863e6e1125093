/*
 * Exercises the home screen end to end under Robolectric: each test starts the app through
 * AppHost, waits with AppHost.until for loads and callbacks to settle, then taps views and checks
 * either the intent the screen starts or state held by the app's managers. The static helpers find
 * a view by its text, climb to the view that handles its clicks, sign in through the user manager,
 * and scroll every pager page until a target is laid out; ProductJobsTest reuses several of them.
 * Signing in and stored preferences outlive a screen, so the landing-shop test clears its
 * preference in a finally block before later launches.
 */
package com.valrofen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.events.UpdateBagCountEvent;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.collections.EMSCollectionItem;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.login.EMSUserPreference;
import com.valrofen.android.managers.login.EMSUserPreferences;
import com.valrofen.android.managers.login.EMSUserSettings;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.ui.category.EMPCategoryActivity;
import com.valrofen.android.ui.collections.CollectionsActivity;
import com.valrofen.android.ui.collections.EMPCollectionHelper;
import com.valrofen.android.ui.collections.EMPCollectionItemAdapter;
import com.valrofen.android.ui.collections.EMPListItemBase;
import com.valrofen.android.ui.collections.EMPHomeActivity;
import com.valrofen.android.ui.collections.EMSCollectionFragment;
import com.valrofen.android.ui.logviewer.EMSLogViewerActivity;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.ui.settings.EMSSettingsActivity;
import com.valrofen.android.ui.shop.EMSShopActivity;
import com.valrofen.android.ui.web.EMSWebActivity;
import com.valrofen.android.ui.widgets.EMSImageSplitter;
import com.valrofen.android.ui.widgets.EMSListView;
import com.rennozo.android.error.RennozoException;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The home jobs, from the launcher's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose trimmed text equals the target exactly, so " Wrap Dress " matches "Wrap
     * Dress" but "Wrap Dress Red" does not; null when nothing in the tree matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Climbs from the view through its parents, starting with the view itself, and returns the
     * first one with a click listener; callers pass a label that sits inside a tappable cell.
     */
    static View clickableAncestor(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Installs AppHost first so the application and its user manager exist, then posts the login
     * and blocks until the success callback flips the flag; a failure answer fails the test
     * through an AssertionError, and a not-modified answer leaves the flag unset so the wait
     * continues.
     */
    static void signIn(String user, String password) throws Exception {
        AppHost.install();
        // A one-element array lets the anonymous listener write a result that the enclosing method
        // can still read, since captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        EMPApplication.getInstance().getUserManager().postUserLogin(user, password, true, new EMSHttpManager.Listener<EMSLogin>() {
            public void onSuccess(EMSLogin result, String tag, int maxAge) {
                done[0] = true;
            }

            public void onNotModified() {
            }

            public void onFailure(RennozoException ex) {
                throw new AssertionError(ex.getMessage());
            }
        });
        until(done);
    }

    /**
     * Wraps a flag in a Callable for AppHost.until; the array slot is read on every poll, so a
     * write made later by a callback is seen.
     */
    static void until(final boolean[] flag) throws Exception {
        AppHost.until(new Callable<Boolean>() {
            public Boolean call() {
                return flag[0];
            }
        });
    }

    /**
     * Robolectric removes the intent it returns from the queue, so successive calls yield
     * successive starts and null once nothing more was started.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Scrolls every page's list down a row at a time until the view (by id, or by the link it
     * opens) is laid out.
     */
    static View scrollTo(EMPHomeActivity home, Object idOrLink) throws Exception {
        // An Integer is looked up as a view id and anything else as a view tag, which is how
        // banners are found by the link they open.
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.collections_pager);
        View[] found = new View[1];
        AppHost.until(() -> {
            found[0] = idOrLink instanceof Integer ? pager.findViewById((Integer) idOrLink) : pager.findViewWithTag(idOrLink);
            // Runs only while nothing is found; each pass moves every page's list down one row,
            // and the min keeps the target at the last row, e.g. first visible 4 of 5 rows stays
            // at 4.
            for (int i = 0; found[0] == null && i < pager.getChildCount(); i++) {
                ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.collectionScrollView);
                // Pages without the collection list are skipped.
                if (list != null) {
                    list.setSelection(Math.min(list.getFirstVisiblePosition() + 1, list.getCount() - 1));
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void startShowsHomeOnceLoaded() throws Exception {
        // AppHost.launch returns the home screen once loaded, so the splash must already be gone
        // and the first collection titled "New this week" shown.
        EMPHomeActivity home = AppHost.launch();
        assertEquals(View.GONE, home.findViewById(R.id.base_splash).getVisibility());
        assertEquals("Search VALROFEN", ((TextView) home.findViewById(R.id.searchBar)).getText().toString());
        assertNotNull("the home collection shows", findText(home.findViewById(R.id.collections_pager), "New this week"));
        // Start-up must both send the device id and fetch the config value before home is usable.
        assertTrue("the device id was sent once", EMPApplication.getInstance().getStoreManager().isUniqueDeviceIdSent());
        assertNotNull("the config was fetched", EMPApplication.getInstance().getStoreManager().getConfigValue());
    }

    /**
     * Scrolls the list by dy as a finger would: a device's next frame tells the window's scroll
     * listeners.
     */
    static void scroll(ListView list, int dy) throws Exception {
        // Moves the list's content, then calls the hidden ViewTreeObserver.dispatchOnScrollChanged
        // by reflection so that scroll-changed listeners run, since the test has no frame loop to
        // do it.
        list.scrollListBy(dy);
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(list.getViewTreeObserver());
    }

    @Test
    public void onTheFirstStartScrollingBackUpClosesThePov() throws Exception {
        // A first start: no POV has been measured in this process yet.
        for (String sizer : new String[]{"povTopSizer", "povBottomSizer"}) {
            // Both sizer fields are static, so they are cleared with a null target object, forcing
            // the POV to be measured again as on a first start.
            Field field = EMSViewManager.class.getDeclaredField(sizer);
            field.setAccessible(true);
            field.set(null, null);
        }
        EMPHomeActivity home = AppHost.launch();
        EMSListView start = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EMSCollectionFragment) {
                EMSCollectionFragment page = (EMSCollectionFragment) fragment;
                // Every page made at the start measures its POV rows; home's scroll handling needs them.
                AppHost.until(() -> page.getPositionHeight(0) > 0 && page.getPositionHeight(1) > 0);
                // Only the main category page's list is scrolled; the other pages are still waited
                // on so their row heights exist.
                if (page.getFragmentCategoryId() == EMPHomeActivity.CATEGORY_11MAIN_ID) {
                    start = (EMSListView) page.getView().findViewById(R.id.collectionScrollView);
                }
            }
        }
        // A 40-pixel downward scroll must open the POV and re-enable the list's events before the
        // upward scroll is checked.
        scroll(start, 40);
        // start is reassigned in the loop above, so the lambda needs this effectively final copy.
        EMSListView list = start;
        AppHost.until(() -> EMPApplication.getInstance().getViewManager().isPovOpen() && list.isEventsEnabled());
        scroll(start, 0);
        // A 20-pixel scroll back up after the POV opened must close it again.
        scroll(start, -20);
        AppHost.until(() -> !EMPApplication.getInstance().getViewManager().isPovOpen());
    }

    @Test
    public void swipingShowsTheNextCategory() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        ViewPager pager = (ViewPager) home.findViewById(R.id.collections_pager);
        ViewPager titles = (ViewPager) home.findViewById(R.id.collectionsTitlePager);
        // Moving the content pager one page on must make the title pager follow; titles are tagged
        // with their page index, so the second category title is read by that tag.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppHost.until(() -> titles.getCurrentItem() == pager.getCurrentItem());
        assertEquals("WOMEN", ((TextView) titles.findViewWithTag(titles.getCurrentItem())).getText().toString());
    }

    @Test
    public void featuredShopAndCategoryStripsOpenTheirScreens() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        TwoWayView featured = (TwoWayView) home.findViewById(R.id.collectionsSupplementalList);
        // The featured shops come with the page's supplemental load, which may answer after the start.
        AppHost.until(() -> featured.getOnItemClickListener() != null && featured.getChildCount() > 1);
        // Position 1 is expected to be the shop with storeId 102, opened sorted by most recent.
        featured.performItemClick(featured.getChildAt(1), 1, featured.getItemIdAtPosition(1));
        Intent shop = nextStarted(home);
        assertEquals(Uri.parse("em://store?storeId=102&sortOnly=1&sort=recent"), shop.getData());

        // The categories button shows the subcategory panel on the same screen and starts nothing.
        home.findViewById(R.id.categoriesBtnView).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.collectionSubcategories).getVisibility());
    }

    @Test
    public void tappingACollectionItemOpensItsLink() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        // The product's label is not itself clickable, so the tap goes to the cell that holds it;
        // the started intent must be an ACTION_VIEW on the product's link.
        clickableAncestor(findText(home.findViewById(R.id.collections_pager), "Wrap Dress")).performClick();
        Intent product = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, product.getAction());
        assertEquals("em://product?productId=1002&sort=recent", product.getDataString());
    }

    @Test
    public void aStoryVideoWithoutTheYouTubeAppExplains() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        // Scrolls until a story's play overlay is laid out, because it sits below the first rows.
        View play = scrollTo(home, R.id.playerOverlay);
        play.performClick();
        // Without the video app the tap shows a dialog tagged "dialog" and starts nothing.
        AppHost.until(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertNull(nextStarted(home));

        // Registers the video app's package and a launcher activity for it in Robolectric's
        // package manager, so the app sees it as installed when play is tapped again.
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(home.getPackageManager()).installPackage(youTube);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(youTube.packageName);
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.packageName = youTube.packageName;
        resolved.activityInfo.name = "Player";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(launcher, resolved);
        play.performClick();
        AppHost.until(() -> true);
        // The second tap must start a view intent on the video app's own scheme for the story's
        // video.
        assertEquals("vnd.youtube:stand-in-video", nextStarted(home).getDataString());
    }

    @Test
    public void favouritingAProductAsksToSignInThenFavourites() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        View cell = clickableAncestor(findText(home.findViewById(R.id.collections_pager), "Wrap Dress"));
        // Signed out, the favourite tap shows the sign-in dialog instead of favouriting.
        cell.findViewById(R.id.favoriteHitArea).performClick();
        AppHost.until(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        signIn("grace", "hopper");
        // After signing in, the same cell's tap must put product 1002 into the favourites held by
        // the store manager; favourites stay null until loaded, hence the null check.
        cell.findViewById(R.id.favoriteHitArea).performClick();
        AppHost.until(() -> {
            EMSFavorites favorites = EMPApplication.getInstance().getStoreManager().getFavorites();
            return favorites != null && Arrays.asList(favorites.getProducts()).contains(1002L);
        });
    }

    @Test
    public void aBannerOnHomeOpensANamedCollection() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        // Banners are found by tag, which is the link they open.
        scrollTo(home, "em://collection?name=summer").performClick();
        Intent link = nextStarted(home);
        // The link is resolved against the manifest, so it must map to CollectionsActivity, which
        // is then started with that very intent to show the named collection.
        assertEquals(CollectionsActivity.class.getName(), home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        CollectionsActivity page = Robolectric.buildActivity(CollectionsActivity.class, link).setup().get();
        AppHost.until(() -> findText(page.findViewById(R.id.collectionListView), "Striped Linen Shirt") != null);
    }

    @Test
    public void theDrawerMenuOpensEachScreen() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        // Each pair is a drawer entry's id and the activity its tap must start.
        Object[][] entries = {{R.id.text_categories, EMPCategoryActivity.class}, {R.id.text_settings, EMSSettingsActivity.class},
                {R.id.text_view_log, EMSLogViewerActivity.class}, {R.id.text_login, EMPLoginActivity.class}};
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            // nextStarted removes each intent, so every entry's check sees only its own start.
            assertEquals(((Class<?>) entry[1]).getName(), nextStarted(home).getComponent().getClassName());
        }
    }

    @Test
    public void anAdminFlushesTheCachesAndHomeRestarts() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        // This account is expected to be an admin, which makes the flush-cache entry appear.
        signIn("ada", "lovelace");
        // Re-runs the menu fragment's resume so it reads the user who just signed in.
        home.getMenuFragment().onResume();
        AppHost.until(() -> home.findViewById(R.id.text_flush_cache).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.text_flush_cache).performClick();
        Intent restart = nextStarted(home);
        assertEquals(EMPHomeActivity.class.getName(), restart.getComponent().getClassName());
        // The default of true makes a missing extra fail the check, so the restart must say
        // explicitly not to restore state.
        assertFalse(restart.getBooleanExtra("restore_state", true));
        // Home must finish itself after starting the fresh copy.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aReferralPageOverHomeOpensTheConfiguredSellerLink() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        // Builds the referral web page over home from a URL on the web host; the page must start
        // the sell link, read here through home's queue.
        Robolectric.buildActivity(EMSWebActivity.class, EMSWebActivity.getIntent(home, AppHost.web() + "/referral", false, true)).setup();
        assertEquals(AppHost.web() + "/sell", nextStarted(home).getDataString());
    }

    /**
     * Saves the user's shops preference through the app, then reads it back once the reads that
     * signing in started are over.
     */
    static void storePreference(String userId, EMSUserSettings settings) throws Exception {
        // Builds the mobile "shops" preference holding the given settings for the given user id.
        EMSUserPreference preference = new EMSUserPreference();
        preference.setScope("mobile");
        preference.setName("shops");
        preference.setUser_Id(userId);
        preference.setValue(settings);
        // One counter serves both calls: the save's answer makes it 1 and the read's answer 2.
        final int[] answers = new int[1];
        // A preference read still out (from signing in, or a save's own read) would overwrite
        // what this stores when it answers later.
        AppHost.untilAnswered();
        EMSHttpManager.Listener<EMSUserPreferences> listener = new EMSHttpManager.Listener<EMSUserPreferences>() {
            public void onSuccess(EMSUserPreferences result, String tag, int maxAge) {
                answers[0]++;
            }

            public void onNotModified() {
            }

            public void onFailure(RennozoException ex) {
                throw new AssertionError(ex.getMessage());
            }
        };
        // Save first, then read back, each awaited by its count, so the read returns what was just
        // saved.
        EMPApplication.getInstance().getUserManager().saveUserPreference(preference, listener);
        AppHost.until(() -> answers[0] == 1);
        EMPApplication.getInstance().getUserManager().getUserPreference(userId, listener);
        AppHost.until(() -> answers[0] == 2);
        // Waits again so any read started by the save has answered before the caller continues.
        AppHost.untilAnswered();
    }

    @Test
    public void aLandingShopOpensAtStart() throws Exception {
        // Signs in before storing, so the save and read act for a signed-in user.
        signIn("grace", "hopper");
        EMSUserSettings settings = new EMSUserSettings();
        settings.setLandingShopValue(103L, "Copper Kettle");
        storePreference("u-2", settings);
        // Checks the shop id was stored before launching, so a failure here points at storage
        // rather than at the start-up.
        assertEquals(103L, EMSUserPreferences.getInstance().getLandingShopId(EMPApplication.getInstance()));
        try {
            // Home must start the landing shop at once, with the shop passed as the serialized
            // "store" extra.
            EMPHomeActivity home = AppHost.launch();
            Intent shop = nextStarted(home);
            assertEquals(EMSShopActivity.class.getName(), shop.getComponent().getClassName());
            assertEquals(Long.valueOf(103), ((EMSShop) shop.getSerializableExtra("store")).getStoreId());
        } finally {
            // The preferences outlive the screens, so the other starts get no landing shop.
            settings.setLandingShopValue(null, null);
            storePreference("u-2", settings);
        }
    }

    @Test
    public void theHomeButtonGoesBackToTheFirstPage() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        ViewPager pager = (ViewPager) home.findViewById(R.id.collections_pager);
        int first = pager.getCurrentItem();
        // Jumps two pages forward and waits for the pager to settle there before the button is
        // tapped.
        pager.setCurrentItem(first + 2);
        AppHost.until(() -> pager.getCurrentItem() == first + 2);
        home.findViewById(R.id.base_home_button).performClick();
        AppHost.until(() -> pager.getCurrentItem() == first);
    }

    @Test
    public void theBagBadgeFollowsTheBag() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        signIn("grace", "hopper");
        final int[] had = new int[1];
        final boolean[] added = new boolean[1];
        EMSRetailManager retail = EMPApplication.getInstance().getRetailManager();
        // Reads the bag count first and adds only in its callback, so the base count excludes this
        // addition; a null count counts as 0.
        retail.getBagCount(new EMSRetailManager.Listener<Integer>() {
            public void onSuccess(Integer count) {
                had[0] = count == null ? 0 : count;
                // Adds three of product 1008, so a bag that held 2 should end showing "5".
                retail.addToCart(1008L, 3, null, null, new EMSRetailManager.Listener<Void>() {
                    public void onSuccess(Void result) {
                        added[0] = true;
                    }

                    public void onFailure(RennozoException ex) {
                        throw new AssertionError(ex.getMessage());
                    }
                });
            }

            public void onFailure(RennozoException ex) {
                throw new AssertionError(ex.getMessage());
            }
        });
        until(added);
        // Posting UpdateBagCountEvent on the default EventBus makes home refresh its badge.
        EventBus.getDefault().post(new UpdateBagCountEvent());
        TextView badge = (TextView) home.findViewById(R.id.base_bag_count);
        AppHost.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(String.valueOf(had[0] + 3)));
    }

    /**
     * Builds a collection item of the given type and link with a banner image on the backend.
     */
    static EMSCollectionItem item(String type, String url) {
        EMSCollectionItem item = new EMSCollectionItem();
        item.setType(type);
        item.setUrl(url);
        item.setImage(AppHost.backend() + "/img/banner.png");
        return item;
    }

    /**
     * Builds a product item named "Product <id>" that links to that product's page.
     */
    static EMSCollectionItem product(long id) {
        EMSProduct product = new EMSProduct();
        product.setProductId(id);
        product.setName("Product " + id);
        EMSCollectionItem item = item("product", "em://product?productId=" + id);
        item.setProduct(product);
        return item;
    }

    @Test
    public void recycledCollectionRowsForgetTheEarlierItem() throws Exception {
        EMPHomeActivity home = AppHost.launch();
        EMSCollectionItem header = item("textHeader", null);
        header.setText("Summer");
        EMSCollectionItem story = item("story", "em://collection?name=summer");
        story.setVideo("https://video.example/watch?v=XYZ");
        EMSCollectionItem shop = item("store", "em://store?storeId=101");
        EMSCollection collection = new EMSCollection();
        // Rows: two categories, one category without a link, an empty header, a header, a story
        // with a video, one without, two products, one product, and a shop whose null neighbour
        // is skipped.
        collection.setMain(Arrays.asList(item("category", "em://category?id=1"), item("category", "em://category?id=2"),
                item("category", null), item("textHeader", null), header, story, item("story", null),
                product(1001), product(1002), product(1003), shop, null));
        // The twelve entries collapse to nine rows: the two linked categories share a row, as do
        // two of the products, and the null entry is dropped.
        List<EMPListItemBase> rows = EMPCollectionHelper.createListCollection(collection);
        assertEquals(9, rows.size());
        EMPCollectionItemAdapter adapter = new EMPCollectionItemAdapter(home, rows, new ArrayList<Integer>());
        FrameLayout parent = new FrameLayout(home);

        // Row 0 (two categories) is recycled as row 1 (one unlinked category): the second slot
        // must hide and the first must drop the old click listener.
        ViewGroup categories = (ViewGroup) ((ViewGroup) adapter.getView(1, adapter.getView(0, null, parent), parent)).getChildAt(0);
        assertEquals(View.INVISIBLE, categories.getChildAt(1).getVisibility());
        assertFalse(categories.getChildAt(0).hasOnClickListeners());

        // Recycles the empty header's view as the titled header.
        adapter.getView(3, adapter.getView(2, null, parent), parent);

        // Recycles the story with a video as the story without one, whose play overlay must lose
        // its click listener.
        View stories = adapter.getView(5, adapter.getView(4, null, parent), parent);
        assertFalse(stories.findViewById(R.id.playerOverlay).hasOnClickListeners());

        // Recycles the two-product row as the one-product row, whose second cell must hide.
        ViewGroup products = (ViewGroup) ((ViewGroup) adapter.getView(7, adapter.getView(6, null, parent), parent)).getChildAt(0);
        assertEquals(View.INVISIBLE, products.getChildAt(1).getVisibility());
        // Stops the adapter's load timer once the checks are done.
        adapter.getLoadTimer().cancel();
    }

    @Test
    public void theSplitterToldAtCreationSplitsAfterAFailedDownload() throws Exception {
        AppHost.install();
        final boolean[] split = new boolean[1];
        EMSImageSplitter splitter = new EMSImageSplitter(EMPApplication.getInstance(), new EMSImageSplitter.BitmapSplitListener() {
            public void onBitmapSplit(android.graphics.Bitmap top, android.graphics.Bitmap bottom) {
                split[0] = top != null;
            }
        });
        // The first load fails because the image does not exist on the backend.
        splitter.loadImage(AppHost.backend() + "/img/missing.png", 0);
        // Each poll loads a real image again and succeeds once the listener given at construction
        // receives a non-null top half.
        AppHost.until(() -> {
            splitter.loadImage(AppHost.backend() + "/img/pov-women.png", 0);
            return split[0];
        });
    }
}
