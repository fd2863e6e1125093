/*
 * Opens and versions the Cache.db SQLite file, which holds one cache table with text columns for
 * type, key and data plus an integer row id. The platform open helper calls onCreate on first
 * open, and calls onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION.
 * Both of those paths drop the table and rebuild it, so any version change empties the cache.
 * Every statement runs through the instrumentation wrapper instead of calling execSQL on the
 * database directly.
 */
package com.valrofen.android.managers.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class CacheDbHelper extends SQLiteOpenHelper {
    /**
     * Raising or lowering this number makes the next open drop and recreate the table.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Cache.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Builds CREATE TABLE cache (_id INTEGER PRIMARY KEY,cache_type TEXT,cache_key TEXT,cache_data
     * TEXT ), with _id taken from BaseColumns.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CacheContract.CacheEntry.TABLE_NAME + " (" +
                    CacheContract.CacheEntry._ID + " INTEGER PRIMARY KEY," +
                    CacheContract.CacheEntry.COLUMN_NAME_CACHE_TYPE + TEXT_TYPE + COMMA_SEP +
                    CacheContract.CacheEntry.COLUMN_NAME_CACHE_KEY + TEXT_TYPE + COMMA_SEP +
                    CacheContract.CacheEntry.COLUMN_NAME_CACHE_DATA + TEXT_TYPE +
                    " )";

    /**
     * IF EXISTS keeps the drop from failing when the table is not there.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CacheContract.CacheEntry.TABLE_NAME;


    public CacheDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        SQLiteInstrumentation.execSQL(db, SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This database is only a cache, so its upgrade policy is
        // to simply discard the data and start over
        SQLiteInstrumentation.execSQL(db, SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // By default the base helper throws on a downgrade. Delegating here makes a lower version
        // also wipe the table and rebuild it.
        onUpgrade(db, oldVersion, newVersion);
    }
}
