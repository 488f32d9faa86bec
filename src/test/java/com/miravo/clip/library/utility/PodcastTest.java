/*
 * Runs Podcast's fetch against a freshly started local station server and checks the episode
 * objects it hands back. Each test starts the server on a free port, fetches one feed path and
 * waits for the callback by idling the main looper. The episode fields are read under keys built
 * from the shared prefix in KEY.
 */
package com.miravo.clip.library.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StationServer;

/**
 * A show's episode feed on the local station server, fetched by Podcast through the
 * PodcastAdapter class it loads by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    private static final String KEY = "com.miravo.clip.library.adapter.PodcastAdapter.";

    private StationServer mServer;
    /**
     * Set only by onPodcasts, so it stays null until the callback runs, and that null is what the
     * polling loop in fetch waits on.
     */
    private Vector<JSONObject> mPodcasts;

    @Before
    public void startServer() throws Exception {
        mServer = StationServer.start(0);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Returns null if no result arrives within 20 seconds, so a stalled fetch fails at the
     * caller's assertions instead of hanging.
     */
    private Vector<JSONObject> fetch(String path) throws Exception {
        new Podcast(new IPodcastCallback() {
            @Override public void onCategories(Vector<JSONObject> categories) { }
            @Override public void onPodcasts(Vector<JSONObject> podcasts) { mPodcasts = podcasts; }
        }).fetchPodcasts(RuntimeEnvironment.getApplication(), "PodcastAdapter", mServer.getURL() + path);

        long end = System.currentTimeMillis() + 20000;
        while (mPodcasts == null && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper only run when Robolectric is told to idle it, so
            // the loop drives it between short sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return mPodcasts;
    }

    @Test
    public void fetchesAShowsEpisodesAndHandsThemToTheListener() throws Exception {
        Vector<JSONObject> episodes = fetch("/rss/kmrv-mornings.xml");

        assertEquals(2, episodes.size());
        JSONObject first = episodes.get(0);
        assertEquals("Luna Vale live in studio", first.getString(KEY + "EPISODE_SUBTITLE"));
        // The item's title lands in EPISODE_SUBTITLE, while EPISODE_TITLE carries the publication
        // date rewritten as comma-separated words.
        assertEquals("Mon, 03, Jun, 2024", first.getString(KEY + "EPISODE_TITLE"));
        assertEquals(mServer.getURL() + "/media/mornings-2024-06-03.wav", first.getString(KEY + "EPISODE_URL"));
    }

    @Test
    public void aMissingFeedGivesNoEpisodes() throws Exception {
        // An unknown path still calls back, with an empty vector rather than null.
        assertEquals(0, fetch("/rss/no-such-show.xml").size());
    }
}
