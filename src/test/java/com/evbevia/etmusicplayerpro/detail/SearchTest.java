/*
 * Tests the search screen, reached the same way the library opens it: MainActivity.openSearch from
 * a plain activity, then following the started screen. setUp finds the toolbar's SearchView and
 * the results list, which type() and shown() use. type() sets a query and waits for the shown rows
 * to change. shown() writes headings and titles as one "|"-joined string, and history() reads the
 * saved queries straight from the search-history database. Taps on results are checked through the
 * service queue, the screen started last and the PlayerState fields.
 */
package com.evbevia.etmusicplayerpro.detail;

import static com.evbevia.etmusicplayerpro.detail.Screen.*;
import static com.evbevia.etmusicplayerpro.testutil.AppHost.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.providers.SearchHistory;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J26: the search screen, opened as the library's search button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The search screen started by openSearch, caught through AppHost.follow.
     */
    private Activity screen;
    /**
     * The search field is the action view of the toolbar's search item, not a view in the layout.
     */
    private SearchView input;
    /**
     * Results list that shown() reads and the tests tap.
     */
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // A bare Activity is enough to launch from, since only the started screen is tested.
        MainActivity.openSearch(Robolectric.buildActivity(Activity.class).setup().get());
        screen = AppHost.follow();
        input = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        results = screen.findViewById(R.id.search_library_recyclerview);
    }

    /** The rows shown: headings and the titles of songs, albums and artists. */
    private String shown() {
        // Each row is checked for all four text ids, and only the ones it holds are written, so a
        // heading row adds its heading and a song row adds its title.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < results.getChildCount(); i++) {
            for (int id : new int[]{R.id.section_header, R.id.msong_title, R.id.album_title, R.id.m_artist_name}) {
                TextView view = results.getChildAt(i).findViewById(id);
                if (view != null) text.append(text.length() > 0 ? "|" : "").append(view.getText());
            }
        }
        return text.toString();
    }

    private void type(String query, boolean submit) {
        // The wait relies on the new query changing the rows; a query that leaves them as before
        // would not meet it.
        String before = shown();
        input.setQuery(query, submit);
        until(() -> !shown().equals(before));
    }

    private String history() {
        // Reads the table directly, in stored order; try-with-resources closes the cursor, and an
        // empty table gives "".
        try (Cursor cursor = SearchHistory.getInstance(screen).getReadableDatabase().rawQuery("SELECT search_string FROM search_history", null)) {
            StringBuilder text = new StringBuilder();
            while (cursor.moveToNext()) text.append(text.length() > 0 ? "|" : "").append(cursor.getString(0));
            return text.toString();
        }
    }

    /** Songs, albums and artists under headings as the user types; taps play a song or open an album or artist; a submit records the query. */
    @Test
    public void searchAsYouType() {
        // Typing without submit searches at once, but the history check below shows it does not
        // save the query.
        type("en", false);
        assertEquals("Songs|Evening Tide|Albums|Open Sky|Artists|Kai Moreno", shown());
        results.getChildAt(1).performClick();
        AppHost.run(200);
        // The song in row 1 plays on its own: a queue of id 2 at position 0.
        assertEquals("[2]@0", queue());
        results.getChildAt(3).performClick();
        assertEquals("AlbumDetailActivity", started());
        assertEquals("Open Sky", PlayerState.getInstance().sessionTitle);
        results.getChildAt(5).performClick();
        assertEquals("ArtistDetailActivity", started());
        assertEquals("Kai Moreno", PlayerState.getInstance().sessionArtist);

        // Submitting saves the query, and since "en" was never submitted, "zz" is the only entry.
        type("zz", true);
        assertEquals("Nothing found", shown());
        assertEquals("zz", history());
    }

    /** A touch on the results list records the query; a song deleted from the results reruns the search. */
    @Test
    public void historyOnTouchAndRerun() {
        type("li", false);
        assertEquals("Songs|Morning Light", shown());
        long t = SystemClock.uptimeMillis();
        // The touch lands 10 pixels above the list's bottom edge, which is below the one result
        // row, so the test sees the effect of touching the list and not a row.
        int below = results.getHeight() - 10;
        results.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, below, 0));
        results.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, below, 0));
        assertEquals("li", history());

        results.getChildAt(1).findViewById(R.id.end_layout).performClick();
        // Deletion asks for confirmation, so the positive button of the latest dialog is clicked
        // next.
        popup("Delete");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Polls the loader for up to about 5 seconds until the deleted song is gone from the
        // store, before waiting on the screen to rerun the search.
        for (int i = 0; i < 500 && !SongLoader2.searchSongs(screen, "li", 10).isEmpty(); i++) SystemClock.sleep(10);
        until(() -> shown().equals("Nothing found"));
        assertEquals("Nothing found", shown());
    }
}
