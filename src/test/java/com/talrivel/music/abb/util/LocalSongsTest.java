/*
 * Inserts two audio rows into the media provider, renames one and deletes the other through
 * MediaStoreUtils, and reads getLocalSongs after each step. The provider must be registered before
 * the inserts, which go through the app's ContentResolver.
 */
package com.talrivel.music.abb.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.talrivel.music.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalSongsTest {

    /**
     * Returns the new row's id, parsed from the URI the insert returns. IS_MUSIC is set to 1, and
     * DATA gives a path under /sdcard/Music.
     */
    private static long insert(Application app, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist");
        values.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    @Test
    public void renameAndDeleteChangeTheLocalSongs() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        long a = insert(app, "Alpha");
        long b = insert(app, "Beta");

        MediaStoreUtils.updateSongTitle(app, "Zulu", a);
        // The asserts expect title order: once Alpha becomes Zulu, the order is Beta then Zulu,
        // and Zulu keeps Alpha's id a.
        ArrayList<SearchUtils.StreamItem> songs = MediaStoreUtils.getLocalSongs(app);
        assertEquals(2, songs.size());
        assertEquals("Beta", songs.get(0).title);
        assertEquals("Zulu", songs.get(1).title);
        assertEquals(a, songs.get(1).mediaId);

        MediaStoreUtils.deleteSong(app, b);
        songs = MediaStoreUtils.getLocalSongs(app);
        assertEquals(1, songs.size());
        assertEquals("Zulu", songs.get(0).title);
    }
}
