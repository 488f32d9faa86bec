package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2's container format extractors, which no registry here serves. The
 * stand-in player parses no container, so there is nothing to choose.
 */
public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
