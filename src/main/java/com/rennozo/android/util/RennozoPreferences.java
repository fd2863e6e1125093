/*
 * Stores any Serializable value under a preference key by serializing it with Java object streams
 * and saving the bytes as one-line Base64 text, and reads it back the reverse way. Read and write
 * failures are logged with the key and swallowed.
 */
package com.rennozo.android.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.rennozo.android.log.RennozoLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable objects in SharedPreferences as Base64 text of their Java serialization.
 */
public final class RennozoPreferences {
    private static final String TAG = RennozoPreferences.class.getSimpleName();

    private RennozoPreferences() {
    }

    /**
     * Null for a missing key or a value that no longer reads back.
     */
    public static Object getObject(SharedPreferences prefs, String key) {
        String text = prefs.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            // NO_WRAP matches the encoding in setObject. Bad Base64, a changed class or a missing
            // class all land in the catch below and read as null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            RennozoLog.e(TAG, "getObject", key, e);
            return null;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void setObject(SharedPreferences prefs, Serializable value, String key) {
        if (value == null) {
            // commit writes synchronously, so the removal is done when the method returns.
            prefs.edit().remove(key).commit();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffer into bytes; read before closing, the
            // array could miss the end of the object.
            out.close();
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // A value that cannot be serialized leaves the earlier stored value in place.
            RennozoLog.e(TAG, "setObject", key, e);
        }
    }
}
