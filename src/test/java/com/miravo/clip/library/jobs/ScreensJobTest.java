/*
 * Robolectric tests that drive the app as a user would through AppDriver, against a local
 * StationServer: each test starts the app, taps or picks menu entries, and then checks the
 * fragment on top, the screen text and the requests in the server's log. Server settings change
 * what the app loads, so every setSetting call comes before mDriver.start(). The Microphone shadow
 * stands in for the recorder so that Talk Back has a file with known contents to upload. Each test
 * gets a new driver in driver() and ends it with quit().
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ListView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.fragment.*;
import com.miravo.clip.library.view.FeedStreamGridViewCell;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import server.StationServer;

/**
 * The app's smaller screens, each reached as a user reaches it: the on-air schedule and talk back
 * from a station's menu, lyrics and an artist's catalogue from its feed, announcements from the
 * configuration, an RSS feed and the location screen from the menu, station detection from My
 * Stations.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobTest {

    /** The phone's microphone: what it records lands in the recorder's file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The shadow's own stop runs first, and then the text "voice" is written to the path the
         * app gave the recorder. The talk back test later looks for that text in the upload body.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // Files.write creates the file, or truncates it if it exists, so the file holds
                // exactly these five bytes whatever the recorder left there.
                Files.write(Paths.get(getOutputPath()), "voice".getBytes());
            } catch (Exception e) {
                // A failed write is rethrown unchecked, because the overridden stop declares no
                // checked exception; the test then fails at the point of recording.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A new driver is made before every test, so no screen state or server log carries over from
     * one test to the next.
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

    /** Taps the favourite at the position on My Stations and waits for its feed. */
    private void openStation(int position) throws Exception {
        // In the server's favourites, position 0 leads to KMRV and position 1 to WCLP, as the
        // requests and the upload checked in the tests below show.
        mDriver.click(mDriver.main.findViewById(R.id.portallist), position);
    }

    @Test
    public void onAirScheduleShowsTheStationsDaysFromToday() throws Exception {
        mDriver.start();
        openStation(0);
        mDriver.menu("On Air");

        assertTrue(mDriver.requested("stations/KMRV/schedule"));
        assertTrue(mDriver.fragment() instanceof OnAirPagingFragment);
        // Today's date is taken in America/Los_Angeles and not in the JVM's default zone, because
        // that is the zone the test expects the schedule to be dated in. For example, at 01:00 UTC
        // on a Tuesday, the Los Angeles date is still Monday.
        LocalDate today = LocalDate.now(ZoneId.of("America/Los_Angeles"));
        for (LocalDate day : new LocalDate[] {today, today.plusDays(1)}) {
            // Each day name must be followed by a newline, so it matches a heading line and not a
            // word inside a show's title. Locale.US gives the English names, such as "Monday". The
            // first argument prints the whole screen text if the check fails.
            assertTrue(mDriver.text(), mDriver.text().contains(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + "\n"));
        }
        // KMRV's evening show is on every day.
        assertTrue(mDriver.text(), mDriver.text().contains("7:00 PM - 11:00 PM\nNight Drive\n"));
    }

    @Test
    public void lyricsOfTheSongNowPlayingOpenFromTheFeed() throws Exception {
        mDriver.start();
        openStation(1);
        // settle() follows the tap so the checks see the screen only after the tap has been
        // handled.
        mDriver.shown(R.id.lyrics).performClick();
        mDriver.settle();

        assertTrue(mDriver.fragment() instanceof LyricsFragment);
        assertTrue(mDriver.text(), mDriver.text().contains("Copper wire along the pier\nSparks across the water"));
    }

    @Test
    public void catalogueOfAnArtistOpensFromAFeedClipAndPlaysASong() throws Exception {
        mDriver.start();
        openStation(1);
        // The user scrolls down the feed and taps the clip that leads to the artist's music.
        ListView feed = (ListView) mDriver.shown(R.id.playlist);
        // Selecting the last position scrolls the list to its end; rows far down are laid out only
        // when scrolled into view, so the clip's text can be found only after this.
        feed.setSelection(feed.getCount() - 1);
        mDriver.settle();
        View clip = mDriver.find("All of Marco Reyes");
        while (!(clip instanceof FeedStreamGridViewCell)) clip = (View) clip.getParent();
        // find returns the matching text view; the loop above climbs its parents to the enclosing
        // FeedStreamGridViewCell, so the click goes to the cell itself.
        clip.performClick();
        mDriver.settle();

        assertTrue(mDriver.fragment() instanceof CatalogFragment);
        assertTrue(mDriver.requested("stations/ART-REYES/stream"));
        ListView songs = mDriver.main.findViewById(R.id.cataloglist);
        // The item's type is not relied on: String.valueOf turns it into text, which only has to
        // contain the song title.
        assertTrue(String.valueOf(songs.getItemAtPosition(0)).contains("Copper Wire"));
        // Coming back to the catalogue builds its view again: the new list shows the songs, fetched once.
        CatalogFragment catalog = (CatalogFragment) mDriver.fragment();
        // Detaching and then attaching with commitNow, done at once and in this order, throws away
        // the fragment's view and builds a new one on the same CatalogFragment instance; onEnable
        // is then called as when the screen becomes active.
        mDriver.main.getSupportFragmentManager().beginTransaction().detach(catalog).commitNow();
        mDriver.main.getSupportFragmentManager().beginTransaction().attach(catalog).commitNow();
        catalog.onEnable();
        mDriver.settle();
        // The list is looked up again because the old ListView went with the detached view.
        songs = mDriver.main.findViewById(R.id.cataloglist);
        assertTrue(String.valueOf(songs.getItemAtPosition(0)).contains("Copper Wire"));
        // Exactly one request for the artist's stream means the rebuilt view filled its list from
        // what the fragment already held and did not fetch again.
        assertEquals(1, mDriver.server.log().stream().filter(entry -> entry.path.contains("stations/ART-REYES/stream")).count());
        // Tapping the first song must request that clip's stream.
        mDriver.click(songs, 0);
        assertTrue(mDriver.requested("clips/wclp-1/stream"));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void talkBackRecordsAndSendsAMessageToTheStation() throws Exception {
        mDriver.start();
        openStation(1);
        mDriver.menu("Talk Back");
        // The user allows the microphone when the system asks.
        shadowOf(mDriver.main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant above makes later permission checks pass, and this call delivers the system's
        // answer to the activity with request code 2, as passed here.
        mDriver.main.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        mDriver.settle();
        assertTrue(mDriver.fragment() instanceof TalkBackFragment);

        mDriver.find("Record").performClick();
        // "Recording…" is on screen between Record and Stop.
        assertTrue(mDriver.text(), mDriver.text().contains("Recording…"));
        // Stop reaches Microphone.stop, which writes the file that Send uploads.
        mDriver.find("Stop").performClick();
        mDriver.find("Send").performClick();
        mDriver.settle();

        // The first POST to pages/talkback is taken; get() throws NoSuchElementException if there
        // was none, and that fails the test.
        StationServer.Entry upload = mDriver.server.log().stream().filter(entry -> entry.method.equals("POST") && entry.path.equals("pages/talkback")).findFirst().get();
        // WCLP is the station opened at position 1.
        assertEquals("WCLP", upload.query.get("station_code"));
        // The body must have a part named audio and the text that Microphone wrote.
        assertTrue(upload.body, upload.body.contains("name=\"audio\"") && upload.body.contains("voice"));
        assertEquals("Your message was sent.", ShadowToast.getTextOfLatestToast());
        // Once the message is sent, the talk back screen is left.
        assertTrue(!(mDriver.fragment() instanceof TalkBackFragment));
    }

    @Test
    public void announcementsOfTheConfigurationShowAtStart() throws Exception {
        // Two announcements are set, text first and then an image. {{base}} becomes the test
        // server's URL, so the image is fetched from that server.
        mDriver.server.setSetting("announcements", "[{\"id\": \"t1\", \"message_type\": \"TEXT\", \"text\": \"Live from the pier tonight\"},"
                + " {\"id\": \"i1\", \"message_type\": \"IMAGE\", \"url\": \"{{base}}/images/announcement.png\"}]");
        mDriver.start();

        // Only the text announcement shows as a dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Live from the pier tonight", shadowOf(dialog).getMessage().toString());
        // Dismissing it with the negative button leads on to the image announcement, which opens
        // as an AnnouncementFragment and requests its image.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // waitFor polls until the dialog has closed before the fragment is checked.
        AppDriver.waitFor(() -> !dialog.isShowing());
        assertTrue(mDriver.fragment() instanceof AnnouncementFragment);
        assertTrue(mDriver.requested("images/announcement.png"));
        // Back from the announcement returns to the portal.
        mDriver.main.onBackPressed();
        mDriver.settle();
        assertTrue(mDriver.fragment() instanceof PortalFragment);
    }

    @Test
    public void rssFeedFromTheMenuListsItsItemsAndOpensOne() throws Exception {
        // The menu entry's name, Newsroom, is what menu() picks. Its resource_value points at the
        // server's RSS file, which the feed's text is then read from.
        mDriver.server.setSetting("clip_menu", "{\"news\": {\"name\": \"Newsroom\", \"order\": \"1\", \"icon\": \"U+e602\", \"type\": \"rss_feed\","
                + " \"resource_path\": \"\", \"resource_value\": \"{{base}}/rss/kmrv-news.xml\"}}");
        mDriver.start();
        mDriver.menu("Newsroom");

        assertTrue(mDriver.fragment() instanceof RSSFeedFragment);
        assertTrue(mDriver.text(), mDriver.text().contains("River festival opens this weekend"));
        ListView items = mDriver.main.findViewById(R.id.rsslist);
        // performItemClick with the first row's view, position 0 and id 0 sends the list's item
        // listener the same call as a tap.
        items.performItemClick(items.getChildAt(0), 0, 0);
        mDriver.settle();
        assertTrue(mDriver.fragment() instanceof WebViewFragment);
        // The page is titled with the item's headline (in capitals), not its date.
        assertTrue(mDriver.text(), mDriver.text().contains("RIVER FESTIVAL OPENS THIS WEEKEND\n"));
    }

    @Test
    public void locationAndStationDetectionFindTheStationWhereTheUserIs() throws Exception {
        // The user allows location, and the phone is in Seattle, WCLP's market.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The GPS fix in Seattle is stamped with the current time, so it is the newer of the two
        // fixes.
        Location seattle = new Location(LocationManager.GPS_PROVIDER);
        seattle.setLatitude(47.6);
        seattle.setLongitude(-122.3);
        seattle.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, seattle);
        // The network's last fix is two hours old and elsewhere (Portland): the newer fix wins.
        Location portland = new Location(LocationManager.NETWORK_PROVIDER);
        portland.setLatitude(45.5);
        portland.setLongitude(-122.7);
        // 2 × 60 × 60 × 1000 = 7,200,000 ms, so the network fix is two hours older than the GPS
        // fix.
        portland.setTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, portland);
        // The value is a JSON string, "true" in quotes, not a JSON boolean.
        mDriver.server.setSetting("station_detection_enabled", "\"true\"");
        mDriver.server.setSetting("clip_menu", "{\"location\": {\"name\": \"Location\", \"order\": \"1\", \"icon\": \"U+e602\", \"type\": \"application_page\","
                + " \"resource_path\": \"page:location\", \"resource_value\": \"\"}}");
        mDriver.start();
        // The automatic latitude is kept as text; 47.6 to within 0.001 shows that Seattle's fix
        // won over Portland's 45.5.
        assertEquals(47.6, Double.parseDouble(LibraryActivity.getAutomaticLatitude()), 0.001);

        mDriver.menu("Location");
        assertTrue(mDriver.fragment() instanceof LocationFragment);
        ListView locations = mDriver.main.findViewById(R.id.locationlist);
        // The checked row of the location list must be "Automatic".
        assertEquals("Automatic", locations.getItemAtPosition(locations.getCheckedItemPosition()));
        mDriver.main.onBackPressed();
        mDriver.settle();

        // With detection on and the Seattle fix, the clipping button opens WCLP's feed.
        mDriver.main.findViewById(R.id.clipping_button).performClick();
        mDriver.settle();
        assertTrue(mDriver.fragment() instanceof ProminentContentPagingFeedFragment);
        assertTrue(mDriver.requested("stations/WCLP/stream"));
    }

    @Test
    public void locationUpdatesStopWhenTheAppCloses() throws Exception {
        // With location allowed but no fix yet, the app listens for one until it closes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        mDriver.start();
        // With no last known fix, the app must have registered a location listener by the time it
        // has started.
        assertTrue(!shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        mDriver.main.finish();
        // The listener must be gone once the activity has finished and the controller has run
        // pause, stop and destroy.
        mDriver.controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stationDetectionTellsWhenNoStationIsNear() throws Exception {
        // Detection is on, but no location is set for this test, so the clipping button finds no
        // station.
        mDriver.server.setSetting("station_detection_enabled", "\"true\"");
        mDriver.start();

        mDriver.main.findViewById(R.id.clipping_button).performClick();
        mDriver.settle();
        assertTrue(mDriver.fragment() instanceof NotDetectedFragment);
        assertTrue(mDriver.text(), mDriver.text().contains("Station Detection"));
    }
}
