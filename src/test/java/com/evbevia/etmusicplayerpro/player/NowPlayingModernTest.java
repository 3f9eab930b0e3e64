/*
 * Robolectric tests that drive the modern now-playing screen and its tutorial copy with synthetic
 * touches. They check the shown title, toasts, dialogs and the intents the screen starts. Each
 * test begins from Screens.open or AppHost.setUp. AppHost.run advances the host clock so posted
 * work and page animations finish before each assertion. The rating test presets the opening count
 * in AppSettings before building activities. The last test builds screens from VIEW intents and
 * expects the queue to hold only the opened song.
 */
package com.evbevia.etmusicplayerpro.player;

import static com.evbevia.etmusicplayerpro.player.Screens.open;
import static com.evbevia.etmusicplayerpro.player.Screens.started;
import static com.evbevia.etmusicplayerpro.player.Screens.tapWedge;
import static com.evbevia.etmusicplayerpro.player.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.DataActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.Activity.PlayingQueueActivity;
import com.evbevia.etmusicplayerpro.Activity.TutorialActivity;
import com.evbevia.etmusicplayerpro.EqualizerPro.EqualizerActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The modern radial player (J14) with its rating prompt (J41), the tutorial copy (J15) and opening a file from another app (J38). */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingModernTest {
    /**
     * Pops the next recorded start from the shadow application, so each call consumes one intent.
     * Calls must come in the same order as the taps that started the screens.
     */
    private static String startedClass() {
        return started().getComponent().getClassName();
    }

    /**
     * Sends one continuous drag. All events share the same downTime: a DOWN, six MOVEs 10 ms
     * apart, then an UP at 70 ms. For example, fromX 10 and toX 70 gives moves at x = 20, 30 … 70.
     */
    private static void swipe(View view, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int k = 1; k <= 6; k++) {
            // At k = 6 the move lands exactly on toX, so the UP adds no further distance.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + k * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * k / 6, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void radialMenuCoverSwipesAndMoreMenuWork() throws Exception {
        Activity a = open(NowPlayingActivity.class, null);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));
        // Wedge 0 opens the equalizer, read back from the recorded start.
        tapWedge(a, 0);
        assertEquals(EqualizerActivity.class.getName(), startedClass());
        // Wedge 4 steps the repeat mode; its first step reports "Repeat one".
        tapWedge(a, 4);
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        tapWedge(a, 6);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        // The second tap on wedge 6 turns shuffle back off before the cover swipes, whose expected
        // titles follow queue order.
        tapWedge(a, 6);
        tapWedge(a, 5);
        assertEquals(DataActivity.class.getName(), startedClass());
        tapWedge(a, 9);
        assertEquals(TutorialActivity.class.getName(), startedClass());
        // Wedge 1 shows a dialog; it is dismissed before the gestures that follow.
        tapWedge(a, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ViewPager cover = a.findViewById(R.id.img_viewPager);
        // Drags rightward from 10% to 80% of the pager's width at mid height. Blue Street is first
        // in the queue, so going back wraps to the last song, Slow River. The 900 ms run lets the
        // page settle and the player switch.
        swipe(cover, cover.getWidth() * 0.1f, cover.getWidth() * 0.8f, cover.getHeight() / 2f);
        AppHost.run(900);
        assertEquals("the first swipe, to the right, goes back", "Slow River", text(a, R.id.txt_title_playing_song));
        // The leftward drag moves forward again, from Slow River back to the first song.
        swipe(cover, cover.getWidth() * 0.8f, cover.getWidth() * 0.1f, cover.getHeight() / 2f);
        AppHost.run(900);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));

        View menu = a.findViewById(R.id.radialmenu);
        // A 200 px drag along the radial menu opens screens instead of changing songs: rightward
        // opens DataActivity, leftward opens the queue.
        swipe(menu, 40, 240, 20);
        AppHost.run(100);
        assertEquals(DataActivity.class.getName(), startedClass());
        swipe(menu, 240, 40, 20);
        AppHost.run(100);
        assertEquals(PlayingQueueActivity.class.getName(), startedClass());

        a.findViewById(R.id.btnMoreOption).performClick();
        // The share item starts a chooser whose EXTRA_INTENT holds the send intent. That intent's
        // stream URI path must end with the playing song's file name.
        AppHost.clickPopupItem(R.id.option_share_song);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Blue Street.wav"));
        // The share button must send the same stream URI as the menu item.
        a.findViewById(R.id.btnShare).performClick();
        assertEquals(share.getParcelableExtra(Intent.EXTRA_STREAM), started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        a.findViewById(R.id.btnMoreOption).performClick();
        AppHost.clickPopupItem(R.id.option_share_app);
        AppHost.run(300);
        String text = started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The full text is passed as the failure message. The trailing space in the expected
        // substring requires the package id to end there.
        assertTrue(text, text.contains("details?id=com.evbevia.etmusicplayerpro "));
    }

    @Test
    public void arcSeeksAndTopBarShowsTheVolumeSlider() throws Exception {
        Activity a = open(NowPlayingActivity.class, null);
        // The song is playing after open, so this click pauses it and the position stays where the
        // seek leaves it.
        a.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        View arc = a.findViewById(R.id.seekArc);
        // Radius of the arc's ring: half the smaller side less 4 dp. For a 400×300 view at density
        // 2 that is 150 − 8 = 142. The touch then lands at (342, 150), the rightmost point of the
        // ring.
        float ring = Math.min(arc.getWidth(), arc.getHeight()) / 2f - 4 * a.getResources().getDisplayMetrics().density;
        Screens.touch(arc, MotionEvent.ACTION_DOWN, arc.getWidth() / 2f + ring, arc.getHeight() / 2f);
        AppHost.run(100);
        assertEquals(1000, MusicPlayer.getPosition());
        assertEquals("0:03", text(a, R.id.txtCurrentTime));

        View volume = a.findViewById(R.id.relativeLayout_volume_control);
        // The volume panel starts hidden and only the top bar shows it.
        assertEquals(View.GONE, volume.getVisibility());
        a.findViewById(R.id.linearTop).performClick();
        assertEquals(View.VISIBLE, volume.getVisibility());
        SeekBar slider = a.findViewById(R.id.seek_bar_volume);
        // One DPAD_RIGHT raises the slider one step, from 0 to 1. The music stream volume must
        // follow the slider.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(slider.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, slider.getProgress());
        // After 10.1 s with no input the panel must hide itself again.
        AppHost.run(10100);
        assertEquals(View.GONE, volume.getVisibility());
    }

    /** J41: back at the 4th opening asks for a rating until rated; other openings just close. */
    @Test
    public void backAtTheFourthOpeningAsksForARating() throws Exception {
        // Resets the host without opening a screen, so the opening count can be set before any
        // activity is built.
        AppHost.setUp();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Opening the tutorial sets this count to 1 in the tutorial test, so openings bump it.
        // Starting from 3, the first build here must close on back and the second must ask for a
        // rating.
        settings.setLaughCount(3);
        Activity third = org.robolectric.Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        third.onBackPressed();
        assertTrue(third.isFinishing());
        Activity fourth = org.robolectric.Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        fourth.onBackPressed();
        // Back does not finish while the rating dialog is shown.
        assertFalse(fourth.isFinishing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button starts a market: URI for the app's store page.
        Intent store = started();
        assertEquals(Uri.parse("market://details?id=com.evbevia.etmusicplayerpro"), store.getData());
        // After rating, the force-next flag is set and back on the same activity finishes at once.
        assertTrue(settings.isForceNext());
        fourth.onBackPressed();
        assertTrue(fourth.isFinishing());
    }

    @Test
    public void tutorialRunsTheSameControlsAndHelpReopensIt() throws Exception {
        Activity a = open(TutorialActivity.class, null);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));
        // A fresh host plus one tutorial opening leaves the opening count at 1.
        assertEquals(1, AppSettings.getInstance(a).getLaughCount());
        // Wedge 2 moves to the next song, wedge 7 back to the previous one. The 300 ms runs let
        // the title update.
        tapWedge(a, 2);
        AppHost.run(300);
        assertEquals("Evening Tide", text(a, R.id.txt_title_playing_song));
        tapWedge(a, 7);
        AppHost.run(300);
        assertEquals("Blue Street", text(a, R.id.txt_title_playing_song));
        tapWedge(a, 9);
        assertEquals(TutorialActivity.class.getName(), startedClass());
        // The tutorial's queue button opens the same queue screen as the modern player.
        a.findViewById(R.id.btnGotoPlaylist).performClick();
        assertEquals(PlayingQueueActivity.class.getName(), startedClass());
    }

    @Test
    public void audioFileFromAnotherAppPlaysAlone() throws Exception {
        AppHost.setUp();
        // The content URI ends in media id 5, which the seeded library holds as Late Train.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/5"), "audio/x-wav");
        // The manifest's filters must route an audio VIEW intent to the modern now-playing screen.
        assertEquals(NowPlayingActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity a = org.robolectric.Robolectric.buildActivity(NowPlayingActivity.class, view).setup().get();
        AppHost.run(800);
        // The queue must hold only the opened song, not the library, and playback must start.
        assertArrayEquals(new long[]{5}, MusicPlayer.getQueue());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals("Late Train", text(a, R.id.txt_title_playing_song));

        // A file link, and a media URI opened by the tutorial copy and by the classical main screen.
        File slowRiver = new File(Environment.getExternalStorageDirectory(), "Music/Jazz/Slow River.wav");
        // A file: URI carries no media id, so the screen must match the path to the library row.
        // Slow River is id 4, so the queue must become {4}.
        org.robolectric.Robolectric.buildActivity(NowPlayingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(slowRiver))).setup();
        AppHost.run(800);
        assertArrayEquals(new long[]{4}, MusicPlayer.getQueue());
        assertTrue(MusicPlayer.isPlaying());
        // The tutorial copy and the main screen must handle the same VIEW intent alike, replacing
        // the queue with {5} and playing.
        for (Class<? extends Activity> screen : Arrays.asList(TutorialActivity.class, MainActivity.class)) {
            org.robolectric.Robolectric.buildActivity(screen, view).setup();
            AppHost.run(800);
            assertArrayEquals(screen.getSimpleName(), new long[]{5}, MusicPlayer.getQueue());
            assertTrue(screen.getSimpleName(), MusicPlayer.isPlaying());
        }
    }
}
