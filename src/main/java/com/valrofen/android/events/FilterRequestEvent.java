/*
 * Field-less marker event; receiving its type is the whole message.
 */
package com.valrofen.android.events;

public class FilterRequestEvent {
    public FilterRequestEvent() {
    }
}
