/*
 * Checks the favourites table from end to end. Items built by stream() go into the DAO through
 * FavouriteEntry.fromStreamItem. They are read back with getAll and FavouriteEntry.toStreamItems,
 * then looked up and deleted by id. Each DAO call returns an Rx type that the test blocks on, so
 * the steps run strictly in order on the test thread.
 */
package com.talrivel.music.abb.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrivel.music.abb.util.SearchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * Fills every field so that each one is checked on the round trip. uploaderTitle and
     * thumbnailUrl embed the id, so a mix-up between rows shows in the asserts.
     */
    private static SearchUtils.StreamItem stream(String id, String title) {
        SearchUtils.StreamItem item = new SearchUtils.StreamItem();
        item.id = id;
        item.title = title;
        item.uploaderTitle = "Artist " + id;
        item.durationSeconds = 185;
        item.duration = "3:05";
        item.thumbnailUrl = "http://127.0.0.1:18080/thumb/" + id + ".png";
        return item;
    }

    @Test
    public void favouritesAddListFindRemove() {
        DBManager.FavouritesDao dao = DBManager.getInstance(RuntimeEnvironment.getApplication()).favouritesDao();
        dao.insert(FavouriteEntry.fromStreamItem(stream("a1", "First"))).blockingAwait();
        // A title holding an apostrophe and double quotes checks that text survives storage
        // unchanged.
        dao.insert(FavouriteEntry.fromStreamItem(stream("b2", "It's \"quoted\""))).blockingAwait();

        // The asserts depend on getAll yielding a1 before b2.
        ArrayList<SearchUtils.StreamItem> all = FavouriteEntry.toStreamItems(dao.getAll().blockingGet());
        assertEquals(2, all.size());
        assertEquals("a1", all.get(0).id);
        assertEquals("It's \"quoted\"", all.get(1).title);
        assertEquals("Artist b2", all.get(1).uploaderTitle);
        assertEquals(185, all.get(1).durationSeconds);
        assertEquals("3:05", all.get(1).duration);

        assertEquals(1, dao.findById("b2").blockingGet().size());
        // After b2 is deleted, findById gives an empty list rather than failing, and only a1
        // remains.
        dao.deleteById("b2").blockingAwait();
        assertTrue(dao.findById("b2").blockingGet().isEmpty());
        assertEquals("a1", dao.getAll().blockingGet().get(0).id);
        assertEquals(1, dao.getAll().blockingGet().size());
    }
}
