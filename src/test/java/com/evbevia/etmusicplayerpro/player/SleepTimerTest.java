/*
 * Tests the sleep-timer dialog through its minutes field and its Start/Stop button. ShadowLooper
 * advances the main looper by whole seconds so the countdown can run out. openDialog stores the
 * dialog in a field that press, minutes and button read. The classical player's copy is tested
 * first, then the main screen's additions. Two tests edit PlayerState directly, to make the dialog
 * see an elapsed countdown and to drop screen state before a rebuild.
 */
package com.evbevia.etmusicplayerpro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J32: the sleep timer dialog, as on the classical player (the six copies differ only as Main's tested below). */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /**
     * Holds the latest shown sleep dialog; each test sets it before calling the helpers.
     */
    private Dialog dialog;

    /** Opens the classical player with the song repeating, so only the timer can stop it, and its sleep dialog. */
    private Activity openDialog() throws Exception {
        Activity player = Screens.open(NowPlayingActivityClassicalStyle.class, null);
        player.findViewById(R.id.btnRepeatSong).performClick();
        player.findViewById(R.id.btnSleep).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return player;
    }

    private void press(String minutes) {
        // A null argument leaves the field unchanged, so press(null) is a plain Start/Stop tap.
        if (minutes != null) ((EditText) dialog.findViewById(R.id.editText_minute)).setText(minutes);
        dialog.findViewById(R.id.btnStart).performClick();
    }

    private String minutes() {
        return ((EditText) dialog.findViewById(R.id.editText_minute)).getText().toString();
    }

    private String button() {
        return String.valueOf(((android.widget.Button) dialog.findViewById(R.id.btnStart)).getText());
    }

    @Test
    public void timerStartsCountsDownAndStops() throws Exception {
        Activity player = openDialog();
        press("2");
        // A valid start closes the dialog.
        assertFalse(dialog.isShowing());
        player.findViewById(R.id.btnSleep).performClick();
        AppHost.run(100);
        assertEquals("Stop", button());
        // Reopened while running, the field shows the remaining time as m:ss below 2:00, such as
        // 1:59.
        assertTrue(minutes(), minutes().matches("1:\\d\\d"));
        press(null);
        // Stopping resets the button to Start and the field to "00". Running 121 s afterwards
        // shows no pause is left pending.
        assertEquals("Start", button());
        assertEquals("00", minutes());
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void badNumbersAreRefusedAndTheTimerPausesWhenItRunsOut() throws Exception {
        Activity player = openDialog();
        // Empty, non-numeric and zero input are each refused; the dialog stays open and the button
        // still reads Start.
        for (String bad : new String[]{"", "abc", "0"}) {
            press(bad);
            assertTrue(dialog.isShowing());
            assertEquals("Start", button());
        }
        press("1");
        // With a 1-minute timer, playback continues at 59 s and has paused by 61 s.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(MusicPlayer.isPlaying());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(MusicPlayer.isPlaying());
        player.findViewById(R.id.btnSleep).performClick();
        AppHost.run(100);
        assertEquals("Start", button());
        assertEquals("00", minutes());
    }

    /** A countdown the dialog sees pass zero, as when the service lost its stop, lets Start begin a new timer. */
    @Test
    public void aCountdownPastZeroLeavesStartReady() throws Exception {
        Activity player = openDialog();
        press("1");
        // Moving notificationTime 62 s earlier puts the 1-minute timer's end about 2 s in the
        // past.
        PlayerState.getInstance().notificationTime -= 62_000;
        player.findViewById(R.id.btnSleep).performClick();
        AppHost.run(200);
        assertEquals("Start", button());
        press("2");
        assertFalse(dialog.isShowing());
        // Starting again counts one session and playback keeps going.
        assertEquals(1, PlayerState.getInstance().sessionCount);
        assertTrue(MusicPlayer.isPlaying());
    }

    /** What Main's copy adds: a toast for a bad number, and a running timer restored when the screen is built again. */
    @Test
    public void mainToastsABadNumberAndRestoresARunningTimer() throws Exception {
        AppHost.setUp();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(1000);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        AppHost.run(300);
        dialog = ShadowDialog.getLatestDialog();
        press("x");
        assertEquals("Please enter a valid number of minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        press("3");
        main.finish();
        // Clearing sessionCount before rebuilding forces the new screen to restore the running
        // timer from what remains.
        PlayerState.getInstance().sessionCount = 0; // the screen state is gone, as after a restart
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(1000);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        AppHost.run(300);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Stop", button());
        // From a 3-minute timer, with the host's few seconds passed, the rebuilt dialog must show
        // Stop and 2:ss remaining.
        assertTrue(minutes(), minutes().matches("2:\\d\\d"));
    }
}
