/*
 * Runs the app's network tasks against StationServer on loopback and checks the JSON each one
 * hands to the listener, plus, for sign-in and events, the requests the server logged. Before each
 * test the preferences hold only the server's URL, so the configuration request goes there.
 * configure() then stores the returned configuration, whose hosts all name the same server, and
 * the content, devices and events URLs are built from it. Every task reports to one Listener that
 * queues results and exceptions alike, and await() takes them in order, so each test waits for one
 * result before it starts the next task.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.IPersonalityModelCallback;
import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StationServer;

/**
 * The app's tasks against the local station server, started on loopback; the app is pointed at it
 * the way the debug menu does it, through the server URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public class StationServerTaskTest {

    private StationServer mServer;
    /**
     * One FIFO for every callback. An exception lands here just like a result, so a test that
     * casts it to String or JSONObject fails with ClassCastException.
     */
    private final List<Object> mResults = Collections.synchronizedList(new ArrayList<>());
    private final Listener mListener = new Listener();

    @Before
    public void startServer() throws Exception {
        mServer = StationServer.start(0);
        // What MainActivity.onEditText does with the URL entered in the debug menu.
        LocalModel.clearAllSharedPreferences();
        LocalModel.setSharedPreference(LocalModel.MAMS_URL_KEY, mServer.getURL());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void theStoredURLLeadsTheConfigurationRequestToTheServerItNamesAsEveryHost() throws Exception {
        // The stored URL wins over the production default passed in.
        assertEquals(mServer.getURL(), LocalModel.getMAMSURL(string(R.string.productionURL)));

        JSONObject mams = configure();

        // Every host the configuration names is the server itself, so the requests of later tasks
        // go back to it.
        for (String host : new String[] {"devices_host", "content_host", "events_host", "authentication_host", "config_host"}) {
            assertEquals(host, mServer.getURL(), mams.getString(host));
        }
        assertEquals(LocalModel.getAppKey(), mams.getString("app_key"));
        assertEquals("[\"KMRV\",\"WCLP\",\"KNWS\"]", mams.getJSONArray("supported_feeds").toString());
    }

    @Test
    public void theFeedFamilyHoldsTheRequestedStationsInOrder() throws Exception {
        new FeedTask(mListener).execute("0", base(R.string.feedFamilyDetailQuery), "WCLP,KMRV");

        // The result keeps the order of the requested codes, WCLP before KMRV, not the
        // alphabetical order.
        assertEquals(Arrays.asList("WCLP", "KMRV"), codes(new JSONArray((String) await()), "feed_code"));
    }

    @Test
    public void signInAnswersWithTheServerURLForThisDevice() throws Exception {
        configure();
        // The devices host comes from the stored configuration, so configure() must run first.
        new SignInTask(mListener).execute("0", LocalModel.getMAMSAppDevicesHost(null) + "/" + string(R.string.mobileDevicesConfigureQuery));

        assertEquals(mServer.getURL(), ((JSONObject) await()).getString("server_url"));
        // The latest logged request on that path, checked for its method and its device_id query
        // parameter.
        StationServer.Entry signIn = last("devices/configure");
        assertEquals("POST", signIn.method);
        assertEquals(LocalModel.getDeviceId_2(), signIn.query.get("device_id"));
    }

    @Test
    public void theClipStreamIsTheStationsNowPlaying() throws Exception {
        configure();
        // The content host again comes from configure(); the answer holds WCLP's clips.
        new ClipStreamTask(mListener).execute("0", content(R.string.mobileStreamQuery), "WCLP", "", "true", "false");

        JSONArray chits = new JSONObject((String) await()).getJSONArray("chits");
        assertEquals(Arrays.asList("wclp-1"), codes(chits, "clip-id"));
        assertEquals("Copper Wire", chits.getJSONObject(0).getString("clip-title"));
    }

    @Test
    public void favoritesAreAddedListedAndRemovedPerDevice() throws Exception {
        configure();
        // Each task's result is awaited before the next task starts, so the three answers can't
        // arrive out of order. Traced: the defaults KMRV and WCLP gain KNWS, then lose KMRV,
        // leaving WCLP and KNWS.
        new FavoritesPostTask(mListener).execute("0", content(R.string.mobileFavoritesAddQuery), "KNWS");
        assertEquals("KNWS", new JSONObject((String) await()).getString("station_code"));
        new FavoritesDeleteTask(mListener).execute("0", content(R.string.mobileFavoritesDeleteQuery), "KMRV");
        assertEquals(Boolean.TRUE, await());

        new FavoritesGetTask(mListener).execute("0", content(R.string.mobileFavoritesGetQuery), "false");

        // The device started with the data's default favourites, KMRV and WCLP.
        assertEquals(Arrays.asList("WCLP", "KNWS"), codes(new JSONArray((String) await()), "station_code"));
    }

    @Test
    public void thePodcastGuideNamesEpisodeFeedsTheServerServes() throws Exception {
        new PodcastTask(mListener).execute("0", base(R.string.applicationPodcastsQuery));

        JSONObject show = new JSONArray((String) await()).getJSONObject(0).getJSONArray("podcasts").getJSONObject(0);
        // The episodes URL is fetched directly, outside the app's tasks, to check that the server
        // serves the feed it names.
        HttpURLConnection rss = (HttpURLConnection) new URL(show.getString("episodes_url")).openConnection();
        assertEquals(200, rss.getResponseCode());
        assertTrue(new String(rss.getInputStream().readAllBytes(), "UTF-8").contains("<enclosure url=\"" + mServer.getURL() + "/media/"));
    }

    @Test
    public void thePersonalityCalendarGivesTheStationsShowsForTheWeekAhead() throws Exception {
        configure();
        new PersonalityTask(mListener).execute("0", content(R.string.mobilePersonalityQuery), "KNWS");

        JSONObject calendar = new JSONObject((String) await());
        assertEquals("News Around the Clock", calendar.getJSONObject("stations").getJSONObject("KNWS-NEWS").getString("feed_name"));
        JSONObject days = calendar.getJSONObject("schedule").getJSONObject("KNWS-NEWS");
        // One entry per day of the week ahead.
        assertEquals(7, days.length());
        // The times parse as AutomotiveService reads them.
        JSONObject first = days.getJSONArray(days.keys().next()).getJSONObject(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        assertTrue(format.parse(first.getString("start_time")).before(format.parse(first.getString("end_time"))));
    }

    @Test
    public void eventsAreRecordedWithTheirCodeAndPayload() throws Exception {
        configure();
        // The events host, like the others, comes from the stored configuration.
        String events = LocalModel.getMAMSAppEventsHost(null) + "/";
        // The two events are sent back to back without await; the test waits on the server's log
        // instead. The last argument becomes the tail of the path: "Play" gives
        // events/button_click/Play, while null gives plain events/app_start.
        new EventTask(mListener).execute("0", events + string(R.string.mobileEventsButtonClick), "{\"is_streaming\":\"false\",\"title\":\"Café  Olé\"}", "Play");
        new EventTask(mListener).execute("0", events + string(R.string.mobileEventsAppStart), "{\"start_time\":\"1\"}", null);

        JSONObject click = new JSONObject(awaitLog("events/button_click/Play").body);
        assertEquals("false", click.getString("is_streaming"));
        // The payload given holds no app_version, so its presence shows the task added it.
        assertEquals(LocalModel.getAppVersion(), click.getString("app_version"));
        // Accented letters and repeated spaces reach the server as given.
        assertEquals("Café  Olé", click.getString("title"));
        assertEquals("1", new JSONObject(awaitLog("events/app_start").body).getString("start_time"));
    }

    /**
     * Runs the configuration request on the base URL and stores the answer with
     * setMAMSApplication. content(), the devices host and the events host all read their hosts
     * from that stored answer. Returns the same answer, parsed.
     */
    private JSONObject configure() throws Exception {
        new MAMSTask(mListener).execute("0", base(R.string.applicationSettingsQuery));
        String mams = (String) await();
        LocalModel.setMAMSApplication(mams);
        return new JSONObject(mams);
    }

    private static String string(int id) {
        // Resolves a resource string through LocalModel's context.
        return LocalModel.getContext().getResources().getString(id);
    }

    /** An endpoint on the base URL, as LibraryActivity.resolveMAMSURL builds it. */
    private static String base(int template) {
        return LocalModel.getMAMSURL(string(R.string.productionURL)) + "/" + string(template);
    }

    /** An endpoint on the configuration's content host, as LibraryActivity.resolveMAMSAppContentHost builds it. */
    private static String content(int template) {
        return LocalModel.getMAMSAppContentHost(null) + "/" + string(template);
    }

    /**
     * Collects one field from each object of the array, keeping the array's order.
     */
    private static List<String> codes(JSONArray array, String key) throws Exception {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) codes.add(array.getJSONObject(i).getString(key));
        return codes;
    }

    /**
     * Scans the whole log and keeps the last match, so the latest request on the path wins; gives
     * null when there is none.
     */
    private StationServer.Entry last(String path) {
        StationServer.Entry found = null;
        for (StationServer.Entry entry : mServer.log()) if (entry.path.equals(path)) found = entry;
        return found;
    }

    /**
     * Polls the server's log without idling the main looper, since it waits for a request to
     * arrive rather than for a callback. Returns null after 20 seconds, which fails the caller at
     * .body.
     */
    private StationServer.Entry awaitLog(String path) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (last(path) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return last(path);
    }

    /** The next result a task handed to the listener. */
    private Object await() throws Exception {
        // Pumps the main looper for up to 20 seconds so that queued callbacks run. If nothing
        // arrived, remove(0) throws IndexOutOfBoundsException, which fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (mResults.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return mResults.remove(0);
    }

    /**
     * Every callback appends its argument to mResults. Session expiry adds the string "expired",
     * and the clip stream's station and cached arguments are dropped.
     */
    private class Listener implements IMAMSModelCallback, IFeedModelCallback, ISessionModelCallback, IClipStreamModelCallback,
            IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFavoritesModelDeleteCallback, IPodcastModelCallback,
            IPersonalityModelCallback {
        @Override public void onMAMSApplicationResult(String result) { mResults.add(result); }
        @Override public void onMAMSApplicationException(Exception exception) { mResults.add(exception); }
        @Override public void onFeedResult(String result) { mResults.add(result); }
        @Override public void onFeedException(Exception exception) { mResults.add(exception); }
        @Override public void onConfig(JSONObject result) { mResults.add(result); }
        @Override public void onSessionExpired() { mResults.add("expired"); }
        @Override public void onException(Exception exception) { mResults.add(exception); }
        @Override public void onClipStreamResult(String station, String result, boolean cached) { mResults.add(result); }
        @Override public void onClipStreamException(Exception exception) { mResults.add(exception); }
        @Override public void onFavoritesGetResult(String result) { mResults.add(result); }
        @Override public void onFavoritesGetException(Exception exception) { mResults.add(exception); }
        @Override public void onFavoritesPostResult(String result) { mResults.add(result); }
        @Override public void onFavoritesPostException(Exception exception) { mResults.add(exception); }
        @Override public void onFavoritesDeleteResult(Boolean result) { mResults.add(result); }
        @Override public void onFavoritesDeleteException(Exception exception) { mResults.add(exception); }
        @Override public void onPodcastResult(String result) { mResults.add(result); }
        @Override public void onPodcastApplicationException(Exception exception) { mResults.add(exception); }
        @Override public void onPersonalityResult(String result) { mResults.add(result); }
    }
}
