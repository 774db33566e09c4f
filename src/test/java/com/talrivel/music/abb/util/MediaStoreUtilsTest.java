/*
 * Feeds hand-built MatrixCursors to MediaStoreUtils.readSongs and readVideos. Each resulting item
 * is compared as one pipe-joined string, so a wrong column mapping shows as a single mismatch.
 * Both readers are expected to close the cursor they are given.
 */
package com.talrivel.music.abb.util;

import android.database.MatrixCursor;

import com.talrivel.music.abb.model.StreamType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUtilsTest {

    /**
     * Joins mediaId, title, uploaderTitle, thumbnailUrl, uploaderUrl and streamType with "|". An
     * empty field shows as two adjacent pipes, as the video case expects for uploaderTitle.
     */
    private static String describe(SearchUtils.StreamItem item) {
        return item.mediaId + "|" + item.title + "|" + item.uploaderTitle + "|" + item.thumbnailUrl + "|"
                + item.uploaderUrl + "|" + item.streamType;
    }

    @Test
    public void readSongsMapsColumns() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "artist", "album", "duration",
                "track", "artist_id", "album_id", "_data"});
        cursor.addRow(new Object[]{4L, "Song", "Ana", "Album", 215000L, 1, 9L, 7L, "/music/a.mp3"});
        ArrayList<SearchUtils.StreamItem> songs = MediaStoreUtils.readSongs(RuntimeEnvironment.getApplication(), cursor);
        assertEquals(1, songs.size());
        // _id 4 becomes mediaId, album_id 7 becomes an albumart URI ending in /7, _data becomes
        // uploaderUrl, and the type is FILE.
        assertEquals("4|Song|Ana|content://media/external/audio/albumart/7|/music/a.mp3|FILE", describe(songs.get(0)));
        assertTrue(cursor.isClosed());
    }

    @Test
    public void readVideosMapsColumns() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "duration", "_data"});
        cursor.addRow(new Object[]{3L, "Clip", 5000L, "/music/c.mp4"});
        ArrayList<SearchUtils.StreamItem> videos = MediaStoreUtils.readVideos(RuntimeEnvironment.getApplication(), cursor);
        assertEquals(1, videos.size());
        // A video has an empty uploader, uses its own path as both thumbnail and uploaderUrl, and
        // gets the VIDEO_STREAM type.
        assertEquals("3|Clip||/music/c.mp4|/music/c.mp4|" + StreamType.VIDEO_STREAM, describe(videos.get(0)));
        assertTrue(cursor.isClosed());
        // A null cursor yields an empty list rather than an exception.
        assertEquals(0, MediaStoreUtils.readVideos(RuntimeEnvironment.getApplication(), null).size());
    }
}
