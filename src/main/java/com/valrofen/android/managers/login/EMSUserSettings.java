/*
 * Holds a landing shop and a list of referred shops, with one lazily created shared instance.
 * setLandingShopValue and setReferredShop add a shop to the list only when containsShop finds no
 * entry with the same id. addShop creates the list on the first addition.
 */
package com.valrofen.android.managers.login;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With ignoreUnknown false, an unknown JSON property makes deserialization fail instead of being
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class EMSUserSettings implements Serializable {
    private static EMSUserSettings sInstance;

    private List <EMSReferredShop> referredShops;
    private EMSReferredShop landingShop;

    public static EMSUserSettings getInstance(){
        if(sInstance == null){
            sInstance = new EMSUserSettings();
        }
        return sInstance;
    }

    @JsonProperty("landingShop")
    public EMSReferredShop getLandingShop() {
        return landingShop;
    }

    public void setLandingShop(EMSReferredShop landingShopDetail) {
        this.landingShop = landingShopDetail;
    }

    @JsonProperty("referredShops")
    public List<EMSReferredShop> getReferredShops() {
        return this.referredShops;
    }

    public void setReferredShopsDetail(List<EMSReferredShop> referredShops) {
       this.referredShops = referredShops;
    }

    /**
     * The landing shop is replaced even when the id is null or not positive, but only a positive
     * id that is not already listed is added. For example, calling (5, "A") twice sets the landing
     * shop both times and adds shop 5 once.
     */
    public void setLandingShopValue(Long shopId, String shopName) {
        EMSReferredShop lShop = new EMSReferredShop();
        lShop.setName(shopName);
        lShop.setId(shopId);
        this.landingShop = lShop;
        if(shopId != null && shopId > 0 && !containsShop(shopId))
            addShop(lShop);
    }

    public void setReferredShop(Long shopId, String shopName) {
       // Unlike setLandingShopValue, this requires a non-null name and accepts any non-null id,
       // including 0 or negative ones.
       if(shopId != null && shopName != null && !containsShop(shopId)){
           EMSReferredShop lShop = new EMSReferredShop();
           lShop.setName(shopName);
           lShop.setId(shopId);
           addShop(lShop);
       }
    }

    private boolean containsShop(Long shopId) {
        if(referredShops != null){
            for(EMSReferredShop item : referredShops) {
                // Calls equals on each listed shop's id, so every shop in the list needs a
                // non-null id.
                if(item.getId().equals(shopId))
                    return true;
            }
        }
        return false;
    }

    private void addShop(EMSReferredShop rShop) {
        this.referredShops = referredShops ==  null ? new ArrayList<EMSReferredShop>() : referredShops;
        // Inserting at index size() appends the shop to the end of the list.
        this.referredShops.add(this.referredShops.size(), rShop);
    }
}
