package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.PrerollActivity;
import com.miravo.clip.library.view.BusyView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Listen live: a favourite's stream button plays its pre-roll first when the station has one,
 * then the stream, which the player bar and the notification show until the button stops it;
 * interstitial ads that do not fill leave the stream to start. The busy spinner the button shows
 * closes once the stream plays or fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.ServiceIntentCopies.class)
public class ListenLiveJobTest {

    private static final String URL = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL";

    private AppDriver mDriver;
    private ServiceController<AudioPlayerService> mService;

    @Before
    public void driver() throws Exception {
        // The phone's media player knows every source the server serves: a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mDriver = new AppDriver();
    }

    @After
    public void quit() {
        if (mService != null) mService.destroy();
        mDriver.quit();
    }

    /** Opens the favourite in the given row of My Stations and presses its stream button. */
    private void pressPlayOn(int favourite) throws Exception {
        mDriver.start();
        mDriver.click(mDriver.main.findViewById(R.id.portallist), favourite);
        mDriver.shown(R.id.stream).performClick();
        mDriver.settle();
    }

    /** The intent of the last service start. */
    private Intent started() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        return started.isEmpty() ? new Intent() : started.get(started.size() - 1);
    }

    private boolean posted(String path, String text) {
        return mDriver.server.log().stream().anyMatch(entry -> entry.path.equals(path) && entry.body.contains(text));
    }

    @Test
    public void theStreamPlaysAfterThePreRollAndStops() throws Exception {
        pressPlayOn(0);

        // The pre-roll comes first, and the stream only once it has played to its end.
        Intent preroll = AppDriver.next(mDriver.main);
        while (preroll.getComponent() == null) preroll = AppDriver.next(mDriver.main);
        assertEquals(PrerollActivity.class.getName(), preroll.getComponent().getClassName());
        assertNull(started().getStringExtra(URL));
        Activity ad = Robolectric.buildActivity(PrerollActivity.class, preroll).setup().get();
        VideoView video = ad.findViewById(R.id.video_view);
        assertEquals(mDriver.server.getURL() + "/media/kmrv-spring.mp4", shadowOf(video).getVideoPath());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(mDriver.main).receiveResult(preroll, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        mDriver.settle();
        assertTrue(posted("events/preroll_played", "\"ad_id\":\"kmrv-spring\",\"completed\":\"true\""));

        // The phone runs the service the app started.
        assertEquals(mDriver.server.getURL() + "/media/kmrv-live.wav", started().getStringExtra(URL));
        mService = Robolectric.buildService(AudioPlayerService.class, started()).create().startCommand(0, 1);
        View bar = mDriver.main.findViewById(R.id.audio_player_bar_fragment);
        AppDriver.waitFor(() -> shadowOf(mService.get()).getLastForegroundNotification() != null && bar.getVisibility() == View.VISIBLE);
        mDriver.settle();
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Miravo 101.5", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Paper Moons", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertTrue(posted("events/stream_start", "\"station_server_code\":\"KMRV\",\"reason\":\"USER START\""));
        assertFalse(BusyView.isShowing());

        // The same button stops it.
        mDriver.shown(R.id.stream).performClick();
        mDriver.settle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        mService.destroy();
        mService = null;
        mDriver.settle();
        assertTrue(posted("events/stream_stop", "\"reason\":\"USER STOP\""));
        assertEquals(mDriver.main.getString(R.string.icon_play_big), ((TextView) mDriver.shown(R.id.stream)).getText().toString());
    }

    @Test
    public void aPreRollAnswerThatIsNotJSONLeavesTheStreamToStart() throws Exception {
        mDriver.start();
        mDriver.click(mDriver.main.findViewById(R.id.portallist), 0);
        // The pre-roll's request is held, and its answer is a page of another kind.
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        mDriver.shown(R.id.stream).performClick();
        mDriver.settle();
        assertNull(started().getStringExtra(URL));
        mDriver.main.onPrerollResult("<html>Service Unavailable</html>");
        assertEquals(mDriver.server.getURL() + "/media/kmrv-live.wav", started().getStringExtra(URL));
    }

    @Test
    public void interstitialsThatDoNotFillLeaveTheStreamToStart() throws Exception {
        // WCLP's pre-roll names no video, only interstitial ad providers; none of them fills.
        pressPlayOn(1);

        assertTrue(mDriver.requested("stations/WCLP/preroll"));
        assertEquals(mDriver.server.getURL() + "/media/wclp-live.wav", started().getStringExtra(URL));

        // The phone's player cannot play the stream.
        ShadowMediaPlayer.addException(DataSource.toDataSource(started().getStringExtra(URL)), new IOException("Unsupported stream"));
        mService = Robolectric.buildService(AudioPlayerService.class, started()).create().startCommand(0, 1);
        AppDriver.waitFor(() -> posted("events/app_error", "ERROR_CODE_AUDIO"));
        assertFalse(BusyView.isShowing());
    }
}
