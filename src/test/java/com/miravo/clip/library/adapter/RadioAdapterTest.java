/*
 * Drives RadioAdapter as MainActivity does and records each listener callback as a string in
 * mEvents, in the order it arrives. After each call the main looper is idled, because the
 * adapter's setup and its events come through that looper. The first test checks the order of
 * events through power-on and power-off. The second checks that a start while the radio is playing
 * adds no events.
 */
package com.miravo.clip.library.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.radioadapters.IFMRadioEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FM tuner as MainActivity drives it, RadioAdapter over FmRadio, on the stand-in of the
 * Broadcom receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioAdapterTest {

    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * The frequency is in hertz; 98100000 is 98.1 MHz.
     */
    private RadioAdapter startedRadio(int frequency) {
        RadioAdapter radio = new RadioAdapter();
        radio.initialize(RuntimeEnvironment.getApplication());
        radio.setRadioCallback(new IFMRadioEventListener() {
            @Override public void onRadioUpdated(int hz) { mEvents.add("updated " + hz); }
            @Override public void onRadioStarted() { mEvents.add("started"); }
            @Override public void onRadioStopped() { mEvents.add("stopped"); }
            // Only the strength is recorded; the RSSI is dropped.
            @Override public void onRadioStrengthChanged(int strength, int rssi) { mEvents.add("strength " + strength); }
        });
        // The receiver proxy arrives on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Each idle runs the tasks already posted to the looper, so the events exist by the time
        // the asserts run.
        radio.startRadio(frequency);
        shadowOf(Looper.getMainLooper()).idle();
        return radio;
    }

    @Test
    public void powersOnTunesAndReportsTheFrequency() {
        RadioAdapter radio = startedRadio(98100000);

        assertTrue(radio.getIsStarted());
        // The tuned frequency comes before the started event, then the signal level of the station.
        assertEquals("updated 98100000", mEvents.get(0));
        assertEquals("started", mEvents.get(1));
        // contains rather than a fixed index, because the position of strength events is not
        // fixed.
        assertTrue(mEvents.toString(), mEvents.contains("strength 1"));

        radio.stopRadio();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(radio.getIsStarted());
        // Stopping must end the sequence with the stopped event.
        assertEquals("stopped", mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void aSecondStartWhileOnIsIgnored() {
        RadioAdapter radio = startedRadio(98100000);
        // A snapshot of the event count; any event caused by the second start would raise it.
        int events = mEvents.size();

        radio.startRadio(101100000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(events, mEvents.size());
        assertTrue(radio.getIsStarted());
    }
}
