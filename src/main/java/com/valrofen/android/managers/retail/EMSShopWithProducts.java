/*
 * Adds the store's product list, filled from the Products key, to the full store model; every
 * inherited key mapping and check applies unchanged.
 */
package com.valrofen.android.managers.retail;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class EMSShopWithProducts extends EMSShop {

    private List<EMSProduct> products;

    @JsonProperty("Products")
    public List<EMSProduct> getProducts() {
        return products;
    }

    public void setProducts( List<EMSProduct> products ) {
        this.products = products;
    }

}
