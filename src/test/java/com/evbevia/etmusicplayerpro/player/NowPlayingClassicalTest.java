/*
 * Opens the classical and square now-playing screens through Screens.open and checks each control
 * against MusicPlayer, PlayerState, AppSettings, toasts, dialogs and started intents. Each test
 * opens a fresh screen, clicks a button, advances time with AppHost.run or ShadowLooper, and then
 * asserts. The more helper reaches overflow-menu actions through the popup. Playback tests assume
 * a queue whose order, as the shuffle assertions show, is 3, 2, 5, 1, 6, 4, with the songs Blue
 * Street then Evening Tide at its head.
 */
package com.evbevia.etmusicplayerpro.player;

import static com.evbevia.etmusicplayerpro.player.Screens.open;
import static com.evbevia.etmusicplayerpro.player.Screens.started;
import static com.evbevia.etmusicplayerpro.player.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingSquareImageStyle;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

/** The classical and square now-playing screens (J12, J13) and their speed, shuffle/repeat, seek and volume (J33–J35). */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingClassicalTest {
    /**
     * Opens the overflow popup, picks the item by id, then advances 50 so the chosen action has
     * run before the caller checks started().
     */
    private static void more(Activity a, int item) {
        a.findViewById(R.id.btnMoreOption).performClick();
        AppHost.clickPopupItem(item);
        AppHost.run(50);
    }

    @Test
    public void classicalScreenShowsAndControlsTheSong() throws Exception {
        Activity a = open(NowPlayingActivityClassicalStyle.class, null);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));
        assertEquals("Harbor Quartet", text(a, R.id.txt_artist_playing_song));
        // The first song's length, formatted as minutes and seconds.
        assertEquals("0:04", text(a, R.id.txtTotalTime));
        a.findViewById(R.id.btnPlayNextSong).performClick();
        AppHost.run(300);
        assertEquals("Evening Tide", text(a, R.id.txt_title_playing_song));
        a.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        assertFalse(MusicPlayer.isPlaying());

        a.findViewById(R.id.btnShare).performClick();
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share must carry the song playing after the skip, so the stream path names Evening Tide.
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Evening Tide.wav"));

        a.findViewById(R.id.btnAddSongToPlaylist).performClick();
        AppHost.run(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        // The list ends with 2, the id the delete step later removes from the queue as the current
        // song.
        assertEquals(Arrays.asList(1L, 3L, 2L), Screens.playlistSongs("Favourites"));

        more(a, R.id.popup_song_goto_album);
        assertEquals(AlbumDetailActivity.class.getName(), started().getComponent().getClassName());
        // Going to the album stores the current album id as the session id that the album screen
        // opens with.
        assertEquals(MusicPlayer.getCurrentAlbumId(), PlayerState.getInstance().sessionId);
        more(a, R.id.popup_song_goto_artist);
        assertEquals(ArtistDetailActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Anna Berg", PlayerState.getInstance().sessionArtist);
        more(a, R.id.option_follow_us);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        more(a, R.id.option_delete_song);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.run(300);
        // Only id 2, the current song, leaves the queue; the other five keep their order.
        assertArrayEquals(new long[]{3, 5, 1, 6, 4}, MusicPlayer.getQueue());
        assertEquals("1 track deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void squareScreenShowsAndControlsTheSong() throws Exception {
        Activity a = open(NowPlayingSquareImageStyle.class, null);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));
        a.findViewById(R.id.btnPlayNextSong).performClick();
        AppHost.run(300);
        assertEquals("Evening Tide", text(a, R.id.txt_title_playing_song));
        assertEquals("Anna Berg", text(a, R.id.txt_artist_playing_song));
        a.findViewById(R.id.btnPlayPreviousSong).performClick();
        AppHost.run(300);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));
        more(a, R.id.popup_song_goto_artist);
        assertEquals(ArtistDetailActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Harbor Quartet", PlayerState.getInstance().sessionArtist);
    }

    @Test
    public void speedDialogSetsThePlaybackSpeed() throws Exception {
        Activity a = open(NowPlayingActivityClassicalStyle.class, null);
        a.findViewById(R.id.btnSpeed).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        // 1.0x is the checked speed when the dialog first opens.
        assertTrue(((RadioButton) speed.findViewById(R.id.speed10x)).isChecked());
        ((RadioButton) speed.findViewById(R.id.speed15x)).performClick();
        assertEquals(1.5f, AppSettings.getInstance(a).getSpeedMusic(), 0f);
        // A separately built square screen shows 1.5x already checked, because the speed is kept
        // in AppSettings rather than in the classical activity.
        Activity square = Robolectric.buildActivity(NowPlayingSquareImageStyle.class).setup().get();
        square.findViewById(R.id.btnSpeed).performClick();
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.speed15x)).isChecked());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndIcons() throws Exception {
        Activity a = open(NowPlayingActivityClassicalStyle.class, null);
        ImageView shuffle = a.findViewById(R.id.btnShuffle);
        shuffle.performClick();
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        // Shuffle on tints the icon with the accent colour; off tints it white.
        assertEquals(new PorterDuffColorFilter(AppUtils.getAccentColor(a), PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        View repeat = a.findViewById(R.id.btnRepeatSong);
        // Each click moves repeat one step through the cycle one, all, off, starting from off.
        for (String toast : new String[]{"Repeat one", "Repeat all", "Repeat off"}) {
            repeat.performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The rules behind the buttons: shuffle keeps the song and restores the order; repeat one, all, off at a song's end. */
    @Test
    public void shuffleAndRepeatRules() throws Exception {
        Activity a = open(NowPlayingActivityClassicalStyle.class, null);
        // Starting at position 2 (id 5 in 3, 2, 5, 1, 6, 4), shuffle must move id 5 to the front
        // and set the position to 0.
        MusicPlayer.setQueuePosition(2);
        a.findViewById(R.id.btnShuffle).performClick();
        long[] shuffled = MusicPlayer.getQueue().clone();
        assertEquals(5, shuffled[0]);
        assertEquals(0, MusicPlayer.getQueuePosition());
        // Sorting shows the shuffle only reorders: all six ids remain, with none lost or
        // duplicated.
        Arrays.sort(shuffled);
        assertArrayEquals(new long[]{1, 2, 3, 4, 5, 6}, shuffled);
        a.findViewById(R.id.btnShuffle).performClick();
        // Turning shuffle off restores the saved order and the song's old position 2.
        assertArrayEquals(new long[]{3, 2, 5, 1, 6, 4}, MusicPlayer.getQueue());
        assertEquals(2, MusicPlayer.getQueuePosition());

        View repeat = a.findViewById(R.id.btnRepeatSong);
        repeat.performClick();
        // Nine seconds runs past the end of the song, yet repeat one keeps position 2 and keeps
        // playing.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(2, MusicPlayer.getQueuePosition());
        assertTrue(MusicPlayer.isPlaying());
        repeat.performClick();
        // Repeat all from the last position, 5, wraps to 0 when that song ends.
        MusicPlayer.setQueuePosition(5);
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(0, MusicPlayer.getQueuePosition());
        assertTrue(MusicPlayer.isPlaying());
        repeat.performClick();
        // With repeat off, the end of the last song leaves the position at 5 and stops playback.
        MusicPlayer.setQueuePosition(5);
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(5, MusicPlayer.getQueuePosition());
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test
    public void seekBarSeeksAndVolumeArcSetsTheVolume() throws Exception {
        Activity a = open(NowPlayingActivityClassicalStyle.class, null);
        a.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        SeekBar seekBar = a.findViewById(R.id.seekBar);
        // A D-pad right key press raises progress by the bar's key increment, giving a nonzero
        // target without a touch drag.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int target = seekBar.getProgress();
        assertTrue(target > 0);
        AppHost.run(150);
        // After the run, the player position equals the target and the bar still shows it, so the
        // seek reached MusicPlayer and the next progress update did not reset the bar.
        assertEquals(target, MusicPlayer.getPosition());
        assertEquals(target, seekBar.getProgress());

        View arc = a.findViewById(R.id.seekArc);
        // Ring radius is half the smaller side minus 4 dp; for a 200 by 200 view at density 1 it
        // is 96, so the touch lands at (100, 196), the bottom of the ring.
        float ring = Math.min(arc.getWidth(), arc.getHeight()) / 2f - 4 * a.getResources().getDisplayMetrics().density;
        Screens.touch(arc, MotionEvent.ACTION_DOWN, arc.getWidth() / 2f, arc.getHeight() / 2f + ring);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Touching the bottom point of the ring must set the music stream to half its maximum
        // volume, using integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
