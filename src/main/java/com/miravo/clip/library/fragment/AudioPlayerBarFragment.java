/*
 * Shows what the audio player plays and lets the user pause, resume, seek or open the station's
 * feed. The activity pushes content and service state in through the public setters and
 * audioService callbacks. The fragment also watches the player-mode app preference. Both paths end
 * in setPlaying, which keeps mPlaying, the play icon and the buffering spinner in step. Presses go
 * back out through the main activity: a PIN play is paused or resumed in the audio service,
 * otherwise the stream is toggled. The views exist only after onCreateView, so callers must not
 * use the setters before it.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * The player bar at the foot of the screen: what plays (song and artist, or the station) with the
 * station's thumbnail, the play/pause button, buffering, and for a clip its elapsed and remaining
 * time with a seek bar. Once something has played through it the bar stays active, so that its
 * play button can start the station again.
 */
public class AudioPlayerBarFragment extends BaseFragment {
    /**
     * Preference key this bar reacts to in onAppPreferencesChanged. Its values are matched by
     * suffix, so whatever comes before the mode name does not matter.
     */
    private static final String PLAYER_MODE = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE";

    private ImageView mStationThumbnail;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mPlay;
    private ProgressBar mProgressBar;
    private View mDurationProgress;
    private TextView mElapsed;
    private TextView mRemaining;
    private SeekBar mDurationSeekBar;

    /**
     * Set by every content setter and never cleared in this class, so isCurrentlyActive stays true
     * once anything has been shown.
     */
    private boolean mActive = false;
    /**
     * The play button reads this to choose stopPlaying or startPlaying. It changes only through
     * setPlaying, which also swaps the icon, so the icon always matches it.
     */
    private boolean mPlaying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        View view = inflater.inflate(R.layout.audio_player_bar_fragment, container, false);

        mStationThumbnail = (ImageView) view.findViewById(R.id.station_thumbnail);
        mStationThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressStationThumbnail();
            }
        });

        mTitle = (TextView) view.findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());
        mSubtitle = (TextView) view.findViewById(R.id.sub_title);
        mSubtitle.setTypeface(LocalModel.getTypeface());

        mPlay = (TextView) view.findViewById(R.id.play);
        // Its text comes from the icon_play and icon_pause strings in setPlaying, so it uses the
        // clip app typeface rather than the text typeface.
        mPlay.setTypeface(LocalModel.getClipAppTypeface());
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Haptic feedback is best effort: any exception is swallowed so the press still
                // reaches the toggle.
                try { if (v.isHapticFeedbackEnabled()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Exception ex) { }

                // mPlaying follows what the service reports, not the press. The icon flips only
                // once a pause, resume or player mode confirms it.
                if (mPlaying) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mDurationProgress = view.findViewById(R.id.duration_progress);
        mElapsed = (TextView) view.findViewById(R.id.duration_progress_elapsed_text);
        mRemaining = (TextView) view.findViewById(R.id.duration_progress_remaining_text);
        mDurationSeekBar = (SeekBar) view.findViewById(R.id.duration_progress_bar);
        mDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is a percentage, as the audio service takes it for a seek.
                if (fromUser) {
                    // The fromUser test keeps setProgress calls from setAudioProgress from being
                    // sent back to the service as seeks.
                    getMainActivity().seekAudioService(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Starts showing play with no spinner. The real state arrives later from the service
        // callbacks or the player-mode preference.
        setPlaying(false);
        // The preference callback updates mPlay, mProgressBar and mDurationProgress, so monitoring
        // starts only once they are bound.
        startMonitoringAppPreferences();

        return view;
    }

    @Override
    public void onDestroyView() {
        try { General.Log.v(); } catch (Exception ex) { }

        // Stopped before the base tears the view down, so no mode change reaches views of a
        // destroyed layout.
        stopMonitoringAppPreferences();
        super.onDestroyView();
    }

    public boolean isCurrentlyActive() {
        try { General.Log.v(); } catch (Exception ex) { }

        return mActive;
    }

    public boolean isDurationSeekVisible() {
        try { General.Log.v(); } catch (Exception ex) { }

        // setAudioProgress shows the duration row; a new thumbnail, an error, or a stopped or done
        // mode hides it. So this is true only while clip progress is on screen.
        return (mDurationProgress.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the feed of the station the bar belongs to: the one streaming, else the feed station.
     */
    public void pressStationThumbnail() {
        try { General.Log.v(); } catch (Exception ex) { }

        // If nothing streams, or the streaming code resolves to null, the no-argument lookup below
        // is used. If that is null too, the tap does nothing.
        String streamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
        JSONObject station = (streamingStationCode != null) ? LibraryFragment.resolveCurrentStationJSON(streamingStationCode) : null;
        if (station == null) {
            station = LibraryFragment.resolveCurrentStationJSON();
        }
        if (station != null) {
            // Missing station keys are passed as null.
            getMainActivity().onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS,
                    General.getText(station, "feed_type", null), General.getText(station, "feed_code", null), General.getText(station, "layout", null),
                    General.getText(station, "theme_color", null), General.getText(station, "theme_background_color", null));
        }
    }

    /**
     * Plays the station again: a clip still playing is left to end, else the stream starts.
     */
    public void startPlaying() {
        try { General.Log.v(); } catch (Exception ex) { }

        // A PIN play wins: it is resumed in the audio service, and the stream is not started.
        if (getMainActivity().isPINStarted()) {
            getMainActivity().resumeAudioService();
        } else if (!getMainActivity().isFragmentStreaming()) {
            // The spinner stays until setPlaying hides it on the next mode or service report. If
            // the fragment is already streaming, the press does nothing.
            mProgressBar.setVisibility(View.VISIBLE);
            // stopPlaying makes the same call to end the stream. Here it is reached only when not
            // streaming, so it starts the stream.
            getMainActivity().onStreamingButtonPressed(true);
        }
    }

    private void stopPlaying() {
        // Mirrors startPlaying: a PIN play is paused, otherwise the stream is ended only if one is
        // running.
        if (getMainActivity().isPINStarted()) {
            getMainActivity().pauseAudioService();
        } else if (getMainActivity().isFragmentStreaming()) {
            getMainActivity().onStreamingButtonPressed(true);
        }
    }

    /**
     * Shows the station instead of a song: its name and, when asked, its tile as thumbnail.
     */
    public void initializeArtistSong(boolean includeThumbnail) {
        try { General.Log.v(); } catch (Exception ex) { }

        mActive = true;
        JSONObject station = LibraryFragment.resolveCurrentStreamingStationJSON();
        String name = General.getText(station, "name", null);
        // An empty or missing name falls back to the now-playing string. The subtitle is cleared
        // so an earlier artist does not linger.
        mTitle.setText(TextUtils.isEmpty(name) ? getResources().getString(R.string.feed_now_playing) : name);
        mSubtitle.setText("");
        if (includeThumbnail) {
            initializeStationThumbnail(General.getText(station, "tile_url", null));
        }
    }

    public void initializeStationThumbnail(String url) {
        try { General.Log.v(url); } catch (Exception ex) { }

        mActive = true;
        if (!TextUtils.isEmpty(url)) {
            LocalModel.getSharedImageManager().download(url, -1, -1, mStationThumbnail, null, null);
        } else {
            // With no URL the image is cleared, so the previous station's picture does not remain.
            mStationThumbnail.setImageDrawable(null);
        }
        // A new station ends any clip progress display. setAudioProgress brings it back when clip
        // progress arrives.
        mDurationProgress.setVisibility(View.GONE);
    }

    public void setArtistSong(String artist, String song) {
        try { General.Log.v(); } catch (Exception ex) { }

        mActive = true;
        mTitle.setText(song);
        // Selected so that long text can scroll as a marquee if the layout ellipsizes it that way.
        mTitle.setSelected(true);
        mSubtitle.setText(artist);
        mSubtitle.setSelected(true);
    }

    /**
     * Progress of a clip: elapsed and remaining time as text, played and buffered percentages.
     */
    public void setAudioProgress(String elapsed, int progress, int bufferProgress, String remaining) {
        try { General.Log.v(); } catch (Exception ex) { }

        mDurationProgress.setVisibility(View.VISIBLE);
        // A clip that reports progress is no longer buffering, so the spinner goes.
        mProgressBar.setVisibility(View.INVISIBLE);
        mElapsed.setText(elapsed);
        mRemaining.setText(remaining);
        // For example, a 200-second clip that is 50 seconds in arrives as progress 25 and sets the
        // thumb a quarter of the way along.
        mDurationSeekBar.setProgress(progress);
        mDurationSeekBar.setSecondaryProgress(bufferProgress);
    }

    public void audioServicePaused() {
        try { General.Log.v(); } catch (Exception ex) { }

        setPlaying(false);
    }

    public void audioServiceResumed() {
        try { General.Log.v(); } catch (Exception ex) { }

        setPlaying(true);
    }

    public void audioServiceError() {
        try { General.Log.v(); } catch (Exception ex) { }

        setPlaying(false);
        // A failed service has no clip in progress, so the duration row is hidden as for stopped
        // or done.
        mDurationProgress.setVisibility(View.GONE);
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        mPlay.setText(getResources().getString(playing ? R.string.icon_pause : R.string.icon_play));
        // Every state change ends buffering, so the spinner shown by startPlaying or by a retrying
        // mode is hidden here.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The player mode the audio service records: started or resumed plays, retrying buffers,
     * stopped or done ends the clip (the bar itself stays active).
     */
    @Override
    protected void onAppPreferencesChanged(String key, String value) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Other keys and null values are ignored.
        if (PLAYER_MODE.equals(key) && value != null) {
            // Suffix matching keeps these distinct: PLAYER_MODE_ALREADY_STARTED does not end with
            // PLAYER_MODE_STARTED, so both are listed.
            if (value.endsWith("PLAYER_MODE_STARTED") || value.endsWith("PLAYER_MODE_ALREADY_STARTED") || value.endsWith("PLAYER_MODE_RESUMED")) {
                setPlaying(true);
            } else if (value.endsWith("PLAYER_MODE_RETRYING")) {
                // Retrying shows only the spinner and leaves mPlaying and the icon as they were.
                // Modes not matched here change nothing.
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (value.endsWith("PLAYER_MODE_STOPPED") || value.endsWith("PLAYER_MODE_DONE")) {
                setPlaying(false);
                mDurationProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bar ignores network changes and adds nothing to the navigation menu.
     */
    @Override
    protected void onNetworkAvailable() {
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void configureNavigationMenu() {
    }
}
