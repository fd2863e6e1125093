/*
 * Names the SQLite table and its columns for the cache store, so the table-creation SQL in the
 * helper and any queries against the table use one shared set of identifiers.
 */
package com.valrofen.android.managers.store;

import android.provider.BaseColumns;

public final class CacheContract {
    public CacheContract() {
    }

    /* Inner class that defines the table contents */

    public static abstract class CacheEntry implements BaseColumns {
        /**
         * Must match the table name that the helper's create and drop statements are built from.
         */
        public static final String TABLE_NAME = "cache";
        public static final String COLUMN_NAME_NULLABLE = null;
        public static final String COLUMN_NAME_CACHE_TYPE = "cache_type";
        public static final String COLUMN_NAME_CACHE_KEY = "cache_key";
        public static final String COLUMN_NAME_CACHE_DATA = "cache_data";
    }

}
