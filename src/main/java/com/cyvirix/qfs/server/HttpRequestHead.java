package com.cyvirix.qfs.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The request line and headers of one HTTP request.
 */
public class HttpRequestHead {

    private String method;

    private String uri;

    /**
     * Keyed by lower-case header name; a repeated header keeps its first value.
     */
    private Map<String, String> headers = new HashMap<>();

    HttpRequestHead(String method, String uri) {

        this.method = method;
        this.uri = uri;
    }

    void addHeader(String name, String value) {

        headers.putIfAbsent(name.toLowerCase(Locale.US), value);
    }

    public String getMethod() {

        return method;
    }

    public String getUri() {

        return uri;
    }

    public String getHeaderFirstValue(String name) {

        return headers.get(name.toLowerCase(Locale.US));
    }
}
