/*
 * Runs the app end to end under Robolectric against a local station server. The constructor starts
 * the server and stores its URL in the app's settings, so the app reaches the server from its
 * first request. start then launches the splash screen, waits for it to finish and builds the main
 * screen from the intent it sent. waitFor and settle move the main looper forward in 100 ms steps,
 * using the growth of the server's request log to tell when the app has gone quiet. The remaining
 * helpers find and tap views, fetch server pages in place of the web view, and create and destroy
 * the services the app starts; quit ends all of this.
 */
package com.miravo.clip.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.SplashActivity;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StationServer;

/**
 * Plays the phone's part for the tests: starts the local station server, points the app's server
 * setting at it, launches the app from the launcher, starts the activities the app asks for and
 * runs the app's loopers while its requests go out.
 */
public class AppDriver {

    /**
     * Started by the constructor and stopped only by stop or quit, so every driver built must end
     * with one of them; settle and requested read its request log.
     */
    public final StationServer server;
    /**
     * Null until start has run; quit checks for that before tearing the main screen down.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    public AppDriver() throws Exception {
        // Started before the preference is written because the preference holds this server's URL.
        server = StationServer.start(0);
        // What the debug menu's "MAMS URL" entry stores.
        LocalModel.setSharedPreference(LocalModel.MAMS_URL_KEY, server.getURL());
    }

    /** Launches the app as the launcher does and returns once the first screen has settled. */
    public MainActivity start() throws Exception {
        // The same action and category the home screen uses, so the splash sees a normal launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the splash through create, start and resume, as a visible launch does.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // waitFor returns without an error when its 20 seconds run out, so a splash that never
        // finishes only shows up in the steps after this one.
        waitFor(() -> splash.get().isFinishing());
        // As the system does with a finishing activity.
        splash.pause().stop().destroy();
        // Built from the exact intent the splash started, so any extras the splash put on it reach
        // the main screen.
        controller = Robolectric.buildActivity(MainActivity.class, next(splash.get())).setup();
        main = controller.get();
        settle();
        return main;
    }

    /** The activity the given one asked to start. */
    public static Intent next(Activity activity) {
        // The shadow removes the intent from its queue, so a second call returns the next started
        // activity or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the loopers until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because each loop also sleeps in real time.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each step, so a condition that already holds costs no
        // looper time, and reaching the deadline simply ends the loop.
        while (!condition.call() && System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock forward and runs the posted tasks that
            // fall due, delayed ones included; the sleep that follows gives real threads, such as
            // the server and any HTTP work, time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the loopers until no request has reached the server for a while. */
    public void settle() throws Exception {
        // One-element arrays because the lambda can only capture effectively final locals; seen
        // starts at -1 so the first check never counts as quiet.
        int[] seen = {-1};
        int[] quiet = {0};
        waitFor(() -> {
            int now = server.log().size();
            // Example: log sizes of 5, 5, 5 … give quiet counts of 0, 1, 2 …, and the eleventh
            // check reaches 10. That is 10 looper steps, 1 s of looper time and at least 200 ms of
            // real time with no new request; any new request sets the count back to 0.
            quiet[0] = now == seen[0] ? quiet[0] + 1 : 0;
            seen[0] = now;
            return quiet[0] >= 10;
        });
    }

    public boolean requested(String path) {
        // A substring test over every request since the server started, so "/settings" also
        // matches any longer path that contains it.
        return server.log().stream().anyMatch(entry -> entry.path.contains(path));
    }

    /** Taps the row at the position of a list on the screen and waits for what follows. */
    public void click(AdapterView<?> list, int position) throws Exception {
        // getChildAt takes an index among the rows that exist on screen, hence the subtraction of
        // the first visible position; a row scrolled out of view gives a null view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The screen on top of the main activity's fragment stack. */
    public Object fragment() {
        return main.getFragmentById(R.id.frame_container);
    }

    /** Opens the menu drawer, taps the item with the given title and waits for what follows. */
    public void menu(String title) throws Exception {
        main.openDrawer();
        AdapterView<?> grid = main.findViewById(R.id.drawer_grid_tiled_section);
        // Searches the adapter's items rather than the views, skipping any entry that is not a
        // MenuDrawerItem; the first item whose title matches exactly is the one tapped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuDrawerItem && title.equals(((MenuDrawerItem) item).getTitle())) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** The shown view whose text is the given one, or null. */
    public View find(String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // The whole text must match exactly; contentEquals compares any CharSequence, including
        // styled text. isShown also requires every ancestor to be visible and attached.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        // Depth-first in child order, so the first match in the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view with the given id, or null. */
    public View shown(int id) {
        return shown(main.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A phone hands a started service a copy of the intent, made when startService is called;
     * Robolectric keeps the caller's own intent, and MainActivity takes the stream's extras off
     * it right after the call. Tests that run the services the app starts record the copy with
     * {@code @Config(shadows = AppDriver.ServiceIntentCopies.class)}.
     */
    @org.robolectric.annotation.Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME)
    public static class ServiceIntentCopies extends org.robolectric.shadows.ShadowContextImpl {
        @org.robolectric.annotation.Implementation
        protected android.content.ComponentName startService(Intent service) {
            // The copy is made at the moment of the call, so changes the caller makes to its
            // intent afterwards do not reach the recorded one.
            return super.startService(new Intent(service));
        }
    }

    /**
     * Keyed by service class name, so at most one running controller exists per service class.
     */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> mServices = new java.util.HashMap<>();
    /**
     * Start ids count up from 1 across all services and never reset within a driver.
     */
    private int mStartId = 0;

    /**
     * Does with the services the app started or stopped since the last call what the system
     * does: a stop (or the service's own stopSelf) destroys the service, a start creates it if it
     * is not running and hands it the command. Needs the ServiceIntentCopies shadow.
     */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        org.robolectric.shadows.ShadowApplication system = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // Stops are applied before starts. A stop for a service that was never created here finds
        // nothing in the map and is ignored.
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!mServices.containsKey(name)) {
                // onCreate runs only when the class has no running controller; a repeated start
                // reuses the same instance.
                mServices.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create());
            }
            // Every start, first or repeated, delivers its own intent with flags 0 and the next
            // start id.
            mServices.get(name).withIntent(intent).startCommand(0, ++mStartId);
        }
        // Iterates over a copy of the keys, because removing entries while iterating the map's own
        // key set would throw ConcurrentModificationException.
        for (String name : new java.util.ArrayList<>(mServices.keySet())) {
            if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) mServices.remove(name).destroy();
        }
    }

    /** Runs the loopers and the services the app starts until the condition holds (20 s at most). */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        // Services are run before each check, so the condition sees what they did during that
        // step.
        waitFor(() -> {
            runServices();
            return condition.call();
        });
    }

    /** The texts the given view shows, one a line. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    /** The web view of the screen on top. */
    public WebView web() {
        // The clip page shows the web container MainActivity keeps, in its own web view's place.
        if (fragment() instanceof ClipDetailWebFragment) return (WebView) main.getClipDetailCachedWebView();
        // The cast fails when the top screen is not a support Fragment.
        return ((Fragment) fragment()).getView().findViewById(R.id.webview);
    }

    /**
     * Goes to a link as the web view does: the app's web view client may take it over, otherwise
     * the view loads it. Under Robolectric a web view runs no page, so a test reads the page with
     * page() and follows its links with this.
     */
    public void follow(String url) throws Exception {
        // A true result means the client handled the link itself; only otherwise does the view
        // load it. web() is called afresh each time, so it always gives the current screen's view.
        if (!shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url)) web().loadUrl(url);
        settle();
    }

    /** Loads a page from the server as a web view does; with form fields, posts them as its form. */
    public static String page(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The form must already be URL-encoded; it is sent as UTF-8 bytes.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for statuses of 400 and above, so an error page fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Where the page's link with the given text leads, or its form posts to for "form". */
    public static String link(String page, String shown) {
        // Example: for "Continue", the text <a href="/s?a=1&amp;b=2">Continue</a> matches and
        // yields /s?a=1&b=2. The text must sit directly between the tag's > and the next <, and
        // the first match in the page wins.
        String pattern = shown.equals("form") ? "<form[^>]*action=\"([^\"]*)\"" : "href=\"([^\"]*)\"[^>]*>" + shown + "<";
        Matcher link = Pattern.compile(pattern).matcher(page);
        if (!link.find()) throw new AssertionError("No link " + shown + " in " + page);
        // Only the &amp; entity is decoded.
        return link.group(1).replace("&amp;", "&");
    }

    /** Installs an app on the phone that takes the intents of the action and MIME type or scheme. */
    public void handles(String action, String type, String scheme) throws Exception {
        // Joining the three parts gives each combination its own component name; a null part
        // becomes "null".
        ComponentName app = new ComponentName("org.example.phone", action + type + scheme);
        IntentFilter filter = new IntentFilter(action);
        // startActivity only resolves implicit intents to activities whose filter has the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The texts the screen shows, one a line. */
    public String text() {
        StringBuilder text = new StringBuilder();
        collect(main.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is INVISIBLE or GONE drops its whole subtree. Unlike find, this checks only
        // each view's own visibility, not attachment.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped and each kept text ends with a newline.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Saves the screen as target/screens/NAME.png (with the test class under native graphics). */
    public void screenshot(String name) throws Exception {
        View root = main.getWindow().getDecorView();
        // createBitmap throws on a zero size, which an unlaid-out root would have, so each side is
        // at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        server.stop();
    }

    /**
     * Closes the app as the system does once its main screen has finished (which also clears the
     * app's static "initialized" state, so the next test's start fetches its configuration
     * afresh), then stops the server.
     */
    public void quit() {
        // Skipped when start never built the main screen or it is already destroyed, so quit also
        // works after a failed start.
        if (controller != null && !controller.get().isDestroyed()) {
            // finish comes first so the activity reports isFinishing during its pause, stop and
            // destroy.
            main.finish();
            controller.pause().stop().destroy();
        }
        // Services still running would go on playing (and sending) after the test.
        for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> service : mServices.values()) service.destroy();
        mServices.clear();
        // The server stops last, after the app and its services can no longer reach it.
        stop();
    }
}
