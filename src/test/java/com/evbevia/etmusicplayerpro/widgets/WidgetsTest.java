/*
 * Robolectric tests that place the app's four home-screen widget providers on a shadowed
 * AppWidgetManager, drive playback through MusicPlayer and widget clicks, and then read each
 * widget's inflated views to check the title, subtitle, play/pause icon, cover and launched
 * activity. Widgets come from ShadowAppWidgetManager.createWidget, and their current views are
 * read back with getViewFor. Every action that should change them is followed by AppHost.run(100)
 * before any assertion. The HomeScreen shadow sends provider-wide updates to each widget id
 * created for that provider, so a single update for a provider reaches all of its widgets.
 */
package com.evbevia.etmusicplayerpro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.widgets.destop.BigWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.BootReceiver;
import com.evbevia.etmusicplayerpro.widgets.destop.SmallWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.StandardWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.WhiteWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J36 and J37: the four home-screen widgets, placed on the home screen, with their buttons and taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HomeScreen.class)
public class WidgetsTest {
    /** The home screen: an update for a provider goes to each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // When no widget of this provider has been created, getAppWidgetIds gives an empty
            // array and no widget view changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    /**
     * Shadow of the app's AppWidgetManager, used both to create widgets and to read the views
     * their last update produced.
     */
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // Fetched after AppHost.setUp(), so the tests use the manager of the application that
        // setUp prepared.
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    private String text(int widget, int view) {
        // Reads the text of a view in the widget's current layout, so it reflects whichever
        // RemoteViews were applied last.
        return ((TextView) home.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private int icon(int widget) {
        // Gives the drawable resource id the play/pause image was created from, so tests compare
        // against R.drawable ids rather than bitmaps; it only works when that image was set from a
        // resource.
        return shadowOf(((ImageView) home.getViewFor(widget).findViewById(R.id.image_playpause)).getDrawable()).getCreatedFromResId();
    }

    private void click(int widget, int view) {
        home.getViewFor(widget).findViewById(view).performClick();
        // The clicked view fires whatever the widget set on it, and AppHost.run(100) is called
        // before the caller asserts anything.
        AppHost.run(100);
    }

    private String started() {
        // getNextStartedActivity consumes the recorded launch, so each call checks only the next
        // one; it gives null when nothing was started, and this line then throws.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void widgetsShowTheSongAndTheirButtonsDriveTheService() throws Exception {
        File png = new File(app.getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The cover check below compares each widget's bitmap width against this 37.
            Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Needs a media row with _id 1: its album_id keys the albumart row that points at the PNG,
        // and without the row moveToFirst fails and getLong throws.
        Cursor song = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id"}, "_id=1", null, null);
        song.moveToFirst();
        ContentValues art = new ContentValues();
        art.put("album_id", song.getLong(0));
        art.put("_data", png.getPath());
        song.close();
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
        // Each widget starts from its layout alone; the returned ids are how the test later reads
        // or clicks that particular widget.
        int big = home.createWidget(BigWidget.class, R.layout.widget_big);
        int standard = home.createWidget(StandardWidget.class, R.layout.widget_standard);
        int white = home.createWidget(WhiteWidget.class, R.layout.widget_white);
        int small = home.createWidget(SmallWidget.class, R.layout.widget_small);

        // Queues songs 1, 2 and 3 through MusicPlayer; all four widgets are then expected to show
        // "Morning Light", the first of them.
        MusicPlayer.playAll(app, new long[]{1, 2, 3}, 0, -1, AppUtils.PlaySource.NA, false);
        AppHost.run(100);
        for (int widget : new int[]{big, standard, white, small}) {
            assertEquals("Morning Light", text(widget, R.id.textView_title));
            assertEquals("Anna Berg", text(widget, R.id.textView_subtitle));
            assertEquals(R.drawable.ic_pause_white, icon(widget));
            Bitmap cover = ((BitmapDrawable) ((ImageView) home.getViewFor(widget).findViewById(R.id.imageView_cover)).getDrawable()).getBitmap();
            assertEquals(37, cover.getWidth());
        }

        // Each button is pressed on one widget and checked on another, so an update must reach
        // every provider: next gives "Evening Tide", prev returns to "Morning Light", play/pause
        // on white pauses and flips standard's icon, small resumes, and next again gives "Evening
        // Tide".
        click(big, R.id.image_next);
        assertEquals("Evening Tide", text(small, R.id.textView_title));
        click(standard, R.id.image_prev);
        assertEquals("Morning Light", text(big, R.id.textView_title));
        click(white, R.id.image_playpause);
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_white, icon(standard));
        click(small, R.id.image_playpause);
        assertTrue(MusicPlayer.isPlaying());
        click(small, R.id.image_next);
        assertEquals("Evening Tide", text(white, R.id.textView_title));
        click(big, R.id.imageView_cover);
        // With settings untouched, the cover opens MainActivity while the title opens the
        // classical-style now-playing screen; the next test changes only the style setting.
        assertEquals(MainActivity.class.getName(), started());
        click(small, R.id.textView_title);
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), started());
    }

    @Test
    public void coverAndTitleTapsFollowTheModernStyle() {
        // Set before the widgets are created, so their first views already carry the taps for this
        // style, and both taps then open NowPlayingActivity.
        AppSettings.getInstance(app).setNewStyleSetting(2);
        int white = home.createWidget(WhiteWidget.class, R.layout.widget_white);
        int small = home.createWidget(SmallWidget.class, R.layout.widget_small);
        click(white, R.id.imageView_cover);
        assertEquals(NowPlayingActivity.class.getName(), started());
        click(small, R.id.textView_title);
        assertEquals(NowPlayingActivity.class.getName(), started());
    }

    /**
     * J37 at API 35: BootReceiver starts the service below API 26 only, so after a boot the widgets keep their
     * layout's text and play icon until a button starts the service, which restores the queue and fills them.
     */
    @Test
    public void afterBootWidgetsWaitForAButtonToStartTheService() {
        MusicPlayer.playAll(app, new long[]{3, 4}, 0, -1, AppUtils.PlaySource.NA, false);
        AppHost.run(100);
        // Playing and then stopping leaves songs 3 and 4 as the last queue, with no service
        // running when the widgets are placed.
        AppHost.stopService();
        int big = home.createWidget(BigWidget.class, R.layout.widget_big);
        int small = home.createWidget(SmallWidget.class, R.layout.widget_small);
        // The receiver is called directly with ACTION_BOOT_COMPLETED instead of going through a
        // broadcast.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(100);
        assertNull(AppHost.service);
        for (int widget : new int[]{big, small}) {
            // Title and icon still come from the layout, which shows that nothing updated these
            // widgets after they were created.
            assertEquals(app.getString(R.string.app_title), text(widget, R.id.textView_title));
            assertEquals(R.drawable.ic_play_white, icon(widget));
        }

        // A single press on the big widget is enough: afterwards both widgets show "Blue Street",
        // the first song of the saved queue, with the pause icon.
        click(big, R.id.image_playpause);
        assertTrue(MusicPlayer.isPlaying());
        for (int widget : new int[]{big, small}) {
            assertEquals("Blue Street", text(widget, R.id.textView_title));
            assertEquals(R.drawable.ic_pause_white, icon(widget));
        }
    }
}
