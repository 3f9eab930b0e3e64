package com.evbevia.etmusicplayerpro;

import android.app.Activity;

import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.testutil.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app from its icon under Robolectric and follows each screen it opens, saving a
 * PNG of each under target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.setUp();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.run(300);
        for (int i = 0; activity != null && i < 5; i++) {
            System.out.println("START screen " + activity.getClass().getSimpleName() + ": "
                    + AppHost.screenshot(activity, i + "-" + activity.getClass().getSimpleName()));
            AppHost.run(1500);
            activity = AppHost.follow();
        }
    }
}
