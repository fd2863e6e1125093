/*
 * A Volley request that parses the body as a JSON list and keeps it in responseList instead of
 * passing it through the response. On success the listener receives null, so callers read the list
 * with getResponseList after the callback. Mapping and I/O failures both become a ParseError.
 */
package com.valrofen.android.managers.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrofen.android.managers.utils.Helper;
import com.rennozo.android.log.RennozoLog;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JacksonListRequest<T> extends Request<T> {

	private final Class<T> mClazz;
	private final Response.Listener<T> mListener;
	private List<T> responseList;
	
	public List<T> getResponseList() {
		return responseList;
	}

	public void setResponseList(List<T> responseList) {
		this.responseList = responseList;
	}
	
	public JacksonListRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		mClazz = clazz;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;
		RennozoLog.d("EMSJacksonRequest","parseNetworkResponse","status="+response.statusCode);
		ObjectMapper mapper = new ObjectMapper();
		try {			
			// The T inside the TypeReference is erased at runtime, so Jackson builds its default
			// types (maps, lists, numbers, strings) rather than instances of the class given to
			// the constructor.
			setResponseList((List<T>)mapper.readValue(response.data, new TypeReference<List<T>>() {}));
			// Cache headers still come from the response even though the delivered value is null.
			result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
		} catch (JsonMappingException e) {
			// Mapping errors fail without logging. Other I/O errors also log the exception and the
			// raw body below.
			result = Response.error(new ParseError(e));
		} catch (IOException e) {
			Helper.logException("JacksonRequest", "EMSJacksonRequest", "parseNetworkResponse", e);
			// Assume non-JSON response
			String body = new String(response.data);
			RennozoLog.d("JacksonRequest", "parseNetworkResponse", body);
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
