/*
 * Collects static helpers for the player's UI: theme accent colours, SDK checks, duration and
 * string formatting, rating and equalizer launching, sharing and song deletion. Each confirmDelete
 * variant asks for confirmation, then stores its context and ids in the static pendingContext and
 * pendingIds, starts DeleteSongsTask, shows a toast and, where an adapter is given, drops the row
 * from it. The task runs deleteSelectedSongs in the background, which reads those same fields, so
 * they are set before the task starts. The enums give smart playlists fixed ids and titles and
 * translate playback-source codes.
 */
package com.evbevia.etmusicplayerpro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.EqualizerPro.EqualizerActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.adapter.AlbumAdapter;
import com.evbevia.etmusicplayerpro.adapter.ArtistAdapter;
import com.evbevia.etmusicplayerpro.adapter.GenresAdapter;
import com.evbevia.etmusicplayerpro.adapter.SearchResultsAdapter;
import com.evbevia.etmusicplayerpro.adapter.SongAdapter;
import com.evbevia.etmusicplayerpro.adapter.SongQueueAdapter;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.providers.MusicPlayerProvider;
import com.evbevia.etmusicplayerpro.providers.PlayHistoryStore;
import com.evbevia.etmusicplayerpro.providers.TopTracksStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    /**
     * Context and song ids of the deletion in progress; assigned by the confirm handlers and read
     * by showDeletedToast and deleteSelectedSongs. Each new confirmation overwrites both.
     */
    static Context pendingContext;
    static long[] pendingIds;
    /**
     * Maps the stored theme number to its accent colour. Numbers 0 to 7 each have their own
     * colour; any other value keeps the nicepink default set before the switch, so 12 returns
     * nicepink.
     */
    public static int getAccentColor(Context pContext) {

        int themeNumber = AppSettings.getInstance(pContext).getThemeSetting();
        int themeColor = ContextCompat.getColor(pContext, R.color.nicepink);

        switch (themeNumber) {
            case 0:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_0);
                break;
            case 1:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_1);
                break;
            case 2:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_2);
                break;
            case 3:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_3);
                break;
            case 4:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_4);
                break;
            case 5:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_5);
                break;
            case 6:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_6);
                break;
            case 7:
                themeColor = ContextCompat.getColor(pContext, R.color.accent_dark_7);
                break;
            default:
                break;
        }

        return themeColor;
    }

    /**
     * These checks compare the running device's SDK level with the named release, so code guarded
     * by them runs only on that release or later.
     */
    public static boolean isAtLeastLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAtLeastKitKat() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }
    public static boolean isAtLeastJellyBeanMR2() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }
    public static boolean isAtLeastJellyBeanMR1() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Appends the album id as the last path segment of the media store album-art URI, so album 42
     * gives that URI ending in /42.
     */
    public static Uri getAlbumArtUri(long album_id) {
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, album_id);
    }

    /**
     * Treats duration as seconds. For 3725 this gives hours 1, minutes 62 % 60 = 2 and seconds 5,
     * and picks the long format; for 125 it gives 0, 2, 5 and picks the short format. All three
     * values are always passed; the chosen format string decides which appear.
     */
    public static final String formatDuration(final Context context, final long duration) {
        final long hours = duration / 3600;
        final long minutes = duration / 60 % 60;
        final long seconds = duration % 60;
        return String.format(context.getResources().getString(
                hours == 0 ? R.string.durationformatshort : R.string.durationformatlong),
                hours, minutes, seconds);
    }

    /**
     * Same split as formatDuration for an int count of seconds, with each part widened to long, so
     * 59 yields 0, 0, 59 in the short format.
     */
    public static final String formatSeconds(final Context context, final int duration) {
        final long hours = duration / 3600;
        final long minutes = duration / 60 % 60;
        final long seconds = duration % 60;
        return String.format(context.getResources().getString(
                hours == 0 ? R.string.durationformatshort : R.string.durationformatlong),
                hours, minutes, seconds);
    }

    /**
     * Fills the combine_two_strings resource with the two strings as its first and second
     * arguments.
     */
    public static final String combineTwoStrings(final Context context, final String firstString, final String secondString) {
        return String.format(context.getResources().getString(R.string.combine_two_strings), firstString, secondString);
    }

    /**
     * quantity is a plurals resource id and number is used twice: once to pick the plural form and
     * once as the format argument, so 3 selects the form for three and shows 3.
     */
    public static final String getQuantityText(final Context context, final int quantity, final int number) {
        return context.getResources().getQuantityString(quantity, number, number);
    }
    /**
     * Asks the user to rate the app. Confirming sets the force-next setting and opens the app's
     * store page; cancelling closes the dialog and finishes the calling activity with a slide-down
     * transition.
     */
    public static void showRatingDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.rating_tile))
                .content(activity.getString(R.string.content_rating))
                .positiveText(activity.getString(R.string.confirm_ok))
                .negativeText(activity.getString(R.string.confirm_cancel))
                .onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                AppSettings.getInstance(activity).setForceNext(true);


                                // The market scheme needs an installed store app; when no activity
                                // can handle it, the catch below opens the web address of the same
                                // page instead.
                                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

                                // The store page opens in a new task of its own each time and is
                                // dropped from history once the user leaves it.
                                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    activity.startActivity(rateAppIntent);
                                } catch (ActivityNotFoundException e) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                                }

                            }
                        })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        activity.finish();
                        activity.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                    }
                })
                .show();
    }

    /**
     * Deletes every member row of the playlist whose AUDIO_ID equals audioId, so a song listed
     * twice in the playlist loses both entries. A provider that refuses raises
     * UnsupportedOperationException or SecurityException, which is printed and otherwise ignored.
     */
    public static void removeFromPlaylist(final Context context, final long audioId, final long playlistId) {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        final ContentResolver resolver = context.getContentResolver();
        try {
            resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ? ", new String[] {
                    Long.toString(audioId)
            });
        } catch (final UnsupportedOperationException | SecurityException ingored) {
                ingored.printStackTrace();
        }
    }

    /**
     * Unlike the overloads that take an adapter, this one removes no list row; it only deletes the
     * ids and shows the toast.
     */
    public static void confirmDeleteSong(Context context,String itemName,long[] ids){

        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The task takes no arguments and reads these static fields instead, so
                        // they are assigned before execute; showDeletedToast reads them too.
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        // The toast appears as soon as the task is started, before the background
                        // deletion has finished.
                        showDeletedToast();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    public static void confirmDeleteAlbum(Context context,String itemName, long[] ids,AlbumAdapter adapter,int position) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_album))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                        // The adapter row is removed at once on the main thread while the media
                        // store deletion is still running in the background.
                        adapter.removeAlbum(position);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as confirmDeleteAlbum, with the row at position removed from the ArtistAdapter.
     */
    public static void confirmDeleteArtist(Context context,String itemName, long[] ids,ArtistAdapter adapter,int position) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_artist))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                        adapter.removeArtist(position);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as confirmDeleteAlbum, with the row at position removed from the GenresAdapter.
     */
    public static void confirmDeleteGenre(Context context,String itemName, long[] ids,GenresAdapter adapter,int position) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_genres))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                        adapter.removeItem(position);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as confirmDeleteAlbum, with the row at position removed from the SongAdapter.
     */
    public static void confirmDeleteSong(Context context,String itemName, long[] ids,SongAdapter adapter,int position) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                        adapter.removeSong(position);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as confirmDeleteAlbum, with the row at position removed from the SongQueueAdapter.
     */
    public static void confirmDeleteSong(Context context,String itemName, long[] ids,SongQueueAdapter adapter,int position) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                        adapter.removeSong(position);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as confirmDeleteAlbum, with the row at position removed from the
     * SearchResultsAdapter.
     */
    public static void confirmDeleteSong(Context context,String itemName, long[] ids,SearchResultsAdapter adapter,int position) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                        adapter.removeItem(position);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as the first confirmDeleteSong overload: deletes the ids and shows the toast
     * without touching any adapter.
     */
    public static void confirmDeleteSong2(Context context,String itemName, long[] ids) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + itemName + " ?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pendingContext = context;
                        pendingIds = ids;
                        DeleteSongsTask loadAlbumCovers = new DeleteSongsTask();
                        loadAlbumCovers.execute("");
                        showDeletedToast();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Uses the number of pending ids to pick the plural message, so three ids show the form for
     * three tracks; both static fields must already be set.
     */
    private static void showDeletedToast() {
        final String get = getQuantityText(pendingContext, R.plurals.NNNtracksdeleted, pendingIds.length);
        Toast.makeText(pendingContext, get, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the intent for the system audio-effect control panel, carrying the player's current
     * audio session id.
     */
    public static Intent createEqualizerIntent()
    {
        final Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicPlayer.getAudioSessionId());
        return intent;
    }

    /**
     * Opens the system equalizer panel when the setting asks for it, otherwise the in-app
     * EqualizerActivity. If no activity handles the system panel, the in-app screen opens instead
     * and both the system-equalizer and equalizer settings are switched off, so later calls go
     * straight to the else branch.
     */
    public static void openEqualizer(Activity activity) {
        if(AppSettings.getInstance(activity).isSystemEqualizer()){
            try{
                activity.startActivityForResult(createEqualizerIntent(), 666);
            } catch(ActivityNotFoundException ex){
                activity.startActivity(new Intent(activity, EqualizerActivity.class));
                AppSettings.getInstance(activity).setSystemEqualizer(false);
                AppSettings.getInstance(activity).setEqualizer(false);
            }
        } else {
            activity.startActivity(new Intent(activity, EqualizerActivity.class));
            activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_stay_xy);
            AppSettings.getInstance(activity).setSystemEqualizer(false);
        }
    }

    /**
     * Shares the files of all given songs in one send-multiple intent. Songs whose file is missing
     * or whose share URI cannot be built are skipped; when none remain, no chooser is shown.
     */
    public static void shareSongs(Context context, List<SongInfo> audioFiles) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (SongInfo mAudioFile: audioFiles) {
            // getFolder is used here as the full path of the song's audio file.
            File file = new File(mAudioFile.getFolder());
            if (file.exists()){
                Uri shareDataUri = null;
                try {
                    shareDataUri = MusicPlayerProvider.getShareUri(context, file);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (shareDataUri != null)
                    uris.add(shareDataUri);
            }
        }
        if (uris.size()>0) {
            try {
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share all audio files.");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // Grants the receiving app read access to the content URIs in the stream list.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("audio/*");
                context.startActivity(Intent.createChooser(intent, "Share"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a single-file send intent for the song with this id, or an empty Intent with a null
     * action when the song is unknown, has no path, its file is gone, or the share URI cannot be
     * built.
     */
    public static Intent createShareIntent(Context context, long id) {

        SongInfo mFile = PlayerState.getInstance().getSongById(id, context);

        if (mFile == null) {
            return new Intent();
        }

        String path = mFile.getFolder();

        if (path == null)
            return new Intent();

        File file = new File(path);
        if (!file.exists()) {
            return new Intent();
        }
        if (file.exists()) {
            try {
                return new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_STREAM, MusicPlayerProvider.getShareUri(context, file))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setType("audio/*");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // The exception message is shown to the user before the empty Intent is returned.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return new Intent();
    }

    /**
     * Runs deleteSelectedSongs off the main thread; it reads pendingContext and pendingIds when it
     * runs, and its result string is not used.
     */
    private static class DeleteSongsTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            deleteSelectedSongs();

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Deletes the pending songs in three stages, using one cursor of ids and file paths queried
     * before anything is removed. The shared lists are invalidated first; then each track leaves
     * the play queue, history and top tracks; then the media store rows are deleted; last the
     * files themselves. Finally a change is signalled on the media root URI and the player is
     * refreshed.
     */
    public static void deleteSelectedSongs() {

        PlayerState.getInstance().invalidateLists();

        final ContentResolver resolver = pendingContext.getContentResolver();
        final String[] projection = new String[] {
                BaseColumns._ID, Audio.AudioColumns.DATA
        };
        // For pendingIds 5, 9 and 12 this builds the selection _id IN (5,9,12), used both for the
        // query and the delete so both cover the same rows.
        final StringBuilder selection = new StringBuilder();
        selection.append(BaseColumns._ID + " IN (");
        for (int i = 0; i < pendingIds.length; i++) {
            selection.append(pendingIds[i]);
            if (i < pendingIds.length - 1) {
                selection.append(",");
            }
        }
        try{
            selection.append(")");

            // Column 0 of the cursor is the id and column 1 the file path, following the
            // projection order.
            final Cursor c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    selection.toString(), null, null);
            if (c != null) {
                // Step 1: Remove selected tracks from the current playlist, as well
                // as from the play history and top tracks stores
                c.moveToFirst();
                // This first pass only touches player-side stores, so the rows are still in the
                // media store while it runs.
                while (!c.isAfterLast()) {
                    final long id = c.getLong(0);
                    MusicPlayer.removeTrack(id);
                    PlayHistoryStore.getInstance(pendingContext).removeItem(id);
                    TopTracksStore.getInstance(pendingContext).removeItem(id);
                    c.moveToNext();
                }
                // Step 2: Remove selected tracks from the database
                pendingContext.getContentResolver().delete(Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(), null);
                // Step 3: Remove files from card
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    final String name = c.getString(1);
                    // Every branch advances the cursor, so a failed delete or a null path never
                    // stops the loop. File.delete returns false for an ordinary failure, which is
                    // only logged; a null path makes the File constructor throw
                    // NullPointerException, logged as not found.
                    try {
                        final boolean filedeleted = new File(name).delete();
                        if (filedeleted == false) {
                            Log.e("MusicUtils", "Failed to delete file " + name);
                        }
                        c.moveToNext();
                    } catch (final SecurityException ex) {
                        c.moveToNext();
                    } catch (final NullPointerException e) {
                        Log.e("MusicUtils", "Failed to find file " + name);
                        c.moveToNext();
                    }
                }
                c.close();
            }
            pendingContext.getContentResolver().notifyChange(Uri.parse("content://media"), null);
            MusicPlayer.refresh();
        }catch (final SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Counts members of the playlist that are flagged as music and have a non-empty title; 0 is
     * returned when the query gives no cursor or no rows.
     */
    public static final int getPlaylistSongCount(Context mContext,long id){
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external",
                        id),
                new String[]{MediaStore.Audio.Playlists.Members._ID},
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE
                        + " != ''", null, null);

        int count = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Each smart playlist carries a fixed negative id, -1 to -3, and the string resource of its
     * title.
     */
    public enum SmartPlaylistType {
        LastAdded(-1, R.string.playlist_last_added),
        RecentlyPlayed(-2, R.string.playlist_recently_played),
        TopTracks(-3, R.string.playlist_top_tracks);

        SmartPlaylistType(long id, int stringRes) {
            this.playlistId = id;
            this.titleRes = stringRes;
        }

        public long playlistId;
        public int titleRes;
    }

    public enum PlaySource {
        NA(0), Artist(1), Album(2), Playlist(3);

        /**
         * Linear search over the values, so fromCode(2) returns Album; any code without a
         * constant, such as 4, throws IllegalArgumentException.
         */
        public static PlaySource fromCode(int code) {
            for (PlaySource value : PlaySource.values()) {
                if (value.code == code)
                    return value;
            }
            throw new IllegalArgumentException("Unrecognized id: " + code);
        }

        PlaySource(int code) {
            this.code = code;
        }

        public final int code;
    }
}
