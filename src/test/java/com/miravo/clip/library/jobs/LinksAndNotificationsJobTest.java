package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.BaseCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Links and notifications: the app's links open a station's feed, an artist's feed and a shared
 * clip; a share notification opens its clip or its page; unplugging the headset stops the song
 * that plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.ServiceIntentCopies.class)
public class LinksAndNotificationsJobTest {

    private AppDriver mDriver;

    @Before
    public void start() throws Exception {
        // Frames come with the clock, as on a phone, not each at once after the last.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        mDriver = new AppDriver();
        mDriver.start();
    }

    @After
    public void quit() {
        mDriver.quit();
    }

    /** Hands the intent to the main screen, as the phone does with a link or a notification. */
    private void open(Intent intent) throws Exception {
        mDriver.controller.newIntent(intent);
        mDriver.settle();
    }

    private Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tuner-link://links.example/" + path));
    }

    private String bar() {
        return AppDriver.text(mDriver.main.getActionBar().getCustomView());
    }

    /** What the clip page loads once the web container it runs in has loaded. */
    private String clipPage() throws Exception {
        // The feed opens first and shows the clip a moment later.
        AppDriver.waitFor(() -> mDriver.fragment() instanceof ClipDetailWebFragment);
        assertTrue(mDriver.fragment() instanceof ClipDetailWebFragment);
        WebView web = (WebView) mDriver.main.getClipDetailCachedWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void linksAndAShareNotificationOpenFeedsAndClips() throws Exception {
        // The manifest gives the app's links to the main screen.
        assertEquals(MainActivity.class.getName(), mDriver.main.getPackageManager().resolveActivity(link("?station=KNWS"), 0).activityInfo.name);
        open(link("?station=KNWS"));
        assertTrue(mDriver.requested("stations/KNWS/stream"));
        assertTrue(bar(), bar().startsWith("News Radio 1190"));
        open(link("?artist=ART-LUNA"));
        assertTrue(mDriver.requested("stations/ART-LUNA/stream"));
        assertTrue(bar(), bar().contains("Paper Moons | Luna Vale"));
        open(link("app/share/KMRV/kmrv-2"));
        assertTrue(mDriver.requested("stations/KMRV/stream"));
        assertTrue(clipPage().contains("'kmrv-2'"));

        open(new Intent(Intent.ACTION_MAIN).putExtra("share", "{\"feed\":\"WCLP\",\"id\":\"wclp-1\"}"));
        assertTrue(mDriver.requested("stations/WCLP/stream"));
        assertTrue(clipPage().contains("'wclp-1'"));
        String page = mDriver.server.getURL() + "/pages/container";
        open(new Intent(Intent.ACTION_MAIN).putExtra("share", "{\"url\":\"" + page + "\"}"));
        assertTrue(mDriver.fragment() instanceof WebViewFragment);
        assertEquals(page, shadowOf(mDriver.web()).getLastLoadedUrl());
    }

    @Test
    public void aShortShareLinkOpensNothingAndTheLinkTheAppStartedWithOpensOnce() throws Exception {
        Object shown = mDriver.fragment();
        open(link("app/share/KMRV"));
        assertSame(shown, mDriver.fragment());

        // Started by a link, left for a moment and come back to: the feed stays as it is.
        mDriver.main.setIntent(link("?station=KNWS"));
        mDriver.controller.pause().resume();
        mDriver.settle();
        assertTrue(bar(), bar().startsWith("News Radio 1190"));
        Object feed = mDriver.fragment();
        mDriver.controller.pause().resume();
        mDriver.settle();
        assertSame(feed, mDriver.fragment());
    }

    @Test
    public void aLinkOverStackedScreensClosesEachOfThem() throws Exception {
        // A clip of a favourite's feed opened: its page sits over the feed.
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        View clip = mDriver.find("Northbound");
        while (!(clip.getParent() instanceof AdapterView)) clip = (View) clip.getParent();
        mDriver.click((AdapterView<?>) clip.getParent(), ((AdapterView<?>) clip.getParent()).getPositionForView(clip));
        assertTrue(mDriver.fragment() instanceof ClipDetailWebFragment);
        BroadcastReceiver page = ReflectionHelpers.getField(mDriver.fragment(), "mNetworkConnectivityReceiver");
        assertNotNull(page);

        // The page on top is closed as well as the feed under it: it no longer hears the network.
        open(link("?station=KNWS"));
        assertTrue(bar(), bar().startsWith("News Radio 1190"));
        assertFalse(shadowOf(mDriver.main.getApplication()).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver == page));
    }

    @Test
    public void unpluggingTheHeadsetStopsTheSongThatPlays() throws Exception {
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        View cell = mDriver.find("Northbound");
        while (!(cell instanceof BaseCell)) cell = (View) cell.getParent();
        cell.findViewById(R.id.thumbnail).performClick();
        mDriver.runUntil(() -> mDriver.main.isPINStarted());
        assertTrue(mDriver.main.isPINStarted());

        mDriver.main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        mDriver.runUntil(() -> !mDriver.main.isPINStarted() && mDriver.requested("events/song_stop"));
        assertFalse(mDriver.main.isPINStarted());
        String stop = mDriver.server.log().stream().filter(e -> e.path.equals("events/song_stop")).findFirst().get().body;
        assertTrue(stop, stop.contains("\"clip_id\":\"kmrv-3\"") && stop.contains("\"reason\":\"USER STOP\""));
    }
}
