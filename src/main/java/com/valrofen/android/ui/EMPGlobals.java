/*
 * Holds the shared constants for the Android UI package: a preferences file name, a feature
 * switch, a decimal threshold, and a long list of analytics event names and key names. Every field
 * is a public static final value with a literal or constant initializer, so any class can read it
 * without an instance, and no code here changes it. The String and boolean fields are compile-time
 * constants, so Java copies their values into each class that reads them, and a changed value
 * reaches those classes only when they are compiled again. Most event strings follow an "Area:
 * Action" pattern, and the few short key strings sit apart from them.
 */
package com.valrofen.android.ui;

import java.math.BigDecimal;

/**
 * The class has only static fields and no methods, so it acts as a namespace for constants and
 * keeps no per-object state.
 */
public class EMPGlobals {
    /**
     * Every class that reads or writes this preferences file must use exactly this string to reach
     * the same stored data.
     */
    public static final String PREFERENCES_FILE_NAME = "EMPApplication";
    /**
     * Because this is a literal boolean constant, code that reads it can be compiled with the
     * branch already settled; switching it to false only takes effect in classes that are compiled
     * again.
     */
    public static final boolean ENABLE_REMOVE_SEARCH_FILTERING = true;
    /**
     * Each EMS_TRACKER_ string is an event name sent exactly as written, so a report that counts
     * an event must match every character, including case, spaces and punctuation.
     */
    public static final String EMS_TRACKER_LAUNCHED = "App: Launched";
    public static final String EMS_TRACKER_FOREGROUNDED = "App: Foregrounded";
    public static final String EMS_TRACKER_RESIGNED = "App: Resigned";
    public static final String EMS_TRACKER_BACKGROUNDED = "App: Backgrounded";
    public static final String EMS_TRACKER_MEMORY_WARNING = "App: Memory Warning";
    public static final String EMS_TRACKER_ERROR = "Error";
    public static final String EMS_TRACKER_MENU = "Menu: Appeared";
    public static final String EMS_TRACKER_MENU_ACCOUNT = "Menu: Account Clicked";
    public static final String EMS_TRACKER_MENU_FAVORITES = "Menu: Favorites Clicked";
    public static final String EMS_TRACKER_MENU_LOGIN = "Menu: Login Clicked";
    public static final String EMS_TRACKER_MENU_LOGOUT = "Menu: Logout Clicked";
    /**
     * The string value, not the field name, is what gets recorded, so reports should search for
     * the spelling shown in the literal.
     */
    public static final String EMS_TRACKER_MENU_SETTINGS = "Menu: Setings Clicked";
    public static final String EMS_TRACKER_SETTINGS = "Settings: Appeared";
    public static final String EMS_TRACKER_SETTINGS_LEGAL = "Settings Legal: Appeared";
    public static final String EMS_TRACKER_SETTINGS_SUPPORT = "Settings: Customer Support Clicked";
    public static final String EMS_TRACKER_SETTINGS_TERMS = "Settings: Terms of Use Clicked";
    /**
     * These four strings pair a Failed and a Success outcome for an initialization step and a
     * registration step, so one step's result can be read off by which of its two strings appears.
     */
    public static final String EMS_TRACKER_SAILTHRU_INITIALIZATION_FAILED = "SailThru: InitializationUsingSDKMode Failed";
    public static final String EMS_TRACKER_SAILTHRU_INITIALIZATION_SUCCESS = "SailThru: InitializationUsingSDKMode Success";
    public static final String EMS_TRACKER_SAILTHRU_REGISTRATION_FAILED = "SailThru: RegistrationUsingSDKMode Failed";
    public static final String EMS_TRACKER_SAILTHRU_REGISTRATION_SUCCESS = "SailThru: RegistrationUsingSDKMode Success";
    public static final String EMS_TRACKER_LEFT_MENU = "Menu: Left";
    public static final String EMS_TRACKER_RIGHT_MENU = "Menu: Right";
    /**
     * This value is identical to EMS_TRACKER_HOME_CATEGORY, so events logged under either field
     * arrive as one event name and cannot be told apart by the string alone.
     */
    public static final String EMS_TRACKER_CATEGORY_SELECTED = "Category: Clicked";
    public static final String EMS_TRACKER_CATEGORY = "Category: Appeared";
    public static final String EMS_TRACKER_CATEGORY_FAVORITE = "Category: Favorite Store";
    public static final String EMS_TRACKER_MENU_CATEGORY = "Category: Root Category Touched";
    public static final String EMS_TRACKER_CATEGORY_SUB = "Category: Sub Category Touched";
    public static final String EMS_TRACKER_CATEGORY_STORE_TOUCHED = "Category: Store Touched";
    public static final String EMS_TRACKER_CATEGORY_STORE_PRODUCT = "Category: Store Product Touched";
    public static final String EMS_TRACKER_COLLECTION_PAGE = "Collection Page: Appeared";
    public static final String EMS_TRACKER_SORT_APPEARED = "Sort: Appeared";
    public static final String EMS_TRACKER_STORE_LAYOUT = "Store: Layout Changed";
    public static final String EMS_TRACKER_STORE_SEARCHED = "Store Search: Searched";
    public static final String EMS_TRACKER_STORE_SEGMENT = "Store: Segment Changed";
    public static final String EMS_TRACKER_STORE_PRODUCT = "Store: Product Touched";
    public static final String EMS_TRACKER_STORE_CATEGORY = "Store: Category Appeared";
    public static final String EMS_TRACKER_STORE_CATEGORY_SELECTED = "Store: Category Selected";
    public static final String EMS_TRACKER_STORE_LOGO = "Store: Store Logo Pressed";
    public static final String EMS_TRACKER_STORE_FAVORITE = "Store: Favorite Store";
    public static final String EMS_TRACKER_STORE_SHARE = "Store: Share Pressed";
    /**
     * The trailing space belongs to the value, so a report matching the text without it finds no
     * events.
     */
    public static final String EMS_TRACKER_REFINE_CHANGED = "Refine: Segment Selected ";
    public static final String EMS_TRACKER_REFINE_CATEGORY_SELECTED = "Refine: Category Selected";
    public static final String EMS_TRACKER_REFINE_CLEAR = "Refine: Clear Filters";
    /**
     * Despite the field name, the recorded text says a cancel was selected, and that text is what
     * appears in reports.
     */
    public static final String EMS_TRACKER_REFINE_DONE = "Refine: Cancel Selected";
    public static final String EMS_TRACKER_REFINE_BACK_SELECTED = "Refine: Back Selected";
    public static final String EMS_TRACKER_SORT_CLEARED = "Sort: Cleared";
    public static final String EMS_TRACKER_SORT_CHANGED = "Sort: Changed";
    /**
     * Unlike most events here, this value has no colon, so grouping events by the part before a
     * colon puts it in a group of its own.
     */
    public static final String EMS_TRACKER_HOME_APPEARED = "Home Appeared";
    /**
     * Shares its string with EMS_TRACKER_CATEGORY_SELECTED, so category clicks from either place
     * merge under one name.
     */
    public static final String EMS_TRACKER_HOME_CATEGORY = "Category: Clicked";
    public static final String EMS_TRACKER_HOME_STORE = "Open Store Button: Pressed";
    public static final String EMS_TRACKER_HOME_BACK_BUTTON = "Back Button: Pressed";
    public static final String EMS_TRACKER_SEARCH_APPEARED = "Search: Appeared";
    public static final String EMS_TRACKER_SEARCH_SEARCHED = "Search: Searched";
    public static final String EMS_TRACKER_SEARCH_TEXT_CLEARED = "Search: Text Field Cleared";
    public static final String EMS_TRACKER_SEARCH_CLOSED = "Search: Search Canceled";
    public static final String EMS_TRACKER_HOME_SEARCH = "Search: Bar Button Pressed";
    public static final String EMS_TRACKER_STORE_SEARCH_FAVORITED = "Search: Favorite Store";
    public static final String EMS_TRACKER_STORE_PRESSED = "Search: Store Touched";
    public static final String EMS_TRACKER_STORE_SEARCH_PRODUCT = "Search: Store Product Touched";

    public static final String EMS_TRACKER_HOME_BUTTON = "Home Button: Pressed";
    public static final String EMS_TRACKER_FAVORITE_APPEARED = "Favorites: Appeared";
    public static final String EMS_TRACKER_FAVORITES_TOGGLE = "Favorites: Toggle";
    public static final String EMS_TRACKER_FAVORITES_CHANGED = "Favorites: Changed";
    public static final String EMS_TRACKER_FAVORITE_PAGE_LOGIN = "Favorites: Login Required Alert Appeared";
    public static final String EMS_TRACKER_FAVORITE_SHOP_PAGE = "Favorites: Shop Fragment Appeared";
    public static final String EMS_TRACKER_FAVORITE_PRODUCT_PAGE = "Favorites: Product Fragment Appeared";
    public static final String EMS_TRACKER_FAVORITE_PRESSED = "Favorites Button: Pressed";

    public static final String EMS_TRACKER_PURCHASE_PAGE = "Purchase: Appeared";
    public static final String EMS_TRACKER_CART_REMOVE_PRODUCT = "Cart: Remove Product";
    public static final String EMS_TRACKER_CART_PURCHASE = "Cart: Purchase";
    public static final String EMS_TRACKER_CART_CHECKOUT = "Cart: Checkout";
    public static final String EMS_TRACKER_CART_VIEW = "Cart: Appeared";
    public static final String EMS_TRACKER_CART_PRESSED = "Cart Button: Pressed";
    public static final String EMS_TRACKER_CART_VIEW_STOPPED = "Cart: WebView Stopped";

    public static final String EMS_TRACKER_STORE_FAVORITED = "Favorites: Store Touched";

    public static final String EMS_TRACKER_LOGIN = "Login: Appeared";
    public static final String EMS_TRACKER_LOGIN_FAILED = "Login: Failed";
    public static final String EMS_TRACKER_LOGIN_BUTTON = "Login Submit Button: Pressed";
    public static final String EMS_TRACKER_LOGIN_SUCCESS = "Login: Logged In";
    public static final String EMS_TRACKER_LOGIN_BACK_BUTTON = "Login: Back Button Pressed";

    public static final String EMS_TRACKER_PRODUCT_DETAIL = "Product Detail: Product Appeared";
    public static final String EMS_TRACKER_PRODUCT_ADD_TO_BAG_BUTTON = "Product: Buy Now Pressed";
    public static final String EMS_TRACKER_PRODUCT_PURCHASE_LOGIN_ALERT = "Product: Purchase: Login Alert";
    public static final String EMS_TRACKER_PRODUCT_PURCHASE_LOGIN_ALERT_CANCELED = "Product: Purchase: Login Alert Cancelled";
    public static final String EMS_TRACKER_PRODUCT_ADDED_TO_BAG = "Product Detail: Product Added To Bag";
    public static final String EMS_TRACKER_PRODUCT_STORE_BUTTON = "Product: Store Pressed";
    /**
     * This value is identical to EMS_TRACKER_PRODUCT_SHARE, so either field produces the same
     * recorded event.
     */
    public static final String EMS_TRACKER_PRODUCT_SHARE_BUTTON = "Product: Share";
    public static final String EMS_TRACKER_PRODUCT_FAVORITE_BUTTON = "Product Detail: Favorite Button Clicked";
    public static final String EMS_TRACKER_PRODUCT_SEGMENT_CHANGED_DESCRIPTION = "Product: Segment Changed - Description";
    public static final String EMS_TRACKER_PRODUCT_SEGMENT_CHANGED_SHIPPING = "Product: Segment Changed - Shipping";
    public static final String EMS_TRACKER_PRODUCT_SEGMENT_CHANGED_POLICIES = "Product: Segment Changed - Policies";
    public static final String EMS_TRACKER_PRODUCT_IMAGE = "Product: Image";
    public static final String EMS_TRACKER_PRODUCT_IMAGE_CLOSED = "Image: Closed";
    public static final String EMS_TRACKER_PRODUCT_FAVORITED = "Product: Favorite Product";
    /**
     * Same string as EMS_TRACKER_PRODUCT_SHARE_BUTTON; changing one without the other would split
     * one event into two names.
     */
    public static final String EMS_TRACKER_PRODUCT_SHARE = "Product: Share";
    public static final String EMS_TRACKER_VARIANT_SELECTED = "Product Detail Popover: Variant Selected";

    public static final String EMS_TRACKER_LOGIN_DIALOG = "Alert: Login Dialog Appeared";

    public static final String EMS_TRACKER_HOME_SCROLLED = "Home: Scrolled";

    /**
     * These values are short words with no colon, unlike the event names, and they sit apart from
     * the "Area: Action" strings around them.
     */
    public static final String EMS_TRACKER_KEY_CATEGORY = "Category";
    public static final String EMS_TRACKER_KEY_PRODUCT = "Product";
    public static final String EMS_TRACKER_KEY_PRODUCT_PRICE = "ProductPrice";
    public static final String EMS_TRACKER_KEY_PRODUCT_QUANTITY = "Quantity";
    /**
     * This is the only key value written entirely in lower case, so any lookup by this string must
     * keep that case.
     */
    public static final String EMS_TRACKER_KEY_PURCHASE_ID = "purchaseid";
    public static final String EMS_TRACKER_KEY_STORE = "Store";
    public static final String EMS_TRACKER_VIDEO_APPEARED = "Video Player: Appeared";
    public static final String EMS_TRACKER_VIDEO_BUTTON = "Video Button: Pressed";

    public static final String EMS_TRACKER_LOGIN_REGISTRATION_APPEARED = "Register: Appeared";
    public static final String EMS_TRACKER_LOGIN_REGISTRATION_REGISTERED = "Register: Registered";
    public static final String EMS_TRACKER_LOGIN_REGISTRATION_FACEBOOK = "Register: Facebook Button Pressed";
    public static final String EMS_TRACKER_LOGIN_REGISTRATION_SUBMIT = "Register Button Submit: Pressed";
    public static final String EMS_TRACKER_FACEBOOK_LOGGED_IN = "Login: Facebook Logged In";
    public static final String EMS_TRACKER_LOGIN_REGISTRATION_FAILURE = "Login: Registration Failure";

    /**
     * This value is the literal word "none".
     */
    public static final String EMS_TRACKER_NIL_VALUE = "none";

    public static final String EMS_TRACKER_STORE = "Store: Appeared";

    public static final String EMS_TRACKER_LOADING_SCREEN = "Loading Screen: Appeared";

    public static final String EMS_TRACKER_WEBVIEW_LEGAL = "Webview: Legal Information Viewed";
    public static final String EMS_TRACKER_ACCOUNT = "Account: Appeared";

    public static final String EMS_TRACKER_INSTALLED = "App: Installed";

    /**
     * Like the refine segment event, this value ends with a space that is part of the recorded
     * name.
     */
    public static final String EMS_TRACKER_ACCOUNT_LINK_FACEBOOK_CLICKED = "Account: Link Facebook Button Pressed ";

    public static final String EMS_TRACKER_ACCOUNT_VIEW_PURCHASES_CLICKED = "Account: View Purchases Clicked";

    /**
     * The BigDecimal is built from a double literal, so it holds that double's exact binary value,
     * which is close to 999.99 but not exactly equal to it, and compareTo sees that exact value.
     */
    public static final BigDecimal CURRENCY_NO_DECIMAL_THRESHOLD =  new BigDecimal(999.99);
}
