/*
 * Keeps a subclass's now-playing display current with two independent timers on one main-looper
 * Handler. Polling splits the station codes and seeds mPollingNowPlayingClipIDs with null.
 * mPollingRunnable then fetches every station's stream each round and reposts itself; a changed
 * now-playing clip id calls onFeedExpired. Expiry monitoring works out when a shown item ends. It
 * posts two runnables per caller tag and records them in mExpiringSoonMonitors so a later call or
 * stop can cancel them. Subclasses override the two hooks, whose base versions only log.
 */
package com.miravo.clip.library.fragment;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.utility.General;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment that keeps what it shows of the stations' now playing current: it polls the clip
 * stream of its station codes and reports a station whose now-playing clip has changed as
 * expired, and it watches each now-playing item it shows, telling the subclass shortly before
 * the item ends (onFeedExpiringSoon) and when it has ended (onFeedExpired).
 */
public abstract class BaseWebPollingFragment extends BaseFragment {
    private static final long POLLING_INTERVAL = 30 * 1000;            // Time between two polls, in milliseconds
    private static final long EXPIRING_SOON_INTERVAL = 10 * 1000;      // How long before its end an item is expiring soon, in milliseconds

    /**
     * Runnables posted here run on the main thread, so the expiry hooks and the polling rounds can
     * touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Used only as an identity token in stopPollingClipStream. Answers go to
     * mPollingResultCallback, never to it.
     */
    private IClipStreamModelCallback mPollingCallback = null;
    private String[] mPollingStationCodes = null;
    /**
     * Its key set is the stations being polled. A value is null until the first fresh answer, then
     * the last now-playing clip id seen.
     */
    private final HashMap<String, String> mPollingNowPlayingClipIDs = new HashMap<>();
    /**
     * Keyed by tag. Each entry holds the expiringSoon and expired runnables, so both can be
     * removed together.
     */
    private final SparseArray<Runnable[]> mExpiringSoonMonitors = new SparseArray<>();

    private final Runnable mPollingRunnable = new Runnable() {
        @Override
        public void run() {
            try { General.Log.v(); } catch (Exception ex) { }

            // Null codes mean polling was stopped. The runnable then does not repost, which ends
            // the loop.
            if (mPollingStationCodes != null) {
                for (String stationCode : mPollingStationCodes) {
                    new ClipStreamModelAdapter(mPollingResultCallback).get(LibraryActivity.resolveMAMSAppContentHost(LocalModel.getContext().getResources().getString(R.string.mobileStreamQuery)),
                            stationCode, "", String.valueOf(true), String.valueOf(false));
                }
                // Reposted once the requests are issued, not when they answer. Rounds therefore
                // come every 30 s whatever the response time.
                mHandler.postDelayed(this, POLLING_INTERVAL);
            }
        }
    };

    private final IClipStreamModelCallback mPollingResultCallback = new IClipStreamModelCallback() {
        @Override
        public void onClipStreamResult(String stationCode, String result, boolean cached) {
            try { General.Log.v(); } catch (Exception ex) { }

            // Answers for stations no longer polled, failed polls and cached streams say nothing
            // about the feed as the server has it now.
            if (stationCode == null || result == null || cached || !mPollingNowPlayingClipIDs.containsKey(stationCode)) {
                return;
            }
            // An answer with no marked clip yields an empty id. That differs from a real id, so
            // losing the now-playing clip also counts as a change.
            String nowPlayingClipID = getNowPlayingClipID(result);
            // put returns the previous value. For example, for station c1: the seeded null then
            // "a" records "a" quietly; "a" again does nothing; then "b" calls onFeedExpired with
            // c1.
            String lastNowPlayingClipID = mPollingNowPlayingClipIDs.put(stationCode, nowPlayingClipID);
            // The first answer only records the clip playing now; a later one with another clip
            // means the feed shown for the station has expired.
            if (lastNowPlayingClipID != null && !lastNowPlayingClipID.equals(nowPlayingClipID)) {
                onFeedExpired(new String[] { stationCode });
            }
        }

        @Override
        public void onClipStreamException(Exception exception) {
            // Failures are only logged; the next round asks again.
            try { General.Log.w(); } catch (Exception ex) { }
        }
    };

    // ** Polling

    /**
     * Polls the clip stream of each of the comma-delimited station codes for the given callback
     * (the fragment that shows them), replacing any earlier polling.
     */
    public void startPollingClipStream(IClipStreamModelCallback callback, String delimitedStationCodes) {
        try { General.Log.v(delimitedStationCodes); } catch (Exception ex) { }

        // A pending round is cancelled and earlier ids are dropped, so answers for stations no
        // longer listed fail the containsKey check.
        mHandler.removeCallbacks(mPollingRunnable);
        mPollingNowPlayingClipIDs.clear();
        mPollingCallback = callback;
        mPollingStationCodes = null;
        if (!TextUtils.isEmpty(delimitedStationCodes)) {
            // Codes are split on commas without trimming, so "a, b" yields "a" and " b".
            mPollingStationCodes = delimitedStationCodes.split(",");
            for (String stationCode : mPollingStationCodes) {
                mPollingNowPlayingClipIDs.put(stationCode, null);
            }
            // post rather than postDelayed: the first round runs on the next loop instead of 30 s
            // later.
            mHandler.post(mPollingRunnable);
        }
    }

    /**
     * Stops the polling started for the given callback.
     */
    public void stopPollingClipStream(IClipStreamModelCallback callback) {
        try { General.Log.v(); } catch (Exception ex) { }

        // A stop from any other callback leaves the current polling running.
        if (callback == mPollingCallback) {
            mHandler.removeCallbacks(mPollingRunnable);
            mPollingNowPlayingClipIDs.clear();
            mPollingCallback = null;
            mPollingStationCodes = null;
        }
    }

    /**
     * The clip the server marks as now playing, or as the default now playing, is the first such
     * clip in the stream. An answer without one gives "".
     */
    private static String getNowPlayingClipID(String result) {
        String nowPlayingClipID = "";
        try {
            JSONArray clips = new JSONObject(result).getJSONArray("chits");
            for (int index = 0; index < clips.length(); index++) {
                JSONObject clip = clips.getJSONObject(index);
                // Flags are read as text. Boolean.valueOf is true only for "true" in any case, and
                // a missing flag defaults to "false".
                if (Boolean.valueOf(General.getText(clip, "now_playing", String.valueOf(false))) || Boolean.valueOf(General.getText(clip, "default_now_playing", String.valueOf(false)))) {
                    nowPlayingClipID = General.getText(clip, "clip-id");
                    // The first marked clip wins; later ones are not looked at.
                    break;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
        return nowPlayingClipID;
    }

    // ** Expiry monitoring

    public void startMonitoringExpiringSoon(JSONObject station, JSONObject nowPlaying) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Uses tag 0, so it replaces whatever a three-argument call watches under tag 0.
        startMonitoringExpiringSoon(0, station, nowPlaying);
    }

    /**
     * Watches one now-playing item of a station under the tag (the caller's row), replacing the
     * item watched under that tag. The item ends at its "audio_start_time" plus its "duration" in
     * seconds; an item without them, or one that has already ended (the server has nothing
     * newer yet, polling reports when it has), is not watched.
     */
    public void startMonitoringExpiringSoon(final int tag, JSONObject station, JSONObject nowPlaying) {
        try { General.Log.v(String.valueOf(tag)); } catch (Exception ex) { }

        // Cleared first, so even an item that turns out unwatchable removes the old watch for this
        // tag.
        stopMonitoringExpiringSoon(tag);

        final long millisecondsLeft;
        try {
            // A new format per call, parsed as UTC with a literal Z, so no formatter is shared.
            SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            startTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // For example, an item that started 60 s ago with duration "180" ends 120 s after its
            // start, leaving 120000 ms.
            long endTime = startTimeFormat.parse(General.getText(nowPlaying, "audio_start_time")).getTime() + Long.parseLong(General.getText(nowPlaying, "duration")) * 1000;
            millisecondsLeft = endTime - System.currentTimeMillis();
        } catch (Exception ex) {
            // A missing field, a bad time or a non-numeric duration ends here, with nothing
            // watched.
            return;
        }
        if (millisecondsLeft <= 0) {
            return;
        }

        String stationCode = General.getText(station, "feed_code", null);
        // feed_code is preferred, then station_code. The result becomes the single code passed to
        // onFeedExpired.
        final String[] stationCodes = new String[] { (stationCode != null) ? stationCode : General.getText(station, "station_code") };

        Runnable expiringSoon = new Runnable() {
            @Override
            public void run() {
                // With 120000 ms left, this is posted at 110000 ms and reports 10000. With 6000 ms
                // left, it is posted at once and reports 6000. Its delay is always shorter than
                // expired's, so it runs first.
                onFeedExpiringSoon(tag, Math.min(millisecondsLeft, EXPIRING_SOON_INTERVAL));
            }
        };
        Runnable expired = new Runnable() {
            @Override
            public void run() {
                // Frees the tag. The expiringSoon half has already run, so nothing is left to
                // cancel.
                mExpiringSoonMonitors.remove(tag);
                onFeedExpired(stationCodes);
            }
        };
        // Recorded before posting, so a stop for this tag can always find both runnables.
        mExpiringSoonMonitors.put(tag, new Runnable[] { expiringSoon, expired });
        mHandler.postDelayed(expiringSoon, Math.max(0, millisecondsLeft - EXPIRING_SOON_INTERVAL));
        mHandler.postDelayed(expired, millisecondsLeft);
    }

    private void stopMonitoringExpiringSoon(int tag) {
        Runnable[] monitor = mExpiringSoonMonitors.get(tag);
        if (monitor != null) {
            for (Runnable runnable : monitor) {
                mHandler.removeCallbacks(runnable);
            }
            mExpiringSoonMonitors.remove(tag);
        }
    }

    public void stopMonitoringExpiringSoon() {
        try { General.Log.v(); } catch (Exception ex) { }

        // The inner call removes the entry at index 0 each time, so the loop ends when all tags
        // are cancelled.
        while (mExpiringSoonMonitors.size() > 0) {
            stopMonitoringExpiringSoon(mExpiringSoonMonitors.keyAt(0));
        }
    }

    /**
     * The item watched under the tag ends in millisecondsLeft.
     */
    protected void onFeedExpiringSoon(int tag, Long millisecondsLeft) {
        try { General.Log.v(); } catch (Exception ex) { }
    }

    /**
     * What these stations show is no longer current.
     */
    protected void onFeedExpired(String[] stationCodes) {
        try { General.Log.v(); } catch (Exception ex) { }
    }
}
