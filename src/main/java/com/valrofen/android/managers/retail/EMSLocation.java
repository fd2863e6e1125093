/*
 * Holds a city and state where the literal text "null" counts as absent. The getters turn absent
 * values into empty strings, and getDisplayString joins whichever parts are present.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;

public class EMSLocation implements Serializable {

	private String city;
	private String state;

	public EMSLocation(String city, String state) {
		// Both arguments must be non-null, since equals is called on them.
		this.city = city.equals("null") ? null : city;
		this.state = state.equals("null") ? null : state;
	}

	public String getCity() {
		return city == null ? "" : city;
	}

	public String getState() {
		return state == null ? "" : state;
	}

	/**
	 * For example, ("Austin", "TX") gives "Austin, TX" and ("null", "TX") gives "TX".
	 */
	public String getDisplayString() {

		if (city == null && state == null) {
			return "";
		} else if (city == null && state != null) {
			return state;
		} else if (city != null && state == null) {
			return city;
		} else {
			return city + ", " + state;
		}
	}
}
