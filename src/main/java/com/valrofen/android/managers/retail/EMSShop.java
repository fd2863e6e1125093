/*
 * Models one store read from JSON, with several JSON keys routed onto the same field. ThumbnailUrl
 * fills the logo URL, Status fills the store state and StoreId fills the id, so when a payload
 * carries both keys of a pair, the one read last wins. Unknown keys go to an empty any-setter and
 * are dropped. The helper checks report whether there is any description or policy text, whether
 * returns are accepted and whether the store state equals the active code 2.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class EMSShop implements Serializable {

    /**
     * getCode gives codes 0 to 7, and only Active has a real name. isShopActive compares against
     * the separate private StoreStateEnum, which holds the same code 2.
     */
    public enum StoreState {
        Unknown0( 0 ),
        Unknown1( 1 ),
        Active( 2 ),
        Unknown3( 3 ),
        Unknown4( 4 ),
        Unknown5( 5 ),
        Unknown6( 6 ),
        Unknown7( 7 );

        private int state;

        private StoreState( int value ) {
            this.state = value;
        }

        public int getCode() {
            return state;
        }
    }

    static final long serialVersionUID = 869869584723650382L;
    private Long id;
    private String name;
    private String description;
    private String byline;
    private String logoUrl;
    private String bannerUrl;
    private Integer acceptsReturns;
    private String returnPolicy;
    private String shippingPolicy;
    private String otherPolicy;
    private List<String> previewProducts;
    /**
     * Primitive int, so a payload with no Store_State or Status key leaves 0 and isShopActive
     * returns false.
     */
    private int storeState;
    private EMSSort mSort;

    private int status;

    @JsonProperty("Id")
    public Long getId() {
        return id;
    }

    public void setId( Long id ) {
        this.id = id;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    @JsonProperty("Description")
    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    @JsonProperty("Byline")
    public String getByline() {
        return byline;
    }

    public void setByline( String byline ) {
        this.byline = byline;
    }

    @JsonProperty("LogoUrl")
    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl( String logoUrl ) {
        this.logoUrl = logoUrl;
    }

    @JsonProperty("ThumbnailUrl")
    public void setThumbnailUrl( String thumbnailUrl ) { setLogoUrl( thumbnailUrl ); }

    @JsonProperty("BannerUrl")
    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl( String bannerUrl ) {
        this.bannerUrl = bannerUrl;
    }

    @JsonProperty("AcceptsReturns")

    @JsonDeserialize(using=CustomBooleanDeserializer.class)
    public void setAcceptsReturns( Integer acceptsReturns ) {
        this.acceptsReturns = acceptsReturns;
    }

    public Integer getAcceptsReturns() {
        return acceptsReturns;
    }


    /**
     * True only for exactly 1; a missing value is false.
     */
    public boolean isAcceptsReturns() {
        return acceptsReturns != null && acceptsReturns == 1;
    }

    @JsonProperty("ReturnPolicyText")
    public String getReturnPolicy() {
        return returnPolicy;
    }

    public void setReturnPolicy( String returnPolicy ) {
        this.returnPolicy = returnPolicy;
    }

    @JsonProperty("ShippingPolicies")
    public String getShippingPolicy() {
        return shippingPolicy;
    }

    public void setShippingPolicy( String shippingPolicy ) {
        this.shippingPolicy = shippingPolicy;
    }

    @JsonProperty("OtherPolicies")
    public String getOtherPolicy() {
        return otherPolicy;
    }

    public void setOtherPolicy( String otherPolicy ) {
        this.otherPolicy = otherPolicy;
    }

    /**
     * Whitespace-only text counts as present here, since only null and zero length are treated as
     * empty.
     */
    private boolean isNullOrEmpty(String t) {
        if (t != null && !t.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean hasDescription() {
        if (!isNullOrEmpty(description)) {
            return true;
        }
        return false;
    }

    public boolean hasPolicies() {
        // True when any one of the three policy texts is non-empty; a return policy of "30 days"
        // alone is enough.
        if (!isNullOrEmpty(shippingPolicy) || !isNullOrEmpty(otherPolicy) || !isNullOrEmpty(returnPolicy)) {
            return true;
        }
        return false;
    }

    /**
     * Empty body, so every JSON key without a matching property is accepted and discarded instead
     * of failing the read.
     */
    @JsonAnySetter
    public void handleUnknown( String key, Object value ) {

    }

    @JsonProperty("PreviewProducts")
    public List<String> getPreviewProducts() {
        return previewProducts;
    }

    public void setPreviewProducts( List<String> previewProducts ) {
        this.previewProducts = previewProducts;
    }

    @JsonProperty("Store_State")
    public int getStoreState() {
        return storeState;
    }

    public void setStoreState( int state ) {
        this.storeState = state;
    }

    @JsonProperty("Status")
    public int getStatus() {
        return storeState;
    }

    public void setStatus( int status ) {
        setStoreState( status );
    }

    public boolean isShopActive() {
        // Example: Status 2 gives storeState 2 and true, while 3 or the default 0 gives false.
        return storeState == StoreStateEnum.Active.getCode();
    }

    private enum StoreStateEnum {
        Active( 2 );

        private int code;

        private StoreStateEnum( int value ) {
            this.code = value;
        }

        public int getCode() {
            return code;
        }
    }

    public boolean hasPoliciesOrDescription() { return this.hasDescription() || this.hasPolicies(); }

    /**
     * StoreId is another key for id. getId and getStoreId return the same value, and setStoreId
     * replaces an id set from Id.
     */
    @JsonProperty("StoreId")
    public Long getStoreId() {
        return id;
    }

    public void setStoreId( Long storeId ) {
        this.id = storeId;
    }
}
