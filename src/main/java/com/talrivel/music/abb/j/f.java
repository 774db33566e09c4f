package com.talrivel.music.abb.j;

import java.util.List;
import java.util.Map;

/**
 * An HTTP response: c() status code, d() status message, b() body, a() the final URL after
 * redirects, a(name) a header value or null.
 */
public class f {
    private final int code;
    private final String message;
    private final Map<String, List<String>> headers;
    private final String body;
    private final String url;

    public f(int code, String message, Map<String, List<String>> headers, String body, String url) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
        this.url = url;
    }

    public int c() {
        return code;
    }

    public String d() {
        return message;
    }

    public String b() {
        return body;
    }

    public String a() {
        return url;
    }

    public String a(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}
