package com.google.android.exoplayer2.text;

/**
 * Stand-in for ExoPlayer 2's subtitle cue, which no registry here serves. The app only receives
 * it as a listener parameter, and the stand-in player never reports one.
 */
public final class Cue {

    private Cue() {
    }
}
