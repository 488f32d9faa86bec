package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.clip.library.view.HorizontalPagingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Station feed: a favourite in the list layout (KMRV) shows what plays now, its featured item, its
 * clips and a categorized block, and a clip tapped opens its detail; a favourite in the tiled
 * layout (WCLP) shows its featured carousel and a grid, and an artist's name in the grid opens the
 * artist's feed; a station with an embedded RSS row (KNWS) shows the row's tabs and items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationFeedJobTest {

    private AppDriver mDriver;

    @Before
    public void start() throws Exception {
        // Frames come with the clock, as on a phone; otherwise each frame of a scrolling marquee
        // moves the clock on and the next one is due at once.
        ShadowChoreographer.setPaused(true);
        mDriver = new AppDriver();
        mDriver.start();
    }

    @After
    public void quit() {
        mDriver.quit();
    }

    /** The list of the feed on top, scrolled to its end. */
    private ListView feed() throws Exception {
        ListView list = ((Fragment) mDriver.fragment()).getView().findViewById(R.id.playlist);
        list.setSelection(list.getCount() - 1);
        mDriver.settle();
        return list;
    }

    /** The texts of the feed on top and of its bar. */
    private String text() {
        return AppDriver.text(((Fragment) mDriver.fragment()).getView()) + AppDriver.text(mDriver.main.getActionBar().getCustomView());
    }

    /** The shown text view under the given one whose text starts so. */
    private static View starting(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = starting(((ViewGroup) view).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the list that shows a text starting so. */
    private static View row(ListView list, String start) {
        View row = starting(list, start);
        while (row.getParent() != list) row = (View) row.getParent();
        return row;
    }

    @Test
    public void aListFeedShowsItsPartsAndOpensAClip() throws Exception {
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        ListView list = feed();
        String text = text();
        assertTrue(text, text.contains("Summer Concert Series") && text.contains("Northbound") && text.contains("Paper Moons | Luna Vale"));
        assertTrue(text, text.contains("RECENTLY PLAYED\nGlass Houses\nLuna Vale"));
        assertTrue(mDriver.requested("stations/KMRV/stream"));

        mDriver.click(list, list.getPositionForView(row(list, "Northbound")));
        assertTrue(mDriver.fragment() instanceof ClipDetailWebFragment);
        // The clip page shows the clip once the web container it runs in has loaded.
        WebView web = (WebView) mDriver.main.getClipDetailCachedWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("javascript:Clip.html5.loadClip(") && page.contains("'kmrv-3', 'GENERAL FEED'"));
    }

    @Test
    public void aTiledFeedShowsItsCarouselAndOpensAnArtistsFeed() throws Exception {
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 1);
        String text = text();
        assertTrue(text, text.contains("Copper Wire\nMarco Reyes") && text.contains("Pier Sessions\nLive at the pier every Thursday"));
        ListView grid = feed();
        text = text();
        assertTrue(text, text.contains("Lighthouse\nThe Harbor Lights - Signals"));

        starting(grid, "The Harbor Lights - ").performClick();
        mDriver.settle();
        assertTrue(mDriver.requested("stations/ART-HARBOR/stream"));
        feed();
        text = text();
        assertTrue(text, text.contains("Northbound") && text.contains("Lighthouse"));
    }

    @Test
    public void anEmbeddedRSSRowShowsItsFeedsTabsAndItems() throws Exception {
        mDriver.find("Stations").performClick();
        mDriver.settle();
        mDriver.click((ListView) mDriver.shown(R.id.stationlist), 2);
        // KNWS has no featured item: the empty featured box covers none of the rows under it.
        View feed = ((Fragment) mDriver.fragment()).getView(), featured = feed.findViewById(R.id.featured_layout);
        int[] box = new int[2], tabs = new int[2];
        featured.getLocationOnScreen(box);
        row(feed.findViewById(R.id.playlist), "HEADLINES").getLocationOnScreen(tabs);
        assertTrue(tabs[1] + " < " + box[1] + "+" + featured.getHeight(), tabs[1] >= box[1] + featured.getHeight());
        String rss = AppDriver.text(row(feed(), "HEADLINES"));
        assertTrue(rss, rss.contains("River festival opens this weekend") && rss.contains("Bridge work moves to night shifts"));
        assertTrue(mDriver.requested("rss/kmrv-news.xml"));
        // A refresh sets the carousel's items again (here reversed): it shows the new first one.
        View carousel = starting(feed, "River festival opens this weekend");
        while (!(carousel instanceof HorizontalPagingView)) carousel = (View) carousel.getParent();
        HorizontalPagingView pages = (HorizontalPagingView) carousel;
        JSONArray items = new JSONArray();
        for (int i = pages.getItemCount() - 2; i > 0; i--) items.put(new JSONObject(((Fragment) pages.getItem(i)).getArguments().getString("item")));
        pages.setItems(items);
        mDriver.settle();
        assertEquals(1, ((ViewPager) carousel.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(AppDriver.text(((Fragment) pages.getItem(1)).getView()).contains("Bridge work moves to night shifts"));

        // The row given another feed while its first one is still being fetched: the first
        // answers last and is not shown under the second.
        View view = carousel;
        while (!(view instanceof FeedStreamListEmbeddedRSSView)) view = (View) view.getParent();
        FeedStreamListEmbeddedRSSView row = (FeedStreamListEmbeddedRSSView) view;
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        for (String rssFeed : new String[] {"knws-city-hall", "kmrv-news"}) {
            row.initialize();
            row.setLayout(new FeedStreamJSONObject("{\"style\": {\"rss-layout\": \"grid\"}, \"embedded_rss\": [{\"title\": \"" + rssFeed
                    + "\", \"content_url\": \"" + mDriver.server.getURL() + "/rss/" + rssFeed + ".xml\"}]}"), 0);
        }
        fetches.get(1).run();
        mDriver.settle();
        fetches.get(0).run();
        mDriver.settle();
        String shown = AppDriver.text(row);
        assertTrue(shown, shown.contains("Bridge work moves to night shifts") && !shown.contains("The budget vote"));
    }
}
