/*
 * Keeps the app's session and catalog data on the device. Small values go into one private
 * shared-preferences file through RennozoPreferences under string keys: login, user, config,
 * coupon and campaign ids, favorites, and category, store and collection listings. Shop and
 * product results are serialized into files under the app's files directory. Several getters read
 * preferences once into a field, return that field afterwards, and swallow errors as null; their
 * setters update the field and write through. Listing keys join a prefix and every query parameter
 * with colons, so each parameter combination has its own entry.
 */
package com.valrofen.android.managers.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.util.Base64;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.events.FavoritesChangedEvent;
import com.valrofen.android.managers.EMSValue;
import com.valrofen.android.managers.category.EMSCategories;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.favorites.EMSFavorites;
import com.valrofen.android.managers.login.EMSConfig;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShops;
import com.valrofen.android.managers.retail.EMSShopsWithProducts;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.ui.EMPGlobals;
import com.rennozo.android.log.RennozoLog;
import com.rennozo.android.util.RennozoPreferences;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EMSStoreManager {
	private final static String TAG = EMSStoreManager.class.getSimpleName();
	/**
	 * Static locks, so they are shared by every instance: productLock serializes the product file
	 * reads and writes, and collectionLock does the same for the collection preference entries.
	 */
	private final static Object productLock = new Object();
	private final static Object collectionLock = new Object();
	private final static Object storeLock = new Object();
	protected static final String UTF8 = "utf-8";
	/**
	 * Password characters for the PBE key used by both encrypt and decrypt; changing them makes
	 * every stored password impossible to decrypt.
	 */
	private static final char[] SEC = "PLACEHOLDER_SECRET".toCharArray();

	/**
	 * Preference key names; renaming one leaves the value stored under the old name unreachable.
	 */
	private static final String usernameKey = "username";
	private static final String loginKey = "login";
	private static final String passwordKey = "password";
	private static final String currentUserKey = "currentUser";
	private static final String uniqueDeviceIdKey = "uniqueDeviceId";
	private static final String uniqueDeviceIdSentKey = "uniqueDeviceIdSent";
	private static final String installedKey = "installed";
	private static final String facebookLinkedKey = "facebookLinked";
	private static final String continueURLKey = "continueURL";
	private static final String categoriesKey = "categories";
	private static final String categoryKey = "category";
	private static final String storeCategoriesKey = "storeCategories"; // Not used
	private static final String childCategoriesKey = "childCategories";
	private static final String productsKey = "product";
	private static final String storesKey = "stores";
	private static final String storesWithProductsKey = "storesWithProducts";
	private static final String storeDetailKey = "storeDetail";
	private static final String collectionKey = "collection";
	private static final String productDetailKey = "productDetail";
	private static final String configKey = "config";
	private static final String couponIdKey = "couponId";
	private static final String couponCodeKey = "couponCode";
	private static final String campaignIdKey = "campaignId";
	private static final String campaignStoreIdKey = "campaignStoreId";
	private static final String favoritesKey = "favorites";
	private static final String cookieListKey = "cookieList";


	private String currentUsername = null;
	private String currentPassword = null;

	private EMSCurrentUser currentUser = null;
	private String uniqueDeviceId = null;
	private String continueURL = null;
	/**
	 * Boxed so that null can mean "not loaded yet"; while the field is null the getter goes back
	 * to preferences on each call.
	 */
	private Boolean installedState = null;
	private Boolean facebookLinked = null;
	private EMSLogin currentLogin = null;
	private EMSFavorites favorites;
	/**
	 * Taken only by isProductFavorited around its scan of the favorites field.
	 */
	private Lock initLock = new ReentrantLock();

	private EMSValue<EMSConfig> configValue = null;
	private EMSConfig config = null;
	private Long couponId = null;
	private String couponCode = null;
	private String campaignId = null;
	private Long campaignStoreId = null;
	private boolean currentUserInitThisSession;
	private String authCookie = null;

	private Application application;
	private SharedPreferences preferences;

	/**
	 * Held only in memory and never persisted, so these are lost with the instance.
	 */
	private Bitmap homeBitmap;
	private Integer currentBagCount;

	private Integer povHeight = null;
	private Float povRatio = null;

	//region Basic Caching

	private String keyComponent(Integer i) {
		// Turns a null key part into "none" so composed keys never contain "null"; the Integer and
		// Long overloads otherwise use toString.
		return (i == null) ? "none" : i.toString();
	}

	private String keyComponent(Long l) {
		return (l == null) ? "none" : l.toString();
	}

	private String keyComponent(String s) {
		// An empty string and null both become "none", so a search for "" and a search with no
		// terms share one cache entry.
		return (s == null || s.length() == 0) ? "none" : s;
	}
	//endregion

	//region Internal caching utilities

	public File cacheDirectory(String cacheId, Long objectId) {
		// Spreads cached files over subfolders named after the last two decimal digits of
		// objectId. For example, id 1234 gives topDigit 4 and secondDigit 3, so the path is
		// files/cache/<cacheId>/4/3/. A null id is treated as 0 and gives /0/0/. Because Java's %
		// keeps the sign, id -15 gives folders -5 and -1. mkdirs creates any missing parents, and
		// its result is not checked.
		if (objectId == null) {
			objectId = 0L;
		}
		Long topDigit = (objectId % 10);
		Long secondDigit = (objectId / 10) % 10;
		String pathName = application.getFilesDir() + "/cache/" + keyComponent(cacheId) + "/" + topDigit.toString() + "/" + secondDigit.toString() + "/";
		File fileLoc = new File(pathName);
		if (!fileLoc.exists())
			fileLoc.mkdirs();
		return fileLoc;
	}

	/**
	 * Java-serializes objectToSave into a file named objectKey. FileOutputStream truncates an
	 * existing file, so a save replaces the previous entry. IO errors are logged, not thrown, so
	 * callers cannot tell whether the write happened.
	 */
	protected void saveObject(File fileLocation, String objectKey, Serializable objectToSave) {
		try {
			File file = new File(fileLocation, objectKey);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
			os.writeObject(objectToSave);
			os.close();
		} catch (FileNotFoundException ex) {
			RennozoLog.e(TAG, "saveObject", "", ex);
		} catch (IOException ex) {
			RennozoLog.e(TAG, "saveObject", "", ex);
		}
	}

	/**
	 * Returns null both for a missing file and for any read or deserialization failure, so callers
	 * treat null as a cache miss. The caller's cast checks only the raw type, not the generic
	 * argument.
	 */
	protected Object loadObject(File fileLocation, String objectKey) {
		try {
			File file = new File(fileLocation, objectKey);
			if (!file.exists())
				return null;
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
			Object objectToLoad = is.readObject();
			is.close();
			return objectToLoad;
		} catch (FileNotFoundException ex) {
			RennozoLog.e(TAG, "loadObject", "", ex);
		} catch (IOException ex) {
			RennozoLog.e(TAG, "loadObject", "", ex);
		} catch (ClassNotFoundException ex) {
			RennozoLog.e(TAG, "loadObject", "", ex);
		}
		return null;
	}
	//endregion

	//region Getters/Setters

	public EMSStoreManager(Application ctx) {
		// The preferences file is opened once here, in private mode. setLogin later casts
		// application to EMPApplication, so that cast has to succeed.
		application = ctx;
		preferences = ctx.getSharedPreferences(EMPGlobals.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	public String getCampaignId() {
		String result = null;
		try {
			// Once the field is non-null it wins over preferences. A stored value of another type
			// throws ClassCastException, which is swallowed, and the getter returns null.
			if (campaignId == null) {
				campaignId = (String) RennozoPreferences.getObject(preferences, campaignIdKey);
			}
			result = campaignId;
		} catch (Exception e) {
		}
		return result;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
		// RennozoPreferences.setObject takes the value before the key, unlike getObject, which
		// takes only the key.
		RennozoPreferences.setObject(preferences, campaignId, campaignIdKey);
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
		RennozoPreferences.setObject(preferences, this.couponCode, couponCodeKey);
	}

	public String getCouponCode() {
		String result = null;
		try {
			if (couponCode == null) {
				couponCode = (String) RennozoPreferences.getObject(preferences, couponCodeKey);
			}
			result = couponCode;
		} catch (Exception e) {
		}
		return result;
	}

	public Long getCouponId() {
		Long result = null;
		try {
			if (couponId == null) {
				couponId = (Long) RennozoPreferences.getObject(preferences, couponIdKey);
			}
			result = couponId;
		} catch (Exception e) {
		}
		return result;
	}

	public void setCouponId(Long couponId) {
		this.couponId = couponId;
		RennozoPreferences.setObject(preferences, couponId, couponIdKey);
	}

	public Long getCampaignStoreId() {
		Long result = null;
		try {
			if (campaignStoreId == null) {
				campaignStoreId = (Long) RennozoPreferences.getObject(preferences, campaignStoreIdKey);
			}
			result = campaignStoreId;
		} catch (Exception e) {
		}
		return result;
	}

	public void setCampaignStoreId(Long campaignStoreId) {
		this.campaignStoreId = campaignStoreId;
		RennozoPreferences.setObject(preferences, campaignStoreId, campaignStoreIdKey);
	}

	public void setAuthCookie(String authCookie) {
		// Kept in memory only, unlike the cookie list further down, which is written to
		// preferences.
		this.authCookie = authCookie;
	}

	public String getAuthCookie() {
		return this.authCookie;
	}

	/**
	 * Null text is encrypted as an empty byte array, so a later decrypt yields "" rather than
	 * null. The key comes from SEC through PBEWithMD5AndDES. The salt is the bytes of the device's
	 * ANDROID_ID and the iteration count is 20, so stored ciphertext can be decrypted only where
	 * ANDROID_ID is the same. The result is Base64 without line breaks. Any failure is rethrown as
	 * a RuntimeException.
	 */
	protected String encrypt(String text) {
		try {
			byte[] result = null;
			if (text != null)
				result = text.getBytes(UTF8);
			else
				result = new byte[]{};
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEC));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Secure.getString(application.getContentResolver(), Secure.ANDROID_ID).getBytes(UTF8), 20));
			return new String(Base64.encode(pbeCipher.doFinal(result), Base64.NO_WRAP), UTF8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Mirror of encrypt with the same key, salt and iteration count. Base64.DEFAULT decoding also
	 * accepts the NO_WRAP text that encrypt produces. Failures surface as a RuntimeException,
	 * which getPassword catches.
	 */
	protected String decrypt(String base64String) {
		try {
			byte[] result = null;
			if (base64String != null)
				result = Base64.decode(base64String, Base64.DEFAULT);
			else
				result = new byte[0];
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEC));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Secure.getString(application.getContentResolver(), Secure.ANDROID_ID).getBytes(UTF8), 20));
			return new String(pbeCipher.doFinal(result), UTF8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Boolean getInstalledState() {
		Boolean result = null;
		try {
			if (installedState == null) {
				installedState = (Boolean) RennozoPreferences.getObject(preferences, installedKey);
			}
			result = installedState;
		} catch (Exception e) {
		}
		return result;
	}

	public void setInstalledState(Boolean state) {
		installedState = state;
		RennozoPreferences.setObject(preferences, state, installedKey);
	}

	public Boolean getFacebookLinkedKey() {
		Boolean result = null;
		try {
			if (facebookLinked == null) {
				facebookLinked = (Boolean) RennozoPreferences.getObject(preferences, facebookLinkedKey);
			}
			result = facebookLinked;
		} catch (Exception e) {
		}
		return result;
	}

	public void setFacebookLinkedKey(Boolean state) {
		facebookLinked = state;
		RennozoPreferences.setObject(preferences, state, facebookLinkedKey);
	}

	public String getPassword() {
		String result = null;
		try {
			if (currentPassword == null) {
				// If decryption fails, for example after ANDROID_ID has changed, the exception is
				// swallowed and the getter returns null.
				currentPassword = decrypt((String) RennozoPreferences.getObject(preferences, passwordKey));
			}
			result = currentPassword;
		} catch (Exception e) {
		}
		return result;
	}

	public void setPassword(String password) {
		currentPassword = password;
		// Only the encrypted form is persisted. setPassword(null) stores the encryption of an
		// empty array, so a fresh instance later reads it back as "".
		RennozoPreferences.setObject(preferences, encrypt(password), passwordKey);
	}

	public String getUsername() {
		String result = null;
		try {
			if (currentUsername == null) {
				currentUsername = (String) RennozoPreferences.getObject(preferences, usernameKey);
			}
			result = currentUsername;
		} catch (Exception e) {
		}
		return result;
	}

	public void setUsername(String username) {
		currentUsername = username;
		RennozoPreferences.setObject(preferences, username, usernameKey);
	}

	public String getContinueURL() {
		String result = null;
		try {
			if (continueURL == null) {
				continueURL = (String) RennozoPreferences.getObject(preferences, continueURLKey);
			}
			result = continueURL;
		} catch (Exception e) {
		}
		return result;
	}

	public void setContinueURL(String continueURL) {
		this.continueURL = continueURL;
		RennozoPreferences.setObject(preferences, continueURL, continueURLKey);
	}

	public EMSLogin getLogin() {
		EMSLogin result = null;
		try {
			if (currentLogin == null) {
				currentLogin = (EMSLogin) RennozoPreferences.getObject(preferences, loginKey);
			}
			result = currentLogin;
		} catch (Exception e) {
		}
		return result;
	}

	public void setLogin(EMSLogin value) {
		currentLogin = value;
		((EMPApplication) application).isLoggedIn = value != null;
		RennozoPreferences.setObject(preferences, value, loginKey);
	}

	public EMSValue<EMSConfig> getConfigValue() {
		EMSValue<EMSConfig> result = null;
		try {
			if (configValue == null) {
				configValue = (EMSValue<EMSConfig>) RennozoPreferences.getObject(preferences, configKey);
			}
			result = configValue;
		} catch (Exception e) {
		}
		return result;
	}

	public void setConfigValue(EMSValue<EMSConfig> configValue) {
		this.configValue = configValue;
		RennozoPreferences.setObject(preferences, configValue, configKey);
	}

	public EMSConfig getConfig() {
		EMSValue<EMSConfig> value = getConfigValue();
		// Reads through the stored EMSValue wrapper, not the config field, so the result is
		// whatever setConfigValue or setConfig last persisted.
		return (value == null) ? null : value.getValue();
	}

	public void setConfig(EMSConfig config) {
		this.config = config;
		// Wraps config in a new EMSValue with 0 and null as its other constructor arguments, so
		// getConfig returns it after a reload.
		setConfigValue(new EMSValue<EMSConfig>(0, null, config));
	}

	private String getCategoryKey(Long categoryId) {
		// For example, category 42 gives "category:42" and a null id gives "category:none".
		return categoryKey + ":" + keyComponent(categoryId);
	}

	public EMSValue<EMSCategory> getCategory(Long categoryId) {
		String key = getCategoryKey(categoryId);
		EMSValue<EMSCategory> result = null;
		try {
			result = (EMSValue<EMSCategory>) RennozoPreferences.getObject(preferences, key);
		} catch (Exception e) {
		}
		return result;
	}

	public void setCategory(Long categoryId, EMSValue<EMSCategory> value) {
		String key = getCategoryKey(categoryId);
		RennozoPreferences.setObject(preferences, value, key);
	}

	private String getCategoriesKey(Long categoryId, Long storeId) {
		// getCategories(null, null) uses "categories:none:none"; clearCollections reads that entry
		// as its list of root categories.
		return categoriesKey + ":" + keyComponent(categoryId) + ":" + keyComponent(storeId);
	}

	public EMSValue<EMSCategories> getCategories(Long categoryId, Long storeId) {
		String key = getCategoriesKey(categoryId, storeId);
		EMSValue<EMSCategories> result = null;
		try {
			result = (EMSValue<EMSCategories>) RennozoPreferences.getObject(preferences, key);
		} catch (Exception e) {
		}
		return result;
	}

	public void setCategories(Long categoryId, Long storeId, EMSValue<EMSCategories> value) {
		String key = getCategoriesKey(categoryId, storeId);
		RennozoPreferences.setObject(preferences, value, key);
	}

	public void setChildCategories(Long parentCategoryId, Long storeId, EMSValue<EMSCategories> value) {
		String key = getChildCategoriesKey(parentCategoryId, storeId);
		RennozoPreferences.setObject(preferences, value, key);
	}

	public EMSValue<EMSCategories> getChildCategories(Long parentCategoryId, Long storeId) {
		EMSValue<EMSCategories> result = null;
		String key = getChildCategoriesKey(parentCategoryId, storeId);

		try {
			result = (EMSValue<EMSCategories>) RennozoPreferences.getObject(preferences, key);
		} catch (Exception e) {
		}

		return result;
	}

	private String getChildCategoriesKey(Long parentCategoryId, Long storeId) {
		return childCategoriesKey + ":" + keyComponent(parentCategoryId) + ":" + keyComponent(storeId);
	}

	private String getStoresKey(Long categoryId, String searchTerms, int sort, int page, int size) {
		// sort is passed as an ordinal. For example, category 7, terms "shoes", sort 2, page 1 and
		// size 20 give "stores:7:shoes:2:1:20". Reordering EMSSort constants changes the keys and
		// orphans existing entries.
		return storesKey + ":" + keyComponent(categoryId) + ":" + keyComponent(searchTerms) + ":" + keyComponent(sort) + ":" + keyComponent(page) + ":" + keyComponent(size);
	}

	private String getStoresWithProductsKey(Long categoryId, String searchTerms, int sort, int page, int size, int pps, Long productId) {
		return storesWithProductsKey + ":" + keyComponent(categoryId) + ":" + keyComponent(searchTerms) + ":" + keyComponent(sort) + ":" + keyComponent(page) + ":" + keyComponent(size) + ":" + keyComponent(pps) + ":" + keyComponent(productId);
	}

	public EMSValue<EMSShops> getStores(Long categoryId, String searchTerms, EMSSort sort, int page, int size) {
		// sort.ordinal() runs outside the try, so a null sort throws NullPointerException instead
		// of returning null.
		String key = getStoresKey(categoryId, searchTerms, sort.ordinal(), page, size);
		EMSValue<EMSShops> result = null;
		try {
			result = (EMSValue<EMSShops>) RennozoPreferences.getObject(preferences, key);
		} catch (Exception e) {
		}
		return result;
	}

	public EMSValue<EMSShopsWithProducts> getStoresWithProducts(Long categoryId, String searchTerms, EMSSort sort, int page, int size, int pps, Long productId) {
		// Adds pps and productId to the store-list key, so these results never share an entry with
		// getStores.
		String key = getStoresWithProductsKey(categoryId, searchTerms, sort.ordinal(), page, size, pps, productId);
		EMSValue<EMSShopsWithProducts> result = null;
		try {
			result = (EMSValue<EMSShopsWithProducts>) RennozoPreferences.getObject(preferences, key);
		} catch (Exception e) {
		}
		return result;
	}

	public void setStores(Long categoryId, String searchTerms, EMSSort sort, int page, int size, EMSValue<EMSShops> value) {
		String key = getStoresKey(categoryId, searchTerms, sort.ordinal(), page, size);
		RennozoPreferences.setObject(preferences, value, key);
	}

	public void setStoresWithProducts(Long categoryId, String searchTerms, EMSSort sort, int page, int size, int pps, Long productId, EMSValue<EMSShopsWithProducts> value) {
		String key = getStoresWithProductsKey(categoryId, searchTerms, sort.ordinal(), page, size, pps, productId);
		RennozoPreferences.setObject(preferences, value, key);
	}

	private String getStoreDetailKey(Long storeId) {
		return storeDetailKey + ":" + keyComponent(storeId);
	}

	public EMSValue<EMSShop> getShop(Long storeId) {
		String key = getStoreDetailKey(storeId);
		// Shop details live in files, not preferences: the folder comes from storeId's digits and
		// the file is named "storeDetail:<id>".
		File cacheDir = cacheDirectory("stores", storeId);
		EMSValue<EMSShop> result = null;
		try {
			result = (EMSValue<EMSShop>) loadObject(cacheDir, key);
		} catch (Exception ex) {
		}
		return result;
	}

	public void setShop(Long storeId, EMSValue<EMSShop> value) {
		String key = getStoreDetailKey(storeId);
		File cacheDir = cacheDirectory("stores", storeId);
		saveObject(cacheDir, key, value);
	}

	private String getCollectionKey(Long collectionId) {
		return collectionKey + ":" + keyComponent(collectionId);
	}

	private String getCollectionKey(String collectionName) {
		return collectionKey + ":" + keyComponent(collectionName);
	}

	public EMSValue<EMSCollection> getCollectionById(Long collectionId) {
		// Ids and names share the "collection:" prefix, so collection id 5 and the collection name
		// "5" both map to "collection:5" and overwrite each other.
		String collectionKey = getCollectionKey(collectionId);
		EMSValue<EMSCollection> collection;

		// Read under collectionLock so that it cannot interleave with a setCollection or
		// setCollectionById write.
		synchronized (collectionLock) {
			try {
				collection = (EMSValue<EMSCollection>) RennozoPreferences.getObject(preferences, collectionKey);
			} catch (Exception ex) {
				collection = null;
			}
		}

		return collection;
	}

	public void setCollectionById(Long collectionId, EMSValue<EMSCollection> value) {
		String collectionKey = getCollectionKey(collectionId);

		synchronized (collectionLock) {
			RennozoPreferences.setObject(preferences, value, collectionKey);
		}
	}

	public EMSValue<EMSCollection> getCollection(String collectionName) {
		String collectionKey = getCollectionKey(collectionName);
		EMSValue<EMSCollection> collection;

		synchronized (collectionLock) {
			try {
				collection = (EMSValue<EMSCollection>) RennozoPreferences.getObject(preferences, collectionKey);
			} catch (Exception ex) {
				collection = null;
			}
		}

		return collection;
	}

	public void setCollection(String collectionName, EMSValue<EMSCollection> collection) {
		String collectionKey = getCollectionKey(collectionName);

		synchronized (collectionLock) {
			RennozoPreferences.setObject(preferences, collection, collectionKey);
		}
	}

	public void clearCollections() {
		// Clears the collection of each cached root category by writing null. It then clears the
		// null-id collection, the root category entry and the root categories listing. The listing
		// is cleared last because the loop needs it. With no cached root listing, nothing at all
		// is cleared. Collections stored by name are not touched.
		EMSValue<EMSCategories> categories = getCategories(null, null);
		if (categories == null || categories.getValue() == null)
			return;
		for (EMSCategory category : categories.getValue().getCategories()) {
			setCollectionById(category.getId(), null);
		}
		setCollectionById(null, null);
		setCategory(null, null);
		setCategories(null, null, null);
	}

	private String getProductsKey(Long categoryId, Long storeId, String searchTerms, int sort, int page, int size) {
		// Like the store key, but this one also includes storeId, and the entry is a file in a
		// folder chosen from storeId's digits.
		return productsKey + ":" + keyComponent(categoryId) + ":" + keyComponent(storeId) + ":" + keyComponent(searchTerms) + ":" + keyComponent(sort) + ":" + keyComponent(page) + ":" + keyComponent(size);
	}

	private String getProductDetailKey(Long productId) {
		return productDetailKey + ":" + keyComponent(productId);
	}

	public EMSValue<ArrayList<EMSProduct>> getProducts(Long categoryId, Long storeId, String searchText, EMSSort sort, int page, int size) {
		String key = getProductsKey(categoryId, storeId, searchText, sort.ordinal(), page, size);
		File cacheDir = cacheDirectory("products", storeId);
		EMSValue<ArrayList<EMSProduct>> result;

		// Every product load and save goes through productLock, so a load here never reads a file
		// while a save through these methods is still writing it.
		synchronized (productLock) {
			try {
				result = (EMSValue<ArrayList<EMSProduct>>) loadObject(cacheDir, key);
			} catch (Exception ex) {
				result = null;
			}
		}

		return result;
	}

	public EMSValue<EMSProduct> getProductDetail(Long productId) {
		String key = getProductDetailKey(productId);
		// A null id puts every product detail file in cache/productDetail/0/0/; productId appears
		// only in the file name.
		File cacheDir = cacheDirectory("productDetail", null);
		EMSValue<EMSProduct> result;

		synchronized (productLock) {
			try {
				result = (EMSValue<EMSProduct>) loadObject(cacheDir, key);
			} catch (Exception ex) {
				result = null;
			}
		}

		return result;
	}

	public void setProducts(Long categoryId, Long storeId, String searchText, EMSSort sort, int page, int size, EMSValue<ArrayList<EMSProduct>> value) {
		String key = getProductsKey(categoryId, storeId, searchText, sort.ordinal(), page, size);
		File cacheDir = cacheDirectory("products", storeId);

		synchronized (productLock) {
			saveObject(cacheDir, key, value);
		}
	}

	public void setProductDetail(Long productId, EMSValue<EMSProduct> value) {
		String key = getProductDetailKey(productId);
		File cacheDir = cacheDirectory("productDetail", null);

		synchronized (productLock) {
			saveObject(cacheDir, key, value);
		}
	}

	public EMSCurrentUser getCurrentUser() {
		EMSCurrentUser result = null;
		try {
			if (currentUser == null) {
				currentUser = (EMSCurrentUser) RennozoPreferences.getObject(preferences, currentUserKey);
			}
			result = currentUser;
		} catch (Exception e) {
		}
		return result;
	}

	public void setCurrentUser(EMSCurrentUser value) {
		currentUser = value;
		RennozoPreferences.setObject(preferences, value, currentUserKey);
	}

	public void setFavorites(EMSFavorites favorites) {
		this.favorites = favorites;
		// The field is set before the event is posted, so subscribers calling getFavorites already
		// see the new value. The event is posted before the value is persisted.
		EventBus.getDefault().post(new FavoritesChangedEvent());
		RennozoPreferences.setObject(preferences, favorites, favoritesKey);
	}

	public void clearFavorites() {
		this.favorites = null;
		EventBus.getDefault().post(new FavoritesChangedEvent());
		// favorites is already null here, so this writes null under the favorites key.
		RennozoPreferences.setObject(preferences, favorites, favoritesKey);
	}

	public EMSFavorites getFavorites() {
		if (favorites != null) {
			return favorites;
		}
		// A value loaded from preferences is not stored in the field. isProductFavorited reads
		// only the field, so it sees favorites only after setFavorites has run on this instance.
		return (EMSFavorites) RennozoPreferences.getObject(preferences, favoritesKey);
	}

	public boolean isProductFavorited(Long productId) {
		boolean result = false;
		initLock.lock();
		try {
			// Returns false for missing or empty favorites and for a null productId. Otherwise it
			// scans linearly, skips null entries and compares Long values with equals.
			if (favorites == null || favorites.getProducts() == null || favorites.getProducts().length == 0) {
				return result;
			}
			if (productId == null) {
				return result;
			} else {
				for (Long favoriteProductId : favorites.getProducts()) {
					if (favoriteProductId != null) {
						if (productId.equals(favoriteProductId)) {
							result = true;
							break;
						}
					}
				}
			}
		} finally {
			initLock.unlock();
		}
		return result;
	}
	//endregion

	public Bitmap getHomeBitmap() {
		return homeBitmap;
	}

	public void setHomeBitmap(Bitmap homeBitmap) {
		this.homeBitmap = homeBitmap;
	}


	public Integer getCurrentBagCount() {
		return currentBagCount;
	}

	public void setCurrentBagCount(Integer currentBagCount) {
		this.currentBagCount = currentBagCount;
	}


	//region device Id type of stuffs

	public String getUniqueDeviceId() {

		// Checks preferences first. When nothing is stored, it takes the id from readOrCreateUUID
		// and persists it, so later calls and later instances reuse the same value.
		if (uniqueDeviceId == null) {
			uniqueDeviceId = (String) RennozoPreferences.getObject(preferences, uniqueDeviceIdKey);
			if (uniqueDeviceId == null) {
				uniqueDeviceId = readOrCreateUUID();
				RennozoPreferences.setObject(preferences, uniqueDeviceId, uniqueDeviceIdKey);
			}
		}

		return uniqueDeviceId;
	}

	private String readOrCreateUUID() {
		String result = "";
		// Uses a ".uuidFile" at the root of external storage.
		File installation = new File(Environment.getExternalStorageDirectory(), ".uuidFile");
		if (installation == null)
			result = Secure.getString(application.getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
		else {
			try {
				// An existing file is read back with the platform charset. Otherwise a random UUID
				// is written to the file and returned. On an IOException the device's ANDROID_ID
				// is used instead.
				if (installation.exists()) {
					byte[] bytes = new byte[(int) installation.length()];
					FileInputStream in = new FileInputStream(installation);
					in.read(bytes);
					in.close();
					result = new String(bytes);
				} else {
					FileOutputStream out = new FileOutputStream(installation);
					result = UUID.randomUUID().toString();
					out.write(result.getBytes());
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
				result = Secure.getString(application.getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
			}

		}
		return result;
	}

	public Boolean isUniqueDeviceIdSent() {
		// An absent entry counts as not sent; otherwise the stored Boolean is read a second time
		// and returned.
		if (RennozoPreferences.getObject(preferences, uniqueDeviceIdSentKey) == null) {
			return false;
		} else {
			return (Boolean) RennozoPreferences.getObject(preferences, uniqueDeviceIdSentKey);
		}
	}

	public void setUniqueDeviceIdSent(boolean uniqueDeviceIDSent) {
		RennozoPreferences.setObject(preferences, new Boolean(uniqueDeviceIDSent), uniqueDeviceIdSentKey);
	}

	//endregion

	//region CookieList Id type of stuffs

	public void setCookieList(String cookieList) {
		// Not cached in a field, so each get reads preferences again.
		RennozoPreferences.setObject(preferences, cookieList, cookieListKey);
	}

	public String getCookieList() {
		return (String) RennozoPreferences.getObject(preferences, cookieListKey);
	}

	//endregion
}
