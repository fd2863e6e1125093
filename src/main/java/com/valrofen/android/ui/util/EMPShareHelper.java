/*
 * Builds and launches a share chooser for a shop or a product, with text shaped for each app in a
 * fixed set of messaging and social apps. The public two- and three-argument entry points build
 * web URLs from URL-safe names and ids. On a thread pool they then shorten the URLs and save the
 * shop logo or product image as a PNG under external storage, wait for those tasks, and post the
 * results to the main thread. The overloads that run there compose an HTML email body and
 * length-limited tweet, SMS, Facebook and Google+ texts. They attach the saved PNG by a path that
 * must match the one downloadAndSave writes. A static lock, flag and timestamp let at most one
 * share start per second and block new shares while the flag is cleared.
 */
package com.valrofen.android.ui.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.EMSBaseManager;
import com.valrofen.android.managers.http.BitlyAndroid;
import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.ui.share.EMPFacebookShareActivity;
import com.valrofen.android.ui.share.EMPPinterestShareActivity;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Has only static members; the throttle fields below are shared by every share started in the
 * process, shop or product.
 */
public class EMPShareHelper extends EMSBaseManager {

	private static final String TAG = EMPShareHelper.class.getSimpleName();

	/**
	 * Cleared when a share passes the throttle; within this class only the catch blocks of the two
	 * chooser-building methods set it back to true, and while it is false both of them return at
	 * once.
	 */
	public static boolean canShare = true;
	/**
	 * Guards canShare and lastShare together, so the check-then-set done before each share is
	 * atomic across threads.
	 */
	public static Object shareLock = new Object();

	/**
	 * Appended to cut tweet text; its four characters are counted in every tweet budget that
	 * involves cutting.
	 */
	private static final String ELLIPSIS = " ...";

	/**
	 * Time in milliseconds of the last share that passed the throttle; another share within 1000
	 * ms of it is dropped.
	 */
	private static long lastShare = 0;

	/**
	 * Fetched once when the class loads, so the application instance must already exist when this
	 * class is first used.
	 */
	private static final ImageLoader imageLoader = EMPApplication.getInstance().getImageLoader();

	// Twitter max length = 140 characters
	private static int MAX_LENGTH_TWITTER = 140;
	/**
	 * Caps for SMS, Facebook and Google+ text; stringWithMaxLength appends "..." after cutting, so
	 * a capped text can be three characters longer than its cap.
	 */
	private static int MAX_LENGTH_SMS = 160;
	private static int MAX_LENGTH_FACEBOOK = 250;
	private static int MAX_LENGTH_GOOGLEPLUS = 3000;

	/**
	 * A description is added to a tweet only if the ellipsis plus at least this many characters
	 * still fit.
	 */
	private static int MIN_DESCRIPTION_LENGTH = 5;

	/**
	 * Every link in a tweet is counted as this many characters whatever its real length; both the
	 * header reserve and getTwitterLength use it.
	 */
	private static int TWITTER_URL_LENGTH = 22;
	/**
	 * Reserved for the attached image: callers pass 140 minus this, 117, as the tweet budget.
	 */
	private static int TWITTER_IMAGE_CHARACTERS_LENGTH = 23;

	private static Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * Turns a name into a URL path segment: characters outside A-Z, a-z and 0-9 become '-', the
	 * text is lowercased, and runs of '-' collapse to one, so "A & B" becomes "A---B", then
	 * "a---b", then "a-b". Null gives an empty string.
	 */
	private static String formattedStringForWeb(String someString){
		if (someString == null)
			return "";
		else
			return removeDuplicateChars(someString.replaceAll("[^A-Za-z0-9]", "-").toLowerCase(), '-');
	}
	
	/**
	 * Parses the text as HTML and keeps only its plain text, so tags are dropped and entities
	 * decoded; null gives an empty string.
	 */
	private static String stringRemovingHtml(String someString){
		if (someString == null)
			return "";
		else
			return android.text.Html.fromHtml(someString).toString();
	}

	/**
	 * With length 160, a 200-character text comes back as its first 160 characters plus "...", 163
	 * in all; shorter text is unchanged and null becomes empty.
	 */
	private static String stringWithMaxLength(String someString, int length){
		if ( someString == null)
			someString = "";
		else if ( someString.length() > length )
			someString = someString.substring(0, length) + "...";
		return someString; 
	}

	/**
	 * Composes seller, product name and short URL, then as much description as fits, weighing text
	 * with getTwitterLength so links count as TWITTER_URL_LENGTH. The short URL itself is never
	 * measured; headerLength reserves TWITTER_URL_LENGTH for it.
	 */
	private static String buildTwitterMessage(String sellerName, String productName, String productDescription, String shortProductUrl, int maxLength){
		String twitterPost = "";
		String seller = sellerName + " ";
		String prodDelimiter = ":\n ";
		String prod = productName + prodDelimiter;
		// Example: a 10-character seller name gives a seller part of 11, so headerLength is 11 +
		// 22 = 33.
		int headerLength = seller.length() + TWITTER_URL_LENGTH;
		int currTwitterLength = headerLength + getTwitterLength(prod);
		// The name alone overflows: it is cut, the description is dropped, and the URL ends the
		// tweet with no line break.
		if (currTwitterLength > maxLength){
			// Room left for name text after the header, the ellipsis and the three-character
			// delimiter; the substring below takes one more character off.
			int remainingLength = maxLength - headerLength - ELLIPSIS.length() - prodDelimiter.length();
			prod = prod.substring(0, remainingLength - 1) + ELLIPSIS + prodDelimiter;
			twitterPost = String.format("%s%s%s", seller, prod, shortProductUrl);
		}
		else{
			String shortUrl = shortProductUrl +"\n";
			// the URL is already counted at Twitter's length, only the line break is added
			currTwitterLength++;
			// now see if we've got at least 5 characters in the description
			if (currTwitterLength + ELLIPSIS.length() + MIN_DESCRIPTION_LENGTH > maxLength){
				// Not even the ellipsis plus MIN_DESCRIPTION_LENGTH characters would fit, so the
				// description is left out. With budget 117 and header 33, a 7-character name part
				// gives 40, then 41 with the line break, and 41 + 4 + 5 = 50 fits, so that case
				// skips this branch.
				twitterPost = String.format("%s%s%s", seller, prod, shortUrl);
			}
			else{
				String twitterDesc = productDescription;
				int twitterDescLength = getTwitterLength(productDescription);
				// Example: a description weighing 100 with 41 already used gives 141 > 117, so it
				// is cut to 117 - 41 - 4 = 72 weighted characters before the ellipsis.
				if (currTwitterLength + twitterDescLength > maxLength){
					int descriptionLength = maxLength - currTwitterLength - ELLIPSIS.length();
					twitterDesc = getTwitterMessage(productDescription, descriptionLength) + ELLIPSIS;
				}				
				twitterPost = String.format("%s%s%s%s", seller, prod, shortUrl, twitterDesc);
			}
		}		
		return twitterPost;
	}

	/**
	 * Starts from the raw character count, then for each whitespace-separated token that looks
	 * like a link adds the difference between TWITTER_URL_LENGTH and the token's length. Trailing
	 * non-letters are stripped first, so "shop.com," matches as a ".com" token while its comma
	 * still counts in the raw length.
	 */
	private static int getTwitterLength(String message){
		int twitterLength = message.length();
		String[] items = message.split("\\s+");
		for (String item : items){
			// special case - strip any non-alpha characters on the right
			item = item.replaceAll("[^a-zA-Z]+$", "");
			// special:  if it's a .com or .co, then just shortcut the appended string length
			//	to the length of Twitter's ending
			if ((item.toLowerCase().endsWith(".com")) ||
					(item.toLowerCase().endsWith(".co"))){
				// Example: "abc.com" has 7 characters, so 15 is added and it weighs 22.
				twitterLength += (TWITTER_URL_LENGTH - item.length());
			}
			else{
				try{
					URL url = new URL(item);
					twitterLength += (TWITTER_URL_LENGTH - item.length());
					try {
						URI uri = url.toURI();						
						if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("https"))){
							// An https link weighs one more than TWITTER_URL_LENGTH, 23.
							twitterLength += 1;
						}
					} catch (URISyntaxException e) {
					} 
				} catch (MalformedURLException e){}
			}
		}
		return twitterLength;
	}

	/**
	 * Cuts uglyMessage to fit twitterLength weighted characters; a budget below 1 gives "".
	 */
	private static String getTwitterMessage(String uglyMessage, int twitterLength){
		if ( twitterLength < 1)
			return "";
		// The first cut is by raw characters, which can still weigh more than the budget when the
		// kept text contains a link.
		String twitterMessage = uglyMessage.substring(0, Math.min(twitterLength, uglyMessage.length()));
		// special:  if the string is too long, might have been because of expansions
		//	of either "http:\\" or an ending ".com" (or other), so take that
		//	length and double that amount off
		int currTwitterLength = getTwitterLength(twitterMessage);
		if (  currTwitterLength > twitterLength){
			// Takes the overshoot off the budget once: budget 72 with a cut weighing 80 retries at
			// 64 characters, and no further check is made.
			int newLength = twitterLength + twitterLength - currTwitterLength;
			if ( newLength < 1)
				return "";
			twitterMessage = uglyMessage.substring(0, Math.min(newLength, uglyMessage.length()));
		}
		return twitterMessage;
	}

	/**
	 * Writes the product's default image, or for any other object the shop logo, to the share
	 * folder under external storage as product_<productId>.png or shop_<storeId>.png. The
	 * chooser-building methods rebuild these names to attach the file. Returns true only when
	 * compressing, flushing and closing all run without an exception; a null or empty image URL
	 * returns false before any download. Any object that is not an EMSProduct is cast to EMSShop.
	 */
	private static boolean downloadAndSave(Object objShared, boolean adjustAspect){
		boolean saveSucceeded = false;
		EMSShop shop = null;
		EMSProduct product = null;
		String imageUrl = null;
		String strFile = null;
		String filePath = null;

		if (objShared instanceof EMSProduct){
			product = (EMSProduct) objShared;
			// A product without a default image throws here; the calling task catches it.
			imageUrl = product.getDefaultImage().getProcessedUrl();
			if (imageUrl == null || imageUrl.isEmpty())
				return saveSucceeded;
		}
		else{						 
			shop = (EMSShop) objShared;
			imageUrl = shop.getLogoUrl();
			if (imageUrl == null || imageUrl.isEmpty())
				return saveSucceeded;
		}

		// load the full size image through the image loader so it can be
		//	saved locally for sharing
		String fullImage = imageUrl;
		// Blocks until the image is loaded; the only callers are tasks on the pool threads of the
		// public share methods, so the main thread does not wait here.
		Bitmap loadedImage = imageLoader.loadImageSync(fullImage);
		
		// Shops pass true and products false, so only logos are replaced by
		// Helper.createAspectAdjustedBitmap, given the loaded width and height.
		if (adjustAspect){
			// create a new, sized image
			Bitmap resizedImage = Helper.createAspectAdjustedBitmap(loadedImage, loadedImage.getWidth(), loadedImage.getHeight());
			loadedImage = resizedImage;
		}
		strFile = Environment.getExternalStorageDirectory().getAbsolutePath();			
		filePath = strFile + "/share";
		File dir = new File(filePath);
		File imageFile;
		// Created on first use; if the folder is missing, opening the stream below fails with
		// FileNotFoundException.
		if(!dir.exists())
			dir.mkdirs();
		if ( objShared instanceof EMSProduct )
			imageFile = new File(dir, "product_" + product.getProductId() +".png");
		else
			imageFile = new File(dir, "shop_" + shop.getStoreId() +".png");
		// An older file for the same id is removed, and the stream is opened without append, so
		// each share writes a fresh image.
		if (imageFile.exists())
			imageFile.delete();
		try {
			FileOutputStream fOut = new FileOutputStream(imageFile, false);
			// PNG is lossless, so the quality argument 85 has no effect.
			loadedImage.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			try {
				fOut.flush();
				fOut.close();
				saveSucceeded = true;
			} catch (IOException exL) {
				RennozoLog.d(TAG, "onLoadingComplete", "Error flushing or closing file: " + exL.getMessage());
			}			
		} catch (FileNotFoundException ex) {
			RennozoLog.d(TAG, "onLoadingComplete", "File not found: " + ex.getMessage());
		} catch (IOException eIO){
			RennozoLog.d(TAG, "onLoadingComplete", "Error accessing file: " + eIO.getMessage());
		}		
		return saveSucceeded;
	}

	/**
	 * Runs on the main thread with results from the public shareShop, builds the per-app texts and
	 * starts the chooser. shortUrl goes into every text and may be null if shortening failed;
	 * pinterestUrl is the long shop URL and goes only to the Pinterest screen.
	 */
	private static void shareShop(Activity context, EMSShop shop, String shortUrl, String pinterestUrl) {

		// Returns silently if a share is marked in progress or the last one started under a second
		// ago; otherwise records the time and clears canShare before leaving the lock.
		synchronized (shareLock) {
			if (!canShare) {
				return;
			}
			else {
				if (System.currentTimeMillis() - lastShare < 1000) {
					return;
				}
				else{
					lastShare = System.currentTimeMillis();
					canShare = false;
				}
			}
		}			

		try {
			Resources res = context.getResources();

			String imageUrl = shop.getLogoUrl();
			String title = shop.getName();
			String description = shop.getDescription();
			// A shop without a description uses its name in its place in every text.
			if ( description == null )
				description = shop.getName();

			// HTML email body with three %s slots, filled in order with the short URL as link
			// target, the shop name as link text, and the description.
			String strMsg = "<html><head><title></title></head><body><div id=\"uo\" " +
					"class=\"a3s\" style=\"overflow:\"><div dir=\"ltr\"><span " + 
					"style=\"font-family:arial,sans-serif;font-size:13px\"><span " +
					"style=\"color:rgb(0,0,0);font-family:Georgia\">Check out this " +
					"amazing store from <span style=\"color:rgb(34,34,34);" +
					"background:rgb(255,255,204)\">Shop</span><span style=\"color:rgb(34," +
					"34,34);background:rgb(255,255,204)\">front</span>.</span><br></span>" +
					"<div style=\"font-family:arial,sans-serif;font-size:13px\"><div><span>" +
					"<font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\"" +
					"><br></span></font></span></div><div><div><table border=\"0\" style=" +
					"\"color:rgb(34,34,34);font-family:arial;font-size:small\"><tbody><tr>" +
					"<table border=\"0\" style=\"color:rgb(34,34,34);font-family:arial;" +
					"font-size:small\"><tr><td width=\"400px\"><font size=\"4\">" +
					"<a href=\"%s\" target=\"_blank\">%s</a>" +
					"<br></font><br></strong><br></td></tr></table>" +
					"<tr><td width=\"400 \"><br></strong><br><span style=" +
					"\"color:rgb(87,90,94);font-family:Helvetica,Arial,sans-serif;" +
					"font-size:12px\">%s</span><br></td></tr></tbody></table></div><font " +
					"color=\"#000000\" face=\"Georgia,\"  ><br></font></div><div>" +
					"<br></div><div><font color=\"#000000\" face=\"Georgia\"><span " +
					"style=\"font-size:14px\">Sent using<br><a href=\"http://shopfront.example" +
					"\" target=\"_blank\"><span style=\"color:rgb(34,34,34);" +
					"background:rgb(255,255,204)\">Shop</span><span style=\"color:rgb(34,34,34);" +
					"background:rgb(255,255,204)\">front</span> shopping for Android</a></span>" +
					"</font></div><div><div><font color=\"#000000\" face=\"Georgia,\" >" +
					"<span style=\"font-size:14px\"><br></span></font></div><div>Hand-Selected " +
					"Shops & Boutiques. One Address.</div></div></div><div><br></div><br><div " +
					"dir=\"ltr\"><div style=\"color:rgb(136,136,136)\"></div></div><div " +
					"class=\"yj6qo\"></div><div class=\"adL\"></div></div><div class=\"adL\">" +
					"</div></div></body></html>";

			strMsg = String.format(strMsg, shortUrl, title, description);

			String strTweet = buildTwitterMessage("@Shopfront", title, stringRemovingHtml(description), shortUrl, MAX_LENGTH_TWITTER - TWITTER_IMAGE_CHARACTERS_LENGTH);

			String strFacebook = String.format("Shopfront: %s\n\n%s\n", title,
					stringWithMaxLength(stringRemovingHtml(description), MAX_LENGTH_FACEBOOK));
			// The short URL comes before the description, so the SMS cap cuts the description
			// first.
			String strSMS = String.format("Shopfront %s: %s", title,
					stringWithMaxLength(shortUrl + " " + stringRemovingHtml(description), MAX_LENGTH_SMS));
			// For shops the Google+ text carries the title and short URL only, without the
			// description.
			String strGooglePlus = String.format("Shopfront: %s\n\n%s\n", title,
					stringWithMaxLength(shortUrl, MAX_LENGTH_GOOGLEPLUS));
			File imageFile;
			// now get the file to attach
			String strFile = Environment.getExternalStorageDirectory().getAbsolutePath();			
			String filePath = strFile + "/share";
			File dir = new File(filePath);
			// Same folder and name downloadAndSave writes for this shop; the path is attached
			// whether or not that save succeeded.
			imageFile = new File(dir, "shop_" + shop.getStoreId() +".png");

			// Base intent handed to createChooser; below it is changed in place to become the
			// first matched app's intent.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			PackageManager pm = context.getPackageManager();

			// A separate plain-text ACTION_SEND query lists the apps that take shared text; only
			// those matched below are offered.
			final Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType("text/plain");
			final Intent openInChooser = Intent.createChooser(shareIntent, res.getString(R.string.share_chooser_text));
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
			List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
			// Becomes true at the first matched app, whose intent is the chooser's main one; later
			// apps go into EXTRA_INITIAL_INTENTS.
			boolean bSetFirst = false;
			for (int i = 0; i < resInfo.size(); i++) {
				// Extract the label and repackage it in a LabeledIntent
				ResolveInfo ri = resInfo.get(i);
				String packageName = ri.activityInfo.packageName;
				int icon = ri.icon;
				// Only Facebook, Pinterest, Twitter, Gmail, the stock messaging app and Google+
				// are offered; Pinterest and Twitter match by substring, so any package with those
				// words in its name is included.
				if (packageName.equals("com.facebook.katana") || packageName.contains("pinterest") || packageName.contains("twitter") || 
						packageName.equals("com.google.android.gm") || packageName.equals("com.android.mms") || 
						packageName.equals("com.google.android.apps.plus")) {
					RennozoLog.d(TAG, "shareShop", "other - package name = " + packageName);
					Intent generic;
					// Captured before bSetFirst changes, so it marks whether this app is the first
					// match.
					boolean target = !bSetFirst;
					// Later apps get an explicit component, so each chooser entry opens exactly
					// that activity.
					if (bSetFirst){
						generic = new Intent();
						generic.setComponent(new ComponentName(packageName,
								ri.activityInfo.name));
						generic.setAction(Intent.ACTION_SEND);
						generic.setType("text/plain");
					}
					else{
						// The first app reuses shareIntent, already held by the chooser, narrowed
						// to its package.
						generic = shareIntent;
						generic.setPackage(packageName);
						bSetFirst = true;
					}
					if (packageName.contains("twitter")) {
						// Twitter gets the tweet and the saved PNG, with the type switched to
						// images so the attachment is accepted.
						generic.putExtra(Intent.EXTRA_TEXT, strTweet)
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setType("image/*");
					} else if(packageName.equals("com.facebook.katana")) {
						// Facebook gets an intent for this app's own Facebook share screen. The
						// package given to LabeledIntent becomes this app's because the icon
						// resource id now belongs to this app.
						generic = EMPFacebookShareActivity.createStartActivityIntent(context, strFacebook, title,
								shortUrl, imageUrl);
						packageName = context.getPackageName();						
						icon = R.drawable.ic_facebook;
					} else if (packageName.contains("pinterest")) {
						// Pinterest likewise opens this app's own screen, given the raw
						// description and the long shop URL instead of the short one.
						generic = EMPPinterestShareActivity.createStartActivityIntent(context, description, title,
								pinterestUrl, imageUrl);
						packageName = context.getPackageName();
						icon = R.drawable.ic_pinterest;
					} else if(packageName.equals("com.android.mms")) {
						// The messaging app reads its text from the sms_body extra rather than
						// EXTRA_TEXT.
						generic.putExtra("sms_body", strSMS)
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setType("image/*");
					} else if (packageName.equals("com.google.android.apps.plus")) {
						generic.putExtra(Intent.EXTRA_TEXT, strGooglePlus)
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setType("image/*");
					} else if(packageName.equals("com.google.android.gm")) {
						// The later setType wins, so Gmail receives message/rfc822 with the HTML
						// converted to styled text by Html.fromHtml and the shop name as subject.
						generic.setType("text/plain");
						generic.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strMsg));
						generic.putExtra(Intent.EXTRA_SUBJECT, title);
						generic.setType("message/rfc822");
					}
					// Only when the first match was swapped for a Facebook or Pinterest screen
					// does the chooser's main intent need replacing; otherwise shareIntent was
					// already changed in place.
					if (target && generic != shareIntent) {
						// The app's own Facebook or Pinterest screen becomes the chooser's target
						// in place of the bare app, which would share nothing.
						shareIntent = generic;
						openInChooser.putExtra(Intent.EXTRA_INTENT, shareIntent);
					}
					RennozoLog.d(TAG, "shareShop", "intent adding - loadLabel = " + ri.loadLabel(pm));
					// The chooser's main intent is kept out of the extra list, so the first app is
					// not shown twice.
					if (shareIntent != generic)
						intentList.add(new LabeledIntent(generic, packageName, ri.loadLabel(pm), icon));
				}
			}
			LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[ intentList.size() ]);
			RennozoLog.d(TAG, "shareShop", "extra Intents size " + intentList.size());
			// no good candidates found, so let the user know
			if (!bSetFirst) {
				// The cast needs the calling activity to be an EMPBaseActivity; the dialog's
				// positive listener does nothing.
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.notShareableTitle,
						R.string.notShareableText,
									R.string.dialog_positive);
				dialog.setPositiveListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				dialog.show(((EMPBaseActivity)context).getSupportFragmentManager(), "dialog");
			}
			else {
				// The extra intents are shown beside the main intent in the system chooser.
				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
				context.startActivity(openInChooser);
			}
		} catch (Throwable e) {
			// Any failure, including a failed cast or activity start, sets the flag back so later
			// shares can run; lastShare keeps its value, so a retry within a second is still
			// dropped.
			synchronized (shareLock) {
				canShare = true;
			}
			RennozoLog.e(TAG, "Exception received while sharing product:", e);
		}
	}

	/**
	 * Entry point for sharing a shop: builds the long shop URL, then on a two-thread pool shortens
	 * it and saves the logo in parallel. invokeAll blocks the calling thread until both tasks end.
	 * The chooser is then built on the main thread by a posted Runnable.
	 */
	public static void shareShop(Activity context, EMSShop shop) {
		String eName = "";
		try {
			// formattedStringForWeb leaves only a-z, 0-9 and '-', which URLEncoder passes through
			// unchanged; every Java platform supports UTF-8, so this catch is not expected to run.
			eName = URLEncoder.encode(formattedStringForWeb(shop.getName()), "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return;
		}

		// Layout: preface string resource, encoded name, "s", shop id, then a fixed query
		// parameter.
		String url = String.format("%s/%s/s/%s?%s", 
				context.getString(R.string.pinterestAppUrlPreface), eName, shop.getId(), "ref=oVmr0MLIZkKu2g7UJlQXKg");
		
		final String shareUrl = url;

		ExecutorService es = Executors.newFixedThreadPool(2);

		List<Callable<String>> runnables = new ArrayList<Callable<String>>();

		// shorten the shop URL
		runnables.add( new Callable<String>() {
			@Override
			public String call() {
				String shortUrl = null;
				try {
					// Any failure here leaves the short URL null instead of stopping the share.
					BitlyAndroid bitly = EMPApplication.getInstance().getHttpManager().createBitly();
					shortUrl = bitly.getShortUrl(shareUrl);					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return shortUrl;
			}
		});

		// save the shop logo for attaching
		runnables.add( new Callable<String>() {
			@Override
			public String call() throws Exception {
				try {
					// The boolean result is ignored; the chooser attaches whatever file exists at
					// the expected path.
					downloadAndSave(shop, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});

		try { 
			// invokeAll waits for every task and returns futures in list order, so index 0 holds
			// the shortening result.
			List<Future<String>> future = es.invokeAll(runnables);

			final String shopShortUrl = future.get(0).get();

			// The chooser must start on the main thread, so the second stage is posted to the main
			// looper rather than run on this thread.
			final Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.post( new Runnable() {
				@Override
				public void run() {
					shareShop(context, shop, shopShortUrl, shareUrl);
				}
			});

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the tasks succeeded, so the pool's threads end once its tasks
			// are done.
			es.shutdown();
		}
	}


	/**
	 * Drops a character only when it equals c and so did the one before it, so runs of c shrink to
	 * one while other repeats stay: "a--b" gives "a-b" but "aab" is unchanged.
	 */
	static String removeDuplicateChars(String inString, Character c) {

		String ch = c.toString();
		// Starts empty, so the first character is always kept.
		String duplicate = "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < inString.length(); i++) {
			String letter = inString.substring(i, i+1);
			if ((!letter.equals(ch) || (!letter.equals(duplicate)))) {
				sb.append(letter);
			}
			duplicate = letter;
		}
		return sb.toString();
	}

	/**
	 * Entry point for sharing a product: like the shop version, but a three-thread pool shortens
	 * the shop URL and the product URL and saves the product image in parallel. The long product
	 * URL is passed on for the Pinterest screen.
	 */
	public static void shareProduct(Activity context, EMSProduct product, final EMSShop shop) {
		String eShopName = "";
		try {
			eShopName = URLEncoder.encode(formattedStringForWeb(shop.getName()), "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return;
		}
		
		String eProductName = "";
		try {
			eProductName = URLEncoder.encode(formattedStringForWeb(product.getName()), "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return;
		}
		
		final String shopUrl = String.format("%s/%s/s/%s?%s", 
				context.getString(R.string.pinterestAppUrlPreface), eShopName, shop.getId(), "ref=oVmr0MLIZkKu2g7UJlQXKg");
		
		// The product URL nests the product name and id under the shop name: preface, shop,
		// product, "p", product id, fixed parameter.
		final String productUrl = String.format("%s/%s/%s/p/%s?%s", 
				context.getString(R.string.pinterestAppUrlPreface), eShopName, eProductName, product.getProductId(), "ref=oVmr0MLIZkKu2g7UJlQXKg");

		ExecutorService es = Executors.newFixedThreadPool(3);

		List<Callable<String>> runnables = new ArrayList<Callable<String>>();
		
		// shorten the shop URL
		runnables.add( new Callable<String>() {
			@Override
			public String call() {
				String shortUrl = null;
				try {
					BitlyAndroid bitly = EMPApplication.getInstance().getHttpManager().createBitly();
					shortUrl = bitly.getShortUrl(shopUrl);					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return shortUrl;
			}
		});

		// shorten the product URL
		runnables.add( new Callable<String>() {
			@Override
			public String call() {
				String shortUrl = null;
				try {
					BitlyAndroid bitly = EMPApplication.getInstance().getHttpManager().createBitly();
					shortUrl = bitly.getShortUrl(productUrl);					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return shortUrl;
			}
		});

		// save the product image for attaching
		runnables.add( new Callable<String>() {
			@Override
			public String call() throws Exception {
				try {
					// Passing false skips the bitmap replacement, so the image is saved as loaded;
					// a product with no default image throws inside and is caught here.
					downloadAndSave(product, false);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		});

		try { 
			List<Future<String>> future = es.invokeAll(runnables);
			
			// Futures follow task order: 0 is the short shop URL, 1 the short product URL, and
			// either may be null if shortening failed.
			final String shopShortUrl = future.get(0).get();
			final String productShortUrl = future.get(1).get();

			final Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.post( new Runnable() {
				@Override
				public void run() {
					// This overload takes the shop before the product.
					shareProduct(context, shop, product, shopShortUrl, productShortUrl, shopUrl, productUrl);
				}
			});

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			es.shutdown();
		}
	}

	/**
	 * Runs on the main thread with the results of the public three-argument shareProduct and
	 * builds a chooser like the shop version with product texts. The short product URL goes into
	 * the tweet, SMS, Google+, Facebook and email; the short shop URL only links the shop name in
	 * the email; the long productUrl goes to the Pinterest screen.
	 */
	public static void shareProduct(Activity context, EMSShop shop, EMSProduct product, String shortShopUrl, String shortProductUrl, String shopUrl, String productUrl) {

		// Same lock and fields as the shop version, so a shop share and a product share also
		// throttle each other.
		synchronized (shareLock) {
			if (!canShare) {
				return;
			}
			else {
				if (System.currentTimeMillis() - lastShare < 1000) {
					return;
				}
				else{
					lastShare = System.currentTimeMillis();
					canShare = false;
				}
			}
		}

		try {
			Resources res = context.getResources();

			// The Facebook and Pinterest screens get the thumbnail URL, not the processed URL
			// saved for attachments; it is null when the product has no default image.
			String imageUrl = product.getDefaultImage() == null ? null : product.getDefaultImage().getThumbnailUrl();
			String title = product.getName();
			String description = product.getDescription();

			// Always empty, so the price slot in the email shows nothing.
			String price = "";

			// Six %s slots, in order: short product URL, product name, short shop URL, shop name,
			// price and description.
			String strMsg = "<html><head><title></title></head><body><div id=\"uo\" " +
					"class=\"a3s\" style=\"overflow:\"><div dir=\"ltr\"><span " + 
					"style=\"font-family:arial,sans-serif;font-size:13px\"><span " +
					"style=\"color:rgb(0,0,0);font-family:Georgia\">Check out this " +
					"amazing product from <span style=\"color:rgb(34,34,34);" +
					"background:rgb(255,255,204)\">Shop</span><span style=\"color:rgb(34," +
					"34,34);background:rgb(255,255,204)\">front</span>.</span><br></span>" +
					"<div style=\"font-family:arial,sans-serif;font-size:13px\"><div><span>" +
					"<font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\"" +
					"><br></span></font></span></div><div><div><table border=\"0\" style=" +
					"\"color:rgb(34,34,34);font-family:arial;font-size:small\"><tbody><tr>" +
					"<table><tr><td width=\"240px\" style=\"padding:0px\"></td><td style=\"text-align:left;vertical-align:center;padding:0\"><font size=\"4\">" +
					"<a href=\"%s\" target=\"_blank\">%s</a><br></font><span style=\"color:rgb(87,90,94);font-family:Helvetica,Arial,sans-serif;font-size:16px;line-height:24px\">by </span>" + 
					"<strong style=\"font-family:Helvetica,Arial,sans-serif;font-size:16px;line-height:24px;text-transform:uppercase\"><a href=\"%s\" " +
					"target=\"_blank\"><font color=\"#444444\">%s</font></a></strong><br>" +
					"<font style=\"color:rgb(87,90,94);font-family:Helvetica,Arial,sans-serif;font-size:16px;line-height:24px\"><" + 
					"strong style=\"line-height:24px;font-family:Georgia\" >" +
					"<font color=\"#EE5647\">%s</font><br></td>" +
					"</tr></tr><table><tr><td width=\"400px\"></strong>" +
					"<br><span style=" +
					"\"color:rgb(87,90,94);font-family:Helvetica,Arial,sans-serif;" +
					"font-size:12px\">%s</span><br></td></tr></tbody></table></div><font " +
					"color=\"#000000\" face=\"Georgia,\"  ><br></font></div><div>" +
					"<br></div><div><font color=\"#000000\" face=\"Georgia\"><span " +
					"style=\"font-size:14px\">Sent using<br><a href=\"http://shopfront.example" +
					"\" target=\"_blank\"><span style=\"color:rgb(34,34,34);" +
					"background:rgb(255,255,204)\">Shop</span><span style=\"color:rgb(34,34,34);" +
					"background:rgb(255,255,204)\">front</span> shopping for Android</a></span>" +
					"</font></div><div><div><font color=\"#000000\" face=\"Georgia,\" >" +
					"<span style=\"font-size:14px\"><br></span></font></div><div>Hand-Selected " +
					"Shops & Boutiques. One Address.</div></div></div><div><br></div><br><div " +
					"dir=\"ltr\"><div style=\"color:rgb(136,136,136)\"></div></div><div " +
					"class=\"yj6qo\"></div><div class=\"adL\"></div></div><div class=\"adL\">" +
					"</div></div></body></html>";

			strMsg = String.format(strMsg, shortProductUrl, title, shortShopUrl, shop.getName(), price, description);
			String strTweet = buildTwitterMessage("@Shopfront", title, stringRemovingHtml(description), shortProductUrl, MAX_LENGTH_TWITTER - TWITTER_IMAGE_CHARACTERS_LENGTH);
			String strSMS = String.format("Shopfront %s: %s", title,
					stringWithMaxLength(shortProductUrl + " " + stringRemovingHtml(description), MAX_LENGTH_SMS));
			String strFacebook = String.format("Shopfront: %s\n\n%s\n", title,
					stringWithMaxLength(stringRemovingHtml(description), MAX_LENGTH_FACEBOOK));
			
			if (product.getDefaultImage() != null) product.getDefaultImage().getProcessedUrl();

			// For products the Google+ text adds a labelled short link before the description, all
			// under the 3000 cap.
			String strGooglePlus = String.format("Shopfront: %s\n\n%s\n", title,
					stringWithMaxLength("Visit Product:\n" + shortProductUrl + " \n\n" + stringRemovingHtml(description), MAX_LENGTH_GOOGLEPLUS));

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			PackageManager pm = context.getPackageManager();

			final Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType("text/plain");
			final Intent openInChooser = Intent.createChooser(shareIntent, res.getString(R.string.share_chooser_text));
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
			List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

			// the file saved by downloadAndSave
			String strFile = Environment.getExternalStorageDirectory().getAbsolutePath();			
			String filePath = strFile + "/share";
			File dir = new File(filePath);
			// Must match the name downloadAndSave uses for products.
			File imageFile = new File(dir, "product_" + product.getProductId() +".png");

			// Same selection as the shop version: the first matched app becomes the chooser's main
			// intent and later ones become extra entries.
			boolean bSetFirst = false;
			for (int i = 0; i < resInfo.size(); i++) {
				// Extract the label and repackage it in a LabeledIntent
				ResolveInfo ri = resInfo.get(i);
				String packageName = ri.activityInfo.packageName;
				int icon = ri.icon;
				if (packageName.equals("com.facebook.katana") || packageName.contains("pinterest") || packageName.contains("twitter") || 
						packageName.equals("com.google.android.gm") || packageName.equals("com.android.mms") || 
						packageName.equals("com.google.android.apps.plus")) {
					RennozoLog.d(TAG, "shareShop", "other - package name = " + packageName);
					Intent generic;
					boolean target = !bSetFirst;
					if (bSetFirst){
						generic = new Intent();
						generic.setComponent(new ComponentName(packageName,
								ri.activityInfo.name));
						generic.setAction(Intent.ACTION_SEND);
						generic.setType("text/plain");
					}
					else{
						generic = shareIntent;
						generic.setPackage(packageName);
						bSetFirst = true;
					}
					if (packageName.contains("twitter")) {
						generic.putExtra(Intent.EXTRA_TEXT, strTweet)
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setType("image/*");
					} else if(packageName.equals("com.facebook.katana")) {
						generic = EMPFacebookShareActivity.createStartActivityIntent(context, strFacebook, title,
								shortProductUrl, imageUrl);
						packageName = context.getPackageName();
						icon = R.drawable.ic_facebook;
					} else if (packageName.contains("pinterest")) {
						// Pinterest gets the long product URL and the raw description, which may
						// still contain HTML.
						generic = EMPPinterestShareActivity.createStartActivityIntent(context, description, title,
								productUrl, imageUrl);
						packageName = context.getPackageName();
						icon = R.drawable.ic_pinterest;
					} else if(packageName.equals("com.android.mms")) {
						generic.putExtra("sms_body", strSMS)
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setType("image/*");
					} else if (packageName.equals("com.google.android.apps.plus")) {
						generic.putExtra(Intent.EXTRA_TEXT, strGooglePlus)
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setType("image/*");
					} else if(packageName.equals("com.google.android.gm")) {
						generic.setType("text/plain");
						generic.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strMsg));
						generic.putExtra(Intent.EXTRA_SUBJECT, title);
						generic.setType("message/rfc822");
					}
					if (target && generic != shareIntent) {
						// The app's own Facebook or Pinterest screen becomes the chooser's target
						// in place of the bare app, which would share nothing.
						shareIntent = generic;
						openInChooser.putExtra(Intent.EXTRA_INTENT, shareIntent);
					}
					RennozoLog.d(TAG, "shareProduct", "intent adding - loadLabel = " + ri.loadLabel(pm));
					// Skipped when this intent is already the chooser's main one.
					if (shareIntent != generic)
						intentList.add(new LabeledIntent(generic, packageName, ri.loadLabel(pm), icon));
				}
			}
			LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[ intentList.size() ]);
			RennozoLog.d(TAG, "shareProduct", "extra Intents size " + intentList.size());
			// no good candidates found, so let the user know
			if (!bSetFirst) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.notShareableTitle,
						R.string.notShareableText,
									R.string.dialog_positive);
				dialog.setPositiveListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				// Needs the calling activity to be an EMPBaseActivity.
				dialog.show(((EMPBaseActivity)context).getSupportFragmentManager(), "dialog");
			}
			else {
				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
				context.startActivity(openInChooser);
			}
		} catch (Throwable e) {
			// Sets the flag back so one failed attempt does not block every later share.
			synchronized (shareLock) {
				canShare = true;
			}
			RennozoLog.e(TAG, "Exception received while sharing product:", e);
		}
	}
}
