/*
 * Mutable pair of a visibility flag and the id of the fragment it concerns.
 */
package com.valrofen.android.events;

public class SearchBarVisibilityEvent {
    public boolean visible;
    public Long fragmentId;
    public SearchBarVisibilityEvent(boolean visible, Long fragmentId) {
        this.visible = visible;
        this.fragmentId = fragmentId;
    }
}
