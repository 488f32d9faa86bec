package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's selected tracks, which no registry here serves. The app only
 * receives them as a listener parameter, and the stand-in player never reports them.
 */
public final class TrackSelectionArray {

    private TrackSelectionArray() {
    }
}
