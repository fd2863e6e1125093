/*
 * Turns a failed network response into an exception, taking the title and message from a
 * "displayError" object in the JSON body when one can be read. Otherwise it falls back to the
 * inherited code-only exception.
 */
package com.valrofen.android.managers.error;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class EMSErrorManager extends RennozoErrorManager {

	public EMSErrorManager(Application application) {
		super(application);
	}

	public RennozoException createException(int code, NetworkResponse response) {
		RennozoException ex;
		if (response != null && response.data != null) {
			try {
				String json = new String(response.data);
				// The body is decoded with the platform default charset. A missing key, a non-JSON
				// body or a displayError that is not an object throws JSONException, which leads
				// to the code-only path.
				JSONObject data = JSONObjectInstrumentation.init(json).getJSONObject("displayError");
				String title = data.getString("title");
				String description = data.getString("message");
				ex = createException(code, title, description, (String) null);
			} catch (JSONException e) {
				ex = createException(code);
			}			
		} else {
			ex = createException(code);
		}
		return ex;
	}

}
