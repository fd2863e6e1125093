/*
 * Field-less marker event whose type alone is the whole message.
 */
package com.valrofen.android.events;

public class ClearAll {
    public ClearAll() {

    }
}
