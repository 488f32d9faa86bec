/*
 * Runs one scripted session and then audits the server's event log. Every events/ entry must carry
 * the app_key and device_id query parameters and report Android as its operating system, and the
 * expected event names must appear in order, with other events allowed between them. event() scans
 * the whole log and keeps the last matching POST, so a repeated event is judged by its latest
 * body.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StationServer;

/**
 * Events: a short session (start, a station's feed, its stream on and off, its menu, leaving the
 * app) reaches the server's event log in order, each event with the fields it reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ServiceIntentCopies.class)
public class EventsJobTest {

    /**
     * Built inside the test, after the media info provider is set; quit() closes it.
     */
    private AppDriver mDriver;

    @After
    public void quit() {
        mDriver.quit();
    }

    /** The body of the last event posted to events/NAME, or null. */
    private JSONObject event(String name) throws Exception {
        // Returns null until the event is posted, which is what the runUntil calls poll on.
        StationServer.Entry found = null;
        for (StationServer.Entry entry : mDriver.server.log()) {
            if (entry.method.equals("POST") && entry.path.equals("events/" + name)) found = entry;
        }
        return found == null ? null : new JSONObject(found.body);
    }

    @Test
    public void aShortSessionReachesTheEventLog() throws Exception {
        // Set before the app starts, so every source the app plays reports 60 seconds of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mDriver = new AppDriver();
        mDriver.start();
        // Row 1 of My Stations is WCLP, the station code checked on stream_start.
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 1);
        mDriver.shown(R.id.stream).performClick();
        mDriver.runUntil(() -> event("stream_start") != null);
        mDriver.shown(R.id.stream).performClick();
        mDriver.runUntil(() -> event("stream_stop") != null);
        // The shortcut toggle is clicked before the menu opens; menu_open later reports shortcut
        // as true.
        mDriver.shown(R.id.shortcut_toggle).performClick();
        mDriver.menu("On Air");
        // Back to My Stations, and back once more leaves the app.
        for (int i = 0; i < 5 && !mDriver.main.isFinishing(); i++) {
            // The loop stops once the activity finishes, or after five presses at most.
            mDriver.main.onBackPressed();
            mDriver.settle();
        }
        // Pausing, stopping and destroying the activity is what produces the app_unfocus and
        // app_stop events.
        mDriver.controller.pause().stop().destroy();
        mDriver.settle();

        List<String> events = new ArrayList<>();
        for (StationServer.Entry entry : mDriver.server.log()) {
            if (!entry.path.startsWith("events/")) continue;
            // Drops the 7 characters of "events/": "events/app_start" becomes "app_start".
            events.add(entry.path.substring(7));
            assertTrue(entry.query.containsKey("app_key") && entry.query.containsKey("device_id"));
            assertEquals("Android", new JSONObject(entry.body).getJSONObject("device").getString("operating_system"));
        }
        int at = 0;
        for (String expected : new String[] {"app_start", "station_feed_start", "stream_start", "stream_stop", "menu_open",
                "menu_item_selected", "station_feed_stop", "clip_stream_impressions", "app_unfocus", "app_stop"}) {
            // Searches only past the last match, so the order is kept: in [app_start, x,
            // station_feed_start] app_start gives at = 1, then station_feed_start is at index 1 of
            // the sublist, giving at = 3.
            at = events.subList(at, events.size()).indexOf(expected) + at + 1;
            assertTrue(expected + " in " + events, at > 0);
        }
        assertEquals("false", event("app_start").getString("is_streaming"));
        assertEquals("FAVORITE", event("station_feed_start").getString("source"));
        JSONObject start = event("stream_start");
        // The three fields are joined into one string so a single assertion checks them together.
        assertEquals("WCLP USER START true", start.getString("station_server_code") + " " + start.getString("reason") + " " + start.getString("is_streaming"));
        assertEquals("USER STOP", event("stream_stop").getString("reason"));
        // stream_stop must report how long the stream ran.
        assertTrue(event("stream_stop").has("duration"));
        assertEquals("WCLP true", event("menu_open").getString("feed_code") + " " + event("menu_open").getString("shortcut"));
        assertEquals("On Air", event("menu_item_selected").getString("item"));
        // The feed's impressions: what it showed, where.
        JSONArray impressions = event("clip_stream_impressions").getJSONArray("impressions");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < impressions.length(); i++) {
            // Each impression becomes its clip id followed by the section it was shown in.
            shown.add(impressions.getJSONObject(i).getString("clip_id") + " " + impressions.getJSONObject(i).getString("section"));
        }
        assertTrue(shown.toString(), shown.contains("wclp-1 NOW PLAYING") && shown.contains("wclp-3 FEATURED"));
        // app_stop must report both how long the app was open and how long it was used.
        assertTrue(event("app_stop").has("app_open_duration") && event("app_stop").has("app_usage_duration"));
    }
}
