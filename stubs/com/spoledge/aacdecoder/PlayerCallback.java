package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Stand-in for the spoledge AAC decoder's player callback, which no registry here serves.
 */
public interface PlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int perf);

    void playerException(Throwable t);

    void playerMetadata(String key, String value);

    void playerAudioTrackCreated(AudioTrack audioTrack);
}
