/*
 * Drives DownloadManager through whole downloads against ReplacementServer and MediaStoreProvider.
 * The test itself is registered as the DownloadListener. setUp starts and trusts the server,
 * registers the media provider and the downloader, and waits for ConfigLoader before any enqueue.
 * The listener callbacks record every status seen, whether each state change arrived on the main
 * looper, the last removed item and the last loaded list. The tests assert on those fields after
 * download() has waited for an outcome.
 */
package com.talrivel.music.abb.download;

import static com.talrivel.music.player.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.downloader.DownloaderImpl;
import com.talrivel.music.abb.extraction.ServiceLocator;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.network.ConfigLoader;
import com.talrivel.music.abb.util.MediaStoreUtils;
import com.talrivel.music.abb.util.SearchUtils;
import com.talrivel.music.server.ReplacementServer;
import com.talrivel.music.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest implements DownloadManager.DownloadListener {
    /**
     * Every status passed to onDownloadStateChanged, in arrival order.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Starts true and is ANDed with a main-looper check on each state change, so one off-thread
     * callback leaves it false for the rest of the test.
     */
    private boolean onMain = true;
    /**
     * The last item reported by onDownloadRemoved. download() also stops waiting once this is set.
     */
    private DownloadItem removed;
    private ArrayList<DownloadItem> loaded;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        ReplacementServer.trust();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ServiceLocator.register(new DownloaderImpl(new OkHttpClient.Builder()));
        AtomicBoolean ready = new AtomicBoolean();
        ConfigLoader.load(RuntimeEnvironment.getApplication(), () -> ready.set(true));
        waitFor(ready::get);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered last, after setup has finished. tearDown removes it again, because
        // addListener is a static call shared by all tests.
        DownloadManager.addListener(this);
    }

    @After
    public void tearDown() {
        DownloadManager.removeListener(this);
    }

    /**
     * Grants both storage permissions on the shadowed Application. Without them, enqueue parks the
     * item in AppState.session instead of starting it, as the last test shows.
     */
    private void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Enqueues one item with an uploader and a duration of 3. It blocks until the status reaches 7
     * or a removal has been reported, so both the success and the failure path return here.
     */
    private DownloadItem download(StreamType type, String id, String title) throws InterruptedException {
        grant();
        MediaInfo info = new MediaInfo(type, id, title);
        info.setUploader("Tester");
        info.setDuration(3);
        DownloadItem item = new DownloadItem(info);
        DownloadManager.enqueue(item, activity);
        waitFor(() -> item.status == 7 || removed != null);
        return item;
    }


    @Test
    public void downloadsMp3IntoMusicFolderAndMediaStore() throws Exception {
        // The slash cannot appear in a file name, so the expected file is "Song _ One.mp3", while
        // MediaStore keeps the title with its slash.
        DownloadItem item = download(StreamType.AUDIO_STREAM, "tk00000001", "Song / One");
        assertEquals(7, item.status);
        // Status 5 must have been reported on the way to 7.
        assertTrue(states.contains(5));
        assertTrue(onMain);
        File file = new File(AppState.getInstance().musicDir, "Song _ One.mp3");
        assertTrue(file.length() > 0);
        ArrayList<SearchUtils.StreamItem> songs = MediaStoreUtils.getFilteredSongs(activity);
        assertEquals(1, songs.size());
        assertEquals("Song / One", songs.get(0).title);
        assertEquals("Tester", songs.get(0).uploaderTitle);
        // The uploaderUrl of a local song carries the file path, which ties the MediaStore row to
        // the written file.
        assertEquals(file.getPath(), songs.get(0).uploaderUrl);
        DownloadManager.loadDownloads();
        // Drains the main looper so that any posted onDownloadsLoaded callback runs before loaded
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded.contains(item));
    }

    @Test
    public void downloadsMp4IntoVideoList() throws Exception {
        // Same id as the audio test but a video stream type. The file gets .mp4 and shows only in
        // getLocalVideos, not among the songs.
        DownloadItem item = download(StreamType.VIDEO_STREAM, "tk00000001", "Clip");
        assertEquals(7, item.status);
        File file = new File(AppState.getInstance().musicDir, "Clip.mp4");
        assertTrue(file.length() > 0);
        ArrayList<SearchUtils.StreamItem> videos = MediaStoreUtils.getLocalVideos(activity);
        assertEquals(1, videos.size());
        assertEquals(file.getPath(), videos.get(0).uploaderUrl);
        assertTrue(MediaStoreUtils.getFilteredSongs(activity).isEmpty());
    }

    @Test
    public void unresolvableSourceFailsAndIsRemoved() throws Exception {
        // An id the server cannot resolve ends with a negative status and a removal callback for
        // the same item, and nothing reaches MediaStore.
        DownloadItem item = download(StreamType.AUDIO_STREAM, "nosuchid", "Missing");
        assertNotEquals(7, item.status);
        assertTrue(item.status < 0);
        assertSame(item, removed);
        assertTrue(MediaStoreUtils.getFilteredSongs(activity).isEmpty());
    }

    @Test
    public void withoutPermissionTheItemWaitsInSession() {
        // No grant() here, so the item is not started. It is stored in AppState.session, and no
        // state change is reported.
        DownloadItem item = new DownloadItem(new MediaInfo(StreamType.AUDIO_STREAM, "tk00000001", "Wait"));
        DownloadManager.enqueue(item, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(item, AppState.getInstance().session);
        assertTrue(states.isEmpty());
    }

    @Override
    public void onDownloadAdded(DownloadItem item) {
    }

    @Override
    public void onDownloadUpdated(DownloadItem item) {
    }

    @Override
    public void onDownloadsLoaded(ArrayList<DownloadItem> downloadItems) {
        loaded = downloadItems;
    }

    @Override
    public void onDownloadRemoved(DownloadItem item) {
        removed = item;
    }

    @Override
    public void onDownloadStateChanged(DownloadItem item) {
        onMain &= Looper.myLooper() == Looper.getMainLooper();
        states.add(item.status);
    }
}
