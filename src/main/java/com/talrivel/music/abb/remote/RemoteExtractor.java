/*
 * Every call goes through fetch, or through a POST built the same way, on ApiClientHolder's
 * client. A request runs only when the returned Rx type is subscribed, and an unsuccessful HTTP
 * status becomes an IOException error. URLs are built from AppState's config when a method is
 * called, so the config must be loaded first. Only searchSuggestions picks its own threads; the
 * others run on whatever scheduler the caller subscribes on.
 */
package com.talrivel.music.abb.remote;

import android.net.Uri;

import com.google.gson.Gson;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.extractor.model.RatingResponse;
import com.talrivel.music.abb.network.ApiClientHolder;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.remote.model.PlaylistResult;
import com.talrivel.music.abb.remote.response.ProcessResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend's own calls: suggestions, playlists, rating prompts and download reports under the
 * config's apiUrl, and the "api" extractor's process call. JSON replies are read with Gson.
 */
public class RemoteExtractor {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson gson = new Gson();
    private static final Service service = new Service();

    /** GETs url when subscribed and reads the JSON reply as type; fails on an HTTP error. */
    public static <T> Single<T> fetch(String url, Class<T> type) {
        return Single.fromCallable(() -> {
            // try-with-resources closes the response and its body whether reading succeeds or
            // throws.
            try (Response response = ApiClientHolder.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                // Malformed JSON makes Gson throw, and the Single delivers that as an error.
                return gson.fromJson(response.body().charStream(), type);
            }
        });
    }

    private static String apiUrl() {
        // Throws NullPointerException when ConfigLoader has not stored a response yet.
        return AppState.getInstance().response.apiUrl;
    }

    /** Titles matching what the user typed; delivered on the main thread. */
    public static Single<List<String>> searchSuggestions(String query, String lang) {
        // Both values are percent-encoded, so spaces or & in the query can't break the URL; the
        // JSON array comes back as a fixed-size list.
        return fetch(apiUrl() + "suggest?q=" + Uri.encode(query) + "&hl=" + Uri.encode(lang), String[].class)
                .map(Arrays::asList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Service getService() {
        return service;
    }

    /**
     * The "api" extractor: asks the server at url for the media URL. The server answers at once,
     * so the stream holds that one result and there is no progress to report.
     */
    public static Flowable<ProcessResult> process(String url, DownloadTracker.ProgressListener listener) {
        // toFlowable gives a stream of exactly one item, or just the error, and each subscription
        // sends a new request.
        return fetch(url, ProcessResult.class).toFlowable();
    }

    public static class Service {
        /** Tells the backend which media URL an extractor produced for a video. */
        public Completable reportDownload(String packageName, String extractorName, String videoId, String title,
                                          String artist, String thumbnail, String mediaUrl, long duration) {
            // LinkedHashMap keeps insertion order, so the JSON fields are sent in this order.
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("packageName", packageName);
            report.put("extractorName", extractorName);
            report.put("videoId", videoId);
            report.put("title", title);
            report.put("artist", artist);
            report.put("thumbnail", thumbnail);
            report.put("mediaUrl", mediaUrl);
            report.put("duration", duration);
            // Built now, at call time; the POST itself happens only on subscribe and runs again on
            // each new subscription.
            String url = apiUrl() + "report";
            return Completable.fromAction(() -> {
                // gson.toJson writes the map as one JSON object, with duration as a number.
                Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, gson.toJson(report))).build();
                try (Response response = ApiClientHolder.getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                }
            });
        }
    }

    public static class MediaRepository {
        /** The rows of a remote playlist, by nav item key. */
        public static Single<PlaylistResult> getPlaylist(String playlistId) {
            // The id is percent-encoded. No scheduler is set, so subscribe on a background thread
            // to keep the blocking call off the main thread.
            return fetch(apiUrl() + "playlist?id=" + Uri.encode(playlistId), PlaylistResult.class);
        }

        public static Single<RatingResponse> fetchRating(String lang) {
            return fetch(apiUrl() + "rating?hl=" + Uri.encode(lang), RatingResponse.class);
        }
    }
}
