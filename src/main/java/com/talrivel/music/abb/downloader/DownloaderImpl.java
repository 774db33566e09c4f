package com.talrivel.music.abb.downloader;

import com.talrivel.music.abb.j.c;
import com.talrivel.music.abb.j.f;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The downloader the search code fetches pages with (what abb.j.c.a() returns once
 * ServiceLocator.register got it): an HTTP GET through OkHttp with the given request headers.
 */
public class DownloaderImpl extends c {
    private final OkHttpClient client;

    public DownloaderImpl(OkHttpClient.Builder builder) {
        client = builder.build();
    }

    @Override
    public f a(String url, Map<String, List<String>> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    request.addHeader(header.getKey(), value);
                }
            }
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return new f(response.code(), response.message(), response.headers().toMultimap(),
                    response.body().string(), response.request().url().toString());
        }
    }
}
