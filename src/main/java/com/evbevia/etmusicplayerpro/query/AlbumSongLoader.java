/*
 * Loads the songs of one album from the media store, limited to music rows with a non-empty title,
 * in the album-song sort order kept in app settings. getSongsForAlbum walks the cursor from
 * queryAlbumSongs and builds a SongInfo for each row. It skips rows with no file path and rows
 * whose parent folder BitmapLoader.containsFolder reports as present in BitmapLoader.getFolders.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.io.File;
import java.util.ArrayList;

public class AlbumSongLoader {
    private static final long[] EMPTY_IDS = new long[0];

    public static ArrayList<SongInfo> getSongsForAlbum(Context context, long albumId) {
        Cursor cursor = queryAlbumSongs(context, albumId);
        ArrayList<SongInfo> songs = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 7 is the file path. A row without one is skipped entirely, because the
                // folder name and folder path are both derived from it.
                String dat = cursor.getString(7);
                if(dat!=null) {
                    File file = new File(dat);
                    String fpath = file.getParent();
                    // Example: a path of /music/Rock/a.mp3 gives fpath /music/Rock and fname Rock.
                    String fname = file.getParentFile().getName();
                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String artistName = cursor.getString(2);
                    String albumName = cursor.getString(3);
                    int duration = cursor.getInt(4);
                    int trackNumber = cursor.getInt(5);

                    // Removes every thousands part from the stored track number. Example: 2005
                    // becomes 1005, then 5.
                    while (trackNumber >= 1000) {
                        trackNumber -= 1000;
                    }
                    long artistId = cursor.getLong(6);
                    // The folder list is fetched again for every row. A song in a folder on that
                    // list is left out of the result.
                    if(!BitmapLoader.containsFolder(BitmapLoader.getFolders(context),fpath)) {
                        songs.add(new SongInfo(id, albumId, artistId, title, artistName, albumName, duration, trackNumber, fname, fpath, dat));
                    }
                }
            } while (cursor.moveToNext());
        }

        if(cursor!=null) {
            cursor.close();
        }
        return songs;
    }


    /**
     * The album id is joined into the selection as a number, so no selection arguments are passed.
     * The column index comments give the order that getSongsForAlbum reads.
     */
    public static Cursor queryAlbumSongs(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
        Cursor cursor =
                resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                BaseColumns._ID,// 0
                                MediaStore.Audio.Media.TITLE,// 1
                                MediaStore.Audio.Media.ARTIST,// 2
                                MediaStore.Audio.Media.ALBUM,// 3
                                MediaStore.Audio.Media.DURATION,// 4
                                MediaStore.Audio.Media.TRACK,// 5
                                MediaStore.Audio.Media.ARTIST_ID,// 6
                                MediaStore.Audio.Media.DATA// 7

                        }, MediaStore.Audio.Media.IS_MUSIC + "=1"
                                + " AND " + MediaStore.Audio.Media.TITLE + " != ''"
                                + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" +id,
                        null,
                        sortOrder
                );
        return cursor;
    }



}
