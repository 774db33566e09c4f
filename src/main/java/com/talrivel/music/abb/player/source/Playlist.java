/*
 * Keeps a ConcatenatingMediaSource together with a list of the same ItemMediaSource objects, so
 * index i in both refers to the same source. Each mutator changes both under the Playlist's own
 * lock, and sizes are read from the concatenation. Placeholders (EmptyMediaSource) can be appended
 * or swapped in for an existing entry.
 */
package com.talrivel.music.abb.player.source;

import android.os.Handler;

import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

    private final ConcatenatingMediaSource playlist;

    // The added sources, in playlist order (the concatenation hands out its own wrappers).
    private final List<ItemMediaSource> items = Collections.synchronizedList(new ArrayList<>());


    public Playlist() {
        // The false argument makes the concatenation non-atomic, so each child is its own window;
        // the zero-length shuffle order matches the empty start.
        playlist = new ConcatenatingMediaSource(false,
                new ShuffleOrder.DefaultShuffleOrder(0));

    }

    @SuppressWarnings("all")
    public ItemMediaSource getItem(int index) {
        // Indexes outside [0, size) give null.
        return  (    0 <= index && index < getSize()    ) ?  items.get(index)  :  null  ;
    }

    @SuppressWarnings("all")
    public ConcatenatingMediaSource getConcatenatedSource() {
        return playlist;
    }

    public int getSize() {
        // The size comes from the concatenation; it matches the items list as long as every change
        // goes through this class.
        return playlist.getSize();
    }



    public synchronized void removeItem(int index) {
        if (!(0 <= index && index < playlist.getSize()))
            return;
        playlist.removeMediaSource(index);
        items.remove(index);
    }

    public synchronized void appendPlaceholder() {
        addItem(new EmptyMediaSource());
    }

    public synchronized void addItem(ItemMediaSource sourceItem) {
        playlist.addMediaSource(sourceItem);
        items.add(sourceItem);
    }

    public synchronized void moveItem(int from, int to) {
        // Out-of-range indexes are ignored. Remove-then-insert gives the final position: moving 1
        // to 3 in [A,B,C,D] gives [A,C,D,B].
        if (!(0 <= from && 0 <= to &&
                from < playlist.getSize() && to < playlist.getSize()))
            return;
        playlist.moveMediaSource(from, to);
        items.add(to, items.remove(from));
    }

    public synchronized void insertPlaceholder(int index, Handler handler, Runnable runnable) {
        // A slot that already holds a placeholder is left alone; getItem returns null for an
        // out-of-range index, and insertItem's bounds check then rejects it.
        if (getItem(index) instanceof EmptyMediaSource) // already a placeholder
            return;
        insertItem(index, new EmptyMediaSource(), handler, runnable);
    }

    public synchronized void insertItem(int index, ItemMediaSource ims, Handler handler, Runnable runnable) {
        if (!(0 <= index && index < playlist.getSize()))
            return;
        // The new source is added after the old one and the old one is then removed, so it ends up
        // at index: replacing index 2 in [A,B,C,D] goes through [A,B,C,X,D] to [A,B,X,D].
        playlist.addMediaSource(index + 1, ims);
        items.add(index + 1, ims);
        // Handler and runnable go only to this last step, so the callback runs after the whole
        // replacement has been applied.
        playlist.removeMediaSource(index, handler, runnable);
        items.remove(index);
    }

}
