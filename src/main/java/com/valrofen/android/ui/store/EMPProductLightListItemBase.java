/*
 * Holds one grid row: a primary product, an optional secondary product and a multi-item flag. In
 * the grid adapter, a row whose primary product is null is drawn as a loading indicator, and a
 * null secondary leaves the right cell blank.
 */
package com.valrofen.android.ui.store;

import com.valrofen.android.managers.retail.EMSProductLight;

public class EMPProductLightListItemBase {

    private boolean multiItem;
    private EMSProductLight primaryItem;
    private EMSProductLight secondaryItem;

    public boolean isMultiItem() {
        return multiItem;
    }

    public void setMultiItem(boolean multiItem) {
        this.multiItem = multiItem;
    }

    public EMSProductLight getPrimaryItem() {
        return primaryItem;
    }

    public void setPrimaryItem(EMSProductLight primaryItem) {
        this.primaryItem = primaryItem;
    }

    public EMSProductLight getSecondaryItem() {
        return secondaryItem;
    }

    public void setSecondaryItem(EMSProductLight secondaryItem) {
        this.secondaryItem = secondaryItem;
    }

    public EMPProductLightListItemBase( boolean multiItem,EMSProductLight primaryItem, EMSProductLight secondaryItem) {
        this.multiItem = multiItem;
        this.primaryItem = primaryItem;
        this.secondaryItem = secondaryItem;
    }

    /**
     * Leaves both products null, which the grid adapter treats as an indicator row.
     */
    public EMPProductLightListItemBase() {
    }
}
