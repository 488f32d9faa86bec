/*
 * Polls a station's clip stream on the main thread and tells subclasses when the now-playing clip
 * changes. poll sets or clears the station and posts mPollingRunnable through schedulePoll. The
 * runnable requests the stream with mPollingCallback as listener, and each answer or failure posts
 * the next poll. mPollingStationCode, mPollingNowPlayingClipID and the one pending runnable are
 * the shared state, and at most one poll is ever queued. Subclasses call poll(code) to start, call
 * poll(null) to stop, and override onFeedExpired.
 */
package com.miravo.audio.library.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.miravo.audio.library.R;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the clip stream of the station that is streaming in the car and tells the subclass when
 * the station's feed has expired, that is when the clip the server marks as now playing has
 * changed since the last poll. This is the service-side counterpart of the activity's web polling
 * fragment.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class WebPollingService extends LibraryService {
    /**
     * 30 * 1000 is 30000 ms, so a steady feed is asked for every 30 seconds.
     */
    private static final long POLLING_INTERVAL = 30 * 1000;                                            // Time between two polls, in milliseconds

    /**
     * Bound to the main looper, so the runnable, and with it every request, starts on the UI
     * thread whatever thread calls poll.
     */
    private final Handler mPollingHandler = new Handler(Looper.getMainLooper());
    private String mPollingStationCode = null;                                                          // Station being polled, null while polling is stopped
    private String mPollingNowPlayingClipID = null;                                                     // Now-playing clip of the last poll, null until the first poll answers

    private final Runnable mPollingRunnable = new Runnable() {
        @Override
        public void run() {
            try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
            // After poll(null) the field is null, so a run that still gets through makes no
            // request.
            if (mPollingStationCode != null) {
                // A new adapter per poll; its answer comes back through mPollingCallback, which
                // ignores answers for any other station.
                ClipStreamModelAdapter clipStreamModelAdapter = new ClipStreamModelAdapter(mPollingCallback);
                clipStreamModelAdapter.get(resolveMAMSAppContentHost(LocalModel.getContext(), getResources().getString(R.string.mobileStreamQuery)),
                        mPollingStationCode, "", String.valueOf(true), String.valueOf(false));
            }
        }
    };

    private final IClipStreamModelCallback mPollingCallback = new IClipStreamModelCallback() {
        @Override
        public void onClipStreamResult(String stationCode, String result, boolean cached) {
            try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
            // An answer for a station that is no longer polled, or one served from the cache, says
            // nothing about the feed as the server has it now.
            if (stationCode == null || !stationCode.equals(mPollingStationCode) || result == null || cached) {
                return;
            }
            String nowPlayingClipID = getNowPlayingClipID(result);
            // The first answer only records the clip playing now. A later answer with another clip
            // means the feed the subclass showed has expired.
            boolean expired = (mPollingNowPlayingClipID != null && !mPollingNowPlayingClipID.equals(nowPlayingClipID));
            // Example: answers carrying clip a, then a, then b give expired false, false, true;
            // the stored ID moves to b, and the next comparison is against b.
            mPollingNowPlayingClipID = nowPlayingClipID;
            // The next poll is posted before the subclass is told, so a poll() call made inside
            // onFeedExpired replaces this schedule rather than being replaced by it.
            schedulePoll(POLLING_INTERVAL);
            if (expired) {
                onFeedExpired(new String[]{stationCode});
            }
        }

        @Override
        public void onClipStreamException(Exception exception) {
            try{General.Log.w();}catch(Exception ex){/* Eat all errors */}
            // A failed poll is tried again at the next interval.
            if (mPollingStationCode != null) {
                // When polling was stopped in the meantime nothing is posted, so the loop ends
                // here.
                schedulePoll(POLLING_INTERVAL);
            }
        }
    };

    /**
     * Starts polling the clip stream of the station, or stops polling when the code is null. A
     * call with the station already polled only restarts the interval.
     */
    protected void poll(String stationCode) {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        // Cancels any queued poll first, so stopping or switching stations never leaves a poll for
        // the old state.
        mPollingHandler.removeCallbacks(mPollingRunnable);
        if (stationCode == null) {
            mPollingStationCode = null;
            // Clearing the clip as well means a later start, even of the same station, treats its
            // first answer as the baseline.
            mPollingNowPlayingClipID = null;
        } else if (!stationCode.equals(mPollingStationCode)) {
            // A new station is polled at once, so that a clip change soon after the start is
            // measured against the clip that was playing at the start.
            mPollingStationCode = stationCode;
            mPollingNowPlayingClipID = null;
            // A delay of 0 still goes through the handler, so the first request runs on the main
            // thread after poll returns.
            schedulePoll(0);
        } else {
            // For the same station the stored clip is kept, so changes are still measured against
            // the last answer.
            schedulePoll(POLLING_INTERVAL);
        }
    }

    /**
     * Called when the now-playing clip of a polled station has changed. Subclasses reload the
     * station's clip stream here.
     */
    protected void onFeedExpired(String[] stationCodes) {
        // The base version only logs; a subclass that does not override it gets no reaction to a
        // change.
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
    }

    @Override
    public void onDestroy() {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        // Stops polling before the service goes away, so no queued runnable, which holds a
        // reference to this service, runs after destruction.
        poll(null);
        super.onDestroy();
    }

    private void schedulePoll(long delay) {
        // Removing before posting keeps a single pending poll, whether poll or a callback
        // schedules it.
        mPollingHandler.removeCallbacks(mPollingRunnable);
        mPollingHandler.postDelayed(mPollingRunnable, delay);
    }

    /**
     * The clip the server marks as now playing, or as the default now playing, is the first such
     * clip in the stream, as the activity reads it. An answer without one gives "".
     */
    private static String getNowPlayingClipID(String result) {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        // Stays "" when parsing fails or no clip is flagged, and "" differs from a real ID, so it
        // counts as a change against one.
        String nowPlayingClipID = "";
        try {
            JSONArray clips = new JSONObject(result).getJSONArray("chits");
            for (int index = 0; index < clips.length(); index++) {
                JSONObject clip = clips.getJSONObject(index);
                // Boolean.valueOf is true only for the text "true", ignoring case; any other text,
                // such as the false default passed here, reads as false.
                boolean nowPlaying = Boolean.valueOf(General.getText(clip, "now_playing", String.valueOf(false)));
                boolean defaultNowPlaying = Boolean.valueOf(General.getText(clip, "default_now_playing", String.valueOf(false)));
                // Example: chits [{clip-id a}, {clip-id b, now_playing true}, {clip-id c,
                // default_now_playing true}] gives b, because the loop stops at the first flagged
                // clip.
                if (nowPlaying || defaultNowPlaying) {
                    nowPlayingClipID = General.getText(clip, "clip-id");
                    break;
                }
            }
        } catch (Exception exception) {try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
        return(nowPlayingClipID);
    }
}
