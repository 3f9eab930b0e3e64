package com.evbevia.etmusicplayerpro.CustomUI;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.afollestad.materialdialogs.f;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.KeyValue;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.fragments.PlaylistFragment;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

public class CreatePlaylistDialog extends androidx.fragment.app.c {
    public static CreatePlaylistDialog forSong(SongInfo song) {
        long[] ids;

        // A null song gives an empty id array, which creates the playlist without adding any
        // songs.
        if (song == null) {
            ids = new long[] {};
        } else {
            ids = new long[] { song.getId() };
        }

        return forSongIds(ids);
    }

    public static CreatePlaylistDialog forSongIds(long[] songIds) {
        final CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        final Bundle args = new Bundle();

        args.putLongArray("songs", songIds);
        dialog.g(args);

        return dialog;
    }

    public static CreatePlaylistDialog createEmpty() {
        return forSong(null);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        return new f.a_2(o()).c(a(R.string.create)).d(a(R.string.confirm_cancel)).a(a(R.string.create_new_playlist)).a(a(R.string.enter_playlist_name), "", false, new f.d() {
            @Override
            public void a(f dialog, CharSequence input) {
                // May be null or empty when the dialog came from createEmpty.
                final long[] songs = j().getLongArray("songs");
                final long playlistId = MusicPlayer.createPlaylist(o(), input.toString());


                // createPlaylist returns -1 on failure; in that case nothing is stored and only an
                // error toast is shown.
                if (playlistId != -1) {
                    KeyValue mKeyValue = new KeyValue(String.valueOf(playlistId), input.toString());
                    // Stores the id-to-name pair so BitmapLoader can look the playlist up under
                    // its id string.
                    BitmapLoader.put(o(), mKeyValue);

                    // The confirmation toast only shows when no songs were added.
                    if (songs != null && songs.length != 0) {
                        MusicPlayer.addSongsToPlaylist(o(), songs, playlistId);
                    } else {
                        Toast.makeText(o(), m().getString(R.string.created_playlist), Toast.LENGTH_SHORT).show();
                    }

                    // When a PlaylistFragment is the target it reloads at once; otherwise the
                    // flags make the lists reload later.
                    if(w() instanceof PlaylistFragment) {
                        ((PlaylistFragment) w()).reloadPlaylists();
                    }else {
                        PlayerState.getInstance().playlistsChanged = true;
                        PlayerState.getInstance().playlistCreated = true;
                    }


                } else {
                    Toast.makeText(o(), m().getString(R.string.cannot_create_playlist), Toast.LENGTH_SHORT).show();
                }
            }
        }).b();
    }
}
