package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's default data source factory, which no registry here serves. The
 * stand-in player opens the media's address itself, so the factory makes nothing.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    /**
     * All three arguments are ignored.
     */
    public DefaultDataSourceFactory(Context context, String userAgent,
            DefaultBandwidthMeter listener) {
    }
}
