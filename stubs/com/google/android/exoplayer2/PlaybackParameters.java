package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's PlaybackParameters, which no registry here serves. The app only receives it as a
 * listener parameter, and the stand-in player never reports one.
 */
public final class PlaybackParameters {

    /**
     * Private here; ExoPlayer's takes a speed and a pitch.
     */
    private PlaybackParameters() {
    }
}
