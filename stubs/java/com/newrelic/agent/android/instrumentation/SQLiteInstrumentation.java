/*
 * Stand-in for New Relic's instrumentation (the agent is not served here): passes straight
 * through to the plain Android call.
 */
package com.newrelic.agent.android.instrumentation;

import android.database.sqlite.SQLiteDatabase;

public class SQLiteInstrumentation {

    public static void execSQL(SQLiteDatabase database, String sql) {
        database.execSQL(sql);
    }
}
