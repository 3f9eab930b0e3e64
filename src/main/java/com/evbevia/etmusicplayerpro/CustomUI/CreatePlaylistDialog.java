/*
 * Asks for a playlist name, creates the playlist through MusicPlayer and, if the fragment
 * arguments hold song ids, fills it with them. forSong, createEmpty and forSongIds all store an id
 * array under "songs", which is empty when there is no song. After a successful creation the id
 * and name are recorded in BitmapLoader. Then either a PlaylistFragment target reloads directly,
 * or two PlayerState flags are left for other code to read.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.KeyValue;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.fragments.PlaylistFragment;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

public class CreatePlaylistDialog extends androidx.fragment.app.DialogFragment {
    public static CreatePlaylistDialog forSong(SongInfo song) {
        long[] ids;

        if (song == null) {
            // A null song yields an empty array, which the input callback treats as create-only:
            // it shows a confirmation toast and adds no songs.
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
        dialog.setArguments(args);

        return dialog;
    }

    public static CreatePlaylistDialog createEmpty() {
        return forSong(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The false argument stops the dialog from accepting an empty name.
        return new MaterialDialog.Builder(getActivity()).positiveText(getString(R.string.create)).negativeText(getString(R.string.confirm_cancel)).title(getString(R.string.create_new_playlist)).input(getString(R.string.enter_playlist_name), "", false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                final long[] songs = getArguments().getLongArray("songs");
                final long playlistId = MusicPlayer.createPlaylist(getActivity(), input.toString());


                // A result of -1 from createPlaylist counts as failure, and in that case only the
                // error toast is shown.
                if (playlistId != -1) {
                    BitmapLoader.addPlaylist(getActivity(), new KeyValue(String.valueOf(playlistId), input.toString()));

                    if (songs != null && songs.length != 0) {
                        MusicPlayer.addSongsToPlaylist(getActivity(), songs, playlistId);
                    } else {
                        Toast.makeText(getActivity(), getContext().getString(R.string.created_playlist), Toast.LENGTH_SHORT).show();
                    }

                    // With a PlaylistFragment as target the list reloads at once; otherwise both
                    // PlayerState flags are set instead, leaving the refresh to code that reads
                    // them.
                    if(getTargetFragment() instanceof PlaylistFragment) {
                        ((PlaylistFragment) getTargetFragment()).reloadPlaylists();
                    }else {
                        PlayerState.getInstance().playlistsChanged = true;
                        PlayerState.getInstance().playlistCreated = true;
                    }


                } else {
                    Toast.makeText(getActivity(), getContext().getString(R.string.cannot_create_playlist), Toast.LENGTH_SHORT).show();
                }
            }
        }).build();
    }
}
