/*
 * Holds the client for backend calls, taking NetworkClientFactory's client when this class first
 * loads; setClient swaps it for all later calls.
 */
package com.talrivel.music.abb.network;

import okhttp3.OkHttpClient;

/**
 * The client the backend calls (RemoteExtractor and the config load) go through.
 */
public class ApiClientHolder {
    /**
     * Read once at class load, so a later NetworkClientFactory.configure does not reach here
     * unless setClient is called again.
     */
    private static OkHttpClient client = NetworkClientFactory.get();

    public static void setClient(OkHttpClient client) {
        ApiClientHolder.client = client;
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
