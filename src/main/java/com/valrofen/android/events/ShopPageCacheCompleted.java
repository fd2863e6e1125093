/*
 * Immutable result carrying a page number and an error flag, both set only by the constructor.
 */
package com.valrofen.android.events;

public class ShopPageCacheCompleted {

    private int page;
    private boolean error;

    public ShopPageCacheCompleted(int p, boolean e) {
        page = p;
        error = e;
    }

    public boolean isError() {
        return error;
    }

    public int getPage() {
        return page;
    }
}
