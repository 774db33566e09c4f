/*
 * Turns WebViewLoader callbacks into signals for the subscriber of a WebviewDownloadTask. Progress
 * goes to the task's listener as stage 3. A finished URL becomes an audio or video source on the
 * task's MediaInfo. Finish and error both queue the loader's destroy and emit the MediaInfo once,
 * then complete.
 */
package com.talrivel.music.extractor;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talrivel.music.abb.model.AudioFormat;
import com.talrivel.music.abb.model.AudioSource;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.model.VideoSource;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.util.WebViewLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.reactivestreams.Subscriber;

class WebviewDownloadListener implements WebViewLoader.WebViewListener {

    final WebviewDownloadTask task;

    final Subscriber subscriber;

    WebviewDownloadListener(WebviewDownloadTask downloadTask, Subscriber subscriber) {
        this.task = downloadTask;
        this.subscriber = subscriber;
    }

    @Override
    public void onProgress(int progress, WebViewLoader webViewLoader) {
        Log.d("DownloadWebview", "PROGRESS => " + progress);
        task.listener.onProgress(3, progress);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onFinished(String mediaUrl, WebViewLoader webViewLoader) {
        Log.d("DownloadWebview", "FINISH URL => " + mediaUrl);
        task.listener.onProgress(4, 100);

        if (task.streamType == StreamType.AUDIO_STREAM) {

            try {
                // For audio only, the finished URL and the media metadata are reported through
                // RemoteExtractor. The outcome is ignored and any error, thrown or emitted, is
                // only printed, so the source is added regardless.
                RemoteExtractor.getService().reportDownload(task.context.getPackageName(),
                        task.config.name,
                        task.mediaInfo.getVideoId(),
                        task.mediaInfo.getTitle(),
                        task.mediaInfo.getArtist(),
                        task.mediaInfo.getThumbnail(),
                        mediaUrl,
                        task.mediaInfo.getDuration())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {

                        }, Throwable::printStackTrace);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The source is labelled with the extractor config's name and uses a fixed format and
            // bitrate.
            task.mediaInfo.getAudioSources().add(new AudioSource(mediaUrl, AudioFormat.MP3, 250, task.config.name));
        } else {
            task.mediaInfo.getVideoSources().add(new VideoSource(mediaUrl, AudioFormat.MPEG_4, "800x600"));
        }

        // destroy is queued through the loader's post rather than called directly, so it runs
        // after this callback returns.
        webViewLoader.post(webViewLoader::destroy);
        subscriber.onNext(task.mediaInfo);
        subscriber.onComplete();
    }

    @Override
    public void onError(String message, WebViewLoader webViewLoader) {
        Log.d("DownloadWebview", "ERROR =>" + message);
        task.listener.onProgress(-2, 0);
        webViewLoader.post(webViewLoader::destroy);
        // Errors also emit the unchanged MediaInfo rather than an error signal, so resolveSource
        // sees no new source and moves to its next extractor.
        subscriber.onNext(task.mediaInfo);
        subscriber.onComplete();
    }

}
