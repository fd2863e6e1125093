/*
 * Lighter store model paired with EMSProductLight, keeping only id, name, logo, state and
 * products. It carries no Jackson annotations of its own. As in EMSShop, Status and StoreId are
 * aliases of storeState and id, and a shop is active when its state is code 2.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EMSShopWithProductsLight implements Serializable {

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

    static final long serialVersionUID = 879868484723651383L;
    private Long id;
    private String name;
    private String logoUrl;
    /**
     * Starts as an empty list, so getProducts returns a non-null list until setProducts replaces
     * it, possibly with null.
     */
    private List<EMSProductLight> products = new ArrayList<EMSProductLight>();

    /**
     * Stays 0 unless setStoreState or setStatus runs, which makes isShopActive false.
     */
    private int storeState;
    private int status;

    public Long getId() {
        return id;
    }

    public void setId( Long id ) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl( String logoUrl ) {
        this.logoUrl = logoUrl;
    }

    public int getStoreState() {
        return storeState;
    }

    public void setStoreState( int state ) {
        this.storeState = state;
    }

    /**
     * Reads storeState, so it returns whatever the last setStatus or setStoreState stored.
     */
    public int getStatus() {
        return storeState;
    }

    public void setStatus( int status ) {
        setStoreState( status );
    }

    public boolean isShopActive() {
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

    public Long getStoreId() {
        return id;
    }

    public void setStoreId( Long storeId ) {
        this.id = storeId;
    }

    public List<EMSProductLight> getProducts() {
        return products;
    }

    public void setProducts( List<EMSProductLight> products ) {
        this.products = products;
    }
}
