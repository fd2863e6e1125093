/*
 * Same row shape as the light variant but for full product objects: a primary product, an optional
 * secondary product and a multi-item flag, set through the constructor or the setters. The
 * no-argument constructor leaves both products null and the flag false.
 */
package com.valrofen.android.ui.store;

import com.valrofen.android.managers.retail.EMSProduct;

public class EMPProductListItemBase {

    private boolean multiItem;
    private EMSProduct primaryItem;
    private EMSProduct secondaryItem;

    public boolean isMultiItem() {
        return multiItem;
    }

    public void setMultiItem(boolean multiItem) {
        this.multiItem = multiItem;
    }

    public EMSProduct getPrimaryItem() {
        return primaryItem;
    }

    public void setPrimaryItem(EMSProduct primaryItem) {
        this.primaryItem = primaryItem;
    }

    public EMSProduct getSecondaryItem() {
        return secondaryItem;
    }

    public void setSecondaryItem(EMSProduct secondaryItem) {
        this.secondaryItem = secondaryItem;
    }

    public EMPProductListItemBase( boolean multiItem,EMSProduct primaryItem, EMSProduct secondaryItem) {
        this.multiItem = multiItem;
        this.primaryItem = primaryItem;
        this.secondaryItem = secondaryItem;
    }

    public EMPProductListItemBase() {
    }
}
