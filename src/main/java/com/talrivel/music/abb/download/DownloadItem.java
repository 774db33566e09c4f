/*
 * Mutable state that DownloadManager writes and listeners read; info is set here, and status and
 * progress start at 0.
 */
package com.talrivel.music.abb.download;

import com.talrivel.music.abb.model.MediaInfo;

/**
 * One download: status 0 to 6 while busy, 7 when done; progress 0 to 100.
 */
public class DownloadItem {
    public MediaInfo info;
    public int status;
    public int progress;

    public DownloadItem(MediaInfo info) {
        this.info = info;
    }
}
