package com.talrivel.music.abb.api.client;

import com.google.gson.Gson;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.model.ProxySearchResponse;

import java.net.URLEncoder;

import io.reactivex.Single;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The backend's proxy search (config apiUrl + "proxy/search").
 */
public class ProxyClient {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the hits for query on the thread that subscribes.
     */
    public static Single<ProxySearchResponse> search(String query) {
        return Single.fromCallable(() -> {
            String url = AppState.getInstance().response.apiUrl + "proxy/search?q=" + URLEncoder.encode(query, "UTF-8");
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                return new Gson().fromJson(response.body().string(), ProxySearchResponse.class);
            }
        });
    }
}
