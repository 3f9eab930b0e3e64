/*
 * Lists playlists from the media store, optionally preceded by one entry per smart playlist type
 * built from that type's id and title resource, and deletes stored playlists by id.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.Playlist;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistRepository {
    /**
     * With smart playlists, last added, recently played and top tracks come first, in that order
     * (the rows 0 to 2 of the playlist list), then the stored playlists by name.
     */
    public static List<Playlist> getPlaylists(Context context, boolean withSmartPlaylists) {
        List<Playlist> playlists = new ArrayList<>();
        if (withSmartPlaylists) {
            // The enum's declaration order fixes the order of these leading entries.
            for (AppUtils.SmartPlaylistType type : AppUtils.SmartPlaylistType.values()) {
                playlists.add(new Playlist(type.playlistId, context.getString(type.titleRes)));
            }
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        // A null cursor leaves only the smart entries, or an empty list without them.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Rows with a null name are skipped rather than listed untitled.
                    if (cursor.getString(1) != null) playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        }
        return playlists;
    }

    public static void deletePlaylist(Context context, long playlistId) {
        // Removes the playlist row with this id; an unknown id matches no row.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, BaseColumns._ID + "=?",
                new String[]{String.valueOf(playlistId)});
    }
}
