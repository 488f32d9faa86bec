package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's stream metadata, which no registry here serves. The app only
 * receives it as a listener parameter, and the stand-in player never reports one.
 */
public final class Metadata {

    private Metadata() {
    }
}
