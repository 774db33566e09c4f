package com.talrivel.music.abb.player.source;

import com.talrivel.music.abb.player.model.DownloadTracker;

import j.a.b.a.j1.b0;
import j.a.b.a.j1.d0;
import j.a.b.a.j1.o_2;
import j.a.b.a.m1.h0;

/**
 * Placeholder source: it has no owner, is always reusable, and all its loading calls do nothing.
 */
public class EmptyMediaSource extends o_2
        implements ItemMediaSource {

    @Override
    public boolean isOwnedBy(DownloadTracker item) {
        // Never owned, so owner lookups always skip placeholders.
        return false;
    }

    @Override
    public boolean canReuse(DownloadTracker item, boolean expired) {
        return true;
    }

    @Override
    protected void a(h0 tsl) {
        // Do nothing.
    }

    @Override
    protected void b() {
        // Do nothing.
    }

    @Override
    public void a(b0 mediaPeriod) {
        // Do nothing.
    }

    @Override
    public b0 a(d0.a mediaPeriodId,
                              j.a.b.a.m1.e tsa, long startPositionUs) {
        // No period is ever produced.
        return null;
    }

    @Override
    public void a() {

    }
}
