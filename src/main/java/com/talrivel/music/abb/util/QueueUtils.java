/*
 * Turns a play request into the intent that BackgroundPlayer.handOver builds, and sends it with
 * startService.
 */
package com.talrivel.music.abb.util;

import android.content.Context;

import com.talrivel.music.abb.player.queue.PlayQueue;
import com.talrivel.music.player.BackgroundPlayer;

/**
 * Hands a queue to the playback service, which starts if it is not running.
 */
public class QueueUtils {

    /** Plays the queue in place of the current one. */
    public static void playQueue(Context context, PlayQueue queue, boolean shuffle) {
        // A shortcut with replace fixed to true; shuffle is passed through unchanged.
        playQueue(context, queue, true, shuffle);
    }

    /** replace: play it in place of the current queue; otherwise add it at the end. */
    public static void playQueue(Context context, PlayQueue queue, boolean replace, boolean shuffle) {
        context.startService(BackgroundPlayer.handOver(context, queue, replace, shuffle));
    }
}
