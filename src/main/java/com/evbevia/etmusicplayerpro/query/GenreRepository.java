/*
 * Lists media store genres as MediaEntry objects. Each genre gets its id, its name, or "no-genre"
 * when the name is empty, and a position set to the row count of a second query over that genre's
 * members. A genre already in the list, by MediaEntry equality, is not added twice. A
 * RuntimeException anywhere in the scan stops it, and the genres gathered up to that point are
 * returned.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.MediaEntry;

import java.util.ArrayList;
import java.util.List;

public class GenreRepository {

    public static List<MediaEntry> getGenres(Context context) {

        String[] projection = {MediaStore.Audio.GenresColumns.NAME, MediaStore.Audio.Genres._ID};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);
        ArrayList<MediaEntry> genreList = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaEntry genre = new MediaEntry();
                    genre.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME)));
                    // An empty name is replaced, so every listed genre has a visible title.
                    if (genre.getTitle().equalsIgnoreCase("")) {
                        genre.setTitle("no-genre");
                    }
                    Cursor songcursor = null;
                    // The id column is read as text and parsed to a long. This value serves both
                    // for the member URI and as the entry's id.
                    long genreId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID)));
                    Uri gUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                    genre.setId(genreId);
                    // One extra query runs per genre, and only its row count is used. When that
                    // query returns null, the position is left unset.
                    songcursor = context.getContentResolver().query(gUri, new
                            String[]{MediaStore.Audio.Genres.Members.DISPLAY_NAME}, null, null, null);

                    if (songcursor != null) {
                        genre.setPosition(songcursor.getCount());
                        songcursor.close();
                    }
                    // contains relies on MediaEntry's equals, so what counts as a duplicate
                    // depends on that class.
                    if (!genreList.contains(genre)) {
                        genreList.add(genre);
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }catch(RuntimeException ex){
            // The trace is printed and execution falls through to return whatever was collected
            // before the failure.
            ex.printStackTrace();
        }


        return genreList;
    }
}
