/*
 * Drives the main screen's navigation drawer under Robolectric and checks what several items do:
 * the about screen, the follow link, sharing the app, clearing the image caches and the
 * hidden-folder screen, plus the launch-counted rating prompt. Each test starts from AppHost.setUp
 * and opens MainActivity through open. Drawer items are fired through drawer. Both helpers let
 * queued main-thread work and service starts run before anything is asserted. Started activities
 * are read from Robolectric's start queue in order, so each check consumes the intent the
 * preceding action produced. AppHost.follow builds the next one as a real activity when its own
 * screen must be exercised.
 */
package com.evbevia.etmusicplayerpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.AboutActivity;
import com.evbevia.etmusicplayerpro.Activity.FolderHiddenSettingActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.CheckableItem;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J39 about, J40 follow, J41 the classical rate prompt, J42 share the app, J43 clear the image cache, J30 unhiding. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
    /**
     * Clears the app's singletons and registers the seeded media library and the bound music
     * service, so each test starts from the state a fresh process would have.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /**
     * Builds MainActivity through create, start and resume. It then runs 300 ms of main-thread
     * time so the loads and service starts it queued are done before the caller inspects it.
     */
    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(300);
        return main;
    }

    /**
     * Runs the menu item's action as a tap would, without opening the drawer. It then lets 300 ms
     * pass so the activity start or toast it triggers is already recorded.
     */
    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppHost.run(300);
    }

    @Test
    public void aboutFollowShareAppAndClearCache() throws Exception {
        MainActivity main = open();
        drawer(main, R.id.nav_about);
        // The about item started AboutActivity, and follow builds it from that intent. Building it
        // also takes the intent off the queue, so the next read returns the follow link.
        Activity about = AppHost.follow();
        assertTrue(about instanceof AboutActivity);
        about.findViewById(R.id.btnGoBack).performClick();
        assertTrue(about.isFinishing());

        drawer(main, R.id.nav_follow);
        // The follow item opens a web page with ACTION_VIEW; only the https scheme is checked, not
        // the address.
        Intent follow = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("https", follow.getData().getScheme());

        drawer(main, R.id.nav_share_app);
        // Sharing goes through a chooser, so the ACTION_SEND intent is the one wrapped in the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.evbevia.etmusicplayerpro"));

        // Fills both image caches first: a 4×4 bitmap in memory and an empty file in the
        // disk-cache folder. createNewFile returning true proves the file did not exist before, so
        // its absence afterwards comes from the clear-cache item.
        ImageLoader.getInstance().getMemoryCache().put("cover", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cover");
        assertTrue(cached.createNewFile());
        drawer(main, R.id.nav_clear_cache);
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        assertFalse(cached.exists());
    }

    /**
     * Searches the view tree depth-first for the first RatingBar and returns null when there is
     * none. The loop condition ends at once for a view that is not a ViewGroup.
     */
    private static RatingBar stars(View view) {
        if (view instanceof RatingBar) return (RatingBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RatingBar found = stars(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sets the stars in the dialog shown last and presses its positive button, so the rating is
     * read when the button handles the click. The 100 ms that follow let the resulting toast or
     * activity start be recorded.
     */
    private static void rate(int value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        stars(dialog.getWindow().getDecorView()).setRating(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    /** The prompt shows at the fourth launch only; five stars open the store listing, fewer thank the user. */
    @Test
    public void ratingPromptAtFourthLaunch() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // The launch count starts at 3 and each open below raises it by one, giving 4, 5 and 6, as
        // the final assert confirms. Only the second of these opens shows the dialog.
        settings.setLaughCount(3);
        open();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Three stars is below five, so the dialog only thanks the user and starts nothing.
        rate(3);
        assertEquals("Thank you, we will try to improve app", ShadowToast.getTextOfLatestToast());
        // Shows the dialog again directly, to reach the five-star branch without another launch.
        main.showRatingDialog();
        rate(5);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.evbevia.etmusicplayerpro", store.getDataString());
        // Forgets earlier dialogs, so a null latest dialog after the next open proves that launch
        // showed none.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(6, settings.getLaughCount());
    }

    /** J30: with nothing hidden the drawer item only says so; leaving the list unchanged keeps the folder hidden. */
    @Test
    public void hiddenFolderScreenUnhidesOnlyUncheckedFolders() throws Exception {
        MainActivity main = open();
        // Nothing is hidden yet, so the item shows a toast and starts no activity.
        drawer(main, R.id.nav_hidden_folder);
        assertEquals("All folder is showed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        String jazz = new File(Environment.getExternalStorageDirectory(), "Music/Jazz").getPath();
        // Hides the seeded library's Jazz folder, so the next tap opens the hidden-folder screen
        // with that folder listed.
        BitmapLoader.addFolder(main, new CheckableItem("Jazz", jazz));
        drawer(main, R.id.nav_hidden_folder);
        Activity hidden = AppHost.follow();
        // Leaving while the box is still checked keeps the folder hidden and starts no restart.
        hidden.onBackPressed();
        assertTrue(hidden.isFinishing());
        assertNull(shadowOf(hidden).getNextStartedActivity());
        assertEquals(1, BitmapLoader.getFolders(main).size());

        drawer(main, R.id.nav_hidden_folder);
        hidden = AppHost.follow();
        CheckBox box = ((RecyclerView) hidden.findViewById(R.id.recycleView)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.checkbox_folder_hidden);
        assertEquals("Jazz", box.getText().toString());
        // Unchecking the only row unhides its folder. Leaving then empties the hidden list and
        // restarts the app through SplashActivity.
        box.performClick();
        hidden.onBackPressed();
        assertTrue(BitmapLoader.getFolders(main).isEmpty());
        assertEquals(SplashActivity.class.getName(), shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());
    }

    /** A folder unchecked and scrolled out of sight stays unchecked when its row shows another folder. */
    @Test
    public void uncheckedFolderStaysUncheckedWhileScrolling() throws Exception {
        MainActivity main = open();
        // Twenty hidden folders are more than fit on screen, so scrolling makes RecyclerView reuse
        // row views for other folders.
        for (int i = 0; i < 20; i++) BitmapLoader.addFolder(main, new CheckableItem("F" + i, "/Music/F" + i));
        drawer(main, R.id.nav_hidden_folder);
        Activity hidden = AppHost.follow();
        RecyclerView list = hidden.findViewById(R.id.recycleView);
        CheckBox box = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_folder_hidden);
        String unchecked = box.getText().toString();
        box.performClick();
        // Six scrolls of half the list height move about three screens. That is enough for the
        // first row's view to be rebound to a later folder while that row is off screen.
        for (int i = 0; i < 6; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            AppHost.run(50);
        }
        hidden.onBackPressed();
        // Only the folder unchecked at position 0 is removed, leaving 19 of 20. Its path is
        // rebuilt from the box text because each name F<i> was added with the path /Music/F<i>.
        assertEquals(19, BitmapLoader.getFolders(main).size());
        assertFalse(BitmapLoader.containsFolder(BitmapLoader.getFolders(main), "/Music/" + unchecked));
    }
}
