/*
 * Pairs a final open flag with a fragment id that stays reassignable after construction.
 */
package com.valrofen.android.events;

public class PovChangedEvent {
    public Long fragmentId;
    public final boolean openFlag;

    public PovChangedEvent(boolean open, Long fragmentId) {
        this.openFlag = open;
        this.fragmentId = fragmentId;
    }
}
