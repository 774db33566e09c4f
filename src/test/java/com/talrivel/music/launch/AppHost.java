/*
 * Launches the main screen under Robolectric, lets it run for a while, then prints its title and
 * each of its rows with an "[app]" prefix before tearing the activity down.
 */
package com.talrivel.music.launch;

import com.talrivel.music.player.MainActivity;
import com.talrivel.music.player.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start (the backend on this machine, the device's media store, the storage
 * permission), then EntryActivity followed to the main screen, whose title and rows it prints.
 * Not a test (surefire's patterns don't match it): Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> main = Screen.launch();
        // Milliseconds to run before reading the screen, taken from the app.millis system
        // property, or 3000 when unset.
        Screen.idle(Long.getLong("app.millis", 3000));
        System.out.println("[app] " + main.get().getTitle());
        for (String row : Screen.rows(main.get())) {
            System.out.println("[app]   " + row);
        }
        // Lifecycle steps in order, so the activity ends cleanly.
        main.pause().stop().destroy();
    }
}
