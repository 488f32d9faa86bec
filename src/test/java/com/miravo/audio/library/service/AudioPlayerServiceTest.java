/*
 * Drives AudioPlayerService under Robolectric against a local StationServer. Each test builds a
 * start intent and runs the main looper. It then checks the player mode the service writes to a
 * shared preference, the foreground notification, the server's request log and the error
 * broadcasts. setUp registers the error receiver before any service starts, so an early error is
 * not missed.
 */
package com.miravo.audio.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.miravo.library.LocalModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StationServer;

/**
 * The player service as the activity drives it: start intents with the stream or episode the
 * local station server serves, state read back from the player-mode preference and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {

    /**
     * Preference key of the player mode; its values carry MODE_PREFIX, which mode() strips so
     * tests compare plain words such as "STARTED".
     */
    private static final String MODE = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE";
    private static final String MODE_PREFIX = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_";

    private StationServer mServer;
    private ServiceController<AudioPlayerService> mController;
    /**
     * The ERROR_MESSAGE extras of every ACTION_ERROR broadcast, in arrival order; filled only when
     * the main looper runs the receiver.
     */
    private final List<String> mErrors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = StationServer.start(0);
        // The device's media player knows every source the server serves: a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application application = RuntimeEnvironment.getApplication();
        // Registered on the application, so it outlives the service's destroy.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mErrors.add(intent.getStringExtra(AudioPlayerService.ERROR_MESSAGE));
            }
        }, new IntentFilter(AudioPlayerService.ACTION_ERROR));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The extras MainActivity puts on every start, plus the source and its title. */
    private void start(String path, boolean live) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, AudioPlayerService.class)
                .putExtra(AudioPlayerService.AUDIO_PLAYER_PACKAGE, application.getPackageName())
                .putExtra(AudioPlayerService.AUDIO_PLAYER_ACTIVITY, "com.miravo.clip.library.activity.MainActivity")
                .putExtra(AudioPlayerService.AUDIO_PLAYER_URL, mServer.getURL() + path)
                .putExtra(AudioPlayerService.AUDIO_PLAYER_TITLE, "Miravo 101.5")
                .putExtra(AudioPlayerService.AUDIO_PLAYER_APP_NAME, "Now Playing");
        // A live stream is marked by NO_PAUSE and a station code. The podcast test leaves both
        // out, which is what lets it pause.
        if (live) {
            intent.putExtra(AudioPlayerService.AUDIO_PLAYER_NO_PAUSE, "");
            intent.putExtra(AudioPlayerService.AUDIO_PLAYER_STATION_CODE, "KMRV");
        }
        // create then startCommand with start id 1, as the system would for the first start.
        mController = Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
        // Playback starts half a second after the command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void command(String extra) {
        // Sends a further start command to the same service with start id 2. Only the one extra is
        // set, so the service must keep the source from the first start.
        mController.withIntent(new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class).putExtra(extra, "")).startCommand(0, 2);
    }

    private static String mode() {
        return LocalModel.getSharedPreference(MODE, "").replace(MODE_PREFIX, "");
    }

    /**
     * Polls for up to 20 seconds of real time, running the looper between checks and sleeping 20
     * ms so background threads can progress. It returns silently on timeout, leaving the failure
     * to the next assertion; the final idle delivers what the last check set off.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification foregroundNotification() {
        return shadowOf(mController.get()).getLastForegroundNotification();
    }

    @Test
    public void aLiveStreamStartsWithItsNotificationAndStopsWithTheService() throws Exception {
        start("/media/kmrv-live.wav", true);

        // Waits for the notification as well as the mode, since it may be posted after the mode
        // changes.
        await(() -> mode().equals("STARTED") && foregroundNotification() != null);
        assertEquals("STARTED", mode());
        Notification notification = foregroundNotification();
        assertNotNull(notification);
        assertEquals("Miravo 101.5", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // A live stream cannot pause: its first action is Stop, and it has no Pause.
        assertEquals("Stop", notification.actions[0].title.toString());
        for (Notification.Action action : notification.actions) assertNotEquals("Pause", action.title.toString());
        // The server logs paths without their leading slash.
        assertTrue(mServer.log().stream().anyMatch(entry -> entry.path.equals("media/kmrv-live.wav")));

        // Destroying the service is enough to set STOPPED; no stop command is sent.
        mController.destroy();
        assertEquals("STOPPED", mode());
    }

    @Test
    public void aPodcastEpisodeWaitsPausedThenPausesAndResumes() throws Exception {
        start("/media/kmrv-mornings-1.wav", false);

        await(() -> mode().equals("STARTED"));
        assertEquals("STARTED", mode());

        // A podcast start leaves the mode STARTED without playing; the first RESUME moves it on.
        // Each mode is checked right after its command, with no wait.
        command(AudioPlayerService.AUDIO_PLAYER_RESUME);
        assertEquals("RESUMED", mode());
        command(AudioPlayerService.AUDIO_PLAYER_PAUSE);
        assertEquals("PAUSED", mode());
        command(AudioPlayerService.AUDIO_PLAYER_RESUME);
        assertEquals("RESUMED", mode());
    }

    @Test
    public void aStreamTheServerDoesNotHaveEndsInAnError() throws Exception {
        // A path the server does not have: the service broadcasts its error and ends STOPPED.
        start("/no-such-stream", true);

        await(() -> !mErrors.isEmpty());
        assertEquals("The audio is currently unavailable", mErrors.get(0));
        assertEquals("STOPPED", mode());
    }
}
