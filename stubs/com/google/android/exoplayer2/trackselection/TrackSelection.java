package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's track selection, which no registry here serves: only the factory
 * type the player services pass on.
 */
public interface TrackSelection {

    /**
     * Has no createTrackSelection, unlike ExoPlayer's.
     */
    interface Factory {
    }
}
