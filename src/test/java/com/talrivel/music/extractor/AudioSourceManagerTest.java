/*
 * Resolves an audio item through each extractor kind the server's config can name. It checks both
 * the source URL found and the progress codes reported. resolve() loads the config for a
 * comma-separated extractor list into AppState. It then starts resolveSource on the io scheduler
 * and pumps the main looper until a result arrives. The web-view case skips resolution and drives
 * WebviewDownloadListener and WebviewDownloadTask directly with TestSubscribers. setUp clears
 * settings so each test starts from the same AppState.
 */
package com.talrivel.music.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.downloader.DownloaderImpl;
import com.talrivel.music.abb.extraction.ServiceLocator;
import com.talrivel.music.abb.model.ExtractorConfig;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.util.WebViewLoader;
import com.talrivel.music.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.subscriptions.BooleanSubscription;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceManagerTest {

    private static final String TRACK = "tk00000001";
    /**
     * Copy-on-write because the progress callback adds from worker threads while the test thread
     * reads the list.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        ReplacementServer.trust();
        ServiceLocator.register(new DownloaderImpl(new OkHttpClient.Builder()));
        AppState.getInstance().settings = null;
    }

    @Test
    public void apiExtractorReturnsSource() throws Exception {
        MediaInfo info = resolve("api", TRACK);
        assertEquals(ReplacementServer.URL + "media/" + TRACK + ".mp3", info.getAudioSources().get(0).getUrl());
        // The last reported code must be 4.
        assertEquals(4, (int) codes.get(codes.size() - 1));
    }

    @Test
    public void recordExtractorPollsUntilDone() throws Exception {
        MediaInfo info = resolve("record", TRACK);
        // Codes 1, 3 and 4 must all appear, with their first occurrences in that order. The list
        // is printed on failure.
        assertTrue(codes.toString(), codes.indexOf(1) >= 0 && codes.indexOf(1) < codes.indexOf(3) && codes.indexOf(3) < codes.indexOf(4));
        String url = info.getAudioSources().get(0).getUrl();
        assertTrue(url, url.startsWith("https://"));
        // The https URL found must be fetchable with the client from createHttpClient(true) and
        // answer 200.
        try (Response response = AudioSourceManager.createHttpClient(true).newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    @Test
    public void internalExtractorReadsStreams() throws Exception {
        MediaInfo info = resolve("internal", TRACK);
        assertEquals(ReplacementServer.URL + "media/" + TRACK + ".mp3", info.getAudioSources().get(0).getUrl());
        assertTrue(codes.toString(), codes.contains(2));
        assertEquals(4, (int) codes.get(codes.size() - 1));
    }

    @Test
    public void unknownVideoEndsWithoutSource() throws Exception {
        // The config names all three extractors. For an id the server does not know, a result
        // still arrives, with no source and a code of -1 or -2.
        MediaInfo info = resolve("api,record,internal", "nosuchvideo");
        assertTrue(info.getAudioSources().isEmpty());
        assertTrue(codes.toString(), codes.contains(-1) || codes.contains(-2));
    }

    @Test
    public void webViewResultAddsSourceAndReports() throws Exception {
        loadConfig("web");
        // The first audio extractor of the web config becomes the task's config.
        ExtractorConfig config = AppState.getInstance().response.extractors.audio.get(0);
        MediaInfo info = new MediaInfo(StreamType.AUDIO_STREAM, TRACK, "Morning Light");
        WebviewDownloadTask task = new WebviewDownloadTask(RuntimeEnvironment.getApplication(), (state, percent) -> codes.add(state),
                StreamType.AUDIO_STREAM, config, info);
        WebViewLoader loader = new WebViewLoader(RuntimeEnvironment.getApplication());
        String mediaUrl = ReplacementServer.URL + "media/" + TRACK + ".mp3";

        TestSubscriber<MediaInfo> done = new TestSubscriber<>();
        // The TestSubscriber needs a subscription before the listener emits into it.
        done.onSubscribe(new BooleanSubscription());
        // onFinished with a media URL adds it as a source, emits the item and completes. The URL
        // is then reported to the server, so the test pumps until the reports contain it.
        new WebviewDownloadListener(task, done).onFinished(mediaUrl, loader);
        done.assertValue(info).assertComplete();
        assertEquals(mediaUrl, info.getAudioSources().get(0).getUrl());
        pumpUntil(() -> ReplacementServer.reports().toString().contains(mediaUrl));

        TestSubscriber<MediaInfo> failed = new TestSubscriber<>();
        failed.onSubscribe(new BooleanSubscription());
        // onError still emits the item and completes, but adds no source and reports -2 as its
        // last code.
        new WebviewDownloadListener(task, failed).onError("no media", loader);
        failed.assertValue(info).assertComplete();
        assertEquals(1, info.getAudioSources().size());
        assertEquals(-2, (int) codes.get(codes.size() - 1));

        // A page the loader can't start (no page URL) ends the task the same way.
        config.pageUrl = null;
        // task.test() subscribes directly. With no pageUrl the task still emits the same item and
        // completes.
        TestSubscriber<MediaInfo> unloadable = task.test();
        unloadable.assertValue(info).assertComplete();
    }

    /**
     * Fetches the config for the given extractor list and blocks until it is stored as AppState's
     * response.
     */
    private static void loadConfig(String extractors) {
        AppState.getInstance().response = RemoteExtractor.fetch(ReplacementServer.URL + "config?extractor=" + extractors,
                ConfigResponse.class).blockingGet();
    }

    /** Resolves an audio item through the extractors of the config the server gives for that list. */
    private MediaInfo resolve(String extractors, String videoId) throws Exception {
        loadConfig(extractors);
        // resolveSource runs on the io scheduler, so the test thread is free to drain the main
        // looper in pumpUntil.
        AtomicReference<MediaInfo> result = new AtomicReference<>();
        AudioSourceManager.resolveSource(RuntimeEnvironment.getApplication(), new MediaInfo(StreamType.AUDIO_STREAM, videoId, "Title"),
                StreamType.AUDIO_STREAM, (state, percent) -> codes.add(state))
                .subscribeOn(Schedulers.io())
                .subscribe(result::set);
        pumpUntil(() -> result.get() != null);
        return result.get();
    }

    /**
     * Polls the condition, draining the main looper and sleeping 10 ms between checks. It fails
     * with "timed out" after 30 seconds.
     */
    private static void pumpUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
