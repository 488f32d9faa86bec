package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BaseCell;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
 * Play-it-now: a song of a feed plays inline from the server's clip stream, its cell turning to
 * its stop face, until the stop is tapped (KMRV); a song the server allows only as a sample stops
 * by itself at the sample's length (WCLP).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.ServiceIntentCopies.class)
public class PlayItNowJobTest {

    private AppDriver mDriver;
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Frames come with the clock, as on a phone, not each at once after the last.
        ShadowChoreographer.setPaused(true);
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

    /** Opens the favourite in the given row of My Stations and returns the cell of the song. */
    private BaseCell song(int favourite, String title) throws Exception {
        mDriver.click(mDriver.main.findViewById(R.id.portallist), favourite);
        ListView list = ((Fragment) mDriver.fragment()).getView().findViewById(R.id.playlist);
        list.setSelection(list.getCount() - 1);
        mDriver.settle();
        View view = mDriver.find(title);
        while (!(view instanceof BaseCell)) view = (View) view.getParent();
        return (BaseCell) view;
    }

    private boolean posted(String path, String text) {
        return mDriver.server.log().stream().anyMatch(entry -> entry.path.equals(path) && entry.body.contains(text));
    }

    private static int face(BaseCell cell) {
        return ((ViewFlipper) cell.findViewById(R.id.song_view_flipper)).getDisplayedChild();
    }

    @Test
    public void aSongPlaysInlineUntilItsStopIsTapped() throws Exception {
        BaseCell cell = song(0, "Northbound");
        cell.findViewById(R.id.thumbnail).performClick();
        mDriver.runUntil(() -> mDriver.main.isPINStarted() && posted("events/song_start", "kmrv-3"));
        assertEquals(1, face(cell));
        assertEquals("GENERAL FEED", mDriver.server.log().stream().filter(e -> e.path.equals("clips/kmrv-3/stream")).findFirst().get().query.get("section"));
        assertTrue(mDriver.requested("media/northbound.wav"));
        assertTrue(posted("events/song_start", "\"clip_id\":\"kmrv-3\",\"playlist_id\":\"kmrv-3\""));

        cell.findViewById(R.id.duration_progress_bar).performClick();
        mDriver.runUntil(() -> !mDriver.main.isPINStarted() && face(cell) == 0 && posted("events/song_stop", "kmrv-3"));
        assertFalse(mDriver.main.isPINStarted());
        assertEquals(0, face(cell));
        assertTrue(posted("events/song_stop", "\"clip_id\":\"kmrv-3\""));
    }

    @Test
    public void aSongWhoseAnswerArrivesWhileAnotherPlaysPlaysInItsPlace() throws Exception {
        BaseCell cell = song(0, "Northbound");
        cell.findViewById(R.id.thumbnail).performClick();
        mDriver.runUntil(() -> mDriver.main.isPINStarted() && posted("events/song_start", "kmrv-3"));

        // The server's answer for another song comes while this one still plays, as when the
        // song was asked for while a stream played.
        JSONObject answer = new JSONObject(AppDriver.page(mDriver.server.getURL() + "/clips/kmrv-4/stream", ""));
        mDriver.main.onClipStreamPostResult("{\"clip-title\": \"Glass Houses\", \"clip-subtitle\": \"Luna Vale\"}", answer);
        mDriver.runUntil(() -> mDriver.main.isPINStarted() && mDriver.requested("media/glass-houses.wav"));
        assertTrue(mDriver.main.isPINStarted());
        assertTrue(mDriver.requested("media/glass-houses.wav"));
    }

    @Test
    public void aSampleStopsByItselfAtItsLength() throws Exception {
        BaseCell cell = song(1, "Lighthouse");
        cell.findViewById(R.id.play).performClick();
        mDriver.runUntil(() -> mDriver.main.isPINStarted() && posted("events/song_start", "wclp-2"));
        assertTrue(posted("events/song_start", "\"clip_id\":\"wclp-2\""));
        assertTrue(posted("events/song_start", "\"is_sample\":\"true\""));

        // The phone's player reports the clip buffered, and from then on the app hears how far
        // it has played. Nothing is tapped: the ten minutes end after the sample's three seconds.
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 100);
        mDriver.runUntil(() -> !mDriver.main.isPINStarted() && posted("events/song_stop", "wclp-2"));
        assertFalse(mDriver.main.isPINStarted());
        assertTrue(posted("events/song_stop", "\"clip_id\":\"wclp-2\""));
    }
}
