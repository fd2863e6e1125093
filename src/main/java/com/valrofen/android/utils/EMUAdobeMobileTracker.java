/*
 * Sends every event and page view to Adobe Mobile Analytics, events through trackAction and pages
 * through trackState. Each call first runs initialize if needed, which loads the config and fills
 * the static mappedEvents table. The name is then looked up there for an Adobe event code.
 * createContextMap merges that code with any parameters into the context data. onPause and
 * onResume stop and restart lifecycle collection.
 */
package com.valrofen.android.utils;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.valrofen.android.R;
import com.rennozo.android.log.RennozoLog;
import com.rennozo.android.tracker.RennozoBaseTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class EMUAdobeMobileTracker extends RennozoBaseTracker {
    private static boolean initialized = false;
    /**
     * Maps six app event names to Adobe commerce event codes; it stays null until initialize runs.
     */
    private static HashMap mappedEvents;

    private static synchronized void initialize(Context context) {
        if (!initialized) {
            try {
                String adobeApp = context.getString(R.string.adobe_app);
                // Reads ADBMobileConfig.json from the asset folder named by the adobe_app string.
                // On IOException the error is logged and setup continues without the override.
                InputStream is = context.getAssets().open(adobeApp + "/ADBMobileConfig.json");
                Config.overrideConfigStream(is);
            } catch (IOException e) {
                RennozoLog.e(EMUAdobeMobileTracker.class.getSimpleName(), "getApplicationContext().getAssets().open", e);
            }
            Config.setContext(context);

            mappedEvents = new HashMap();
            mappedEvents.put("Product Detail: Product Appeared", "prodView");
            mappedEvents.put("Cart: Appeared", "scView");
            mappedEvents.put("Product Detail: Product Added To Bag", "scAdd");
            mappedEvents.put("Cart: Remove Product", "scRemove");
            mappedEvents.put("Cart: Checkout", "scCheckout");
            mappedEvents.put("Cart: Purchase", "purchase");
            initialized = true;
        }
    }

    /**
     * Returns null for any name not in mappedEvents, and that null adds no &&events entry.
     * initialize must have run first, since mappedEvents starts out null.
     */
    public String mappedEventForName(String name) {
        return (String) mappedEvents.get(name);
    }

    public HashMap<String,Object> createContextMap(Map<Object, Object> parameters, String event) {
        HashMap<String, Object> cdata = new HashMap<String, Object>();

        // Keys are converted to strings; a null parameters map contributes nothing.
        if (parameters != null) {
            for (Object key : parameters.keySet()) {
                cdata.put(key.toString(), parameters.get(key));
            }
        }

        // Builds the semicolon-joined &&products value category;product;quantity;price, leaving
        // missing parts empty. For example, Product "Shoe" with Quantity 2 gives ";Shoe;2;".
        if (cdata.containsKey("Product")) {
            String categoryText = "";
            if (cdata.containsKey("Category")) {
                categoryText = cdata.get("Category").toString();
            }
            String productText = cdata.get("Product").toString();
            String quantityText = "";
            if (cdata.containsKey("Quantity")) {
                quantityText = cdata.get("Quantity").toString();
            }
            String priceText = "";
            if (cdata.containsKey("ProductPrice")) {
                priceText = cdata.get("ProductPrice").toString();
            }
            String products = categoryText + ";" + productText + ";" + quantityText + ";" + priceText;
            cdata.put("&&products", products);
        }

        if (event != null) {
            cdata.put("&&events", event);
        }

        // An empty map becomes null, so an unmapped name with no parameters is tracked with null
        // context data.
        if (cdata.isEmpty()) {
            cdata = null;
        }

        return cdata;
    }

    @Override
    public void logEvent(Context context, String name) {
        if (!initialized) {
            initialize(context);
        }
        Map<String, Object> params = createContextMap(null, mappedEventForName(name));
        Analytics.trackAction(name, params);
    }

    @Override
    public void logEventWithParams(Context context, String name, Map<Object, Object> parameters) {
        if (!initialized) {
            initialize(context);
        }
        Map<String, Object> params = createContextMap(parameters, mappedEventForName(name));
        Analytics.trackAction(name, params);
    }

    @Override
    public void logPage(Context context, String name) {
        if (!initialized) {
            initialize(context);
        }
        Map<String, Object> params = createContextMap(null, mappedEventForName(name));
        Analytics.trackState(name, params);
    }

    @Override
    public void logPageWithParams(Context context, String name, Map<Object, Object> parameters) {
        if (!initialized) {
            initialize(context);
        }
        Map<String, Object> params = createContextMap(parameters, mappedEventForName(name));
        Analytics.trackState(name, params);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        // Pauses Adobe lifecycle collection when the activity pauses; onResume restarts it with
        // the resumed activity.
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        Config.collectLifecycleData(activity);
    }

}
