package com.talrivel.music.abb.j;

import com.talrivel.music.abb.j.i.e;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The downloader the search and extraction code fetch pages with: a(url[, headers]) is an HTTP
 * GET. a() returns the one registered with init (ServiceLocator.register).
 */
public abstract class c {
    private static c instance;

    public static void init(c downloader) {
        instance = downloader;
    }

    public static c a() {
        return instance;
    }

    public abstract f a(String url, Map<String, List<String>> headers) throws IOException, e;

    public f a(String url) throws IOException, e {
        return a(url, null);
    }
}
