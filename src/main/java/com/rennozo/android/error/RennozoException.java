package com.rennozo.android.error;

/**
 * An error with a numeric code, a title and a description to show; the description is the
 * exception's message.
 */
public class RennozoException extends Exception {

    private final int code;
    private final String title;

    public RennozoException(int code, String title, String description) {
        super(description);
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return getMessage();
    }
}
