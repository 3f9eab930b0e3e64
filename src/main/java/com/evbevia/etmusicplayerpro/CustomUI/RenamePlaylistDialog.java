package com.evbevia.etmusicplayerpro.CustomUI;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;

import com.afollestad.materialdialogs.f;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.KeyValue;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

public class RenamePlaylistDialog extends androidx.fragment.app.c {
    public static RenamePlaylistDialog forPlaylist(long id) {
        final RenamePlaylistDialog dialog = new RenamePlaylistDialog();
        final Bundle args = new Bundle();

        args.putLong("playlistId", id);
        dialog.g(args);

        return dialog;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        return new f.a_2(o()).c(a(R.string.rename)).d(a(R.string.confirm_cancel)).a(a(R.string.rename_playlist)).a(a(R.string.enter_new_name), "", false, new f.d() {
            @Override
            public void a(f dialog, CharSequence input) {
                // The id comes from the arguments bundle so it survives recreation of the
                // fragment.
                final long id = j().getLong("playlistId");
                final ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, input.toString());
                m()
                        .getContentResolver()
                        .update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_id=" + id, null);
                // The old entry is evicted before the renamed one is stored under the same id key.
                BitmapLoader.evict(m(), String.valueOf(id));
                KeyValue mKeyValue = new KeyValue(String.valueOf(id), input.toString());
                BitmapLoader.put(m(), mKeyValue);
                PlayerState.getInstance().playlistsChanged = true;
            }
        }).b();
    }
}
