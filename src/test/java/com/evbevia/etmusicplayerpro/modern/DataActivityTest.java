/*
 * Drives DataActivity under Robolectric after AppHost.setUp and new-style setting 2, then checks
 * its tabs, song list, bottom bar, sort menu, selection actions and drawer through the views the
 * activity inflates. Private helpers read list rows by adapter position, join the song titles,
 * read the bottom bar's title and artist, report the next started activity, and read the
 * play/pause drawable's shape by reflection. Each test reuses the activity built in setUp. Tests
 * call AppHost.run after each click before asserting, because the results are read only after that
 * call returns.
 */
package com.evbevia.etmusicplayerpro.modern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayerpro.Activity.AboutActivity;
import com.evbevia.etmusicplayerpro.Activity.DataActivity;
import com.evbevia.etmusicplayerpro.Activity.NewSettingActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** DataActivity, the library of the modern style: tabs, bottom bar, menus, selection actions and drawer. */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {
    /**
     * Resource ids of the song list and the album list, passed as the list argument of row and
     * titles.
     */
    private static final int SONGS = R.id.fragment_msong_recyclerView, ALBUMS = R.id.fragment_malbum_recyclerview;
    private DataActivity data;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // Set before buildActivity so the activity already sees style 2 when it is created;
        // changing it afterwards would not affect this instance.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setNewStyleSetting(2);
        data = Robolectric.buildActivity(DataActivity.class).setup().get();
        // A longer run than the 300–400 used after clicks, made before any test reads the lists.
        AppHost.run(3000);
    }

    private View row(int list, int i) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws a NullPointerException for rows outside the bound range.
        return ((RecyclerView) data.findViewById(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    private String titles(int list) {
        List<String> out = new ArrayList<>();
        // Walks every adapter item, so every item must be bound; with six songs all rows are
        // expected on screen.
        for (int i = 0; i < ((RecyclerView) data.findViewById(list)).getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Only rows that contain msong_title can be read, which is why this is used only with
            // SONGS.
            out.add(((TextView) row.findViewById(R.id.msong_title)).getText().toString());
        }
        return out.toString();
    }

    private String bar() {
        return ((TextView) data.findViewById(R.id.txt_binding_playing_song_title_main)).getText() + " - "
                + ((TextView) data.findViewById(R.id.txt_binding_author_main)).getText();
    }

    private String started() {
        Intent next = shadowOf(data).getNextStartedActivity();
        // Returns the class name for an explicit intent, the action for an implicit one, and null
        // when nothing was started; getNextStartedActivity consumes the intent, so each call sees
        // the next launch.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    /** The play/pause icon's shape: 0 is play, 1 is pause. */
    private float iconProgress() throws Exception {
        // Reflection on the private field, so renaming it in PlayPauseDrawable breaks this helper.
        Field progress = PlayPauseDrawable.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getFloat(((ImageButton) data.findViewById(R.id.btnPlayPause)).getDrawable());
    }

    @Test
    public void tabsBottomBarAndSortMenu() throws Exception {
        ViewPager pager = data.findViewById(R.id.main_viewPager);
        List<CharSequence> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.add(pager.getAdapter().getPageTitle(i));
        assertEquals("[Songs, Albums, Artists, Playlist, Genres, Folder]", tabs.toString());
        assertEquals("[Blue Street, Evening Tide, Late Train, Morning Light, Paper Planes, Slow River]", titles(SONGS));
        assertEquals(MusicPlayer.getTrackName() + " - " + MusicPlayer.getArtistName(), bar());

        data.findViewById(R.id.btn_skip_next).performClick();
        AppHost.run(400);
        assertEquals(MusicPlayer.getTrackName() + " - " + MusicPlayer.getArtistName(), bar());
        // The state is captured before the click so the test works from either starting state: if
        // it was playing, it must now be paused and show the play shape (0).
        boolean playing = MusicPlayer.isPlaying();
        data.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(400);
        assertEquals(!playing, MusicPlayer.isPlaying());
        assertEquals("pause shows while playing", playing ? 0f : 1f, iconProgress(), 0f);

        // Z-A must reverse the six titles checked above.
        shadowOf(data).clickMenuItem(R.id.menu_sort_by_za);
        AppHost.run(300);
        assertEquals("[Slow River, Paper Planes, Morning Light, Late Train, Evening Tide, Blue Street]", titles(SONGS));
        // A bare View carrying the action_tracks id stands in for the menu option view, so
        // onMenuOptionClicked sees the tracks tab selected before the A-Z item is clicked.
        View tracks = new View(data);
        tracks.setId(R.id.action_tracks);
        data.onMenuOptionClicked(tracks);
        shadowOf(data).clickMenuItem(R.id.menu_sort_by_az);
        // After A-Z with tracks selected, the stored song order must equal MediaStore's default
        // sort order.
        assertEquals(MediaStore.Audio.Media.DEFAULT_SORT_ORDER, AppSettings.getInstance(data).getSongSortOrder());

        data.findViewById(R.id.bottom_bar).performClick();
        AppHost.run(300);
        assertEquals(NowPlayingActivity.class.getName(), started());
    }

    /** The selection actions run on every tab's selection, albums included. */
    @Test
    public void selectionActionsCoverAlbumsAndSongs() {
        // A long press on album row 1 and then on song row 4 builds one selection across two tabs.
        row(ALBUMS, 1).performLongClick();
        row(SONGS, 4).performLongClick();
        AppHost.run(300);
        assertTrue(PlayerState.getInstance().selectionMode);

        shadowOf(data).clickMenuItem(R.id.action_share);
        AppHost.run(300);
        Intent share = shadowOf(data).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Four files are expected: the three songs of the selected album plus the one selected
        // song.
        assertEquals("Night Roads' 3 songs and Paper Planes", 4, files.size());

        shadowOf(data).clickMenuItem(R.id.action_song_play);
        AppHost.run(300);
        assertEquals(4, MusicPlayer.getQueue().length);

        // Back leaves selection mode and restores the app title in the action bar.
        data.onBackPressed();
        assertFalse(PlayerState.getInstance().selectionMode);
        assertEquals(data.getString(R.string.app_title), data.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        NavigationView drawer = data.findViewById(R.id.nav_view);
        // Drawer items are triggered through the menu rather than by touching the drawer, and each
        // must launch its screen.
        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        AppHost.run(300);
        assertEquals(NewSettingActivity.class.getName(), started());
        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        AppHost.run(300);
        assertEquals(AboutActivity.class.getName(), started());
    }
}
