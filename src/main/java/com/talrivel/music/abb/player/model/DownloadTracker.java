/*
 * Wraps one MediaInfo as a queue slot and passes its title, artist, duration and artwork through.
 * resolve turns the slot into playable sources, and the lookup work goes to AudioSourceManager.
 */
package com.talrivel.music.abb.player.model;

import android.content.Context;

import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.extractor.AudioSourceManager;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * One item of the play queue (one object per queue slot; slots compare by identity).
 */
public class DownloadTracker {
    private final MediaInfo info;

    public DownloadTracker(MediaInfo info) {
        this.info = info;
    }

    public MediaInfo getInfo() {
        return info;
    }

    public String getTitle() {
        return info.getTitle();
    }

    public String getArtist() {
        return info.getArtist();
    }

    public long getDuration() {
        return info.getDuration();
    }

    /** The artwork url, never null. */
    public String getUri() {
        return info.getThumbnail() == null ? "" : info.getThumbnail();
    }

    /**
     * Finds the item's playable sources. A local file has its source already; anything else is
     * looked up again from scratch (old urls may have expired) on an io thread.
     */
    public Single<MediaInfo> resolve(Context context, ProgressListener listener) {
        if (info.getStreamType() == StreamType.FILE)
            return Single.just(info);
        // Cleared at call time on the caller's thread, not at subscription, so the old sources are
        // gone even if the Single is never subscribed.
        info.getAudioSources().clear();
        info.getVideoSources().clear();
        // Anything not marked VIDEO_STREAM is looked up as audio; FILE has already returned above.
        StreamType type = info.getStreamType() == StreamType.VIDEO_STREAM ? StreamType.VIDEO_STREAM : StreamType.AUDIO_STREAM;
        // defer postpones resolveSource until subscription, so every subscriber triggers a fresh
        // lookup.
        return Single.defer(() -> AudioSourceManager.resolveSource(context, info, type, listener))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Resolve progress: 0 wait, 1 queue, 2 preparing, 3 converting, 4 done, -1 load error,
     * -2 error.
     */
    public interface ProgressListener {
        void onProgress(int state, int percent);
    }
}
