/*
 * Process-wide helper over one table of search text and time. Each save trims the text, removes
 * any earlier copy regardless of case, inserts it with the current time and then trims the table.
 */
package com.evbevia.etmusicplayerpro.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The last searches of the search screen, newest kept.
 */
public class SearchHistory extends SQLiteOpenHelper {
    private static final int MAX_ITEMS = 25;
    private static SearchHistory instance;

    private SearchHistory(Context context) {
        super(context, "search_history.db", null, 1);
    }

    public static synchronized SearchHistory getInstance(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        if (instance == null) instance = new SearchHistory(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search_history (search_string TEXT NOT NULL, time_searched INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The search screen saves on every close of its input, so null and blank are passed over.
     */
    public synchronized void addSearchString(String searchString) {
        if (searchString == null || searchString.trim().isEmpty()) return;
        String trimmed = searchString.trim();
        SQLiteDatabase db = getWritableDatabase();
        // COLLATE NOCASE makes "Rock" replace an earlier "rock", so one row per search survives;
        // SQLite's NOCASE folds only ASCII letters.
        db.delete("search_history", "search_string = ? COLLATE NOCASE", new String[]{trimmed});
        ContentValues values = new ContentValues();
        values.put("search_string", trimmed);
        values.put("time_searched", System.currentTimeMillis());
        db.insert("search_history", null, values);
        // Rows beyond the 25 newest by time_searched are deleted, so the 26th distinct search
        // drops the oldest.
        db.execSQL("DELETE FROM search_history WHERE rowid NOT IN (SELECT rowid FROM search_history ORDER BY time_searched DESC LIMIT ?)",
                new Object[]{MAX_ITEMS});
    }
}
