/*
 * Drives the library's Playlists tab through its taps, popups and Material dialogs, then checks
 * both the rows on screen and what the media store holds. openTab builds MainActivity and must run
 * first in each test, because it sets main and tab, which rowPopup and the asserts read. Name
 * dialogs go through enter, which always works on the latest dialog. stored() reads playlists back
 * through the repository and loader, so each change is checked after it is written and not just
 * after it is drawn. The shared Screen helpers find rows, fragments and popup menus.
 */
package com.evbevia.etmusicplayerpro.detail;

import static com.evbevia.etmusicplayerpro.detail.Screen.*;
import static com.evbevia.etmusicplayerpro.testutil.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.fragments.PlaylistFragment;
import com.evbevia.etmusicplayerpro.fragments.SongFragment;
import com.evbevia.etmusicplayerpro.model.Playlist;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.query.PlaylistRepository;
import com.evbevia.etmusicplayerpro.query.PlaylistSongsLoader;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J22 (and J21's built-in lists): playlists made, filled, renamed, deleted and reordered from the Playlists tab. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Application context, used to read the media store and settings; set anew for each test.
     */
    private Context context;
    /**
     * Set by openTab, so a test that never calls it has no activity here.
     */
    private MainActivity main;
    /**
     * The Playlists tab's list, set by openTab; rowPopup and the row asserts read it.
     */
    private RecyclerView tab;

    @Before
    public void setUp() throws Exception {
        // Runs before anything here touches the app, so every test starts from the same host
        // state.
        AppHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    /** Opens the library on its Playlists tab with n rows listed. */
    private void openTab(int n) {
        // The ViewPager page index 3 below is the Playlists tab; rows load later, so the wait on
        // the row count must come after the page switch.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_viewPager)).setCurrentItem(3);
        // Found through the fragment, since the tab's list lives in PlaylistFragment's view and
        // not in the activity layout.
        tab = fragment(main, PlaylistFragment.class).getView().findViewById(R.id.fragment_mplaylist_recyclerview);
        // Rows appear after loading, so the caller's expected count is the signal that the tab is
        // ready.
        until(() -> tab.getChildCount() == n);
    }

    /** Stored playlists "name:song titles", as the media store holds them. */
    private String stored() {
        // Format: each playlist's name and a colon, then each song title followed by a comma, with
        // playlists split by one space; for example "Favourites:Morning Light,Blue Street, Road
        // Trip:Slow River,".
        StringBuilder text = new StringBuilder();
        for (Playlist playlist : PlaylistRepository.getPlaylists(context, false)) {
            text.append(text.length() > 0 ? " " : "").append(playlist.getName()).append(":");
            for (SongInfo song : PlaylistSongsLoader.getSongsInPlaylist(context, playlist.getId())) text.append(song.getTitle()).append(",");
        }
        return text.toString();
    }

    /**
     * Always the most recent dialog, so callers must first wait for the one they want to be
     * showing.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a name into the dialog shown last and confirms it. */
    private static void enter(String name) {
        // The wait needs an input field too, which tells a name dialog apart from a list or
        // confirm dialog that may still be the latest.
        until(() -> dialog() != null && dialog().isShowing() && dialog().getInputEditText() != null);
        dialog().getInputEditText().setText(name);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Gives the app 100 ms to act on the confirm, for example to show its toast or refresh the
        // list.
        AppHost.run(100);
    }

    /**
     * row counts among the rows shown, so 0 is the first visible playlist.
     */
    private void rowPopup(int row, String item) {
        tab.getChildAt(row).findViewById(R.id.mplaylist_popupmenu).performClick();
        popup(item);
    }

    /** J22: create an empty playlist, add a song to it, rename it, delete it. */
    @Test
    public void createAddRenameDelete() throws Exception {
        // One row at the start: the stored Favourites, with the built-in lists hidden.
        openTab(1);
        main.findViewById(R.id.btnCreateNewPlaylist).performClick();
        enter("Road Trip");
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        // The new row comes in after a reload, so the wait comes before the title check.
        until(() -> tab.getChildCount() == 2);
        assertEquals("Favourites|Road Trip", rows(tab, R.id.mplaylist_title));

        // The songs tab's list; child 5 is the row expected to be Slow River, the song the store
        // shows later.
        RecyclerView songs = fragment(main, SongFragment.class).getView().findViewById(R.id.fragment_msong_recyclerView);
        songs.getChildAt(5).findViewById(R.id.end_layout).performClick();
        popup("Add to playlist");
        until(() -> dialog() != null && dialog().isShowing());
        // The first entry creates a playlist and the rest are playlists, so adapter position 2 is
        // Road Trip.
        assertEquals("Create new playlist|Favourites|Road Trip", String.join("|", dialog().getItems()));
        dialog().getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Favourites:Morning Light,Blue Street, Road Trip:Slow River,", stored());

        // Row 1 is Road Trip, because Favourites stays first.
        rowPopup(1, "Rename playlist");
        enter("Long Drive");
        // The rename shows only after a refresh, so the test waits for the last title to change.
        until(() -> rows(tab, R.id.mplaylist_title).endsWith("Long Drive"));
        assertEquals("Favourites|Long Drive", rows(tab, R.id.mplaylist_title));
        assertEquals("Favourites:Morning Light,Blue Street, Long Drive:Slow River,", stored());

        rowPopup(1, "Delete");
        // The latest dialog may still be the rename dialog, so the wait asks for one without an
        // input field, which is the delete confirmation.
        until(() -> dialog().isShowing() && dialog().getInputEditText() == null);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.run(100);
        assertEquals("Favourites", rows(tab, R.id.mplaylist_title));
        assertEquals("Favourites:Morning Light,Blue Street,", stored());
    }
    /** An empty name is refused when creating and renaming; a taken name gets "could not create"; row 0 of "add to playlist" creates one holding the songs. */
    @Test
    public void namesAndCreateWithSongs() throws Exception {
        // Starts from Favourites alone, so its name is already taken.
        openTab(1);
        main.findViewById(R.id.btnCreateNewPlaylist).performClick();
        until(() -> dialog() != null && dialog().isShowing());
        // The confirm button stays off while the name is empty.
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        enter("Favourites");
        // A name already in use gives a failure toast and adds no playlist, as the later store
        // check shows.
        assertEquals("Could not create the playlist", ShadowToast.getTextOfLatestToast());
        rowPopup(0, "Rename playlist");
        until(() -> dialog().isShowing() && dialog().getInputEditText() != null);
        // Clearing the text turns the confirm off again, so a rename to an empty name cannot be
        // sent.
        dialog().getInputEditText().setText("");
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog().dismiss();
        // Dismissing the rename dialog leaves the store as it was.
        assertEquals("Favourites:Morning Light,Blue Street,", stored());

        RecyclerView songs = fragment(main, SongFragment.class).getView().findViewById(R.id.fragment_msong_recyclerView);
        // Song row 4 is the one that becomes Paper Planes in Mix.
        songs.getChildAt(4).findViewById(R.id.end_layout).performClick();
        popup("Add to playlist");
        until(() -> dialog() != null && dialog().isShowing() && dialog().getRecyclerView() != null);
        // Position 0 is "Create new playlist"; it opens a name dialog, which enter fills in next.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        enter("Mix");
        assertEquals("Favourites:Morning Light,Blue Street, Mix:Paper Planes,", stored());
        assertEquals("1 track added to the playlist", ShadowToast.getTextOfLatestToast());
    }

    /** With the built-in lists shown they come first and offer no rename or delete, nor their songs a "remove". */
    @Test
    public void builtInPlaylists() throws Exception {
        // Turning this setting on before the activity is built adds three built-in lists above
        // Favourites, so the tab shows 4 rows.
        AppSettings.getInstance(context).setShowAutoPlaylist(true);
        openTab(4);
        assertEquals("Last added|Recently played|Top tracks|Favourites", rows(tab, R.id.mplaylist_title));
        tab.getChildAt(0).findViewById(R.id.mplaylist_popupmenu).performClick();
        // A built-in list's menu ends at Share, while Favourites in row 3 adds Rename and Delete.
        assertEquals("Play|Play next|Add to queue|Share", popupItems());
        // Each menu is left through its Share item before the next row's menu opens.
        popup("Share");
        tab.getChildAt(3).findViewById(R.id.mplaylist_popupmenu).performClick();
        assertEquals("Play|Play next|Add to queue|Share|Rename playlist|Delete", popupItems());
        popup("Share");

        tab.getChildAt(0).performClick();
        // Opening a row starts a detail screen, and AppHost.follow gives the activity that was
        // started.
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.playlist_detail_recyclerview);
        // Row 0 is Last added, which is expected to list 6 songs.
        until(() -> list.getChildCount() == 6);
        list.getChildAt(0).findViewById(R.id.end_layout).performClick();
        assertFalse(popupItems().contains("Remove"));
    }

    /** In a stored playlist a drag by the handle and "remove" change the playlist in the media store. */
    @Test
    public void reorderAndRemoveStored() throws Exception {
        // Opens Favourites, whose two songs start as Morning Light then Blue Street.
        openTab(1);
        tab.getChildAt(0).performClick();
        Activity screen = AppHost.follow();
        RecyclerView list = screen.findViewById(R.id.playlist_detail_recyclerview);
        until(() -> list.getChildCount() == 2);
        View handle = list.getChildAt(0).findViewById(R.id.reorder);
        // The handle's centre is worked out relative to the list, because the touch events go to
        // the list, which reads them in its own coordinates.
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Ten moves of a sixth of a row each drag the handle down about 1.67 rows, far enough to
        // carry the first song past the second.
        float step = list.getChildAt(0).getHeight() / 6f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            // After each move, queued work runs so the drag helper handles it before the next
            // event.
            AppHost.run(0);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
        // The 300 ms after release lets the drop finish and the new order be written before it is
        // read back.
        AppHost.run(300);
        assertEquals("Blue Street|Morning Light", rows(list, R.id.mqueue_song_title));
        assertEquals("Favourites:Blue Street,Morning Light,", stored());

        // After the swap, row 1 is Morning Light, so Remove takes it away.
        list.getChildAt(1).findViewById(R.id.end_layout).performClick();
        popup("Remove");
        AppHost.run(100);
        assertEquals("Blue Street", rows(list, R.id.mqueue_song_title));
        assertEquals("Favourites:Blue Street,", stored());
    }
}
