/*
 * Adapts a PlayQueue to a RecyclerView: the adapter registers itself as the queue's listener and
 * turns appends, removals, moves and selections into the matching notify calls. Rows forward taps,
 * long presses and handle touches to an optional QueueItemListener. The selected row is the
 * queue's current item.
 */
package com.talrivel.music.player.PlayQueue;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.R;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.player.queue.PlayQueue;
import com.talrivel.music.player.PlayQueue.Listeners.QueueItemListener;

/**
 * Shows a PlayQueue and follows its changes; the current item is shown selected.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueViewHolder> implements PlayQueue.Listener {

    private final PlayQueue queue;
    private QueueItemListener listener;
    /**
     * Row last drawn as selected, so select can redraw it when the current item changes.
     */
    private int current;

    public QueueAdapter(PlayQueue queue) {
        this.queue = queue;
        current = queue.getCurrentIndex();
        queue.addListener(this);
    }

    public void setListener(QueueItemListener listener) {
        this.listener = listener;
    }

    public void unsetListener() {
        listener = null;
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        DownloadTracker item = queue.getItem(position);
        holder.title.setText(item.getTitle());
        holder.artist.setText(item.getArtist());
        holder.itemView.setSelected(position == queue.getCurrentIndex());
        // listener is read at tap time, so setting or unsetting it later also applies to rows
        // already bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item, v);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(item, v);
            // Consumes the long press so the row's click does not fire as well.
            return true;
        });
        holder.handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null)
                listener.onStartDrag(holder);
            // Returning false leaves the touch unconsumed after the drag has been requested.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    @Override
    public void onAppended(int from, int count) {
        notifyItemRangeInserted(from, count);
    }

    @Override
    public void onRemoved(int index) {
        notifyItemRemoved(index);
        select();
    }

    @Override
    public void onMoved(int from, int to) {
        notifyItemMoved(from, to);
        // notifyItemMoved carries the rows themselves; only the remembered index is refreshed
        // here.
        current = queue.getCurrentIndex();
    }

    @Override
    public void onSelected(int index) {
        select();
    }

    private void select() {
        // Redraws the old selected row and the new one; each is bounds-checked because a removal
        // can leave an index past the end.
        if (current < getItemCount()) notifyItemChanged(current);
        current = queue.getCurrentIndex();
        if (current < getItemCount()) notifyItemChanged(current);
    }
}
