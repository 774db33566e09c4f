// Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector at 2.14.2 (not served at
// that version): joins a MediaSessionCompat to a Player. The session's play, pause and skip
// commands go through the control dispatcher and the queue navigator; the player's timeline and
// current window changes reach the navigator; the session gets the playback state with the
// navigator's actions and active queue item.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

public final class MediaSessionConnector {

    /** Handles a custom command sent to the session. */
    public interface CommandReceiver {
        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command,
                          @Nullable Bundle extras, @Nullable ResultReceiver cb);
    }

    /** Publishes the session queue and handles the session's skip commands. */
    public interface QueueNavigator extends CommandReceiver {
        /** The PlaybackStateCompat.ACTION_SKIP_* actions this navigator handles. */
        long getSupportedQueueNavigatorActions(Player player);

        void onTimelineChanged(Player player);

        void onCurrentWindowIndexChanged(Player player);

        long getActiveQueueItemId(@Nullable Player player);

        void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

        void onSkipToQueueItem(Player player, ControlDispatcher controlDispatcher, long id);

        void onSkipToNext(Player player, ControlDispatcher controlDispatcher);
    }

    /**
     * Only play, pause and play-pause, plus the navigator's skip actions. The library's connector
     * also offers stop, seek, repeat and shuffle actions, and the session callback here leaves
     * those commands unhandled.
     */
    private static final long PLAYER_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;

    private final MediaSessionCompat mediaSession;
    private final Player.EventListener playerListener = new PlayerListener();
    private Player player;
    private QueueNavigator queueNavigator;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private int currentWindowIndex;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new SessionCallback());
        publishPlaybackState();
    }

    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            currentWindowIndex = player.getCurrentWindowIndex();
        }
        publishPlaybackState();
    }

    public void setQueueNavigator(@Nullable QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        publishPlaybackState();
    }

    public void setControlDispatcher(@Nullable ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
    }

    private boolean canNavigate(long action) {
        return player != null && queueNavigator != null
                && (queueNavigator.getSupportedQueueNavigatorActions(player) & action) != 0;
    }

    /**
     * Sets only the playback state. The library's connector also publishes the player's metadata
     * to the session and the buffered position with each state.
     */
    private void publishPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (player == null) {
            builder.setActions(0).setState(PlaybackStateCompat.STATE_NONE, 0, 0, SystemClock.elapsedRealtime());
            mediaSession.setPlaybackState(builder.build());
            return;
        }
        long actions = PLAYER_ACTIONS;
        long activeQueueItemId = MediaSessionCompat.QueueItem.UNKNOWN_ID;
        if (queueNavigator != null) {
            actions |= queueNavigator.getSupportedQueueNavigatorActions(player);
            activeQueueItemId = queueNavigator.getActiveQueueItemId(player);
        }
        int state = toSessionState(player.getPlaybackState(), player.getPlayWhenReady());
        if (player.getPlayerError() != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        }
        float speed = player.isPlaying() ? player.getPlaybackParameters().speed : 0f;
        builder.setActions(actions)
                .setActiveQueueItemId(activeQueueItemId)
                .setState(state, player.getCurrentPosition(), speed, SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(builder.build());
    }

    private static int toSessionState(int playbackState, boolean playWhenReady) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private final class PlayerListener implements Player.EventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (queueNavigator != null) {
                queueNavigator.onTimelineChanged(player);
            }
            currentWindowIndex = player.getCurrentWindowIndex();
            publishPlaybackState();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                            int reason) {
            if (currentWindowIndex != player.getCurrentWindowIndex()) {
                if (queueNavigator != null) {
                    queueNavigator.onCurrentWindowIndexChanged(player);
                }
                currentWindowIndex = player.getCurrentWindowIndex();
            }
            publishPlaybackState();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            publishPlaybackState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            publishPlaybackState();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            publishPlaybackState();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            publishPlaybackState();
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (player != null) {
                // Only sets play-when-ready. The library's connector first prepares an idle player
                // and seeks an ended one back to the start of its window.
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
            }
        }

        @Override
        public void onSkipToNext() {
            if (canNavigate(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
                queueNavigator.onSkipToNext(player, controlDispatcher);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (canNavigate(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)) {
                queueNavigator.onSkipToPrevious(player, controlDispatcher);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (canNavigate(PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)) {
                queueNavigator.onSkipToQueueItem(player, controlDispatcher, id);
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            if (player != null && queueNavigator != null) {
                queueNavigator.onCommand(player, controlDispatcher, command, extras, cb);
            }
        }
    }
}
