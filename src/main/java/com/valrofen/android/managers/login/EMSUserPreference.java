package com.valrofen.android.managers.login;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One stored preference of a user. Its value travels as the JSON text of an EMSUserSettings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSUserPreference implements Serializable {

	static final long serialVersionUID = 845219370561128743L;

	private String scope;
	private String name;
	private String userId;
	private EMSUserSettings value;

	@JsonProperty("Scope")
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@JsonProperty("Name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("User_Id")
	public String getUser_Id() {
		return userId;
	}

	public void setUser_Id(String userId) {
		this.userId = userId;
	}

	@JsonIgnore
	public EMSUserSettings getValue() {
		return value;
	}

	@JsonIgnore
	public void setValue(EMSUserSettings value) {
		this.value = value;
	}

	/**
	 * The server answers the value as JSON text; an object is read the same way.
	 */
	@JsonProperty("Value")
	public void setValueJson(Object json) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		if (json == null) {
			value = null;
		} else if (json instanceof String) {
			value = mapper.readValue((String) json, EMSUserSettings.class);
		} else {
			value = mapper.convertValue(json, EMSUserSettings.class);
		}
	}
}
