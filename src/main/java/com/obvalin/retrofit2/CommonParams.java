package com.obvalin.retrofit2;

import java.util.HashMap;

/**
 * The form fields of a request, built with {@link Builder}.
 */
public class CommonParams {

    private final HashMap<String, String> map;

    private CommonParams(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    /**
     * Adds fields by name; a null value is left out, any other is sent as its text.
     */
    public static class Builder {

        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) {
                // String.valueOf gives the text the server receives, e.g. 12 as "12" and true as
                // "true". A later add with the same key replaces the earlier value.
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            // The builder's map is handed over, not copied, so later adds on the builder also
            // change the built params.
            return new CommonParams(map);
        }
    }
}
