/*
 * Drives the alarm end to end under Robolectric: a test switches the alarm on in the station menu,
 * reads the scheduled alarm through the shadow alarm manager, and hands that alarm's saved intent
 * back to the running activity. Playback is checked through the service start intents the app
 * leaves behind. A real AudioPlayerService is then built from the newest of those intents, so the
 * shadow media player can play or refuse the URL it carries. Server side effects are read from the
 * driver's request log, and mService is shared with the teardown, which destroys it before the
 * driver quits.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.receiver.AutoStartNotifyReceiver;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/**
 * Alarm: set from a station's menu, it survives a reboot, opens the station and plays it when it
 * fires (or the station's alarm sound when its stream fails), and is turned off again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.ServiceIntentCopies.class)
public class AlarmJobTest {

    /**
     * Created fresh for every test in driver() and quit in quit(), so no app state carries from
     * one test to the next.
     */
    private AppDriver mDriver;
    private Context mPhone;
    private AlarmManager mAlarmManager;
    /**
     * Shadow of the same AlarmManager instance: tests cancel through mAlarmManager and read back
     * through this, so both see one schedule.
     */
    private ShadowAlarmManager mAlarms;
    /**
     * Set only once a test reaches playback; it stays null otherwise, which the teardown checks
     * for.
     */
    private ServiceController<AudioPlayerService> mService;

    @Before
    public void driver() throws Exception {
        mDriver = new AppDriver();
        mPhone = RuntimeEnvironment.getApplication();
        mAlarmManager = (AlarmManager) mPhone.getSystemService(Context.ALARM_SERVICE);
        mAlarms = shadowOf(mAlarmManager);
    }

    @After
    public void quit() {
        // Only the tests that built the service have one to destroy, and it is ended before the
        // driver's own teardown.
        if (mService != null) mService.destroy();
        mDriver.quit();
    }

    /** Switches the alarm on or off on the alarm clock of KMRV's menu, opened from My Stations. */
    private void toggleAlarm() throws Exception {
        // Starts the app on the first call only; the second toggle in the first test reuses the
        // activity already running.
        if (mDriver.main == null) mDriver.start();
        // The station list is clicked only when it is on screen; after fire() the station's screen
        // is already open, so shown() yields null and the click is skipped.
        if (mDriver.shown(R.id.portallist) != null) mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        mDriver.menu("Alarm Clock");
        // One toggle both sets and clears the alarm, so the result depends on the state before the
        // click.
        mDriver.main.findViewById(R.id.alarm_toggle).performClick();
        mDriver.settle();
    }

    /** Delivers (a copy of) the alarm's intent as the phone does when it goes off, which uses it up. */
    private void fire() throws Exception {
        // Leaves the alarm clock screen before the intent arrives, so the activity is back on the
        // station's screen when the intent is handled.
        mDriver.main.onBackPressed();
        mDriver.settle();
        // Takes the earliest scheduled alarm; the tests set only one, and with none this would
        // throw a NullPointerException.
        PendingIntent alarm = mAlarms.peekNextScheduledAlarm().operation;
        // Cancelling removes the alarm from the shadow as a fired one-shot alarm would be gone, so
        // a later peek sees only an alarm the app schedules again.
        mAlarmManager.cancel(alarm);
        // A copy is passed so the activity works on its own Intent and leaves the PendingIntent's
        // saved intent untouched.
        mDriver.controller.newIntent(new Intent(shadowOf(alarm).getSavedIntent()));
        // The stream is started five seconds after the station opens.
        AppDriver.waitFor(() -> streamed() != null);
    }

    /** The intent of the last service start. */
    private Intent started() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // An empty Intent rather than null when nothing has started, so streamed() simply yields
        // null and the waits keep polling.
        return started.isEmpty() ? new Intent() : started.get(started.size() - 1);
    }

    private String streamed() {
        // The stream URL the app put in its most recent service start, or null when that start
        // carried none.
        return started().getStringExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
    }

    private int receiverState() {
        // The app turns this boot receiver on together with the alarm and off with it, and this
        // reads that switch back.
        return mPhone.getPackageManager().getComponentEnabledSetting(new ComponentName(mPhone, AutoStartNotifyReceiver.class));
    }

    private boolean posted(String path, String text) {
        // Matches any method and tests the body by substring, so the quoted JSON fragments must
        // appear exactly as written.
        return mDriver.server.log().stream().anyMatch(entry -> entry.path.equals(path) && entry.body.contains(text));
    }

    @Test
    public void theAlarmIsSetSurvivesARebootPlaysTheStationAndIsTurnedOff() throws Exception {
        toggleAlarm();
        assertTrue(mDriver.text(), mDriver.text().contains("The alarm is set for 6:00 AM."));
        // Reduced to whole minutes so schedules made at different seconds compare equal: a trigger
        // of 21,630,000 ms and one of 21,600,000 ms both give 360.
        long minute = mAlarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000;
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertTrue(posted("events/alarm_set", "\"set_time\":\"06:00\""));

        // A reboot clears the phone's alarms; the boot broadcast has the receiver set it again.
        mAlarmManager.cancel(mAlarms.peekNextScheduledAlarm().operation);
        // Nothing is scheduled now, so any alarm found after the boot broadcast can only come from
        // the receiver.
        assertNull(mAlarms.peekNextScheduledAlarm());
        mPhone.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        mDriver.settle();
        // The receiver schedules the same minute again, which shows the set time was kept across
        // the reboot.
        assertEquals(minute, mAlarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);

        fire();
        assertTrue(mDriver.fragment() instanceof ProminentContentPagingFeedFragment);
        assertEquals(mDriver.server.getURL() + "/media/kmrv-live.wav", streamed());
        assertEquals(mDriver.main.getString(R.string.alarm_triggered), ShadowToast.getTextOfLatestToast());
        assertTrue(posted("events/alarm_sound", "\"set_time\":\"06:00\""));
        // The phone's media player plays the stream the app started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built from the newest start intent so the service gets the same URL extra the app sent;
        // flags are 0 and the start id is 1.
        mService = Robolectric.buildService(AudioPlayerService.class, started()).create().startCommand(0, 1);
        // The service posts its event after the player starts, so the test polls for it.
        AppDriver.waitFor(() -> posted("events/stream_start", "\"reason\":\"ALARM\""));
        assertTrue(posted("events/stream_start", "\"station_server_code\":\"KMRV\",\"reason\":\"ALARM\""));
        // It is set again for the next morning.
        assertEquals(minute, mAlarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);

        toggleAlarm();
        assertTrue(mDriver.text(), mDriver.text().contains("The alarm is off."));
        // Switching off removes the scheduled alarm entirely, so there is nothing left to fire.
        assertNull(mAlarms.peekNextScheduledAlarm());
        // The boot receiver is disabled again, so a later reboot reschedules nothing.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertTrue(posted("events/alarm_unset", "\"set_time\":\"06:00\""));
    }

    @Test
    public void whenTheStationsStreamFailsTheAlarmPlaysItsAlarmSound() throws Exception {
        toggleAlarm();
        fire();

        // The phone's player cannot play the station's stream.
        ShadowMediaPlayer.addException(DataSource.toDataSource(streamed()), new IOException("Unsupported stream"));
        // This player throws the added IOException for the station's URL, which sends the service
        // to its fallback.
        mService = Robolectric.buildService(AudioPlayerService.class, started()).create().startCommand(0, 1);
        // String.valueOf turns a null URL into "null", which never matches, so the wait keeps
        // polling instead of throwing.
        AppDriver.waitFor(() -> String.valueOf(streamed()).endsWith("/media/alarm.wav"));
        assertEquals(mDriver.server.getURL() + "/media/alarm.wav", streamed());
    }
}
