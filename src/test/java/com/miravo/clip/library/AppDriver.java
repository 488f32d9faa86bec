package com.miravo.clip.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.SplashActivity;
import com.miravo.library.LocalModel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StationServer;

/**
 * Plays the phone's part for the tests: starts the local station server, points the app's server
 * setting at it, launches the app from the launcher, starts the activities the app asks for and
 * runs the app's loopers while its requests go out.
 */
public class AppDriver {

    public final StationServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    public AppDriver() throws Exception {
        server = StationServer.start(0);
        // What the debug menu's "MAMS URL" entry stores.
        LocalModel.setSharedPreference(LocalModel.MAMS_URL_KEY, server.getURL());
    }

    /** Launches the app as the launcher does and returns once the first screen has settled. */
    public MainActivity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        waitFor(() -> splash.get().isFinishing());
        // As the system does with a finishing activity.
        splash.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, next(splash.get())).setup();
        main = controller.get();
        settle();
        return main;
    }

    /** The activity the given one asked to start. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the loopers until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the loopers until no request has reached the server for a while. */
    public void settle() throws Exception {
        int[] seen = {-1};
        int[] quiet = {0};
        waitFor(() -> {
            int now = server.log().size();
            quiet[0] = now == seen[0] ? quiet[0] + 1 : 0;
            seen[0] = now;
            return quiet[0] >= 10;
        });
    }

    public boolean requested(String path) {
        return server.log().stream().anyMatch(entry -> entry.path.contains(path));
    }

    /** The texts the screen shows, one a line. */
    public String text() {
        StringBuilder text = new StringBuilder();
        collect(main.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Saves the screen as target/screens/NAME.png (with the test class under native graphics). */
    public void screenshot(String name) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        server.stop();
    }
}
