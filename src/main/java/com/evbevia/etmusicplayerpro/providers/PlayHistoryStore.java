/*
 * One process-wide helper over a single table of song id and play time. Adding a song drops its
 * earlier row, inserts a fresh one and trims the table, so each song appears at most once.
 */
package com.evbevia.etmusicplayerpro.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The songs played last, newest first; backs the recently played list.
 */
public class PlayHistoryStore extends SQLiteOpenHelper {
    /**
     * Upper bound on the rows kept after each addSongId; getRecentIds can ask for fewer.
     */
    private static final int MAX_ITEMS = 100;
    private static PlayHistoryStore instance;

    private PlayHistoryStore(Context context) {
        super(context, "play_history.db", null, 1);
    }

    public static synchronized PlayHistoryStore getInstance(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        if (instance == null) instance = new PlayHistoryStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recent_history (song_id INTEGER NOT NULL, time_played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addSongId(long songId) {
        SQLiteDatabase db = getWritableDatabase();
        // Removing first keeps one row per song, so playing it again moves it to the top instead
        // of adding a duplicate.
        removeItem(songId);
        ContentValues values = new ContentValues();
        values.put("song_id", songId);
        values.put("time_played", System.currentTimeMillis());
        db.insert("recent_history", null, values);
        // Keeps the 100 newest rows by time_played and deletes the rest; for example, the 101st
        // distinct song drops the oldest one.
        db.execSQL("DELETE FROM recent_history WHERE rowid NOT IN (SELECT rowid FROM recent_history ORDER BY time_played DESC LIMIT ?)",
                new Object[]{MAX_ITEMS});
    }

    public synchronized void removeItem(long songId) {
        getWritableDatabase().delete("recent_history", "song_id = ?", new String[]{String.valueOf(songId)});
    }

    public synchronized long[] getRecentIds(int limit) {
        Cursor cursor = getReadableDatabase().query("recent_history", new String[]{"song_id"}, null, null, null, null,
                "time_played DESC", String.valueOf(limit));
        try {
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) ids[i] = cursor.getLong(0);
            return ids;
        } finally {
            cursor.close();
        }
    }
}
