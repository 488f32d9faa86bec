/*
 * Starts the app and works through the drawer's tiled section. tiles() reads the tile titles from
 * the grid's adapter, page() taps a tile and returns the URL its web screen loaded, and intent()
 * taps a tile and returns the activity intent it fired. Before any tap the driver is told which
 * view intents the phone can handle, for the tiles that hand off to other apps. page() presses
 * back after reading, so every tap begins from My Stations. The station drawer is checked last,
 * once a favourite's feed is on screen.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.view.MenuDrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer's tiles, one of each item type the server's menus name: My Stations shows the
 * application's menu, a station's feed its feed menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuDrawerJobTest {

    private AppDriver mDriver;

    @After
    public void stop() {
        mDriver.quit();
    }

    @Test
    public void eachItemTypeOpensItsScreen() throws Exception {
        // Built inside the test rather than in a setup method; stop() quits it afterwards.
        mDriver = new AppDriver();
        mDriver.start();
        // Registered before the tiles are tapped, so the text and web tiles have a target to
        // start.
        mDriver.handles(Intent.ACTION_VIEW, "vnd.android-dir/mms-sms", null);
        mDriver.handles(Intent.ACTION_VIEW, null, "http");
        String base = mDriver.server.getURL();

        // Right after the start, before any other screen, My Stations' drawer holds the application's
        // menu in its order: the account page stays out (the drawer has its own account section),
        // the alarm clock needs a station on screen.
        String tiles = "[Stations, Podcasts, Privacy Policy, Contact Us, Email Us, Website, About, Call the Studio, News, Text the Studio, Email Support";
        // The actual list is the failure message, so a wrong order shows in full.
        assertTrue(tiles(), tiles().startsWith(tiles));

        // Screens of the app and sites shown inside it.
        assertEquals(base + "/privacy_policy.html", page("Privacy Policy"));
        assertEquals(base + "/pages/contact", page("Contact Us"));
        assertEquals(base + "/pages/container", page("About"));
        // News opens a feed screen rather than a web page, so it is checked here and followed by a
        // manual back.
        mDriver.menu("News");
        assertTrue(mDriver.fragment() instanceof RSSFeedFragment);
        assertTrue(mDriver.requested("rss/kmrv-news.xml"));
        mDriver.main.onBackPressed();
        mDriver.settle();

        // Items the phone's apps take over.
        assertEquals("contact@example.org", intent("Email Us").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("support@example.org", intent("Email Support").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(base + "/pages/container", intent("Website").getDataString());
        assertEquals("tel:+15550101", intent("Call the Studio").getDataString());
        // The text tile passes its number in an "address" extra, not as the intent's data.
        assertEquals("+15550102", intent("Text the Studio").getStringExtra("address"));
        // A tile tap is also reported as an event naming the tile.
        assertTrue(mDriver.server.log().stream().anyMatch(e -> e.path.equals("events/menu_item_selected") && e.body.contains("\"item\":\"Text the Studio\"")));

        // A station's drawer holds the feed menu.
        mDriver.click((ListView) mDriver.main.findViewById(R.id.portallist), 0);
        assertTrue(tiles(), tiles().startsWith("[On Air, Artists, Remove Favorite, Talk Back"));
        mDriver.menu("On Air");
        assertTrue(mDriver.fragment() instanceof OnAirPagingFragment);
    }

    private String tiles() {
        AdapterView<?> grid = mDriver.main.findViewById(R.id.drawer_grid_tiled_section);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // Entries that are not MenuDrawerItem, or that have an empty title, are left out, so
            // the string lists only named tiles.
            if (item instanceof MenuDrawerItem && !((MenuDrawerItem) item).getTitle().isEmpty()) titles.add(((MenuDrawerItem) item).getTitle());
        }
        // List.toString gives the form "[a, b, c]", which is why the expected values start with
        // "[".
        return titles.toString();
    }

    /** Taps the tile and returns the page the web screen it opens loads. */
    private String page(String item) throws Exception {
        mDriver.menu(item);
        // The URL is read before going back, while the web screen is still the driver's current
        // one.
        String url = shadowOf(mDriver.web()).getLastLoadedUrl();
        mDriver.main.onBackPressed();
        // Settling after back returns the main screen to My Stations before the next tile is
        // tapped.
        mDriver.settle();
        return url;
    }

    /** Taps the tile and returns the intent it started. */
    private Intent intent(String item) throws Exception {
        mDriver.menu(item);
        // The next activity intent the main activity started; the tile's own intent, since this is
        // read straight after the tap.
        return AppDriver.next(mDriver.main);
    }
}
