/*
 * Launches the main screen before each test and destroys it after. Searches go to the running
 * activity as ACTION_SEARCH intents, and rows() reads the current list through Screen. The tests
 * cover the first list, search and its paging, suggestions, and playback of a tapped row, all
 * polled with waitFor since results arrive from the replacement backend.
 */
package com.talrivel.music.player;

import static org.junit.Assert.assertEquals;
import static com.talrivel.music.player.Screen.waitFor;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.fragments.InfoItemsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The main screen's jobs, from the launcher on, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        main = Screen.launch();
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
        // newIntent delivers the search to the running activity rather than starting a new one.
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "morning"));
        waitFor(() -> rows().contains("Morning Tide"));
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        // Scrolling to the last row asks for the next page; the first page lacks Morning Run,
        // which ends the full three-row list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> rows().size() == 3);
        assertEquals(Arrays.asList("Morning Light", "Morning Tide", "Morning Run"), rows());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void scrollingToTheEndTwiceBeforeThePageLoadsAppendsItOnce() {
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "morning"));
        // Waits until the fragment holds this query and shows its first rows, so the scrolling
        // acts on this search.
        waitFor(() -> "morning".equals(results().searchQuery) && rows().size() > 0);
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        // To the end, a pixel up and back: two scrolls reach the end before the list posts its load.
        list.scrollBy(0, 10000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 1);
        // Each poll scrolls to the current last row again, so the wait ends once Morning Run has
        // been appended.
        waitFor(() -> scrollToEnd(list).contains("Morning Run"));
        // Leaves time for any second load; the last rows must still be exactly Tide then Run,
        // which a doubled page would change.
        Screen.idle(300);
        assertEquals(Arrays.asList("Morning Tide", "Morning Run"), scrollToEnd(list));
    }

    @Test
    public void searchRowsShowWithoutTheConfigsSettings() {
        // Clears the shared config's settings before searching; rows must still appear.
        AppState.getInstance().response.settings = null;
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "morning"));
        waitFor(() -> rows().contains("Morning Tide"));
    }

    @Test
    public void typingFourLettersFillsTheSuggestions() {
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        // The search item exists only once the toolbar menu is inflated, so the test waits for it.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // false sets the text without submitting, so only the suggestions fill.
        searchView.setQuery("even", false);
        waitFor(() -> searchView.getSuggestionsAdapter().getCount() == 2);
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());
    }

    @Test
    public void tappingAHitPlaysItInTheBottomSheet() {
        waitFor(() -> rows().size() == 3);
        Screen.row(main.get(), "Evening Rain").performClick();
        waitFor(() -> playing("Evening Rain"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bottom_sheet).getVisibility());
    }

    @Test
    public void aHitTappedAfterTheQueueEndedPlaysToo() {
        waitFor(() -> rows().size() == 3);
        Screen.row(main.get(), "Evening Rain").performClick();
        // Waits until Evening Rain has played and ended, so the next tap comes after the queue
        // finished.
        waitFor(() -> main.get().controller != null && main.get().controller.getPlayer().getCurrentPosition() > 0
                && main.get().controller.getPlayer().getPlaybackState() == Player.STATE_ENDED);
        Screen.row(main.get(), "River Song").performClick();
        waitFor(() -> playing("River Song"));
    }

    /** The sheet shows the title and the track plays (it is short: it may have ended, after playing). */
    private boolean playing(String title) {
        TextView song = main.get().findViewById(R.id.song_name);
        // && binds before ||, so this reads as playing, or ended with the position above 0.
        return main.get().controller != null && title.contentEquals(song.getText())
                && (main.get().controller.getPlayer().isPlaying()
                || main.get().controller.getPlayer().getPlaybackState() == Player.STATE_ENDED
                && main.get().controller.getPlayer().getCurrentPosition() > 0);
    }

    private List<String> scrollToEnd(RecyclerView list) {
        // Scrolls to the current last item and idles 20 ms, so repeated calls follow items as they
        // are appended.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Screen.idle(20);
        return rows();
    }

    private InfoItemsFragment results() {
        // The fragment in fragmentContainer holds the results, and its searchQuery shows which
        // search it serves.
        return (InfoItemsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private List<String> rows() {
        return Screen.rows(main.get());
    }
}
