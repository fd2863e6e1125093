/*
 * Maps the token answer's access_token, token_type and userName fields and ignores unknown ones.
 * EMSHttpManager reads the stored instance for each request it builds and sends token_type and
 * access_token joined by a space as the Authorization header, e.g. "bearer abc".
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The OAuth token answered by /auth/token and /auth/fbToken; stored, it marks the user as signed
 * in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSLogin implements Serializable {

	static final long serialVersionUID = 734520916473825167L;

	private String accessToken;
	private String tokenType;
	private String userName;

	@JsonProperty("access_token")
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@JsonProperty("token_type")
	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	@JsonProperty("userName")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
