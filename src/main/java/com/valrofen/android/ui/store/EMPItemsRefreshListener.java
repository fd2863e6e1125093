/*
 * Holds an optional source tag, Shop or Item, with a callback that is told a product id and its
 * new favorite state. Either constructor stores the callback, and the setters can replace both
 * values later.
 */
package com.valrofen.android.ui.store;

public class EMPItemsRefreshListener {

    public enum SourceEnum {
        Shop,
        Item
    }

    /**
     * Stays null unless the two-argument constructor or setSource supplies it.
     */
    private SourceEnum source;

    public SourceEnum getSource() {
        return source;
    }

    public void setSource(SourceEnum source) {
        this.source = source;
    }

    public interface OnItemsRefreshListener {

        /**
         * The id is a boxed Long, so callers can pass null.
         */
        void onItemsRefresh(Long pId, boolean isFavorite);

    }

    private OnItemsRefreshListener itemsRefreshListener;

    public OnItemsRefreshListener getItemsRefreshListener() {
        return itemsRefreshListener;
    }

    public void setItemsRefreshListener(OnItemsRefreshListener itemsRefreshListener) {
        this.itemsRefreshListener = itemsRefreshListener;
    }

    public EMPItemsRefreshListener(OnItemsRefreshListener itemsRefreshListener) {
        this.itemsRefreshListener = itemsRefreshListener;
    }

    public EMPItemsRefreshListener(SourceEnum source, OnItemsRefreshListener itemsRefreshListener) {
        this.source = source;
        this.itemsRefreshListener = itemsRefreshListener;
    }
}
