/*
 * Row gestures from QueueAdapter, each with the row's item and view; onStartDrag fires on
 * touch-down on the handle and gets the holder to drag.
 */
package com.talrivel.music.player.PlayQueue.Listeners;

import android.view.View;

import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.player.PlayQueue.QueueViewHolder;

/**
 * Taps, long presses and drag starts on the rows of the queue list.
 */
public interface QueueItemListener {
    void onItemClick(DownloadTracker item, View view);

    void onItemLongClick(DownloadTracker item, View view);

    void onStartDrag(QueueViewHolder holder);
}
