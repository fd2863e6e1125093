/*
 * Robolectric tests cover the category tree, shop pages, the refine drawer, shop sharing, shop
 * favourites and campaign links, opening activities by deep link or intent and clicking through
 * their views. Shared helpers locate views after they are made (shown), read visible product
 * labels in tree order (productLabels), and click drawer rows as a list item tap (sortRow,
 * clickRow). SearchJobsTest reuses shown, productLabels and installShareApps. Each test installs
 * AppHost before building an activity, then after each click passes the expected screen state to
 * AppHost.until. The share and campaign tests also register fake share apps with the package
 * manager shadow or write user preferences before the step that reads them.
 */
package com.valrofen.android.ui;

import static com.valrofen.android.ui.HomeJobsTest.findText;
import static com.valrofen.android.ui.HomeJobsTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.login.EMSUserPreference;
import com.valrofen.android.managers.login.EMSUserPreferences;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopWithProducts;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.ui.category.EMPCategoryActivity;
import com.valrofen.android.ui.search.EMPBaseSearchActivity;
import com.valrofen.android.ui.search.EMSSearchShopsFragment;
import com.valrofen.android.ui.shop.EMSShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Categories, shops and the refine drawer against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    /**
     * The link is parsed into a VIEW intent, so the shop reads storeId and options such as
     * sortOnly and sort from its query.
     */
    static EMSShopActivity openShop(String link) throws Exception {
        AppHost.install();
        return Robolectric.buildActivity(EMSShopActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void theCategoryTreeDrillsDownGoesBackAndOpensResults() throws Exception {
        AppHost.install();
        // Built without an intent, the tree starts at the top level.
        EMPCategoryActivity tree = Robolectric.buildActivity(EMPCategoryActivity.class).setup().get();
        final ViewGroup rows = (ViewGroup) tree.findViewById(R.id.categoryViewCategoryLayout);
        AppHost.until(() -> findText(rows, "Women") != null);

        HomeJobsTest.clickableAncestor(findText(rows, "Women")).performClick();
        // Drilling into Women replaces the list: its child Dresses shows and the top-level Men is
        // gone.
        AppHost.until(() -> findText(rows, "Dresses") != null && findText(rows, "Men") == null);

        tree.findViewById(R.id.categoryBackFrame).performClick();
        AppHost.until(() -> findText(rows, "Men") != null);

        HomeJobsTest.clickableAncestor(findText(rows, "Home")).performClick();
        AppHost.until(() -> findText(rows, "Kitchen") != null);
        // A second tap on Home, once its level shows, starts results for that category rather than
        // drilling on; the test expects category id 3 in the "category" extra.
        HomeJobsTest.clickableAncestor(findText(rows, "Home")).performClick();
        Intent results = nextStarted(tree);
        assertEquals(EMPBaseSearchActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(Long.valueOf(3), ((EMSCategory) results.getSerializableExtra("category")).getId());
    }

    @Test
    public void aShopShowsItsHeaderAboutAndProducts() throws Exception {
        // sortOnly=1 and sort=recent are the same options the sort-only drawer test uses.
        EMSShopActivity shop = openShop("em://store?storeId=101&sortOnly=1&sort=recent");
        AppHost.until(() -> "Linen and Loom".equals(((TextView) shop.findViewById(R.id.shop_name)).getText().toString()));
        assertEquals("Linen for every day", ((TextView) shop.findViewById(R.id.shop_tagline)).getText().toString());
        View grid = shown(shop, R.id.shopProductGrid);
        AppHost.until(() -> findText(grid, "Linen Sundress") != null);
        assertNotNull(findText(grid, "Canvas Sandals"));
        assertEquals("Hand-sewn linen dresses and table cloths.", ((TextView) shop.findViewById(R.id.shopAboutText)).getText().toString());
    }

    @Test
    public void aShopOnVacationOrWithoutProductsSaysSo() throws Exception {
        // Store 104 is served as on vacation and store 105 as having no products.
        EMSShopActivity away = openShop("em://store?storeId=104");
        View vacation = shown(away, R.id.shopOnVacationMessage);
        AppHost.until(() -> vacation.getVisibility() == View.VISIBLE);
        EMSShopActivity empty = openShop("em://store?storeId=105");
        View none = shown(empty, R.id.shopNoProductsMessage);
        AppHost.until(() -> none.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBadShopLinkGoesHome() throws Exception {
        // A storeId that is not a number makes the shop finish and start the home screen.
        EMSShopActivity shop = openShop("em://store?storeId=undefined");
        assertTrue(shop.isFinishing());
        assertEquals("com.valrofen.android.ui.collections.EMPHomeActivity", nextStarted(shop).getComponent().getClassName());
    }

    /**
     * The view, once its page has been made.
     */
    static View shown(Activity activity, int id) throws Exception {
        // findViewById is called again after the wait, since the view may only exist once a
        // fragment page is made.
        AppHost.until(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /**
     * Labels come in depth-first view order, so index 0 is the first visible product label in the
     * tree.
     */
    static List<String> productLabels(View root) {
        List<String> labels = new ArrayList<String>();
        collect(root, labels);
        return labels;
    }

    private static void collect(View view, List<String> labels) {
        // isShown requires this view and all its ancestors to be visible, so labels in hidden
        // pages or tabs are skipped; text is trimmed.
        if (view.getId() == R.id.product_label && view.isShown()) {
            labels.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    /**
     * Returns null until the drawer has filled a row with that label.
     */
    static View sortRow(Activity activity, String label) {
        return findText(activity.findViewById(R.id.filter_container), label);
    }

    /**
     * The row must be a direct child of a ListView; position and id come from the list, so its
     * item-click listener runs as on a real tap.
     */
    static void clickRow(View row) {
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void theRefineDrawerSortsAndClearAllRestoresTheDefault() throws Exception {
        AppHost.install();
        // Category 1 with the newest sort and no term gives three products, newest first.
        EMPBaseSearchActivity results = Robolectric.buildActivity(EMPBaseSearchActivity.class, EMPBaseSearchActivity.getIntent(
                RuntimeEnvironment.getApplication(), null, new EMSCategory(1L), null, EMSSort.EMSSortNewest, null)).setup().get();
        View grid = shown(results, R.id.search_products_listview);
        AppHost.until(() -> productLabels(grid).size() == 3);
        assertEquals("Linen Sundress", productLabels(grid).get(0));

        clickRow(sortRow(results, "Price: Low to High"));
        // Ascending price moves Canvas Sandals to the front.
        AppHost.until(() -> productLabels(grid).size() == 3 && productLabels(grid).get(0).equals("Canvas Sandals"));

        // Clear All restores the intent's newest sort, so Linen Sundress leads again.
        results.findViewById(R.id.refineBtnClearAll).performClick();
        AppHost.until(() -> productLabels(grid).size() == 3 && productLabels(grid).get(0).equals("Linen Sundress"));
    }

    @Test
    public void theRefineDrawerNarrowsToAChildCategory() throws Exception {
        AppHost.install();
        EMPBaseSearchActivity results = Robolectric.buildActivity(EMPBaseSearchActivity.class, EMPBaseSearchActivity.getIntent(
                RuntimeEnvironment.getApplication(), null, new EMSCategory(1L), null, EMSSort.EMSSortNewest, null)).setup().get();
        View grid = shown(results, R.id.search_products_listview);
        // Waiting for both the drawer row and the first results keeps the tap from happening
        // before the drawer has filled.
        AppHost.until(() -> sortRow(results, "Shoes") != null && productLabels(grid).size() == 3);
        clickRow(sortRow(results, "Shoes"));
        AppHost.until(() -> productLabels(grid).equals(Arrays.asList("Canvas Sandals")));
    }

    @Test
    public void aShopsSortOnlyDrawerResorts() throws Exception {
        EMSShopActivity shop = openShop("em://store?storeId=101&sortOnly=1&sort=recent");
        View grid = shown(shop, R.id.shopProductGrid);
        // Store 101 shows four products before the re-sort.
        AppHost.until(() -> productLabels(grid).size() == 4);
        clickRow(sortRow(shop, "Price: High to Low"));
        AppHost.until(() -> productLabels(grid).size() == 4 && productLabels(grid).get(0).equals("Wrap Dress"));
    }

    @Test
    public void searchingInsideAShopReloadsItsProducts() throws Exception {
        EMSShopActivity shop = openShop("em://store?storeId=103");
        View grid = shown(shop, R.id.shopProductGrid);
        AppHost.until(() -> productLabels(grid).size() == 3);
        shop.findViewById(R.id.searchBar).performClick();
        // The shop's search bar starts the overlay for a result; feeding back a term imitates the
        // overlay's RESULT_OK answer.
        Intent search = shadowOf(shop).getNextStartedActivityForResult().intent;
        shadowOf(shop).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("search_term", "ladle"));
        AppHost.until(() -> productLabels(grid).equals(Arrays.asList("Copper Ladle")));
    }

    /**
     * The shop's Categories tab, once its top level shows.
     */
    static ViewGroup categoriesOf(EMSShopActivity shop) throws Exception {
        // The tab is clicked only once enabled, and the tree is returned only after its top level
        // shows.
        View categoriesTab = shop.findViewById(R.id.shopBtnCategories);
        AppHost.until(() -> categoriesTab.isEnabled());
        categoriesTab.performClick();
        ViewGroup tree = (ViewGroup) shop.findViewById(R.id.shopCategoryView);
        AppHost.until(() -> findText(tree, "Home") != null);
        return tree;
    }

    @Test
    public void aShopsCategoryFiltersItsProducts() throws Exception {
        EMSShopActivity shop = openShop("em://store?storeId=101");
        ViewGroup tree = categoriesOf(shop);
        // The first tap drills into Home's children and the second applies Home as a filter.
        HomeJobsTest.clickableAncestor(findText(tree, "Home")).performClick();
        AppHost.until(() -> findText(tree, "Decor") != null);
        HomeJobsTest.clickableAncestor(findText(tree, "Home")).performClick();
        View grid = shown(shop, R.id.shopProductGrid);
        AppHost.until(() -> productLabels(grid).equals(Arrays.asList("Linen Table Cloth")));
        // Applying the filter switches the shop back to its Products tab.
        assertTrue(shop.findViewById(R.id.shopBtnProducts).isSelected());
    }

    @Test
    public void favouritingAShopAsksToSignInThenFavourites() throws Exception {
        EMSShopActivity shop = openShop("em://store?storeId=102");
        AppHost.until(() -> "Harbor Supply".equals(((TextView) shop.findViewById(R.id.shop_name)).getText().toString()));
        // The tap comes while signed out, so a sign-in dialog must be answered before store 102 is
        // saved.
        shop.findViewById(R.id.shopBtnFavorite).performClick();
        ProductJobsTest.signInFromDialog(shop);

        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        AppHost.until(() -> store.getFavorites() != null && Arrays.asList(store.getFavorites().getStores()).contains(102L));
        assertTrue(shop.findViewById(R.id.shopBtnFavorite).isSelected());
    }

    /**
     * Facebook's and Pinterest's apps, which the share sheet offers through the app's own screens.
     */
    static void installShareApps(Activity activity) {
        for (String app : new String[]{"com.facebook.katana", "com.pinterest"}) {
            installShareApp(activity, app);
        }
    }

    /**
     * The ResolveInfo is registered for a plain-text ACTION_SEND, so a share query lists the
     * package with an activity named package + ".Share".
     */
    static void installShareApp(Activity activity, String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = app;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /**
     * What a chooser offers: its target, then the intents it lists first.
     */
    static List<Intent> offered(Intent chooser) {
        // The chooser's EXTRA_INTENT comes first, followed by each EXTRA_INITIAL_INTENTS entry;
        // the chooser must carry that array extra.
        List<Intent> all = new ArrayList<Intent>();
        all.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable each : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            all.add((Intent) each);
        }
        return all;
    }

    @Test
    public void sharingAShopOffersTheAppsOwnShareScreensWithAShortLink() throws Exception {
        EMSShopActivity shop = openShop("em://store?storeId=103");
        AppHost.until(() -> "Copper Kettle".equals(((TextView) shop.findViewById(R.id.shop_name)).getText().toString()));
        installShareApps(shop);
        // Past the second in which a repeated tap is ignored.
        Thread.sleep(1000);
        // Two back-to-back taps, then one AppHost.until(() -> true) round to let posted work run.
        shop.findViewById(R.id.shopBtnShare).performClick();
        shop.findViewById(R.id.shopBtnShare).performClick();
        AppHost.until(() -> true);
        Intent chooser = nextStarted(shop);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull("a second tap within a second is ignored", nextStarted(shop));
        Set<String> screens = new HashSet<String>();
        for (Intent intent : offered(chooser)) {
            assertNotNull("no bare app without the text to share", intent.getComponent());
            screens.add(intent.getComponent().getClassName());
            // The link must be the backend's /s/ followed by digits, or any path under the web
            // address; Pattern.quote keeps hosts literal, and + "" turns a missing link into
            // "null" so it fails the match instead of throwing.
            assertTrue(String.valueOf(intent.getExtras()), (intent.getStringExtra("link") + "").matches(Pattern.quote(AppHost.backend()) + "/s/\\d+|" + Pattern.quote(AppHost.web()) + "/.*"));
        }
        // The set must hold exactly the app's two share activities, one per registered package.
        assertEquals(new HashSet<String>(Arrays.asList("com.valrofen.android.ui.share.EMPFacebookShareActivity",
                "com.valrofen.android.ui.share.EMPPinterestShareActivity")), screens);
    }

    @Test
    public void aCampaignLinkStoresTheCouponSignsInAndOffersTheLandingShop() throws Exception {
        EMSShopActivity shop = openShop("em://store?storeId=101&campaignId=c7&couponId=5&couponCode=SUMMER10&authcookie=cookie-ada");
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        // The coupon code is stored while the shop is created, before any wait.
        assertEquals("SUMMER10", store.getCouponCode());
        // The sign-in question appears under the tag "signin", and no login exists until its
        // positive button is pressed.
        AppHost.until(() -> shop.getSupportFragmentManager().findFragmentByTag("signin") != null);
        assertNull("the link's account waits for the user's yes", store.getLogin());
        ((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("signin")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        // After the yes, a second dialog tagged "dialog" appears and the login now exists.
        AppHost.until(() -> shop.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertNotNull(store.getLogin());
        // Both campaign cookies must appear, start:c7 as well as download-complete:c7.
        AppHost.until(() -> store.getCookieList() != null && store.getCookieList().contains("download-complete:c7"));
        assertTrue("the campaign start was posted first", store.getCookieList().contains("start:c7"));
        // The user holds preferences, none of them the landing shop's.
        EMSUserPreference other = new EMSUserPreference();
        // Preferences are set before the second dialog is answered, so that answer works on a list
        // lacking the landing shop.
        other.setScope("mobile");
        other.setName("other");
        EMSUserPreferences.getInstance().setPreferences(new ArrayList<EMSUserPreference>(Arrays.asList(other)));

        ((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        // Pressing the positive button makes shop 101 the landing shop.
        AppHost.until(() -> EMSUserPreferences.getInstance()
                .getLandingShopId(EMPApplication.getInstance()) == 101L);
    }

    @Test
    public void aRecreatedResultsScreenHasOneRefineDrawer() throws Exception {
        AppHost.install();
        ActivityController<EMPBaseSearchActivity> controller = Robolectric.buildActivity(EMPBaseSearchActivity.class, EMPBaseSearchActivity.getIntent(
                RuntimeEnvironment.getApplication(), null, new EMSCategory(1L), null, EMSSort.EMSSortNewest, null)).setup();
        // Recreating rebuilds the activity, and one round of pending work runs before fragments
        // are counted.
        controller.recreate();
        AppHost.until(() -> true);
        int drawers = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            // Null entries are skipped; only fragments placed in filter_container count, and
            // exactly one must remain.
            if (fragment != null && fragment.getId() == R.id.filter_container) {
                drawers++;
            }
        }
        assertEquals(1, drawers);
    }

    @Test
    public void anHtmlAboutTextKeepsItsPercentAndHashSigns() throws Exception {
        AppHost.install();
        EMSShop shop = new EMSShop();
        shop.setId(101L);
        shop.setStoreId(101L);
        shop.setName("Linen and Loom");
        // The description holds a percent sign and a hash, both of which must reach the WebView
        // unchanged.
        shop.setDescription("<p>20% off #linen</p>");
        EMSShopActivity page = Robolectric.buildActivity(EMSShopActivity.class, EMSShopActivity.getIntent(RuntimeEnvironment.getApplication(), shop)).setup().get();
        WebView about = (WebView) shown(page, R.id.webViewDescription);
        AppHost.until(() -> shadowOf(about).getLastLoadDataWithBaseURL() != null);
        // The data given to loadDataWithBaseURL must equal the description exactly, with no
        // percent-encoding added.
        assertEquals("<p>20% off #linen</p>", shadowOf(about).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aShopsResultsForAFixedShopShowOnlyThatShop() throws Exception {
        EMPBaseSearchActivity found = SearchJobsTest.results("linen");
        EMSShopWithProducts fixed = new EMSShopWithProducts();
        fixed.setId(103L);
        fixed.setName("Copper Kettle");
        fixed.setProducts(new ArrayList<EMSProduct>());
        // A shops fragment for "linen" with shop 103 fixed and no products is added to the content
        // view; executePendingTransactions makes getView non-null below.
        EMSSearchShopsFragment shops = EMSSearchShopsFragment.getInstance("linen", null, fixed, EMSSort.EMSSortMostRelevant, null);
        found.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shops).commit();
        found.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) shops.getView().findViewById(R.id.searchShopList);
        // There is no view state that shows the load is over, so twenty empty rounds let it settle
        // before counting.
        for (int i = 0; i < 20; i++) {
            AppHost.until(() -> true);
        }
        // Only the fixed shop 103 is listed, even though other shops match "linen".
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Long.valueOf(103L), ((EMSShop) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void backTwiceWhileAShopsChildLevelLoadsStaysAtTheTop() throws Exception {
        ViewGroup tree = categoriesOf(openShop("em://store?storeId=101"));
        // Two back taps come before Home's child level has loaded.
        HomeJobsTest.clickableAncestor(findText(tree, "Home")).performClick();
        tree.findViewById(R.id.categoryBackFrame).performClick();
        tree.findViewById(R.id.categoryBackFrame).performClick();
        // The tree must settle at the top level, showing Women and not Decor.
        AppHost.until(() -> findText(tree, "Women") != null && findText(tree, "Decor") == null);
        // Drilling into Home still works after the interrupted load.
        HomeJobsTest.clickableAncestor(findText(tree, "Home")).performClick();
        AppHost.until(() -> findText(tree, "Decor") != null);
    }
}
