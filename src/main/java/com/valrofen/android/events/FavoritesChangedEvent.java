package com.valrofen.android.events;

/**
 * This event broadcasts whenever favorites change.
 */

public class FavoritesChangedEvent {
}
