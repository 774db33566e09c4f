package com.talrivel.music.abb.player.source;

import com.talrivel.music.abb.player.model.DownloadTracker;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * A MediaSource tied to at most one DownloadTracker, which decides whether it may be reused.
 */
public interface ItemMediaSource extends MediaSource {



    boolean isOwnedBy(DownloadTracker item);

    /**
     * Each implementation has its own rule: Empty always, Failed only for other items, Expiring
     * also past its deadline.
     */
    boolean canReuse(DownloadTracker item, boolean deallocated);

}
