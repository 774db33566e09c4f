/*
 * Shared setup for the UI tests: it starts and trusts the replacement server, installs a
 * MediaStoreProvider under the authority "media" and grants storage permissions. It then builds
 * MainActivity either by following the activity EntryActivity starts, or directly over a config
 * fetched from the server. Robolectric only records started services, so idle() runs
 * BackgroundPlayer itself at every 10 ms step, before advancing the main looper. waitFor repeats
 * idle() until a condition holds. The static service controller is shared by all calls and reset
 * by host() at each launch.
 */
package com.talrivel.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.EntryActivity;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.server.ReplacementServer;
import com.talrivel.music.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the main screen with the replacement backend, and ways to wait for it. */
public final class Screen {
    /**
     * This holds the one running BackgroundPlayer, or null if none is running; host() sets it to
     * null at each launch, and runServices() creates and destroys it.
     */
    private static ServiceController<BackgroundPlayer> service;

    private Screen() {
    }

    /** The host's part, then EntryActivity, followed to the main screen. */
    public static ActivityController<MainActivity> launch() throws Exception {
        host();
        // Clearing the singleton's response and failure flag makes EntryActivity load the config
        // afresh instead of reusing one an earlier launch left.
        AppState.getInstance().response = null;
        AppState.getInstance().loadFailed = false;
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent; the wait polls until EntryActivity
        // has started its next activity.
        waitFor(() -> (next[0] = shadowOf(entry.get()).getNextStartedActivity()) != null);
        // Building MainActivity from that intent gives it whatever EntryActivity put in the
        // intent.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** The main screen over the config the backend gives for a query, e.g. "?latest=104". */
    public static ActivityController<MainActivity> launch(String configQuery) throws Exception {
        host();
        AppState.getInstance().loadFailed = false;
        // For "?latest=104" this fetches ReplacementServer.URL + "config?latest=104"; blockingGet
        // waits for the result and throws if the fetch fails.
        AppState.getInstance().response = RemoteExtractor.fetch(ReplacementServer.URL + "config" + configQuery,
                ConfigResponse.class).blockingGet();
        // MainActivity starts without an intent, skipping EntryActivity, and works from the
        // response stored just above.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void host() throws Exception {
        service = null;
        ReplacementServer.start();
        ReplacementServer.trust();
        // The stub provider answers queries for the "media" authority that the app's media lookups
        // go to.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The titles of the list rows on screen. */
    public static List<String> rows(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Without a recyclerView on screen, the result is an empty list rather than an exception.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.itemVideoTitleView);
            // Children without a title view are left out of the list.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    public static View row(MainActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.itemVideoTitleView);
            if (view != null && title.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the titles that are on screen, to show what was found instead.
        throw new AssertionError("no row " + title + " in " + rows(activity));
    }

    /** Runs the main looper, with the clock, until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time; a condition that already holds returns
        // without idling at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(10);
        }
    }

    /**
     * The system's part that Robolectric leaves out: runs the player service the app starts, hands
     * its binder to later binds, and drops it once it has stopped itself.
     */
    private static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Once the service has called stopSelf, it is destroyed and the bind mapping cleared, so
        // later binds do not receive its old binder.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            app.setComponentNameAndServiceForBindService(null, null);
        }
        // This drains every start recorded since the last step, in order.
        for (Intent start; (start = app.getNextStartedService()) != null; ) {
            if (service == null) {
                // The first start creates the service and registers its binder, so later
                // bindService calls receive it.
                service = Robolectric.buildService(BackgroundPlayer.class, start).create();
                app.setComponentNameAndServiceForBindService(start.getComponent(), service.get().onBind(start));
            }
            // Every start, including the first, is delivered as onStartCommand with flags 0 and
            // startId 1.
            service.withIntent(start).startCommand(0, 1);
        }
    }

    /** Runs the main looper for a while of the clock. */
    public static void idle(long millis) {
        // The time is counted in 10 ms steps rounded up, so idle(15) runs two steps (20 ms) and
        // idle(0) runs none.
        for (long i = 0; i < millis; i += 10) {
            runServices();
            // This moves the paused main looper's clock 10 ms forward and runs the tasks that have
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A short real sleep gives threads outside the looper, which run on real time, a
                // chance to progress between steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
