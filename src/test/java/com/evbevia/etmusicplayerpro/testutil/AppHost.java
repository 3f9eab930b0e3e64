package com.evbevia.etmusicplayerpro.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evbevia.etmusicplayerpro.EqualizerPro.EqualizerManager;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.MusicService;
import com.evbevia.etmusicplayerpro.providers.PlayHistoryStore;
import com.evbevia.etmusicplayerpro.providers.SearchHistory;
import com.evbevia.etmusicplayerpro.providers.TopTracksStore;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric: storage permissions, the media library
 * (the media-store stand-in with a few songs), the music service bound and started as the app asks, and
 * the activities the app starts.
 */
public final class AppHost {
    public static MusicService service;

    private AppHost() {
    }

    public static void setUp() throws Exception {
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreSeed.setUp();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
    }

    /** Forgets the app's singletons of an earlier test, as a new process would. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PlayerState.class, AppSettings.class, PlayHistoryStore.class, TopTracksStore.class,
                SearchHistory.class, EqualizerManager.class, MusicService.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, type == PlayerState.class ? newInstance(type) : null);
                }
            }
        }
        MusicPlayer.service = null;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Stops the service, as when the system ends the app's process; the next start creates it again. */
    public static void stopService() {
        service.onDestroy();
        service = null;
    }

    /** Lets ms of time pass on the main thread, in steps, delivering the service starts the app asked for. */
    public static void run(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long t = 0; t <= ms; t += 50) {
            // background loads finish before time moves on, however busy the machine is
            for (int i = 0; i < 400 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
                sleep();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (MusicService.class.getName().equals(start.getComponent().getClassName())) {
                    if (service == null) service = Robolectric.setupService(MusicService.class); // a stopped service is created
                    service.onStartCommand(start, 0, 1);
                }
            }
            sleep();
        }
    }

    /** Lets time pass until the condition holds (worker threads take real time too), failing after 20 s of it. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
            sleep();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Builds the activity the app asked for last, as the system would, or returns null if it asked for none. */
    public static Activity follow() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        run(300);
        return activity;
    }

    /** Clicks the item with this id in the popup menu shown last, as the user taps its row. */
    public static void clickPopupItem(int id) {
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no popup item " + id);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Saves a PNG of the activity's window under target/screens and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
