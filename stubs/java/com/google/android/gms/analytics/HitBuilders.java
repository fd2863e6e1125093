/*
 * Stand-in for Google Analytics' HitBuilders (Play Services' analytics is not served here): builds
 * a hit as a map of its parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> hit = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public T set(String name, String value) {
            hit.put(name, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setAll(Map<String, String> params) {
            // A null map throws NullPointerException here, where the library's builder returns
            // unchanged.
            hit.putAll(params);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
