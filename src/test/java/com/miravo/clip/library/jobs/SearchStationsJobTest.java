/*
 * Test of the Stations tab. It checks the count of rows in the station list as queries go into the
 * SearchView that searchView() finds in the window's view tree. Each query is applied to all
 * stations, not to the rows left by the previous one. The test then sets the fragment's private
 * mSearchInitialized flag to false by reflection, to check that a query typed before setup is
 * still applied. Last, it opens the one station that matches and checks that the feed's action bar
 * shows that station's name.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Stations tab: every station the server offers, filtered by the text typed into the action
 * bar's search field, and a station of the list opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchStationsJobTest {

    private AppDriver mDriver;

    @Before
    public void driver() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void quit() {
        mDriver.quit();
    }

    @Test
    public void theStationsTabListsEveryStationFiltersByTextAndOpensOne() throws Exception {
        mDriver.start();
        mDriver.find("Stations").performClick();
        mDriver.settle();
        ListView stations = mDriver.main.findViewById(R.id.stationlist);
        // The server offers three stations in all.
        assertEquals(3, stations.getCount());
        assertTrue(mDriver.text(), mDriver.text().contains("Miravo 101.5\nKMRV · 101.5 FM · Portland\n"));
        // Opening the tab must also log the station_guide_start event with the server.
        assertTrue(mDriver.requested("events/station_guide_start"));

        // Typing filters on every field shown, each time from all stations: "rock" finds a
        // station that "portland" left out.
        mDriver.find("Search").performClick();
        // The SearchView lives in the action bar, not in the fragment, so it is looked for from
        // the window's decor view.
        SearchView search = searchView(mDriver.main.getWindow().getDecorView());
        // submit is false, so the text filters as it is typed and no search is submitted.
        search.setQuery("portland", false);
        mDriver.settle();
        assertEquals(2, stations.getCount());
        search.setQuery("rock", false);
        mDriver.settle();
        // "portland" kept 2 rows, yet "rock" gives 1 row that "portland" had left out, so the
        // filter starts again from all three stations.
        assertEquals(1, stations.getCount());
        assertTrue(mDriver.text(), mDriver.text().contains("Clip 98.7\n"));
        // Text typed while the search is not yet set up (as after back) is kept and applied, and
        // clearing it afterwards shows all stations again.
        Field initialized = StationSearchFragment.class.getDeclaredField("mSearchInitialized");
        initialized.setAccessible(true);
        // getDeclaredField throws NoSuchFieldException if the field name does not match exactly;
        // setAccessible lets the test write the private field on the fragment on top.
        initialized.set(mDriver.fragment(), false);
        search.setQuery("portland", false);
        mDriver.settle();
        assertEquals(2, stations.getCount());
        // The field still holds the text that was typed while the flag was false.
        assertEquals("portland", search.getQuery().toString());
        search.setQuery("", false);
        mDriver.settle();
        assertEquals(3, stations.getCount());
        // "rock" again leaves the one station to open.
        search.setQuery("rock", false);
        mDriver.settle();

        // Position 0 is the one station left, Clip 98.7, and its stream is WCLP's.
        mDriver.click(stations, 0);
        assertTrue(mDriver.fragment() instanceof ProminentContentPagingFeedFragment);
        assertTrue(mDriver.requested("stations/WCLP/stream"));
        // The search field closes with the screen that had it, so the feed's bar shows its station.
        TextView title = mDriver.main.getActionBar().getCustomView().findViewById(R.id.title);
        // isShown and a width above 0 check that the title is actually laid out on screen, not
        // only that its text is set.
        assertTrue(title.isShown() && title.getWidth() > 0 && "Clip 98.7".contentEquals(title.getText()));
    }

    /**
     * Depth-first search that tries every child before the view itself and returns the first
     * SearchView in child order, or null if the tree has none.
     */
    private static SearchView searchView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof SearchView ? (SearchView) view : null;
    }
}
