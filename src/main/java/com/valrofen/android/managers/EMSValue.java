/*
 * Attaches a serializable payload to a refreshable entry, so the value carries a tag and an
 * expiry. The two constructors mirror the parent's differing maxage handling.
 */
package com.valrofen.android.managers;

import java.io.Serializable;

public class EMSValue<T extends Serializable> extends EMSRefreshableObject implements Serializable {

    private T value;

    public EMSValue(String tag, int maxage, T value) {
        super(tag, maxage);
        this.value = value;
    }

    public EMSValue(int maxage, String tag, T value) {
        super(maxage, tag);
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
