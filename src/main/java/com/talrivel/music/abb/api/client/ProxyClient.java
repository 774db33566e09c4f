/*
 * Builds the proxy search URL from the loaded config's apiUrl and hands it to RemoteExtractor with
 * ProxySearchResponse as the reply type.
 */
package com.talrivel.music.abb.api.client;

import android.net.Uri;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.model.ProxySearchResponse;
import com.talrivel.music.abb.remote.RemoteExtractor;

import io.reactivex.Single;

/**
 * The backend's proxy search (config apiUrl + "proxy/search").
 */
public class ProxyClient {

    /**
     * GETs the hits for query on the thread that subscribes.
     */
    public static Single<ProxySearchResponse> search(String query) {
        // Only the query is URL-encoded. apiUrl is joined as it stands, so it must end in a slash.
        // A missing config throws as soon as search is called.
        return RemoteExtractor.fetch(AppState.getInstance().response.apiUrl + "proxy/search?q=" + Uri.encode(query),
                ProxySearchResponse.class);
    }
}
