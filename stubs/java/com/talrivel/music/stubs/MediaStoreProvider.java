// Stand-in for the device's media store (content authority "media"): the external audio and
// video tables over an in-memory SQLite database, with the columns MediaStoreUtils and the
// download manager use. Like the device's, it fills title_key, date_added and is_music when an
// insert leaves them out, and deleting a row deletes its file. The start and the tests register
// it (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).
package com.talrivel.music.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        matcher.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO);
        matcher.addURI(MediaStore.AUTHORITY, "external/audio/media/#", AUDIO_ID);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO_ID);
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                        + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                        + " album_id INTEGER, duration INTEGER, track INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                        + " title TEXT, artist TEXT, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = matcher.match(uri);
        return helper.getReadableDatabase().query(table(match), projection, where(match, selection),
                args(match, uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (match == AUDIO) {
            putTitleKey(row);
            if (!row.containsKey(MediaStore.Audio.AudioColumns.IS_MUSIC)) {
                row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
            }
        }
        // No change is notified here; the device's media store tells content observers of each
        // insert, update and delete.
        long id = helper.getWritableDatabase().insert(table(match), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == AUDIO || match == AUDIO_ID) {
            putTitleKey(row);
        }
        return helper.getWritableDatabase().update(table(match), row, where(match, selection),
                args(match, uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        String where = where(match, selection);
        String[] args = args(match, uri, selectionArgs);
        try (Cursor files = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (files.moveToNext()) {
                if (files.getString(0) != null) {
                    new File(files.getString(0)).delete();
                }
            }
        }
        return helper.getWritableDatabase().delete(table(match), where, args);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
                return "vnd.android.cursor.item/audio";
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            case VIDEO_ID:
                return "vnd.android.cursor.item/video";
            default:
                return null;
        }
    }

    private static String table(int match) {
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            default:
                throw new IllegalArgumentException("Unknown media URI");
        }
    }

    /** An item URI adds "_id = ?" to the selection; its id goes into the arguments. */
    private static String where(int match, String selection) {
        if (match != AUDIO_ID && match != VIDEO_ID) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (match != AUDIO_ID && match != VIDEO_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = uri.getLastPathSegment();
        return args;
    }

    private static void putTitleKey(ContentValues row) {
        String title = row.getAsString(MediaStore.MediaColumns.TITLE);
        if (title != null && !row.containsKey(MediaStore.Audio.AudioColumns.TITLE_KEY)) {
            // Plain lower case here. The device's media store builds title_key with
            // MediaStore.Audio.keyFor, which also drops leading articles and punctuation, so
            // sorting by title_key can differ.
            row.put(MediaStore.Audio.AudioColumns.TITLE_KEY, title.toLowerCase());
        }
    }
}
