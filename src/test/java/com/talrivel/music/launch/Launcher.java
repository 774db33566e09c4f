/*
 * Runs AppHost through JUnitCore from a plain main, prints each failure's trace, and exits with 0
 * on success and 1 otherwise.
 */
package com.talrivel.music.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric from a plain main(); see AppHost. */
public final class Launcher {
    public static void main(String[] args) {
        // A value already given with -D is kept; only a missing one defaults to false.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
