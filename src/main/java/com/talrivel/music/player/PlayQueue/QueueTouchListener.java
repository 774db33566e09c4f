/*
 * Adapts ItemTouchHelper to two abstract hooks. Rows drag up and down and swipe either way, and
 * each gesture is reported by adapter position to onMoved or onSwiped, for the subclass to apply
 * to the data.
 */
package com.talrivel.music.player.PlayQueue;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag (started from a row's handle) moves a row, a sideways swipe removes it.
 */
public abstract class QueueTouchListener extends ItemTouchHelper.Callback {

    public abstract void onSwiped(int position);

    public abstract void onMoved(int from, int to);

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press belongs to the row's own handler; drags start only from an explicit
        // startDrag.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        onMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        onSwiped(viewHolder.getAdapterPosition());
    }
}
