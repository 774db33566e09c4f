/*
 * Fetches the config once on an io thread and stores either the result or a failure flag in
 * AppState. It then calls done on the main thread, so the caller can go on either way.
 */
package com.talrivel.music.abb.network;

import android.content.Context;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.remote.RemoteExtractor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the remote config from the backend that server_url names into AppState.response, or sets
 * AppState.loadFailed when it can't. done runs on the main thread either way.
 */
public class ConfigLoader {
    public static void load(Context context, Runnable done) {
        // The server_url string is joined directly with "config", so it must end with a path
        // separator.
        RemoteExtractor.fetch(context.getString(R.string.server_url) + "config", ConfigResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Stored before done runs, so code started from done already sees the config;
                    // RemoteExtractor's apiUrl reads it from here.
                    AppState.getInstance().response = response;
                    done.run();
                }, throwable -> {
                    throwable.printStackTrace();
                    AppState.getInstance().loadFailed = true;
                    done.run();
                });
    }
}
