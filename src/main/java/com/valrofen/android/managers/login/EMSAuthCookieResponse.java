/*
 * Carries the user name and password that the /authcookie call answers, bound to the UserName and
 * Password JSON fields. @JsonIgnoreProperties lets any other field pass without failing the parse.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The credentials that /authcookie decrypts from a campaign link's auth cookie.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSAuthCookieResponse implements Serializable {

	static final long serialVersionUID = 258331046672918453L;

	private String userName;
	private String password;

	@JsonProperty("UserName")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@JsonProperty("Password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
