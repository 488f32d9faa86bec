/*
 * Drives the app's podcast screens through AppDriver under Robolectric: each test taps rows and
 * icons, lets the driver settle or polls a condition, then checks the shown texts, the requests
 * the driver's server received and the event bodies the app posted there. Setup makes every media
 * source a prepared sixty-second clip that reports full buffering, and then starts the driver;
 * teardown quits it. Helpers find list rows, read the player's labels and its mode from shared
 * preferences, and confirm the latest dialog. The download test counts timer threads while the
 * episode's host never answers.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.PodcastDownloader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Podcasts as a listener uses them: the guide with its tabs and search, a station's categories,
 * a show's episodes and following it, playing an episode and downloading one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ServiceIntentCopies.class)
public class PodcastsJobTest {

    /**
     * Title of the episode row, found both in the show's list and in Downloads.
     */
    private static final String EPISODE = "Luna Vale live in studio";
    private AppDriver mDriver;

    @Before
    public void start() throws Exception {
        // The phone's player knows every source as a minute of audio and, while it plays, reports
        // how much of a stream it has buffered: all of it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration 60000 ms and preparation delay 0, so a source is prepared at once and half
            // the bar is 30 seconds.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // Offsets 100, 1100, … 59100 ms give sixty buffering events, one per second of
            // playback.
            for (int at = 100; at < 60000; at += 1000) {
                info.scheduleEventAtOffset(at, (player, shadow) -> {
                    // The listener is read from the player's field by reflection; it is null until
                    // the app registers one, and the event is then skipped.
                    MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
                    // 100 means the whole stream is buffered.
                    if (listener != null) listener.onBufferingUpdate(player, 100);
                });
            }
            return info;
        });
        mDriver = new AppDriver();
        mDriver.start();
    }

    @After
    public void stop() {
        mDriver.quit();
    }

    /**
     * Settling after the click lets the next find see the screen the click produced.
     */
    private void tap(String text) throws Exception {
        mDriver.find(text).performClick();
        mDriver.settle();
    }

    /** Taps the list row that shows the text. */
    private void row(String text) throws Exception {
        // Climbs from the text view to the direct child of the AbsListView, so the item click gets
        // that row's adapter position and id, as a real tap would.
        View row = mDriver.find(text);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        mDriver.settle();
    }

    private void assertShown(String... texts) {
        // The text doubles as the failure message, so a failure names what was missing.
        for (String text : texts) assertNotNull(text, mDriver.find(text));
    }

    private String posted(String event) {
        // Body of the first logged request to "events/<event>", or null while none was posted;
        // later posts of the same event are ignored.
        return mDriver.server.log().stream().filter(e -> e.path.equals("events/" + event)).map(e -> e.body).findFirst().orElse(null);
    }

    private static String mode() {
        // The greedy ".*_" keeps what follows the last underscore: a value ending in "_PAUSED"
        // gives "PAUSED", and the empty default gives "".
        return LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "").replaceAll(".*_", "");
    }

    private void confirm() throws Exception {
        // Presses the positive button of the most recent dialog, so the dialog must already be
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDriver.settle();
    }

    private String icon(int id) {
        // The icons are string resources shown as text, so their string can be passed to find and
        // compared with labels.
        return mDriver.main.getString(id);
    }

    @Test
    public void theGuideSearchesAndFollowsShows() throws Exception {
        tap("Podcasts");
        assertShown("Deep Cuts", "Mornings with Ann Lee", "City Hall Weekly");
        // Tapping search opens the box; what is typed then filters the shows.
        SearchView search = ReflectionHelpers.getField(mDriver.main, "mSearchView");
        search.onActionViewExpanded();
        // false filters without submitting.
        search.setQuery("health", false);
        mDriver.settle();
        assertShown("The Health Desk");
        assertNull(mDriver.find("Deep Cuts"));
        // Clearing the query brings the full list back before a show is opened.
        search.setQuery("", false);
        mDriver.settle();

        row("City Hall Weekly");
        assertShown("The budget vote");
        // On a show's page the "more" icon follows it; the subscribe event must name the show.
        tap(icon(R.string.icon_more));
        assertTrue(posted("podcast_show_subscribe").contains("City Hall Weekly"));
        mDriver.main.onBackPressed();
        tap("My Shows");
        assertShown("City Hall Weekly");
        assertNull(mDriver.find("Deep Cuts"));

        row("City Hall Weekly");
        tap(icon(R.string.icon_less));
        // Unfollowing asks first, so the dialog is confirmed before the event is checked.
        confirm();
        assertTrue(posted("podcast_show_unsubscribe").contains("City Hall Weekly"));
        mDriver.main.onBackPressed();
        mDriver.settle();
        assertNull(mDriver.find("City Hall Weekly"));
    }

    @Test
    public void aStationListsItsShowsAndOpensOne() throws Exception {
        tap("Stations");
        row("News Radio 1190");
        tap("PODCASTS");
        assertShown("City Hall Weekly", "The Health Desk");
        row("The Health Desk");
        assertShown("Sleep and shift work");
        // Opening the show fetches its RSS feed from the driver's server.
        assertTrue(mDriver.requested("rss/knws-health-desk.xml"));

        // The episode's page shows its play button.
        row("Sleep and shift work");
        tap(icon(R.string.icon_play_3));
        View page = ((Fragment) mDriver.fragment()).getView();
        // The stream label's text colour must differ from the page's background colour; the cast
        // expects a ColorDrawable background.
        assertNotEquals(((ColorDrawable) page.getBackground()).getColor(), ((TextView) page.findViewById(R.id.stream)).getCurrentTextColor());
    }

    private void openEpisode() throws Exception {
        tap("Podcasts");
        // Leaves the episode's page open, ready for its play icon.
        row("Mornings with Ann Lee");
        row(EPISODE);
    }

    private <T extends View> T player(int id) {
        // Looked up under the podcast fragment, so ids that song cells also use, such as
        // duration_progress_bar, resolve to the player's views.
        return mDriver.main.findViewById(R.id.podcast_fragment).findViewById(id);
    }

    private String elapsed() {
        // Empty until the player reports a position, which the tests wait for.
        return label(R.id.duration_progress_elapsed_text);
    }

    private String label(int id) {
        return ((TextView) player(id)).getText().toString();
    }

    @Test
    public void anEpisodePlaysPausesSeeksAndKeepsItsPlace() throws Exception {
        openEpisode();
        tap(icon(R.string.icon_play_3));
        mDriver.runUntil(() -> mode().equals("RESUMED") && !elapsed().isEmpty());
        assertTrue(mDriver.requested("media/mornings-2024-06-03.wav"));
        // The feed URL appears with its slashes escaped as "\/", as JSON writers emit them; "\\"
        // in the literal is one backslash.
        assertTrue(posted("podcast_start").contains("rss\\/kmrv-mornings.xml"));

        player(R.id.play).performClick();
        mDriver.runUntil(() -> mode().equals("PAUSED"));
        // Once paused, the button shows the play icon.
        assertEquals(icon(R.string.icon_play), label(R.id.play));
        // Dragging the bar to its middle moves to half the episode.
        SeekBar bar = player(R.id.duration_progress_bar);
        // A down and an up at the same middle point, 50 ms apart: half of the 60000 ms clip is
        // 30000 ms, shown as "00:30".
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waits for the label to reach the thirties before checking the exact value.
        mDriver.runUntil(() -> elapsed().startsWith("00:3"));
        assertEquals("00:30", elapsed());

        player(R.id.play).performClick();
        mDriver.runUntil(() -> mode().equals("RESUMED"));
        // Back while playing stops playback and posts podcast_stop.
        mDriver.main.onBackPressed();
        mDriver.runUntil(() -> posted("podcast_stop") != null);
        assertTrue(posted("podcast_stop").contains("\"reason\":\"USER STOP\""));

        // Played again, the episode goes on from where it was left.
        tap(icon(R.string.icon_play_3));
        mDriver.runUntil(() -> mode().equals("RESUMED") && !elapsed().isEmpty());
        assertTrue(((SeekBar) player(R.id.duration_progress_bar)).getProgress() >= 50);
    }

    @Test
    public void anEpisodePlayedAfterASongHasItsOwnStartEvent() throws Exception {
        // Opens the first entry of the portal list and scrolls its playlist to the end, so the
        // cell showing "Northbound" is built.
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        ListView list = ((Fragment) mDriver.fragment()).getView().findViewById(R.id.playlist);
        list.setSelection(list.getCount() - 1);
        mDriver.settle();
        View cell = mDriver.find("Northbound");
        while (!(cell instanceof BaseCell)) cell = (View) cell.getParent();
        ProgressBar progress = cell.findViewById(R.id.duration_progress_bar);
        cell.findViewById(R.id.thumbnail).performClick();
        // A max above zero means the song's duration is known.
        mDriver.runUntil(() -> mDriver.main.isPINStarted() && progress.getMax() > 0);
        progress.performClick();
        mDriver.runUntil(() -> !mDriver.main.isPINStarted() && posted("song_stop") != null);
        // No podcast_start before the episode, so the one checked later is the episode's own.
        assertNull(posted("podcast_start"));

        openEpisode();
        tap(icon(R.string.icon_play_3));
        // Waits for the event itself, since the mode can turn RESUMED before the event is logged.
        mDriver.runUntil(() -> mode().equals("RESUMED") && posted("podcast_start") != null);
        assertTrue(posted("podcast_start").contains("rss\\/kmrv-mornings.xml"));
    }

    /** How many timers the app has made so far: each takes the next number in its thread's name. */
    private static int timers() throws Exception {
        // A java.util.Timer built with no name gets a thread named "Timer-" plus a process-wide
        // serial number, so the probe's own number is the count of timers made before it.
        Timer probe = new Timer();
        CompletableFuture<String> name = new CompletableFuture<>();
        probe.schedule(new TimerTask() {
            @Override
            public void run() {
                name.complete(Thread.currentThread().getName());
            }
        }, 0);
        // For example "Timer-7" gives 7: timers 0 to 6 already existed.
        int made = Integer.parseInt(name.get().substring("Timer-".length()));
        // Cancelling ends the probe's thread; the probe still took a number.
        probe.cancel();
        return made;
    }

    @Test
    public void aDownloadingEpisodesRowFollowsItsProgressOnOneTimer() throws Exception {
        openEpisode();
        // The episode's host takes the request and answers nothing while the row is watched.
        int port = new URL(mDriver.server.getURL()).getPort();
        mDriver.server.stop();
        try (ServerSocket host = new ServerSocket()) {
            // Reuse lets the bind succeed right after the stopped server released the port.
            host.setReuseAddress(true);
            host.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            tap(icon(R.string.icon_download));
            // Polled every quarter second for two seconds, on the row's one timer: the timers made
            // meanwhile are at most the few that the guide's image loading makes.
            int before = timers();
            // Real time: at four polls a second, one timer per poll would make about eight.
            Thread.sleep(2000);
            // Minus one for the first probe itself: probes "Timer-10" and then "Timer-14" give 14
            // - 10 - 1 = 3 timers made by the app.
            int made = timers() - before - 1;
            assertTrue(made + " timers", made <= 3);
        }
    }

    @Test
    public void aDownloadedEpisodePlaysOfflineAndIsDeleted() throws Exception {
        openEpisode();
        tap(icon(R.string.icon_download));
        // The row turns to "downloaded" when the download ends, with no tap.
        mDriver.runUntil(() -> mDriver.find(icon(R.string.icon_delete)) != null);
        assertShown(icon(R.string.icon_delete));
        assertNotNull(posted("podcast_episode_download"));
        mDriver.main.onBackPressed();
        mDriver.settle();

        tap("Downloads");
        row(EPISODE);
        // With the server stopped, playback can only come from the downloaded file.
        mDriver.server.stop();
        tap(icon(R.string.icon_play_3));
        mDriver.runUntil(() -> mode().equals("RESUMED") && !elapsed().isEmpty());
        assertEquals(icon(R.string.icon_pause), label(R.id.play));
        mDriver.main.onBackPressed();
        // Back stops playback; the row is then deleted from Downloads.
        mDriver.runUntil(() -> mode().equals("STOPPED"));
        // The row is still open, as it was left.
        tap(icon(R.string.icon_delete));
        confirm();
        // Confirming the delete leaves no downloads, and the row offers the download icon again.
        assertEquals(0, PodcastDownloader.getDownloads().length());
        assertShown(icon(R.string.icon_download));
    }
}
