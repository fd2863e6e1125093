/*
 * Wraps the store list from the Stores key of a JSON response. The empty any-setter drops every
 * other top-level key, so the read does not fail on them.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSShops implements Serializable {
    static final long serialVersionUID = 869869584152648382L;

    private List<EMSShop> shops;

    @JsonProperty("Stores")
    public List<EMSShop> getShops() {
        return shops;
    }

    public void setShops(List<EMSShop> shops) {
        this.shops = shops;
    }

    @JsonAnySetter
    public void handleUnknown( String key, Object value ) {

    }


}
