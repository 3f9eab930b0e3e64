// Stand-in for the device's media library: the MediaStore provider (authority "media",
// com.android.providers.media on a device), which Robolectric lacks. A ContentProvider over an
// in-memory SQLite database serving content://media/<volume>/audio/... : media, albums, artists
// (and their albums), genres and their members, playlists and their members (with
// Playlists.Members.moveItem), albumart. Albums, artists and genres are views over the audio rows.
// Not in the app manifest; tests and the start register it (testutil.MediaStoreSeed).
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each call first routes the URI to a view to read, a table to write and an id column, and binds
 * the URI's id as the first argument ahead of the caller's selection. Every query first drops
 * audio rows whose recorded file has vanished, and every write notifies observers of the URI.
 * Artist, album and genre names get ids from a shared names table, so equal names share an id, and
 * triggers remove playlist entries when their song or playlist is deleted. The database is unnamed
 * and in memory, so all rows are lost when the provider is recreated, unlike the device's
 * persistent store.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, title TEXT, artist TEXT, album TEXT, genre TEXT,"
            + " composer TEXT, mime_type TEXT, artist_id INTEGER, album_id INTEGER, genre_id INTEGER, duration INTEGER, track INTEGER,"
            + " year INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1";
    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")",
            "CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE VIEW audio_v AS SELECT *, lower(title) AS title_key, lower(artist) AS artist_key, lower(album) AS album_key FROM audio",
            "CREATE VIEW album_v AS SELECT album_id AS _id, album, lower(album) AS album_key, artist, artist_id, count(*) AS numsongs,"
                    + " min(year) AS minyear, max(year) AS maxyear FROM audio WHERE is_music = 1 GROUP BY album_id",
            "CREATE VIEW artist_album_v AS SELECT v.*, m.artist_id AS for_artist, count(*) AS numsongs_by_artist FROM audio m"
                    + " JOIN album_v v ON v._id = m.album_id WHERE m.is_music = 1 GROUP BY m.artist_id, m.album_id",
            "CREATE VIEW artist_v AS SELECT artist_id AS _id, artist, lower(artist) AS artist_key, count(DISTINCT album_id) AS number_of_albums,"
                    + " count(*) AS number_of_tracks FROM audio WHERE is_music = 1 GROUP BY artist_id",
            "CREATE VIEW genre_v AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id",
            "CREATE VIEW genre_members_v AS SELECT *, _id AS audio_id FROM audio_v",
            "CREATE VIEW members_v AS SELECT m._id AS _id, audio_id, playlist_id, play_order, title_key, artist_key, album_key, "
                    + AUDIO_COLUMNS.replaceAll(" [A-Z]+( DEFAULT 1)?", "") + " FROM playlist_map m JOIN audio_v a ON a._id = m.audio_id",
            "CREATE TRIGGER audio_del AFTER DELETE ON audio BEGIN DELETE FROM playlist_map WHERE audio_id = old._id; END",
            "CREATE TRIGGER playlist_del AFTER DELETE ON playlists BEGIN DELETE FROM playlist_map WHERE playlist_id = old._id; END",
    };
    private SQLiteOpenHelper helper;
    // Files of audio rows; as on a device (API 30+), a file deleted from storage takes its row with it.
    private final Set<String> files = new HashSet<>();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * {view read, table changed, column the id in the URI binds to (or null)} for
     * content://media/volume/audio/kind[/id[/sub[/id]]].
     */
    private static String[] route(Uri uri) {
        List<String> p = uri.getPathSegments();
        String kind = p.size() > 2 ? p.get(2) : "";
        String sub = p.size() > 4 ? p.get(4) : "";
        String scope = p.size() > 3 ? "_id" : null;
        if (kind.equals("playlists") && sub.equals("members")) return new String[]{"members_v", "playlist_map", "playlist_id"};
        if (kind.equals("genres") && sub.equals("members")) return new String[]{"genre_members_v", "genre_members_v", "genre_id"};
        if (kind.equals("artists") && sub.equals("albums")) return new String[]{"artist_album_v", "artist_album_v", "for_artist"};
        switch (kind) {
            case "media": return new String[]{"audio_v", "audio", scope};
            case "albums": return new String[]{"album_v", "album_v", scope};
            case "artists": return new String[]{"artist_v", "artist_v", scope};
            case "genres": return new String[]{"genre_v", "genre_v", scope};
            case "playlists": return new String[]{"playlists", "playlists", scope};
            case "albumart": return new String[]{"album_art", "album_art", scope == null ? null : "album_id"};
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(String scope, String selection) {
        if (scope == null) return selection;
        return scope + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String scope, String[] selectionArgs) {
        if (scope == null) return selectionArgs;
        ArrayList<String> all = new ArrayList<>();
        all.add(uri.getPathSegments().get(3));
        if (selectionArgs != null) for (String arg : selectionArgs) all.add(arg);
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (files) {
            for (Iterator<String> i = files.iterator(); i.hasNext(); ) {
                String file = i.next();
                if (!new File(file).exists()) {
                    i.remove();
                    helper.getWritableDatabase().delete("audio", "_data = ?", new String[]{file});
                }
            }
        }
        String[] r = route(uri);
        String sql = SQLiteQueryBuilder.buildQueryString(false, r[0], projection, where(r[2], selection), null, null, sortOrder, null);
        Cursor cursor = helper.getWritableDatabase().rawQuery(sql, args(uri, r[2], selectionArgs));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Audio rows get their album, artist and genre ids from the names, and a display name and
     * title from the file when not given.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] r = route(uri);
        ContentValues v = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (r[1].equals("audio")) {
            if (!v.containsKey("_display_name") && v.getAsString("_data") != null) v.put("_display_name", new File(v.getAsString("_data")).getName());
            if (!v.containsKey("title")) v.put("title", v.getAsString("_display_name"));
            v.put("artist_id", key("artist", v.getAsString("artist")));
            v.put("album_id", key("album", v.getAsString("album")));
            if (v.getAsString("genre") != null) v.put("genre_id", key("genre", v.getAsString("genre")));
            if (v.getAsString("_data") != null && new File(v.getAsString("_data")).exists()) synchronized (files) { files.add(v.getAsString("_data")); }
        }
        if ((r[1].equals("audio") || r[1].equals("playlists")) && !v.containsKey("date_added")) v.put("date_added", now);
        if (r[1].equals("playlist_map")) {
            v.put("playlist_id", uri.getPathSegments().get(3));
            if (!v.containsKey("play_order")) v.put("play_order", DatabaseUtils.queryNumEntries(helper.getWritableDatabase(),
                    "playlist_map", "playlist_id = ?", new String[]{uri.getPathSegments().get(3)}));
        }
        long id = helper.getWritableDatabase().insertOrThrow(r[1], null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private long key(String kind, String name) {
        String[] args = {kind, String.valueOf(name)};
        helper.getWritableDatabase().execSQL("INSERT OR IGNORE INTO names (kind, name) VALUES (?, ?)", args);
        return DatabaseUtils.longForQuery(helper.getWritableDatabase(), "SELECT _id FROM names WHERE kind = ? AND name = ?", args);
    }

    /**
     * Members.moveItem sends .../playlists/id/members/from?move=true with play_order = to; both
     * are positions in play order.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] r = route(uri);
        int count;
        if ("true".equals(uri.getQueryParameter("move"))) {
            count = move(uri.getPathSegments().get(3), Integer.parseInt(uri.getPathSegments().get(5)), values.getAsInteger("play_order"));
        } else {
            count = helper.getWritableDatabase().update(r[1], values, where(r[2], selection), args(uri, r[2], selectionArgs));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private int move(String playlistId, int from, int to) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ArrayList<Long> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT _id FROM playlist_map WHERE playlist_id = ? ORDER BY play_order", new String[]{playlistId});
        while (cursor.moveToNext()) rows.add(cursor.getLong(0));
        cursor.close();
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) return 0;
        rows.add(to, rows.remove(from));
        for (int i = 0; i < rows.size(); i++) {
            db.execSQL("UPDATE playlist_map SET play_order = ? WHERE _id = ?", new Object[]{i, rows.get(i)});
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] r = route(uri);
        int count = helper.getWritableDatabase().delete(r[1], where(r[2], selection), args(uri, r[2], selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The file of a song (.../media/id) or of an album's art (.../albumart/id).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        String data = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (data == null) throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode is asked for, whereas the device's MediaStore
        // can also open files for writing.
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // This always returns null here, whereas the device's MediaStore reports a MIME type for
        // its URIs.
        return null;
    }
}
