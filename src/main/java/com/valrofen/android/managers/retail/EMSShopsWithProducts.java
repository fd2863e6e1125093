/*
 * Same wrapper as EMSShops, but each Stores entry is read as EMSShopWithProducts, so every store
 * arrives with its products. The empty any-setter drops other top-level keys.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSShopsWithProducts implements Serializable {
    static final long serialVersionUID = 869869584152648382L;

    private List<EMSShopWithProducts> shops;

    @JsonProperty("Stores")
    public List<EMSShopWithProducts> getShops() {
        return shops;
    }

    public void setShops( List<EMSShopWithProducts> shops ) {
        this.shops = shops;
    }

    @JsonAnySetter
    public void handleUnknown( String key, Object value ) {

    }


}
