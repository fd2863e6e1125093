/*
 * Root of the configuration object graph that Jackson reads: the "Settings" key fills an
 * EMSConfigSettings, and the two helpers reach through it to its EMSFacebook entry. Unknown keys
 * are ignored, and anything the any-setter receives is dropped.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSConfig implements Serializable {

	static final long serialVersionUID = 894834247253632721L;
	
	private EMSConfigSettings settings;

	@JsonProperty("Settings")
	public EMSConfigSettings getSettings() {
		return settings;
	}


	public void setSettings(EMSConfigSettings settings) {
		this.settings = settings;
	}


	/**
	 * Returns null when settings or its Facebook entry is absent, otherwise whatever appId holds,
	 * which may itself be null.
	 */
	public Long getFacebookId() {
		
		Long id = null;
		
		if(settings!= null && settings.getFacebook()!= null)
			id = settings.getFacebook().getAppId();
		
		return id;
	}

	public List<String> getRequiredPermissions() {

		return settings!= null && settings.getFacebook()!= null ?settings.getFacebook().getPermissionList(): null;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
    }

}
