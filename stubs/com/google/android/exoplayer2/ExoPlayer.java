package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Stand-in for ExoPlayer 2's player interface, which no registry here serves: the listener the
 * player services implement and the playback states they test.
 */
public interface ExoPlayer {

    /**
     * ExoPlayer also declares STATE_IDLE and STATE_ENDED here; in this stub only these two states
     * are public.
     */
    int STATE_BUFFERING = 2;

    int STATE_READY = 3;

    interface EventListener {

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
