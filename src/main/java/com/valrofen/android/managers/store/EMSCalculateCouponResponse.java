/*
 * Holds the three coupon outcome flags that Jackson (codehaus annotations) binds from a coupon
 * calculation response. Each flag is a primitive boolean, so it stays false when its field is
 * missing from the JSON. Each getter is bound by annotation to an exact JSON key of the same name.
 */
package com.valrofen.android.managers.store;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Without ignoreUnknown, any extra field in the response would make deserialization throw instead
 * of being skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMSCalculateCouponResponse {
    private boolean couponAvailable;
    private boolean couponInvalid;
    private boolean couponDoesNotApply;

    @JsonProperty("couponAvailable")
    public boolean isCouponAvailable() {
        return couponAvailable;
    }

    public void setCouponAvailable(boolean couponAvailable) {
        this.couponAvailable = couponAvailable;
    }

    @JsonProperty("couponDoesNotApply")
    public boolean isCouponDoesNotApply() {
        return couponDoesNotApply;
    }

    public void setCouponDoesNotApply(boolean couponDoesNotApply) {
        this.couponDoesNotApply = couponDoesNotApply;
    }

    @JsonProperty("couponInvalid")
    public boolean isCouponInvalid() {
        return couponInvalid;
    }

    public void setCouponInvalid(boolean couponInvalid) {
        this.couponInvalid = couponInvalid;
    }
}
