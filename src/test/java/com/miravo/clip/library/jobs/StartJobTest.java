/*
 * Starts the app through its SplashActivity under Robolectric, with a fresh AppDriver and its
 * station server for each test. With a replacement-app URL in the settings and a fake browser
 * registered, the splash shows the replacement dialog and launches only a view of that URL. With
 * the settings request held on a PausedExecutorService until after the display time, the splash
 * launches nothing while paused, asks for the settings once and then starts MainActivity. Changing
 * the server URL in the developer dialog saves it and restarts; System.exit is refused, and the
 * scheduled restart alarm is replayed to check that the new splash asks the other server.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.SplashActivity;
import com.miravo.library.LocalModel;

import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StationServer;

/**
 * The start beyond the first screen (that one is AppStartTest): a configuration naming a
 * replacement app sends the user there instead of starting, and the server URL entered in the
 * debug menu restarts the app on that server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /**
     * Created for each test, but only the debug-menu test starts it; the splash tests build their
     * own SplashActivity.
     */
    private AppDriver mDriver;

    @Before
    public void driver() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void quit() {
        mDriver.quit();
    }

    @Test
    public void aReplacementAppInTheConfigurationIsOpenedInsteadOfTheApp() throws Exception {
        mDriver.server.setSetting("android_replacement_app_url", "\"{{base}}/pages/container\"");
        // The test expects "{{base}}" to come out as the server's own URL.
        String url = mDriver.server.getURL() + "/pages/container";
        // A browser on the phone to open it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registered for ACTION_VIEW on exactly this URL, so the app's intent resolves to the
        // browser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.get().getString(R.string.app_replace), shadowOf(dialog).getMessage().toString());
        // The neutral button leads to the replacement app.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.waitFor(() -> splash.get().isFinishing());
        // Destroying the splash as well means launches made while it goes are recorded and
        // checked.
        splash.pause().stop().destroy();

        // The replacement's page opens; the main screen is not started, not even as the splash goes.
        assertEquals(url, AppDriver.next(splash.get()).getDataString());
        assertNull(AppDriver.next(splash.get()));
    }

    @Test
    public void theSplashWaitsForLateSettingsWithoutBlockingAndHandsOverOnlyWhenItEnds() throws Exception {
        // The settings' request goes out only when the test lets it, after the display time.
        PausedExecutorService requests = new PausedExecutorService();
        // AsyncTasks now queue on this executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Three seconds of main-looper time pass before the request has even run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        requests.runAll();

        // Home pressed while it waits: nothing is launched.
        splash.pause();
        assertNull(AppDriver.next(splash.get()));
        splash.resume();

        // The answer arrives while the splash waits, so it is not asked for again.
        AppDriver.waitFor(() -> splash.get().isFinishing());
        assertTrue(splash.get().isFinishing());
        // Exactly one settings request, counted in the driver server's log.
        assertEquals(1, mDriver.server.log().stream().filter(entry -> entry.path.endsWith("/settings")).count());
        splash.pause();
        Intent main = AppDriver.next(splash.get());
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void theDebugMenusServerURLRestartsTheAppOnThatServer() throws Exception {
        // Port 0 takes any free port, so the second server does not clash with the driver's.
        StationServer other = StationServer.start(0);
        try {
            mDriver.start();
            mDriver.menu("Developer Options");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("MAMS URL", shadowOf(dialog).getTitle().toString());
            // The dialog's field is found by searching its view tree.
            EditText url = editText(dialog.getWindow().getDecorView());
            // The field starts with the current server's URL.
            assertEquals(mDriver.server.getURL(), url.getText().toString());
            url.setText(other.getURL());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The restart ends with System.exit; it is refused here, so the tests' JVM lives on.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit");
                }
            });
            try {
                // The restart runs within these three seconds; the refused exit's exception is
                // swallowed, and finally removes the manager in every case.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            } catch (SecurityException exit) {
            } finally {
                System.setSecurityManager(null);
            }
            assertEquals("Restarting ...", ShadowToast.getTextOfLatestToast());
            // The new URL is saved under MAMS_URL_KEY before the exit.
            assertEquals(other.getURL(), LocalModel.getSharedPreference(LocalModel.MAMS_URL_KEY, null));

            // The alarm set before the exit starts the splash again, which now asks the other server.
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            // The intent the restart alarm's PendingIntent would start.
            Intent restart = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, restart).setup();
            AppDriver.waitFor(() -> splash.get().isFinishing());
            // The restarted splash fetched its settings from the other server.
            assertTrue(other.log().stream().anyMatch(entry -> entry.path.endsWith("/settings")));
        } finally {
            other.stop();
        }
    }

    private static EditText editText(View view) {
        // Depth-first: children are searched before the view itself, and the first EditText found
        // wins; a view with no EditText gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }
}
