package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's default buffering policy, which no registry here serves. The
 * stand-in player buffers nothing, so there is nothing to set.
 */
public final class DefaultLoadControl {

    public DefaultLoadControl() {
    }
}
