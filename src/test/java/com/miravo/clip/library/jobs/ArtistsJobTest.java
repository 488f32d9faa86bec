/*
 * Walks one listener path through a station's artists with a single AppDriver: the first station
 * in My Stations, its Artists tile, the rows of the list, a favourite star turned on and off, and
 * then one artist's own feed. Each action is followed by settle(), so the fake server's replies
 * and the fragment changes have landed before the assertions read views or the server log. The
 * driver is built inside the test and quit afterwards.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.FeedFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The station's artists as a listener reaches them: from My Stations into a station's feed, its
 * menu's "Artists" tile, a star set and taken back, then an artist's own feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistsJobTest {

    /**
     * Assigned inside the test itself; stop() quits it after the test.
     */
    private AppDriver mDriver;

    @After
    public void stop() {
        mDriver.quit();
    }

    @Test
    public void listsFavouritesAndOpensAnArtistsFeed() throws Exception {
        mDriver = new AppDriver();
        mDriver.start();
        // Row 0 of My Stations is KMRV, as the request paths checked next show.
        mDriver.click((ListView) mDriver.main.findViewById(R.id.portallist), 0);

        mDriver.menu("Artists");
        // Opening the list both fetches the station's artists and reports that the list started.
        assertTrue(mDriver.requested("stations/KMRV/artists"));
        assertTrue(mDriver.requested("events/artist_list_start/KMRV"));
        // The list paints its bar black; the bar's title glyph is not.
        TextView glyph = (TextView) mDriver.main.getActionBar().getCustomView().findViewById(R.id.title);
        assertNotEquals(Color.BLACK, glyph.getCurrentTextColor());

        // The artist playing now comes first.
        ListView artists = (ListView) mDriver.main.findViewById(R.id.artistlist);
        // getChildAt(0) is the first row laid out, which is the top of the list.
        assertEquals("Luna Vale", ((TextView) artists.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // A second fetch (as when the network comes back) replaces the rows rather than adding them again.
        int count = artists.getCount();
        ((ArtistListFragment) mDriver.fragment()).refreshArtists();
        mDriver.settle();
        // An equal count after the second fetch shows the rows were replaced rather than added
        // again.
        assertEquals(count, artists.getCount());
        TextView star = (TextView) artists.getChildAt(0).findViewById(R.id.favorite);
        // The first click turns the star on and the second turns it off; the icon text follows
        // each click once settled.
        star.performClick();
        mDriver.settle();
        assertEquals(mDriver.main.getString(R.string.icon_favorite_on), star.getText().toString());
        star.performClick();
        mDriver.settle();
        assertEquals(mDriver.main.getString(R.string.icon_favorite_off), star.getText().toString());
        // Turning the star on sends a PUT to the artist's favourite path, and turning it off sends
        // a DELETE to the same path.
        assertTrue(mDriver.server.log().stream().anyMatch(e -> e.method.equals("PUT") && e.path.equals("artists/ART-LUNA/favorite")));
        assertTrue(mDriver.server.log().stream().anyMatch(e -> e.method.equals("DELETE") && e.path.equals("artists/ART-LUNA/favorite")));

        // Position 1 is the second row, which leads to the feed requested under ART-HARBOR.
        artists.performItemClick(artists.getChildAt(1), 1, 0);
        mDriver.settle();
        // Leaving the list reports that it stopped before the artist's feed opens.
        assertTrue(mDriver.requested("events/artist_list_stop/KMRV"));
        assertTrue(mDriver.requested("stations/ART-HARBOR/stream"));
        // The artist's feed names the artist in its bar and lists the artist's songs.
        TextView title = (TextView) mDriver.main.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals("The Harbor Lights", title.getText().toString());
        // The artist's feed is the first child fragment of the screen now shown.
        Fragment feed = ((Fragment) mDriver.fragment()).getChildFragmentManager().getFragments().get(0);
        assertTrue(((FeedFragment) feed).isArtistFeed());
        ListView songs = (ListView) feed.getView().findViewById(R.id.playlist);
        // Row 1 of the playlist holds the clip as JSON text, so its string form is searched for
        // the clip title field.
        assertTrue(String.valueOf(songs.getItemAtPosition(1)).contains("\"clip-title\":\"Northbound\""));
    }
}
