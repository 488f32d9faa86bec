package com.tritondigital.player;

import android.os.Bundle;

/**
 * Stand-in for the Triton Digital player SDK's player base type, which no registry here serves:
 * the listener types its players report through.
 */
public abstract class MediaPlayer {

    /**
     * Only the listener types are here; the real base type also declares play(), stop() and the
     * state codes.
     */
    public interface OnCuePointReceivedListener {

        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnInfoListener {

        void onInfo(MediaPlayer player, int what, int extra);
    }

    public interface OnStateChangedListener {

        void onStateChanged(MediaPlayer player, int state);
    }
}
