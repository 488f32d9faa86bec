package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's bandwidth meter, which no registry here serves. The stand-in player
 * measures nothing.
 */
public final class DefaultBandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
