/*
 * Lists one artist's albums from the media store's per-artist album table as TrackEntry objects
 * ordered by album key. The cursor from queryAlbumsForArtist is read row by row and then closed.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.TrackEntry;

import java.util.ArrayList;

public class AlbumRepository {
    /**
     * Columns 0 to 4 are read in the projection order of queryAlbumsForArtist. The artist id comes
     * from the argument, not the cursor. An id of -1 yields a null cursor and so an empty list.
     */
    public static ArrayList<TrackEntry> getAlbumsForArtist(Context context, long artistId) {
        ArrayList<TrackEntry> songs = new ArrayList<>();
        Cursor cursor = queryAlbumsForArtist(context, artistId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artistName = cursor.getString(2);
                int songCount = cursor.getInt(3);
                int firstYear = cursor.getInt(4);

                songs.add(new TrackEntry(id, title, artistName, artistId, songCount, firstYear));
            } while (cursor.moveToNext());
        }
        if(cursor!=null) {
            cursor.close();
        }
        return songs;
    }

    public static Cursor queryAlbumsForArtist(final Context context, final long artistId) {
        // -1 means no artist: the method returns null and runs no query, and callers must handle
        // that null.
        if (artistId == -1) {
            return null;
        }
        return context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", artistId),
                new String[]{BaseColumns._ID, MediaStore.Audio.Artists.Albums.ALBUM, MediaStore.Audio.Artists.Albums.ARTIST,
                        MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Artists.Albums.FIRST_YEAR
                }, null,
                null,
                "album_key"
        );
    }

}
