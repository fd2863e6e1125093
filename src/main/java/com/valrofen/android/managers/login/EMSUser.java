/*
 * Binds a user's UserId and UserName JSON fields and ignores any others. The id is kept as a
 * String, not a number.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSUser implements Serializable {

	static final long serialVersionUID = 402716385561927340L;

	private String userId;
	private String userName;

	@JsonProperty("UserId")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@JsonProperty("UserName")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
