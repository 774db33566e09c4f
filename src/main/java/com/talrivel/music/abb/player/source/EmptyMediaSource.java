/*
 * A MediaSource with no media. Prepare, release and period release do nothing, createPeriod
 * returns null, and the media item is an empty Uri. No item owns it and canReuse always returns
 * true, so Playlist uses it to fill empty slots.
 */
package com.talrivel.music.abb.player.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.talrivel.music.abb.player.model.DownloadTracker;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class EmptyMediaSource extends BaseMediaSource
        implements ItemMediaSource {

    @Override
    public boolean isOwnedBy(DownloadTracker item) {
        // No DownloadTracker owns a placeholder, so ownership lookups never match it.
        return false;
    }

    @Override
    public boolean canReuse(DownloadTracker item, boolean expired) {
        return true;
    }

    @Override
    protected void prepareSourceInternal(TransferListener tsl) {
        // Do nothing.
    }

    @Override
    protected void releaseSourceInternal() {
        // Do nothing.
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // Do nothing.
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId mediaPeriodId,
                              com.google.android.exoplayer2.upstream.Allocator tsa, long startPositionUs) {
        return null;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {

    }

    @Override
    public MediaItem getMediaItem() {
        return MediaItem.fromUri(Uri.EMPTY);
    }
}
