/*
 * Models one entry of a collection as parsed from JSON, such as a store, product or grid block. It
 * also carries loading-state flags that the display code sets as parts finish.
 * isItemLoadingCompleted and getGridCount read those flags together with the type and the store's
 * preview products. Both treat type "store" specially and compare it with equals, so a null type
 * throws.
 */
package com.valrofen.android.managers.collections;

import com.valrofen.android.managers.retail.EMSProduct;
import com.valrofen.android.managers.retail.EMSShop;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSCollectionItem implements Serializable {

    static final long serialVersionUID = 869889627898170382L;

    private String type;
    private String image;
    private String url;
    private String title;
    private String logo;
    private List<EMSCollectionGridItem> items;
    private EMSProduct product;
    private EMSShop store;
    private String text;
    private String subtext;
    private String video;
    private String storeName;
    private boolean logoExists;
    private boolean allProductsExist;
    private boolean loading;
    private boolean loadingCompleted;
    /**
     * Five completion slots. isItemLoadingCompleted treats slot 0 as the logo and slots 1 to 4 as
     * preview products.
     */
    private boolean loadingGridCompleted[];

    public EMSCollectionItem() {

        // Sized once here. setLoadingGridCompleted with an index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        loadingGridCompleted = new boolean[5];
    }

    public boolean isLogoExists() {
        return logoExists;
    }

    public void setLogoExists(boolean logoExists) {
        this.logoExists = logoExists;
    }

    public boolean isAllProductsExist() {
        return allProductsExist;
    }

    public void setAllProductsExist(boolean allProductsExist) {
        this.allProductsExist = allProductsExist;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoadingCompleted() {
        return loadingCompleted;
    }

    public void setLoadingCompleted(boolean loadingCompleted) {
        this.loadingCompleted = loadingCompleted;
    }
    
    /**
     * Returns the array itself, so writes through it change this item's state.
     */
    public boolean[] getLoadingGridCompleted() {
        return loadingGridCompleted;
    }
    
    public void setLoadingGridCompleted(int loadingGridItemIndex, boolean loadingCompleted) {
        this.loadingGridCompleted[loadingGridItemIndex] = loadingCompleted;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("logo")
    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @JsonProperty("subtext")
    public String getSubText() {
        return subtext;
    }

    public void setSubText(String subtext) {
        this.subtext = subtext;
    }

    @JsonProperty("video")
    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @JsonProperty("items")
    public List<EMSCollectionGridItem> getItems() {
        return items;
    }

    public void setItems(List<EMSCollectionGridItem> items) {
        this.items = items;
    }

    @JsonProperty("product")
    public EMSProduct getProduct() {
        return product;
    }

    public void setProduct(EMSProduct product) {
        this.product = product;
    }

    @JsonProperty("store")
    public EMSShop getStore() {
        return store;
    }

    public void setStore(EMSShop store) {
        this.store = store;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    /**
     * Copies only the JSON-mapped fields, by reference, so the items list, product and store are
     * shared with the original. storeName is not copied, and the loading flags and grid slots
     * start fresh from the constructor. It does not call super.clone.
     */
    @Override
    public EMSCollectionItem clone() {

        EMSCollectionItem item = new EMSCollectionItem();

        item.text = this.text;
        item.video = this.video;
        item.store = this.store;
        item.product = this.product;
        item.subtext = this.subtext;
        item.type = this.type;
        item.logo = this.logo;
        item.url = this.url;
        item.title = this.title;
        item.image = this.image;
        item.items = this.items;

        return item;
    }

    /**
     * Counts the grid slots marked complete, but only for a "store" item that is loading.
     * Otherwise it returns 0. Example: slots true, false, true, false, false give 2.
     */
    public int getGridCount() {

        int itemCount = 0;

        if (getType().equals("store") && loading) {

            int i = 0;
            for (boolean gridCompleted : loadingGridCompleted) {

                if (gridCompleted) {

                    itemCount++;
                }
                i++;
            }
        }

        return itemCount;
    }

    public boolean isItemLoadingCompleted() {

        // Wait for the logo of a 'whole store' display to load
        if (getType().equals("store")) {

            // An item that is not loading counts as complete.
            if (!loading) {
                return true;
            } else {
                // With neither a logo nor products to show, there is nothing to wait for.
                if (!allProductsExist && !logoExists) {
                    return true;
                } else {

                    if (!logoExists) {

                        // This side effect marks the logo slot done when there is no logo, so the
                        // loop below does not wait for it.
                        loadingGridCompleted[0] = true;
                    }

                    // A store without preview products only needs the logo slot, but that slot is
                    // not checked on this path.
                    if (store == null
                            || store.getPreviewProducts() == null
                            || store.getPreviewProducts().size() == 0) {

                        return true;
                    }

                    // The bound is inclusive, so it checks slot 0 plus one slot per preview
                    // product, up to slot 4. Example: 2 preview products check slots 0 to 2, and
                    // 10 check all five.
                    for (int i = 0; i <= Math.min(store.getPreviewProducts().size(), 4); i++) {

                        if (!loadingGridCompleted[i]) {

                            return false;
                        }
                    }

                    return true;
                }
            }
        } else {

            // For any other type, a loading item is complete once loadingCompleted has been set.
            return (!loading ? true : loadingCompleted);
        }
    }
}
