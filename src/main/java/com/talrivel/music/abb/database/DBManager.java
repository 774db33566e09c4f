/*
 * SQLite helper with a single table at schema version 1. The inner DAO returns lazy RxJava types,
 * so no database work happens until a caller subscribes, and it then runs on the subscribing
 * thread. Both reads go through one query helper that returns rows in insertion order.
 */
package com.talrivel.music.abb.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The app's database: the favourites table, read and written through favouritesDao().
 */
public class DBManager extends SQLiteOpenHelper {
    private static DBManager instance;
    /**
     * Kept to tell whether the cached instance was built for the same application context.
     */
    private final Context context;
    private final FavouritesDao favouritesDao = new FavouritesDao();

    private DBManager(Context context) {
        // Database file "app.db" at schema version 1; raising the version makes SQLiteOpenHelper
        // call onUpgrade.
        super(context, "app.db", null, 1);
        this.context = context;
    }

    /**
     * One helper per application.
     */
    public static synchronized DBManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context builds a new helper; otherwise the cached one is reused.
        if (instance == null || instance.context != application) {
            instance = new DBManager(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so there is one row per id; insert's CONFLICT_REPLACE depends on
        // that.
        db.execSQL("CREATE TABLE favourites (id TEXT PRIMARY KEY, title TEXT, thumbnail_url TEXT, "
                + "duration_seconds INTEGER, duration TEXT, uploader_title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public FavouritesDao favouritesDao() {
        return favouritesDao;
    }

    public class FavouritesDao {
        public Single<List<FavouriteEntry>> getAll() {
            // A null selection and null args read every row.
            return Single.fromCallable(() -> query(null, null));
        }

        public Single<List<FavouriteEntry>> findById(String id) {
            return Single.fromCallable(() -> query("id = ?", new String[]{id}));
        }

        public Completable insert(FavouriteEntry entry) {
            return Completable.fromAction(() -> {
                ContentValues values = new ContentValues();
                values.put("id", entry.id);
                values.put("title", entry.title);
                values.put("thumbnail_url", entry.thumbnailUrl);
                values.put("duration_seconds", entry.durationSeconds);
                values.put("duration", entry.duration);
                values.put("uploader_title", entry.uploaderTitle);
                // REPLACE deletes the old row with the same id and inserts a new one, so a
                // re-added favourite gets a new rowid and moves to the end of the list order.
                getWritableDatabase().insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            });
        }

        public Completable deleteById(String id) {
            // Deleting an id that is not stored removes nothing and still completes.
            return Completable.fromAction(() -> getWritableDatabase().delete("favourites", "id = ?", new String[]{id}));
        }

        private List<FavouriteEntry> query(String selection, String[] args) {
            List<FavouriteEntry> entries = new ArrayList<>();
            // Ordered by rowid, which is insertion order. Try-with-resources closes the cursor
            // even if reading throws. The column indexes below follow this projection's order.
            try (Cursor cursor = getReadableDatabase().query("favourites", new String[]{"id", "title",
                    "thumbnail_url", "duration_seconds", "duration", "uploader_title"}, selection, args, null, null, "rowid")) {
                while (cursor.moveToNext()) {
                    FavouriteEntry entry = new FavouriteEntry();
                    entry.id = cursor.getString(0);
                    entry.title = cursor.getString(1);
                    entry.thumbnailUrl = cursor.getString(2);
                    entry.durationSeconds = cursor.getLong(3);
                    entry.duration = cursor.getString(4);
                    entry.uploaderTitle = cursor.getString(5);
                    entries.add(entry);
                }
            }
            return entries;
        }
    }
}
