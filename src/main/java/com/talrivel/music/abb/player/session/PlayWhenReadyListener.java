package com.talrivel.music.abb.player.session;

import j.a.b.a.p0;
import j.a.b.a.t;

public class PlayWhenReadyListener extends t {

    private final PlaybackControl control;

    public PlayWhenReadyListener(PlaybackControl control) {
        this.control = control;
    }

    /**
     * Play requests go to skipToPrevious, which the adapter maps to play(); anything else pauses.
     */
    @Override
    public boolean c(p0 player, boolean playWhenReady) {
        if (playWhenReady) control.skipToPrevious();
        else control.onPause();
        // Both branches report the change as handled.
        return true;
    }
}
