/*
 * Wraps the "Products" array of a JSON response as a list of EMSProduct objects, while
 * handleUnknown discards every other property.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSProducts implements Serializable 
{
	static final long serialVersionUID = 124587692623650382L;
	
	private List<EMSProduct> products;

	@JsonProperty("Products")
	public List<EMSProduct> getProducts() {
		return products;
	}

	public void setProducts(List<EMSProduct> categories) {
		this.products = categories;
	}
	
	@JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }	
}
