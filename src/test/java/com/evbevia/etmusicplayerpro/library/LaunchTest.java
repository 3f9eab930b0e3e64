/*
 * Robolectric tests of the app's launch through SplashActivity and of the storage-permission gate
 * on MainActivity, each run after AppHost.setUp. The launch tests build the splash screen and
 * block in splashWait until it queues the next screen. They then check what it left in shared
 * state: the PlayerState singleton's art, and MusicPlayer's queue and current track. Settings are
 * written through LibraryTabsTest.settings() before an activity is built, so the launch reads
 * them. The permission tests deny both storage permissions before MainActivity exists, then use
 * answer to feed each pending request its result the way the system delivers it.
 */
package com.evbevia.etmusicplayerpro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** J1 launch and J2 the storage permission of the library screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The queue a launch is expected to leave, as song ids; assertArrayEquals compares it element
     * by element, so order matters as much as content.
     */
    static final long[] BY_TITLE = {3, 2, 5, 1, 6, 4};
    /**
     * Both are denied together, but MainActivity asks for them one at a time, READ first; answer
     * checks that order.
     */
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void launchBlursBackgroundOpensLibraryAndQueuesSongs() throws Exception {
        // setup() runs the whole create/start/resume cycle, which starts the splash's loading and
        // blurring on worker threads.
        Robolectric.buildActivity(SplashActivity.class).setup();
        splashWait();
        // defaultArt is only checked once the splash has queued its next screen, by which time the
        // background work has filled it.
        assertNotNull(PlayerState.getInstance().defaultArt);
        // follow yields the activity the splash started; MusicPlayer is then read directly to
        // check the queue that launch built.
        Activity main = AppHost.follow();
        assertTrue(main instanceof MainActivity);
        assertArrayEquals(BY_TITLE, MusicPlayer.getQueue());
        assertEquals("Blue Street", MusicPlayer.getTrackName());
        assertTrue(MusicPlayer.isPlaying());
    }

    /** Style 2 starts on the player screen; a screen opened while a song is current keeps the queue. */
    @Test
    public void launchStyleAndCurrentSong() throws Exception {
        // The launch style is read when the splash starts, so it must be stored before the
        // activity is built.
        LibraryTabsTest.settings().setNewStyleSetting(2);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splashWait();
        assertEquals(NowPlayingActivity.class.getName(), LibraryTabsTest.started(splash));
        // The splash finishes itself after handing over, so back does not return to it.
        assertTrue(splash.isFinishing());
        MainActivity main = LibraryTabsTest.open();
        // Row 2 in title order is Late Train, which becomes the current song.
        LibraryTabsTest.row(main, LibraryTabsTest.SONGS, 2).performClick();
        AppHost.run(200);
        // A second library screen built while Late Train is current must keep the existing queue
        // and track rather than rebuilding from the first title.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.run(300);
        assertArrayEquals(BY_TITLE, MusicPlayer.getQueue());
        assertEquals("Late Train", MusicPlayer.getTrackName());
    }

    /** Background 17 is the gallery image, read on a worker thread; a missing image falls back to a built-in one. */
    @Test
    public void launchWithGalleryBackground() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.png");
        // The 300-pixel width is what later identifies this image as the loaded background.
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", image);
        LibraryTabsTest.settings().setBackground(17);
        LibraryTabsTest.settings().setGalleryImage(image.getPath());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splashWait();
        // A width of 300 shows the gallery file, not a built-in image, became artBitmap.
        assertEquals(300, PlayerState.getInstance().artBitmap.getWidth());
        assertEquals(MainActivity.class.getName(), LibraryTabsTest.started(splash));
        image.delete();
        // Clearing artBitmap means the next check sees only what the second launch sets; if
        // nothing set it, getWidth would throw.
        PlayerState.getInstance().artBitmap = null;
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splashWait();
        // With the file deleted, the fallback image must have a width other than 300.
        assertNotEquals(300, PlayerState.getInstance().artBitmap.getWidth());
        assertEquals(MainActivity.class.getName(), LibraryTabsTest.started(again));
    }

    @Test
    public void storageGrantBuildsLibrary() {
        // Denying before the activity is built makes its first start take the permission-request
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ, WRITE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(300);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // No adapter is set on the pager until storage is granted, so none of the tabs load.
        assertNull(pager.getAdapter());
        answer(main, READ, PackageManager.PERMISSION_GRANTED);
        // WRITE is only asked after READ's answer arrives; answer fails if the last request names
        // another permission.
        answer(main, WRITE, PackageManager.PERMISSION_GRANTED);
        AppHost.run(3000);
        // Six pages, one per library tab, once both grants come back.
        assertEquals(6, pager.getAdapter().getCount());
        LibraryTabsTest.expect(LibraryTabsTest.TITLES, () -> LibraryTabsTest.titles(main, LibraryTabsTest.SONGS));
        assertFalse(main.isFinishing());
    }

    @Test
    public void storageDenialFinishesLibrary() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ, WRITE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single denial of READ is enough to finish the screen; WRITE is never asked.
        answer(main, READ, PackageManager.PERMISSION_DENIED);
        assertTrue(main.isFinishing());
    }

    /** Lets the splash screen load and blur its background (on worker threads) and open the next screen. */
    private static void splashWait() {
        // Polls until the shadow application records a started activity; peek leaves it in place
        // so started() or follow can still read it.
        AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** Answers the screen's pending request for permission as the system's permission screen does. */
    private static void answer(Activity activity, String permission, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested name is checked, matching a request made for one permission at
        // a time.
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant must land in the shadow application before the result is delivered, so that
        // the screen's later permission check sees it; a denial leaves the earlier deny in force.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Permission requests go out as a started-for-result intent, so the answer is returned
        // through receiveResult with the platform's name and result extras, one result per
        // requested name.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }
}
