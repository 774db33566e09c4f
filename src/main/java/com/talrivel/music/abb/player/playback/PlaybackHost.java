/*
 * Contract for a player host that builds a MediaSource for a DownloadTracker item, receives state
 * and percent progress for a MediaInfo, adds items, removes sources, and controls seeking,
 * preparation and release.
 */
package com.talrivel.music.abb.player.playback;

import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.player.model.DownloadTracker;

import com.google.android.exoplayer2.source.MediaSource;

public interface PlaybackHost {

    MediaSource createSource(DownloadTracker item,
                                     MediaInfo info);

    void updateItems(MediaInfo info,
                     int state, int percent);

    void addItem(DownloadTracker item);

    void removeSource(MediaSource source);

    boolean seekTo(long position);

    void prepare();

    void release();

}
