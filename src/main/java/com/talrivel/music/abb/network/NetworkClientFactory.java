/*
 * Keeps one OkHttp client for the app; configure replaces it with one built around the given
 * cache, and get returns whichever is current.
 */
package com.talrivel.music.abb.network;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp client. configure builds it with the given response cache (null for
 * none); until then a client with OkHttp's defaults is used.
 */
public class NetworkClientFactory {
    private static OkHttpClient client = new OkHttpClient();

    public static void configure(Cache cache) {
        // Only later callers of get see the new client; anything that kept the old one, such as
        // ApiClientHolder's field, goes on using it.
        client = new OkHttpClient.Builder().cache(cache).build();
    }

    public static OkHttpClient get() {
        return client;
    }
}
