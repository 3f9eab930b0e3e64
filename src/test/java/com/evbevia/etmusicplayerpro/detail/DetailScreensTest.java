/*
 * Robolectric checks of the album, artist, genre, folder and playlist detail screens. Each test
 * opens a screen either through BitmapLoader after setting PlayerState fields or by tapping a row
 * in MainActivity's library. It takes the started activity from AppHost.follow and polls with
 * until, because lists and art load asynchronously. Assertions compare joined row titles, the
 * action bar title, the menu and the player service's queue, written as ids followed by the
 * current position after @. Before a queue action the queue is reset to song 6 alone, so added
 * songs show up after it.
 */
package com.evbevia.etmusicplayerpro.detail;

import static com.evbevia.etmusicplayerpro.detail.Screen.*;
import static com.evbevia.etmusicplayerpro.testutil.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.fragments.AlbumFragment;
import com.evbevia.etmusicplayerpro.fragments.FolderFragment;
import com.evbevia.etmusicplayerpro.fragments.GenreFragment;
import com.evbevia.etmusicplayerpro.fragments.PlaylistFragment;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.query.AlbumLoader;
import com.evbevia.etmusicplayerpro.query.ArtistQuery;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * J17-J21: the album, artist, genre, folder and playlist screens, each opened the way the app opens it,
 * on the seeded songs (ids 1 Morning Light, 2 Evening Tide, 3 Blue Street, 4 Slow River, 5 Late Train,
 * 6 Paper Planes; "Favourites" holds 1 and 3).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /**
     * A bare activity that serves as the context for loaders and as the starter of detail screens.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // AppHost is prepared before any activity is built, so each test starts on the seeded
        // library.
        AppHost.setUp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String title(Activity screen) {
        // The screen must be an AppCompatActivity with an action bar; String.valueOf turns a null
        // title into the text null instead of throwing.
        return String.valueOf(((AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    /** J17: the album's art and songs; a selection of two goes next in the queue through the selection menu; the button plays the album. */
    @Test
    public void albumDetail() throws Exception {
        // Index 1 is Night Roads, which holds songs 3, 4 and 5.
        TrackEntry album = AlbumLoader.getAlbums(host).get(1);
        File art = new File(host.getCacheDir(), "night.png");
        // A solid red 8 by 8 PNG is stored as the album's art row, so a red top-left pixel in the
        // header proves the art came from this file.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(art)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("album_id", album.getId());
        values.put(MediaStore.MediaColumns.DATA, art.getPath());
        host.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.buildUpon().path("external/audio/albumart").build(), values);
        // The album reaches the screen through these shared PlayerState fields, which are set
        // before the screen opens.
        PlayerState.getInstance().sessionTitle = album.getTitle();
        PlayerState.getInstance().sessionId = album.getId();
        BitmapLoader.openAlbumDetail(host);
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.album_detail_recyclerview);
        ImageView header = screen.findViewById(R.id.imgAlbumArt);
        // Waits for three rows and a decoded header bitmap, since both load after the screen
        // starts.
        until(() -> list.getChildCount() == 3 && header.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);
        assertEquals("Night Roads", title(screen));
        assertEquals("Blue Street|Slow River|Late Train", rows(list, R.id.msong_title));
        assertEquals(Color.RED, ((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(0, 0));

        // With only song 6 queued, play next puts the selected songs right after it.
        AppHost.service.playAll(new long[]{6}, 0, false);
        assertEquals("Search library|Play", menu(screen));
        // A long click starts the selection with row 0, and a plain click then adds row 2: Blue
        // Street and Late Train.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        assertEquals("2 Songs selected", title(screen));
        assertEquals(SELECTION, menu(screen));
        tap(screen, R.id.action_song_play_next);
        AppHost.run(100);
        // Selection order is kept, and the current position stays at 0.
        assertEquals("[6, 3, 5]@0", queue());
        // The action ends the selection, which restores the album title and the normal menu.
        assertEquals("Night Roads", title(screen));
        assertEquals("Search library|Play", menu(screen));

        // The button replaces the queue with the album in list order, starting at its first song.
        screen.findViewById(R.id.album_detail_fab).performClick();
        AppHost.run(300);
        assertEquals("[3, 4, 5]@0", queue());
        // Playing also opens the classical-style now-playing screen.
        assertEquals("NowPlayingActivityClassicalStyle", started());
    }
    /** J18: the artist's songs, then its albums; an album selected plays; the button plays all the artist's songs. */
    @Test
    public void artistDetail() throws Exception {
        // Index 0 is Anna Berg, whose songs list as 2, 5, 1.
        QueueEntry artist = ArtistQuery.getArtists(host).get(0);
        PlayerState.getInstance().artistId = artist.getId();
        PlayerState.getInstance().sessionArtist = artist.getTitle();
        BitmapLoader.openArtistDetail(host);
        Activity screen = AppHost.follow();
        RecyclerView songs = screen.findViewById(R.id.fragment_msong_recyclerView);
        until(() -> songs.getChildCount() == 3);
        assertEquals("Anna Berg - Songs", title(screen));
        assertEquals("Evening Tide|Late Train|Morning Light", rows(songs, R.id.msong_title));

        // Switching to albums replaces the fragment, so the view can be absent until the new one
        // is attached.
        tap(screen, R.id.option_all_album);
        until(() -> screen.findViewById(R.id.fragment_malbum_recyclerview) != null
                && ((RecyclerView) screen.findViewById(R.id.fragment_malbum_recyclerview)).getChildCount() == 2);
        RecyclerView albums = screen.findViewById(R.id.fragment_malbum_recyclerview);
        assertEquals("Anna Berg - Albums", title(screen));
        assertEquals("Daybreak|Night Roads", rows(albums, R.id.m_album_title));
        // Selecting Daybreak and choosing play queues its songs 1 and 2.
        albums.getChildAt(0).performLongClick();
        assertEquals("1 Albums selected", title(screen));
        assertEquals(SELECTION, menu(screen));
        tap(screen, R.id.action_song_play);
        AppHost.run(100);
        assertEquals("[1, 2]@0", queue());
        assertEquals("Search library|Songs|Albums", menu(screen));

        // Back on the songs list, the button plays all three songs in the listed order.
        tap(screen, R.id.option_all_tracks);
        AppHost.run(100);
        screen.findViewById(R.id.fab).performClick();
        AppHost.run(200);
        assertEquals("[2, 5, 1]@0", queue());
        assertEquals("NowPlayingActivityClassicalStyle", started());
    }

    /**
     * Starts the library and lets 300 ms pass through AppHost.run, so its tab fragments can begin
     * loading.
     */
    private static MainActivity library() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(300);
        return main;
    }

    /** J19: a genre row opens the genre's songs; a selection is added to the queue; the button plays them shuffled. */
    @Test
    public void genreDetail() throws Exception {
        MainActivity main = library();
        until(() -> fragment(main, GenreFragment.class).getView().<RecyclerView>findViewById(R.id.fragment_mgenres_recyclerview).getChildCount() == 3);
        RecyclerView genres = fragment(main, GenreFragment.class).getView().findViewById(R.id.fragment_mgenres_recyclerview);
        // Row 1 is Jazz, whose songs list as 3, 5, 4.
        assertEquals("Pop|Jazz|Rock", rows(genres, R.id.mgenres_title));
        genres.getChildAt(1).performClick();
        AppHost.run(100);
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.genres_detail_recyclerview);
        until(() -> list.getChildCount() == 3);
        assertEquals("Jazz", title(screen));
        assertEquals("Blue Street|Late Train|Slow River", rows(list, R.id.msong_title));
        AppHost.service.playAll(new long[]{6}, 0, false);
        list.getChildAt(0).performLongClick();
        // Rows 0 and 2 select Blue Street and Slow River; add to queue appends them after song 6.
        list.getChildAt(2).performClick();
        assertEquals(SELECTION, menu(screen));
        tap(screen, R.id.action_song_addto_queue);
        AppHost.run(100);
        assertEquals("[6, 3, 4]@0", queue());
        assertEquals("Search library|Play", menu(screen));
        screen.findViewById(R.id.fab).performClick();
        AppHost.run(400);
        // Shuffle makes the order random, so only the sorted contents and shuffle mode 1 are
        // checked.
        assertEquals("[3, 4, 5]", sortedQueue());
        assertEquals(1, AppHost.service.getShuffleMode());
        assertEquals("NowPlayingActivityClassicalStyle", started());
    }

    /** J20: a folder row opens the folder's songs; a selection is added to the queue, another left by back; "play" plays them. */
    @Test
    public void folderDetail() throws Exception {
        MainActivity main = library();
        until(() -> fragment(main, FolderFragment.class).getView().<RecyclerView>findViewById(R.id.fragment_mfolder_recyclerview).getChildCount() == 3);
        RecyclerView folders = fragment(main, FolderFragment.class).getView().findViewById(R.id.fragment_mfolder_recyclerview);
        // Row 2 is Pop, holding Evening Tide and Morning Light, songs 2 and 1.
        assertEquals("Download ( 1 Songs )|Jazz ( 3 Songs )|Pop ( 2 Songs )", rows(folders, R.id.mfolder_title));
        folders.getChildAt(2).performClick();
        AppHost.run(100);
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.folder_detail_recyclerview);
        until(() -> list.getChildCount() == 2);
        assertEquals("Pop", title(screen));
        assertEquals("Evening Tide|Morning Light", rows(list, R.id.msong_title));
        AppHost.service.playAll(new long[]{6}, 0, false);
        // Row 1 is Morning Light, so adding it to the queue gives [6, 1].
        list.getChildAt(1).performLongClick();
        assertEquals(SELECTION, menu(screen));
        tap(screen, R.id.action_song_addto_queue);
        AppHost.run(100);
        assertEquals("[6, 1]@0", queue());
        // A second selection is left by back without any action, which must restore the normal
        // menu.
        list.getChildAt(0).performLongClick();
        assertEquals(SELECTION, menu(screen));
        screen.onBackPressed();
        assertEquals("Search library|Play", menu(screen));
        // Play from the menu queues the folder in list order from its first row.
        tap(screen, R.id.action_song_play);
        AppHost.run(100);
        assertEquals("[2, 1]@0", queue());
        assertEquals("NowPlayingActivityClassicalStyle", started());
    }

    /** J21: a stored playlist's songs; a row tap plays the list from that row; the button shuffles it. */
    @Test
    public void playlistDetail() throws Exception {
        MainActivity main = library();
        until(() -> fragment(main, PlaylistFragment.class).getView().<RecyclerView>findViewById(R.id.fragment_mplaylist_recyclerview).getChildCount() == 1);
        RecyclerView playlists = fragment(main, PlaylistFragment.class).getView().findViewById(R.id.fragment_mplaylist_recyclerview);
        // The count text carries a leading space.
        assertEquals(" 2 Songs", rows(playlists, R.id.mplaylist_totoalSong));
        playlists.getChildAt(0).performClick();
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.playlist_detail_recyclerview);
        until(() -> list.getChildCount() == 2);
        assertEquals("Favourites", ((TextView) screen.findViewById(R.id.txtPlaylistName)).getText().toString());
        // Songs follow playlist order, not title order: song 1, then song 3.
        assertEquals("Morning Light|Blue Street", rows(list, R.id.mqueue_song_title));
        // Tapping row 1 queues the whole playlist and starts at that row, hence @1.
        list.getChildAt(1).performClick();
        AppHost.run(200);
        assertEquals("[1, 3]@1", queue());
        screen.findViewById(R.id.fab).performClick();
        AppHost.run(400);
        assertEquals("[1, 3]", sortedQueue());
        assertEquals(1, AppHost.service.getShuffleMode());
        assertEquals("NowPlayingActivityClassicalStyle", started());
    }
    /** Confirms the delete dialog shown last and waits until the media store has lost the song. */
    private void confirmDelete(long id) {
        // Waits until the dialog shows, then confirms with its positive button.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Polls for at most 500 rounds of 10 ms, about five seconds, and returns even if the song
        // still exists, leaving the caller's list check to catch that.
        for (int i = 0; i < 500 && PlayerState.getInstance().findSongById(host, id) != null; i++) SystemClock.sleep(10);
    }

    /** Songs deleted from the album and the artist screens' selections leave their lists. */
    @Test
    public void deleteFromDetail() throws Exception {
        // Opens the same album as albumDetail, through the same PlayerState fields.
        TrackEntry album = AlbumLoader.getAlbums(host).get(1);
        PlayerState.getInstance().sessionTitle = album.getTitle();
        PlayerState.getInstance().sessionId = album.getId();
        BitmapLoader.openAlbumDetail(host);
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.album_detail_recyclerview);
        until(() -> list.getChildCount() == 3);
        // Row 2 is Late Train, song 5, so confirmDelete waits on that id.
        list.getChildAt(2).performLongClick();
        tap(screen, R.id.action_song_delete);
        confirmDelete(5);
        until(() -> list.getChildCount() == 2);
        assertEquals("Blue Street|Slow River", rows(list, R.id.msong_title));

        // With song 5 gone the artist has two songs, Evening Tide first, so deleting row 0 removes
        // song 2.
        PlayerState.getInstance().artistId = ArtistQuery.getArtists(host).get(0).getId();
        PlayerState.getInstance().sessionArtist = "Anna Berg";
        BitmapLoader.openArtistDetail(host);
        Activity artist = AppHost.follow();
        until(() -> artist.<RecyclerView>findViewById(R.id.fragment_msong_recyclerView).getChildCount() == 2);
        artist.<RecyclerView>findViewById(R.id.fragment_msong_recyclerView).getChildAt(0).performLongClick();
        tap(artist, R.id.action_song_delete);
        confirmDelete(2);
        until(() -> artist.<RecyclerView>findViewById(R.id.fragment_msong_recyclerView).getChildCount() == 1);
        assertEquals("Morning Light", rows(artist.findViewById(R.id.fragment_msong_recyclerView), R.id.msong_title));
    }

    /** An album deleted from the artist screen's selection leaves its list; back while the list reloads ends the selection. */
    @Test
    public void deleteAlbumFromArtist() throws Exception {
        PlayerState.getInstance().artistId = ArtistQuery.getArtists(host).get(0).getId();
        PlayerState.getInstance().sessionArtist = "Anna Berg";
        BitmapLoader.openArtistDetail(host);
        FragmentActivity artist = (FragmentActivity) AppHost.follow();
        tap(artist, R.id.option_all_album);
        until(() -> artist.findViewById(R.id.fragment_malbum_recyclerview) != null
                && artist.<RecyclerView>findViewById(R.id.fragment_malbum_recyclerview).getChildCount() == 2);
        // The fragment from before the delete is kept, so the reload's new instance can be told
        // apart from it.
        AlbumFragment albums = fragment(artist, AlbumFragment.class);
        artist.<RecyclerView>findViewById(R.id.fragment_malbum_recyclerview).getChildAt(0).performLongClick();
        tap(artist, R.id.action_song_delete);
        // Daybreak holds song 1, whose removal marks the delete as done.
        confirmDelete(1);
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // the reload is slow: it waits until back is pressed
        // Waits until the album fragment has been replaced and its reload has been captured
        // instead of run.
        until(() -> fragment(artist, AlbumFragment.class) != albums && !loads.isEmpty());
        // Back is pressed while the reload is still pending.
        artist.onBackPressed();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held loads run on the real pool only after back, so the reload finishes with the
        // selection already ended.
        loads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        until(() -> "Night Roads".equals(rows(artist.findViewById(R.id.fragment_malbum_recyclerview), R.id.m_album_title)));
        // The normal menu shows that back ended the selection and left the screen open.
        assertEquals("Search library|Songs|Albums", menu(artist));
    }
}
