package com.talrivel.music.abb.player.source;

import android.os.Handler;

import j.a.b.a.j1.l0;
import j.a.b.a.j1.u;

public class Playlist {

    private final u playlist;


    public Playlist() {
        playlist = new u(false,
                new l0.a(0));

    }

    @SuppressWarnings("all")
    public ItemMediaSource getItem(int index) {
        // Indexes outside [0, size) give null. The cast holds because every add and insert takes
        // an ItemMediaSource.
        return  (    0 <= index && index < getSize()    ) ?  (ItemMediaSource) playlist.a(index)  :  null  ;
    }

    @SuppressWarnings("all")
    public u getConcatenatedSource() {
        return playlist;
    }

    public int getSize() {
        return playlist.c();
    }



    public synchronized void removeItem(int index) {
        if (!(0 <= index && index <= playlist.c()))
            return;
        playlist.b(index);
    }

    public synchronized void clear() {
        addItem(new EmptyMediaSource());
    }

    public synchronized void addItem(ItemMediaSource sourceItem) {
        playlist.a(sourceItem);
    }

    public synchronized void moveItem(int from, int to) {
        // Both positions must already exist; otherwise the move is ignored.
        if (!(0 <= from && 0 <= to &&
                from < playlist.c() && to < playlist.c()))
            return;
        playlist.a(from, to);
    }

    public synchronized void insertPlaceholder(int index, Handler handler, Runnable runnable) {
        // Only the entry at index is checked, not the one that would follow it.
        if (getItem(index) instanceof EmptyMediaSource) // already a placeholder
            return;
        insertItem(index, new EmptyMediaSource(), handler, runnable);
    }

    public synchronized void insertItem(int index, ItemMediaSource ims, Handler handler, Runnable runnable) {
        // index must be an existing entry, so an empty playlist accepts no inserts.
        if (!(0 <= index && index < playlist.c()))
            return;
        // The new source goes directly after the entry at index.
        playlist.a(index + 1, ims);
        playlist.a(index, handler, runnable);
    }

}
