/*
 * Keeps the ordered slots and the current index, and keeps that index on the same slot through
 * removes and moves. Each change updates the list and index first and then tells every listener,
 * so a listener that reads the queue sees the new state. Listeners are walked over a copy, so one
 * may add or remove listeners from inside its callback.
 */
package com.talrivel.music.abb.player.queue;

import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.player.model.DownloadTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The list the player plays: one DownloadTracker per slot and the index of the current one.
 * Changes are reported to the listeners (the player and the queue list).
 */
public class PlayQueue {

    public interface Listener {
        void onAppended(int from, int count);

        void onRemoved(int index);

        void onMoved(int from, int to);

        void onSelected(int index);
    }

    private final ArrayList<DownloadTracker> items = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private int index;
    private final long startPosition;

    public PlayQueue(MediaInfo info) {
        this(Collections.singletonList(info), 0, 0);
    }

    public PlayQueue(List<MediaInfo> infos, int startIndex, long startPosition) {
        for (MediaInfo info : infos) items.add(new DownloadTracker(info));
        // startIndex is taken as given and not checked against the size of infos.
        index = startIndex;
        this.startPosition = startPosition;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Where in the first item playback starts, in ms. */
    public long getStartPosition() {
        return startPosition;
    }

    public int getCurrentIndex() {
        return index;
    }

    public int size() {
        return items.size();
    }

    public DownloadTracker getItem(int i) {
        // An out-of-range i gives null instead of throwing, e.g. getItem(-1) or getItem(size()).
        return 0 <= i && i < items.size() ? items.get(i) : null;
    }

    /** Slots compare by identity; -1 when the item is not in the queue. */
    public int indexOf(DownloadTracker item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item) return i;
        return -1;
    }

    /** The lists played here are given whole, so there is never more to fetch. */
    public boolean isComplete() {
        return true;
    }

    public void fetch() {
    }

    public List<DownloadTracker> getItems() {
        // A copy, so callers can't change the queue's list without the listeners being told.
        return new ArrayList<>(items);
    }

    public void append(List<DownloadTracker> more) {
        // from is the old size, which is the index of the first new slot: appending 2 to a queue
        // of 3 reports onAppended(3, 2).
        int from = items.size();
        items.addAll(more);
        for (Listener l : new ArrayList<>(listeners)) l.onAppended(from, more.size());
    }

    public void select(int i) {
        // Out-of-range indices are ignored, and no listener is called.
        if (i < 0 || i >= items.size()) return;
        index = i;
        for (Listener l : new ArrayList<>(listeners)) l.onSelected(i);
    }

    /** Removing the current item makes the one after it current (the one before at the end). */
    public void remove(int i) {
        if (i < 0 || i >= items.size()) return;
        items.remove(i);
        // Example: with current 2 of 3, removing 2 leaves size 2, index equals size, so index
        // becomes 1. Removing slot 0 while current is 2 also makes it 1. Emptying the queue leaves
        // index 0.
        if (i < index || index == items.size() && index > 0) index--;
        for (Listener l : new ArrayList<>(listeners)) l.onRemoved(i);
    }

    public void move(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size() || from == to) return;
        // The removed slot is inserted at to in the shortened list, so it ends up at index to.
        items.add(to, items.remove(from));
        // Example: slots A B C D with current C at 2; move(1, 3) gives A C D B, and C is now at 1
        // through the second branch.
        if (index == from) index = to;
        else if (from < index && index <= to) index--;
        else if (to <= index && index < from) index++;
        for (Listener l : new ArrayList<>(listeners)) l.onMoved(from, to);
    }
}
