/*
 * Publishes a sliding window of up to ten queue items to a MediaSessionCompat and maps session
 * queue commands onto a PlaybackControl. updateQueue centres the window on the current index and
 * records that index in activeIndex. A timeline change always rebuilds the window. A window-index
 * change rebuilds it only when nothing has been published yet or the timeline has more windows
 * than the window size; otherwise it just tracks the index. Skip-to-previous restarts the current
 * item instead of going back.
 */
package com.talrivel.music.abb.player.session;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ControlDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionQueueNavigator implements com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.QueueNavigator {

    private final MediaSessionCompat session;
    private final PlaybackControl control;

    private final int queueSize;
    private long activeIndex;

    public SessionQueueNavigator(MediaSessionCompat session, PlaybackControl control) {
        this.session = session;
        this.control = control;

        // At most this many items are sent to the session at a time.
        queueSize = 10;
        // -1 means no window has been published yet, so the next window change rebuilds it.
        activeIndex = -1;
    }

    @Override
    public long getSupportedQueueNavigatorActions(Player player) {
        // skip to previous | skip to next | skip to queue item
        return PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
    }

    @Override
    public void onSkipToQueueItem(Player player, ControlDispatcher dispatcher, long id) {
        // Queue item ids are absolute queue indexes, set in updateQueue, so casting the id back
        // selects that item.
        control.selectItem((int)id);
    }

    @Override
    public long getActiveQueueItemId(Player player) {
        return control.getCurrentIndex();
    }

    @Override
    public void onSkipToNext(Player player, ControlDispatcher dispatcher) {
        control.skipToNext();
    }

    @Override
    public void onSkipToPrevious(Player player, ControlDispatcher dispatcher) {
        // Previous maps to repeatCurrent, so the button restarts the current item.
        control.repeatCurrent();
    }

    @Override
    public boolean onCommand(Player player, ControlDispatcher dispatcher, String command, Bundle bundle, ResultReceiver resultReceiver) {
        // No custom commands are handled; returning false leaves them to other handlers.
        return false;
    }

    @Override
    public void onTimelineChanged(Player player) {
        updateQueue();
    }

    @Override
    public void onCurrentWindowIndexChanged(Player player) {
        // In the else branch only activeIndex follows the player, and the published window stays
        // as it is.
        if (activeIndex == -1 || player.getCurrentTimeline().getWindowCount() > queueSize) {
            updateQueue();
        } else if (!player.getCurrentTimeline().isEmpty()) {
            activeIndex = player.getCurrentWindowIndex();
        }
    }

    private void updateQueue() {

        // A size of 0 clears the session queue and resets activeIndex, so the next window change
        // rebuilds the window.
        if (control.getQueueSize() == 0) {
            session.setQueue(Collections.emptyList());
            activeIndex = -1;
            return;
        }

        int queueSize_ = control.getQueueSize();
        int activeQueueItemIndex = control.getCurrentIndex();

        // A size of -1 gives windowCount -1, which constrains the start to 0, so the loop adds
        // nothing and an empty queue is set.
        int windowCount = Math.min(queueSize, queueSize_);
        // Example: queue 25, current 12, window 10 gives a start of 12 - 4 = 8, inside [0, 15], so
        // items 8 to 17 are shown. Current 2 clamps the start to 0, and current 24 clamps 20 down
        // to 15.
        int queueFirstItemIndex = Util.constrainValue(activeQueueItemIndex - ((windowCount - 1) / 2),
                0, queueSize_ - windowCount);

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = queueFirstItemIndex; i < queueFirstItemIndex + windowCount; i++) {
            queue.add(
                    new MediaSessionCompat.QueueItem(
                            control.getDescription(i), i));
        }
        session.setQueue(queue);
        activeIndex = activeQueueItemIndex;
    }
}
