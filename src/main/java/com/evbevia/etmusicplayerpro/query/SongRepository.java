/*
 * Loads an artist's songs by matching the media store's artist id, sorted by the artist-song order
 * from the app settings; songs in hidden folders are left out.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import java.util.ArrayList;

public class SongRepository {
    public static ArrayList<SongInfo> getSongsForArtist(Context context, long artistId) {
        return SongLoader2.readSongs(context, SongLoader2.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{String.valueOf(artistId)},
                AppSettings.getInstance(context).getArtistSongSortOrder()), null);
    }
}
