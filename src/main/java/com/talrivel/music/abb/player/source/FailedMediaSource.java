/*
 * Stands in for an item whose source could not be built and keeps the SourceException that
 * explains why. Preparing it logs the cause, and maybeThrowSourceInfoRefreshError throws the cause
 * wrapped in an IOException, so the error surfaces through the player. It has no periods. It
 * belongs to its item and is reusable for other items, but for its own item only after expiry.
 */
package com.talrivel.music.abb.player.source;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.MediaItem;
import com.talrivel.music.abb.player.model.DownloadTracker;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public class FailedMediaSource extends BaseMediaSource
        implements ItemMediaSource {


    // Fixed fields:

    private final String tag;

    private final DownloadTracker item;

    private final SourceException cause;

    /**
     * Set to Long.MAX_VALUE, so isExpired stays false for any realistic clock and the source is in
     * practice never reusable for its own item.
     */
    private final long expiryTime;

    public FailedMediaSource(DownloadTracker item, SourceException e) {
        // The hex hash code in the log tag tells the log lines of different instances apart.
        tag = "FailedMediaSource@" + Integer.toHexString(hashCode());

        this.item = item;
        cause = e;
        expiryTime = Long.MAX_VALUE;
    }

    private boolean isExpired() {
        return System.currentTimeMillis() >= expiryTime;
    }


    // Implemented: ItemMediaSource

    @Override
    public boolean isOwnedBy(DownloadTracker item) {
        return this.item == item;
    }

    /**
     * Unlike ExpiringMediaSource, the expired flag is ignored here.
     */
    @Override
    public boolean canReuse(DownloadTracker item, boolean expired) {
        // Reusable for other items; for its own item only once expired
        return this.item != item || isExpired();
    }


    // Implemented: BaseMediaSource

    @Override
    protected void prepareSourceInternal(TransferListener tsl) {
        // Logs at error level, with the stack trace, on every prepare.
        Log.e(tag, "Loading failed source: ", cause);
    }

    @Override
    protected void releaseSourceInternal() {
        // Do nothing.
    }

    // Implemented: MediaSource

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
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        // Throws on every call, with the stored exception as the cause.
        throw new IOException(cause);
    }

    @Override
    public MediaItem getMediaItem() {
        return MediaItem.fromUri(Uri.EMPTY);
    }


    // Utility classes

    public static class SourceException extends Exception {
        /**
         * The constructors are package-private, so code outside the package can create only the
         * two final subclasses below.
         */
        SourceException(String msg) {
            super(msg);
        }

        SourceException(Throwable t) {
            super(t);
        }
    }

    public final static class MessageSourceException extends SourceException {
        public MessageSourceException(String msg) {
            super(msg);
        }
    }

    public final static class ThrowableSourceException extends SourceException {
        public ThrowableSourceException(Throwable t) {
            super(t);
        }
    }
}
