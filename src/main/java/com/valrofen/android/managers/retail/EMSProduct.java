/*
 * Holds one retail product as Jackson reads it from JSON, and works out display values from it
 * such as the current price, the return policy and the lead image. getPrice prefers the lowest
 * variant price, then a sale price inside its date window, then the list price, then the MSRP. As
 * a side effect it refreshes the public maxPrice, minPrice and isPriceRange fields. The
 * variant-selection part relies on a choiceMap that initialize fills, so initialize must run
 * before setChoice or updateOptions. After that, each selection disables every choice that no
 * variant combines with the current selections. Equality and hashing use only the product id.
 */
package com.valrofen.android.managers.retail;

import com.valrofen.android.managers.EMSDate;
import com.valrofen.android.managers.utils.EMSIntegerValue;
import com.rennozo.android.log.RennozoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSProduct implements Serializable 
{
	static final long serialVersionUID = 869123615898193824L;
	public static final int MAX_QUANTITY = 30;

	/**
	 * getCode returns the integer given to each constant: 0 for SortNone, 1 for SortLowest and 2
	 * for SortHighest.
	 */
	public enum EMSPriceSortType
	{
		SortNone (0),
		SortLowest (1),
		SortHighest (2);
		
		private int code;
		
		EMSPriceSortType(int sortValue)
		{
			code = sortValue;
		}
		
		public int getCode()
		{
			return code;
		}
	}
	
	private Long productId;
	private String name;
	private EMSPrice msrp;
	private EMSPrice price;
	private EMSPrice salePrice;
    private EMSDate saleStartDate;
    private EMSDate saleEndDate;
    private boolean taxable;
    private Integer returnsAccepted;
	private String description;
	private List<EMSImage> images;
	private EMSShop store;
	private List<EMSProductVariant> variants;
	private List<EMSProductVariantOption> variantOptions;
	private EMSIntegerValue quantity;
	private List<EMSShippingOption> shippingOptions;
	private EMSShipsFrom shipsFrom;
	private List<String> shipsTo;
	private List<EMSProductVariantOption> emptyOptions;
	
	@JsonProperty("Id")
	public Long getProductId() {
		return productId;
	}
	public void setProductId(Long productId) {
		this.productId = productId;
	}
	@JsonProperty("Name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Collapses each run of whitespace to one space and appends a trailing space, so "  Red   Mug
	 * " becomes "Red Mug "; a null name gives an empty string with no trailing space.
	 */
	public String getCleanName() {
		if (name == null)
			return "";
		else
			return name.trim().replaceAll("\\s+", " ") + " ";
	}
	
	/**
	 * The JSON "Price" value arrives as a string and is parsed into an EMSPrice here.
	 */
	@JsonProperty("Price")
	public void setPrice(String priceString) {
		this.price = new EMSPrice(priceString);
	}
	
	/**
	 * Returns the first non-null of these: the lowest variant price, the sale price when now falls
	 * inside the sale window, the price, and the MSRP. Each call also recomputes maxPrice,
	 * minPrice and isPriceRange through getVariantExtreme.
	 */
	public EMSPrice getPrice() {
		
		EMSPrice returnPrice = null;
		boolean onSale = true;
	        
		Date currentDate = new Date();
	        
		// When any variant carries a price, that lowest variant price wins and the sale, list and
		// MSRP fields are never consulted.
		returnPrice = getVariantExtreme();
		
		if (returnPrice == null)
		{
			// A missing start or end date leaves that side of the sale window open; a start after
			// now, or an end before now, takes the product off sale.
			if ((saleStartDate != null) && (saleStartDate.getDate() != null))
			{
				Date startDate = null;
				startDate = saleStartDate.getDate();
				
				if (startDate != null)
					if (startDate.compareTo(currentDate) > 0)
						onSale = false;
			}
				
			if ((onSale) && (saleEndDate != null) && (saleEndDate.getDate() != null))
			{
				Date endDate = null;
				endDate = saleEndDate.getDate();
					
				if (endDate != null)
					if (endDate.compareTo(currentDate) < 0)
						onSale = false;
			}
				
			// A sale price object whose inner price is null is passed over, so the list price is
			// used instead.
			if ((salePrice != null) && (salePrice.getPrice() != null) && onSale)
				returnPrice = salePrice;
			
			if (returnPrice == null)
				returnPrice = price;
			
			if (returnPrice == null)
				returnPrice = msrp;
		}

		return returnPrice;
	}
	
	/**
	 * These public fields are recomputed only inside getPrice. With no variants, maxPrice and
	 * minPrice keep whatever they held before, while isPriceRange is set false.
	 */
	public EMSPrice maxPrice;
	public EMSPrice minPrice;
	public boolean isPriceRange;
	
	// Lowest variant price, or null when there are no priced variants
	private EMSPrice getVariantExtreme()
	{
		EMSPrice returnPrice = null;
		
		// Runs the range scan first so the public range fields reflect the same variant list
		// examined below.
		returnPriceRange();
		
		if (getVariants() !=  null)
			if (getVariants().size() != 0)
			{
				for (EMSProductVariant variant : getVariants())
					if (variant != null)
						if (variant.getPrice() != null)
							if(variant.getPrice().getPrice() != null)
							{
								// A strict less-than is needed to replace the current lowest, so
								// the earliest of several equally low variants is the one
								// returned.
								if (returnPrice == null)
									returnPrice = variant.getPrice();
								else
									if (variant.getPrice().getPrice().compareTo(returnPrice.getPrice()) == -1)
										returnPrice = variant.getPrice();	
							}
						
			}
		
		return returnPrice;
		
	}
	
	/**
	 * Scans variants for the highest and lowest price, seeded from the first priced variant.
	 * isPriceRange is false when there are no variants.
	 */
	private void returnPriceRange()
	{
		if(getVariants() !=  null)
			if(getVariants().size()!=0)
			{
				EMSPrice tempMaxPrice = null;
				EMSPrice tempMinPrice = null;
				
				for(int i=0; i<getVariants().size(); i++)
				{
					EMSProductVariant variant = getVariants().get(i);
					
					if(variant != null)
						if(variant.getPrice() != null && variant.getPrice().getPrice() != null)
						{
							// Only a strictly higher or strictly lower amount replaces the running
							// max or min, so ties keep the earlier variant object.
							if(tempMaxPrice == null || variant.getPrice().getPrice().compareTo(tempMaxPrice.getPrice())==1)
								tempMaxPrice = variant.getPrice();
							
							
							if(tempMinPrice == null || variant.getPrice().getPrice().compareTo(tempMinPrice.getPrice())==-1)
								tempMinPrice = variant.getPrice();
						}
				}
				
				maxPrice = tempMaxPrice;
				minPrice = tempMinPrice;
				
				// Compares object references, not amounts. With one priced variant, or several at
				// the same amount, the first priced variant is both max and min, so isPriceRange
				// is false. Variants priced 10 and 15 give true. When variants exist but none is
				// priced, both are null and the result is also false.
				if(maxPrice == minPrice)
				{
					isPriceRange = false;
				}
				else
				{
					isPriceRange = true;
				}
			}
			//No variants associated with the product
			else
			{
				isPriceRange = false;
			}
		
		// The else above belongs to the size check, so a null variant list reaches only this line,
		// which sets isPriceRange false.
		if(getVariants() == null || getVariants().size() == 0)
		{
			isPriceRange = false;
		}
		
	}
	
	@JsonProperty("SalePrice")
	public EMSPrice getSalePrice() {
		return salePrice;
	}
	public void setSalePrice(String salePriceString) {
		this.salePrice = new EMSPrice(salePriceString);
	}
	@JsonProperty("MSRP")
	public EMSPrice getMsrp() {
		return msrp;
	}
	public void setMsrp(EMSPrice msrp) {
		this.msrp = msrp;
	}
	@JsonProperty("SaleStartDate")
	public EMSDate getSaleStartDate() {
		return saleStartDate;
	}
	public void setSaleStartDate(EMSDate saleStartDate) {
		this.saleStartDate = saleStartDate;
	}
	@JsonProperty("SaleEndDate")
	public EMSDate getSaleEndDate() {
		return saleEndDate;
	}
	public void setSaleEndDate(EMSDate saleEndDate) {
		this.saleEndDate = saleEndDate;
	}

	@JsonProperty("Taxable")
	public void setTaxable(int taxable) 
	{
		// Only 1 counts as taxable; 0 and every other number give false.
		this.taxable = (taxable == 1);
	}
	
	public boolean isTaxable()
	{
		return taxable;
	}

	@JsonProperty("ReturnsAccepted")
	public void setReturnsAccepted(Integer returns) {
		returnsAccepted = returns;
	}
	
	public Integer getReturnsAccepted() {
		return returnsAccepted;
	}

	/**
	 * A null value defers to the store's policy and gives false when there is no store. Otherwise
	 * only 1 and -1 mean returns are accepted, so 0 or 2 give false.
	 */
	public boolean isReturnsAccepted() {
		boolean accepted = false;
	
		if (returnsAccepted == null)
		{
			EMSShop shop = getStore();
			
			if (shop != null)
				accepted = shop.isAcceptsReturns();
		}
		else if (returnsAccepted == 1 || returnsAccepted == -1)
			accepted = true;
		
		return accepted;
	}
	
	@JsonProperty("Description")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Keeps the given list object itself and moves the first image flagged as default to index 0,
	 * so [A, B(default), C] becomes [B, A, C]. With no flagged image the order is left unchanged.
	 */
	@JsonProperty("Images")
	public void setImages (List<EMSImage> images) {
		EMSImage defaultImage = null;
		this.images = images;
		
		for (EMSImage image : images)
			if (image.isDefaultImage())
			{
				defaultImage = image;
				break;
			}
		
		if (defaultImage != null)
		{
			this.images.remove(defaultImage);
			this.images.add(0, defaultImage);
		}
	}
	
	public List<EMSImage> getImages () {
		return this.images;
	}
	
	/**
	 * Returns the first image flagged as default, otherwise the first image, or null when the list
	 * is null or empty. After setImages the flagged image is already at index 0.
	 */
	public EMSImage getDefaultImage() {

        EMSImage image = null;

        if (images == null || images.size() == 0)
            return null;

        Iterator<EMSImage> iter = images.iterator();

        while (iter.hasNext()){
            image = iter.next();
            if (image.isDefaultImage())
                break;
        }

        if (image == null || !image.isDefaultImage())
            image = images.get(0);

        return image;
    }
	
	@JsonProperty("Store")
	public EMSShop getStore() {
		return store;
	}
	public void setStore(EMSShop store) {
		this.store = store;
	}
	
	/**
	 * Gives an empty string when no store is set, whereas getStoreId reads the store directly.
	 */
	public String getStoreName() {
		if (store == null)
			return "";
		else
			return store.getName();
	}
	
	public Long getStoreId() {
		return store.getId();
	}
	
	@JsonProperty("VariantOptions")
	public List<EMSProductVariantOption> getVariantOptions() {
		return variantOptions;
	}
	public void setVariantOptions(List<EMSProductVariantOption> variantOptions) {
		this.variantOptions = variantOptions;
	}
	
	public boolean hasVariants()
	{
		return (this.variants != null && this.variants.size() != 0);
	}
	
	@JsonProperty("Variants")
	public List<EMSProductVariant> getVariants() {
		return variants;
	}
	public void setVariants(List<EMSProductVariant> variants) {
		this.variants = variants;
	}
	
	@JsonProperty("Quantity")
	public EMSIntegerValue getQuantity() {
		return quantity;
	}
	public void setQuantity(EMSIntegerValue quantity) {
		this.quantity = quantity;
	}
	
	@JsonProperty("ShippingOptions")
	public List<EMSShippingOption> getShippingOptions() {
		return shippingOptions;
	}
	public void setShippingOptions(List<EMSShippingOption> shippingOptions) {
		this.shippingOptions = shippingOptions;
	}
	
	@JsonProperty("ShipsFrom")
	public EMSShipsFrom getShipsFrom() {
		return shipsFrom;
	}
	public void setShipsFrom(EMSShipsFrom shipsFrom) {
		this.shipsFrom = shipsFrom;
	}
	
	@JsonProperty("ShipsTo")
	public List<String> getShipsTo() {
		return shipsTo;
	}
	public void setShipsTo(List<String> shipsTo) {
		this.shipsTo = shipsTo;
	}
	
	/**
	 * Jackson passes every JSON property that has no mapped setter to this method, which discards
	 * it.
	 */
	@JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
	
	/**
	 * Two products are equal when their ids are equal; an object of any other type falls back to
	 * Object.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EMSProduct)
		{
			return ((this.getProductId().equals(((EMSProduct) obj).getProductId())));
		}
		else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals, and uses 0 for a null id.
		return getProductId() == null ? 0 : getProductId().hashCode();
	}
	
	
	//Variant Map
	
	
	private HashMap<Long, EMSProductVariantChoice> choiceMap = new HashMap<Long, EMSProductVariantChoice>();
	
	/**
	 * Prepares selection state. Each option gets its SELECT placeholder inserted, or its single
	 * choice preselected. Every choice, placeholders included, is indexed by id in choiceMap, and
	 * all choices start enabled. matchVariantChoices finds choices only through this map, so the
	 * later selection calls depend on this having run.
	 */
	public void initialize()
	{
		for(EMSProductVariantOption varOption : this.getVariantOptions())
		{
			varOption.insertSelectChoice(varOption);
			
			for(EMSProductVariantChoice varChoice : varOption.getVariantChoices())
			{
				choiceMap.put(varChoice.getId(), varChoice);
			}
		}
				
		this.setChoiceEnabled(true);
	}
	
	/**
	 * Records the choice on the option whose id equals the choice's optionId. It then recomputes
	 * enabled states using every option's current selection, this one included.
	 */
	public void setChoice(EMSProductVariantChoice selectedVariantChoice)
	{
		RennozoLog.d("EMSProduct", "setChoice", "Entered ");
		
		if(selectedVariantChoice != null)
		{
			EMSProductVariantOption variantOption = getOptionById(selectedVariantChoice.getOptionId());
			variantOption.setChoice(selectedVariantChoice);
		
			updateOptions();
		}
	}
	

	/**
	 * Works like updateOptions() but ignores the selection held by the given option, so that
	 * option's own choices are enabled by what the other options allow. Example: with variants
	 * S-Red and M-Blue and only Size set to S, passing the Size option yields an empty list and
	 * enables everything, while updateOptions() leaves M and Blue disabled.
	 */
	public void updateOptions(EMSProductVariantOption selectedVariantOption)
	{
		RennozoLog.d("EMSProduct", "updateOptions", "calling getSelectedVariants ");
		
		List<EMSProductVariantChoice> variantChoiceList = getSelectedVariants(selectedVariantOption);
		
		if(variantChoiceList.size()==0)
		{
			RennozoLog.d("EMSProduct", "updateOptions", "No options selected ");
			setChoiceEnabled(true);
		}
		else
		{
			// First disables every non-placeholder choice. matchVariantChoices then re-enables
			// only the choices that appear in a variant containing all the current selections.
			setChoiceEnabled(false);
			RennozoLog.d("EMSProduct", "updateOptions", "selectedList.size = " + variantChoiceList.size());
			matchVariantChoices(variantChoiceList);
		}
	}
	public void updateOptions()
	{
		RennozoLog.d("EMSProduct", "updateOptions", "calling getSelectedVariants ");
		
		List<EMSProductVariantChoice> variantChoiceList = getSelectedVariants();
		
		if(variantChoiceList.size()==0)
		{
			RennozoLog.d("EMSProduct", "updateOptions", "No options selected ");
			setChoiceEnabled(true);
		}
		else
		{
			setChoiceEnabled(false);
			RennozoLog.d("EMSProduct", "updateOptions", "selectedList.size = " + variantChoiceList.size());
			matchVariantChoices(variantChoiceList);
		}
	}
	
	/**
	 * For each variant whose map entries cover every given choice, enables and collects each of
	 * that variant's choices found in choiceMap. A choice shared by several matching variants is
	 * added once per variant, and entries whose ids are absent from the map are skipped.
	 */
	private List<EMSProductVariantChoice> matchVariantChoices(List<EMSProductVariantChoice> variantChoiceList)
	{
		//Create an empty list
		List<EMSProductVariantChoice> returnVariantChoiceList = new ArrayList<EMSProductVariantChoice>();
		
		RennozoLog.d("EMSProduct", "matchVariantChoices", "Matching List count="+variantChoiceList.size());
		
		for(EMSProductVariant variant : variants)
		{
			if(variant.isMatch(variantChoiceList))
			{
				RennozoLog.d("EMSProduct", "matchVariantChoices", "Matched");
				
				for(EMSProductVariantMapEntry choiceMapEntry : variant.getVariantMapEntries())
				{
					if(choiceMap.containsKey(choiceMapEntry.getChoiceId()))
					{
						EMSProductVariantChoice varChoice = choiceMap.get(choiceMapEntry.getChoiceId());
						RennozoLog.d("EMSProduct", "matchVariantChoices", "Setting choice enabled="+varChoice.getValue());
						varChoice.setEnabled(true);
						returnVariantChoiceList.add(varChoice);
					}
				}

			}
		}
		
		return returnVariantChoiceList;
	}
	
	public Long getVariantIdFromChoices()
	{
		List<EMSProductVariantChoice> variantChoiceList = getSelectedVariants();
		return getVariantIdFromChoices(variantChoiceList);
	}
	
	/**
	 * Returns the matching variant's id, or -1 when no variant matches.
	 */
	public Long getVariantIdFromChoices(List<EMSProductVariantChoice> variantChoiceList)
	{
		Long variantId = (long) -1;
		
		EMSProductVariant returnVariant = getVariantFromChoices(variantChoiceList);
		
		if(returnVariant != null)
		{
			variantId = returnVariant.getId();
		}
		
		return variantId;
		
	}
	
	
	/**
	 * Returns the first variant, in list order, that contains every given choice, or null when
	 * none does. An empty list matches the first variant.
	 */
	public EMSProductVariant getVariantFromChoices(List<EMSProductVariantChoice> variantChoiceList)
	{
		EMSProductVariant returnVariant = null;
		
		RennozoLog.d("EMSProduct", "getVariantFromChoices", "Matching List count="+variantChoiceList.size());
		
		for(EMSProductVariant variant : variants)
		{
			if(variant.isMatch(variantChoiceList))
			{
				RennozoLog.d("EMSProduct", "getVariantFromChoices", "Matched");
				RennozoLog.d("EMSProduct", "getVariantFromChoices", "returning id ="+variant.getId());
				returnVariant = variant;
				break;

			}
		}
		
		return returnVariant;
	}
	
	public EMSProductVariant getVariantFromChoices()
	{
		List<EMSProductVariantChoice> variantChoiceList = getSelectedVariants();
		return getVariantFromChoices(variantChoiceList);
	}
	
	
	/**
	 * Lists, in option order, the names of options without a selected choice. After initialize, a
	 * single-choice option already has its choice selected, so it appears here only if its
	 * selection is later cleared.
	 */
	public ArrayList<String> getUnselectedOptionNames()
	{
		ArrayList<String> unselectedOptionList = new ArrayList<String>();
		
		for(EMSProductVariantOption productOption : getVariantOptions())
		{
			if(!productOption.hasSelectedChoice())
			{
				unselectedOptionList.add(productOption.getName());
			}
		}
		
		return unselectedOptionList;
	}
	
	/**
	 * Returns true for an empty option list, and false as soon as one option lacks a selection.
	 */
	public boolean allOptionsSelected()
	{
		boolean optionSelected = true;
		
		for(EMSProductVariantOption productOption : getVariantOptions())
		{
			if(!productOption.hasSelectedChoice())
			{
				optionSelected = false;
				break;
			}
		}
		
		return optionSelected;
	}
	
	/**
	 * Each option keeps its negative-id placeholder enabled whatever the flag is.
	 */
	private void setChoiceEnabled(boolean isEnabled)
	{
		for(EMSProductVariantOption variantOption : variantOptions)
		{
			variantOption.setChoiceEnabled(isEnabled);
		}
	}
	
	/**
	 * Gathers the selected choice of each option in option order. Options without a selection add
	 * nothing, so the list can be shorter than the option count.
	 */
	private List<EMSProductVariantChoice> getSelectedVariants()
	{
		List<EMSProductVariantChoice> returnVariantChoiceList = new ArrayList<EMSProductVariantChoice>();
		
		for(EMSProductVariantOption productOption : getVariantOptions())
		{
			if(productOption.getSelectedChoice() != null)
			{
				RennozoLog.d("EMSProduct", "getSelectedVariants", "Choice="+productOption.getSelectedChoice().getValue());
				returnVariantChoiceList.add(productOption.getSelectedChoice());
			}
		}
		
		return returnVariantChoiceList;
	}
	
	private List<EMSProductVariantChoice> getSelectedVariants(EMSProductVariantOption selectedVariantOption)
	{
		List<EMSProductVariantChoice> returnVariantChoiceList = new ArrayList<EMSProductVariantChoice>();
		
		for(EMSProductVariantOption productOption : getVariantOptions())
		{
			// Compared by reference, so only that exact option object is skipped.
			if(productOption == selectedVariantOption)
				continue;
			
			if(productOption.getSelectedChoice() != null)
			{
				RennozoLog.d("EMSProduct", "getSelectedVariants", "Choice="+productOption.getSelectedChoice().getValue());
				returnVariantChoiceList.add(productOption.getSelectedChoice());
			}
		}
		
		return returnVariantChoiceList;
	}
	
	
	/**
	 * Returns the option whose choices include the given id, or null when none does. Because ids
	 * are compared with equals, a placeholder's negative id also resolves to its option.
	 */
	public EMSProductVariantOption getOptionByChoiceId(Long choiceId)
	{
		EMSProductVariantOption returnOption = null;
		
		for(EMSProductVariantOption productOption : getVariantOptions())
		{
			for(EMSProductVariantChoice productChoice : productOption.getVariantChoices())
			{
				if(productChoice.getId().equals(choiceId))
				{
					return productOption;
				}
			}
		}
		
		return returnOption;
	}
	
	/**
	 * Searches the options in order and returns the first with this id, or null when no option has
	 * it.
	 */
	public EMSProductVariantOption getOptionById(Long optionId)
	{
		EMSProductVariantOption returnOption = null;
		
		for(EMSProductVariantOption productOption : getVariantOptions())
		{
			if(productOption.getId().equals(optionId))
			{
				returnOption = productOption;
				break;
			}
		}
		
		return returnOption;
	}
}
