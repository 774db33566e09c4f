package com.talrivel.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.EntryActivity;
import com.talrivel.music.abb.R;
import com.talrivel.music.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's jobs, from the launcher on, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        ReplacementServer.start();
        ReplacementServer.trust();
        AppState.getInstance().response = null;
        AppState.getInstance().loadFailed = false;
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(entry.get()).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
    }

    @Test
    public void startShowsTheFirstNavList() {
        waitFor(() -> rows().size() == 3);
        assertEquals(Arrays.asList("Morning Light", "Evening Rain", "River Song"), rows());
    }

    @Test
    public void searchShowsHitsAndAppendsTheNextPageAtTheEnd() {
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "morning"));
        waitFor(() -> rows().contains("Morning Tide"));
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> rows().size() == 3);
        assertEquals(Arrays.asList("Morning Light", "Morning Tide", "Morning Run"), rows());
    }

    @Test
    public void typingFourLettersFillsTheSuggestions() {
        SearchView searchView = (SearchView) shadowOf(main.get()).getOptionsMenu()
                .findItem(R.id.action_search).getActionView();
        searchView.setQuery("even", false);
        waitFor(() -> searchView.getSuggestionsAdapter().getCount() == 2);
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());
    }

    @Test
    public void tappingAHitPlaysItInTheBottomSheet() {
        waitFor(() -> rows().size() == 3);
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        row(list, "Evening Rain").performClick();
        TextView song = main.get().findViewById(R.id.song_name);
        waitFor(() -> main.get().controller != null && "Evening Rain".contentEquals(song.getText())
                && main.get().controller.getPlayer() != null && main.get().controller.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bottom_sheet).getVisibility());
        assertTrue(main.get().controller.getPlayer().isPlaying());
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.itemVideoTitleView);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.itemVideoTitleView);
            if (view != null && title.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Runs the main looper, with the clock, until the condition holds (at most 20 s). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
