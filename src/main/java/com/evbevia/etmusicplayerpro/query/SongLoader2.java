package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.CheckableItem;
import com.evbevia.etmusicplayerpro.model.CountedItem;
import com.evbevia.etmusicplayerpro.model.CountedRecord;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SongLoader2 {

    /**
     * Songs of the library minus the hidden folders. The hidden songs are counted per album and
     * per artist into PlayerState.sessionItems and sessionSongs, which AlbumLoader and ArtistQuery
     * subtract.
     */
    public static ArrayList<SongInfo> getAllSongs(Context context) {
        ArrayList<SongInfo> hiddenSongs = new ArrayList<>();
        ArrayList<SongInfo> songs = readSongs(context, query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                null, null, AppSettings.getInstance(context).getSongSortOrder()), hiddenSongs);
        LinkedHashMap<Long, CountedItem> albums = new LinkedHashMap<>();
        LinkedHashMap<Long, CountedRecord> artists = new LinkedHashMap<>();
        for (SongInfo song : hiddenSongs) {
            if (albums.containsKey(song.getAlbumId())) albums.get(song.getAlbumId()).increment();
            else albums.put(song.getAlbumId(), new CountedItem(song.getAlbumId(), 1));
            if (artists.containsKey(song.getArtistId())) artists.get(song.getArtistId()).increment();
            else artists.put(song.getArtistId(), new CountedRecord(song.getArtistId(), 1));
        }
        PlayerState.getInstance().sessionItems = new ArrayList<>(albums.values());
        PlayerState.getInstance().sessionSongs = new ArrayList<>(artists.values());
        return songs;
    }

    /**
     * Titles that start with the term come first, then titles holding it later on.
     */
    public static List<SongInfo> searchSongs(Context context, String searchString, int limit) {
        String sortOrder = AppSettings.getInstance(context).getSongSortOrder();
        ArrayList<SongInfo> results = readSongs(context, query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                MediaStore.Audio.Media.TITLE + " LIKE ?", new String[]{searchString + "%"}, sortOrder), null);
        if (results.size() < limit) {
            results.addAll(readSongs(context, query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                    MediaStore.Audio.Media.TITLE + " LIKE ? AND " + MediaStore.Audio.Media.TITLE + " NOT LIKE ?",
                    new String[]{"%_" + searchString + "%", searchString + "%"}, sortOrder), null));
        }
        return results.size() > limit ? results.subList(0, limit) : results;
    }

    /**
     * The songs for the given ids, in their order; an id given twice gives the song twice, unknown
     * ids are left out.
     */
    public static ArrayList<SongInfo> getSongs(Context context, long[] ids) {
        ArrayList<SongInfo> songs = new ArrayList<>();
        if (ids == null) return songs;
        HashMap<Long, SongInfo> found = new HashMap<>();
        for (int start = 0; start < ids.length; start += 500) {
            String[] args = new String[Math.min(500, ids.length - start)];
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(ids[start + i]);
                marks.append(i == 0 ? "?" : ",?");
            }
            for (SongInfo song : readSongs(context, query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                    BaseColumns._ID + " IN (" + marks + ")", args, null), null)) {
                found.put(song.getId(), song);
            }
        }
        for (long id : ids) {
            if (found.containsKey(id)) songs.add(found.get(id));
        }
        return songs;
    }

    /**
     * Music rows with a title; idColumn is the song id column of the uri (_id, or audio_id for
     * playlist and genre members).
     */
    static Cursor query(Context context, Uri uri, String idColumn, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, new String[]{idColumn, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''"
                        + (selection == null ? "" : " AND " + selection), selectionArgs, sortOrder);
    }

    /**
     * Reads the columns of query (0 id, 1 title, 2 artist, 3 album, 4 duration, 5 track, 6 artist
     * id, 7 album id, 8 file) into songs and closes the cursor. Rows without a file are skipped;
     * songs in hidden folders go to hiddenSongs when it is given.
     */
    static ArrayList<SongInfo> readSongs(Context context, Cursor cursor, List<SongInfo> hiddenSongs) {
        ArrayList<SongInfo> songs = new ArrayList<>();
        if (cursor == null) return songs;
        ArrayList<CheckableItem> hidden = BitmapLoader.getFolders(context);
        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(8);
                if (data == null) continue;
                File file = new File(data);
                SongInfo song = new SongInfo(cursor.getLong(0), cursor.getLong(7), cursor.getLong(6), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5) % 1000,
                        file.getParentFile().getName(), file.getParent(), data);
                if (!BitmapLoader.containsFolder(hidden, file.getParent())) songs.add(song);
                else if (hiddenSongs != null) hiddenSongs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
