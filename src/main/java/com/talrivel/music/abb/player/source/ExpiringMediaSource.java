package com.talrivel.music.abb.player.source;

import android.os.Handler;

import com.talrivel.music.abb.player.model.DownloadTracker;

import j.a.b.a.j1.b0;
import j.a.b.a.j1.c0;
import j.a.b.a.j1.d0;
import j.a.b.a.j1.e0;
import j.a.b.a.m1.h0;

import java.io.IOException;

/**
 * Wraps another d0 and forwards every call, adding an owner item and a deadline.
 */
@SuppressWarnings("UnusedParameters")
public class ExpiringMediaSource implements ItemMediaSource {


    // Fixed fields:

    private final d0 source;

    private final DownloadTracker item;

    /**
     * Milliseconds since the epoch, compared against System.currentTimeMillis().
     */
    private final long deadline;


    public ExpiringMediaSource(d0 ms, DownloadTracker item, long deadline) {
        this.source = ms;
        this.item = item;
        this.deadline = deadline;
    }

    private boolean isExpired() {
        // The exact deadline millisecond already counts as expired.
        return System.currentTimeMillis() >= deadline;
    }


    // Implemented: ItemMediaSource

    @Override
    public boolean isOwnedBy(DownloadTracker item) {
        return this.item == item;
    }

    @Override
    public boolean canReuse(DownloadTracker item, boolean expired) {
        // Reusable for other items; for its own item only when asked for expiry and past the deadline
        return this.item != item || expired && isExpired();
    }

    // Forwarded: d0

    @Override
    public Object q() {
        // The only d0 call that is not forwarded to the wrapped source.
        return c0.a(this);
    }

    @Override
    public void a(d0.b caller, h0 transferListener) {
        source.a(caller, transferListener);
    }

    @Override
    public void a() throws IOException {
        source.a();
    }

    @Override
    public b0 a(d0.a id,
                              j.a.b.a.m1.e allocator, long startPositionUs) {
        return source.a(id, allocator, startPositionUs);
    }

    @Override
    public void a(b0 mediaPeriod) {
        source.a(mediaPeriod);
    }

    @Override
    public void a(d0.b caller) {
        source.a(caller);
    }

    @Override
    public void a(Handler eventHandler, e0 eventListener) {
        source.a(eventHandler, eventListener);
    }

    @Override
    public void a(e0 eventListener) {
        source.a(eventListener);
    }
}
