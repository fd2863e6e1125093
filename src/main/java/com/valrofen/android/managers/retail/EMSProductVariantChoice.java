/*
 * Binds one option value's Id, VariantOptionId and Value from JSON and drops every other field
 * through handleUnknown. selected and enabled are @JsonIgnore'd on getter and setter, so they
 * start false after parsing and are never written out; the screen sets them.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One value of a variant option, such as a size. Selected and enabled are the screen's state,
 * not the server's.
 */
public class EMSProductVariantChoice implements Serializable {

	static final long serialVersionUID = 390561824473019286L;

	private Long id;
	private Long optionId;
	private String value;
	private boolean selected;
	private boolean enabled;

	/**
	 * Referenced by EMSProductVariantMapEntry.getChoiceId, which ties variants to this choice.
	 */
	@JsonProperty("Id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Id of the option this choice belongs to; all values of one option share it.
	 */
	@JsonProperty("VariantOptionId")
	public Long getOptionId() {
		return optionId;
	}

	public void setOptionId(Long optionId) {
		this.optionId = optionId;
	}

	@JsonProperty("Value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@JsonIgnore
	public boolean isSelected() {
		return selected;
	}

	@JsonIgnore
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@JsonIgnore
	public boolean isEnabled() {
		return enabled;
	}

	@JsonIgnore
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
	}
}
