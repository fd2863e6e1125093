/*
 * Holds the Android part of the mobile-client configuration as Jackson-bound, serializable
 * properties, with each JSON key named on its getter. Unknown keys are ignored, and handleUnknown
 * discards anything the any-setter receives.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSConfigAndroid implements Serializable {
	
	static final long serialVersionUID = 291834567255632142L;

	private String continueURL,playLink,sellerReferralUrl;
	
	/**
	 * Kept as a raw string, unlike currentVersion, so no numeric parsing happens here.
	 */
	private String minimumVersion;
	
	private int currentVersion;
	
	private boolean sellerReferralEnabled;
	

	@JsonProperty("minimumVersion")
	public String getMinimumVersion() {
		return minimumVersion;
	}


	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	
	/**
	 * The int field is widened to float on return, so a stored 3 comes back as 3.0.
	 */
	@JsonProperty("currentVersion")
	public float getCurrentVersion() {
		return currentVersion;
	}


	public void setCurrentVersion(int currentVersion) {
		this.currentVersion = currentVersion;
	}

	
	/**
	 * The JSON key is continueURLString while the field and accessors use continueURL;
	 * EMSConfigIos binds the same key name.
	 */
	@JsonProperty("continueURLString")
	public String getContinueURL() {
		return continueURL;
	}


	public void setContinueURL(String continueURL) {
		this.continueURL = continueURL;
	}

	@JsonProperty("playLink")
	public String getPlayLink() {
		return playLink;
	}


	public void setPlayLink(String playLink) {
		this.playLink = playLink;
	}
	
	
	@JsonProperty("sellerReferralEnabled")
	public boolean isSellerReferralEnabled() {
		return sellerReferralEnabled;
	}


	public void setSellerReferralEnabled(boolean sellerReferralEnabled) {
		this.sellerReferralEnabled = sellerReferralEnabled;
	}

	
	@JsonProperty("sellerReferralUrl")
	public String getSellerReferralUrl() {
		return sellerReferralUrl;
	}


	public void setSellerReferralUrl(String sellerReferralUrl) {
		this.sellerReferralUrl = sellerReferralUrl;
	}


	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
    }

}
