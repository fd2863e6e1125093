/*
 * Maps the signed-in user's account record from JSON into a serializable bean, using capitalised
 * keys such as "User", "Email" and "IsLockedOut". The nested EMSUser supplies the name used by
 * toString, and unknown keys are ignored.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSCurrentUser implements Serializable {

	static final long serialVersionUID = 291889484883632142L;

	private EMSUser user;
	private String email;
	/**
	 * Held as an int, not a boolean, and returned unchanged by getIsLockedOut.
	 */
	private int isLockedOut;
	private Date lastLockedOutDate;
	private boolean isFacebookLinked;
	private String adminRole;

	public class User {

	}

	@JsonProperty("User")
	public EMSUser getUser() {
		return user;
	}

	public void setUser(EMSUser user) {
		this.user = user;
	}

	@JsonProperty("Email")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@JsonProperty("IsLockedOut")
	public int getIsLockedOut() {
		return isLockedOut;
	}

	public void setIsLockedOut(int isLockedOut) {
		this.isLockedOut = isLockedOut;
	}

	@JsonProperty("LastLockoutDate")
	public Date getLastLockedOutDate() {
		return lastLockedOutDate;
	}

	public void setLastLockedOutDate(Date lastLockedOutDate) {
		this.lastLockedOutDate = lastLockedOutDate;
	}

	@JsonProperty("IsFacebookLinked")
	public boolean isFacebookLinked() {
		return isFacebookLinked;
	}

	public void setFacebookLinked(boolean isFacebookLinked) {
		this.isFacebookLinked = isFacebookLinked;
	}

	@JsonProperty("AdminRole")
	public String getAdminRole() {
		// Substitutes an empty string for a missing role, so callers never get null here and
		// serialization writes "" instead of null.
		return this.adminRole == null ? "" : this.adminRole;
	}

	public void setAdminRole(String isAdmin) {
		this.adminRole = isAdmin;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
	}

	@Override
	public String toString() {
		// Returns the nested user's name, or null when no User was set.
		return (this.getUser() != null ? this.getUser().getUserName() : null);
	}

}
