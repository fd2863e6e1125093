/*
 * Carries one immutable flag, set at construction, telling listeners whether categories exist.
 */
package com.valrofen.android.events;

public class CategoriesLoadedEvent {
    public final boolean hasCategories;

    public CategoriesLoadedEvent(boolean hasCategories) {
        this.hasCategories = hasCategories;
    }
}
