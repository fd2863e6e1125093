/*
 * Carries the Facebook app settings read from the configuration's "Facebook" key: the app id, a
 * comma-separated permissions string and fbStateUniKey. getPermissionList turns that string into
 * the list EMSConfig.getRequiredPermissions hands out.
 */
package com.valrofen.android.managers.login;

import com.valrofen.android.managers.utils.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSFacebook implements Serializable {
	
	static final long serialVersionUID = 291814556255632272L;
	
	private Long appId;
	private String extendedPermissions;
	private String fbStateUniKey;
	

	@JsonProperty("appId")
	public Long getAppId() {
		return appId;
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

	@JsonProperty("extendedPermissions")
	public String getExtendedPermissions() {
		return extendedPermissions;
	}

	public void setExtendedPermissions(String extendedPermissions) {
		this.extendedPermissions = extendedPermissions;
	}
	
	public List<String> getPermissionList() {
		
		// Starts as an empty, modifiable list, which is what callers get when Helper.isNullorEmpty
		// returns true.
		List<String> permissionList = new ArrayList<String>();
		
		// Otherwise the string is split on commas with no trimming, so "a,b, c" gives "a", "b" and
		// " c", and the list from Arrays.asList is fixed-size.
		if(!Helper.isNullorEmpty(extendedPermissions))
			permissionList = Arrays.asList(extendedPermissions.split(","));
		
		
		return permissionList;
	}
	
	@JsonProperty("fbStateUniKey")
	public String getFbStateUniKey() {
		return fbStateUniKey;
	}

	public void setFbStateUniKey(String fbStateUniKey) {
		this.fbStateUniKey = fbStateUniKey;
	}

	
	 @JsonAnySetter
     public void handleUnknown(String key, Object value) {
     }
		
}
