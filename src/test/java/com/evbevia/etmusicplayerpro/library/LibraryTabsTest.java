/*
 * Robolectric tests of MainActivity's six library tabs, together with the helpers that LaunchTest
 * and LibraryRefreshTest also import. open builds the screen and lets time pass so every tab can
 * load. showTab and menu drive the tab strip and options menu, each followed by a short run of the
 * app's clock. row, rows, titles and text flatten each list row's TextViews into strings such as
 * "Daybreak|Anna Berg • 2 songs", so a whole list compares as one string. Because lists load on
 * worker threads, assertions go through expect, which polls until the value matches or 20 seconds
 * pass. started reads, and uses up, the intent a screen launched.
 */
package com.evbevia.etmusicplayerpro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.FolderDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.GenresDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** J3–J8: the six library tabs of MainActivity, their rows, row taps and sort options. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
    /**
     * The RecyclerView ids of the six tabs; lists are found by id, so the helpers keep working
     * when the stored tab order moves a tab to another slot.
     */
    static final int SONGS = R.id.fragment_msong_recyclerView, ALBUMS = R.id.fragment_malbum_recyclerview,
            ARTISTS = R.id.fragment_martist_recyclerview, PLAYLISTS = R.id.fragment_mplaylist_recyclerview,
            GENRES = R.id.fragment_mgenres_recyclerview, FOLDERS = R.id.fragment_mfolder_recyclerview;
    /**
     * The six song titles in A to Z order, formatted as titles() returns them.
     */
    static final String TITLES = "[Blue Street, Evening Tide, Late Train, Morning Light, Paper Planes, Slow River]";

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    static AppSettings settings() {
        // Settings written here are read by screens built afterwards, so tests set them before
        // building an activity.
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens the library screen and lets every tab load. */
    static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3000 ms of app time is enough for every tab's load in these tests.
        AppHost.run(3000);
        return main;
    }

    /**
     * slot is a position in the tab strip, not a tab identity; tabOrderSettingPlacesTabs moves the
     * tabs between slots.
     */
    static void showTab(MainActivity main, int slot) {
        ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(slot).performClick();
        AppHost.run(300);
    }

    static void menu(MainActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        AppHost.run(300);
    }

    static View row(Activity activity, int list, int i) {
        // findViewHolderForAdapterPosition returns null for a row not laid out yet, so this
        // throws; expect catches that and retries.
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The texts of each row of a list, joined with "|". */
    static List<String> rows(Activity activity, int list) {
        List<String> out = new ArrayList<>();
        // Walks the adapter's item count; any row that is not yet on screen makes the whole call
        // throw.
        for (int i = 0; i < ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount(); i++) {
            out.add(text(row(activity, list, i)));
        }
        return out;
    }

    /** The first text of each row. */
    static String titles(Activity activity, int list) {
        List<String> out = new ArrayList<>();
        // split takes a regex, so the pipe is escaped; for "Daybreak|Anna Berg • 2 songs" this
        // keeps "Daybreak".
        for (String row : rows(activity, list)) out.add(row.split("\\|")[0]);
        // List.toString gives the "[a, b, c]" form that the expected strings use.
        return out.toString();
    }

    /**
     * Depth-first: a TextView returns its own text, even when empty, a ViewGroup joins its
     * children's non-empty texts with "|", and any other view gives "".
     */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) parts.add(part);
            }
        }
        return String.join("|", parts);
    }

    /** Lets time pass until actual gives expected (loads run on worker threads), for at most 20 s, then asserts it. */
    static void expect(Object expected, Supplier<Object> actual) {
        // The deadline is wall-clock time, while each failed round advances the app's clock by 100
        // ms so pending loads can finish.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; AppHost.run(100)) {
            try {
                // equals needs matching types, so callers pass strings built with toString or a
                // Boolean from a test lambda.
                if (expected.equals(actual.get())) return;
            } catch (RuntimeException notYet) {
                // rows not laid out yet
            }
        }
        // One last read outside the try, so a mismatch or a still-throwing supplier fails the test
        // with its real message.
        assertEquals(expected, actual.get());
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each launch can be checked
        // once; null when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void songsTabPlaysTappedRowAndSorts() {
        MainActivity main = open();
        expect(TITLES, () -> titles(main, SONGS));
        // Row 2 in title order is Late Train.
        row(main, SONGS, 2).performClick();
        AppHost.run(200);
        assertEquals(6, MusicPlayer.getQueue().length);
        // The tapped row becomes the queue position; the queue is the whole six-song list.
        assertEquals(2, MusicPlayer.getQueuePosition());
        assertEquals("Late Train", MusicPlayer.getTrackName());
        // Dragging the fast-scroll bar to the end shows the first letter of the last song.
        View bar = ((ViewGroup) main.findViewById(SONGS).getParent()).findViewById(R.id.touchScrollBar);
        // A press at y equal to the bar's height is its very end, which scrolls to the last song.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight(), 0));
        TextView letter = null;
        for (int i = 0; i < ((ViewGroup) bar.getParent()).getChildCount(); i++) {
            // The letter indicator is another child of the bar's parent; the loop keeps the last
            // one it finds.
            if (((ViewGroup) bar.getParent()).getChildAt(i) instanceof AlphabetIndicator) letter = (TextView) ((ViewGroup) bar.getParent()).getChildAt(i);
        }
        // S is the first letter of Slow River, the last title A to Z.
        assertEquals("S", letter.getText().toString());
        menu(main, R.id.menu_sort_by_za);
        expect("[Slow River, Paper Planes, Morning Light, Late Train, Evening Tide, Blue Street]", () -> titles(main, SONGS));
        menu(main, R.id.menu_sort_by_artist);
        // Sorted by artist, Anna Berg's songs come first and Kai Moreno's song last.
        expect(true, () -> rows(main, SONGS).get(0).contains("Anna Berg") && rows(main, SONGS).get(5).contains("Kai Moreno"));
        // Sorted by album, the rows name the album where the artist stood.
        menu(main, R.id.menu_sort_by_album);
        // Pipes on both sides show the album is a middle text of the row, standing where the
        // artist was.
        expect(true, () -> rows(main, SONGS).get(0).contains("|Daybreak|") && rows(main, SONGS).get(5).contains("|Open Sky|"));
    }

    @Test
    public void albumsTabIsGridOpensAlbumAndSorts() {
        MainActivity main = open();
        showTab(main, 1);
        RecyclerView albums = main.findViewById(ALBUMS);
        // The albums tab lays its rows out as a three-column grid.
        assertEquals(3, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        expect("[Daybreak|Anna Berg • 2 songs, Night Roads|Harbor Quartet • 3 songs, Open Sky|Kai Moreno • 1 song]", () -> rows(main, ALBUMS).toString());
        row(main, ALBUMS, 1).performClick();
        assertEquals(AlbumDetailActivity.class.getName(), started(main));
        // Opening an album stores its name in PlayerState for the detail screen.
        assertEquals("Night Roads", PlayerState.getInstance().sessionTitle);
        menu(main, R.id.menu_sort_by_number_of_songs);
        // By number of songs, most first: Night Roads has 3, Daybreak 2, Open Sky 1.
        expect("[Night Roads, Daybreak, Open Sky]", () -> titles(main, ALBUMS));
        menu(main, R.id.menu_sort_by_za);
        expect("[Open Sky, Night Roads, Daybreak]", () -> titles(main, ALBUMS));
    }

    @Test
    public void artistsTabOpensArtistAndSorts() {
        MainActivity main = open();
        showTab(main, 2);
        expect("[Anna Berg|2 albums • 3 songs, Harbor Quartet|1 album • 2 songs, Kai Moreno|1 album • 1 song]", () -> rows(main, ARTISTS).toString());
        row(main, ARTISTS, 1).performClick();
        AppHost.run(100);
        assertEquals(ArtistDetailActivity.class.getName(), started(main));
        assertEquals("Harbor Quartet", PlayerState.getInstance().sessionArtist);
        menu(main, R.id.menu_sort_by_za);
        expect("[Kai Moreno, Harbor Quartet, Anna Berg]", () -> titles(main, ARTISTS));
        menu(main, R.id.menu_sort_by_number_of_songs);
        expect("[Anna Berg, Harbor Quartet, Kai Moreno]", () -> titles(main, ARTISTS));
    }

    @Test
    public void playlistsTabListsBuiltInsAndOpensPlaylist() {
        // Auto playlists must be enabled before the screen is built for the built-in ones to be
        // listed.
        settings().setShowAutoPlaylist(true);
        MainActivity main = open();
        showTab(main, 3);
        // The three built-ins come before the user's Favourites.
        expect("[Last added, Recently played, Top tracks, Favourites]", () -> titles(main, PLAYLISTS));
        expect("Favourites| 2 Songs", () -> rows(main, PLAYLISTS).get(3));
        row(main, PLAYLISTS, 3).performClick();
        assertEquals(PlaylistDetailActivity.class.getName(), started(main));
        assertEquals("Favourites", PlayerState.getInstance().playlistName);
        // Type 3 marks a user playlist; the first built-in, Last added, opens as type 0.
        assertEquals(3, PlayerState.getInstance().playlistType);
        row(main, PLAYLISTS, 0).performClick();
        assertEquals(0, PlayerState.getInstance().playlistType);
    }

    @Test
    public void genresTabOpensGenreWithoutSortMenu() {
        MainActivity main = open();
        showTab(main, 4);
        // Row 1 is Jazz, the genre tapped next.
        expect("[Pop|2 Songs, Jazz|3 Songs, Rock|1 Songs]", () -> rows(main, GENRES).toString());
        row(main, GENRES, 1).performClick();
        AppHost.run(100);
        assertEquals(GenresDetailActivity.class.getName(), started(main));
        assertEquals("Jazz", PlayerState.getInstance().genreName);
        MenuBuilder menu = new MenuBuilder(main);
        // With the genres tab current, preparing the menu drops the sort items but keeps the
        // equalizer action.
        main.onPrepareOptionsMenu(menu);
        assertEquals(null, menu.findItem(R.id.menu_sort_by_az));
        assertTrue(menu.findItem(R.id.action_equalizer) != null);
    }

    @Test
    public void foldersTabOpensFolderAndSorts() {
        MainActivity main = open();
        showTab(main, 5);
        expect("[Download ( 1 Songs ), Jazz ( 3 Songs ), Pop ( 2 Songs )]", () -> titles(main, FOLDERS));
        row(main, FOLDERS, 1).performClick();
        AppHost.run(100);
        assertEquals(FolderDetailActivity.class.getName(), started(main));
        // Only the folder path's end is checked, since its start depends on the device's storage
        // directory.
        assertTrue(PlayerState.getInstance().sessionFolder.endsWith("Music/Jazz"));
        menu(main, R.id.menu_sort_by_za);
        expect("[Pop ( 2 Songs ), Jazz ( 3 Songs ), Download ( 1 Songs )]", () -> titles(main, FOLDERS));
        menu(main, R.id.menu_sort_by_number_of_songs);
        // By number of songs, most first: Jazz 3, Pop 2, Download 1.
        expect("[Jazz ( 3 Songs ), Pop ( 2 Songs ), Download ( 1 Songs )]", () -> titles(main, FOLDERS));
    }

    /** The row popups of the albums, artists, genres and folders tabs act on the songs of their row. */
    @Test
    public void tabPopupsActOnTheirRowsSongs() throws Exception {
        MainActivity main = open();
        // Starts from a known queue of song ids 3 and 2 at position 0, so each popup's effect
        // shows in the ids.
        MusicPlayer.playAll(main, new long[]{3, 2}, 0, -1, AppUtils.PlaySource.NA, false);
        popup(main, 1, ALBUMS, 0, R.id.m_album_popupmenu, R.id.popup_song_addto_queue);
        // Adding Daybreak to the queue appends its two songs, ids 1 and 2, after 3 and 2, keeping
        // the repeat of 2.
        expect("[3, 2, 1, 2]", () -> Arrays.toString(MusicPlayer.getQueue()));
        popup(main, 2, ARTISTS, 1, R.id.m_artist_popupmenu, R.id.popup_song_play_next);
        // Play next on Harbor Quartet inserts its songs 3 and 4 right after the current position
        // 0.
        expect("[3, 3, 4, 2, 1, 2]", () -> Arrays.toString(MusicPlayer.getQueue()));
        popup(main, 4, GENRES, 2, R.id.mgenres_popupmenu, R.id.popup_song_play);
        // Playing the Rock genre replaces the queue with its one song and opens the player screen.
        expect("[6]", () -> Arrays.toString(MusicPlayer.getQueue()));
        // Compared by suffix, since the class is not imported here.
        assertTrue(started(main).endsWith("NowPlayingActivityClassicalStyle"));
        popup(main, 5, FOLDERS, 0, R.id.mfolder_popupmenu, R.id.popup_song_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        expect("[Jazz ( 3 Songs ), Pop ( 2 Songs )]", () -> titles(main, FOLDERS));
        // Deleting the Download folder removes its song's file from storage, not just the row.
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "Download/Paper Planes.wav").exists());
    }

    /** A genre's delete, then another genre's action picked before the delete's dialog shows: each acts on its own genre. */
    @Test
    public void genrePopupActionsKeepTheirRows() throws Exception {
        MainActivity main = open();
        // A one-song queue, so the add to queue below shows as a single appended id.
        MusicPlayer.playAll(main, new long[]{1}, 0, -1, AppUtils.PlaySource.NA, false);
        showTab(main, 4);
        row(main, GENRES, 1).findViewById(R.id.mgenres_popupmenu).performClick();
        AppHost.clickPopupItem(R.id.popup_song_delete);
        AppHost.run(100);
        // The delete's dialog is still pending when row 2, Rock, gets its own action.
        row(main, GENRES, 2).findViewById(R.id.mgenres_popupmenu).performClick();
        AppHost.clickPopupItem(R.id.popup_song_addto_queue);
        AppHost.run(700);
        // Rock's song 6 was appended, not Jazz's songs, so the second action kept its own row.
        assertEquals("[1, 6]", Arrays.toString(MusicPlayer.getQueue()));
        // The pending dialog still names Jazz, the row it was opened for.
        assertEquals("Delete Jazz ?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    private static void popup(MainActivity main, int slot, int list, int row, int button, int item) throws Exception {
        showTab(main, slot);
        row(main, list, row).findViewById(button).performClick();
        AppHost.clickPopupItem(item);
        // 700 ms lets the picked action and any reload it starts finish before the caller checks.
        AppHost.run(700);
    }

    /** The stored tab order places each tab, and the screen's actions follow the tab to its slot. */
    @Test
    public void tabOrderSettingPlacesTabs() {
        // Stored before the screen is built; with this value the pager lists the tabs in the order
        // asserted below.
        settings().setTrackTagIndex(654321);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(5000);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) names.add(pager.getAdapter().getPageTitle(i));
        assertEquals("[Folder, Genres, Playlist, Artists, Albums, Songs]", names.toString());
        // Folders now sit in slot 0, the first tab shown.
        expect("[Download ( 1 Songs ), Jazz ( 3 Songs ), Pop ( 2 Songs )]", () -> titles(main, FOLDERS));
        // The sort menu acts on the tab in slot 0, now folders, not on songs.
        menu(main, R.id.menu_sort_by_za);
        expect("[Pop ( 2 Songs ), Jazz ( 3 Songs ), Download ( 1 Songs )]", () -> titles(main, FOLDERS));
        // Songs moved to slot 5, the last tab.
        showTab(main, 5);
        expect(TITLES, () -> titles(main, SONGS));
        // Row 4 in title order is Paper Planes.
        row(main, SONGS, 4).performClick();
        AppHost.run(200);
        assertEquals("Paper Planes", MusicPlayer.getTrackName());
        // The albums list loads in its new place too, in its default A to Z order.
        expect("[Daybreak, Night Roads, Open Sky]", () -> titles(main, ALBUMS));
    }

    /** Without auto playlists only the user's playlists are listed, and each opens as a user playlist. */
    @Test
    public void playlistsTabWithoutAutoPlaylists() {
        MainActivity main = open();
        showTab(main, 3);
        expect("[Favourites]", () -> titles(main, PLAYLISTS));
        row(main, PLAYLISTS, 0).performClick();
        // Without auto playlists, Favourites is at row 0 and still opens as type 3.
        assertEquals(3, PlayerState.getInstance().playlistType);
        assertEquals(PlaylistDetailActivity.class.getName(), started(main));
    }
}
