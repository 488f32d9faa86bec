/*
 * Drives the app on a simulated phone to check FM radio from the listener's side. Setup names the
 * device, grants fine location and plants a last known GPS location before the driver exists, so
 * the app sees all three when it starts. Each test opens the first My Stations favourite through
 * pressRadio and presses its radio button. Results are read from the main activity's radio state,
 * from an options menu built afresh by menuItem, from toasts and dialogs, and from the driver's
 * server log through posted. The wired-headset flag on AudioManager is the only difference between
 * the two tests, so it must be set before pressRadio.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FM radio on a phone model with the FM chip, in the station's market: the station's radio
 * button powers the tuner on at the station's frequency, the menu moves the sound between the
 * speaker and the headphones, and the button powers it off. The wired headset is the antenna.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FmRadioJobTest {

    /**
     * Made fresh for every test in phone() and quit in quit(), so no activity or server state
     * carries over between tests.
     */
    private AppDriver mDriver;
    /**
     * Taken from the same Robolectric application the app runs in, so setWiredHeadsetOn here
     * changes what the app reads.
     */
    private AudioManager mAudio;

    @Before
    public void phone() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // Set before the driver starts the app, so anything the app reads from Build.DEVICE
        // already holds this model name.
        ShadowBuild.setDevice("g3");
        // Granted up front so the app can read the last known location with no permission prompt.
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fix in Portland, within KMRV's market.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.52);
        here.setLongitude(-122.68);
        // A Location's time is zero unless set; stamping it with the current clock makes it a
        // fresh reading.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        mAudio = (AudioManager) phone.getSystemService(Context.AUDIO_SERVICE);
        // Only constructed here; the app is launched later by pressRadio, after each test has set
        // its headset state.
        mDriver = new AppDriver();
    }

    @After
    public void quit() {
        mDriver.quit();
    }

    /** Opens KMRV from My Stations and presses its radio button. */
    private TextView pressRadio() throws Exception {
        mDriver.start();
        // Row 0 of the favourites list, which the event checks below show is KMRV.
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        TextView radio = (TextView) mDriver.shown(R.id.radio);
        // The label of this same view is compared later with the stop and play icon strings, which
        // is why it is returned to the caller.
        radio.performClick();
        // Settling runs the work the click posted, so the power state and the request log reflect
        // the press before any check.
        mDriver.settle();
        return radio;
    }

    /** The options menu item with the given id, as the phone shows the menu. */
    private MenuItem menuItem(int id) {
        // A new menu on every call, so item visibility shows the app's state at that moment and
        // not a stale copy.
        RoboMenu menu = new RoboMenu(mDriver.main);
        mDriver.main.onCreateOptionsMenu(menu);
        // Called after onCreateOptionsMenu, in the same order the framework uses, so any
        // visibility the activity sets when preparing is applied.
        mDriver.main.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private boolean posted(String path, String text) {
        // A plain substring match on the body, so the expected JSON fragment must match the app's
        // serialization character for character.
        return mDriver.server.log().stream().anyMatch(entry -> entry.path.equals(path) && entry.body.contains(text));
    }

    @Test
    public void theRadioPlaysTheStationThroughSpeakerOrHeadphonesUntilItIsOff() throws Exception {
        // The headset is the antenna, so it has to be plugged in before the radio button is
        // pressed.
        mAudio.setWiredHeadsetOn(true);
        TextView radio = pressRadio();

        // Tuned to 101.5 MHz, the station the radio plays is KMRV.
        assertTrue(mDriver.main.isRadioPoweredOn());
        assertEquals(mDriver.main.getString(R.string.icon_stop_broadcast), radio.getText().toString());
        assertTrue(posted("events/radio_start", "\"station_server_code\":\"KMRV\""));

        // It starts on the speaker; the menu moves it to the headphones, and offers the speaker back.
        MenuItem speaker = menuItem(R.id.action_output_radio_to_speaker);
        // Only one output item is visible at a time; with the sound on the speaker, the speaker
        // item is the one on show.
        assertTrue(speaker.isVisible());
        assertFalse(menuItem(R.id.action_output_radio_to_headphones).isVisible());
        // Selecting the visible item switches the output; the toast text and isRadioSpeakerOn
        // afterwards both report the headphones.
        mDriver.main.onOptionsItemSelected(speaker);
        mDriver.settle();
        assertEquals(mDriver.main.getString(R.string.action_output_radio_to_headphones), ShadowToast.getTextOfLatestToast());
        assertFalse(mDriver.main.isRadioSpeakerOn());
        assertTrue(menuItem(R.id.action_output_radio_to_headphones).isVisible());

        // The same radio button powers the tuner off and switches its label back to the play icon.
        radio.performClick();
        mDriver.settle();
        assertFalse(mDriver.main.isRadioPoweredOn());
        assertEquals(mDriver.main.getString(R.string.icon_play_broadcast), radio.getText().toString());
        assertTrue(posted("events/radio_stop", "\"station_server_code\":\"KMRV\""));
    }

    @Test
    public void withoutTheHeadsetAsAntennaTheRadioStaysOff() throws Exception {
        // No setWiredHeadsetOn here, so the headset stays unplugged as AudioManager starts.
        pressRadio();

        assertFalse(mDriver.main.isRadioPoweredOn());
        // The alert dialog's message must equal the antenna warning string resource exactly.
        assertEquals(mDriver.main.getString(R.string.general_warning_antenna_required_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No start event was sent at all, not merely one with other content.
        assertFalse(mDriver.requested("events/radio_start"));
    }
}
