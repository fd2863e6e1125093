/*
 * Holds the favorite product, store and category ids read from JSON whose property names are
 * capitalized. It is Serializable, and any array is null when the reply lacks it.
 */
package com.valrofen.android.managers.favorites;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSFavorites implements Serializable {
	static final long serialVersionUID = 869869584462988331L;
	
	private Long[] products;
	private Long[] stores;
	private Long[] categories;
	
	@JsonProperty("Products")
	public Long[] getProducts() {
		return products;
	}
	public void setProducts(Long[] products) {
		this.products = products;
	}
	
	@JsonProperty("Stores")
	public Long[] getStores() {
		return stores;
	}
	public void setStores(Long[] stores) {
		this.stores = stores;
	}
	
	@JsonProperty("Categories")
	public Long[] getCategories() {
		return categories;
	}
	public void setCategories(Long[] categories) {
		this.categories = categories;
	}
	
	/**
	 * Takes every property other than the three mapped ones, so extra fields in a reply are
	 * dropped instead of failing the parse.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
		// ignore unknown properties
	}
}
