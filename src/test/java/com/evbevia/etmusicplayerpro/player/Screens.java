package com.evbevia.etmusicplayerpro.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Playlists;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Small steps shared by the player-screen tests: open a screen, read it, touch it. */
final class Screens {
    private Screens() {
    }

    /** Sets the host up and opens the screen as the app starts it, with the library queued and playing. */
    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        AppHost.setUp();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.run(300);
        return activity;
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps wedge i (of 10, the first at the top, going clockwise) of the radial menu around the cover. */
    static void tapWedge(Activity activity, int i) {
        RadialMenuWidget menu = activity.findViewById(R.id.radialmenu);
        View cover = activity.findViewById(R.id.img_viewPager);
        double r = menu.getMinSize() * 1.25, angle = Math.toRadians(i * 36);
        float x = (float) (cover.getX() + cover.getWidth() / 2f - menu.getLeft() + r * Math.sin(angle));
        float y = (float) (cover.getY() + cover.getHeight() / 2f - menu.getTop() - r * Math.cos(angle));
        touch(menu, MotionEvent.ACTION_DOWN, x, y);
        touch(menu, MotionEvent.ACTION_UP, x, y);
    }

    /** The song ids of the stored playlist with this name, in play order. */
    static List<Long> playlistSongs(String name) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI,
                new String[]{Playlists._ID}, Playlists.NAME + "=?", new String[]{name}, null)) {
            c.moveToFirst();
            try (Cursor m = RuntimeEnvironment.getApplication().getContentResolver().query(Playlists.Members.getContentUri("external", c.getLong(0)),
                    new String[]{Playlists.Members.AUDIO_ID}, null, null, Playlists.Members.PLAY_ORDER)) {
                while (m.moveToNext()) ids.add(m.getLong(0));
            }
        }
        return ids;
    }
}
