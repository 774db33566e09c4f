/*
 * Before each test, downloads "Morning Light" from the first list and opens Musics, where it must
 * be the only row. The tests then rename it, delete it or play it. menu() opens the row's popup
 * from its handle and runs an item by id, and find() locates the rename dialog's text field.
 */
package com.talrivel.music.player;

import static com.talrivel.music.player.Screen.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.talrivel.music.abb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;

/** The downloaded song in Musics: rename, delete and play it. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    private ActivityController<MainActivity> main;

    @Before
    public void downloadAndOpenMusics() throws Exception {
        main = Screen.launch();
        waitFor(() -> Screen.rows(main.get()).size() == 3);
        // The row's btn_music starts the download, and the test waits for layoutNotification to
        // become visible before opening Musics.
        Screen.row(main.get(), "Morning Light").findViewById(R.id.btn_music).performClick();
        waitFor(() -> main.get().findViewById(R.id.layoutNotification).getVisibility() == View.VISIBLE);
        main.get().showDownloadedMusic();
        // Musics lists the downloaded song.
        waitFor(() -> Screen.rows(main.get()).equals(Collections.singletonList("Morning Light")));
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
    }

    @Test
    public void renameShowsTheNewTitle() {
        menu(1);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's first EditText gets the new title, and the positive button confirms it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Dawn");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Screen.rows(main.get()).equals(Collections.singletonList("Dawn")));
    }

    @Test
    public void deleteRemovesTheRow() {
        // Delete asks for confirmation; its positive button must leave the list empty.
        menu(2);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Screen.rows(main.get()).isEmpty());
    }

    @Test
    public void tapPlaysTheSong() {
        Screen.row(main.get(), "Morning Light").performClick();
        TextView song = main.get().findViewById(R.id.song_name);
        // Ended is reached only through playing (the song is short).
        waitFor(() -> main.get().controller != null && "Morning Light".contentEquals(song.getText())
                && (main.get().controller.getPlayer().isPlaying()
                || main.get().controller.getPlayer().getPlaybackState() == Player.STATE_ENDED));
    }

    private void menu(int id) {
        // Item ids 1 and 2 are rename and delete, as the tests use them; performIdentifierAction
        // runs the item as if it had been chosen, with no flags.
        Screen.row(main.get(), "Morning Light").findViewById(R.id.itemHandle).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(id, 0);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first view of the type, the root included, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
