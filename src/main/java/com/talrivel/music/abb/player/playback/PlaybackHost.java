package com.talrivel.music.abb.player.playback;

import com.talrivel.music.abb.media.MediaInfo;
import com.talrivel.music.abb.player.model.DownloadTracker;

import j.a.b.a.j1.d0;

/**
 * Host-side operations for building item sources, seeking, and the prepare/release lifecycle.
 */
public interface PlaybackHost {

    d0 createSource(DownloadTracker item,
                                     MediaInfo storage);

    void updateItems(MediaInfo storage,
                     int deviceFrom, int deviceTo);

    void addItem(DownloadTracker item);

    void removeSource(d0 source);

    boolean seekTo(long position);

    void prepare();

    void release();

}
