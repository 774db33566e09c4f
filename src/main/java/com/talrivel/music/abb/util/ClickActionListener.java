/*
 * Holds at most one delayed click, and whether it is there when the next click arrives decides
 * between a single and a double tap. Subclasses supply both click actions, which run on the main
 * thread.
 */
package com.talrivel.music.abb.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a double tap: a second click within the double-tap timeout makes a secondary
 * click; a single click becomes a primary click once that timeout has passed.
 */
public abstract class ClickActionListener implements View.OnClickListener {
    private final Handler clickHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingClick;

    public abstract void onPrimaryClick(View v);

    public abstract void onSecondaryClick(View v);

    @Override
    public void onClick(View v) {
        // A second click cancels the waiting primary, so a double tap never also fires
        // onPrimaryClick.
        if (pendingClick != null) {
            clickHandler.removeCallbacks(pendingClick);
            pendingClick = null;
            onSecondaryClick(v);
            return;
        }
        // Captures the first click's view; the runnable clears pendingClick first, so a click
        // during onPrimaryClick starts a new cycle.
        pendingClick = () -> {
            pendingClick = null;
            onPrimaryClick(v);
        };
        clickHandler.postDelayed(pendingClick, ViewConfiguration.getDoubleTapTimeout());
    }
}
