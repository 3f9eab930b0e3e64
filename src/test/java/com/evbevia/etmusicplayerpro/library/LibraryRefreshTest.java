/*
 * Robolectric tests that library changes made from one tab reach the tabs that show them, using
 * the helpers of LibraryTabsTest. A delete from the albums tab must reload the visible tab at
 * once, while the songs and artists tabs show stale rows until they are brought into view.
 * Creating a playlist must refresh the playlists tab. Hiding a folder must drop it and its songs
 * from the library. Unhiding it in the hidden-folder settings screen restarts the app through the
 * splash screen, and a fresh library screen then shows every song again.
 */
package com.evbevia.etmusicplayerpro.library;

import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.ALBUMS;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.ARTISTS;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.FOLDERS;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.PLAYLISTS;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.SONGS;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.open;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.row;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.rows;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.showTab;
import static com.evbevia.etmusicplayerpro.library.LibraryTabsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.FolderHiddenSettingActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J44: deletes, playlist edits and hidden folders reload the library tabs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRefreshTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** A delete reloads the visible tab at once and every other tab when it is shown. */
    @Test
    public void deleteReloadsVisibleTabThenOthersWhenShown() throws Exception {
        MainActivity main = open();
        // Slot 1 is the albums tab in the default tab order.
        showTab(main, 1);
        // Album row 0 is Daybreak, Anna Berg's two-song album.
        row(main, ALBUMS, 0).findViewById(R.id.m_album_popupmenu).performClick();
        AppHost.clickPopupItem(R.id.popup_song_delete);
        // The confirmation dialog appears after the popup's handler runs, so it is polled for, not
        // read at once.
        LibraryTabsTest.expect(true, () -> ShadowDialog.getLatestDialog() != null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.run(500);
        // The albums tab is visible, so Daybreak is gone from it without a tab switch.
        LibraryTabsTest.expect("[Night Roads, Open Sky]", () -> titles(main, ALBUMS));
        // The songs tab was not on screen, so it still holds all six rows until it is shown.
        assertEquals(6, rows(main, SONGS).size());
        showTab(main, 0);
        // Showing the songs tab reloads it: Daybreak's Evening Tide and Morning Light are gone.
        LibraryTabsTest.expect("[Blue Street, Late Train, Paper Planes, Slow River]", () -> titles(main, SONGS));
        showTab(main, 2);
        // Anna Berg drops from two albums and three songs to the one album and song she has left.
        LibraryTabsTest.expect("Anna Berg|1 album • 1 song", () -> rows(main, ARTISTS).get(0));
    }

    @Test
    public void createdPlaylistReloadsPlaylistsTab() {
        MainActivity main = open();
        // Slot 3 holds the playlists tab and its create button.
        showTab(main, 3);
        main.findViewById(R.id.btnCreateNewPlaylist).performClick();
        AppHost.run(100);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Road Trip");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.run(300);
        // The new playlist appears after the existing Favourites.
        LibraryTabsTest.expect("[Favourites, Road Trip]", () -> titles(main, PLAYLISTS));
    }

    /** A hidden folder leaves the folders tab and the next loads; unhiding restarts the app through the splash. */
    @Test
    public void hiddenFolderLeavesLibraryUntilUnhidden() throws Exception {
        MainActivity main = open();
        showTab(main, 5);
        // Folder row 0 is Download, the folder holding Paper Planes.
        row(main, FOLDERS, 0).findViewById(R.id.mfolder_popupmenu).performClick();
        AppHost.clickPopupItem(R.id.popup_hide);
        AppHost.run(200);
        // Only the other two folders remain listed.
        LibraryTabsTest.expect("[Jazz ( 3 Songs ), Pop ( 2 Songs )]", () -> titles(main, FOLDERS));
        showTab(main, 0);
        // Sorting reloads the songs tab, which must now leave out Paper Planes, the song in the
        // hidden folder.
        LibraryTabsTest.menu(main, R.id.menu_sort_by_az);
        LibraryTabsTest.expect("[Blue Street, Evening Tide, Late Train, Morning Light, Slow River]", () -> titles(main, SONGS));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_hidden_folder, 0);
        Activity hidden = AppHost.follow();
        assertTrue(hidden instanceof FolderHiddenSettingActivity);
        CheckBox download = ((androidx.recyclerview.widget.RecyclerView) hidden.findViewById(R.id.recycleView))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_folder_hidden);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        hidden.findViewById(R.id.btnGoBack).performClick();
        // Leaving the settings screen after a change restarts the app through the splash screen
        // rather than just returning.
        Intent restart = shadowOf(hidden).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The stored folder list that BitmapLoader.getFolders reads is empty once Download is
        // unhidden.
        assertTrue(BitmapLoader.getFolders(RuntimeEnvironment.getApplication()).isEmpty());
        MainActivity again = open();
        // A library screen opened after the restart lists all six songs again.
        LibraryTabsTest.expect(LibraryTabsTest.TITLES, () -> titles(again, SONGS));
    }
}
