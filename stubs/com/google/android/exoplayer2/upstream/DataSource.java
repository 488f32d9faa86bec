package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's data source, which no registry here serves: only the factory type
 * the media sources take.
 */
public interface DataSource {

    /**
     * Has no createDataSource method.
     */
    interface Factory {
    }
}
