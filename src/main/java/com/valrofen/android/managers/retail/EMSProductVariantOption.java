/*
 * Holds one selectable option of a product, with its choices and the single choice currently
 * selected. When EMSProduct.initialize calls insertSelectChoice, an option with more than one
 * choice gets a "SELECT" placeholder at index 0. The placeholder's id is the negated option id,
 * and setChoice and setChoiceEnabled use the sign of a choice id to tell the placeholder apart.
 * clearChoiceSelection marks index 0 selected, so it expects a non-empty choice list.
 */
package com.valrofen.android.managers.retail;

import com.rennozo.android.log.RennozoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSProductVariantOption implements Serializable
{
	static final long serialVersionUID = 855568847361456824L;
	
	private long id;
	private String name;
	private ArrayList<EMSProductVariantChoice> variantChoices;
	private EMSProductVariantChoice selectedChoice;
	

	public EMSProductVariantChoice getSelectedChoice() 
	{
		return selectedChoice;
	}
	
	public boolean hasSelectedChoice()
	{
		return selectedChoice != null;
	}
	
	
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
	
	@JsonProperty("VariantChoices")
	public void setVariantChoices(ArrayList<EMSProductVariantChoice> variantChoiceList) {
		this.variantChoices = variantChoiceList;
	}

	public List<EMSProductVariantChoice> getVariantChoices() {
		return variantChoices;
	}
	
	/**
	 * Counts the choices present now, so once the placeholder is inserted, a two-choice option
	 * holds three.
	 */
	public boolean isList() {
		return (variantChoices.size() > 1);
	}

	public EMSProductVariantOption()
	{
		
	}
	
	private EMSProductVariantOption(Long id, String propertyName)
	{
		this.id = id;
		this.name = propertyName;
		this.variantChoices = new ArrayList<EMSProductVariantChoice>();
	}
		
	
	public void insertSelectChoice(EMSProductVariantOption variantOption)
	{
		if(variantOption.isList())
		{
			//Add the select choice to the choice list
			EMSProductVariantChoice selectChoice = new EMSProductVariantChoice();
			// Negates this option's id, so option 12 gets placeholder choice -12.
			selectChoice.setId(this.getId()*-1);
			selectChoice.setOptionId(variantOption.getId());
			selectChoice.setValue("SELECT");
			
			this.getVariantChoices().add(0, selectChoice);
			selectChoice.setSelected(true);
		}
		else
		{
			//There is only ONE option - so setup the selected choice
			selectedChoice = variantChoices.get(0);
		}
	}
	
	/**
	 * Clears first. For a choice with a non-negative id, it selects the list entry that is the
	 * same object as the argument and stops. A negative id, meaning the placeholder, leaves the
	 * option with no selection and index 0 marked.
	 */
	public void setChoice(EMSProductVariantChoice selectedChoice)
	{
		this.clearChoiceSelection();
		
		if(selectedChoice.getId() >= 0)
		{
			RennozoLog.d("EMSProductVariantOption", "setChoice", "selecting choices ");
			for(EMSProductVariantChoice choice : variantChoices)
			{
				boolean isSelected = false;
				
				if(choice == selectedChoice)
				{
					this.selectedChoice = choice;
					isSelected = true;
					RennozoLog.d("EMSProductVariantOption", "setChoice - matched", "selectedChoice="+this.selectedChoice.getValue());
				}
				
				choice.setSelected(isSelected);
				
				if(isSelected)
				{
					return;
				}
			}
		}
		else
		{
			RennozoLog.d("EMSProductVariantOption", "setChoice", "clearChoiceSelection ");
		}
		
	}
	
	public void clearChoiceSelection()
	{
		RennozoLog.d("EMSProductVariantOption", "clearChoiceSelection", "selectedChoice = null");
		this.selectedChoice = null;
		
		for(EMSProductVariantChoice choice : variantChoices)
		{
			choice.setSelected(false);
		}
		
		// Index 0 holds the placeholder when one was inserted, so after a clear the placeholder is
		// the marked choice.
		variantChoices.get(0).setSelected(true);
	}
	
	public void setChoiceEnabled(boolean isEnabled)
	{
		for(EMSProductVariantChoice variantChoice : variantChoices)
		{
			//The select option always stays enabled
			if(variantChoice.getId() > -1 )
				variantChoice.setEnabled(isEnabled);
			else
				variantChoice.setEnabled(true);
		}
	}
	
	@JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }	
}
