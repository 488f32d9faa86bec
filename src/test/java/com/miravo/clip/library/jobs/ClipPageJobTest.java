package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.view.BusyView;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.StationServer;

/**
 * The clip page: a feed's featured audio segment (KMRV) opens in the server's web container, whose
 * links send the app the page's commands and to which the app answers through Clip.html5 calls.
 * Under Robolectric a web view runs no page, so the test reads the links from the page (or builds
 * one as its script does) and follows them as the web view would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppDriver.ServiceIntentCopies.class, ScreensJobTest.Microphone.class})
public class ClipPageJobTest {

    /**
     * The phone's gallery: a picked document, and its row in the media store, are the file of the
     * app's cache folder named in the document's id.
     */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            MatrixCursor row = new MatrixCursor(columns);
            row.addRow(new Object[] {new File(getContext().getCacheDir(), arguments[0]).getPath()});
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    private AppDriver mDriver;
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private String mPage;

    @Before
    public void start() throws Exception {
        // The phone's media player knows every source the server serves: ten minutes of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mDriver = new AppDriver();
        mDriver.start();
    }

    @After
    public void quit() {
        mDriver.quit();
    }

    /** Opens KMRV's featured clip from its feed; the page shows it once the container has loaded. */
    private void openClip() throws Exception {
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        mDriver.click((ListView) mDriver.shown(R.id.featured), 0);
        WebView web = mDriver.web();
        mPage = AppDriver.page(web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    private void tap(String link) throws Exception {
        mDriver.follow(AppDriver.link(mPage, link));
    }

    /** Taps the page's photo link; the user picks the gallery's file in the phone's chooser. */
    private void pick(String name) throws Exception {
        tap("Send a photo");
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + name);
        shadowOf(mDriver.main).receiveResult(AppDriver.next(mDriver.main), Activity.RESULT_OK, new Intent().setData(document));
        mDriver.settle();
    }

    /** The javascript the app last handed the page. */
    private String handed() {
        return shadowOf(mDriver.web()).getLastLoadedUrl();
    }

    private boolean posted(String path, String text) {
        return mDriver.server.log().stream().anyMatch(entry -> entry.method.equals("POST") && entry.path.equals(path) && entry.body.contains(text));
    }

    private String text() {
        return AppDriver.text(((Fragment) mDriver.fragment()).getView());
    }

    @Test
    public void theClipsAudioPlaysMovesAndStopsFromItsPage() throws Exception {
        openClip();
        tap("Play");
        mDriver.runUntil(() -> mDriver.main.isPINStarted() && posted("events/song_start", "kmrv-1"));
        assertTrue(mDriver.requested("media/summer-concert.wav"));
        assertTrue(posted("events/song_start", "\"clip_id\":\"kmrv-1\""));
        assertFalse(BusyView.isShowing());
        mDriver.screenshot("clip-page");

        // The phone's player reports the clip buffered, and from then on the page hears how far it has played.
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 100);
        mDriver.runUntil(() -> handed().startsWith("javascript:Clip.html5.audioProgress("));
        Matcher progress = Pattern.compile("audioProgress\\('(.*)', \\d+, (\\d+)\\);").matcher(handed());
        assertTrue(handed(), progress.find());
        assertEquals(mDriver.server.getURL() + "/media/summer-concert.wav 600", progress.group(1) + " " + progress.group(2));
        // The page's seek link leads to the middle of the length it was handed.
        mDriver.follow("clip-api:seek?duration=" + Integer.parseInt(progress.group(2)) / 2);
        mDriver.runUntil(() -> player.getCurrentPosition() >= 300000);
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 300000);

        // The clip page leaves the player bar to the screens below it: back on the feed the bar
        // shows the clip. Opened again, the clip's page stops it.
        mDriver.main.onBackPressed();
        mDriver.settle();
        View bar = mDriver.main.findViewById(R.id.audio_player_bar_fragment);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Summer Concert Series", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        mDriver.click((ListView) mDriver.shown(R.id.featured), 0);
        tap("Stop");
        mDriver.runUntil(() -> !mDriver.main.isPINStarted() && handed().contains("audioEnd") && posted("events/song_stop", "kmrv-1"));
        assertFalse(mDriver.main.isPINStarted());
        assertTrue(posted("events/song_stop", "\"clip_id\":\"kmrv-1\""));
        assertEquals("javascript:Clip.html5.audioEnd('" + mDriver.server.getURL() + "/media/summer-concert.wav');", handed());
    }

    @Test
    public void aPickedPhotoIsSentAnotherKindRefusedAndARecordingSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Robolectric.buildContentProvider(Gallery.class).create("media");
        Robolectric.buildContentProvider(Gallery.class).create("com.android.providers.media.documents");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        Files.write(new File(cache, "photo.png").toPath(), "photo".getBytes());
        Files.write(new File(cache, "clip.gif").toPath(), "gif".getBytes());
        openClip();

        pick("photo.png");
        assertTrue(posted("pages/container", "photo"));
        assertTrue(handed(), handed().matches("javascript:Clip\\.html5\\.mediaUpload\\('[-0-9a-f]{36}'\\);"));
        pick("clip.gif");
        assertEquals("Photo not supported", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertEquals("javascript:Clip.html5.mediaCancel();", handed());
        assertFalse(posted("pages/container", "gif"));

        // Talk back records at once and stops at the page's limit of 30 seconds.
        tap("Send a recording");
        assertTrue(mDriver.fragment() instanceof TalkBackFragment);
        assertTrue(text(), text().contains("Recording…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text(), text().contains("Your message is recorded."));
        mDriver.find("Send").performClick();
        mDriver.settle();
        StationServer.Entry upload = mDriver.server.log().stream().filter(entry -> entry.query.containsKey("app_key") && entry.path.equals("pages/container")).findFirst().get();
        assertTrue(upload.body, upload.method.equals("POST") && upload.body.contains("voice"));
    }

    @Test
    public void thePageHasThePhonesLocationUntilItStopsAndHearsWhenLocationIsOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        openClip();

        tap("Share my location");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.52);
        here.setLongitude(-122.68);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        mDriver.settle();
        assertEquals("javascript:Clip.html5.setLocation(45.520000, -122.680000, 20.000000)", handed());
        tap("Stop sharing it");
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(locations).setLocationEnabled(false);
        tap("Share my location");
        assertEquals("javascript:Clip.html5.locationUnavailable()", handed());

        // A page asking the web view itself for the location gets it only as the user answers.
        List<String> answers = new ArrayList<>();
        shadowOf(mDriver.web()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertTrue(answers.isEmpty());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://ads.example", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://ads.example false false"), answers);
    }

    @Test
    public void thePageStopsAStreamRefreshesTheClipListAndOpensTheMenu() throws Exception {
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 1);
        mDriver.shown(R.id.stream).performClick();
        mDriver.runUntil(() -> mDriver.main.isFragmentStreaming() && mDriver.requested("events/stream_start"));
        mDriver.main.onBackPressed();
        mDriver.settle();
        openClip();
        tap("Video started");
        mDriver.runUntil(() -> !mDriver.main.isFragmentStreaming() && mDriver.requested("events/stream_stop"));
        assertFalse(mDriver.main.isFragmentStreaming());
        assertTrue(posted("events/stream_stop", "\"reason\":\"USER STOP\""));

        // My Bookmarks, from the clip page's bar, lists the clip just opened; its page has the list fetched again.
        shadowOf(mDriver.main).clickMenuItem(R.id.action_clip_list);
        mDriver.settle();
        assertTrue(mDriver.fragment() instanceof ClipListFragment);
        assertEquals("Summer Concert Series\nTickets on sale Friday\n", text());
        mDriver.click((ListView) mDriver.shown(R.id.cliplist), 0);
        int before = mDriver.server.log().size();
        tap("Refresh my clips");
        assertTrue(mDriver.server.log().subList(before, mDriver.server.log().size()).stream().anyMatch(entry -> entry.path.equals("clips") && "0".equals(entry.query.get("page"))));
        mDriver.main.onBackPressed();
        mDriver.settle();
        assertTrue(text(), mDriver.fragment() instanceof ClipListFragment && text().contains("Paper Moons\nLuna Vale\n"));

        mDriver.click((ListView) mDriver.shown(R.id.cliplist), 0);
        tap("Menu");
        // Drawing the screen runs the drawer's slide, as the phone's frames do.
        mDriver.screenshot("clip-page-menu");
        mDriver.settle();
        assertTrue(mDriver.main.isDrawerOpen());
    }
}
