/*
 * A Volley request that turns a JSON body into an instance of the given class with Jackson,
 * unzipping it first when Content-Encoding is gzip, and passes the object to the listener.
 * Not-modified replies and parse failures are returned as Volley errors. ResponseTask is a
 * separate Callable that does the same decoding with the application's shared mapper; it prints
 * errors and returns null instead of failing.
 */
package com.valrofen.android.managers.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.managers.utils.Helper;
import com.rennozo.android.log.RennozoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonRequest<T> extends Request<T> {

	private final Class<T> mClazz;
	private final Response.Listener<T> mListener;
	
	public JacksonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		mClazz = clazz;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;
		RennozoLog.d("EMSJacksonRequest","parseNetworkResponse","status="+response.statusCode);
		// This goes to the error listener, not the success listener, and the VolleyError carries
		// the NetworkResponse.
		if (response.notModified) {
			// Not modified is reported as an error
			result = Response.error(new VolleyError(response));							
		} else {
			String contentEncoding = response.headers.get("Content-Encoding");
			// The match is exact and case-sensitive, so a value such as "GZIP" is parsed as plain
			// JSON.
			if (contentEncoding != null && contentEncoding.equals("gzip")) {
				result = parseGzipResponse(response);
			} else {
				// A new mapper is made for each response, whereas ResponseTask reuses the HTTP
				// manager's mapper.
				ObjectMapper mapper = new ObjectMapper();
				try {
					T t = mapper.readValue(response.data, mClazz);
					result = Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
				} catch (JsonMappingException e) {
					Helper.logException("JacksonRequest", "EMSJacksonRequest", "JsonMappingException", e);
					result = Response.error(new ParseError(e));
				} catch (IOException e) {
					Helper.logException("JacksonRequest", "EMSJacksonRequest", "parseNetworkResponse", e);
					// Assume non-JSON response
					String body = new String(response.data);
					RennozoLog.d("JacksonRequest", "parseNetworkResponse", body);
					result = Response.error(new ParseError(e));
				}
			}
		}
		return result;
	}

	/**
	 * Jackson reads directly from the decompressing stream, so a corrupt gzip body shows up as an
	 * IOException and ends as a ParseError.
	 */
	protected Response<T> parseGzipResponse(NetworkResponse response) {
		Response<T> result;
		GZIPInputStream gStream = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			gStream = new GZIPInputStream(new ByteArrayInputStream(response.data));
			T t = mapper.readValue(gStream, mClazz);
			result = Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
		} catch (JsonMappingException e) {
			result = Response.error(new ParseError(e));
		} catch (IOException e) {
			Helper.logException("JacksonRequest", "EMSJacksonRequest", "parseNetworkResponse", e);
			// Assume non-JSON response
			String body = new String(response.data);
			RennozoLog.d("JacksonRequest", "parseNetworkResponse", body);
			result = Response.error(new ParseError(e));
		} finally {
			// The stream is closed whether parsing succeeded or failed, and a failure while
			// closing does not change the result.
			if (gStream != null) {
				try {
					gStream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return result;
	}
	
	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
	
	/**
	 * A non-static inner class, so each task keeps a reference to its enclosing request and shares
	 * the request's T.
	 */
	public class ResponseTask implements Callable<T> {
		public byte[] mResponse;
		Class<T> mClazz;
		public T mCollection;
		public boolean mGzip;
		GZIPInputStream gStream;
		
		public ResponseTask(byte[] response, Class<T> clazz, boolean isGzip){
			mResponse = response;
			mClazz = clazz;
			mGzip = isGzip;
		}

		@Override
		public T call() {
			// Renames the thread running the task. A pooled thread keeps that name after the task
			// ends.
			Thread.currentThread().setName("api-volley-resp-future");
			ObjectMapper mapper;
			float elapsedTime = System.nanoTime();
			try {
				// Gets the mapper through the application singleton, which must already hold an
				// HTTP manager when call() runs.
				mapper = EMPApplication.getInstance().getHttpManager().getMapper();
				if (mGzip) {
					gStream = new GZIPInputStream(new ByteArrayInputStream(mResponse));
					mCollection = mapper.readValue(gStream, mClazz);
				} else {
					gStream = null;
					mCollection = mapper.readValue(mResponse, mClazz);
				}
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(gStream != null) {
					try {
						gStream.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
			
			return mCollection;
		}		
	}
}
