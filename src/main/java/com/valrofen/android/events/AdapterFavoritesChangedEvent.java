/*
 * Carries which kind of favorite, product or shop, an adapter changed. The constructor sets the
 * kind, and the setter can replace it later.
 */
package com.valrofen.android.events;

public class AdapterFavoritesChangedEvent {

    public enum FavoriteTypeEnum {
        product,
        shop
    };

    private FavoriteTypeEnum favoriteType;

    public FavoriteTypeEnum getFavoriteType() {
        return favoriteType;
    }

    public void setFavoriteType(FavoriteTypeEnum favoriteType) {
        this.favoriteType = favoriteType;
    }

    public AdapterFavoritesChangedEvent(FavoriteTypeEnum t) {
        favoriteType = t;
    }
}
