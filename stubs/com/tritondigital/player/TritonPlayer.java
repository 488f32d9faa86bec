package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Triton Digital player SDK, which no registry here serves. The real player
 * looks up the station's mount on Triton's servers and plays it; this one plays no sound and
 * reports to its state listener, on the main looper as the real player does, the states a player
 * goes through with the SDK's codes: connecting and playing after play(), stopped after stop().
 * It receives no cue points and no information events.
 */
public class TritonPlayer extends MediaPlayer {

    private static final int STATE_CONNECTING = 201;

    private static final int STATE_PLAYING = 203;

    private static final int STATE_STOPPED = 205;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnStateChangedListener mOnStateChangedListener;

    private int mState = STATE_STOPPED;

    /**
     * The settings are ignored; the real player reads the station and mount to play from them.
     */
    public TritonPlayer(Context context, Bundle settings) {
    }

    /**
     * Drops the listener, which the real player calls with each cue point.
     */
    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public void play() {
        if (mState == STATE_STOPPED) {
            postState(STATE_CONNECTING);
            postState(STATE_PLAYING);
        }
    }

    public void stop() {
        if (mState != STATE_STOPPED) {
            postState(STATE_STOPPED);
        }
    }

    public void release() {
        // A released player drops its pending reports and reports nothing more.
        mHandler.removeCallbacksAndMessages(null);
        mOnStateChangedListener = null;
    }

    private void postState(final int state) {
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnStateChangedListener != null) {
                    mOnStateChangedListener.onStateChanged(TritonPlayer.this, state);
                }
            }
        });
    }
}
