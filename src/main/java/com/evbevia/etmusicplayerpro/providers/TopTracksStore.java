/*
 * Counts plays per song id in a one-table SQLite database reached through a single process-wide
 * instance. bumpSongCount creates a song's row on its first play, then increments the count and
 * stamps the time. removeItem drops the row, and getTopTrackIds reads ids back most played first.
 * Every public method after getInstance is synchronized on that one instance, so a bump and a read
 * never interleave.
 */
package com.evbevia.etmusicplayerpro.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * How often each song was played; backs the top tracks list.
 */
public class TopTracksStore extends SQLiteOpenHelper {
    private static TopTracksStore instance;

    private TopTracksStore(Context context) {
        super(context, "top_tracks.db", null, 1);
    }

    public static synchronized TopTracksStore getInstance(Context context) {
        // Keeps the application context rather than the caller's, since the instance lives as long
        // as the process.
        if (instance == null) instance = new TopTracksStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE song_play_count (song_id INTEGER PRIMARY KEY, play_count INTEGER NOT NULL, last_played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void bumpSongCount(long songId) {
        SQLiteDatabase db = getWritableDatabase();
        // The primary key turns this insert into a no-op for a known id, so only a new song gets a
        // zero row; the update below then makes a first play 1 and a third play 3.
        db.execSQL("INSERT OR IGNORE INTO song_play_count VALUES (?, 0, 0)", new Object[]{songId});
        db.execSQL("UPDATE song_play_count SET play_count = play_count + 1, last_played = ? WHERE song_id = ?",
                new Object[]{System.currentTimeMillis(), songId});
    }

    public synchronized void removeItem(long songId) {
        getWritableDatabase().delete("song_play_count", "song_id = ?", new String[]{String.valueOf(songId)});
    }

    public synchronized long[] getTopTrackIds(int limit) {
        Cursor cursor = getReadableDatabase().query("song_play_count", new String[]{"song_id"}, null, null, null, null,
                "play_count DESC, last_played DESC", String.valueOf(limit));
        try {
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) ids[i] = cursor.getLong(0);
            return ids;
        } finally {
            cursor.close();
        }
    }
}
