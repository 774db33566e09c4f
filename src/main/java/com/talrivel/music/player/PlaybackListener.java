/*
 * Wraps one player for at most one bound screen. The constructor subscribes to the player,
 * setCallback swaps the screen and starts a 500 ms position loop, and the controller calls
 * mediaChanged, mediaStatusChanged and closed. State is pushed again whenever a batch of player
 * events touches state, play-when-ready, repeat, shuffle or speed.
 */
package com.talrivel.music.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.talrivel.music.abb.model.MediaInfo;

/**
 * Turns the player's events into the screen's Callback calls, all on the main thread: state
 * codes (123 idle, 124 playing, 125 buffering, 126 paused, 128 ended), the position every
 * 500 ms while a screen is bound, the current media and its resolve status.
 */
public class PlaybackListener implements Player.EventListener {

    public interface Callback {
        void onPlayerStateChanged(int playbackState, int repeatMode, boolean shuffleModeEnabled, PlaybackParameters playbackParameters);

        void onPositionChanged(int currentPosition, int duration, int bufferPercentage);

        void onMediaChanged(MediaInfo info);

        void onMediaStatusChanged(MediaInfo info, int state, int percent);

        void onPlayerClosed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player;
    private Callback callback;
    /**
     * Last media announced, replayed to a screen that binds later.
     */
    private MediaInfo media;

    /**
     * Stops itself once no screen is bound; an unset duration is sent as 0, and positions are cast
     * to int milliseconds.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (callback == null) return;
            long duration = player.getDuration();
            callback.onPositionChanged((int) player.getCurrentPosition(),
                    duration == C.TIME_UNSET ? 0 : (int) duration, player.getBufferedPercentage());
            handler.postDelayed(this, 500);
        }
    };

    public PlaybackListener(Player player) {
        this.player = player;
        player.addListener(this);
    }

    /** A newly bound screen gets the current media and state at once. */
    public void setCallback(Callback callback) {
        this.callback = callback;
        // Removing the pending tick first keeps a single loop running across rebinds; run() then
        // sends the position at once and schedules the next tick.
        handler.removeCallbacks(ticker);
        if (callback == null) return;
        if (media != null) callback.onMediaChanged(media);
        reportState();
        ticker.run();
    }

    public Callback getCallback() {
        return callback;
    }

    public void reportState() {
        if (callback == null) return;
        int state;
        // READY splits into playing and paused by play-when-ready; IDLE and any other state fall
        // to the default code.
        switch (player.getPlaybackState()) {
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? 124 : 126;
                break;
            case Player.STATE_ENDED:
                state = 128;
                break;
            case Player.STATE_BUFFERING:
                state = 125;
                break;
            default:
                state = 123;
        }
        callback.onPlayerStateChanged(state, player.getRepeatMode(), player.getShuffleModeEnabled(), player.getPlaybackParameters());
    }

    public void mediaChanged(MediaInfo info) {
        // Stored even with no screen bound, so setCallback can replay it.
        media = info;
        if (callback != null) callback.onMediaChanged(info);
    }

    /** Resolve progress comes from any thread. */
    public void mediaStatusChanged(MediaInfo info, int state, int percent) {
        // The callback is read when the post runs, so a screen unbound in between gets nothing.
        handler.post(() -> {
            if (callback != null) callback.onMediaStatusChanged(info, state, percent);
        });
    }

    public void closed() {
        // Stops the loop and unsubscribes before telling the screen, then forgets it so nothing
        // further is sent.
        handler.removeCallbacks(ticker);
        player.removeListener(this);
        if (callback != null) callback.onPlayerClosed();
        callback = null;
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        // One reportState per batch, even when several of these events arrive together.
        if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED,
                Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                Player.EVENT_PLAYBACK_PARAMETERS_CHANGED))
            reportState();
    }
}
