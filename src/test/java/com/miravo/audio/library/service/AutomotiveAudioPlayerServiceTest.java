/*
 * Exercises AutomotiveAudioPlayerService as a car would, under Robolectric. setUp copies the
 * station data into a temporary folder, serves it with StationServer and points the app at it. It
 * then switches on car mode and connects a MediaBrowser to the service's own binder. The tests
 * browse the tree through children, issue transport commands through the session's binder, and
 * check the server's request log and the app's preferences. tearDown stops the server and deletes
 * the copy.
 */
package com.miravo.audio.library.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.service.media.MediaBrowserService;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.PodcastDownloader;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StationServer;

/**
 * The car's side: in car mode a media browser binds the service, browses the tree it builds from
 * the local station server and plays a station through the service's media session.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomotiveAudioPlayerServiceTest {

    /**
     * The episode field that holds its URL, used as the key for isDownloaded and removeDownload.
     */
    private static final String PODCAST_URL = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL";

    private StationServer mServer;
    private ServiceController<AutomotiveAudioPlayerService> mController;
    private MediaBrowser mBrowser;
    private Path mData;

    @Before
    public void setUp() throws Exception {
        // A copy, so the last test can rewrite stations.json without touching the data under
        // stubs/server/data.
        mData = Files.createTempDirectory("station-data");
        Path data = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists a folder before what it holds, and copying a folder creates it
                // empty, so every folder exists before its files are copied in.
                Files.copy(file, mData.resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        mServer = StationServer.start(0, mData.toFile());
        // The app's MAMS_URL_KEY preference now names the local server, where the feeds and
        // station requests below are sent.
        LocalModel.setSharedPreference(LocalModel.MAMS_URL_KEY, mServer.getURL());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Car mode is switched on before the service is created.
        Application application = RuntimeEnvironment.getApplication();
        ((UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);

        // The car binds the service as a media browser, as the system would hand it the binder.
        ComponentName component = new ComponentName(application, AutomotiveAudioPlayerService.class);
        Intent intent = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component);
        mController = Robolectric.buildService(AutomotiveAudioPlayerService.class, intent).create();
        // onBind is called directly, and the binder is registered with the shadow application so
        // that the bindService inside MediaBrowser.connect receives it.
        IBinder binder = mController.get().onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindService(component, binder);
        // A one-element array serves as a flag the anonymous callback can set, since a captured
        // local must stay effectively final.
        final boolean[] connected = new boolean[1];
        mBrowser = new MediaBrowser(application, component, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        // connect is asynchronous; await runs the looper until onConnected fires.
        mBrowser.connect();
        await(() -> connected[0]);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        try (Stream<Path> files = Files.walk(mData)) {
            // Reverse order deletes what a folder holds before the folder itself, since
            // File.delete fails on a folder that is not empty.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /**
     * The log records paths without their leading slash.
     */
    private long requests(String path) {
        return mServer.log().stream().filter(entry -> entry.path.equals(path)).count();
    }

    /** Runs the main looper, its clock included (the service delays some steps), until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock on 50 ms, so delayed posts come due. After 20
            // seconds of real time it gives up silently.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the items the service lists under the parent, "id=title" each. */
    private List<String> children(String parentId) throws InterruptedException {
        final List<String> items = new ArrayList<>();
        final boolean[] loaded = new boolean[1];
        // The subscription is dropped once loaded, so the callback stops adding to this list and a
        // later call for the same parent starts afresh.
        mBrowser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
                for (MediaBrowser.MediaItem child : children) {
                    items.add(child.getMediaId() + "=" + child.getDescription().getTitle());
                }
                loaded[0] = true;
            }
        });
        await(() -> loaded[0]);
        mBrowser.unsubscribe(parentId);
        return items;
    }

    /**
     * The session's callback binder, through which the system hands it the car's transport
     * commands (a controller in this test environment does not reach it).
     */
    private ISessionCallback session() throws Exception {
        // Both fields are private and are read by reflection. mMediaSession is declared on
        // AutomotiveService, so it is looked up there rather than on the service's own class.
        Field session = AutomotiveService.class.getDeclaredField("mMediaSession");
        session.setAccessible(true);
        Field callback = MediaSession.class.getDeclaredField("mCbStub");
        callback.setAccessible(true);
        return (ISessionCallback) callback.get(session.get(mController.get()));
    }

    @Test
    public void theTreeListsTheFavouriteStationsAndTheStationsByGenre() throws Exception {
        // Besides the titles, the ids are checked: each genre folder's id is "MEDIA_GENRE_MENU:"
        // plus the genre, and each station's id is its code.
        assertEquals("MEDIA_ROOT_MENU", mBrowser.getRoot());
        assertEquals(List.of("MEDIA_FAVORITES_MENU=Favorites", "MEDIA_NEAR_MENU=Near Me", "MEDIA_ALL_MENU=All Stations"),
                children("MEDIA_ROOT_MENU"));
        assertEquals(List.of("KMRV=Miravo 101.5", "WCLP=Clip 98.7"), children("MEDIA_FAVORITES_MENU"));
        assertEquals(List.of("MEDIA_GENRE_MENU:Adult Hits=Adult Hits", "MEDIA_GENRE_MENU:Classic Rock=Classic Rock", "MEDIA_GENRE_MENU:News Talk=News Talk"),
                children("MEDIA_ALL_MENU"));
        assertEquals(List.of("KNWS=News Radio 1190"), children("MEDIA_GENRE_MENU:News Talk"));
    }

    @Test
    public void aDownloadedEpisodeIsListedUnderPodcasts() throws Exception {
        String url = mServer.getURL() + "/media/episode-1.wav";
        // A real download from the local server. isDownloaded leaves -1 only after finish, on the
        // download thread, marks the entry complete.
        PodcastDownloader.startDownload("Episode 1", new JSONObject().put(PODCAST_URL, url)
                .put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE", "Episode 1"), url);
        await(() -> PodcastDownloader.isDownloaded(url, PODCAST_URL) != -1);

        // With a finished download the root gains a fourth entry, Podcasts, after the three the
        // first test lists.
        assertEquals("MEDIA_PODCASTS_MENU=Podcasts", children("MEDIA_ROOT_MENU").get(3));
        // An episode's media id is its URL, and its title comes from the episode's EPISODE_TITLE
        // field.
        assertEquals(List.of(url + "=Episode 1"), children("MEDIA_PODCASTS_MENU"));
        // Removes the entry and its file.
        PodcastDownloader.removeDownload(url, PODCAST_URL);
    }

    @Test
    public void playingAFavouriteStartsItsStream() throws Exception {
        // The root and the favourites are browsed first, as a car would before a station is
        // picked.
        children("MEDIA_ROOT_MENU");
        children("MEDIA_FAVORITES_MENU");

        // Called on the session's binder with the caller's package, pid and uid, as the system
        // would pass a car's play command.
        session().onPlayFromMediaId(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid(), "KMRV", null);

        // Once KMRV is among the recent stations, the player mode must be STARTED and the stream
        // must have been requested exactly once.
        await(() -> LocalModel.getRecentStations() != null && LocalModel.getRecentStations().contains("KMRV"));
        assertEquals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED",
                LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", ""));
        assertEquals(1, requests("media/kmrv-live.wav"));
    }

    @Test
    public void aStationFromAnEarlierFolderStillPlaysAfterAnotherFolderLoads() throws Exception {
        children("MEDIA_ROOT_MENU");
        children("MEDIA_ALL_MENU");
        children("MEDIA_GENRE_MENU:News Talk");
        // KNWS is listed only under News Talk, and the favourites folder loads after it.
        children("MEDIA_FAVORITES_MENU");

        session().onPlayFromMediaId(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid(), "KNWS", null);

        await(() -> requests("media/knws-live.wav") > 0);
        // The station still plays after another folder has loaded, with a single stream request.
        assertEquals(1, requests("media/knws-live.wav"));
    }

    @Test
    public void aVoiceSearchPlaysTheStationItNames() throws Exception {
        children("MEDIA_ROOT_MENU");

        // The query "news radio" has to find the station titled "News Radio 1190".
        session().onPlayFromSearch(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid(), "news radio", new Bundle());

        await(() -> requests("media/knws-live.wav") > 0);
        // The search fetches the station's feed once, then its stream once.
        assertEquals(1, requests("feeds/KNWS"));
        assertEquals(1, requests("media/knws-live.wav"));
    }

    @Test
    public void aNewNowPlayingClipOnTheServerRefreshesTheCarsNowPlaying() throws Exception {
        children("MEDIA_ROOT_MENU");
        children("MEDIA_FAVORITES_MENU");
        session().onPlayFromMediaId(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid(), "KMRV", null);
        // The service's own now-playing request, then the poll that records the clip playing now.
        await(() -> requests("stations/KMRV/stream") >= 2);
        // About a second more of real time with the looper clock standing still, so the work set
        // off by the second request finishes before the file changes.
        for (int wait = 0; wait < 50; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The next song starts on the server; the service sees it at its next poll, half a minute on.
        Path stations = mData.resolve("stations.json");
        String text = new String(Files.readAllBytes(stations), StandardCharsets.UTF_8);
        // The server reads the copy in mData, so the now-playing entry's clip id changes from
        // kmrv-2 to kmrv-9 for the next request.
        Files.write(stations, text.replace("\"clip-id\": \"kmrv-2\"", "\"clip-id\": \"kmrv-9\"").getBytes(StandardCharsets.UTF_8));
        // Moves the looper clock on 30 seconds, bringing the service's next poll due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds of real time for the fourth request.
        while (requests("stations/KMRV/stream") < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The poll, then the fresh now-playing request its expiry sets off.
        assertEquals(4, requests("stations/KMRV/stream"));
    }
}
