/*
 * Builds a dialog fragment that lists the device's playlists below a "create new" entry and adds a
 * fixed set of song ids to the chosen one. The three factories all funnel into forSongIds, which
 * stores the ids in the fragment arguments under "songs", and onCreateDialog reads them back only
 * when an item is tapped. Picking the first entry hands the same ids to CreatePlaylistDialog. Any
 * other entry flags PlayerState that playlists changed and adds the songs directly through
 * MusicPlayer.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.query.PlaylistRepository;
import com.evbevia.etmusicplayerpro.model.Playlist;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;

import java.util.List;

public class AddToPlaylistDialog extends androidx.fragment.app.DialogFragment {
    public static AddToPlaylistDialog forSong(SongInfo song) {
        final long[] ids = { song.getId() };
        return forSongIds(ids);
    }

    public static AddToPlaylistDialog forSongs(List<SongInfo> songs) {
        // Ids keep the list's order, and an empty list gives an empty array.
        final long[] ids = new long[songs.size()];

        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }

        return forSongIds(ids);
    }

    public static AddToPlaylistDialog forSongIds(long[] songIds) {
        final AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        final Bundle args = new Bundle();

        // The framework restores arguments when the fragment is recreated, so the ids are still
        // there when the item callback runs.
        args.putLongArray("songs", songIds);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        final List<Playlist> playlists = PlaylistRepository.getPlaylists(activity, false);
        // There is one slot more than there are playlists because index 0 is the create entry:
        // with playlists A and B the items are [create, A, B].
        final CharSequence[] selection = new CharSequence[playlists.size() + 1];

        selection[0] = getActivity().getString(R.string.create_new_playlist);

        for (int i = 0; i < playlists.size(); i++) {
            selection[i + 1] = playlists.get(i).getName();
        }

        return new MaterialDialog.Builder(getActivity()).title(getActivity().getString(R.string.add_to_playlist)).titleColor(Color.YELLOW).items(selection).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence name) {
                final long[] songs = getArguments().getLongArray("songs");

                if (which == 0) {
                    CreatePlaylistDialog.forSongIds(songs).show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.create_new_playlist));
                } else {

                    PlayerState.getInstance().playlistsChanged = true;
                    // This undoes the offset of the create entry: tapping index 2 in [create, A,
                    // B] picks playlists.get(1), which is B.
                    final long playlistId = playlists.get(which - 1).getId();
                    MusicPlayer.addSongsToPlaylist(getActivity(), songs, playlistId);

                    dialog.dismiss();
                }
            }
        }).build();
    }
}
