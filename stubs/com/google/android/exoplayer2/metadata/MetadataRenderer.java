package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's metadata renderer, which no registry here serves: only its output
 * interface, which the player services implement.
 */
public final class MetadataRenderer {

    private MetadataRenderer() {
    }

    public interface Output {

        void onMetadata(Metadata metadata);
    }
}
