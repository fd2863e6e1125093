/*
 * Posts campaign tracking events (start, download complete, registration complete and purchase
 * complete) as JSON to endpoints under a base URL read from a string resource. Each sender builds
 * a body from its arguments and from the store manager's device id, user details and saved cookie
 * list, then hands it to the app's HTTP manager. On success each listener overwrites the stored
 * cookie list with the response's cookieList array, so the stored list carries state from one call
 * into the next. Not-modified and failure replies are only logged.
 */
package com.valrofen.android.managers.campaign;

import com.android.volley.Request.Method;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.Helper;
import com.rennozo.android.error.RennozoException;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMSCampaignManager {

    /**
     * These endpoint paths are appended to the resource base URL by getCampaignURI, and each send
     * method uses one of them.
     */
    private static final String CAMPAIGN_START_URI = "/campaign/x/track/mobile/start";
    private static final String CAMPAIGN_PURCHASED_URI = "/campaign/x/track/mobile/purchase/complete";
    private static final String CAMPAIGN_REGISTERED_URI = "/campaign/x/track/mobile/registration/complete";
    private static final String CAMPAIGN_DOWNLOAD_COMPLETE = "/campaign/x/track/mobile/download/complete";

    /**
     * Sends an empty cookie list and stores the cookie list the server returns, which the
     * registration and purchase senders later read back. A null campaignId is sent as an empty
     * string. epass becomes a boolean, where nonzero means true, and a null epass throws
     * NullPointerException.
     */
    public static void sendStartEvent(String ref, String cid, Number epass, String campaignId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ref", ref);
            jsonObj.put("cid", cid);
            jsonObj.put("deviceId", EMPApplication.getInstance().getStoreManager().getUniqueDeviceId());
            jsonObj.put("cookieList", new JSONArray());
            jsonObj.put("campaignId", campaignId == null ? "" : campaignId);
            jsonObj.put("ePass", epass.intValue() != 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // getCampaignURI returns null when the joined URL is malformed, and that null is passed on
        // to the HTTP manager unchanged.
        URI uri = getCampaignURI(CAMPAIGN_START_URI);
        EMPApplication.getInstance().getHttpManager().executeJsonRequest(uri, Method.POST, false, jsonObj,  null, new EMSHttpManager.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, String tag, int maxage) {
                // get the cookie list
                try {
                    // getJSONArray throws JSONException when cookieList is missing or not an
                    // array. In that case the stored list is left unchanged.
                    JSONArray cookieList = response.getJSONArray("cookieList");
                    EMPApplication.getInstance().getStoreManager().setCookieList(cookieList.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onNotModified() {
                // No cookie list is stored on a not-modified reply; it is only logged.
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendStartEvent", "onNotModified", null);
            }

            @Override
            public void onFailure(RennozoException exception) {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendStartEvent", "onFailure", exception);
            }
        });
    }

    /**
     * Reports a completed registration for the current user. It sends the cookie list saved by
     * earlier campaign calls and a registration stamp in whole Unix seconds.
     */
    public static void sendRegisteredEvent(Number epass) {
        boolean enablePurchases = (epass.intValue() != 0);
        EMSStoreManager storeManager = EMPApplication.getInstance().getStoreManager();
        // Integer division truncates the milliseconds, so 12345 ms becomes 12 s.
        long now = System.currentTimeMillis() / 1000L;

        JSONObject requestJson = new JSONObject();
        try {
            // Parsing the stored cookie text throws JSONException if it is not a JSON array, and
            // the catch then abandons the request.
            JSONArray cList = new JSONArray(storeManager.getCookieList());
            // A current user with a non-null user object must exist here; otherwise this line
            // throws NullPointerException.
            requestJson.put("userId", storeManager.getCurrentUser().getUser().getUserId());
            requestJson.put("deviceId", storeManager.getUniqueDeviceId());
            requestJson.put("cookieList", cList);
            requestJson.put("userName", storeManager.getUsername());
            requestJson.put("userEmail", storeManager.getCurrentUser().getEmail());
            // Concatenating with an empty string makes the stamp a JSON string rather than a
            // number.
            requestJson.put("registrationStamp", "" + now);
            requestJson.put("ePass", enablePurchases);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        URI uri = getCampaignURI(CAMPAIGN_REGISTERED_URI);
        EMPApplication.getInstance().getHttpManager().executeJsonRequest(uri, Method.POST, false, requestJson, null, new EMSHttpManager.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, String tag, int maxage) {
                try {
                    // As in the start event, the response's cookie list replaces the stored one.
                    JSONArray cookieList = response.getJSONArray("cookieList");
                    EMPApplication.getInstance().getStoreManager().setCookieList(cookieList.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onNotModified() {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendRegisteredEvent", "onNotModified", null);
            }

            @Override
            public void onFailure(RennozoException exception) {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendRegisteredEvent", "onFailure", exception);
            }
        });
    }

    /**
     * Takes the user as an argument instead of reading the current user. It is the one sender that
     * posts no cookie list. ref and cid are added only when non-null, while campaignId is always
     * present and is empty if null.
     */
    public static void sendDownloadCompleteEvent(EMSCurrentUser user, String ref, String cid, Number epass, String campaignId) {
        boolean enablePurchases = (epass.intValue() != 0);
        EMSStoreManager storeManager = EMPApplication.getInstance().getStoreManager();
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("userId", user.getUser().getUserId());
            requestJson.put("deviceId", storeManager.getUniqueDeviceId());
            requestJson.put("userName", storeManager.getUsername());
            requestJson.put("userEmail", user.getEmail());
            requestJson.put("ePass", enablePurchases);
            requestJson.put("campaignId", campaignId == null ? "" : campaignId);
            if (ref != null)
                requestJson.put("ref", ref);
            if (cid != null)
                requestJson.put("cid", cid);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        URI uri = getCampaignURI(CAMPAIGN_DOWNLOAD_COMPLETE);
        EMPApplication.getInstance().getHttpManager().executeJsonRequest(uri, Method.POST, false, requestJson, null, new EMSHttpManager.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, String tag, int maxage) {
                try {
                    JSONArray cookieList = response.getJSONArray("cookieList");
                    // The returned cookie list becomes the stored one for later registration and
                    // purchase calls.
                    EMPApplication.getInstance().getStoreManager().setCookieList(cookieList.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onNotModified() {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendDownloadCompleteEvent", "onNotModified", null);
            }

            @Override
            public void onFailure(RennozoException exception) {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendDownloadCompleteEvent", "onFailure", exception);
            }
        });
    }

    /**
     * Reports a completed purchase identified by orderId, together with the buyer, the device, the
     * campaign and the stored cookie list.
     */
    public static void sendPurchaseRequest(EMSCurrentUser user, String source, Number orderId, Number epass, String campaignId) {
        boolean enablePurchases = (epass.intValue() != 0);
        EMSStoreManager storeManager = EMPApplication.getInstance().getStoreManager();
        JSONObject requestJson = new JSONObject();
        try {
            // Invalid stored cookie text throws JSONException here, and the request is then
            // abandoned before any field is sent.
            JSONArray cList = new JSONArray(storeManager.getCookieList());
            requestJson.put("buyerUserId", user.getUser().getUserId());
            requestJson.put("deviceId", storeManager.getUniqueDeviceId());
            requestJson.put("ePass", enablePurchases);
            requestJson.put("campaignId", campaignId == null ? "" : campaignId);
            requestJson.put("source",  "11main");
            // orderId is put as a Number, so it serializes as a JSON number.
            requestJson.put("sourceOrderId",  orderId);
            requestJson.put("cookieList", cList);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        URI uri = getCampaignURI(CAMPAIGN_PURCHASED_URI);
        EMPApplication.getInstance().getHttpManager().executeJsonRequest(uri, Method.POST, false, requestJson, null, new EMSHttpManager.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, String tag, int maxage) {
                try {
                    JSONArray cookieList = response.getJSONArray("cookieList");
                    EMPApplication.getInstance().getStoreManager().setCookieList(cookieList.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onNotModified() {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendPurchaseRequest", "onNotModified", null);
            }

            @Override
            public void onFailure(RennozoException exception) {
                Helper.logException(EMSCampaignManager.class.getSimpleName(), "sendPurchaseRequest", "onFailure", exception);
            };
        });
    }

    /**
     * Reads the base URL from the app's string resources on every call.
     */
    public static String getCampaignBaseUrl() {
        return EMPApplication.getInstance().getString(R.string.ems_campaign_url);
    }

    /**
     * Joins the base URL and the endpoint by plain concatenation, so the endpoint's leading slash
     * is the only separator between them. On URISyntaxException it logs the error and returns
     * null.
     */
    public static URI getCampaignURI(String endpoint){
        String url = getCampaignBaseUrl()+endpoint;
        URI targetUri = null;
        try {
            targetUri = new URI(url);
        } catch (URISyntaxException ex) {
            Helper.logException(EMSCampaignManager.class.getSimpleName(), "getURI exception", ex);
        }
        return targetUri;
    }

}
