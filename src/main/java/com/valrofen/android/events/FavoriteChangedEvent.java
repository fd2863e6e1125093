/*
 * Wraps one favorite-info object, fixed at construction, for delivery to listeners.
 */
package com.valrofen.android.events;

import com.valrofen.android.ui.favorites.EMPFavoriteInfo;

public class FavoriteChangedEvent {
    public final EMPFavoriteInfo favoriteInfo;

    public FavoriteChangedEvent(EMPFavoriteInfo favInfo) {
        this.favoriteInfo = favInfo;
    }
}
