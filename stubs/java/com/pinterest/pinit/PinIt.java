/*
 * Stand-in for Pinterest's PinIt SDK (Pinterest is not served here): doPinIt() completes the pin
 * at once when it has an image and a link, and reports an exception otherwise.
 */
package com.pinterest.pinit;

import android.content.Context;

public class PinIt {
    private String imageUrl;
    private String url;
    private PinItListener listener;

    public static void setPartnerId(String id) {
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(PinItListener listener) {
        this.listener = listener;
    }

    public void doPinIt(Context context) {
        if (listener == null) {
            return;
        }
        if (imageUrl == null || url == null) {
            listener.onException(new IllegalArgumentException("A pin needs an image and a link"));
        } else {
            listener.onComplete(true);
        }
    }
}
