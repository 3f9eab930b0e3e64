/*
 * Tests the equalizer screen against a shadowed device equalizer whose band count, range, centre
 * frequencies, presets and per-preset levels come from fixed tables. setUp registers effect
 * descriptors and the host before any activity is built. The tests find the service's Equalizer,
 * BassBoost, Virtualizer and LoudnessEnhancer by reflection and assert on their state after each
 * action. Spinner changes run on the next layout, so select and most actions are followed by
 * AppHost.run so the change can reach the effects. Slider moves go in through the seek-bar
 * listener or real touch events on the window.
 */
package com.evbevia.etmusicplayerpro.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.EqualizerPro.EqualizerActivity;
import com.evbevia.etmusicplayerpro.MusicService;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * J31: the equalizer screen, on a device equalizer with 5 bands (±15 dB) and the presets Normal and Rock. Every
 * change is read back from the effects the service holds on the player's audio session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {
    /** The device's equalizer: what the platform reports for its bands, range and presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Centre frequencies in the units the platform returns; the test expects 60000 to show as
         * "60 Hz" and 14000000 as "14 kHz".
         */
        static final int[] FREQS = {60000, 230000, 910000, 3600000, 14000000};
        static final String[] NAMES = {"Normal", "Rock"};
        /**
         * One row of five band levels per preset, indexed like NAMES, so Rock's middle band is
         * -100.
         */
        static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The request's first int is the parameter id; a second int at byte 4, if present, is
            // the band or preset index, and it defaults to 0 for a shorter request.
            param.order(ByteOrder.nativeOrder());
            int arg = param.limit() >= 8 ? param.getInt(4) : 0;
            // 32 bytes is room for any answer below; only the bytes written are returned, through
            // the slice at the end.
            ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            switch (param.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS: out.putShort((short) 5); break;
                case Equalizer.PARAM_LEVEL_RANGE: out.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_CENTER_FREQ: out.putInt(FREQS[arg]); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: out.putShort((short) 2); break;
                // Preset names are returned as bytes ending in a zero byte.
                case Equalizer.PARAM_GET_PRESET_NAME: out.put(NAMES[arg].getBytes()).put((byte) 0); break;
                case Equalizer.PARAM_CURRENT_PRESET: out.putShort((short) 0); break;
                case Equalizer.PARAM_BAND_LEVEL:
                    byte[] preset = new byte[2];
                    // The band level depends on the current preset, which is read back through the
                    // effect's own parameter call, so a preset set by the app is the one whose row
                    // of LEVELS is used.
                    native_getParameter(4, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(Equalizer.PARAM_CURRENT_PRESET).array(), 2, preset);
                    out.putShort(LEVELS[ByteBuffer.wrap(preset).order(ByteOrder.nativeOrder()).getShort()][arg]);
                    break;
                // Any other parameter gets no default here.
                default: return Optional.empty();
            }
            return Optional.of(ByteBuffer.wrap(out.array(), 0, out.position()).slice());
        }
    }

    @Before
    public void setUp() throws Exception {
        // A real Spinner reports a selection on its next layout, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Registers three effect descriptors, each using the same string as its type and uuid,
        // before AppHost.setUp so they are listed when the service makes its effects.
        for (String type : new String[]{"47382d60-ddd8-11db-bf3a-0002a5d5c51b", "0634f220-ddd4-11db-a0fc-0002a5d5c51b", "37cc2c00-dddd-11db-8577-0002a5d5c51b"}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type, "00000000-0000-0000-0000-000000000000", "", type, ""));
        }
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @SuppressWarnings("unchecked")
    private static <T> T effect(String name) throws Exception {
        // The effects are private fields of MusicService, read by name from the running service,
        // so a renamed field breaks these tests.
        Field field = MusicService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(AppHost.service);
    }

    private static String levels(Equalizer eq) {
        StringBuilder sb = new StringBuilder();
        // Reads the five bands the shadow reports, joined by ";", for example
        // "500;300;-100;300;500" for Rock.
        for (short b = 0; b < 5; b++) sb.append(b == 0 ? "" : ";").append(eq.getBandLevel(b));
        return sb.toString();
    }

    private static String presets(Spinner spinner) {
        StringBuilder sb = new StringBuilder();
        // Lists every spinner entry in order, so a user preset shows up between the device presets
        // and Custom.
        for (int i = 0; i < spinner.getCount(); i++) sb.append(i == 0 ? "" : "|").append(spinner.getItemAtPosition(i));
        return sb.toString();
    }

    /** A finger drag on a bar, as its listener sees it. */
    private static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The explicit onProgressChanged with fromUser true is what marks the move as the user's;
        // setProgress alone sets the bar's value.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /** A finger drags a band's slider from its middle up past its top, through the window, and lets go. */
    private static void dragUp(Activity activity, int id) {
        // The seek bar's parent is the slider that takes touches, so its size and place on screen
        // are what get measured.
        View slider = (View) activity.findViewById(id).getParent();
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        float x = at[0] + slider.getWidth() / 2f;
        float y = at[1] + slider.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves bring y from the slider's middle to the window's top edge, and the up
            // event is at y 0, past the slider's top whenever it sits below that edge.
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y - step * y / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, 0, 0));
    }

    private static Activity open() {
        Activity eq = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        // The switch starts off, so one click turns the equalizer on before a test uses it.
        eq.findViewById(R.id.mySwitch).performClick();
        AppHost.run(100);
        return eq;
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The 600 ms lets the real spinner report its selection on the next layout and the screen
        // apply the preset.
        AppHost.run(600);
    }

    @Test
    public void equalizerFromMainMenuDrivesThePlayersEffects() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(100);
        shadowOf(main).clickMenuItem(R.id.action_equalizer);
        // The main menu's equalizer item starts EqualizerActivity, and follow builds it.
        Activity eq = AppHost.follow();
        assertTrue(eq instanceof EqualizerActivity);
        Equalizer equalizer = effect("equalizer");
        assertFalse(equalizer.getEnabled());
        eq.findViewById(R.id.mySwitch).performClick();
        assertTrue(equalizer.getEnabled());
        assertEquals(View.VISIBLE, eq.findViewById(R.id.layout_loudness).getVisibility());

        Spinner spinner = eq.findViewById(R.id.eqSpinner);
        assertEquals("Normal|Rock|Custom", presets(spinner));
        // With no saved choice, the spinner is on its last entry, Custom, at index 2.
        assertEquals("a first run starts on Custom", 2, spinner.getSelectedItemPosition());
        assertEquals("60 Hz", ((TextView) eq.findViewById(R.id.EqBand0TopTextView)).getText().toString());
        assertEquals("14 kHz", ((TextView) eq.findViewById(R.id.EqBand4TopTextView)).getText().toString());
        select(spinner, 1);
        assertEquals("500;300;-100;300;500", levels(equalizer));
        // Progress 14 for a -100 level fits one step per 100 from the -1500 floor: (-100 + 1500) /
        // 100 = 14.
        assertEquals(14, ((SeekBar) eq.findViewById(R.id.EqBand2SeekBar)).getProgress());

        drag(eq, R.id.bb_strength, 600);
        drag(eq, R.id.virtualizer_strength, 700);
        eq.findViewById(R.id.switch_loudness).performClick();
        drag(eq, R.id.seek_bar_loudness, 3000);
        drag(eq, R.id.seek_bar_volume, 5);
        // One wait after all four drags lets the screen push strengths, gain and volume to the
        // effects and the stream.
        AppHost.run(600);
        BassBoost bass = effect("bassBoost");
        Virtualizer virtualizer = effect("virtualizer");
        LoudnessEnhancer loudness = effect("loudness");
        assertTrue(bass.getEnabled() && virtualizer.getEnabled() && loudness.getEnabled());
        assertEquals(600, bass.getRoundedStrength());
        assertEquals(700, virtualizer.getRoundedStrength());
        assertEquals(3000f, loudness.getTargetGain(), 0);
        assertEquals(5, ((AudioManager) eq.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));

        eq.findViewById(R.id.mySwitch).performClick();
        AppHost.run(600);
        // Turning the main switch off disables all four effects and hides the loudness row.
        assertFalse(equalizer.getEnabled() || bass.getEnabled() || virtualizer.getEnabled() || loudness.getEnabled());
        assertEquals(View.GONE, eq.findViewById(R.id.layout_loudness).getVisibility());
    }

    @Test
    public void movingABandOfADevicePresetCopiesItToCustom() throws Exception {
        Activity eq = open();
        Spinner spinner = eq.findViewById(R.id.eqSpinner);
        Equalizer equalizer = effect("equalizer");
        select(spinner, 1);
        for (int id : new int[]{R.id.EqBand0SeekBar, R.id.EqBand1SeekBar, R.id.EqBand2SeekBar, R.id.EqBand3SeekBar, R.id.EqBand4SeekBar}) {
            View slider = (View) eq.findViewById(id).getParent();
            // Each band's slider must be upright, since dragUp moves vertically.
            assertTrue("each band stands upright", slider.getHeight() > 2 * slider.getWidth());
        }
        dragUp(eq, R.id.EqBand2SeekBar);
        AppHost.run(600);
        assertEquals("Custom", spinner.getSelectedItem());
        // Dragging band 2 to the top selects Custom and sets that band to the +1500 ceiling, while
        // the others keep Rock's levels.
        assertEquals("500;300;1500;300;500", levels(equalizer));
        drag(eq, R.id.EqBand3SeekBar, 10);
        AppHost.run(600);
        // Progress 10 gives 10 × 100 − 1500 = −500.
        assertEquals("500;300;1500;-500;500", levels(equalizer));
        select(spinner, 1);
        assertEquals("500;300;-100;300;500", levels(equalizer));
        select(spinner, 2);
        // Going back to Custom brings back its edited levels, while Rock keeps its device levels.
        assertEquals("500;300;1500;-500;500", levels(equalizer));
    }

    @Test
    public void userPresetIsSavedUnderANameOnlyAndDeleted() throws Exception {
        Activity eq = open();
        Spinner spinner = eq.findViewById(R.id.eqSpinner);
        Equalizer equalizer = effect("equalizer");
        select(spinner, 2);
        // Progress 25 sets band 0 to 25 × 100 − 1500 = 1000 on Custom.
        drag(eq, R.id.EqBand0SeekBar, 25);
        eq.findViewById(R.id.btnSavePreset).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View save = dialog.getActionButton(DialogAction.POSITIVE);
        // Save stays off until a name is typed.
        assertFalse(save.isEnabled());
        dialog.getInputEditText().setText("Mine");
        assertTrue(save.isEnabled());
        save.performClick();
        AppHost.run(100);
        // The saved preset goes in before Custom and is kept in the app settings.
        assertEquals("Normal|Rock|Mine|Custom", presets(spinner));
        assertEquals("Mine", AppSettings.getInstance(eq).getCustomPreset().get(0).getName());

        select(spinner, 0);
        select(spinner, 2);
        // Switching to Normal and then to "Mine" at index 2 brings back the saved levels, which
        // proves they were stored and not just left on the effect.
        assertEquals("1000;0;0;0;0", levels(equalizer));
        eq.findViewById(R.id.btnDeletePreset).performClick();
        // Delete removes the selected user preset from the spinner and the settings.
        AppHost.run(600);
        assertEquals("Normal|Rock|Custom", presets(spinner));
        assertTrue(AppSettings.getInstance(eq).getCustomPreset().isEmpty());
    }

    @Test
    public void systemPanelOpensWithThePlayersSessionElseTheBuiltInScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSettings settings = AppSettings.getInstance(main);
        settings.setSystemEqualizer(true);
        settings.setEqualizer(true);
        // With activity checks on, an intent with no activity to handle it fails, as the first
        // panel request does here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppUtils.openEqualizer(main);
        assertEquals(EqualizerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With no panel to open, the app opens its own screen and turns off both settings.
        assertFalse(settings.isSystemEqualizer() || settings.isEqualizer());

        settings.setSystemEqualizer(true);
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "fx";
        info.activityInfo.name = "fx.Panel";
        // Registering a handler for the panel action lets the second request resolve.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(panel, info);
        AppUtils.openEqualizer(main);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
        // The panel is started for a result with the player's audio session id, so it works on the
        // same session the service's effects use.
        assertEquals(AppHost.service.getAudioSessionId(), started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }
}
