/*
 * Commands BackgroundPlayer.Controller offers to bound screens and the media session: queue and
 * player access, item selection, transport controls and repeat and shuffle modes, with seekTo
 * acting within the queue's current item.
 */
package com.talrivel.music.player;

import com.google.android.exoplayer2.Player;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.player.queue.PlayQueue;
import com.talrivel.music.player.PlayQueue.QueueAdapter;

/**
 * What the player screen and the media session ask of the player.
 */
public interface PlayerController {

    PlayQueue getQueue();

    PlayQueue getPlayQueue();

    Player getPlayer();

    QueueAdapter getQueueAdapter();

    void selectItem(DownloadTracker item);

    void next();

    void play();

    void pause();

    void repeatCurrent();

    void playNext();

    void playPrevious();

    void togglePlayPause();

    void cycleRepeatMode();

    void toggleShuffle();

    boolean seekTo(long position);
}
