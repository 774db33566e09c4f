/*
 * Turns each get into one blocking OkHttp call and copies the reply into a Response whose body is
 * already read, so nothing stays open after return.
 */
package com.talrivel.music.abb.downloader;

import com.talrivel.music.abb.j.Downloader;
import com.talrivel.music.abb.j.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The downloader the search code fetches pages with (what Downloader.getInstance() returns once
 * ServiceLocator.register got it): an HTTP GET through OkHttp with the given request headers.
 */
public class DownloaderImpl extends Downloader {
    private final OkHttpClient client;

    public DownloaderImpl(OkHttpClient.Builder builder) {
        client = builder.build();
    }

    @Override
    public Response get(String url, Map<String, List<String>> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // Each value of a multi-valued header is added as its own header line, e.g. Accept
                // with two values sends two lines; null headers means a plain GET.
                for (String value : header.getValue()) {
                    request.addHeader(header.getKey(), value);
                }
            }
        }
        // Any status, including 404, comes back as a Response, not an exception; the stored URL is
        // that of the last request, after redirects are followed.
        try (okhttp3.Response response = client.newCall(request.build()).execute()) {
            return new Response(response.code(), response.message(), response.headers().toMultimap(),
                    response.body().string(), response.request().url().toString());
        }
    }
}
