/*
 * Wraps a nullable Integer that can be built from text or from an Integer, printed back to text,
 * and serialized.
 */
package com.valrofen.android.managers.utils;

import java.io.Serializable;

public class EMSIntegerValue implements Serializable {
    private Integer integerValue;

    static final long serialVersionUID = 750134615887183714L;

    public Integer getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(Integer integerValue) {
        this.integerValue = integerValue;
    }

    public  EMSIntegerValue(String integerString) {
        if (integerString == null || integerString.isEmpty() || integerString.compareTo("null") != 0) {
            integerValue = null;
        }
        // Any valid decimal int is stored. Null, empty, "null", "4.2" or "99999999999" make
        // parseInt throw, which leaves the value null; for example, "42" gives 42.
        try {
            integerValue = Integer.parseInt(integerString);
        }
        catch (Exception ex) {
            integerValue = null;
        }
    }

    public  EMSIntegerValue(Integer integer) {
        integerValue = integer;
    }

    /**
     * A null value prints as "null", which the String constructor parses back to null, so a round
     * trip through text keeps nullness.
     */
    public String toString() {
        if (integerValue == null) {
            return "null";
        }
        else {
            return integerValue.toString();
        }
    }
}
