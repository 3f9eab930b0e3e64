package com.evbevia.etmusicplayerpro.detail;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.testutil.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

/** What the user sees and touches on the detail, playlist and search screens. */
final class Screen {
    private Screen() {
    }

    /** The texts of the given view in each shown row, joined by "|". */
    static String rows(RecyclerView list, int textId) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null) text.append(text.length() > 0 ? "|" : "").append(view.getText());
        }
        return text.toString();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The selection menu's titles. */
    static final String SELECTION = "Play|Play next|Add to queue|Add to playlist|Share|Delete";

    /** The titles of the screen's toolbar menu as the screen prepares it on its next frame. */
    static String menu(Activity screen) {
        AppHost.run(50);
        Menu menu = find(screen.getWindow().getDecorView(), Toolbar.class).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(i > 0 ? "|" : "").append(menu.getItem(i).getTitle());
        return titles.toString();
    }

    /** Taps the item with this id in the screen's toolbar menu, on its next frame; fails when the menu doesn't hold it. */
    static void tap(Activity screen, int id) {
        AppHost.run(50);
        Menu menu = find(screen.getWindow().getDecorView(), Toolbar.class).getMenu();
        assertNotNull("the menu shows the item", menu.findItem(id));
        menu.performIdentifierAction(id, 0);
    }

    /** The titles of the popup menu shown last. */
    static String popupItems() {
        ListView list = popupList();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.append(i > 0 ? "|" : "").append(((MenuItem) list.getAdapter().getItem(i)).getTitle());
        return titles.toString();
    }

    /** Taps the item of the popup menu shown last that has the given title. */
    static void popup(String title) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no popup item " + title + " in " + popupItems());
    }

    private static ListView popupList() {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class))).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = find(windows.get(i), ListView.class);
            if (list != null && windows.get(i).isShown()) return list;
        }
        throw new AssertionError("no popup menu shown");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The service's queue and position, e.g. "[1, 3]@1". */
    static String queue() {
        return Arrays.toString(AppHost.service.getQueue()) + "@" + AppHost.service.getQueuePosition();
    }

    /** The queue's ids in ascending order. */
    static String sortedQueue() {
        long[] ids = AppHost.service.getQueue();
        Arrays.sort(ids);
        return Arrays.toString(ids);
    }

    /** The simple class name of the screen the app asked for last, or null. */
    static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }
}
