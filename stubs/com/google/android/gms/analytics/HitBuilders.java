// Stand-in for Google Analytics' HitBuilders: builds event hits as plain parameter maps
// (Measurement Protocol names: t, ec, ea, el).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            // Keys here lack the leading ampersand that Google Analytics' builders put on
            // parameter names, such as &t and &ec.
            params.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("el", label);
            return this;
        }

        /** A fresh copy on every call, so later setters don't change built hits. */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
