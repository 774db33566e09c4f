/*
 * Triggers each action a list row offers and checks what it leaves on screen. Download buttons and
 * menu entries are checked by the finished banner, the progress texts and a completed entry in the
 * download adapter's items. Watch is checked by the URL the video web view loaded, favourites by a
 * toast and the favourites list, and Play all and Append all by the controller's queue size.
 * menu() opens a row's popup through its itemHandle view and fires an item by id; the ids the
 * tests use are 0 MP3, 1 MP4, 2 Watch, 3 favourite toggle, 4 Play all and 5 Append all.
 */
package com.talrivel.music.player;

import static com.talrivel.music.player.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.R;
import com.talrivel.music.abb.adapters.DownloadAdapter;
import com.talrivel.music.abb.download.DownloadItem;
import com.talrivel.music.abb.util.VideoWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Actions on a list row: download buttons, the item menu, play all and append all. */
@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        main = Screen.launch();
        // Rows are found by title, so each test starts only once all three rows are listed.
        waitFor(() -> Screen.rows(main.get()).size() == 3);
    }

    @After
    public void stop() {
        // The activity is released in lifecycle order before the next test launches its own.
        main.pause().stop().destroy();
    }

    @Test
    public void mp3ButtonDownloadsWithProgressAndBanner() {
        Screen.row(main.get(), "Morning Light").findViewById(R.id.btn_music).performClick();
        assertDownloaded("MP3", "Morning Light");
    }

    @Test
    public void mp4ButtonDownloadsWithProgressAndBanner() {
        Screen.row(main.get(), "River Song").findViewById(R.id.btn_video).performClick();
        assertDownloaded("MP4", "River Song");
    }

    @Test
    public void menuDownloadsMp3AndMp4() {
        menu("Evening Rain", 0);
        assertDownloaded("MP3", "Evening Rain");
        // Both downloads run on one row in turn; the banner and downloading texts carry the type,
        // so they tell the MP4 result from the earlier MP3 one.
        menu("Evening Rain", 1);
        assertDownloaded("MP4", "Evening Rain");
    }

    @Test
    public void menuWatchOpensTheVideoPage() {
        menu("Evening Rain", 2);
        // LocalFilesTest.find supplies the VideoWebview under nonVideoLayout, and Robolectric's
        // shadow reports the last URL it was asked to load.
        VideoWebview web = LocalFilesTest.find(main.get().findViewById(R.id.nonVideoLayout), VideoWebview.class);
        assertEquals("http://127.0.0.1:18080/watch?v=tk00000004", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void menuAddsAndRemovesFavourites() {
        // On a row that is not yet a favourite, item 3 adds it, which a toast confirms.
        menu("River Song", 3);
        waitFor(() -> ShadowToast.showedToast(main.get().getString(R.string.added_to_favourites)));
        main.get().showFavourites();
        waitFor(() -> Screen.rows(main.get()).equals(Collections.singletonList("River Song")));
        // The same item on a favourite removes it, leaving the favourites list empty, so the
        // no-result layout appears.
        menu("River Song", 3);
        waitFor(() -> main.get().findViewById(R.id.noResultLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void menuPlayAllAndAppendAllFillTheQueue() {
        menu("River Song", 4);
        waitFor(() -> main.get().controller != null && main.get().controller.getPlayQueue().size() == 3);
        // Append all adds the three rows again to the three Play all queued, giving 6.
        menu("River Song", 5);
        waitFor(() -> main.get().controller.getPlayQueue().size() == 6);
    }

    private void menu(String title, int id) {
        Screen.row(main.get(), title).findViewById(R.id.itemHandle).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is polled until it holds an item with this id, failing after waitFor's 20 s
        // limit.
        waitFor(() -> popup.getMenu().findItem(id) != null);
        popup.getMenu().performIdentifierAction(id, 0);
    }

    private void assertDownloaded(String type, String title) {
        MainActivity activity = main.get();
        // For type "MP3" and title "Morning Light", this fills the downloaded string's two
        // arguments in that order.
        String banner = String.format(activity.getString(R.string.downloaded), type, title);
        waitFor(() -> activity.findViewById(R.id.layoutNotification).getVisibility() == View.VISIBLE
                && banner.equals(text(R.id.txtNotification)));
        assertEquals(String.format(activity.getString(R.string.downloading), type, title), text(R.id.txt_download_text));
        // The expected progress text is the literal "%100".
        assertEquals("%100", text(R.id.txt_download_progress));
        boolean listed = false;
        for (DownloadItem item : ((DownloadAdapter) ((RecyclerView) activity.findViewById(R.id.download_list)).getAdapter()).items) {
            // The flag is ORed over all items, so it becomes true if any item has this title and
            // status 7.
            listed |= title.equals(item.info.getTitle()) && item.status == 7;
        }
        assertTrue(listed);
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }
}
