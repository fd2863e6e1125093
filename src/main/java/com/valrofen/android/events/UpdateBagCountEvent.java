package com.valrofen.android.events;

//This event should be fired to request that the checkout basket item count badge be updated.
public class UpdateBagCountEvent {

    /**
     * Holds no data; any receiver recounts the bag itself.
     */
    public UpdateBagCountEvent() {
    }
}
