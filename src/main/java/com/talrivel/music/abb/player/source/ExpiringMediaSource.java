/*
 * Wraps a MediaSource and adds the DownloadTracker that owns it plus a deadline in
 * System.currentTimeMillis milliseconds; every MediaSource call except getTag is forwarded.
 * isOwnedBy and canReuse let the holder ask whether the source belongs to an item and whether it
 * may be reused. It is reusable for other items, and for its own item only when expiry is
 * requested and the deadline has passed.
 */
package com.talrivel.music.abb.player.source;

import android.os.Handler;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.talrivel.music.abb.player.model.DownloadTracker;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Wraps another MediaSource and forwards every call, adding an owner item and a deadline.
 */
@SuppressWarnings("UnusedParameters")
public class ExpiringMediaSource implements ItemMediaSource {


    // Fixed fields:

    private final MediaSource source;

    /**
     * Ownership is checked by reference identity, so two different DownloadTracker objects for the
     * same content do not match.
     */
    private final DownloadTracker item;

    /**
     * Wall-clock time, so changing the device clock moves the expiry point.
     */
    private final long deadline;


    public ExpiringMediaSource(MediaSource ms, DownloadTracker item, long deadline) {
        this.source = ms;
        this.item = item;
        this.deadline = deadline;
    }

    private boolean isExpired() {
        // The deadline itself counts as expired: with a deadline of 5000, a time of 5000 returns
        // true.
        return System.currentTimeMillis() >= deadline;
    }


    // Implemented: ItemMediaSource

    @Override
    public boolean isOwnedBy(DownloadTracker item) {
        return this.item == item;
    }

    /**
     * && binds tighter than ||, so this reads: other item, or (expired requested and past the
     * deadline). For its own item with expired false, the result is false at any time.
     */
    @Override
    public boolean canReuse(DownloadTracker item, boolean expired) {
        // Reusable for other items; for its own item only when asked for expiry and past the deadline
        return this.item != item || expired && isExpired();
    }

    // Forwarded: MediaSource

    @Override
    public Object getTag() {
        // The only MediaSource call that is not forwarded to the wrapped source.
        return ItemMediaSource.super.getTag();
    }

    @Override
    public void prepareSource(MediaSource.MediaSourceCaller caller, TransferListener transferListener) {
        // Caller and listener are passed through unchanged, so later enable, disable and release
        // calls with the same caller reach the wrapped source consistently.
        source.prepareSource(caller, transferListener);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        source.maybeThrowSourceInfoRefreshError();
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id,
                              com.google.android.exoplayer2.upstream.Allocator allocator, long startPositionUs) {
        return source.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        source.releasePeriod(mediaPeriod);
    }

    @Override
    public void releaseSource(MediaSource.MediaSourceCaller caller) {
        source.releaseSource(caller);
    }

    @Override
    public void addEventListener(Handler eventHandler, MediaSourceEventListener eventListener) {
        source.addEventListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(MediaSourceEventListener eventListener) {
        source.removeEventListener(eventListener);
    }

    @Override
    public MediaItem getMediaItem() {
        // Reports the wrapped source's media item, not one of its own.
        return source.getMediaItem();
    }

    @Override
    public void enable(MediaSource.MediaSourceCaller caller) {
        source.enable(caller);
    }

    @Override
    public void disable(MediaSource.MediaSourceCaller caller) {
        source.disable(caller);
    }

    @Override
    public void addDrmEventListener(Handler handler, DrmSessionEventListener eventListener) {
        source.addDrmEventListener(handler, eventListener);
    }

    @Override
    public void removeDrmEventListener(DrmSessionEventListener eventListener) {
        source.removeDrmEventListener(eventListener);
    }
}
