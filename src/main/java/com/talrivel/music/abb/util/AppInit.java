/*
 * Constructing it installs the RxJava error handler the first time only; later constructions
 * return early.
 */
package com.talrivel.music.abb.util;

import android.util.Log;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * Process-wide setup the list screens need, done once: an RxJava error that can no longer be
 * delivered (a request disposed when its screen went away, or one subscribed without an error
 * callback) is logged instead of ending the app.
 */
public class AppInit {
    private static boolean done;

    public AppInit() {
        // The flag is checked and set under the class lock, so two threads constructing at once
        // install the handler just once.
        synchronized (AppInit.class) {
            if (done) {
                return;
            }
            done = true;
        }
        RxJavaPlugins.setErrorHandler(e -> Log.w("AppInit", "undelivered error", e));
    }
}
