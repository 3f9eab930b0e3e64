/*
 * Reads a genre's songs from the media store's genre-members table, whose song id column is
 * audio_id, in that table's default order; songs in hidden folders are dropped, not collected.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.SongInfo;

import java.util.ArrayList;

public class GenreSongLoader {
    public static ArrayList<SongInfo> getSongsForGenre(Context context, long genreId) {
        return SongLoader2.readSongs(context, SongLoader2.query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER), null);
    }
}
