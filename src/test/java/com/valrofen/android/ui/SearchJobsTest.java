/*
 * Robolectric tests drive the search overlay and the search results screen through real view
 * clicks and editor actions, then check what each screen shows or starts. The helper results
 * installs AppHost and builds a results screen for one term, and submit fires the keyboard's
 * search action on the entry field. After each tap the tests pass a condition to AppHost.until and
 * read started intents through HomeJobsTest.nextStarted, and views through ShopJobsTest's shown
 * and productLabels. The favourite test signs in through ProductJobsTest before it expects saved
 * favourites in the store manager.
 */
package com.valrofen.android.ui;

import static com.valrofen.android.ui.HomeJobsTest.findText;
import static com.valrofen.android.ui.HomeJobsTest.nextStarted;
import static com.valrofen.android.ui.ShopJobsTest.productLabels;
import static com.valrofen.android.ui.ShopJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.events.FavoriteChangedEvent;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.ui.collections.EMPHomeActivity;
import com.valrofen.android.ui.product.EMPProductDetailActivity;
import com.valrofen.android.ui.search.EMPBaseSearchActivity;
import com.valrofen.android.ui.search.EMPSearchActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Search: the overlay, suggestions, product and shop results against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * AppHost.install runs before the activity is built, because setup drives the create, start
     * and resume calls that load results at once; only the term and the most-relevant sort are
     * passed, the other arguments being null.
     */
    static EMPBaseSearchActivity results(String term) throws Exception {
        AppHost.install();
        return Robolectric.buildActivity(EMPBaseSearchActivity.class, EMPBaseSearchActivity.getIntent(
                RuntimeEnvironment.getApplication(), term, null, null, EMSSort.EMSSortMostRelevant, null)).setup().get();
    }

    /**
     * The text is set first and then the IME search action is fired, so the activity's own
     * editor-action handling decides whether to submit; a blank term such as two spaces is
     * expected to start nothing.
     */
    static void submit(EMPSearchActivity search, String term) {
        EditText entry = (EditText) search.findViewById(R.id.searchEntry);
        entry.setText(term);
        entry.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theOverlayFromHomeShowsHomeBlurredSuggestsShopsAndSubmits() throws Exception {
        // The search bar's click starts the overlay intent, which is kept and used to build two
        // separate overlay instances.
        EMPHomeActivity home = AppHost.launch();
        home.findViewById(R.id.searchBar).performClick();
        Intent overlay = nextStarted(home);
        EMPSearchActivity search = Robolectric.buildActivity(EMPSearchActivity.class, overlay).setup().get();
        // A bitmap background on the overlay is what the test takes as the home screen drawn
        // behind it.
        assertTrue(search.findViewById(R.id.searchBackground).getBackground() instanceof BitmapDrawable);

        ((EditText) search.findViewById(R.id.searchEntry)).setText("har");
        ListView suggestions = (ListView) search.findViewById(R.id.searchSuggestions);
        // The wait covers the laid-out child row as well as the adapter count, because
        // getChildAt(0) below needs a row view and not just adapter data.
        AppHost.until(() -> suggestions.getAdapter().getCount() == 1 && suggestions.getChildCount() == 1);
        assertEquals("HARBOR SUPPLY", ((TextView) suggestions.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        // The suggested shop opens as a store link with storeId 102, the id under which HARBOR
        // SUPPLY is served.
        assertEquals("em://store?storeId=102", nextStarted(search).getDataString());

        // A fresh overlay from the same intent keeps the suggestion tap's started intent out of
        // the submit checks.
        EMPSearchActivity again = Robolectric.buildActivity(EMPSearchActivity.class, overlay).setup().get();
        submit(again, "  ");
        assertNull("an empty term is not submitted", nextStarted(again));
        submit(again, "linen");
        // A real term starts the results screen and carries the term in the search_term extra.
        Intent results = nextStarted(again);
        assertEquals(EMPBaseSearchActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("linen", results.getStringExtra("search_term"));
    }

    @Test
    public void fromAShopTheOverlayAnswersTheTerm() throws Exception {
        // An overlay opened with a shop returns the term to its caller with RESULT_OK and
        // finishes, instead of starting the results screen itself.
        AppHost.install();
        EMSShop shop = new EMSShop();
        EMPSearchActivity search = Robolectric.buildActivity(EMPSearchActivity.class,
                EMPSearchActivity.getIntent(RuntimeEnvironment.getApplication(), shop, null)).setup().get();
        submit(search, "kettle");
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("kettle", shadowOf(search).getResultIntent().getStringExtra("search_term"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void resultsListProductsAndShopsWithTheirProducts() throws Exception {
        EMPBaseSearchActivity found = results("linen");
        View products = shown(found, R.id.search_products_listview);
        // containsAll is used rather than equals, so extra matches or a different order still
        // pass.
        AppHost.until(() -> productLabels(products).containsAll(Arrays.asList("Linen Sundress", "Linen Table Cloth", "Striped Linen Shirt")));

        // Shop rows show each shop's own products too, which is why a product name is looked for
        // inside the shop list.
        found.findViewById(R.id.searchBtnShops).performClick();
        View shops = shown(found, R.id.searchShopList);
        AppHost.until(() -> findText(shops, "Linen and Loom") != null && findText(shops, "Harbor Supply") != null
                && findText(shops, "Striped Linen Shirt") != null);
    }

    @Test
    public void aShopSharedFromAResultsRowAfterAProductShareOpensTheChooser() throws Exception {
        // A product share runs first, so the shop share below is checked on a second share in the
        // same app run.
        EMPProductDetailActivity product = ProductJobsTest.openProduct("1011");
        ShopJobsTest.installShareApps(product);
        ProductJobsTest.share(product, product.findViewById(R.id.productBtnShare));

        EMPBaseSearchActivity found = results("linen");
        found.findViewById(R.id.searchBtnShops).performClick();
        View shops = shown(found, R.id.searchShopList);
        AppHost.until(() -> findText(shops, "Harbor Supply") != null && findText(shops, "Harbor Supply").isShown());
        View row = findText(shops, "Harbor Supply");
        // Climbing parents from the name text stops at the first ancestor holding a share button,
        // which is taken as the row.
        while (row.findViewById(R.id.shopBtnShare) == null) {
            row = (View) row.getParent();
        }
        ProductJobsTest.share(found, row.findViewById(R.id.shopBtnShare));
    }

    @Test
    public void nothingFoundSaysSo() throws Exception {
        // "zzzz" matches nothing, so both the products tab and the shops tab are expected to show
        // their empty message.
        EMPBaseSearchActivity found = results("zzzz");
        View message = shown(found, R.id.searchProductMessage);
        AppHost.until(() -> message.getVisibility() == View.VISIBLE);
        View shopMessage = shown(found, R.id.searchShopMessage);
        AppHost.until(() -> shopMessage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCategoryLinkListsItsProductsAndATapOpensOne() throws Exception {
        AppHost.install();
        // A category deep link with id 31 and sort=recent is opened by ACTION_VIEW; equals below
        // also checks the order.
        EMPBaseSearchActivity found = Robolectric.buildActivity(EMPBaseSearchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("em://category?id=31&sortOnly=0&sort=recent"))).setup().get();
        View products = shown(found, R.id.search_products_listview);
        AppHost.until(() -> productLabels(products).equals(Arrays.asList("Copper Saucepan", "Copper Kettle", "Copper Ladle")));
        HomeJobsTest.clickableAncestor(findText(products, "Copper Kettle")).performClick();
        // The tapped row starts product detail with an EMSProduct under the "Product" extra, here
        // id 1008.
        assertEquals(Long.valueOf(1008), ((EMSProduct) nextStarted(found)
                .getSerializableExtra("Product")).getProductId());
    }

    /** Hears the favourite changes that the screens tell each other. */
    public static class Heard {
        /**
         * Holds the latest event only; it stays null until the first post arrives.
         */
        FavoriteChangedEvent change;

        /**
         * EventBus finds this method by its name and parameter type when the listener is
         * registered.
         */
        public void onEvent(FavoriteChangedEvent event) {
            change = event;
        }
    }

    @Test
    public void favouritesFromTheResultsSignInFirst() throws Exception {
        EMPBaseSearchActivity found = results("copper");
        View products = shown(found, R.id.search_products_listview);
        AppHost.until(() -> findText(products, "Copper Ladle") != null);
        // The first tap happens while signed out; after signing in from the dialog, product 1010
        // is expected among the favourites.
        HomeJobsTest.clickableAncestor(findText(products, "Copper Ladle")).findViewById(R.id.favoriteHitArea).performClick();
        ProductJobsTest.signInFromDialog(found);
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        AppHost.until(() -> store.getFavorites() != null && Arrays.asList(store.getFavorites().getProducts()).contains(1010L));

        // Signed in, a tap saves at once and tells the other screens the saved state.
        Heard heard = new Heard();
        // The listener is registered only around the second tap, so only that tap's event is seen.
        EventBus.getDefault().register(heard);
        HomeJobsTest.clickableAncestor(findText(products, "Copper Kettle")).findViewById(R.id.favoriteHitArea).performClick();
        AppHost.until(() -> heard.change != null);
        EventBus.getDefault().unregister(heard);
        // The event names product 1008 with its flag true, that is, saved.
        assertEquals(Long.valueOf(1008), heard.change.favoriteInfo.getId());
        assertTrue(heard.change.favoriteInfo.getFlag());

        found.findViewById(R.id.searchBtnShops).performClick();
        View shops = shown(found, R.id.searchShopList);
        AppHost.until(() -> findText(shops, "Copper Kettle") != null && findText(shops, "Copper Kettle").isShown());
        View row = findText(shops, "Copper Kettle");
        // Climbing stops at the first ancestor holding a shop favourite button, in the row for
        // shop 103.
        while (row.findViewById(R.id.itemShopBtnFavorite) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.itemShopBtnFavorite).performClick();
        AppHost.until(() -> Arrays.asList(store.getFavorites().getStores()).contains(103L));
    }

    @Test
    public void aTermWithSpacesAndSignsIsSuggestedAndFound() throws Exception {
        AppHost.install();
        // Built with no intent, so the overlay has neither a shop nor a term.
        EMPSearchActivity search = Robolectric.buildActivity(EMPSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searchEntry)).setText("harbor s");
        ListView suggestions = (ListView) search.findViewById(R.id.searchSuggestions);
        // The adapter is checked for null because it may not be set yet when the wait begins.
        AppHost.until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 1);

        // A term with a percent sign and a space still yields exactly one product.
        EMPBaseSearchActivity found = results("100% linen");
        View products = shown(found, R.id.search_products_listview);
        AppHost.until(() -> productLabels(products).equals(Arrays.asList("Linen Sundress")));
    }
}
