/*
 * Routes ExoPlayer play and pause requests, made through a DefaultControlDispatcher, to a
 * PlaybackControl instead of setting playWhenReady on the player itself.
 */
package com.talrivel.music.abb.player.session;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultControlDispatcher;

public class PlayWhenReadyListener extends DefaultControlDispatcher {

    private final PlaybackControl control;

    public PlayWhenReadyListener(PlaybackControl control) {
        this.control = control;
    }

    /**
     * Play requests go to play(); anything else pauses.
     */
    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
        if (playWhenReady) control.play();
        else control.onPause();
        // Returning true reports the request as handled; the Player argument is never changed
        // here.
        return true;
    }
}
