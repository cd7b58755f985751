/*
 * Pairs a URL with a header map that starts empty and can be changed. Builder is the only way to
 * make one, and callers add headers by writing into the map that getHeaders returns.
 */
package com.talradex;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for APIGuard's request: the URL to secure and the headers APIGuard adds for it.
 */
public class AGRequest {

    private final String url;
    private final Map<String, String> headers = new HashMap<>();

    private AGRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {
        private String url;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public AGRequest build() {
            return new AGRequest(url);
        }
    }
}
