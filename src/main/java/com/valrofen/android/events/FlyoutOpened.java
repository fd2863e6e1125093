/*
 * Records which of four sources opened a flyout: hardware, hamburger, shop filter or search
 * filter. The constructor sets the source, and the setter can replace it later.
 */
package com.valrofen.android.events;

public class FlyoutOpened {
    public enum flyoutSourceEnum {
        hardware,
        hamburger,
        shopFilter,
        searchFilter
    };

    private flyoutSourceEnum flyoutSource;

    public flyoutSourceEnum getFlyoutSource() {
        return flyoutSource;
    }

    public void setFlyoutSource(flyoutSourceEnum flyoutSource) {
        this.flyoutSource = flyoutSource;
    }

    public FlyoutOpened(flyoutSourceEnum source) {
        this.flyoutSource = source;
    }
}
