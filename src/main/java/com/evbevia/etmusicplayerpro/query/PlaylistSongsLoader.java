package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.SongInfo;

import java.util.ArrayList;

public class PlaylistSongsLoader {
    /**
     * In play order, which Members.moveItem changes; the id is the song's, not the member row's.
     */
    public static ArrayList<SongInfo> getSongsInPlaylist(Context context, long playlistId) {
        return SongLoader2.readSongs(context, SongLoader2.query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER), null);
    }
}
