package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer 2's media source, which no registry here serves. The real interface
 * loads the media itself; here it only names the media's address, which the stand-in player
 * opens.
 */
public interface MediaSource {

    /**
     * Not part of ExoPlayer's MediaSource.
     */
    Uri getUri();
}
