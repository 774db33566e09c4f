package com.talrivel.music.abb.player.model;

import com.talrivel.music.abb.model.MediaInfo;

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
     * Resolve progress: 0 wait, 1 queue, 2 preparing, 3 converting, 4 done, -1 load error,
     * -2 error.
     */
    public interface ProgressListener {
        void onProgress(int state, int percent);
    }
}
