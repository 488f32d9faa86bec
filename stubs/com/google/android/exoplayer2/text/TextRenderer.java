package com.google.android.exoplayer2.text;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2's text renderer, which no registry here serves: only its output
 * interface, which the player services implement.
 */
public final class TextRenderer {

    private TextRenderer() {
    }

    public interface Output {

        void onCues(List<Cue> cues);
    }
}
