/*
 * Holds one static MessageSink and a list of Listeners; every show, dismiss and notify call only
 * posts to a main-looper handler, so callers on any thread get delivery on the main thread in call
 * order. The sink is read when the post runs, not when it was queued, so a message goes to
 * whichever sink is set then.
 */
package com.talrivel.music.abb.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide messages to the one message sink (the main screen) and change notices to the
 * listeners. Everything reaches them on the main thread.
 */
public class Broadcaster {

    public interface MessageSink {
        void displayMessage(String message);

        void displayTitledMessage(String title, String key);

        void dismiss();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<Listener> listeners = new ArrayList<>();
    private static MessageSink sink;

    public static void setSink(MessageSink messageSink) {
        sink = messageSink;
    }

    /** Clears the sink if it is still this one, not one that a newer screen has set since. */
    public static void clearSink(MessageSink messageSink) {
        if (sink == messageSink) sink = null;
    }

    public static void showMessage(String message) {
        handler.post(() -> {
            // With no sink set at run time the message is dropped, not kept for a later sink.
            if (sink != null) sink.displayMessage(message);
        });
    }

    public static void showTitledMessage(String title, String key) {
        handler.post(() -> {
            if (sink != null) sink.displayTitledMessage(title, key);
        });
    }

    public static void dismissMessage() {
        handler.post(() -> {
            if (sink != null) sink.dismiss();
        });
    }

    public static void addListener(Listener listener) {
        // Adding the same listener twice has no effect, so one notifyChanged calls it once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        handler.post(() -> {
            // Iterates a copy, so a listener may remove itself or others inside onChanged.
            for (Listener listener : new ArrayList<>(listeners)) listener.onChanged();
        });
    }
}
