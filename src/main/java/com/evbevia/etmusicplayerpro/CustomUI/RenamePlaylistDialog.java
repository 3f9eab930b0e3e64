/*
 * Prompts for a new name and applies it to an existing MediaStore playlist whose id comes from the
 * fragment arguments under "playlistId". The callback updates that row, replaces the BitmapLoader
 * entry for the id with the new name and flags PlayerState that playlists changed.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.KeyValue;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

public class RenamePlaylistDialog extends androidx.fragment.app.DialogFragment {
    public static RenamePlaylistDialog forPlaylist(long id) {
        final RenamePlaylistDialog dialog = new RenamePlaylistDialog();
        final Bundle args = new Bundle();

        args.putLong("playlistId", id);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity()).positiveText(getString(R.string.rename)).negativeText(getString(R.string.confirm_cancel)).title(getString(R.string.rename_playlist)).input(getString(R.string.enter_new_name), "", false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                final long id = getArguments().getLong("playlistId");
                final ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, input.toString());
                // The "_id=" selection with the id limits the update to that single playlist row.
                getContext()
                        .getContentResolver()
                        .update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_id=" + id, null);
                // The entry for this id is removed first, then added again with the new name under
                // the same id string.
                BitmapLoader.removePlaylist(getContext(), String.valueOf(id));
                BitmapLoader.addPlaylist(getContext(), new KeyValue(String.valueOf(id), input.toString()));
                PlayerState.getInstance().playlistsChanged = true;
            }
        }).build();
    }
}
