/*
 * Immutable snapshot of one HTTP reply; the body is already a String, so it can be read repeatedly
 * and needs no closing.
 */
package com.talrivel.music.abb.j;

import java.util.List;
import java.util.Map;

/**
 * An HTTP response: latestUrl() is the final URL after redirects, getHeader(name) a header value or
 * null.
 */
public class Response {
    private final int code;
    private final String message;
    private final Map<String, List<String>> headers;
    private final String body;
    private final String url;

    public Response(int code, String message, Map<String, List<String>> headers, String body, String url) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
        this.url = url;
    }

    public int responseCode() {
        return code;
    }

    public String responseMessage() {
        return message;
    }

    public String responseBody() {
        return body;
    }

    public String latestUrl() {
        return url;
    }

    /**
     * Names match ignoring case, so "content-type" finds "Content-Type"; entries with empty value
     * lists are skipped, and the first value of the first matching entry is returned.
     */
    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}
