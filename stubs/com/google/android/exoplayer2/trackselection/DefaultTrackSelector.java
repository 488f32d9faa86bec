package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's default track selector, which no registry here serves. The stand-in
 * player has a single track, so there is nothing to select.
 */
public final class DefaultTrackSelector extends TrackSelector {

    /**
     * The factory argument is ignored.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
