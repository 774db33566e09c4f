/*
 * Holds one static instance set by init and read by getInstance, which returns null before init;
 * subclasses implement only the two-argument get.
 */
package com.talrivel.music.abb.j;

import com.talrivel.music.abb.j.i.ReCaptchaException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The downloader the search and extraction code fetch pages with: get(url[, headers]) is an HTTP
 * GET. getInstance() returns the one registered with init (ServiceLocator.register).
 */
public abstract class Downloader {
    private static Downloader instance;

    public static void init(Downloader downloader) {
        instance = downloader;
    }

    public static Downloader getInstance() {
        return instance;
    }

    public abstract Response get(String url, Map<String, List<String>> headers) throws IOException, ReCaptchaException;

    public Response get(String url) throws IOException, ReCaptchaException {
        // Delegates with null headers, which the implementation must accept.
        return get(url, null);
    }
}
