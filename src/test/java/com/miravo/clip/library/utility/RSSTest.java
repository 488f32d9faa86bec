/*
 * Drives RSS against two kinds of feed: the station server's own news feed, and a fixed feed
 * served by a JDK HttpServer that pins down image choice, dropped items and the item limit. Both
 * go through fetch, which starts the request, idles the main looper until onRSS has stored its
 * items and returns them. Each test starts only the server it needs, and stopServers shuts down
 * whichever one was started.
 */
package com.miravo.clip.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.clip.library.adapter.IRSSCallback;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StationServer;

/**
 * Embedded RSS feeds, fetched and parsed by RSS through the RSSAdapter class it loads by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSTest {

    /**
     * Items parsed by RSSAdapter are keyed with the PodcastAdapter prefix, as the assertions below
     * show, so podcast episodes and news items share one set of field names.
     */
    private static final String KEY = "com.miravo.clip.library.adapter.PodcastAdapter.";

    private StationServer mStationServer;
    private HttpServer mServer;
    private Vector<JSONObject> mItems;

    @After
    public void stopServers() {
        // Either server may be null because each test starts just one of them; stop(0) closes the
        // HttpServer without waiting for open exchanges.
        if (mStationServer != null) mStationServer.stop();
        if (mServer != null) mServer.stop(0);
    }

    /**
     * maxItems is passed as a string and caps how many kept items come back; the loop gives up
     * after 20 seconds and returns null.
     */
    private Vector<JSONObject> fetch(String url, String maxItems) throws Exception {
        new RSS(new IRSSCallback() {
            @Override public void onRSS(Vector<JSONObject> items) { mItems = items; }
        }).fetchRSS(RuntimeEnvironment.getApplication(), "RSSAdapter", url, maxItems);

        long end = System.currentTimeMillis() + 20000;
        while (mItems == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return mItems;
    }

    @Test
    public void fetchesTheLocalServersNewsFeed() throws Exception {
        mStationServer = StationServer.start(0);
        String base = mStationServer.getURL();

        Vector<JSONObject> items = fetch(base + "/rss/kmrv-news.xml", "10");

        assertEquals(2, items.size());
        JSONObject first = items.get(0);
        assertEquals("River festival opens this weekend", first.getString(KEY + "EPISODE_SUBTITLE"));
        assertEquals("Sat, 01, Jun, 2024", first.getString(KEY + "EPISODE_TITLE"));
        // The item's link is answered as an absolute URL on the same server, and so is its image.
        assertEquals(base + "/pages/container", first.getString(KEY + "EPISODE_URL"));
        assertEquals(base + "/images/festival.png", first.getString(KEY + "EPISODE_IMAGE"));
    }

    @Test
    public void picksImagesDropsItemsWithoutAURLAndStopsAtTheMaximum() throws Exception {
        final String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>News</title><image><url>http://img.test/channel.png</url></image>"
                + "<item><title>Storm tonight</title><link>http://news.test/storm</link>"
                + "<media:thumbnail url=\"http://img.test/huge.jpg\" width=\"1280\" height=\"720\"/>"
                + "<media:thumbnail url=\"http://img.test/wide.jpg\" width=\"1024\" height=\"576\"/>"
                + "<media:thumbnail url=\"http://img.test/square.jpg\" width=\"300\" height=\"300\"/></item>"
                + "<item><title>No link here</title></item>"
                + "<item><title>Concert</title><pubDate>03 Mar 2019</pubDate>"
                + "<description>&lt;a href=\"http://news.test/concert\"&gt;More&lt;/a&gt;</description></item>"
                + "<item><title>Beyond the maximum</title><link>http://news.test/third</link></item>"
                + "</channel></rss>";
        // Port 0 asks the OS for a free port, which is read back from getAddress() when the feed
        // URL is built.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same feed. The content length is the UTF-8 byte count, not the
        // string length, so the header matches the body.
        mServer.createContext("/", exchange -> {
            byte[] bytes = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();

        // With a maximum of 2, the storm and concert items fill the list and the fourth item is
        // never reached.
        Vector<JSONObject> items = fetch("http://127.0.0.1:" + mServer.getAddress().getPort() + "/news.rss", "2");

        // The item without a link or description URL is dropped and not counted.
        assertEquals(2, items.size());
        // The largest image under 800000 pixels near 16:9 wins over the oversized and square ones.
        assertEquals("http://img.test/wide.jpg", items.get(0).getString(KEY + "EPISODE_IMAGE"));

        // Pixel counts settle the first item's image: huge.jpg is 1280×720 = 921600, over the
        // limit; wide.jpg is 1024×576 = 589824 at 16:9; square.jpg is only 90000 and 1:1.
        JSONObject concert = items.get(1);
        // The concert item has no link, so its URL comes from the href inside the entity-escaped
        // description.
        assertEquals("http://news.test/concert", concert.getString(KEY + "EPISODE_URL"));
        // A date of fewer than four words gives no title; an item without images takes the channel's.
        assertFalse(concert.has(KEY + "EPISODE_TITLE"));
        assertEquals("http://img.test/channel.png", concert.getString(KEY + "EPISODE_IMAGE"));
    }
}
