/*
 * Lists the two ways the artist list can close.
 */
package com.miravo.clip.library.utility;

/**
 * Why the artist list closed; eventArtistListStop turns each value into the reason text it sends.
 */
public enum ArtistListStopReason {
    STOP_REASON_EXIT,
    STOP_REASON_OPEN_FEED
}
