package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2's track groups, which no registry here serves. The app only receives
 * them as a listener parameter, and the stand-in player never reports them.
 */
public final class TrackGroupArray {

    private TrackGroupArray() {
    }
}
