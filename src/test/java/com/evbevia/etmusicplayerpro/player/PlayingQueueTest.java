/*
 * Tests the play-queue screen reached from the classical player's queue button. openQueue opens
 * the player, selects and pauses a queue entry, follows the started queue activity and waits for
 * rows. It stores the RecyclerView in the list field that rows, rowMenu and drag all read. Each
 * edit is checked twice: on screen through the row titles and star, and in MusicPlayer's queue of
 * song ids. The seeded ids map as 3 Blue Street, 2 Evening Tide, 5 Late Train, 1 Morning Light, 6
 * Paper Planes, 4 Slow River.
 */
package com.evbevia.etmusicplayerpro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.Activity.PlayingQueueActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16: the play queue screen, opened from the now-playing screen's queue button. */
@RunWith(RobolectricTestRunner.class)
public class PlayingQueueTest {
    /**
     * Set by openQueue; every helper below needs openQueue to run first.
     */
    private RecyclerView list;

    /** Opens the queue with the song at index playing paused, so no song ends meanwhile. */
    private PlayingQueueActivity openQueue(int index) throws Exception {
        NowPlayingActivityClassicalStyle player = Screens.open(NowPlayingActivityClassicalStyle.class, null);
        MusicPlayer.setQueuePosition(index);
        // open leaves the song playing, so this call pauses the newly selected entry.
        MusicPlayer.playOrPause();
        player.findViewById(R.id.btnGotoPlaylist).performClick();
        // Turns the recorded start from the queue button into the built queue activity.
        PlayingQueueActivity queue = (PlayingQueueActivity) AppHost.follow();
        list = queue.findViewById(R.id.playing_queue_recyclerview);
        // Polls up to 100 times at 50 ms, 5 s of host time, until rows are laid out. If none
        // appear, the empty list makes later assertions fail.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) AppHost.run(50);
        return queue;
    }

    /** The titles shown, the playing row marked with a star. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.mqueue_song_title);
            // Rows are told apart by title color: any color other than opaque white is taken as
            // the playing row and gets "*".
            rows.add(title.getText() + (title.getCurrentTextColor() == 0xFFFFFFFF ? "" : "*"));
        }
        return rows;
    }

    private void rowMenu(int row, int item) {
        // The row's end area opens its popup menu. After the item is clicked, 100 ms lets the
        // queue change reach the list.
        list.getChildAt(row).findViewById(R.id.end_layout).performClick();
        AppHost.clickPopupItem(item);
        AppHost.run(100);
    }

    /**
     * Ten moves 20 ms apart give the drag handling time between events. The final 500 ms run lets
     * the drop animation settle before rows are read.
     */
    private void drag(float x, float fromY, float toY) {
        Screens.touch(list, MotionEvent.ACTION_DOWN, x, fromY);
        for (int k = 1; k <= 10; k++) {
            Screens.touch(list, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * k / 10);
            AppHost.run(20);
        }
        Screens.touch(list, MotionEvent.ACTION_UP, x, toY);
        AppHost.run(500);
    }

    @Test
    public void queueShowsPlaysMovesAndRemovesSongs() throws Exception {
        PlayingQueueActivity queue = openQueue(1);
        assertEquals(Arrays.asList("Blue Street", "Evening Tide*", "Late Train", "Morning Light", "Paper Planes", "Slow River"), rows());
        // Tapping a row plays it, so the star moves to Morning Light.
        list.getChildAt(3).performClick();
        AppHost.run(200);
        assertEquals("Morning Light", MusicPlayer.getTrackName());
        assertEquals("Morning Light*", rows().get(3));
        // Pauses again so the song cannot end during the drags below.
        MusicPlayer.playOrPause();
        AppHost.run(500);

        View handle = list.getChildAt(0).findViewById(R.id.reorder);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float rowHeight = list.getChildAt(0).getHeight();
        // The handle's window x minus the list's window x, plus half the handle's width, gives the
        // handle's centre in list coordinates. Dragging from mid row 0 to 4.2 row heights moves
        // Blue Street (id 3) from first to fourth, giving {2, 5, 1, 3, 6, 4}.
        drag(at[0] - origin[0] + handle.getWidth() / 2f, rowHeight / 2, rowHeight * 4.2f);
        assertArrayEquals(new long[]{2, 5, 1, 3, 6, 4}, MusicPlayer.getQueue());
        assertEquals(Arrays.asList("Evening Tide", "Late Train", "Morning Light*", "Blue Street", "Paper Planes", "Slow River"), rows());

        // At 4.5 row heights the touch is on row 4, Paper Planes. The 200 px rightward swipe
        // removes id 6 from the queue.
        float y = rowHeight * 4.5f;
        Screens.touch(list, MotionEvent.ACTION_DOWN, 120, y);
        for (int k = 1; k <= 10; k++) {
            Screens.touch(list, MotionEvent.ACTION_MOVE, 120 + k * 20, y);
            AppHost.run(10);
        }
        Screens.touch(list, MotionEvent.ACTION_UP, 320, y);
        AppHost.run(800);
        assertArrayEquals(new long[]{2, 5, 1, 3, 4}, MusicPlayer.getQueue());
        // Removing row 0 through its menu drops Evening Tide (id 2).
        rowMenu(0, R.id.popup_song_remove);
        assertArrayEquals(new long[]{5, 1, 3, 4}, MusicPlayer.getQueue());
        assertEquals(Arrays.asList("Late Train", "Morning Light*", "Blue Street", "Slow River"), rows());

        // The add-all dialog lists playlists, and the second item is picked. Favourites must end
        // with each of the queue's ids 5, 1, 3, 4 exactly once.
        queue.findViewById(R.id.btnAddAllSongToPlaylist).performClick();
        AppHost.run(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Arrays.asList(1L, 3L, 5L, 4L), Screens.playlistSongs("Favourites"));
    }

    /** Queue edits around the playing song keep it playing and marked: play next, remove above, remove it. */
    @Test
    public void queueEditsKeepThePlayingSong() throws Exception {
        // Starts with Late Train (index 2) as the current, paused song.
        openQueue(2);
        // Play next on Slow River inserts a copy right after the current entry and keeps the
        // original, so id 4 appears twice.
        rowMenu(5, R.id.popup_song_play_next);
        assertArrayEquals(new long[]{3, 2, 5, 4, 1, 6, 4}, MusicPlayer.getQueue());
        assertEquals(Arrays.asList("Blue Street", "Evening Tide", "Late Train*", "Slow River", "Morning Light", "Paper Planes", "Slow River"), rows());
        // Removing a row above the current one shifts its position from 2 to 1 while the same song
        // stays current.
        rowMenu(0, R.id.popup_song_remove);
        assertEquals(1, MusicPlayer.getQueuePosition());
        assertEquals("Late Train", MusicPlayer.getTrackName());
        assertEquals("Late Train*", rows().get(1));
        // Removing the current row makes the next entry, Slow River, current at the same position
        // 1.
        rowMenu(1, R.id.popup_song_remove);
        assertArrayEquals(new long[]{2, 4, 1, 6, 4}, MusicPlayer.getQueue());
        assertEquals("Slow River", MusicPlayer.getTrackName());
        assertEquals(Arrays.asList("Evening Tide", "Slow River*", "Morning Light", "Paper Planes", "Slow River"), rows());
    }
}
