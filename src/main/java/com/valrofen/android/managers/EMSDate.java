/*
 * Wraps a java.util.Date parsed from ISO-8601-style text with milliseconds and a zone offset, and
 * is serializable together with the parsed value.
 */
package com.valrofen.android.managers;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EMSDate implements Serializable {

    static final long serialVersionUID = 8619963358999893384L;

    /**
     * Hours run 0-23, and the trailing Z (or an offset) is read as the time's zone.
     */
    static String pattern="yyyy-MM-dd'T'HH:mm:ss.SSSX";
    /**
     * This single formatter instance is shared by every EMSDate and by parseFromString.
     */
    static SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat( pattern );

    private Date date;

    /**
     * On unparseable text the stack trace is printed and date stays null, so callers must check
     * getDate for null.
     */
    public EMSDate(String stringDate ) {
        try {
            date = simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }
    }

    /**
     * Unlike the constructor, a parse failure here throws ParseException. The string is parsed a
     * second time after the constructor has already tried once.
     */
    public static EMSDate parseFromString(String s) throws ParseException {
        EMSDate obj = new EMSDate(s);
        obj.setDate(simpleDateFormat.parse(s));
        return obj;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
