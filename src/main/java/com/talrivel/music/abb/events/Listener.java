/*
 * Broadcaster.notifyChanged calls onChanged on every added listener, on the main thread.
 */
package com.talrivel.music.abb.events;

/**
 * Told when playback has been started, so a screen can bind to the player.
 */
public interface Listener {
    void onChanged();
}
