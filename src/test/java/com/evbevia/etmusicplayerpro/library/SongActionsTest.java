/*
 * Robolectric tests of the song actions on the library screen. setUp maps titles to ids from
 * MediaStore, gives every song a 60-second length, builds one MainActivity and waits until the
 * folders and songs tabs show their rows. The helpers read the screen's lists, the player queue,
 * song files, Favourites' members and share intents. select stands in for a long press followed by
 * its tap, which puts a row into multi-select. Where only which songs are played matters, songs()
 * sorts titles so that order is ignored but repeats still count. Several tests change MediaStore
 * and files, so each relies on setUp's fresh start.
 */
package com.evbevia.etmusicplayerpro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.google.android.material.navigation.NavigationView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingSquareImageStyle;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library screen's song actions: the shuffle button, the mini player bar, a song row's popup,
 * multi-select across the tabs, delete and share (J9-J11, J23-J25), on the seeded songs.
 */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    static final int SONGS = R.id.fragment_msong_recyclerView, ALBUMS = R.id.fragment_malbum_recyclerview,
            ARTISTS = R.id.fragment_martist_recyclerview, GENRES = R.id.fragment_mgenres_recyclerview, FOLDERS = R.id.fragment_mfolder_recyclerview;
    /**
     * Filled in setUp from MediaStore; a repeated title would keep only its last id.
     */
    final Map<String, Long> ids = new HashMap<>();
    final Map<Long, String> titles = new HashMap<>();
    /**
     * The one library screen every test drives, built in setUp.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // Column 0 is _id and column 1 is title, so each row fills both maps.
        try (Cursor c = resolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title"}, null, null, null)) {
            while (c.moveToNext()) {
                ids.put(c.getString(1), c.getLong(0));
                titles.put(c.getLong(0), c.getString(1));
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // no song ends during a test
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three folder rows and six song rows together show both tabs have finished loading.
        AppHost.until(() -> rows(FOLDERS) == 3 && rows(SONGS) == 6);
    }

    android.content.ContentResolver resolver() {
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The rows a list shows (all fit on the screen). */
    int rows(int list) {
        RecyclerView view = main.findViewById(list);
        // Counts laid-out child views rather than adapter items, which only agree while every row
        // fits on screen; 0 before an adapter is set.
        return view.getAdapter() == null ? 0 : view.getChildCount();
    }

    View row(int list, int i) {
        // Throws when the row is not laid out, as findViewHolderForAdapterPosition then returns
        // null.
        return ((RecyclerView) main.findViewById(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** A long press on a row, then the tap its release gives. */
    void select(int list, int i) {
        row(list, i).performLongClick();
        row(list, i).performClick();
    }

    void popup(int i, int item) {
        // end_layout is the row's popup button, the anchor for the menu clickPopupItem picks from.
        row(SONGS, i).findViewById(R.id.end_layout).performClick();
        AppHost.clickPopupItem(item);
    }

    /** Opens the toolbar's overflow, which prepares the menu, and taps the item. */
    void menu(int item) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Showing the overflow makes the toolbar prepare its menu, so the selection-mode items
        // exist before they are looked up.
        toolbar.showOverflowMenu();
        AppHost.run(50);
        // Fails at once if the action is missing from the current menu.
        assertNotNull(toolbar.getMenu().findItem(item));
        toolbar.getMenu().performIdentifierAction(item, 0);
        AppHost.run(300);
    }

    String subtitle() {
        // Reads the action bar's title, which selection mode replaces with its counts and restores
        // after.
        return main.getSupportActionBar().getTitle().toString();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    String started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Implicit intents such as the share chooser have no component, so their action is
        // returned instead.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** The songs of ids, by title, sorted and with repeats. */
    List<String> songs(long... songIds) {
        List<String> out = new ArrayList<>();
        // Ids missing from the map add null titles.
        for (long id : songIds) out.add(titles.get(id));
        // Natural order, so two lists compare equal whatever order the songs were played or queued
        // in.
        out.sort(null);
        return out;
    }

    /** The song titles the songs tab shows, in order. */
    List<String> listed() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(SONGS); i++) out.add(((TextView) row(SONGS, i).findViewById(R.id.msong_title)).getText().toString());
        return out;
    }

    List<String> queue() {
        List<String> out = new ArrayList<>();
        for (long id : MusicPlayer.getQueue()) out.add(titles.get(id));
        return out;
    }

    List<String> queueFrom(int from, int count) {
        long[] queue = MusicPlayer.getQueue();
        // Copies count ids starting at from, then sorts them, so the check is on which songs sit
        // there, not their order.
        return songs(java.util.Arrays.copyOfRange(queue, from, from + count));
    }

    File file(String title) {
        try (Cursor c = resolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "_id=" + ids.get(title), null, null)) {
            // Null once the song's MediaStore row is gone, as after a delete.
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps item i of the list dialog shown last. */
    void pick(int i) {
        // Index 0 of the add-to-playlist list is Create new playlist, so 1 picks Favourites.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(i).itemView.performClick();
        AppHost.run(300);
    }

    /** The songs of the seeded playlist "Favourites" (id 1). */
    List<String> favourites() {
        List<String> out = new ArrayList<>();
        // The members URI of playlist 1 on external storage.
        try (Cursor c = resolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", 1), new String[]{"audio_id"}, null, null, null)) {
            while (c.moveToNext()) out.add(titles.get(c.getLong(0)));
        }
        out.sort(null);
        return out;
    }

    List<Uri> shared(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single share puts one Uri in EXTRA_STREAM; a multiple share puts a list of them.
        if (Intent.ACTION_SEND.equals(send.getAction())) return java.util.Collections.singletonList(send.getParcelableExtra(Intent.EXTRA_STREAM));
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shuffleButtonPlaysTheListOrTheSelection() {
        // A paused one-song queue, so the shuffle button must replace it and start playback
        // itself.
        MusicPlayer.playAll(main, new long[]{ids.get("Slow River")}, 0, -1, AppUtils.PlaySource.NA, false);
        MusicPlayer.playOrPause();
        AppHost.run(100);
        main.findViewById(R.id.fab).performClick();
        AppHost.run(300);
        // With nothing selected, the queue becomes the songs tab's rows in order, from position 0.
        assertEquals(listed(), queue());
        assertEquals(0, MusicPlayer.getQueuePosition());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), started());

        // Row 4 is Paper Planes; once in selection mode, a plain tap on row 1, Evening Tide, adds
        // it.
        select(SONGS, 4);
        row(SONGS, 1).performClick();
        main.findViewById(R.id.fab).performClick();
        AppHost.run(300);
        // With a selection, only the selected songs are played.
        assertEquals(songs(ids.get("Evening Tide"), ids.get("Paper Planes")), songs(MusicPlayer.getQueue()));
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), started());
        // Playing the selection also leaves selection mode.
        assertEquals(main.getString(R.string.app_title), subtitle());
    }

    Bitmap art(int id) {
        Drawable drawable = ((ImageView) main.findViewById(id)).getDrawable();
        // Null while the view shows a non-bitmap placeholder rather than album art.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void miniPlayerBarShowsTheSongAndDrivesPlayback() throws Exception {
        File png = new File(main.getCacheDir(), "daybreak.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG, registered below as the art of Evening Tide's album.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        try (Cursor c = resolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id"}, "title='Evening Tide'", null, null)) {
            c.moveToFirst();
            values.put("album_id", c.getLong(0));
        }
        values.put("_data", png.getPath());
        // Only Evening Tide's album gets art, so Blue Street, current after launch, shows none.
        resolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
        assertEquals("Blue Street", text(R.id.txt_binding_playing_song_title_main));
        assertEquals("Harbor Quartet", text(R.id.txt_binding_author_main));
        assertNull(art(R.id.imgViewMainThumbbar));

        main.findViewById(R.id.btn_skip_next).performClick();
        // The art loads off the main thread, so it is polled for after the skip.
        AppHost.until(() -> art(R.id.imgViewMainThumbbar) != null);
        assertEquals("Evening Tide", text(R.id.txt_binding_playing_song_title_main));
        assertEquals("Anna Berg", text(R.id.txt_binding_author_main));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer header shows the current song's art as well.
        assertNotNull(((BitmapDrawable) ((ImageView) drawer.getHeaderView(0).findViewById(R.id.imageViewHeader)).getDrawable()).getBitmap());

        main.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        assertFalse(MusicPlayer.isPlaying());
        main.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        assertTrue(MusicPlayer.isPlaying());
        main.findViewById(R.id.btn_skip_pre).performClick();
        // Going back to Blue Street takes the art away again.
        AppHost.until(() -> art(R.id.imgViewMainThumbbar) == null);
        assertEquals("Blue Street", text(R.id.txt_binding_playing_song_title_main));

        main.findViewById(R.id.bottom_bar).performClick();
        // The bar opens the player screen after a delay, so nothing is started at once.
        assertNull(started());
        AppHost.run(250);
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), started());
        // The stored style picks which player screen the bar opens.
        AppSettings.getInstance(main).setClassicalNowPlayingStyle(1);
        main.findViewById(R.id.bottom_bar).performClick();
        AppHost.run(250);
        assertEquals(NowPlayingSquareImageStyle.class.getName(), started());
    }

    @Test
    public void songRowPopupActsOnItsSong() throws Exception {
        popup(2, R.id.popup_song_play);
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), started());
        // 1100 ms lets the delayed queue change after the player screen opens take effect.
        AppHost.run(1100);
        // Play from a row queues the whole list, with the tapped song current.
        assertEquals(listed(), queue());
        assertEquals("Late Train", titles.get(MusicPlayer.getCurrentAudioId()));

        popup(5, R.id.popup_song_play_next);
        AppHost.run(300);
        // Play next places Slow River right after the current song.
        assertEquals("Slow River", queue().get(MusicPlayer.getQueuePosition() + 1));
        popup(4, R.id.popup_song_addto_queue);
        AppHost.run(300);
        // Six songs, plus one by play next, plus Paper Planes appended here, make 8, the last at
        // index 7.
        assertEquals(8, queue().size());
        assertEquals("Paper Planes", queue().get(7));

        popup(4, R.id.popup_song_addto_playlist);
        AppHost.run(300);
        assertEquals("[Create new playlist, Favourites]", dialog().getItems().toString());
        pick(1);
        // Favourites had Morning Light and Blue Street; Paper Planes is added.
        assertEquals(songs(ids.get("Morning Light"), ids.get("Blue Street"), ids.get("Paper Planes")), favourites());

        popup(2, R.id.popup_song_share);
        AppHost.run(300);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared Uri ends in the song's file name.
        assertEquals("Late Train.wav", shared(chooser).get(0).getLastPathSegment());

        popup(2, R.id.popup_song_delete);
        AppHost.run(300);
        assertEquals("Delete Late Train ?", dialog().getContentView().getText().toString());
        // Cancelled, so the song stays for the rows that follow.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();

        popup(2, R.id.popup_song_goto_artist);
        AppHost.run(300);
        assertEquals(ArtistDetailActivity.class.getName(), started());
        popup(0, R.id.popup_song_goto_album);
        AppHost.run(300);
        androidx.appcompat.app.AppCompatActivity album = (androidx.appcompat.app.AppCompatActivity) AppHost.follow();
        assertEquals(AlbumDetailActivity.class, album.getClass());
        // Row 0, Blue Street, belongs to Night Roads, whose detail screen the popup opens.
        assertEquals("Night Roads", album.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void deletingASongAsksThenDropsItsRowFileAndQueueEntry() {
        // Read before the delete, since the lookup returns null once the row is gone.
        File file = file("Late Train");
        popup(2, R.id.popup_song_delete);
        AppHost.run(300);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        AppHost.run(300);
        assertTrue(file.exists());
        // A cancelled delete keeps the file and the row.
        assertEquals(6, rows(SONGS));

        popup(2, R.id.popup_song_delete);
        AppHost.run(300);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The toast comes right after confirming, before the file and MediaStore row are gone.
        assertEquals("1 track deleted", ShadowToast.getTextOfLatestToast());
        // Waits for both the file and its MediaStore row to go, as they are removed off the main
        // thread.
        AppHost.until(() -> !file.exists() && file("Late Train") == null);
        AppHost.run(300);
        assertFalse(listed().contains("Late Train"));
        assertEquals(5, listed().size());
        assertFalse(queue().contains("Late Train"));
        // The song also leaves the six-song queue.
        assertEquals(5, queue().size());
    }

    @Test
    public void sharingSendsTheSongFiles() throws Exception {
        popup(0, R.id.popup_song_share);
        AppHost.run(300);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The receiving app needs the read grant to open the shared content Uris.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Blue Street.wav", shared(chooser).get(0).getLastPathSegment());

        select(SONGS, 0);
        // Album row 1, Night Roads, holds Blue Street, Late Train and Slow River, so Blue Street
        // is picked twice.
        select(ALBUMS, 1);
        menu(R.id.action_share);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> names = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) names.add(uri.getLastPathSegment());
        names.sort(null);
        // Blue Street is sent once, giving three files rather than four.
        assertEquals("[Blue Street.wav, Late Train.wav, Slow River.wav]", names.toString());
        // Sharing also leaves selection mode.
        assertEquals(main.getString(R.string.app_title), subtitle());
    }

    @Test
    public void selectionAcrossTheTabsPlaysTheMergedSongsOnce() {
        select(SONGS, 1);
        // Each tab's picks are counted in the title, one part per kind.
        assertEquals("1 Songs selected", subtitle());
        select(ALBUMS, 1);
        select(ARTISTS, 2);
        select(GENRES, 2);
        select(FOLDERS, 1);
        assertEquals("1F,1Ar,1Al,1G,1Tr, selected", subtitle());
        menu(R.id.action_song_play);
        // Five picks that share songs play the five distinct songs, each once; Morning Light was
        // in none.
        assertEquals("[Blue Street, Evening Tide, Late Train, Paper Planes, Slow River]", songs(MusicPlayer.getQueue()).toString());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(main.getString(R.string.app_title), subtitle());
        AppHost.run(600);
        // 600 ms after the action, the selected row's highlight is cleared to color 0.
        assertEquals(0, ((ColorDrawable) row(ALBUMS, 1).getBackground()).getColor());
    }

    @Test
    public void selectionActionsUseTheMergedSongsOnce() {
        // Night Roads' three songs; Blue Street is also picked from the songs tab, so three
        // remain, not four.
        List<String> merged = songs(ids.get("Blue Street"), ids.get("Slow River"), ids.get("Late Train"));
        select(SONGS, 0);
        select(ALBUMS, 1);
        // Play next adds the merged three after the current song, taking the six-song queue to 9.
        menu(R.id.action_song_play_next);
        assertEquals(9, queue().size());
        assertEquals(merged, queueFrom(MusicPlayer.getQueuePosition() + 1, 3));
        assertEquals(main.getString(R.string.app_title), subtitle());

        AppHost.run(600);
        select(SONGS, 0);
        select(ALBUMS, 1);
        menu(R.id.action_song_addto_queue);
        // Add to queue appends the same three at indices 9 to 11, making 12.
        assertEquals(12, queue().size());
        assertEquals(merged, queueFrom(9, 3));
        assertEquals(main.getString(R.string.app_title), subtitle());

        AppHost.run(600);
        select(SONGS, 0);
        select(ALBUMS, 1);
        menu(R.id.action_song_addto_playlist);
        pick(1);
        // Favourites gains Slow River and Late Train; Blue Street, already a member, is not added
        // twice.
        assertEquals(songs(ids.get("Morning Light"), ids.get("Blue Street"), ids.get("Slow River"), ids.get("Late Train")), favourites());
        // Adding to a playlist keeps the selection, so the delete below acts on it.
        assertEquals("1Al,1Tr, selected", subtitle());

        File blueStreet = file("Blue Street");
        menu(R.id.action_song_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The three merged songs are deleted, each once.
        assertEquals("3 tracks deleted", ShadowToast.getTextOfLatestToast());
        AppHost.until(() -> !blueStreet.exists() && file("Late Train") == null);
        AppHost.run(300);
        assertEquals("[Evening Tide, Morning Light, Paper Planes]", listed().toString());
        // No deleted song remains anywhere in the queue.
        assertTrue(java.util.Collections.disjoint(merged, queue()));
    }

    @Test
    public void backOrDeselectingLeavesSelectionMode() {
        select(SONGS, 0);
        // Tapping the only selected row again deselects it and leaves selection mode.
        row(SONGS, 0).performClick();
        assertEquals(main.getString(R.string.app_title), subtitle());
        // Outside selection mode a tap plays the row again: row 3 is Morning Light.
        row(SONGS, 3).performClick();
        AppHost.run(100);
        assertEquals("Morning Light", titles.get(MusicPlayer.getCurrentAudioId()));

        select(SONGS, 1);
        select(GENRES, 0);
        assertEquals("1G,1Tr, selected", subtitle());
        // Back leaves selection mode instead of finishing the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.app_title), subtitle());
        AppHost.run(600);
        // The rows selected before back lose their highlight.
        assertEquals(0, ((ColorDrawable) row(SONGS, 1).getBackground()).getColor());
        main.findViewById(R.id.fab).performClick();
        AppHost.run(300);
        // With nothing selected, the shuffle button again plays the whole list in order.
        assertEquals(listed(), queue());
    }
}
