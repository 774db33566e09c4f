package com.talrivel.music.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.EntryActivity;
import com.talrivel.music.abb.R;
import com.talrivel.music.player.MainActivity;
import com.talrivel.music.server.ReplacementServer;
import com.talrivel.music.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start: the backend on this machine, the device's media store and the
 * storage permission; then it launches EntryActivity, follows it to the main screen and prints
 * what that shows. Not a test (surefire's patterns don't match it): Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        ReplacementServer.start();
        ReplacementServer.trust();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            pump(10);
            next = shadowOf(entry.get()).getNextStartedActivity();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        pump(Long.getLong("app.millis", 3000));

        MainActivity activity = main.get();
        System.out.println("[app] " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.itemVideoTitleView);
            if (title != null) {
                System.out.println("[app]   " + title.getText());
            }
        }
        main.pause().stop().destroy();
    }

    private static void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
