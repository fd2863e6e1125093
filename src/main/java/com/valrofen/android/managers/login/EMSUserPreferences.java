/*
 * Holds the user's preference list and persists it through RennozoPreferences under one key in a
 * private SharedPreferences file. A static list shared by every instance caches the last list set;
 * getPreferences serves that cache first and only falls back to reading the stored object when
 * nothing has been set in this process. setPreferences updates the cache, the instance field and
 * the store together. Every construction replaces the static instance, so getInstance returns the
 * most recently built object. getLandingShopId scans the list for the landing shop id.
 */
package com.valrofen.android.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.ui.EMPGlobals;
import com.rennozo.android.util.RennozoPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Contient la liste de tous les préférences de l'utilisateurs qu'il éprouve par
 * rapport à un scope et un nom défini
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSUserPreferences implements Serializable {

	private static final long serialVersionUID = -7604766932017737115L;
	// clé
	private static final String userPreferencesKey = "userpreferences";
	// liste des préférences
	@SuppressWarnings("unused")
	private ArrayList<EMSUserPreference> preferences;
	/**
	 * Static, so a list set through any instance is seen by all of them; it stays null until
	 * setPreferences is first called.
	 */
	private static List<EMSUserPreference> preferencesStatic;

	/**
	 * Runs on each construction, so EMPApplication.getInstance() must already be available.
	 */
	private final SharedPreferences sharedPreferences = EMPApplication
			.getInstance().getSharedPreferences(EMPGlobals.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

	private static EMSUserPreferences instance = null;

	public EMSUserPreferences() {
		instance = this;
	}

	/**
	 * retourne la liste des préférences de l'utilisateur
	 * 
	 * @return The preferences
	 */
	@JsonProperty("preferences")
	public List<EMSUserPreference> getPreferences() {
		if (preferencesStatic != null) {
			return preferencesStatic;
		}
		// Unchecked cast of whatever object was stored under the key; this value is not written
		// back into the static cache.
		return (List<EMSUserPreference>) RennozoPreferences.getObject(sharedPreferences, userPreferencesKey);
	}

	/**
	 * définit et enregistre la liste des préférences de l'utilisateur
	 * 
	 * @param preferences
	 *            The Preferences
	 */
	public void setPreferences(ArrayList<EMSUserPreference> preferences) {
		// The cache is updated before the write, so later reads get this list without going back
		// to storage.
		EMSUserPreferences.preferencesStatic = preferences;
		this.preferences = preferences;
		RennozoPreferences.setObject(sharedPreferences, this.preferences, userPreferencesKey);
	}

	public static EMSUserPreferences getInstance() {
		if (instance == null) {
			instance = new EMSUserPreferences();
		}
		return instance;
	}

	/**
	 * Returns the id of the first preference whose scope and name equal the two string resources
	 * and whose landing shop id is positive. It returns 0 when the list is null or nothing
	 * matches, for example when the only matching entry has an id of 0 or -3.
	 */
	public long getLandingShopId(Context ctx) {
		List<EMSUserPreference> lstPreferences = this.getPreferences();
		if (lstPreferences != null) {
			for (EMSUserPreference preference : lstPreferences) {
				if (preference.getScope().equals(
						ctx.getString(R.string.userpref_scope))
						&& preference.getName().equals(
								ctx.getString(R.string.userpref_name))
						&& preference.getValue() != null
						&& preference.getValue().getLandingShop() != null
						&& preference.getValue().getLandingShop().getId() != null
						&& preference.getValue().getLandingShop().getId() > 0L)
					return preference.getValue().getLandingShop().getId();
			}
		}

		return 0;
	}
}
