/*
 * Unlike ExoPlayer, it never calls onTimelineChanged, onTracksChanged, onPositionDiscontinuity or
 * onPlaybackParametersChanged, and never hands cues or metadata on.
 */
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Stand-in for ExoPlayer 2's player, which no registry here serves. It plays no sound: it opens
 * the media's address and reads its data to the end, and reports to its listeners, on the main
 * looper as the real player does, the states a player goes through on the way: buffering, audio
 * enabled and ready once the media answers, ended when its data ends, an error when it can't be
 * loaded, and audio disabled and idle once stopped.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private static final int STATE_IDLE = 1;

    private static final int STATE_ENDED = 4;

    // The time-outs of ExoPlayer's own HTTP data source.
    private static final int TIMEOUT_MILLIS = 8000;

    /**
     * Reports always go through the main looper here, whereas ExoPlayer reports on the looper of
     * the thread that made the player.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<ExoPlayer.EventListener> mListeners = new ArrayList<ExoPlayer.EventListener>();

    private AudioRendererEventListener mAudioDebugListener;

    private boolean mPlayWhenReady;

    private int mState = STATE_IDLE;

    private boolean mLoading;

    private boolean mAudioEnabled;

    private Loader mLoader;

    SimpleExoPlayer() {
    }

    public void addListener(ExoPlayer.EventListener listener) {
        mListeners.add(listener);
    }

    public void setTextOutput(TextRenderer.Output output) {
        // No text track is ever decoded, so there are no cues to hand on.
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        mAudioDebugListener = listener;
    }

    public void setMetadataOutput(MetadataRenderer.Output output) {
        // No metadata track is ever decoded, so there is no metadata to hand on.
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void prepare(MediaSource mediaSource) {
        cancelLoader();
        mLoader = new Loader(mediaSource.getUri());
        mLoader.start();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setLoading(true);
                notifyState(ExoPlayer.STATE_BUFFERING);
            }
        });
    }

    public void stop() {
        cancelLoader();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                disableAudio();
                notifyState(STATE_IDLE);
            }
        });
    }

    public void release() {
        // As the real player does, a released player drops its pending reports and reports
        // nothing more.
        cancelLoader();
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mAudioDebugListener = null;
    }

    private void cancelLoader() {
        if (mLoader != null) {
            mLoader.cancel();
            mLoader = null;
        }
    }

    private void setLoading(boolean loading) {
        if (mLoading != loading) {
            mLoading = loading;
            for (ExoPlayer.EventListener listener : new ArrayList<ExoPlayer.EventListener>(mListeners)) {
                listener.onLoadingChanged(loading);
            }
        }
    }

    private void notifyState(int state) {
        // Like the real player, it reports a state only when it changes.
        if (mState == state) {
            return;
        }
        mState = state;
        for (ExoPlayer.EventListener listener : new ArrayList<ExoPlayer.EventListener>(mListeners)) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    private void enableAudio() {
        if (!mAudioEnabled) {
            mAudioEnabled = true;
            if (mAudioDebugListener != null) {
                mAudioDebugListener.onAudioEnabled(new DecoderCounters());
            }
        }
    }

    private void disableAudio() {
        if (mAudioEnabled) {
            mAudioEnabled = false;
            if (mAudioDebugListener != null) {
                mAudioDebugListener.onAudioDisabled(new DecoderCounters());
            }
        }
    }

    /**
     * Reads one media on its own thread and posts what it finds to the main looper; reports of a
     * loader that was cancelled or replaced meanwhile are dropped there.
     */
    private final class Loader extends Thread {

        private final Uri mUri;

        private volatile boolean mCancelled;

        private volatile URLConnection mConnection;

        Loader(Uri uri) {
            mUri = uri;
        }

        void cancel() {
            mCancelled = true;
            if (mConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) mConnection).disconnect();
            }
        }

        @Override
        public void run() {
            InputStream stream = null;
            try {
                URLConnection connection = new URL(mUri.toString()).openConnection();
                mConnection = connection;
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection instanceof HttpURLConnection) {
                    int responseCode = ((HttpURLConnection) connection).getResponseCode();
                    if (responseCode < 200 || responseCode > 299) {
                        throw new IOException("Response code: " + responseCode);
                    }
                }
                stream = connection.getInputStream();
                post(new Runnable() {
                    @Override
                    public void run() {
                        enableAudio();
                        notifyState(ExoPlayer.STATE_READY);
                    }
                });
                byte[] buffer = new byte[8192];
                // The data is drained as fast as it arrives and nothing is played, so ended comes
                // when the download ends, not after playback; for an HLS source only the playlist
                // is fetched, never the segments it lists.
                while (!mCancelled && stream.read(buffer) != -1) {
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        notifyState(STATE_ENDED);
                    }
                });
            } catch (final IOException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ExoPlaybackException error = new ExoPlaybackException(e);
                        for (ExoPlayer.EventListener listener : new ArrayList<ExoPlayer.EventListener>(mListeners)) {
                            listener.onPlayerError(error);
                        }
                        setLoading(false);
                        disableAudio();
                        notifyState(STATE_IDLE);
                    }
                });
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private void post(final Runnable report) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled && mLoader == Loader.this) {
                        report.run();
                    }
                }
            });
        }
    }
}
