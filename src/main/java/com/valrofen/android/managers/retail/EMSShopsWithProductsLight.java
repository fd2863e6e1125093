/*
 * Wrapper for Stores entries of the light model. shops stays null until setShops runs, unlike the
 * empty product list inside each light store, and the empty any-setter drops other top-level keys.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSShopsWithProductsLight implements Serializable {
        static final long serialVersionUID = 888869574156648481L;

        private List<EMSShopWithProductsLight> shops = null;

        @JsonProperty("Stores")
        public List<EMSShopWithProductsLight> getShops() {
            return shops;
        }

        public void setShops( List<EMSShopWithProductsLight> shops ) {
            this.shops = shops;
    }

        @JsonAnySetter
        public void handleUnknown( String key, Object value ) {

    }
}
