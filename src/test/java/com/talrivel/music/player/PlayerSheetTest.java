/*
 * Tests start playback the way a user does, by tapping a list row or picking Play all from its
 * menu, then press the player sheet's buttons and check both the button icons and the ExoPlayer
 * state behind them. Each test gets a fresh MainActivity from Screen.launch and waits for the
 * three rows. play() then blocks until the whole queue has played to its end and returns the
 * activity controller's Player. Icons are compared as the drawable resource ids Robolectric
 * records. Waits go through Screen.waitFor, which advances the main looper and the player service
 * between checks.
 */
package com.talrivel.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talrivel.music.player.Screen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.talrivel.music.abb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** The player sheet's buttons, started as a user starts playback: by tapping rows. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSheetTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        main = Screen.launch();
        activity = main.get();
        // Rows are looked up by title, and row() fails at once on a title it cannot find, so setup
        // waits until the list shows all three.
        waitFor(() -> Screen.rows(activity).size() == 3);
    }

    @After
    public void stop() {
        // The order is pause, stop, destroy, so the activity is fully released before the next
        // test launches a new one.
        main.pause().stop().destroy();
    }

    /** Taps a row, or with "all" picks Play all from its menu; waits until the queue has played to its end. */
    private Player play(String title, boolean all) {
        if (all) {
            // A long click opens the row's popup menu, which pick() then reads as the latest
            // popup.
            Screen.row(activity, title).performLongClick();
            pick(activity.getString(R.string.play_all));
        } else {
            Screen.row(activity, title).performClick();
        }
        // This advances 400 ms of looper time before the condition polling starts.
        Screen.idle(400);
        // A tap queues only the tapped song, while Play all queues every row on screen, which is
        // three here.
        int size = all ? 3 : 1;
        // The wait needs a controller, a queue of the right size, STATE_ENDED and a position above
        // zero, so it cannot pass before the player has moved past the start.
        waitFor(() -> activity.controller != null && activity.controller.getQueue().size() == size
                && activity.controller.getPlayer().getPlaybackState() == Player.STATE_ENDED
                && activity.controller.getPlayer().getCurrentPosition() > 0);
        // After Play all has played through, the sheet shows the last queued song, River Song; a
        // single tap leaves the tapped title.
        assertEquals(all ? "River Song" : title, text(R.id.song_name));
        return activity.controller.getPlayer();
    }

    /** Picks the entry with this title from the popup menu on screen. */
    private void pick(String title) {
        // This is Robolectric's record of the most recently shown PopupMenu, which is the one the
        // preceding long click opened.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // getTitle returns a CharSequence, hence contentEquals rather than equals.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // performIdentifierAction runs the item's handler as a tap would, with flags 0.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Robolectric's shadow keeps the resource id the drawable was created from, so the result
        // can be compared with R.drawable constants.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void playPausePausesAndResumes() {
        Player player = play("Morning Light", false);
        // The status view is hidden while a song is loaded in the sheet.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.status).getVisibility());
        // Because playback has ended, the play/pause button shows the replay icon rather than
        // play.
        assertEquals(R.drawable.ic_replay_white, icon(R.id.control_play_pause));
        // The first repeat click sets REPEAT_MODE_ONE (see repeatCyclesOneAllOff), so the replayed
        // song loops while the following checks run instead of ending again.
        click(R.id.control_repeat);
        click(R.id.control_play_pause);
        waitFor(() -> player.isPlaying() && icon(R.id.control_play_pause) == R.drawable.ic_pause_white);
        click(R.id.control_play_pause);
        // Pausing keeps the player at STATE_READY with playWhenReady false, meaning paused rather
        // than stopped or released.
        waitFor(() -> icon(R.id.control_play_pause) == R.drawable.ic_play_arrow_white);
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void previousAndNextChangeTheSong() {
        play("Morning Light", true);
        // Play all ended on index 2 (River Song); backward moves to index 1, and the asserts
        // follow the click immediately, so the index and title must already have changed within
        // performClick.
        click(R.id.control_backward);
        assertEquals(1, activity.controller.getQueue().getCurrentIndex());
        assertEquals("Evening Rain", text(R.id.song_name));
        click(R.id.control_forward);
        assertEquals(2, activity.controller.getQueue().getCurrentIndex());
        assertEquals("River Song", text(R.id.song_name));
    }

    @Test
    public void repeatCyclesOneAllOff() {
        Player player = play("Morning Light", false);
        click(R.id.control_repeat);
        waitFor(() -> icon(R.id.control_repeat) == R.drawable.exo_controls_repeat_one);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        click(R.id.control_repeat);
        waitFor(() -> icon(R.id.control_repeat) == R.drawable.exo_controls_repeat_all);
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        click(R.id.control_repeat);
        waitFor(() -> icon(R.id.control_repeat) == R.drawable.exo_controls_repeat_off);
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
    }

    @Test
    public void shuffleTogglesAndBrightensTheButton() {
        Player player = play("Morning Light", false);
        ImageButton shuffle = activity.findViewById(R.id.control_shuffle);
        click(R.id.control_shuffle);
        // An alpha of 255 means fully opaque while shuffle is on; turning it off sets the alpha to
        // 77.
        waitFor(() -> shuffle.getImageAlpha() == 255);
        assertTrue(player.getShuffleModeEnabled());
        click(R.id.control_shuffle);
        waitFor(() -> shuffle.getImageAlpha() == 77);
        assertFalse(player.getShuffleModeEnabled());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        Player player = play("Morning Light", false);
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        // Touch positions are computed from the width, and a useful progress needs a known
        // duration, so both must be non-zero first.
        waitFor(() -> bar.getMax() > 0 && bar.getWidth() > 0);
        float y = bar.getHeight() / 2f;
        // This is the midpoint of the track between the paddings; with width 200 and paddings 16
        // each, x = 16 + 168 / 2 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag goes down at the left edge, moves to the midpoint and lifts there, so the bar's
        // own touch tracking sets progress and its listener seeks.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        // Equality with getCurrentPosition shows the bar's progress is kept in milliseconds, the
        // same unit as the player's position.
        assertEquals(bar.getProgress(), player.getCurrentPosition());
    }

    @Test
    public void removeFromAQueueRowsMenu() {
        // Play all queues Morning Light, Evening Rain and River Song, which the queue list shows
        // as three rows.
        play("Morning Light", true);
        RecyclerView queue = activity.findViewById(R.id.play_queue);
        waitFor(() -> queue.getChildCount() == 3);
        // The first queue row is Morning Light, so after Remove the queue holds two songs and
        // Evening Rain moves to index 0.
        queue.getChildAt(0).performLongClick();
        pick(activity.getString(R.string.remove));
        waitFor(() -> queue.getChildCount() == 2);
        assertEquals(2, activity.controller.getQueue().size());
        assertEquals("Evening Rain", activity.controller.getQueue().getItem(0).getTitle());
    }

    @Test
    public void closeStopsThePlayerAndHidesTheSheet() {
        Player player = play("Morning Light", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_sheet).getVisibility());
        click(R.id.control_close);
        // Close drops the activity's controller; the Player fetched beforehand is kept to check
        // its final state.
        waitFor(() -> activity.controller == null);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet).getVisibility());
        // STATE_IDLE on that Player shows it was stopped, not just paused.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
