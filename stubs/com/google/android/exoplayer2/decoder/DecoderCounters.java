package com.google.android.exoplayer2.decoder;

/**
 * Stand-in for ExoPlayer 2's decoder counters, which no registry here serves. The stand-in player
 * decodes nothing, so it has nothing to count.
 */
public final class DecoderCounters {

    /**
     * Has no count fields, unlike ExoPlayer's.
     */
    public DecoderCounters() {
    }
}
