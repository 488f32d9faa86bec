/*
 * Runs one long scenario over the favourites list. A feed is opened and closed, an empty slot is
 * filled from the list of all stations, and swipes are undone or allowed to complete; POST and
 * DELETE requests in the driver's server log show what reached the server. The steps depend on
 * each other: after the add, row numbers refer to the list as it stands at that point, so
 * reordering steps changes which station each row holds. swipe() sends real touch events through
 * the list and then runs the main looper half a second so its animations finish. A failed delete
 * is simulated by calling the fragment's result method directly.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.view.EnhancedListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My Stations: the favourites with what they play now, a favourite's feed, a station added from
 * the list of all stations, and a favourite swiped away, with undo.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStationsJobTest {

    /**
     * Created for each test and quit afterwards.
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

    @Test
    public void favouritesOpenTheirFeedAreAddedAndSwipedAway() throws Exception {
        mDriver.start();
        ListView favourites = mDriver.main.findViewById(R.id.portallist);
        // mDriver.text() puts each label on its own line, so every favourite shows as its title
        // line followed by its artist line.
        assertTrue(mDriver.text(), mDriver.text().contains("Paper Moons\nLuna Vale\nCopper Wire\nMarco Reyes\n"));

        // A favourite opens its station's feed.
        mDriver.click(favourites, 0);
        assertTrue(mDriver.fragment() instanceof ProminentContentPagingFeedFragment);
        assertTrue(mDriver.requested("stations/KMRV/stream"));
        // The feed start event names the station code in quotes.
        assertTrue(mDriver.server.log().stream().anyMatch(entry -> entry.path.equals("events/station_feed_start") && entry.body.contains("\"KMRV\"")));
        mDriver.main.onBackPressed();
        // Settling after back brings the favourites list back before the next click.
        mDriver.settle();

        // An empty slot adds a station picked from the list of all stations.
        mDriver.click(favourites, 2);
        mDriver.click((ListView) mDriver.main.findViewById(R.id.stationlist), 2);
        assertTrue(mDriver.server.log().stream().anyMatch(entry -> entry.method.equals("POST") && entry.path.equals("favorites/KNWS")));
        // The new favourite shows after the existing ones, with its show's title followed by the
        // station's name.
        assertTrue(mDriver.text(), mDriver.text().contains("Copper Wire\nMarco Reyes\nTop of the Hour News\nNews Radio 1190\n"));

        // A swiped-away favourite comes back with undo and no request is made.
        swipe(favourites, 1);
        assertFalse(mDriver.text().contains("Copper Wire"));
        // The undo button lives in the latest popup window, not in the list's own view tree.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.undo_popup_button).performClick();
        mDriver.settle();
        assertTrue(mDriver.text().contains("Copper Wire"));
        // An undone swipe sends no DELETE for the station.
        assertFalse(mDriver.requested("favorites/WCLP"));

        // Without undo the deletion is sent once the undo offer has gone.
        swipe(favourites, 1);
        // Runs the main looper 2.5 s so the undo offer's timer runs out and the list commits the
        // deletion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        mDriver.settle();
        assertTrue(mDriver.server.log().stream().anyMatch(entry -> entry.method.equals("DELETE") && entry.path.equals("favorites/WCLP")));
        assertFalse(mDriver.text().contains("Copper Wire"));
        assertTrue(mDriver.text().contains("News Radio 1190"));

        // A delete that fails after a swipe leaves no deletion pending, so the favourites fetched
        // again are taken and the station shows once more. (The undo offer is kept open here so
        // the swipe's own delete is not sent.)
        ((EnhancedListView) favourites).setUndoHideDelay(60000);
        swipe(favourites, 0);
        assertFalse(mDriver.text().contains("Paper Moons"));
        ((PortalFragment) mDriver.fragment()).onFavoritesDeleteResult(false);
        // The positive button on the error dialog lets the fragment go on; the favourites fetched
        // again then replace the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDriver.settle();
        assertTrue(mDriver.text(), mDriver.text().contains("Paper Moons\nLuna Vale\n"));
    }

    /** Drags the row at the position leftwards across the list, as a finger does. */
    private static void swipe(ListView list, int position) {
        // getChildAt counts only the rows on screen, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The drag starts 10 pixels in from the list's right edge.
        float x = list.getWidth() - 10f;
        // Vertical middle of the row, so every event lands on the same row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Four moves 50 ms apart, each a fifth of the width further left; for a 500-pixel list
            // x runs 490, 390, 290, 190, 90.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x - step * list.getWidth() / 5f, y, 0));
        }
        // The finger lifts at the last move's point, 250 ms after touching down.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x - 4 * list.getWidth() / 5f, y, 0));
        // Half a second on the main looper lets the swipe animation end before the caller checks
        // the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
