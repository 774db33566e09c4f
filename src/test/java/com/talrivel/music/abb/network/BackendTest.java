/*
 * Runs the network layer against ReplacementServer. It covers config loading, search with
 * continuations, spelling correction, proxy search, suggestions, playlists and rating prompts.
 * setUp clears the shared AppState response and the loadFailed flag and installs a fresh client,
 * since ConfigLoader.load fills that state. Every test after the config tests calls loadConfig
 * first. Results arrive asynchronously: await and loadConfig wait through waitFor, and await turns
 * an error signal into a test failure.
 */
package com.talrivel.music.abb.network;


import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.downloader.DownloaderImpl;
import com.talrivel.music.abb.extraction.ServiceLocator;
import com.talrivel.music.abb.extractor.model.RatingResponse;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.remote.model.PlaylistResult;
import com.talrivel.music.abb.util.SearchUtils;
import com.talrivel.music.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Single;
import okhttp3.OkHttpClient;

import static com.talrivel.music.player.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /** Three catalogue titles hold this word: two on the first page, one on the next. */
    private static final String MANY = "morning";
    /**
     * The number of titles matching MANY. The paging, proxy and suggestion tests check their
     * totals against it.
     */
    private static final int MANY_HITS = 3;
    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        ReplacementServer.trust();
        AppState.getInstance().response = null;
        AppState.getInstance().loadFailed = false;
        // configure(null) followed by get() builds the default client for ApiClientHolder. A test
        // can replace it afterwards, as the failure test does.
        NetworkClientFactory.configure(null);
        ApiClientHolder.setClient(NetworkClientFactory.get());
        ServiceLocator.register(new DownloaderImpl(new OkHttpClient.Builder()));
    }


    /**
     * Stores either the value or the error in one AtomicReference. Both are non-null, so the wait
     * ends on either. A Throwable is rethrown as AssertionError, so a failed call fails the test
     * instead of being returned as T.
     */
    private static <T> T await(Single<T> single) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        single.subscribe(result::set, result::set);
        waitFor(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError(result.get());
        }
        return (T) result.get();
    }

    private static void loadConfig() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        ConfigLoader.load(RuntimeEnvironment.getApplication(), () -> done.set(true));
        waitFor(done::get);
    }

    @Test
    public void configLoadFillsResponse() throws Exception {
        loadConfig();
        assertFalse(AppState.getInstance().loadFailed);
        assertEquals("http://127.0.0.1:18080/", AppState.getInstance().response.apiUrl);
        assertNotNull(AppState.getInstance().response.searchConfig.searchUrlFormat);
    }

    @Test
    public void configLoadFailureSetsLoadFailed() throws Exception {
        // Every request throws IOException, so loading ends with loadFailed set and no response
        // stored.
        ApiClientHolder.setClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
        loadConfig();
        assertTrue(AppState.getInstance().loadFailed);
        assertNull(AppState.getInstance().response);
    }

    @Test
    public void searchPagesThroughContinuationsUntilTheEnd() throws Exception {
        loadConfig();
        // Page 1 has no continuation URL to follow yet, so null is passed.
        SearchUtils.SearchResult page = await(SearchUtils.search(MANY, 1, "en", null));
        assertEquals(2, page.streams.size());
        Set<String> ids = new HashSet<>();
        // n is the page number for the next request. Every id on each page must be new, and the
        // loop ends when a page has no continuation URL. With MANY, page 1 gives 2 ids and page 2
        // gives 1, for 3 in total.
        for (int n = 2; ; n++) {
            for (SearchUtils.StreamItem item : page.streams) {
                assertTrue(ids.add(item.id));
            }
            if (page.continuationUrl == null) {
                break;
            }
            page = await(SearchUtils.search(MANY, n, "en", page.continuationUrl));
        }
        assertEquals(MANY_HITS, ids.size());
    }

    @Test
    public void nearMissShowsDidYouMean() throws Exception {
        loadConfig();
        // The misspelt query is answered with a corrected query of "Morning".
        assertEquals("Morning", await(SearchUtils.search("mornimg", 1, "en", null)).correctedQuery);
    }

    @Test
    public void unknownQueryGivesNoItems() throws Exception {
        loadConfig();
        assertEquals(0, await(SearchUtils.search("zzqqxx", 1, "en", null)).streams.size());
    }

    @Test
    public void proxySearch() throws Exception {
        loadConfig();
        // With isProxy set to 1, page 1 returns all three hits with durations filled in, and page
        // 2 returns nothing.
        AppState.getInstance().response.isProxy = 1;
        SearchUtils.SearchResult result = await(SearchUtils.search(MANY, 1, "en", null));
        assertEquals(MANY_HITS, result.streams.size());
        assertTrue(result.streams.get(0).durationSeconds > 0);
        assertEquals(0, await(SearchUtils.search(MANY, 2, "en", null)).streams.size());

        // A failed proxy call reaches the search's subscriber.
        AppState.getInstance().response.apiUrl = ReplacementServer.URL + "none/";
        // Only the error consumer records anything, so the wait ends only when the failure is
        // delivered.
        AtomicReference<Throwable> failed = new AtomicReference<>();
        SearchUtils.search(MANY, 1, "en", null).subscribe(hits -> { }, failed::set);
        waitFor(() -> failed.get() != null);
    }

    @Test
    public void suggestionsForTypedQuery() throws Exception {
        loadConfig();
        // Suggestions for a prefix of MANY are expected to match MANY_HITS in count.
        List<String> suggestions = await(RemoteExtractor.searchSuggestions("morn", "en"));
        assertEquals(MANY_HITS, suggestions.size());
    }

    @Test
    public void playlistByNavKey() throws Exception {
        loadConfig();
        // The playlist key comes from the loaded config's first nav item, so this test also
        // depends on the menu in that config.
        String key = AppState.getInstance().response.menu.navItems.get(0).key;
        PlaylistResult playlist = await(RemoteExtractor.MediaRepository.getPlaylist(key));
        assertFalse(playlist.items.isEmpty());
        assertNotNull(playlist.items.get(0).title);
    }

    @Test
    public void ratingPrompts() throws Exception {
        loadConfig();
        // The rating fetch must return enabled prompts with a headline and a five-star text.
        RatingResponse rating = await(RemoteExtractor.MediaRepository.fetchRating("en"));
        assertTrue(rating.prompts.enabled);
        assertNotNull(rating.prompts.headline);
        assertNotNull(rating.prompts.star5);
    }
}
