/*
 * Runs the login, account, favourites and landing-shop screens under Robolectric against the
 * backend that AppHost.install starts. It presses their buttons and checks toasts, dialog titles,
 * results and what the store manager keeps. Helpers here build the login screen with an optional
 * favourite, type into fields and read the title of the dialog each screen adds under the tag
 * "dialog". HomeJobsTest and ShopJobsTest supply the sign-in, preference and view helpers, and
 * AppHost.until runs the main looper while answers arrive.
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
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.rennozo.android.error.RennozoException;
import com.valrofen.android.AppHost;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMSLandingShopsActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.login.EMSUserPreference;
import com.valrofen.android.managers.login.EMSUserPreferences;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.ui.account.EMSAccountActivity;
import com.valrofen.android.ui.cart.EMSCartActivity;
import com.valrofen.android.ui.collections.EMPHomeActivity;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.favorites.EMPFavoritesActivity;
import com.valrofen.android.ui.login.EMPLoginActivity;
import com.valrofen.android.managers.favorites.EMSFavoriteType;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSUserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Sign-in, registration, Facebook, sign-out, favourites and the account screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Installs first, so the backend and the signed package exist before the activity starts. When
     * a favourite is given, it travels in the intent under the screen's own key and is expected
     * back in the result.
     */
    static EMPLoginActivity login(EMPFavoriteInfo favorite) throws Exception {
        AppHost.install();
        Intent intent = new Intent(EMPApplication.getInstance(), EMPLoginActivity.class);
        if (favorite != null) {
            intent.putExtra(EMPLoginActivity.KEY_FAVORITE_INFO, favorite);
        }
        return Robolectric.buildActivity(EMPLoginActivity.class, intent).setup().get();
    }

    /**
     * Sets the text directly, so no key events or editor actions fire.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits for the fragment because a screen may add it only after later looper work. The title
     * is read through the Robolectric shadow because AlertDialog has no public getter for it.
     */
    static String dialogTitle(FragmentActivity activity) throws Exception {
        AppHost.until(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void signingInReturnsTheFavouriteAndShowsTheSignedInMenu() throws Exception {
        // The favourite has to survive the sign-in: its id is compared with the one returned under
        // FAVORITE_INFO.
        EMPFavoriteInfo favorite = new EMPFavoriteInfo(1003L, true, EMSFavoriteType.PRODUCT, UUID.randomUUID());
        EMPLoginActivity login = login(favorite);
        // This first click, with both fields empty, is refused with a toast.
        login.findViewById(R.id.loginBtnSignIn).performClick();
        assertEquals("Please enter your username and password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.username, "ada");
        type(login, R.id.password, "lovelace");
        login.findViewById(R.id.loginBtnSignIn).performClick();
        // Sign-in answers asynchronously. Once the activity is finishing, its result code and
        // result intent can be read.
        AppHost.until(() -> login.isFinishing());
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(favorite.getId(), ((EMPFavoriteInfo) shadowOf(login).getResultIntent().getSerializableExtra("FAVORITE_INFO")).getId());
        assertNotNull(EMPApplication.getInstance().getStoreManager().getLogin());
        // The logout entry is looked up in the login activity's own view tree, so that screen must
        // show the signed-in menu itself.
        assertEquals(View.VISIBLE, login.findViewById(R.id.text_logout).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        EMPLoginActivity login = login(null);
        type(login, R.id.username, "ada");
        type(login, R.id.password, "nope");
        login.findViewById(R.id.loginBtnSignIn).performClick();
        // A wrong password is reported in a dialog rather than a toast, and no login is stored.
        assertEquals("Sign-in failed", dialogTitle(login));
        assertNull(EMPApplication.getInstance().getStoreManager().getLogin());
    }

    @Test
    public void registeringRefusesMistakesThenSignsIn() throws Exception {
        EMPLoginActivity login = login(null);
        // The first register click only switches the form to registration: the email field appears
        // and the Facebook button's label changes. Later clicks on the same button submit the
        // form.
        login.findViewById(R.id.loginBtnRegister).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertEquals("Register with Facebook", ((TextView) login.findViewById(R.id.fbloginBtn)).getText().toString());

        login.findViewById(R.id.loginBtnRegister).performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, "not-an-email");
        type(login, R.id.username, "ada");
        type(login, R.id.password, "secret");
        login.findViewById(R.id.loginBtnRegister).performClick();
        // The local checks run in order: empty fields first, then the email's format.
        assertEquals("Email address is invalid", ShadowToast.getTextOfLatestToast());

        type(login, R.id.email, "ada2@example.com");
        login.findViewById(R.id.loginBtnRegister).performClick();
        // This request reaches the backend and is refused there, shown as a dialog. Only after the
        // username changes does registration finish.
        assertEquals("Registration failed", dialogTitle(login));

        type(login, R.id.username, "hedy");
        login.findViewById(R.id.loginBtnRegister).performClick();
        AppHost.until(() -> login.isFinishing());
        assertNotNull(EMPApplication.getInstance().getStoreManager().getLogin());
    }

    @Test
    public void facebookSignsInAndAsksAgainForAMissingEmail() throws Exception {
        EMPLoginActivity login = login(null);
        login.findViewById(R.id.fbloginBtn).performClick();
        AppHost.until(() -> login.isFinishing());
        assertEquals("Signed in with Facebook", ShadowToast.getTextOfLatestToast());

        // Clears the stored login so that the next login screen starts signed out.
        EMPApplication.getInstance().getStoreManager().setLogin(null);
        EMPLoginActivity again = login(null);
        // Opens a session that asks only for public_profile, and the screen is expected to ask
        // again for the email permission.
        Session.openActiveSession(again, true, Arrays.asList("public_profile"), null);
        // Calls the result handler directly with request code 1 instead of going through a started
        // activity.
        again.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Email permission needed", dialogTitle(again));

        again.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A condition that is already true still idles the looper for 10 ms, which lets the cancel
        // be handled before the next dialog is looked up.
        AppHost.until(() -> true);
        // dialogTitle finds whichever fragment carries the tag, so the cancel's dialog is expected
        // to have replaced the permission dialog under that tag.
        assertEquals("Facebook sign-in cancelled", dialogTitle(again));
    }

    @Test
    public void forgottenNamesOpenTheWebPages() throws Exception {
        EMPLoginActivity login = login(null);
        login.findViewById(R.id.forgotUsernameLayout).performClick();
        // Each click must start an activity whose data ends with a sender parameter naming the
        // forgotten field.
        assertTrue(nextStarted(login).getDataString().endsWith("sender=username"));
        login.findViewById(R.id.forgotPasswordLayout).performClick();
        assertTrue(nextStarted(login).getDataString().endsWith("sender=password"));
    }

    @Test
    public void signingOutFromTheDrawerClearsTheUser() throws Exception {
        // Signs in through HomeJobsTest and then stores a username, so the sign-out has a username
        // to clear.
        HomeJobsTest.signIn("grace", "hopper");
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        store.setUsername("grace");
        EMPHomeActivity home = AppHost.launch();
        // Runs the menu fragment's onResume again so that it reads the current sign-in state
        // before the logout entry is clicked.
        home.getMenuFragment().onResume();
        home.findViewById(R.id.text_logout).performClick();
        // Signing out asks for confirmation first; button1 is the dialog's positive button.
        AppHost.until(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        // Sign-out finishes asynchronously. Once the login is gone, the username, current user and
        // favourites must be cleared as well, and the login entry must show.
        AppHost.until(() -> store.getLogin() == null);
        assertNull(store.getUsername());
        assertNull(store.getCurrentUser());
        assertNull(store.getFavorites());
        assertEquals(View.VISIBLE, home.findViewById(R.id.text_login).getVisibility());
    }

    @Test
    public void myFavouritesListsShopsAndProductsAndRemovalHidesThem() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        // Each row pairs a favourite type with an id: one shop and one product, posted as
        // favourites one after the other.
        for (Object[] favourite : new Object[][]{{EMSFavoriteType.STORE, 103L}, {EMSFavoriteType.PRODUCT, 1012L}}) {
            final boolean[] done = new boolean[1];
            EMPApplication.getInstance().getFavoritesManager().postFavorite((EMSFavoriteType) favourite[0], (Long) favourite[1], true,
                    new EMSHttpManager.Listener<EMSFavorites>() {
                        public void onSuccess(EMSFavorites r, String t, int m) {
                            done[0] = true;
                        }

                        public void onNotModified() {
                        }

                        public void onFailure(RennozoException ex) {
                            throw new AssertionError(ex.getMessage());
                        }
                    });
            // Waits on the array's flag, so the second post starts only after the first one has
            // succeeded.
            HomeJobsTest.until(done);
        }
        EMPFavoritesActivity favourites = Robolectric.buildActivity(EMPFavoritesActivity.class).setup().get();
        // The product grid is the page shown first; the shop list needs the Shops button.
        View products = ShopJobsTest.shown(favourites, R.id.favoritesProductGrid);
        AppHost.until(() -> findText(products, "Wall Clock") != null);
        favourites.findViewById(R.id.favoritesBtnShops).performClick();
        View shops = ShopJobsTest.shown(favourites, R.id.favoritesShopList);
        AppHost.until(() -> findText(shops, "Copper Kettle") != null);

        View row = findText(shops, "Copper Kettle");
        // findText returns a view inside the row, and climbing parents until one contains the
        // favourite button reaches the row.
        while (row.findViewById(R.id.itemShopBtnFavorite) == null) {
            row = (View) row.getParent();
        }
        // The shop's products take the loading entry's place.
        View shopRow = row;
        while (shopRow.findViewById(R.id.itemShopProductsContainer) == null) {
            shopRow = (View) shopRow.getParent();
        }
        TwoWayView strip = (TwoWayView) shopRow.findViewById(R.id.itemShopProductsContainer);
        // The strip must hold three products, none of them null, before the favourite is removed.
        AppHost.until(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertNotNull(strip.getAdapter().getItem(i));
        }
        row.findViewById(R.id.itemShopBtnFavorite).performClick();
        // Removing the one shop favourite posted above empties the list, and the screen shows its
        // message instead.
        AppHost.until(() -> favourites.findViewById(R.id.favoritesShopMessage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void myFavouritesSignedOutAsksToSignIn() throws Exception {
        AppHost.install();
        EMPFavoritesActivity favourites = Robolectric.buildActivity(EMPFavoritesActivity.class).setup().get();
        // With no login, the screen shows a dialog asking the user to sign in.
        assertEquals("Sign in required", dialogTitle(favourites));
    }

    @Test
    public void myAccountShowsTheUserLinksFacebookAndOpensPurchases() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        // Stores a username and password so that the orders link has credentials to send. The
        // active Facebook session is cleared so that the unlinked state shows.
        store.setUsername("ada");
        store.setPassword("lovelace");
        Session.setActiveSession(null);
        EMSAccountActivity account = Robolectric.buildActivity(EMSAccountActivity.class, EMSAccountActivity.getIntent(EMPApplication.getInstance()))
                .setup().get();
        assertEquals("ada", ((TextView) account.findViewById(R.id.accountUsername)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.accountFacebookUnlinked).getVisibility());

        // The stand-in's Facebook account already belongs to another user.
        account.findViewById(R.id.accountFacebookUnlinked).performClick();
        assertEquals("Facebook already linked", dialogTitle(account));

        account.findViewById(R.id.accountOpenOrders).performClick();
        // The stored credentials pass /auth/token, then the web view posts them to the web login.
        WebView web = (WebView) account.findViewById(R.id.account_webview);
        AppHost.until(() -> web.getVisibility() == View.VISIBLE);
        // Opening the orders replaces the main account view with the web view.
        assertEquals(View.GONE, account.findViewById(R.id.account_main).getVisibility());
    }

    @Test
    public void choosingALandingShopSavesIt() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        EMSUserSettings settings = new EMSUserSettings();
        // Two referred shops in one settings object, saved as user u-1's preference through
        // HomeJobsTest.
        settings.setReferredShop(102L, "Harbor Supply");
        settings.setReferredShop(104L, "Quiet Hours");
        HomeJobsTest.storePreference("u-1", settings);
        // The screen reads the preferences the app holds, once every read that signing in started has answered.
        AppHost.until(() -> {
            List<EMSUserPreference> held = EMSUserPreferences.getInstance().getPreferences();
            return held != null && held.size() == 1 && held.get(0).getValue().getReferredShops() != null
                    && held.get(0).getValue().getReferredShops().size() == 2;
        });

        // A read that an earlier screen started may still answer late: the screen opens again
        // until it shows the user's two shops.
        ListView[] shown = new ListView[1];
        // Each attempt builds a new landing-shops screen and reads its list; two child views mean
        // both shops are shown.
        AppHost.until(() -> {
            shown[0] = (ListView) Robolectric.buildActivity(EMSLandingShopsActivity.class).setup().get()
                    .findViewById(R.id.referred_shop_listView);
            return shown[0].getChildCount() == 2;
        });
        ListView list = shown[0];
        View quiet = findText(list, "Quiet Hours");
        // The click goes through the list, so the screen's item listener runs with the row's real
        // position.
        list.performItemClick(quiet, list.getPositionForView(quiet), 0);
        // Choosing a shop saves it as the landing shop asynchronously; 104 is Quiet Hours' id from
        // the settings above.
        AppHost.until(() -> EMSUserPreferences.getInstance().getLandingShopId(EMPApplication.getInstance()) == 104L);
        // Stores empty settings for u-1 once the check is done.
        HomeJobsTest.storePreference("u-1", new EMSUserSettings());
    }

    @Test
    public void theKeyboardsActionRegistersAndSignsIn() throws Exception {
        EMPLoginActivity register = login(null);
        register.findViewById(R.id.loginBtnRegister).performClick();
        ((EditText) register.findViewById(R.id.email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());

        EMPLoginActivity login = login(null);
        type(login, R.id.username, "ada");
        type(login, R.id.password, "lovelace");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.until(() -> login.isFinishing());
    }

    @Test
    public void withoutAPasswordOrAFacebookSessionPurchasesAndTheBagAskToSignIn() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        EMSStoreManager store = EMPApplication.getInstance().getStoreManager();
        // Clears every credential the orders link could use: the stored username and password, the
        // linked Facebook key and any cached Facebook session.
        store.setUsername(null);
        store.setPassword(null);
        store.setFacebookLinkedKey(null);
        Session cached = Session.openActiveSessionFromCache(EMPApplication.getInstance());
        if (cached != null) {
            cached.closeAndClearTokenInformation();
        }
        EMSAccountActivity account = Robolectric.buildActivity(EMSAccountActivity.class, EMSAccountActivity.getIntent(EMPApplication.getInstance()))
                .setup().get();
        account.findViewById(R.id.accountOpenOrders).performClick();
        // Without credentials, the orders link starts the login screen instead of showing the web
        // view.
        assertEquals(EMPLoginActivity.class.getName(), nextStarted(account).getComponent().getClassName());

        EMSCartActivity bag = Robolectric.buildActivity(EMSCartActivity.class).setup().get();
        // The bag decides only after it has loaded, so the test waits for a started activity
        // before checking that it is the login screen.
        AppHost.until(() -> shadowOf(bag).peekNextStartedActivity() != null);
        assertEquals(EMPLoginActivity.class.getName(), nextStarted(bag).getComponent().getClassName());
    }

    @Test
    public void myFavouritesRecreatedShowTheirPagesAgain() throws Exception {
        HomeJobsTest.signIn("ada", "lovelace");
        ActivityController<EMPFavoritesActivity> favourites = Robolectric.buildActivity(EMPFavoritesActivity.class).setup();
        // Recreating the activity rebuilds it from saved state, and the pager must get an adapter
        // again.
        favourites.recreate();
        ViewPager pager = (ViewPager) favourites.get().findViewById(R.id.favoritesPager);
        AppHost.until(() -> pager.getAdapter() != null);
    }
}
