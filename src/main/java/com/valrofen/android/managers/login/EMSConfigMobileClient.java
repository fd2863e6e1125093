/*
 * Groups the per-platform configuration under the "iOS" and "android" keys, each bound to its own
 * type. Jackson ignores other keys and the any-setter discards them.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSConfigMobileClient implements Serializable {

	static final long serialVersionUID = 894834547255632741L;
	
	/**
	 * Either field stays null when its key is absent from the input.
	 */
	private EMSConfigIos iOS;
	private EMSConfigAndroid android;
	
	
	@JsonProperty("iOS")
	public EMSConfigIos getiOS() {
		return iOS;
	}
	
	
	public void setiOS(EMSConfigIos iOS) {
		this.iOS = iOS;
	}
	
	
	@JsonProperty("android")
	public EMSConfigAndroid getAndroid() {
		return android;
	}
	
	
	public void setAndroid(EMSConfigAndroid android) {
		this.android = android;
	}


	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
    }
	
}
