/*
 * Turns Android MediaStore queries into SearchUtils.StreamItem lists for local audio and video,
 * and renames or deletes audio rows by id. The query helpers always require a non-empty title, and
 * also is_music=1 for audio. Any caller filter is appended after those conditions, and the
 * returned cursor's columns are read by position. readSongs and readVideos take over that cursor,
 * walk it once and close it, so callers must not reuse it. getFilteredSongs and getLocalVideos
 * keep only paths containing AppState's root folder name, newest first.
 */
package com.talrivel.music.abb.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.model.StreamType;

import java.io.IOException;
import java.util.ArrayList;

public class MediaStoreUtils {

    /**
     * Reads columns by index, so it depends on querySongsSorted's projection order: 0 _ID, 1
     * TITLE, 2 ARTIST, 7 ALBUM_ID, 8 DATA. A null or empty cursor gives an empty list, and a
     * non-null cursor is closed either way.
     */
    public static ArrayList<SearchUtils.StreamItem> readSongs(Context context, Cursor cursor) {
        ArrayList<SearchUtils.StreamItem> contacts = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long songId = cursor.getLong(0);
                String songTitle = cursor.getString(1);
                String songArtist = cursor.getString(2);
                long albumId = cursor.getLong(7);

                String path = cursor.getString(8);
                SearchUtils.StreamItem item =  new SearchUtils.StreamItem();
                item.setStreamType(StreamType.FILE);
                item.setTitle(songTitle);
                // The file path goes into uploaderUrl and the MediaStore row id into mediaId,
                // which is the id updateSongTitle and deleteSong expect.
                item.setThumbnailUrl(ArtworkUtils.getAlbumArtUrl(context, albumId));
                item.setUploaderUrl(path);
                item.setUploaderTitle(songArtist);
                item.setMediaId(songId);
                // ContentResolver.loadThumbnail exists only from API 29, so older devices get just
                // the album-art URL. A failed load is logged, and the item is still added without
                // a bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                        Bitmap bitmap = context.getContentResolver().loadThumbnail(uri, new Size(512, 512), null);
                        item.setThumbnail(bitmap);
                        Log.d("SongUtils", "got thumbnail via content resolver");
                    } catch (IOException e) {
                        Log.d("SongUtils", "error occurred while fetching thumbnail");
                        e.printStackTrace();
                    }
                }

                contacts.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Depends on queryVideos' projection: index 0 is _ID, 1 is TITLE and 3 is DATA. The file path
     * doubles as thumbnailUrl, and the uploader title is left empty.
     */
    public static ArrayList<SearchUtils.StreamItem> readVideos(Context context, Cursor cursor) {
        ArrayList<SearchUtils.StreamItem> contacts = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long songId = cursor.getLong(0);
                String songTitle = cursor.getString(1);
                long albumId = cursor.getLong(2);
                String path = cursor.getString(3);
                SearchUtils.StreamItem item =  new SearchUtils.StreamItem();
                item.setStreamType(StreamType.VIDEO_STREAM);
                item.setTitle(songTitle);
                item.setThumbnailUrl(path);
                item.setUploaderUrl(path);
                item.setUploaderTitle("");
                item.setMediaId(songId);

                contacts.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return contacts;
    }
    public static ArrayList<SearchUtils.StreamItem> getLocalVideos(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The root folder name is wrapped in % wildcards, so any path containing it anywhere
        // matches. For example, with a root of "Clips", "/sdcard/Clips/a.mp4" matches.
        Cursor songCursor = queryVideos(activity, "_data LIKE '%" + AppState.getInstance().rootFolderName +"%'", null, "date_added DESC");
        return readVideos(activity, songCursor);
    }

    /**
     * Prefixes the title check to the caller's filter. For example, "_data LIKE '%M%'" becomes
     * "title != '' AND _data LIKE '%M%'", and a null or empty selection becomes just "title !=
     * ''".
     */
    private static Cursor queryVideos(Context context, String selection, String[] selectionValues, String sortOrder) {
        if (!TextUtils.isEmpty(selection)) {
            selection = "title != '' AND " + selection;
        } else {
            selection = "title != ''";
        }

        // Queries the external video table, and the order of this projection fixes the indexes
        // that readVideos reads.
        return context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Video.Media.DATA,

                },
                selection,
                selectionValues, sortOrder
        );
    }
    /**
     * Applies no path filter beyond the music-with-title rule, sorted by TITLE_KEY through
     * querySongs.
     */
    public static ArrayList<SearchUtils.StreamItem> getLocalSongs(Context context) {
        Cursor songCursor = querySongs(context, null, null);
        return readSongs(context, songCursor);
    }
    public static ArrayList<SearchUtils.StreamItem> getFilteredSongs(Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        Cursor songCursor = querySongsSorted(activity, "_data LIKE '%" + AppState.getInstance().rootFolderName +"%'", null, "date_added DESC");
        return readSongs(activity, songCursor);
    }

    /**
     * Uses TITLE_KEY as the default sort order; selectionValues fill any ? placeholders in the
     * caller's selection.
     */
    public static Cursor querySongs(Context context, String selection, String[] selectionValues) {
        return querySongsSorted(context, selection, selectionValues, MediaStore.Audio.Media.TITLE_KEY);
    }
    /**
     * Same prefixing as queryVideos, but with is_music=1 added, so non-music audio rows never
     * reach readSongs.
     */
    private static Cursor querySongsSorted(Context context, String selection, String[] selectionValues, String sortOrder) {
        if (!TextUtils.isEmpty(selection)) {
            selection = "is_music=1 AND title != '' AND " + selection;
        } else {
            selection = "is_music=1 AND title != ''";
        }

        // Reordering or inserting columns here shifts the positional indexes used in readSongs.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA,
                },
                selection,
                selectionValues, sortOrder
        );
    }
    /**
     * Sets TITLE on the external audio row whose _ID equals id, passed as a bound ? argument. If
     * no row has that id, nothing changes, and the returned row count is not checked.
     */
    public static void updateSongTitle(Context context, String name, long id) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        String selection = MediaStore.Audio.Media._ID + " =? ";
        String[] selectionArgs = {Long.toString(id)};

        values.put(MediaStore.Audio.Media.TITLE, name);

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        resolver.update(uri, values, selection, selectionArgs);
    }

    /**
     * Removes the external audio row with that _ID; the numeric id is concatenated straight into
     * the selection string.
     */
    public static void deleteSong(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();

        String selection = MediaStore.Audio.Media._ID + " = "+ id;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        resolver.delete(uri,selection,null);

    }
}
