/*
 * Holds response headers as a map from name to a list of values, built only through Builder. A
 * null map becomes an empty immutable map, so getHeaders never returns null.
 */
package com.talradex;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for APIGuard's response: the response headers handed to parseResponse.
 */
public class AGResponse {

    private final Map<String, List<String>> headers;

    private AGResponse(Map<String, List<String>> headers) {
        // A map that is given is stored as is, not copied, so later changes to it show through.
        // When no map is given, the empty map refuses writes.
        this.headers = headers != null ? headers : Collections.<String, List<String>>emptyMap();
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public static class Builder {
        private Map<String, List<String>> headers;

        public Builder headersMultiMap(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public AGResponse build() {
            return new AGResponse(headers);
        }
    }
}
