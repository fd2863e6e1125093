package com.valrofen.android.managers.retail;

import java.io.Serializable;

/**
 * A shop offered while the user types a search; built from the suggest answer.
 */
public class EMSShopSuggestion implements Serializable {

    static final long serialVersionUID = 160492731185526049L;

    private Long id;
    private String name;
    private String storeDomain;
    private String storeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStoreDomain(String storeDomain) {
        this.storeDomain = storeDomain;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    /**
     * The name, as the suggestion list shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
