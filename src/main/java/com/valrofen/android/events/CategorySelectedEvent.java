/*
 * Carries a selected category, an optional breadcrumb list and a fetchProducts flag. The
 * one-argument constructor leaves breadCrumbs null, and only the three-argument constructor
 * changes fetchProducts from its default of true.
 */
package com.valrofen.android.events;

import com.valrofen.android.managers.category.EMSCategory;

import java.util.ArrayList;

public class CategorySelectedEvent {
    public final EMSCategory category;
    public final ArrayList<EMSCategory> breadCrumbs;
    public boolean fetchProducts = true;

    public CategorySelectedEvent(EMSCategory category) {
        this.category = category;
        this.breadCrumbs = null;
    }

    public CategorySelectedEvent(EMSCategory category, ArrayList<EMSCategory> breadCrumbs) {
        this.category = category;
        this.breadCrumbs = breadCrumbs;
    }

    /**
     * A null Boolean throws NullPointerException here when it is unboxed into the primitive field.
     */
    public CategorySelectedEvent(EMSCategory category, ArrayList<EMSCategory> breadCrumbs, Boolean fetchProducts) {
        this.category = category;
        this.breadCrumbs = breadCrumbs;
        this.fetchProducts = fetchProducts;
    }
}
