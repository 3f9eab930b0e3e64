/*
 * Checks the tab-order editor, EditTabViewActivity, and what it does with the six library tabs.
 * Dragging a row's handle reorders them, the order is saved as a six-digit number in AppSettings,
 * and MainActivity's pager then shows its pages in that order. touch dispatches synthetic touches
 * to the list and titles reads the laid-out row labels. The second test shows an order containing
 * an unknown digit is listed without that tab and is not written back.
 */
package com.evbevia.etmusicplayerpro.settings;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayerpro.Activity.EditTabViewActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J29: the six library tabs dragged into a new order, which the main screen uses after the restart. */
@RunWith(RobolectricTestRunner.class)
public class TabOrderTest {

    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta state. recycle returns the
        // event to the pool after it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        AppHost.run(50);
    }

    private static String titles(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out; all
            // six rows fit on screen here.
            text.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtTabName)).getText()).append(',');
        }
        return text.toString();
    }

    @Test
    public void draggedTabOrderIsUsedByTheMainScreen() throws Exception {
        AppHost.setUp();
        ActivityController<EditTabViewActivity> controller = Robolectric.buildActivity(EditTabViewActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.tabview_recycleview);
        assertEquals("Songs,Albums,Artists,Playlist,Genres,Folder,", titles(list));

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View handle = row.findViewById(R.id.dragLayout);
        // Presses the centre of the first row's drag handle, then moves down in ten quarter-row
        // steps, two and a half rows in all, so Songs ends at position 2.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 4f);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 10 * row.getHeight() / 4f);
        // Lets the drag and settle animations finish before the new order is read.
        AppHost.run(500);
        assertEquals("Albums,Artists,Songs,Playlist,Genres,Folder,", titles(list));
        controller.get().findViewById(R.id.btnGoBack).performClick();
        controller.pause().stop().destroy();
        // Each digit names a tab by its default position, Songs 1 through Folder 6, so the order
        // Albums, Artists, Songs, Playlist, Genres, Folder is stored as 231456.
        assertEquals(231456, AppSettings.getInstance(RuntimeEnvironment.getApplication()).getTrackTagIndex());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(300);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.append(pager.getAdapter().getPageTitle(i)).append(',');
        assertEquals("Albums,Artists,Songs,Playlist,Genres,Folder,", tabs.toString());
    }

    /** An order with a digit naming no tab lists only five tabs, and leaving never writes them back. */
    @Test
    public void orderWithBadDigitIsNotSavedBack() throws Exception {
        AppHost.setUp();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Read the same way, 6, 2, 3, 4 and 1 name Folder, Albums, Artists, Playlist and Songs.
        // The 0 names no tab and is skipped, which leaves five rows.
        settings.setTrackTagIndex(623401);
        ActivityController<EditTabViewActivity> controller = Robolectric.buildActivity(EditTabViewActivity.class).setup();
        assertEquals("Folder,Albums,Artists,Playlist,Songs,", titles(controller.get().findViewById(R.id.tabview_recycleview)));
        controller.pause().stop().destroy();
        // The value is unchanged after destroy, so the editor did not save its five-tab list.
        assertEquals(623401, settings.getTrackTagIndex());
    }
}
