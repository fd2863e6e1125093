/*
 * Sends the app's API calls through one Volley queue and hands the answers back through callbacks.
 * Every request method ends in send, executeListRequest, sendJson or sendString. Each of these
 * builds an anonymous Volley request whose headers are fixed at build time, records ETag and
 * Cache-Control into its own two-slot array while parsing, and reads them back when delivering.
 * add sets the shared time-out and retry policy and turns off Volley's cache. Failures go through
 * errorListener, which splits 304s from errors, except in sendForResult, which passes every
 * failure on with the raw VolleyError.
 */
package com.valrofen.android.managers.http;

import android.app.Application;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valrofen.android.R;
import com.valrofen.android.managers.error.EMSErrorManager;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the managers' requests through one Volley queue. Every request carries the device id, the
 * stored login's Authorization and, given a tag, If-None-Match; answers report their ETag and
 * Cache-Control max-age, and a 304 reaches the listener as onNotModified.
 */
public class EMSHttpManager {
    private static final String TAG = EMSHttpManager.class.getSimpleName();

    /**
     * Meant for the noRetry arguments: true makes add build the retry policy with zero retries, so
     * the request is tried once.
     */
    public static final boolean REQUEST_NO_RETRY = true;
    public static final String DEVICE_ID_HEADER = "X-Device-Id";
    /**
     * Time-out of the first attempt, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Finds the first max-age directive anywhere in Cache-Control; for "public, max-age=300",
     * group 1 is "300".
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    /**
     * Callback for a single parsed object. tag is the answer's ETag (null if absent), and maxAge
     * is its Cache-Control max-age in seconds, or 0 if absent. onNotModified replaces onSuccess
     * when errorListener sees a 304.
     */
    public interface Listener<T> {
        void onSuccess(T result, String tag, int maxAge);

        void onNotModified();

        void onFailure(RennozoException ex);
    }

    /**
     * Same contract as Listener, but the result is the list a JacksonListRequest collects; only
     * executeListRequest uses it.
     */
    public interface ListListener<T> {
        void onSuccess(List<T> result, String tag, int maxAge);

        void onNotModified();

        void onFailure(RennozoException ex);
    }

    /**
     * Used by sendString and sendForResult. It has no onNotModified, and onFailure also gets the
     * raw VolleyError. Through sendForResult, a 304 arrives here as onFailure, classified as
     * Generic.
     */
    public interface PassListener<T> {
        void onSuccess(T result, String tag, int maxAge);

        void onFailure(Exception ex, VolleyError volleyError);
    }

    private final Application application;
    private final String baseUrl;
    private final EMSErrorManager errorManager;
    private final EMSStoreManager storeManager;
    private final RequestQueue queue;
    private final ObjectMapper mapper;

    public EMSHttpManager(Application application, String baseUrl, EMSErrorManager errorManager, EMSStoreManager storeManager) {
        this.application = application;
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.errorManager = errorManager;
        this.storeManager = storeManager;
        this.queue = Volley.newRequestQueue(application);
        this.mapper = new ObjectMapper();
        this.mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Each call builds a new shortener from the bitly_url, bitly_login and bitly_api_key string
     * resources. Its getShortUrl blocks, so it has to run off the main thread.
     */
    public BitlyAndroid createBitly() {
        return new BitlyAndroid(application.getString(R.string.bitly_url),
                application.getString(R.string.bitly_login), application.getString(R.string.bitly_api_key));
    }

    /**
     * Volley cancels the requests whose tag equals the given object. add sets a tag only when a
     * non-null context was passed, so requests from the context-less overloads, sendJson and
     * sendString never match.
     */
    public void cancelRequests(Object tag) {
        queue.cancelAll(tag);
    }

    /**
     * 401 and 403 are NotAuthorized, other answers of 500 up and unreadable bodies are Server;
     * anything else (no answer, a time-out, another 4xx) is Generic.
     */
    public static EMSErrorType convertVolleyErrorToRennozo(VolleyError error) {
        // The type checks come before the status check, so an AuthFailureError or ParseError is
        // classified whatever its status. A null error skips the response check and yields
        // Generic. Example: a 404 response gives Generic, while a 503 gives Server.
        if (error instanceof AuthFailureError) {
            return EMSErrorType.NotAuthorized;
        }
        if (error instanceof ParseError) {
            return EMSErrorType.Server;
        }
        if (error != null && error.networkResponse != null) {
            int status = error.networkResponse.statusCode;
            if (status == 401 || status == 403) {
                return EMSErrorType.NotAuthorized;
            }
            if (status >= 500) {
                return EMSErrorType.Server;
            }
        }
        return EMSErrorType.Generic;
    }

    /**
     * A non-null tag is sent as If-None-Match, so an unchanged resource comes back through
     * onNotModified. context becomes the Volley tag that cancelRequests matches. One retry is
     * allowed.
     */
    public <T> void executeRequest(String uri, int method, String tag, Listener<T> listener, Class<? extends T> clazz, Object context) {
        send(uri, method, false, tag, null, listener, clazz, context);
    }

    /**
     * The pairs are flattened by toMap, so a repeated name keeps only its last value.
     */
    public <T> void executeRequest(String uri, List<NameValuePair> params, int method, String tag, Listener<T> listener, Class<? extends T> clazz, Object context) {
        send(uri, method, false, tag, toMap(params), listener, clazz, context);
    }

    public <T> void executeRequest(String uri, int method, Map<String, String> params, Listener<T> listener, Class<? extends T> clazz) {
        send(uri, method, false, null, params, listener, clazz, null);
    }

    public <T> void executeRequest(String uri, int method, boolean noRetry, Map<String, String> params, Listener<T> listener, Class<? extends T> clazz) {
        send(uri, method, noRetry, null, params, listener, clazz, null);
    }

    /**
     * Hands the raw body on as a String.
     */
    public void executeRequest(String uri, int method, boolean noRetry, Map<String, String> params, Map<String, String> headers, final Listener<String> listener) {
        // Failures and 304s are routed through errorListener(listener) to onFailure or
        // onNotModified; the PassListener only forwards successes together with ETag and max-age.
        sendString(uri, method, noRetry, params, headers, errorListener(listener), new PassListener<String>() {
            @Override
            public void onSuccess(String result, String tag, int maxAge) {
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onFailure(Exception ex, VolleyError volleyError) {
                // errorListener(listener) reports failures.
            }
        });
    }

    /**
     * Sends no parameters; tag becomes If-None-Match, context becomes the cancel tag, and one
     * retry is allowed. clazz is cast unchecked to Class<T> and passed to JacksonListRequest.
     */
    public <T> void executeListRequest(String uri, int method, String tag, final ListListener<T> listener, Class<?> clazz, Object context) {
        final Map<String, String> requestHeaders = headers(tag, null);
        // Slot 0 receives the ETag and slot 1 the Cache-Control value in parseNetworkResponse,
        // which Volley runs on a worker thread; deliverResponse reads them later on the delivery
        // thread.
        final String[] cache = new String[2];
        @SuppressWarnings("unchecked")
        JacksonListRequest<T> request = new JacksonListRequest<T>(method, url(uri, method, null), (Class<T>) clazz, null,
                errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                // A 304 is turned into an error before JacksonListRequest tries to parse the body;
                // errorListener then calls onNotModified.
                if (response.notModified) {
                    return Response.error(new VolleyError(response));
                }
                remember(response, cache);
                return super.parseNetworkResponse(response);
            }

            @Override
            protected void deliverResponse(T response) {
                // The single parsed value is not passed on; the listener gets getResponseList()
                // from the request, with the recorded ETag and max-age.
                listener.onSuccess(getResponseList(), cache[0], maxAge(cache[1]));
            }
        };
        // Never built with noRetry, so list requests always get one retry.
        add(request, false, context);
    }

    public void executeJsonRequest(String uri, int method, boolean noRetry, JSONObject body, Map<String, String> headers, Listener<JSONObject> listener) {
        sendJson(absolute(uri), method, noRetry, body, headers, listener);
    }

    public void executeJsonRequest(URI uri, int method, boolean noRetry, JSONObject body, Map<String, String> headers, Listener<JSONObject> listener) {
        sendJson(uri.toString(), method, noRetry, body, headers, listener);
    }

    /**
     * Unlike executeRequest, this passes failures to the PassListener with the raw VolleyError,
     * and a 304 is reported as a failure.
     */
    public void executeRequestResult(String uri, int method, boolean noRetry, Map<String, String> params, Map<String, String> headers, PassListener<String> listener) {
        sendForResult(uri, method, noRetry, params, headers, listener);
    }

    public void executeRequestResult(String uri, int method, Map<String, String> params, PassListener<String> listener, Class<?> clazz) {
        sendForResult(uri, method, false, params, null, listener);
    }

    private <T> void send(String uri, int method, boolean noRetry, String tag, Map<String, String> params,
                          final Listener<T> listener, Class<? extends T> clazz, Object context) {
        // body is captured by getParams and also passed to url(), which moves it into the query
        // string for a GET.
        final Map<String, String> body = cleanParams(params);
        // The headers are fixed now, so a login stored after this call does not change this
        // request's Authorization.
        final Map<String, String> requestHeaders = headers(tag, null);
        final String[] cache = new String[2];
        @SuppressWarnings("unchecked")
        JacksonRequest<T> request = new JacksonRequest<T>(method, url(uri, method, body), (Class<T>) clazz, null,
                errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                return body;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                // Records ETag and Cache-Control before JacksonRequest parses the body.
                remember(response, cache);
                return super.parseNetworkResponse(response);
            }

            @Override
            protected void deliverResponse(T response) {
                listener.onSuccess(response, cache[0], maxAge(cache[1]));
            }
        };
        add(request, noRetry, context);
    }

    private void sendJson(String url, int method, boolean noRetry, JSONObject body, Map<String, String> headers,
                          final Listener<JSONObject> listener) {
        final Map<String, String> requestHeaders = headers(null, headers);
        final String[] cache = new String[2];
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, null, errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Reuses the string path, so 304 handling, charset decoding and header recording
                // match plain string requests.
                Response<String> text = parseString(response, cache);
                if (!text.isSuccess()) {
                    return Response.error(text.error);
                }
                try {
                    return Response.success(new JSONObject(text.result), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    // A body that is not a JSON object, such as "[]", becomes a ParseError, which
                    // convertVolleyErrorToRennozo classes as Server.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                listener.onSuccess(response, cache[0], maxAge(cache[1]));
            }
        };
        add(request, noRetry, null);
    }

    private void sendForResult(String uri, int method, boolean noRetry, Map<String, String> params, Map<String, String> headers,
                               final PassListener<String> listener) {
        sendString(uri, method, noRetry, params, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RennozoLog.d(TAG, "sendForResult", "failure " + error);
                // error.networkResponse is null when no answer arrived, and it is passed to the
                // error manager as is; the type comes from convertVolleyErrorToRennozo.
                RennozoException ex = errorManager.createException(convertVolleyErrorToRennozo(error).getCode(), error.networkResponse);
                listener.onFailure(ex, error);
            }
        }, listener);
    }

    /**
     * A request whose raw body is handed on as a String; errors go to the given error listener.
     */
    private void sendString(String uri, int method, boolean noRetry, Map<String, String> params, Map<String, String> headers,
                            Response.ErrorListener errors, final PassListener<String> listener) {
        final Map<String, String> body = cleanParams(params);
        final Map<String, String> requestHeaders = headers(null, headers);
        final String[] cache = new String[2];
        StringRequest request = new StringRequest(method, url(uri, method, body), null, errors) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return parseString(response, cache);
            }

            @Override
            protected void deliverResponse(String response) {
                listener.onSuccess(response, cache[0], maxAge(cache[1]));
            }
        };
        add(request, noRetry, null);
    }

    private void add(Request<?> request, boolean noRetry, Object context) {
        // Volley's own cache is off, so revalidation relies only on the If-None-Match header that
        // callers pass as tag.
        request.setShouldCache(false);
        // noRetry gives 0 retries, otherwise 1. With multiplier 1f, Volley adds the current
        // time-out once on a retry, so the retry waits 30000 ms instead of 15000.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, noRetry ? 0 : 1, 1f));
        if (context != null) {
            request.setTag(context);
        }
        RennozoLog.d(TAG, "add", request.getMethod() + " " + request.getUrl());
        queue.add(request);
    }

    /**
     * A 304 becomes an error, which errorListener turns into onNotModified.
     */
    private Response<String> parseString(NetworkResponse response, String[] cache) {
        // Covers a 304 for the string and JSON paths; the error keeps the response so that
        // isNotModified can recognise it.
        if (response.notModified) {
            return Response.error(new VolleyError(response));
        }
        remember(response, cache);
        try {
            // The charset comes from Content-Type, and Volley defaults to ISO-8859-1 when none is
            // given; an unknown charset name ends as a ParseError.
            return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Shared failure path for Listener callbacks: a 304 calls onNotModified, and anything else is
     * logged and converted by failure(). The second overload serves ListListener, which shares no
     * supertype with Listener.
     */
    private Response.ErrorListener errorListener(final Listener<?> listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isNotModified(error)) {
                    listener.onNotModified();
                } else {
                    listener.onFailure(failure(error));
                }
            }
        };
    }

    private Response.ErrorListener errorListener(final ListListener<?> listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isNotModified(error)) {
                    listener.onNotModified();
                } else {
                    listener.onFailure(failure(error));
                }
            }
        };
    }

    private static boolean isNotModified(VolleyError error) {
        // Accepts either Volley's notModified flag or a 304 status. Errors without a response,
        // such as time-outs, are never treated as not modified.
        return error.networkResponse != null && (error.networkResponse.notModified || error.networkResponse.statusCode == 304);
    }

    private RennozoException failure(VolleyError error) {
        RennozoLog.d(TAG, "failure", String.valueOf(error));
        return errorManager.createException(convertVolleyErrorToRennozo(error).getCode(), error.networkResponse);
    }

    private Map<String, String> headers(String tag, Map<String, String> extra) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(DEVICE_ID_HEADER, storeManager.getUniqueDeviceId());
        EMSLogin login = storeManager.getLogin();
        if (login != null) {
            // Built from the stored EMSLogin: token type "bearer" and token "abc" give "bearer
            // abc". Without a stored login, no Authorization is sent.
            headers.put("Authorization", login.getTokenType() + " " + login.getAccessToken());
        }
        if (tag != null) {
            headers.put("If-None-Match", tag);
        }
        if (extra != null) {
            // The extra headers are added last, so a caller's value replaces a default of the same
            // name, including Authorization.
            headers.putAll(extra);
        }
        return headers;
    }

    /**
     * Volley cannot encode null values, so those are left out.
     */
    private static Map<String, String> cleanParams(Map<String, String> params) {
        Map<String, String> clean = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    clean.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return clean;
    }

    private static Map<String, String> toMap(List<NameValuePair> params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            for (NameValuePair pair : params) {
                map.put(pair.getName(), pair.getValue());
            }
        }
        return map;
    }

    /**
     * The parameters of a GET go into its query; other methods send them as a form.
     */
    private String url(String uri, int method, Map<String, String> params) {
        String url = absolute(uri);
        if (method == Request.Method.GET && params != null && !params.isEmpty()) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // Appends with '&' when the path already has a query, and form encoding turns spaces
            // into '+'. Example: "items?page=2" with q="red shoes" gives
            // ".../items?page=2&q=red+shoes". The pairs follow the HashMap's iteration order.
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, "utf-8");
        }
        return url;
    }

    /**
     * Joins a path to the base URL whether or not it starts with '/'; the callers build queries by
     * hand, so only spaces are escaped here.
     */
    private String absolute(String uri) {
        String url = uri.startsWith("http://") || uri.startsWith("https://") ? uri : baseUrl + "/" + uri.replaceFirst("^/", "");
        return url.replace(" ", "%20");
    }

    private static void remember(NetworkResponse response, String[] cache) {
        // Each slot is set to null when its header is absent.
        cache[0] = header(response.headers, "ETag");
        cache[1] = header(response.headers, "Cache-Control");
    }

    private static String header(Map<String, String> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Header names are compared without case, so "etag" and "ETag" both match; the
                // first match wins.
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static int maxAge(String cacheControl) {
        if (cacheControl != null) {
            Matcher matcher = MAX_AGE.matcher(cacheControl);
            if (matcher.find()) {
                // "private, max-age=600" gives 600. A header such as "no-cache", with no max-age,
                // falls through to 0, as does a missing header.
                return Integer.parseInt(matcher.group(1));
            }
        }
        return 0;
    }
}
