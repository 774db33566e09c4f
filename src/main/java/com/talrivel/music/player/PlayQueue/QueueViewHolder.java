/*
 * Holds a queue row's views, looked up once per inflated row, so QueueAdapter can rebind title,
 * artist and handle without searching again.
 */
package com.talrivel.music.player.PlayQueue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.R;

/**
 * One row of the queue list: title, artist and the drag handle.
 */
public class QueueViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-private, read by QueueAdapter.
     */
    final TextView title;
    final TextView artist;
    final ImageView handle;

    public QueueViewHolder(View view) {
        super(view);
        title = view.findViewById(R.id.queue_title);
        artist = view.findViewById(R.id.queue_artist);
        handle = view.findViewById(R.id.queue_handle);
    }
}
