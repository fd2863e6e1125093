/*
 * Middle level of the configuration graph: under EMSConfig's "Settings" key it holds the
 * "Facebook" entry read by EMSConfig's helpers and the "MobileClient" entry with the per-platform
 * data. Unknown keys are ignored.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSConfigSettings implements Serializable{

	static final long serialVersionUID = 894834247253632721L;

	/**
	 * Null when the Facebook key is missing, which EMSConfig checks before reading from it.
	 */
	private EMSFacebook facebook;
	private EMSConfigMobileClient mobileClient;
	
	
	@JsonProperty("MobileClient")
	public EMSConfigMobileClient getMobileClient() {
		return mobileClient;
	}


	public void setMobileClient(EMSConfigMobileClient mobileClient) {
		this.mobileClient = mobileClient;
	}

	@JsonProperty("Facebook")
	public EMSFacebook getFacebook() {
		return facebook;
	}


	public void setFacebook(EMSFacebook facebook) {
		this.facebook = facebook;
	}


	 @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
	
}
