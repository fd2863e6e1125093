/*
 * Plain bean for the short form of a product shown in a shop row. It has no Jackson annotations,
 * so any JSON binding would use the bean names such as productId and imageUrl. The price is held
 * only as ready-formatted text, so nothing here can compute with it.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;

/**
 * The short form of a product in a shop row: id, name, price text, shop name and image.
 */
public class EMSProductLight implements Serializable {

    static final long serialVersionUID = 902337415260418861L;

    private Long productId;
    private String name;
    private String formattedPrice;
    private String shopName;
    private String imageUrl;

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
