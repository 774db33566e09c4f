/*
 * Builds album-art URIs for local songs from album ids alone.
 */
package com.talrivel.music.abb.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

/**
 * Album art of local songs.
 */
public class ArtworkUtils {

    /**
     * The media store's album-art content URI for this album, as a string.
     */
    public static String getAlbumArtUrl(Context context, long albumId) {
        // albumId 12 gives the albumart URI with /12 appended; nothing checks that art exists for
        // it.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
    }
}
