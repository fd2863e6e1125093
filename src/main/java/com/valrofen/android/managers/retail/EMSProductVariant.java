/*
 * Holds one purchasable variant of a product as Jackson reads it, with its price, quantity and the
 * choice-map entries that define which option choices it combines. EMSProduct scans these variants
 * for price extremes and calls isMatch to find the variants that fit the current selections.
 */
package com.valrofen.android.managers.retail;

import com.valrofen.android.managers.utils.EMSIntegerValue;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSProductVariant implements Serializable 
{
	static final long serialVersionUID = 8928688472938256824L;
	
	/**
	 * Stored as a primitive long, so the Long getter never returns null, and passing null to setId
	 * fails on unboxing.
	 */
	private long id;
	private String name;

	private long productId;
	private EMSIntegerValue quantity;
	private EMSPrice price;
	private List<EMSProductVariantMapEntry> variantMapEntries;
	private String imageUrl;

	@JsonProperty("Id")
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	@JsonProperty("Name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@JsonProperty("ProductId")
	public Long getProductId() {
		return productId;
	}
	public void setProductId(Long productId) {
		this.productId = productId;
	}
	
	@JsonProperty("Quantity")
	public EMSIntegerValue getQuantity() {
		return quantity;
	}
	public void setQuantity(EMSIntegerValue quantity) {
		this.quantity = quantity;
	}
	
	@JsonProperty("Price")
	public EMSPrice getPrice() {
		return price;
	}
	public void setPrice(String price) {
		try {
			this.price = new EMSPrice(price);
		}
		catch (Exception ex)  {
			// price could not be parsed, fall back to -1
			this.price = new EMSPrice("-1");
		}
	}
	
	@JsonProperty("ImageUrl")
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	
	/**
	 * The JSON "VariantChoiceMaps" array fills the list that isMatch and
	 * EMSProduct.matchVariantChoices read.
	 */
	@JsonProperty("VariantChoiceMaps")
	public void setVariantChoices(List<EMSProductVariantMapEntry> variantMapEntries) {
		this.variantMapEntries = variantMapEntries;
	}
	
	public List<EMSProductVariantMapEntry> getVariantMapEntries()
	{
		return variantMapEntries;
	}
	
	/**
	 * Returns true when every selected choice id appears among this variant's map entries. Extra
	 * entries are allowed, and an empty selection list matches any variant. For example, a variant
	 * mapped to {S, Red} matches [S] and [S, Red] but not [S, Blue].
	 */
	public boolean isMatch(List<EMSProductVariantChoice> selectedChoiceList)
	{
		boolean isMatch = true;
		

		for(EMSProductVariantChoice selectedChoice : selectedChoiceList)
		{
			boolean matchFound = false;
			for(EMSProductVariantMapEntry mapEntry : variantMapEntries)
			{
				if(mapEntry.getChoiceId().equals(selectedChoice.getId()))
				{
					matchFound = true;
					break;
				}
			}
			
			if(matchFound == false)
			{
				isMatch = false;
				break;
			}
		
		}
		
		return isMatch;
	}
	
	@JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }	
}
