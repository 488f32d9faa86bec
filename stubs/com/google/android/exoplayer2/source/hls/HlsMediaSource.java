package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's HTTP Live Streaming source, which no registry here serves. It names
 * the playlist address the stand-in player opens.
 */
public final class HlsMediaSource implements MediaSource {

    private final Uri mUri;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, Object eventListener) {
        // The factory, handler and listener are ignored.
        mUri = manifestUri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
