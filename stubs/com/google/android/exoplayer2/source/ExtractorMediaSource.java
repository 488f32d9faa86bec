package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's progressive media source (a plain audio stream or file), which no
 * registry here serves. It names the address the stand-in player opens.
 */
public final class ExtractorMediaSource implements MediaSource {

    private final Uri mUri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        // Only the address is kept; the other arguments are ignored, so no load events are
        // reported.
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
