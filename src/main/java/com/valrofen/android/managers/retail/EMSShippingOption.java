/*
 * Holds one shipping option for a product as read from JSON, mostly as plain fields with getter
 * and setter pairs. @JsonProperty on each getter ties a capitalized JSON key to its field, and
 * keys with no matching property are skipped rather than failing the read. The one derived value
 * is ShippingType: setting the type id also looks up a localized label from the application's
 * string resources. That label follows the last id set unless setShippingType overwrites it
 * afterwards.
 */
package com.valrofen.android.managers.retail;

import android.content.res.Resources;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;

import java.io.Serializable;
import java.math.BigDecimal;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties( ignoreUnknown = true )
public class EMSShippingOption implements Serializable {
    static final long serialVersionUID = 861926315891893284L;

    @SuppressWarnings("unused")
    public static enum ShippingTypeEnum {
        STANDARD( 0 ),
        PRIORITY( 1 ),
        EXPRESS( 2 ),
        CUSTOM( 3 );

        private int value;

        ShippingTypeEnum( int value ) {
            this.value = value;
        }
    }

    private Long Id;
    /**
     * Cost and AdditionalItemCost are BigDecimal, so money values keep the exact decimal digits
     * read from JSON.
     */
    private BigDecimal Cost;
    private BigDecimal AdditionalItemCost;
    private Integer HandlingDays;
    private String CreateDate;
    private String ModifiedDate;
    private String Name;
    private String MarketplaceShippingType;
    /**
     * The minimum is kept as text and the maximum as a number, so the minimum must be parsed
     * before the two can be compared.
     */
    private String MinimumDaysToDeliver;
    private Integer MaximumDaysToDeliver;
    private Integer ShippingType_ShippingTypeId;
    /**
     * Display label derived from ShippingType_ShippingTypeId; no JSON key is annotated for it
     * here.
     */
    private String ShippingType;
    private Long Product_Id;
    private Integer Calculated;
    private Long Store_Id;
    private String Description;

    @JsonProperty("Id")
    public Long getId() {
        return Id;
    }

    public void setId( Long id ) {
        Id = id;
    }

    @JsonProperty("Cost")
    public BigDecimal getCost() {
        return Cost;
    }

    public void setCost( BigDecimal cost ) {
        Cost = cost;
    }

    @JsonProperty("AdditionalItemCost")
    public BigDecimal getAdditionalItemCost() {
        return AdditionalItemCost;
    }

    public void setAdditionalItemCost( BigDecimal additionalItemCost ) {
        AdditionalItemCost = additionalItemCost;
    }

    @JsonProperty("HandlingDays")
    public Integer getHandlingDays() {
        return HandlingDays;
    }

    public void setHandlingDays( Integer handlingDays ) {
        HandlingDays = handlingDays;
    }

    @JsonProperty("CreateDate")
    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate( String createDate ) {
        CreateDate = createDate;
    }

    @JsonProperty("ModifiedDate")
    public String getModifiedDate() {
        return ModifiedDate;
    }

    public void setModifiedDate( String modifiedDate ) {
        ModifiedDate = modifiedDate;
    }

    @JsonProperty("Name")
    public String getName() {
        return Name;
    }

    public void setName( String name ) {
        Name = name;
    }

    @JsonProperty("MarketplaceShippingType")
    public String getMarketplaceShippingType() {
        return MarketplaceShippingType;
    }

    public void setMarketplaceShippingType( String marketplaceShippingType ) {
        MarketplaceShippingType = marketplaceShippingType;
    }

    @JsonProperty("MinimumDaysToDeliver")
    public String getMinimumDaysToDeliver() {
        return MinimumDaysToDeliver;
    }

    public void setMinimumDaysToDeliver( String minimumDaysToDeliver ) {
        MinimumDaysToDeliver = minimumDaysToDeliver;
    }

    @JsonProperty("MaximumDaysToDeliver")
    public Integer getMaximumDaysToDeliver() {
        return MaximumDaysToDeliver;
    }

    public void setMaximumDaysToDeliver( Integer maximumDaysToDeliver ) {
        MaximumDaysToDeliver = maximumDaysToDeliver;
    }

    @JsonProperty("ShippingType_ShippingTypeId")
    public Integer getShippingType_ShippingTypeId() {
        return ShippingType_ShippingTypeId;
    }

    /**
     * Stores the id and derives the label in one step, reading resources through the application
     * singleton, so the application must be up whenever this setter runs, including during JSON
     * reads.
     */
    public void setShippingType_ShippingTypeId( Integer shippingType_ShippingTypeId ) {
        ShippingType_ShippingTypeId = shippingType_ShippingTypeId;
        Resources res = EMPApplication.getInstance().getResources();
        // Checked before the switch because switching on a null Integer unboxes it and throws
        // NullPointerException; a missing id gets the "none" label instead.
        if( shippingType_ShippingTypeId == null ) {
            ShippingType = res.getString( R.string.product_ship_type_none );
        }
        else {
            // Example: id 2 sets the product_ship_type_2 string, while an id such as 7 or -1 falls
            // to the default and gets the invalid-type label.
            switch( shippingType_ShippingTypeId ) {
                case 0:
                    ShippingType = res.getString( R.string.product_ship_type_0 );
                    break;
                case 1:
                    ShippingType = res.getString( R.string.product_ship_type_1 );
                    break;
                case 2:
                    ShippingType = res.getString( R.string.product_ship_type_2 );
                    break;
                case 3:
                    ShippingType = res.getString( R.string.product_ship_type_3 );
                    break;
                default:
                    ShippingType = res.getString( R.string.product_ship_type_invalid );
                    break;
            }
        }
    }

    /**
     * Returns the label from the last call to either setter; null until one of them runs.
     */
    public String getShippingType() {
        return ShippingType;
    }

    /**
     * Replaces the derived label directly; a later call to setShippingType_ShippingTypeId replaces
     * it again.
     */
    public void setShippingType( String shippingType ) {
        ShippingType = shippingType;
    }

    @JsonProperty("Product_Id")
    public Long getProduct_Id() {
        return Product_Id;
    }

    public void setProduct_Id( Long product_Id ) {
        Product_Id = product_Id;
    }

    @JsonProperty("Calculated")
    public Integer getCalculated() {
        return Calculated;
    }

    public void setCalculated( Integer calculated ) {
        Calculated = calculated;
    }

    @JsonProperty("Description")
    public String getDescription() {
        return Description;
    }

    public void setDescription( String description ) {
        Description = description;
    }
}
