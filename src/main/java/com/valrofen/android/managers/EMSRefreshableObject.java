/*
 * Tags an object with a creation time and a maximum age in seconds, and reports expiry by
 * comparing the current time with creation plus that age.
 */
package com.valrofen.android.managers;

import java.io.Serializable;
import java.util.Calendar;

public class EMSRefreshableObject implements Serializable {

    private String tag;
    private int maxAge;

    static final long serialVersionUID = 279123616898103844L;

    private Calendar created = Calendar.getInstance();

    /**
     * A maxAge of 0 becomes 3600 seconds, which is one hour. The (int, String) constructor keeps
     * the value exactly as given.
     */
    public EMSRefreshableObject(String tag, int maxAge) {
        this.tag = tag;
        this.maxAge = maxAge == 0 ? 3600 : maxAge;
    }

    public EMSRefreshableObject(int maxAge, String tag) {
        this.tag = tag;
        this.maxAge = maxAge;
    }

    public Calendar getExpiration() {
        Calendar c = (Calendar) created.clone();
        c.add(Calendar.SECOND, maxAge);
        return c;
    }

    public boolean isExpired() {
        return Calendar.getInstance().after(this.getExpiration());
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * The copy gets a fresh creation time, so its expiry restarts. It keeps maxAge as stored.
     */
    @Override
    public EMSRefreshableObject clone() {
        return new EMSRefreshableObject(this.maxAge, this.tag);
    }
}
