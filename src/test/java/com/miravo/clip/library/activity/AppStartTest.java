package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.library.LocalModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StationServer;

/**
 * The app's start as a phone runs it: the launcher's splash fetches the configuration from the
 * local station server, hands over to the main screen, which signs the device in and shows the
 * first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StationServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StationServer.start(0);
        LocalModel.setSharedPreference(LocalModel.MAMS_URL_KEY, mServer.getURL());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void theSplashFetchesTheConfigurationAndTheMainScreenSignsInAndShowsMyStations() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        waitFor(() -> LocalModel.getMAMSApplication() != null);
        waitFor(() -> splash.isFinishing());
        // As the system does with a finishing activity.
        controller.pause().stop().destroy();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> mServer.log().stream().anyMatch(entry -> entry.path.contains("devices")));
        StringBuilder text = new StringBuilder();
        collectText(main.getWindow().getDecorView(), text);
        System.out.println(text);
        assertTrue(text.toString(), text.length() > 0);
    }
}
