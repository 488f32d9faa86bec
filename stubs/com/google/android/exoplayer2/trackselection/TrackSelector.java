package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's track selector, which no registry here serves: the type the player
 * factory takes.
 */
public abstract class TrackSelector {
}
