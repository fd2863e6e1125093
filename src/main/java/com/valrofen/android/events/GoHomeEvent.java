/*
 * Field-less marker event; listeners react to its type alone.
 */
package com.valrofen.android.events;

public class GoHomeEvent {
    public GoHomeEvent() {
    }
}
