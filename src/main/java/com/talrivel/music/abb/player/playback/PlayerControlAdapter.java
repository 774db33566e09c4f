/*
 * Adapts a PlayerController to the PlaybackControl interface used by the session code. Transport
 * commands are forwarded directly, and queue data is read from the controller's queue. Each queue
 * accessor first checks for a missing queue and then returns -1 or null, or does nothing.
 * getDescription turns a queue item into a MediaDescriptionCompat that carries title, artist,
 * duration and track-number extras.
 */
package com.talrivel.music.abb.player.playback;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

import com.talrivel.music.player.PlayerController;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.player.session.PlaybackControl;

public class PlayerControlAdapter implements PlaybackControl {

    private final PlayerController player;

    public PlayerControlAdapter(PlayerController player) {
        this.player = player;
    }

    @Override
    public void skipToNext() {
        player.next();
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void repeatCurrent() {
        player.repeatCurrent();
    }

    @Override
    public int getCurrentIndex() {
        // -1 means there is no queue; SessionQueueNavigator passes it on as the active queue item
        // id.
        if (player.getQueue() == null)
            return -1;
        return player.getQueue().getCurrentIndex();
    }

    @Override
    public void selectItem(int position) {
        if (player.getQueue() == null)
            return;
        player.selectItem(player.getQueue().getItem(position));
    }

    @Override
    public int getQueueSize() {
        // With no queue this returns -1, not 0, so SessionQueueNavigator does not take its
        // clear-queue branch; its window arithmetic then yields an empty queue instead.
        if (player.getQueue() == null)
            return -1;
        return player.getQueue().size();
    }

    @Override
    public void onPause() {
        player.pause();
    }

    @Override
    public MediaDescriptionCompat getDescription(int itemIndex) {

        // Null covers both a missing queue and an index that has no item.
        if (player.getQueue() == null || player.getQueue().getItem(itemIndex) == null)
            return null;

        DownloadTracker item = player.getQueue().getItem(itemIndex);

        // The media id is the queue index as a string, so it names a position, not a track, and it
        // changes when items move.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(String.valueOf(itemIndex))
                .setTitle(item.getTitle())
                .setSubtitle(item.getArtist());

        Bundle b = new Bundle();
        b.putString(android.media.MediaMetadata.METADATA_KEY_TITLE, item.getTitle());
        b.putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, item.getArtist());
        // Duration is multiplied by 1000, so getDuration is taken as seconds; for example 215
        // becomes 215000 ms.
        b.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, item.getDuration() * 1000L); // to ms
        // Track numbers are 1-based, so index 0 is published as track 1.
        b.putLong(android.media.MediaMetadata.METADATA_KEY_TRACK_NUMBER, itemIndex + 1);
        b.putLong(android.media.MediaMetadata.METADATA_KEY_NUM_TRACKS,
                player.getQueue().size());

        builder.setExtras(b);

        Uri itemUri = Uri.parse(item.getUri());
        if (itemUri != null)
            builder.setMediaUri(itemUri);

        return builder.build();

    }
}
