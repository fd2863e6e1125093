/*
 * Holds the iOS part of the mobile-client configuration for Jackson, mirroring EMSConfigAndroid's
 * continue URL and seller-referral properties. Here both version numbers are ints exposed as
 * floats, and unknown keys are ignored or discarded by the no-op any-setter.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSConfigIos implements Serializable {
	
	static final long serialVersionUID = 231834537225612142L;

	private String continueURLString, sellerReferralUrl;
	
	private int minimumVersion;
	
	private int currentVersion;
	
	private boolean sellerReferralEnabled;
	
	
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

	@JsonProperty("continueURLString")
	public String getContinueURLString() {
		return continueURLString;
	}


	public void setContinueURLString(String continueURLString) {
		this.continueURLString = continueURLString;
	}


	/**
	 * Bound to the JSON key minimumSupportedVersion rather than minimumVersion as on Android; the
	 * int is widened to float, so 12 comes back as 12.0.
	 */
	@JsonProperty("minimumSupportedVersion")
	public float getMinimumVersion() {
		return minimumVersion;
	}


	public void setMinimumVersion(int minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	/**
	 * Widens the stored int to float in the same way as getMinimumVersion.
	 */
	@JsonProperty("currentVersion")
	public float getCurrentVersion() {
		return currentVersion;
	}


	public void setCurrentVersion(int currentVersion) {
		this.currentVersion = currentVersion;
	}


	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
    }

}
