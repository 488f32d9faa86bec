package com.spoledge.aacdecoder;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the spoledge AAC/MP3 stream player, which no registry here serves. It plays no
 * sound: it opens the stream's address and reads its data to the end, and reports to its
 * callback, on the main looper, what the real player reports: started once the stream answers,
 * an exception when it can't be read, and stopped when its data ends or stop() is called.
 */
public class MultiPlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final PlayerCallback mPlayerCallback;

    private volatile boolean mStopped;

    private volatile URLConnection mConnection;

    /**
     * The buffer capacities are ignored here; the real player sizes its audio and decode buffers
     * from them.
     */
    public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs,
            int decodeBufferCapacityMs) {
        mPlayerCallback = playerCallback;
    }

    public void playAsync(final String url) {
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }).start();
    }

    public void stop() {
        mStopped = true;
        if (mConnection instanceof HttpURLConnection) {
            ((HttpURLConnection) mConnection).disconnect();
        }
    }

    private void play(String url) {
        InputStream stream = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            mConnection = connection;
            stream = connection.getInputStream();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPlayerCallback.playerStarted();
                }
            });
            byte[] buffer = new byte[8192];
            // The data is discarded, so playerPCMFeedBuffer, playerMetadata and
            // playerAudioTrackCreated are never called, unlike in the real player.
            while (!mStopped && stream.read(buffer) != -1) {
            }
        } catch (final IOException e) {
            // A read broken by stop() is no failure of the stream.
            if (!mStopped) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerCallback.playerException(e);
                    }
                });
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The real player reports here how fast it decoded; nothing was decoded.
                mPlayerCallback.playerStopped(0);
            }
        });
    }
}
