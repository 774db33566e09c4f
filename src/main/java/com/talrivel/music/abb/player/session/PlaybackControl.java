/*
 * Lists what the media session layer needs from the player: transport commands, the current index,
 * selection by position, the queue size and a description for each item.
 */
package com.talrivel.music.abb.player.session;

import android.support.v4.media.MediaDescriptionCompat;

public interface PlaybackControl {

    void skipToNext();

    void play();

    void repeatCurrent();

    int getCurrentIndex();

    void selectItem(int position);

    int getQueueSize();

    MediaDescriptionCompat getDescription(int itemIndex);

    void onPause();
}
