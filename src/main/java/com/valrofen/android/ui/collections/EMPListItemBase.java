/*
 * Holds one list row made of a primary collection item and, when multiItem is set, a secondary
 * one. The setters and constructors store values without checks, and the no-argument constructor
 * leaves both items null and multiItem false.
 */
package com.valrofen.android.ui.collections;

import com.valrofen.android.managers.collections.EMSCollectionItem;

public class EMPListItemBase {
    public boolean isMultiItem() {
        return multiItem;
    }

    public void setMultiItem(boolean multiItem) {
        this.multiItem = multiItem;
    }

    public EMSCollectionItem getPrimaryItem() {
        return primaryItem;
    }

    public void setPrimaryItem(EMSCollectionItem primaryItem) {
        this.primaryItem = primaryItem;
    }

    public EMSCollectionItem getSecondaryItem() {
        return secondaryItem;
    }

    public void setSecondaryItem(EMSCollectionItem secondaryItem) {
        this.secondaryItem = secondaryItem;
    }

    private boolean multiItem;
    private EMSCollectionItem primaryItem;
    private EMSCollectionItem secondaryItem;

    /**
     * Nothing here ties multiItem to whether secondaryItem is non-null.
     */
    public EMPListItemBase(boolean multiItem, EMSCollectionItem primaryItem, EMSCollectionItem secondaryItem) {
        this.multiItem = multiItem;
        this.primaryItem = primaryItem;
        this.secondaryItem = secondaryItem;
    }

    public EMPListItemBase() { }
}
