/*
 * Turns an error code into a RennozoException by looking up its title and description among the
 * application's string resources, falling back to the strings of code 0 and then to null. An
 * optional detail can be appended to the description.
 */
package com.rennozo.android.error;

import android.app.Application;
import android.content.res.Resources;

/**
 * Builds exceptions whose title and description come from the application's strings
 * error_&lt;code&gt;_title and error_&lt;code&gt;_description; a code without strings takes the
 * ones of code 0.
 */
public class RennozoErrorManager {

    private final Application application;

    public RennozoErrorManager(Application application) {
        this.application = application;
    }

    public RennozoException createException(int code) {
        return createException(code, text(code, "title"), text(code, "description"), (String) null);
    }

    public RennozoException createException(int code, String title, String description, String detail) {
        // With a detail, the message becomes the description, a space, then the detail; without
        // one, the message is the description alone.
        return new RennozoException(code, title, detail == null ? description : description + " " + detail);
    }

    private String text(int code, String part) {
        Resources resources = application.getResources();
        String pkg = application.getPackageName();
        // The resource name is built at run time, so code 42 asks for error_42_title.
        // getIdentifier returns 0 when no such string exists, which sends the lookup to
        // error_0_title instead.
        int id = resources.getIdentifier("error_" + code + "_" + part, "string", pkg);
        if (id == 0) {
            id = resources.getIdentifier("error_0_" + part, "string", pkg);
        }
        return id == 0 ? null : resources.getString(id);
    }
}
