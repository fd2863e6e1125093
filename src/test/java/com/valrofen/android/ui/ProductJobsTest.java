/*
 * Exercises product pages under Robolectric: each opens a product from an ACTION_VIEW link, waits
 * until the page has loaded, then drives the add-to-bag, favourite, image-viewer and share flows
 * and checks toasts, alert titles, started intents or store-manager state. Sign-in is answered by
 * signing in for real through HomeJobsTest.signIn and then handing the waiting page the result the
 * login screen would return. Shop pages and share apps come from ShopJobsTest helpers.
 */
package com.valrofen.android.ui;

import static com.valrofen.android.ui.HomeJobsTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.ui.product.EMPImageViewActivity;
import com.valrofen.android.ui.product.EMPProductDetailActivity;
import com.valrofen.android.ui.share.EMPFacebookShareActivity;
import com.valrofen.android.ui.share.EMPPinterestShareActivity;
import com.valrofen.android.ui.shop.EMSShopActivity;
import com.valrofen.android.ui.util.EMPShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Product detail, add to bag, product favourites and sharing against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    /**
     * The page counts as loaded once add-to-bag is enabled and the shop title is filled in, since
     * the shop details can arrive after the product itself.
     */
    static EMPProductDetailActivity openProduct(String id) throws Exception {
        AppHost.install();
        final EMPProductDetailActivity product = Robolectric.buildActivity(EMPProductDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("em://product?productId=" + id))).setup().get();
        AppHost.until(() -> product.findViewById(R.id.productBtnAddToBag).isEnabled()
                && ((TextView) product.findViewById(R.id.productShopTitle)).getText().length() > 0);
        return product;
    }

    /**
     * Accepts the sign-in dialog and answers the login screen it opens as that screen does once
     * grace has signed in: RESULT_OK with the favourite it was given, if any.
     */
    static void signInFromDialog(FragmentActivity activity) throws Exception {
        // Taps the dialog's positive button, then waits for the login screen to be started for a
        // result.
        AppHost.until(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        // peek leaves the intent queued; the next call removes it and gives the original intent
        // back for receiveResult.
        AppHost.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.valrofen.android.ui.login.EMPLoginActivity", login.getComponent().getClassName());
        HomeJobsTest.signIn("grace", "hopper");
        Intent answer = new Intent();
        // Copies back the favourite the page handed to the login screen, so after signing in the
        // page can finish favouriting that product.
        if (login.hasExtra("FAVORITE_INFO")) {
            answer.putExtra("FAVORITE_INFO", login.getSerializableExtra("FAVORITE_INFO"));
        }
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, answer);
    }

    /**
     * option is the spinner's index among the variation spinners; the listener is called directly
     * so the page handles the choice without waiting for a layout pass.
     */
    static void choose(Activity product, int option, int position) {
        Spinner spinner = (Spinner) ((ViewGroup) product.findViewById(R.id.productVariations)).getChildAt(option);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    static String latestAlertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void aProductShowsItsDetails() throws Exception {
        EMPProductDetailActivity product = openProduct("1001");
        assertEquals("Linen Sundress", ((TextView) product.findViewById(R.id.productName)).getText().toString().trim());
        // The loose pattern tolerates currency symbols and separators around 89 and 94, e.g.
        // "$89.94".
        assertTrue(((TextView) product.findViewById(R.id.productPrice)).getText().toString().matches(".*89.*94.*"));
        assertEquals(2, ((ViewPager) product.findViewById(R.id.productImagePager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, product.findViewById(R.id.productImagePageIndicator).getVisibility());
        assertEquals(2, ((ViewGroup) product.findViewById(R.id.productVariations)).getChildCount());
        // The quantity spinner offers twelve choices.
        assertEquals(12, ((Spinner) product.findViewById(R.id.productQuantity)).getAdapter().getCount());
        assertEquals("Linen and Loom", ((TextView) product.findViewById(R.id.productShopTitle)).getText().toString());
        assertTrue(((TextView) product.findViewById(R.id.productShippingInfo)).getText().toString().contains("Ships from:"));
        // The shop's other products load separately, so they are waited for.
        AppHost.until(() -> ((ViewGroup) product.findViewById(R.id.productShopProductsContainer)).getChildCount() > 0);
    }

    @Test
    public void aBadProductLinkExplainsAndCloses() throws Exception {
        AppHost.install();
        EMPProductDetailActivity product = Robolectric.buildActivity(EMPProductDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("em://product?productId=x"))).setup().get();
        android.app.DialogFragment dialog = (android.app.DialogFragment) product.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        // The dialog cannot be dismissed by back or outside taps; only its button closes it, and
        // that button finishes the page.
        assertTrue(!dialog.isCancelable());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.until(() -> product.isFinishing());
    }

    @Test
    public void theImageViewerReturnsToThePageItShowed() throws Exception {
        EMPProductDetailActivity product = openProduct("1002");
        ViewPager pager = (ViewPager) product.findViewById(R.id.productImagePager);
        // Tapping the first image starts the viewer for a result with that intent.
        pager.getChildAt(0).performClick();
        Intent viewing = shadowOf(product).getNextStartedActivityForResult().intent;
        EMPImageViewActivity viewer = Robolectric.buildActivity(EMPImageViewActivity.class, viewing).setup().get();
        ((ViewPager) viewer.findViewById(R.id.imageViewPager)).setCurrentItem(1);
        viewer.findViewById(R.id.imageViewClose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // The viewer's result intent carries the page it closed on, and the product pager must
        // jump to it, here page 1.
        shadowOf(product).receiveResult(viewing, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void addingToTheBagChecksTheCouponAndCountsTheBag() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        // An invalid coupon is set before the add so the add checks it and clears it.
        store.setCouponCode("BOGUS");
        EMPProductDetailActivity product = openProduct("1010");
        ((Spinner) product.findViewById(R.id.productQuantity)).setSelection(1);
        ((Spinner) product.findViewById(R.id.productQuantity)).getOnItemSelectedListener()
                .onItemSelected(null, null, 1, 1);
        product.findViewById(R.id.productBtnAddToBag).performClick();
        AppHost.until(() -> "2 items added to bag".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("an invalid coupon is cleared", store.getCouponCode());
    }

    @Test
    public void theBagRefusesHarmlessMistakes() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        EMPProductDetailActivity dress = openProduct("1001");
        dress.findViewById(R.id.productBtnAddToBag).performClick();
        // With no variation chosen, the toast names both options that still need a choice.
        assertEquals("Please choose Size, Colour", ShadowToast.getTextOfLatestToast());

        // Chooses the second entry of each variation, then quantity position 4, more than stock
        // allows for this product.
        choose(dress, 0, 1);
        choose(dress, 1, 1);
        ((Spinner) dress.findViewById(R.id.productQuantity)).setSelection(4);
        ((Spinner) dress.findViewById(R.id.productQuantity)).getOnItemSelectedListener().onItemSelected(null, null, 4, 4);
        dress.findViewById(R.id.productBtnAddToBag).performClick();
        assertEquals("Not enough in stock", latestAlertTitle());

        // Product 1004 cannot be added at all and says so in an alert.
        EMPProductDetailActivity sandals = openProduct("1004");
        sandals.findViewById(R.id.productBtnAddToBag).performClick();
        assertEquals("Sold out", latestAlertTitle());
    }

    @Test
    public void signedOutTheBagAsksToSignInThenContinues() throws Exception {
        EMPProductDetailActivity product = openProduct("1005");
        product.findViewById(R.id.productBtnAddToBag).performClick();
        // The signed-out tap asks to sign in, and after the login result the add goes ahead with a
        // single item.
        signInFromDialog(product);
        AppHost.until(() -> "1 item added to bag".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouritingAProductAsksToSignInThenFavourites() throws Exception {
        EMPProductDetailActivity product = openProduct("1009");
        product.findViewById(R.id.productBtnFavorite).performClick();
        signInFromDialog(product);
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        AppHost.until(() -> store.getFavorites() != null && Arrays.asList(store.getFavorites().getProducts()).contains(1009L));
        // The favourite button must also show the selected state once the product is in
        // favourites.
        assertTrue(product.findViewById(R.id.productBtnFavorite).isSelected());
    }

    /**
     * Taps a share button, past the second in which a repeated tap is ignored, and answers the
     * chooser it opens.
     */
    static Intent share(Activity page, View button) throws Exception {
        // Sleeps one second so this tap is not dropped as a repeat of an earlier share.
        Thread.sleep(1000);
        button.performClick();
        AppHost.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent chooser = nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void aProductSharedTwiceOpensTheChooserEachTimeAndItsScreensShare() throws Exception {
        EMPProductDetailActivity product = openProduct("1011");
        ShopJobsTest.installShareApps(product);
        Intent chooser = share(product, product.findViewById(R.id.productBtnShare));
        Intent facebook = null;
        Intent pinterest = null;
        // Finds the app's own share screens among the intents the chooser offers.
        for (Intent intent : ShopJobsTest.offered(chooser)) {
            if (intent.getComponent().getClassName().equals(EMPFacebookShareActivity.class.getName())) {
                facebook = intent;
            } else if (intent.getComponent().getClassName().equals(EMPPinterestShareActivity.class.getName())) {
                pinterest = intent;
            }
        }
        // Pattern.quote makes the backend host match literally, so dots in it are not wildcards;
        // the share link must be the backend's short link followed by digits.
        assertTrue(facebook.getStringExtra("link").matches(Pattern.quote(AppHost.backend()) + "/s/\\d+"));

        // The pin screen finishes by itself once started with its intent.
        EMPPinterestShareActivity pin = Robolectric.buildActivity(EMPPinterestShareActivity.class, pinterest).setup().get();
        AppHost.until(() -> pin.isFinishing());
        EMPFacebookShareActivity post = Robolectric.buildActivity(EMPFacebookShareActivity.class, facebook).setup().get();
        AppHost.until(() -> post.isFinishing());
        // The last log line under the "Facebook" tag must be the feed post carrying the message,
        // link and picture taken from the share intent.
        String posted = ShadowLog.getLogsForTag("Facebook").get(ShadowLog.getLogsForTag("Facebook").size() - 1).msg;
        assertTrue(posted, posted.startsWith("POST me/feed") && posted.contains("message=" + facebook.getStringExtra("message"))
                && posted.contains("link=" + facebook.getStringExtra("link")) && posted.contains("picture=" + facebook.getStringExtra("imageUrl")));

        // Back on the product page.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(product);
        // Resumes the product page and shares again; a second chooser must open.
        share(product, product.findViewById(R.id.productBtnShare));
    }

    @Test
    public void favouritingFromAShopGridSignsInAndTheGridAppliesIt() throws Exception {
        EMSShopActivity shop = ShopJobsTest.openShop("em://store?storeId=102");
        // Waits for the shop's product grid to show and for the product's cell to be laid out
        // before tapping its favourite area.
        View grid = ShopJobsTest.shown(shop, R.id.shopProductGrid);
        AppHost.until(() -> HomeJobsTest.findText(grid, "Tide Watch") != null);
        View cell = HomeJobsTest.clickableAncestor(HomeJobsTest.findText(grid, "Tide Watch"));
        cell.findViewById(R.id.favoriteHitArea).performClick();
        signInFromDialog(shop);
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        // After signing in from the grid, product 1007 must be in the favourites.
        AppHost.until(() -> store.getFavorites() != null && Arrays.asList(store.getFavorites().getProducts()).contains(1007L));
    }

    /**
     * Dispatches each action as its own MotionEvent at (10, 10) with zero times, so a sequence
     * reads as one gesture.
     */
    static void touch(View view, int... actions) {
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
    }

    @Test
    public void aTapOnTheDescriptionTogglesItAndADragDoesNot() throws Exception {
        EMPProductDetailActivity product = openProduct("1001");
        View description = product.findViewById(R.id.productDescription);
        View title = product.findViewById(R.id.productDescriptionTitle);
        boolean expanded = title.isSelected();
        // Down, move, up is a drag and must leave the description as it was.
        touch(description, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertEquals(expanded, title.isSelected());
        // Down then up is a tap and must flip the title's selected state.
        touch(description, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertFalse(expanded == title.isSelected());
    }

    @Test
    public void aProductWithoutAPictureAndWithShortLinksInItsTextShares() throws Exception {
        EMPProductDetailActivity page = openProduct("1001");
        ShopJobsTest.installShareApp(page, "com.twitter.android");
        EMSShop shop = new EMSShop();
        shop.setId(103L);
        shop.setName("Copper Kettle");
        EMSProduct product = new EMSProduct();
        product.setProductId(1008L);
        product.setName("Pan");
        // Each short link weighs a whole link, so the text outweighs the room it fits in.
        product.setDescription("a.co b.co c.co d.co");
        // Waits out the one-second repeat guard, then allows sharing by setting the static flag
        // directly.
        Thread.sleep(1000);
        EMPShareHelper.canShare = true;
        // Shares a product with no image set and four short links in its description through one
        // installed share app.
        EMPShareHelper.shareProduct(page, shop, product, AppHost.backend() + "/s/1", AppHost.backend() + "/s/2",
                AppHost.web() + "/shop", AppHost.web() + "/pan");
        Intent chooser = nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The description must reach the shared text whole, inside the chooser's wrapped intent.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("a.co b.co c.co d.co"));
    }
}
