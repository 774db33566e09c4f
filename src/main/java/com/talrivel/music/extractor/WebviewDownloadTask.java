/*
 * Runs one WebView-based extraction for each subscriber. Subscribing creates a WebViewLoader,
 * attaches a WebviewDownloadListener that holds this task and the subscriber, and starts loading
 * with the config and the video id. The listener reads this task's fields when callbacks arrive.
 * startWebviewDownload subscribes on the main thread, where the WebView is created.
 */
package com.talrivel.music.extractor;

import android.content.Context;

import com.talrivel.music.abb.model.ExtractorConfig;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.util.WebViewLoader;

import io.reactivex.Flowable;

import org.reactivestreams.Subscriber;

class WebviewDownloadTask extends Flowable<MediaInfo> {

    final Context context;
    final StreamType streamType;
    final DownloadTracker.ProgressListener listener;
    final ExtractorConfig config;
    final MediaInfo mediaInfo;

    WebviewDownloadTask(Context context, DownloadTracker.ProgressListener listener, StreamType streamType, ExtractorConfig config, MediaInfo mediaInfo) {
        this.context = context;
        this.listener = listener;
        this.streamType = streamType;
        this.config = config;
        this.mediaInfo = mediaInfo;
    }

    @Override
    protected void subscribeActual(Subscriber<? super MediaInfo> subscriber) {

        WebViewLoader webViewLoader = new WebViewLoader(context);

        webViewLoader.setListener(new WebviewDownloadListener(this, subscriber));

        // Stage 0 is reported before loading starts.
        listener.onProgress(0, 0);

        try {
            webViewLoader.load(config, mediaInfo.getVideoId());
        } catch (Exception ex) {
            ex.printStackTrace();
            // A synchronous failure from load goes through a fresh listener's onError, so the
            // subscriber still receives the MediaInfo and completion.
            new WebviewDownloadListener(this, subscriber).onError(String.valueOf(ex.getMessage()), webViewLoader);
        }

    }
}
