package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's playback error, which no registry here serves. The stand-in player
 * reports with it why its media could not be loaded.
 */
public final class ExoPlaybackException extends Exception {

    /**
     * Unlike ExoPlayer's, it carries no error type.
     */
    ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
