/*
 * Copies the six shared fields between a search hit and a stored favourite in both directions:
 * fromStreamItem turns a hit into a row to store, and toStreamItems turns stored rows back into
 * hits. Any StreamItem fields beyond these six come back at their defaults.
 */
package com.talrivel.music.abb.database;

import com.talrivel.music.abb.util.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the favourites table: the fields of a search result that the lists show.
 */
public class FavouriteEntry {
    public String id;
    public String title;
    public String thumbnailUrl;
    public long durationSeconds;
    public String duration;
    public String uploaderTitle;

    public static FavouriteEntry fromStreamItem(SearchUtils.StreamItem item) {
        FavouriteEntry entry = new FavouriteEntry();
        entry.id = item.id;
        entry.title = item.title;
        entry.thumbnailUrl = item.thumbnailUrl;
        entry.durationSeconds = item.durationSeconds;
        entry.duration = item.duration;
        entry.uploaderTitle = item.uploaderTitle;
        return entry;
    }

    public static ArrayList<SearchUtils.StreamItem> toStreamItems(List<FavouriteEntry> entries) {
        // Keeps the order of entries, so the query's rowid order carries through to the hits; an
        // empty list gives an empty result.
        ArrayList<SearchUtils.StreamItem> items = new ArrayList<>();
        for (FavouriteEntry entry : entries) {
            SearchUtils.StreamItem item = new SearchUtils.StreamItem();
            item.id = entry.id;
            item.title = entry.title;
            item.thumbnailUrl = entry.thumbnailUrl;
            item.durationSeconds = entry.durationSeconds;
            item.duration = entry.duration;
            item.uploaderTitle = entry.uploaderTitle;
            items.add(item);
        }
        return items;
    }
}
