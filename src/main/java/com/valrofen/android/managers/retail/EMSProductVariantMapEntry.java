/*
 * Reads only VariantChoiceId from each map entry and drops other fields through handleUnknown. The
 * id matches EMSProductVariantChoice.getId, which links a variant to that choice.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Links a variant to one choice of one of its options.
 */
public class EMSProductVariantMapEntry implements Serializable {

	static final long serialVersionUID = 771204583316920457L;

	private Long choiceId;

	@JsonProperty("VariantChoiceId")
	public Long getChoiceId() {
		return choiceId;
	}

	public void setChoiceId(Long choiceId) {
		this.choiceId = choiceId;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
	}
}
