/*
 * Exercises the settings screen, NewSettingActivity, and the background picker it opens. Each
 * spinner and the blur seekbar save into the AppSettings singleton. Leaving the screen either only
 * finishes it or also restarts the app through SplashActivity with a cleared task. pick drives a
 * spinner and lets its selection callback run. restart reads the next started activity from the
 * application's queue and asserts it is that restart. Background choices are checked both in the
 * stored setting and in the PlayerState fields the next start reads; the gallery test follows a
 * chosen image all the way until SplashActivity has decoded it.
 */
package com.evbevia.etmusicplayerpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.BackgroundSelectActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NewSettingActivity;
import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** J27 settings, J28 built-in backgrounds, J28b a gallery image as background. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same singleton the activities read and write, fetched after AppHost.setUp has cleared
     * the previous test's instance.
     */
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The spinner's selection callback is posted rather than run at once, so 50 ms of main-thread
     * time delivers it and the setting is saved before the next step.
     */
    private static void pick(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        AppHost.run(50);
    }

    /** The launcher restart the settings exit starts, or null when it only closed. */
    private static Intent restart() {
        // Reads the application's start queue and removes the intent it returns, so a second call
        // yields the next start or null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The restart must clear the task, so no screen built with the old settings remains on the
        // back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return next;
    }

    @Test
    public void eachOptionIsSavedAndLeavingRestartsThroughTheLauncher() {
        NewSettingActivity activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        AppHost.run(100);
        // Spinner position and stored value differ for several options. As the asserts below show,
        // position 0 stores true for screen lock and for auto playlists, position 1 stores true
        // for the system equalizer and false for the album-cover background, and style position 1
        // is stored as 2.
        pick(activity, R.id.spinnerNowPlayingStyle, 1);
        pick(activity, R.id.spinnerAccentColor, 5);
        pick(activity, R.id.spinnerEqualizer, 1);
        pick(activity, R.id.spinnerScreenLock, 0);
        pick(activity, R.id.spinnerShowAutoPlaylist, 0);
        pick(activity, R.id.spinnerUseAlbumArt, 1);
        ((SeekBar) activity.findViewById(R.id.seekbar_blurlevel)).setProgress(10);
        pick(activity, R.id.spinnerStyle, 1);
        // Choosing style position 1 hides the block of classical-only settings.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSpClassicalSetting).getVisibility());
        // Puts a known drawable into the cached default art. The assert after leaving then shows
        // the exit cleared it, so the next start loads the art again.
        PlayerState.getInstance().defaultArt = activity.findViewById(R.id.activity_new_setting).getBackground();
        activity.findViewById(R.id.btnGoBack).performClick();

        assertEquals(2, settings.getNewStyleSetting());
        assertEquals(1, settings.getClassicalNowPlayingStyle());
        assertEquals(5, settings.getThemeSetting());
        assertTrue(settings.isSystemEqualizer());
        assertTrue(settings.isAlbumScreenLock());
        assertTrue(settings.isShowAutoPlaylist());
        assertFalse(settings.isUseAlbumCoverBg());
        // The blur level is not stored as the raw progress: progress 10 is saved as 16.
        assertEquals(16, settings.getBlurLevel());
        assertNotNull(restart());
        assertNull(PlayerState.getInstance().defaultArt);
        assertTrue(activity.isFinishing());
    }

    /** Leaving restarts only when a setting the built screens read at start changed. */
    @Test
    public void leavingRestartsOnlyWhenSomethingChanged() {
        // 17 is the value the gallery test stores for a gallery-image background. Opening on it
        // and changing nothing must not restart the app.
        settings.setBackground(17);
        NewSettingActivity activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        AppHost.run(100);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull("nothing changed, on a gallery background", restart());

        activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        AppHost.run(100);
        pick(activity, R.id.spinnerNowPlayingStyle, 1);
        activity.findViewById(R.id.btnGoBack).performClick();
        assertEquals(1, settings.getClassicalNowPlayingStyle());
        // Changing only the now-playing style saves it but starts nothing, since that screen reads
        // the setting each time it opens.
        assertNull("the now-playing style is read when it opens", restart());

        activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        AppHost.run(100);
        pick(activity, R.id.spinnerAccentColor, 3);
        activity.onBackPressed();
        assertEquals(3, settings.getThemeSetting());
        assertNotNull("the accent colour", restart());

        activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        AppHost.run(100);
        // The reopened screen shows the accent colour saved in the previous round, so the spinner
        // is loaded from the stored value.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerAccentColor)).getSelectedItemPosition());
        pick(activity, R.id.spinnerShowAutoPlaylist, 0);
        activity.onBackPressed();
        assertNotNull("auto playlists in the classical style", restart());
    }

    @Test
    public void chosenBackgroundIsStoredAndRestarts() throws Exception {
        ActivityController<NewSettingActivity> controller = Robolectric.buildActivity(NewSettingActivity.class).setup();
        AppHost.run(100);
        controller.get().findViewById(R.id.btnETbg).performClick();
        // Pausing and stopping the settings screen mirrors it going behind the background picker.
        // restart().resume() below brings it back to the front.
        controller.pause().stop();
        BackgroundSelectActivity select = (BackgroundSelectActivity) AppHost.follow();
        RecyclerView grid = select.findViewById(R.id.recycleView);
        // The picker offers 16 built-in backgrounds, and before any choice the chosen mark is on
        // position 0.
        assertEquals(16, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_choice).getVisibility());
        // Tapping the preview at adapter position 4 stores background 5 and moves the chosen mark
        // from row 0 to row 4.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.backgroundPreView).performClick();
        AppHost.run(100);
        assertEquals(5, settings.getBackground());
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.btn_choice).getVisibility());
        assertEquals(View.INVISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_choice).getVisibility());
        select.findViewById(R.id.btnGoBack).performClick();
        assertTrue(select.isFinishing());

        // Returning to the settings screen applies the choice to PlayerState, whose default art
        // uri then names drawable f4. The 300 ms lets that finish.
        controller.restart().resume();
        AppHost.run(300);
        assertEquals("drawable://" + R.drawable.f4, PlayerState.getInstance().defaultArtUri);
        controller.get().onBackPressed();
        assertEquals(5, settings.getBackground());
        // Picking a built-in background counts as a change, so leaving restarts the app.
        assertNotNull(restart());
    }

    /** Native graphics, as the start command runs: the next start decodes the stored image and reaches the library. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryImageBecomesTheBackground() throws Exception {
        // Writes a real 64×64 PNG into external storage; native graphics mode makes the encode and
        // the later decode actual image work. The width checked at the end comes from this file.
        File image = new File(Environment.getExternalStorageDirectory(), "Pictures/beach.png");
        image.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NewSettingActivity activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        View root = activity.findViewById(R.id.activity_new_setting);
        // The screen loads its background art off the main thread, so the test waits for it before
        // capturing the current background drawable.
        AppHost.until(() -> PlayerState.getInstance().defaultArt != null);
        Drawable before = root.getBackground();
        activity.findViewById(R.id.btnLibraryBg).performClick();
        // The library button starts a chooser for a result, and the GET_CONTENT image request is
        // wrapped inside that chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Delivers the file uri as the picker's result. The screen stores the file path, switches
        // the background to 17 and redraws with the new image; the until below waits for that by
        // reference inequality.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(image.getPath(), settings.getGalleryImage());
        assertEquals(17, settings.getBackground());
        AppHost.until(() -> root.getBackground() != before);
        activity.onBackPressed();
        // Clears the cached bitmap, so a bitmap present later can only come from the splash start
        // decoding the stored image.
        PlayerState.getInstance().artBitmap = null;
        Intent launch = restart();
        // Drops any other queued starts, so the activity the splash starts is the only one left to
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Waits until the splash has started its next screen; by then it has decoded the image
        // into PlayerState.
        AppHost.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(64, PlayerState.getInstance().artBitmap.getWidth());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
