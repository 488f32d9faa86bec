/*
 * Runs audio playback as an Android service driven by start intents: each intent either controls
 * the running engine or asks to play an asset, a file or a URL. URL requests go through
 * PlayAudioURLTask on a background thread, which plays a downloaded copy when one exists,
 * otherwise substitutes placeholders, follows redirects and pls or m3u playlists, and hands the
 * final URL to startAudioPlayer, which picks MediaPlayer, ExoPlayer or the Triton player by
 * content type. Engine callbacks, timer chains and tasks share the station fields, audioPlayerURL,
 * audioPlayerStopping, currentRetryCount and the current metadata. Failures go through retry,
 * which replays the saved request up to three times with growing delays before setError stops
 * everything. Mode, metadata, progress and errors reach clients as broadcasts tagged with the
 * client package, while a foreground notification and a remote control client show the track.
 */
package com.miravo.audio.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.miravo.audio.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.library.utility.PodcastDownloader;
import com.miravo.utility.IcyStreamMetadata;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nielsen.app.sdk.AppSdk;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.tritondigital.player.TritonPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ExoPlayer event, text, audio-renderer and metadata listener interfaces so the
 * service itself receives ExoPlayer callbacks; most of them only log, while onPlayerError,
 * onAudioEnabled and onAudioDisabled drive retries, the started mode and Nielsen tracking.
 */
public class AudioPlayerService extends Service implements ExoPlayer.EventListener, TextRenderer.Output, AudioRendererEventListener, MetadataRenderer.Output {

    /**
     * Keys for the ACTION_PROGRESS broadcast sent by onMediaPlayerBufferingUpdate; every value is
     * sent as a decimal string, with position and duration in milliseconds.
     */
    public static final String PROGRESS_POSITION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION";

    public static final String PROGRESS_DURATION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION";

    public static final String PROGRESS_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT";

    public static final String PROGRESS_BUFFER_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT";

    /**
     * Extra key carrying the track text in ACTION_ARTIST_SONG broadcasts; an empty string means no
     * metadata, as sent when playback stops or ends.
     */
    public static final String ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG";

    /**
     * Scheme served by the IcyURLStreamHandler registered in onCreate; startMediaPlayer(String)
     * rewrites it to http for MediaPlayer, and PlayAudioURLTask rewrites http to it when a server
     * reply is not valid HTTP.
     */
    public static final String SHOUTCAST_ICY_PROTOCOL = "icy";

    private static final String ICY_STREAM_METADATA_TITLE = "StreamTitle";

    /**
     * Gap in milliseconds between ICY title polls after the first one, which the no-argument
     * IcyStreamMetadataManager constructor schedules with no delay.
     */
    private static final long ICY_STREAM_METADATA_DELAY = 5000L; // 5 seconds

    /**
     * Fallback content type for a 200 reply that carries none; startAudioPlayer sends it to Triton
     * or ExoPlayer only when the source cannot pause, otherwise to MediaPlayer.
     */
    private static final String MPEG_AUDIO_TYPE = "mpeg";

    /**
     * mAACPlayerCallback extracts a track title only when the configured metadataKey equals this
     * value.
     */
    private static final String AACP_METADATA_TITLE = "StreamTitle";

    /**
     * Content type of a line-per-entry playlist; it is also passed to startAudioPlayer after a
     * ProtocolException, where its "x-mpegurl" ending selects the Triton or ExoPlayer branch.
     */
    private static final String MPEG_AUDIO_URL_TYPE = "audio/x-mpegurl";

    /**
     * RetryTask lets a failure through while currentRetryCount, before its post-increment, is
     * below this value, so counts 0, 1 and 2 give three attempts and the fourth failure reports
     * "Retry failed".
     */
    private static final int RETRY_COUNT = 3;

    /**
     * The sleep before a retry is the attempt number times this value, so 5, 10 and 15 seconds, 30
     * seconds in total over all three attempts.
     */
    private static final int RETRY_DELAY_FACTOR = 5000; // milliseconds per retry attempt

    /**
     * Only the presence of this extra matters: onStartCommand then just records the background
     * mode and starts nothing.
     */
    public static final String AUDIO_PLAYER_BACKGROUND = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND";

    public static final String AUDIO_PLAYER_ASSET = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ASSET";

    public static final String AUDIO_PLAYER_FILE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE";

    public static final String AUDIO_PLAYER_URL = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL";

    public static final String AUDIO_PLAYER_PLAYLIST = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST";

    public static final String AUDIO_PLAYER_BAND_CODE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE";

    public static final String AUDIO_PLAYER_STATION_CODE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE";

    public static final String AUDIO_PLAYER_TITLE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE";

    public static final String AUDIO_PLAYER_OWNER = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER";

    public static final String AUDIO_PLAYER_FREQUENCY_BAND = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND";

    public static final String AUDIO_PLAYER_TRITON_SITE_ID = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_SITE_ID";

    public static final String AUDIO_PLAYER_TRITON_MOUNT = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT";

    public static final String AUDIO_PLAYER_PACKAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE";

    public static final String AUDIO_PLAYER_ACTIVITY = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY";

    public static final String AUDIO_PLAYER_APP_NAME = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME";

    /**
     * URL of the large notification icon; showNotification downloads it on its worker thread, and
     * an empty value selects the bundled icon.
     */
    public static final String AUDIO_PLAYER_IMAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE";

    /**
     * With a non-empty value the value itself becomes the notification text; with an empty value
     * the current metadata is only rebroadcast.
     */
    public static final String AUDIO_PLAYER_REFRESH = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH";

    /**
     * Parsed with Boolean.valueOf, so only "true" in any letter case enables it, and absence
     * defaults to true; onStartCommand passes the result on as forceNotifications.
     */
    public static final String AUDIO_PLAYER_SHOW_TOAST = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST";

    /**
     * Presence disables pausing for the URL being started: the MediaPlayer then plays at once, the
     * notification offers Stop, MPEG streams go to Triton or ExoPlayer, and connection failures
     * retry instead of ending playback.
     */
    public static final String AUDIO_PLAYER_NO_PAUSE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE";

    /**
     * The value is a percentage string that seekMediaPlayer parses with Integer.parseInt.
     */
    public static final String AUDIO_PLAYER_SEEK = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK";

    public static final String AUDIO_PLAYER_PAUSE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE";

    public static final String AUDIO_PLAYER_RESUME = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME";

    public static final String AUDIO_PLAYER_STOP = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STOP";

    public static final int AUDIO_BUFFER_CAPACITY_OVERRIDE_MS = 3500;

    public static final String ACTION_PROGRESS = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS";

    public static final String ACTION_ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG";

    /**
     * Broadcast sent by setError after the players have been stopped, with ERROR_MESSAGE holding
     * the message or an empty string when there is none.
     */
    public static final String ACTION_ERROR = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR";

    public static final String ERROR_MESSAGE = "com.miravo.audio.library.service.AudioPlayerService.ERROR_MESSAGE";

    /**
     * Refreshed from the latest start intent on every onStartCommand call.
     */
    private boolean audioPlayerBackground = false;

    /**
     * Set by stopAudioPlayers; it becomes true only through onDestroy and setError, which pass
     * true, as every other caller passes its current value. Retry and play tasks bail while it is
     * set, and playAudioUrl clears it just before a new PlayAudioURLTask starts.
     */
    private boolean audioPlayerStopping = false;

    /**
     * True unless the start intent had AUDIO_PLAYER_NO_PAUSE. Decides whether a prepared
     * MediaPlayer is paused at once, which notification buttons appear, how MPEG streams are
     * routed, and whether a connection failure ends playback or retries.
     */
    private boolean audioPlayerCanPause = false;

    /**
     * One of four engine fields; isPlayerStarted counts the service as started while any of them
     * is non-null, so each must be cleared once its engine is gone: stopMediaPlayer and
     * stopAACPlayer do it directly, while the ExoPlayer and Triton fields are cleared only in
     * onAudioDisabled and in the Triton state callback.
     */
    private MediaPlayer mMediaPlayer;

    private MultiPlayer mAACPlayer;

    private SimpleExoPlayer mSimpleExoPlayer;

    private TritonPlayer mTritonPlayer;

    /**
     * Nielsen asset id; startPlayingNielsenSdk and stopPlayingNielsenSdk do nothing while it is
     * null or empty.
     */
    private String audioPlayerBandCode = null;

    private String audioPlayerStationCode = null;

    /**
     * Notification title, Nielsen channel name and Triton station name; playAudioUrl substitutes
     * "Now Playing" for a null or empty title.
     */
    private String audioPlayerTitle = null;

    private String audioPlayerOwner = null;

    /**
     * Only the value "IR" matters: it selects stationType "3" in the Nielsen metadata, and
     * anything else selects "1".
     */
    private String audioPlayerFrequencyBand = null;

    /**
     * Client package name; copied into every broadcast so receivers can filter, and together with
     * audioPlayerActivity it builds the notification's tap intent.
     */
    private String audioPlayerPackage = null;

    /**
     * When non-empty, startAudioPlayer routes AAC-style streams to the Triton player with this
     * mount instead of ExoPlayer.
     */
    private String audioPlayerTritonMount = null;

    private String audioPlayerActivity = null;

    /**
     * When the metadata equals this text the notification ticker shows the title alone;
     * startAudioPlayer and the downloaded-file path also use it as the initial metadata before any
     * stream title arrives.
     */
    private String audioPlayerAppName = null;

    private String audioPlayerImage = null;

    /**
     * URL of the source being tried now. PlayAudioURLTask replaces it with playlist entries,
     * redirect targets and icy rewrites, RetryTask replays it, and local sources set it to null so
     * RetryTask gives up.
     */
    private String audioPlayerURL = null;

    /**
     * Entries of the last parsed playlist; when a request fails, PlayAudioURLTask finds
     * audioPlayerURL in it and moves to the following entry.
     */
    private String[] audioPlayerURLs = null;

    /**
     * Last text shown; setArtistSongMetadata compares new text with it by reference, not with
     * equals, to decide whether to rebuild the notification.
     */
    private String currentMetadata = null;

    private String currentImage = null;

    /**
     * Loaded from the radioStreamMetaDataKey string resource by initializeMetadata; AAC metadata
     * is ignored until it is set.
     */
    private String metadataKey = null;

    private AudioManager mAudioManager = null;

    private RemoteControlClient mRemoteControlClient = null;

    /**
     * Number of retries spent on the current source. RetryTask increments it; it returns to zero
     * when a player reports STARTED, when retries are cancelled or exhausted, and whenever
     * initializeRetryURLTask runs.
     */
    private int currentRetryCount = 0;

    /**
     * Main-looper handler created on first use; initializePlayURLTask empties its queue, which
     * drops a play request that has not run yet.
     */
    private Handler playHandler = null;

    /**
     * Main-looper handler that starts RetryTask; initializeRetryURLTask empties its queue and
     * cancels retryTask.
     */
    private Handler retryHandler = null;

    /**
     * Set by the AAC player's PCM feed callback and reset to false by each
     * AudioPlayingCheckpointManager; still false after 30 seconds is treated as a stalled stream.
     */
    private boolean audioPlayingCheckpointed = false;

    /*
     * AsyncTasks
     */

    private AsyncTask<?, ?, ?> playAudioURLTask = null;

    /**
     * Latest RetryTask, kept so initializeRetryURLTask can cancel it.
     */
    private AsyncTask<?, ?, ?> retryTask = null;

    /**
     * Last ICY title forwarded by getIcyStreamMetadata, so a repeated title is not forwarded
     * again.
     */
    private String icyStreamMetadataTitle = null;

    /*
     * MediaPlayer Event Handlers
     */

    private MediaPlayer.OnErrorListener mMediaPlayerOnerrorListener =
            new MediaPlayer.OnErrorListener() {
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener. The player is torn down and setError(null) stops
                // everything and broadcasts ACTION_ERROR with an empty message.
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        General.Log.w();
                    } catch (Exception e) {
                    }
                    // An error arriving after stopMediaPlayer has cleared the field is ignored.
                    if (mMediaPlayer != null) {
                        stopMediaPlayer();
                        setError(null);
                    }
                    return true;
                }
            };

    private MediaPlayer.OnPreparedListener mMediaPlayerOnPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // The buffering listener is attached only now, after preparation, so progress
                    // reports never query an unprepared player.
                    mp.setOnBufferingUpdateListener(mMediaPlayerOnBufferingUpdateListener);
                    // Starting and then pausing leaves a pausable source ready at its beginning
                    // and waiting for a resume command, while a non-pausable source keeps playing.
                    mp.start();
                    if (audioPlayerCanPause) {
                        mp.pause();
                    }
                    // Reports STARTED in both cases, which also resets the retry count and
                    // rebroadcasts the metadata.
                    setPlayerStarted(false);
                    // Only non-pausable sources rebuild the notification here; with the player now
                    // playing, it offers Stop and no Resume button.
                    if (!audioPlayerCanPause) {
                        showNotificationAsync(AudioPlayerService.this.currentMetadata,
                                AudioPlayerService.this.currentImage,
                                true, false);
                    }
                }
            };

    private MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // -1 remains when the player field is already null. A zero duration is treated
                    // as a dropped stream and retried with an empty reason; any other value
                    // reports DONE and stops the service, whose onDestroy then reports STOPPED.
                    int duration = -1;
                    if (mMediaPlayer != null) {
                        duration = mMediaPlayer.getDuration();
                    }
                    if (duration == 0) {
                        // An empty reason still ends in an error once retries run out, because
                        // RetryTask replaces it with "Retry failed".
                        retry(new String());
                    } else {
                        stopMediaPlayer();
                        setPlayerEnded();
                        stopSelf();
                    }
                }
            };

    private MediaPlayer.OnBufferingUpdateListener mMediaPlayerOnBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // Once fully buffered, the listener is detached and a one-second timer chain
                    // keeps sending progress with a buffer value of 100 until the player is
                    // released.
                    if (percent >= 100) {
                        /*
                         * Kick the buffering manager to update
                         */
                        mMediaPlayer.setOnBufferingUpdateListener(null);
                        // The manager schedules itself in its constructor, so no reference needs
                        // to be kept.
                        new MediaPlayerBufferingUpdateManager();
                    } else {
                        // Below 100 percent each update is forwarded as a progress broadcast.
                        onMediaPlayerBufferingUpdate(mp, percent);
                    }
                }
            };

    private MediaPlayer.OnInfoListener mMediaPlayerOnInfoListener =
            new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves every info event unhandled.
                    return false;
                }
            };

    /*
     * AACPlayer Call-back
     */

    private PlayerCallback mAACPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStarted() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // The AAC stream counts as started once the decoder reports playback: mode STARTED,
            // Nielsen tracking, then a 30-second checkpoint that restarts the stream if the last
            // PCM feed in that window did not report playing.
            setPlayerStarted(false);
            startPlayingNielsenSdk();
            /*
             * Kick the audio playing checkpoint manager
             */
            new AudioPlayingCheckpointManager();
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying,
                int bufSizeMs, int bufCapacityMs) {
            try {
                General.Log.v(String.format("Playing: [%b] BuffSizeMs: [%d] BuffCapacityMS: [%d]",
                        isPlaying, bufSizeMs, bufCapacityMs));
            } catch (Exception e) {
            }
            // Each feed callback overwrites the flag, so the checkpoint sees only the most recent
            // feed.
            setAudioPlayingCheckpoint(isPlaying);
        }

        @Override
        public void playerStopped(int perf) {
            try {
                General.Log.v(String.format("Perf: %d", perf));
            } catch (Exception e) {
            }
            // Only Nielsen tracking ends here; the engine field and the mode are left to whichever
            // code stopped the player.
            stopPlayingNielsenSdk();
        }

        @Override
        public void playerException(final Throwable t) {
            try {
                General.Log.w(t.getLocalizedMessage());
            } catch (Exception e) {
            }
            // Passing the current stopping flag stops the engines without cancelling retries or
            // reporting STOPPED, unless a deliberate stop is already under way; the failure then
            // goes to retry with the exception message.
            stopAudioPlayers(audioPlayerStopping);
            stopPlayingNielsenSdk();
            retry(t.getMessage());
        }

        @Override
        public void playerMetadata(String key, String value) {
            try {
                General.Log.v(String.format("Key: [%s] Value: [%s]", key, value));
            } catch (Exception e) {
            }

            // Metadata is used only when the configured key equals both the incoming key and
            // AACP_METADATA_TITLE.
            if (key != null && metadataKey != null && metadataKey.length() > 0 &&
                    metadataKey.equals(key)) {
                /*
                 * Extract artist and song name
                 */
                if (metadataKey.equals(AACP_METADATA_TITLE)) {
                    String metadata = value;
                    if (metadata != null) {
                        // Html.fromHtml turns HTML entities and tags in the title into plain text.
                        metadata = Html.fromHtml(value).toString();
                    }
                    // An empty title keeps the current text instead of blanking it, or yields
                    // empty text when nothing has been shown yet.
                    if (metadata == null || metadata.length() == 0) {
                        if (currentMetadata == null) {
                            metadata = new String();
                        } else {
                            metadata = currentMetadata;
                        }
                    } else {
                        // Swaps the two halves, so "A - B" becomes "B - A", matching
                        // showNotification, which reads the first half as the song.
                        metadata = reverseMetadata(metadata);
                    }
                    // The image is cleared, so a title change drops the large icon back to the
                    // bundled one.
                    setArtistSongMetadata(metadata, new String(), true, false);
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Returning null means clients cannot bind; every command arrives as a start intent.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        /*
         * Show that we are stopped.
         */
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        /*
         * Make sure the notification bar is cleared
         */
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification this app still shows before the first playback request.
        mNotificationManager.cancelAll();

        /*
         * Protect from the "factory already defined" error
         */
        try {
            // The JVM accepts a URL stream handler factory only once per process and throws an
            // Error on later calls, for example when the service is created again, hence the catch
            // of Throwable. The factory serves only the icy scheme; returning null lets every
            // other scheme keep its default handler.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (SHOUTCAST_ICY_PROTOCOL.equals(protocol)) {
                        return new IcyURLStreamHandler();
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
        }

        /*
         * Setup media control
         */
        try {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (mRemoteControlClient == null) {
                // Media-button presses are routed through this broadcast pending intent, and the
                // RemoteControlClient shows the lock-screen controls that showRemoteNotification
                // fills.
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
                        mediaButtonIntent, 0);
                mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
                // The controls start with no title and the STOPPED state.
                clearRemoteNotification();
            }
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        /*
         * Stop audio players
         */
        stopAudioPlayers(true);

        /*
         * Show that we are stopped.
         */
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        /*
         * Make sure the notification bar is cleared
         */
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is removed here as well, because stopAudioPlayers only clears the
        // metadata, and empty metadata makes showNotification change nothing.
        mNotificationManager.cancelAll();

        /*
         * Clear the media controls if we can
         */
        try {
            // The controls are cleared before unregistering so they do not keep showing the last
            // track.
            if (mAudioManager != null) {
                clearRemoteNotification();
                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        /*
         * Check for background
         */

        boolean audioPlayerBackground = false;
        // Only the presence of the background extra counts, not its value. The intent can be null
        // when the system restarts the service, which is why every check below starts with a null
        // test.
        if (intent != null && intent.getExtras() != null) {
            audioPlayerBackground = (intent.getExtras().getString(AUDIO_PLAYER_BACKGROUND) != null);
        }

        this.audioPlayerBackground = audioPlayerBackground;

        // A background intent starts and stops nothing; it only stores PLAYER_MODE_BACKGROUND in
        // the shared preference, without the broadcast setPlayerMode would send.
        if (!audioPlayerBackground) {
            // While any engine exists, the intent is a control command tested in the order
            // refresh, seek, pause, resume, stop, and only the first key present acts. A URL, file
            // or asset sent now is not played; the stop key closes system dialogs such as the
            // notification shade and reports STOP_REQUEST.
            if (isPlayerStarted()) {
                /*
                 * Check for refresh
                 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_REFRESH) != null) {
                    // A non-empty refresh value becomes the notification text with the given
                    // image; showNotification stores both as the current metadata when it
                    // finishes.
                    if (intent.getExtras().getString(AUDIO_PLAYER_REFRESH).length() > 0) {
                        String toast = intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST);
                        // No toast extra gives true, "TRUE" gives true, and "yes" gives false.
                        boolean showToast = (toast != null) ? Boolean.valueOf(toast) : true;
                        showNotificationAsync(
                                intent.getExtras().getString(AUDIO_PLAYER_REFRESH),
                                intent.getExtras().getString(AUDIO_PLAYER_IMAGE),
                                true,
                                showToast);
                    } else {
                        String toast = intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST);
                        boolean showToast = (toast != null) ? Boolean.valueOf(toast) : true;
                        // An empty refresh value resends the current text, forcing a notification
                        // rebuild when showToast is true.
                        broadcastMetadata(showToast);
                    }
                } else

				/*
                 * Check for seek
				 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_SEEK) != null) {
                    // Seek, pause and resume act only on the MediaPlayer; with another engine they
                    // do nothing.
                    seekMediaPlayer(intent.getExtras().getString(AUDIO_PLAYER_SEEK));
                } else

				/*
                 * Check for pause
				 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_PAUSE) != null) {
                    pauseMediaPlayer();
                } else

				/*
                 * Check for resume
				 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_RESUME) != null) {
                    resumeMediaPlayer();
                } else

				/*
                 * Check for stop
				 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_STOP) != null) {
                    /*
					 * Dismiss any system dialogs
					 */
                    this.getBaseContext().sendBroadcast(
                            new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    /*
                     * Request the player to stop
                     */
                    setPlayerStopRequest();
                } else {
                    // With no command key the service reports ALREADY_STARTED and rebroadcasts the
                    // current metadata.
                    setPlayerStarted(true);
                }
            } else {

				/*
				 * Check for asset
				 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_ASSET) != null) {
                    // Without a running engine the intent is a play request, tested as asset, then
                    // file, then URL or playlist; an intent with none of these does nothing.
                    playAudioAsset(intent.getExtras().getString(AUDIO_PLAYER_ASSET));
                } else

				/*
				 * Check for file
				 */

                if (intent != null && intent.getExtras() != null
                        && intent.getExtras().getString(AUDIO_PLAYER_FILE) != null) {
                    playAudioFile(intent.getExtras().getString(AUDIO_PLAYER_FILE));
                } else

				/*
				 * Check for url
				 */

                if (intent != null && intent.getExtras() != null
                        && (intent.getExtras().getString(AUDIO_PLAYER_URL) != null ||
                        intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST) != null)) {
                    // When both extras are present the URL wins; either value goes through the
                    // same connection and playlist handling in PlayAudioURLTask.
                    String url = (intent.getExtras().getString(AUDIO_PLAYER_URL) != null) ?
                            intent.getExtras()
                                    .getString(AUDIO_PLAYER_URL)
                            :
                            intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST);

                    String bandCode = intent.getExtras().getString(AUDIO_PLAYER_BAND_CODE);
                    String stationCode = intent.getExtras().getString(AUDIO_PLAYER_STATION_CODE);
                    String title = intent.getExtras().getString(AUDIO_PLAYER_TITLE);
                    String owner = intent.getExtras().getString(AUDIO_PLAYER_OWNER);
                    String frequencyBand = intent.getExtras().getString(AUDIO_PLAYER_FREQUENCY_BAND);
                    String tritonMount = intent.getExtras().getString(AUDIO_PLAYER_TRITON_MOUNT);

                    String packageName = intent.getExtras().getString(AUDIO_PLAYER_PACKAGE);
                    String activityName = intent.getExtras().getString(AUDIO_PLAYER_ACTIVITY);
                    String appName = intent.getExtras().getString(AUDIO_PLAYER_APP_NAME);
                    String image = intent.getExtras().getString(AUDIO_PLAYER_IMAGE);
                    boolean canPause = (intent.getExtras().getString(AUDIO_PLAYER_NO_PAUSE) == null);
                    playAudioUrl(url, bandCode, stationCode, title, owner, frequencyBand, tritonMount,
                            packageName, activityName, appName, image, canPause);
                }
            }
        } else {
            LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
                    "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND");
        }

        // Returns the platform's default start mode for the service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores every station parameter in fields so RetryTask can later replay the request
     * unchanged, then starts PlayAudioURLTask half a second later on the main thread. Both
     * callers, onStartCommand and RetryTask.onPostExecute, run on the main thread, whose Looper
     * the new Handler() below needs.
     */
    private void playAudioUrl(final String audioUrlFinal, String bandCode, String stationCode,
            String title, String owner, String frequencyBand, String tritonMount,
            String packageName, String activityName, String appName, String image,
            boolean canPause) {

        try {
            General.Log.d(String.format("URL: %s Package: %s Activity: %s App: %s", audioUrlFinal,
                    packageName, activityName, appName));
        } catch (Exception e) {
        }

        audioPlayerBandCode = bandCode;

        audioPlayerStationCode = stationCode;

        // A null or empty title becomes "Now Playing", which also reaches the Nielsen channel name
        // and the Triton station name.
        audioPlayerTitle = ((title == null || title.length() <= 0) ? "Now Playing" : title);

        audioPlayerOwner = owner;

        audioPlayerFrequencyBand = frequencyBand;

        audioPlayerTritonMount = tritonMount;

        audioPlayerPackage = packageName;

        audioPlayerActivity = activityName;

        audioPlayerAppName = appName;

        audioPlayerImage = image;

        audioPlayerCanPause = canPause;

		/*
		 * Briefly delay before starting playback
		 */
        Handler delayHandler = new Handler();
        // After the delay, each request cancels any PlayAudioURLTask still running before starting
        // its own, so the latest request replaces earlier ones.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

				/*
				 * Kick off the playing the URL
				 */
                playHandler = (playHandler == null) ?
                        new Handler(getBaseContext().getMainLooper())
                        : playHandler;
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        /*
                         * VITAL: Remove any prior tasks and cancel any running tasks
                         */
                        initializePlayURLTask();
                        // Clearing the flag re-enables the tasks after an earlier deliberate stop;
                        // it must happen before execute, since PlayAudioURLTask bails while the
                        // flag is set.
                        audioPlayerStopping = false;
                        // The reference is kept so the next request, a stop or an engine start can
                        // cancel this task.
                        playAudioURLTask = new PlayAudioURLTask().execute(audioUrlFinal);
                    }
                });
            }
        }, 500);
    }

    /**
     * Runs on PlayAudioURLTask's background thread. Returns true only when PodcastDownloader
     * yields a descriptor for the URL; the file then plays through MediaPlayer and no network
     * request is made. Any exception counts as not downloaded.
     */
    private boolean playDownloadedAudio(String url) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        boolean isDownloaded = false;
        /*
         * Play the resource if it has already been downloaded
         */
        try {
            ParcelFileDescriptor fileDescriptor =
                    PodcastDownloader.openDownloadedFile(url,
                            "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
            if (fileDescriptor != null) {
                playAudioFile(fileDescriptor);
                isDownloaded = true;
            }
        } catch (Exception e) {
        }
        return isDownloaded;
    }

    private String substituteURLParameters(String url) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        /*
         * Attempt to substitute known variables
		 */
        String urlWithSubstitutions = new String();
        // Splitting before each "<$" and after each "$>" isolates every token:
        // "a?t=<$:TS$>&id=<$listenerid:ID$>" becomes "a?t=", "<$:TS$>", "&id=",
        // "<$listenerid:ID$>", and the joined result has each token replaced by its resolved
        // value.
        String variables[] = url.split("(?=(<\\$))|(?<=(\\$>))");
        for (String variable : variables) {
            // Every piece is trimmed, plain URL text included, so spaces next to a token are
            // dropped.
            variable = variable.trim();
			/*
			 * Ensure that it starts with <$, contains a colon, and ends with $>
			 */
            if (variable.startsWith("<$") && variable.contains(":") && variable.endsWith("$>")) {
                // ":TS" splits into an empty name and "TS"; anything after a second colon is
                // ignored.
                String nameType[] = variable.substring(2, variable.length() - 2).trim().split(":");
                variable = resolveURLParameterValue(nameType[0], nameType[1]);
            }
            urlWithSubstitutions += variable;
        }
        return urlWithSubstitutions;
    }

    /**
     * Only two tokens resolve: an empty name with type TS gives the current Unix time in whole
     * seconds, and listenerid with type ID gives a stored identifier; every other token is
     * replaced by an empty string.
     */
    private String resolveURLParameterValue(String name, String timestampID) {
		/*
		 * An empty name with type TS means timestamp.
		 */
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        String value = "";
        if (name.equals("")) {
            if (timestampID.equals("TS")) {
                value = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            }
        } else {
            if (name.equals("listenerid") && timestampID.equals("ID")) {
                // The identifier is a random UUID stored in the shared preference on first use, so
                // later URLs reuse the same value.
                value = LocalModel.getSharedPreference(name, null);
                if (value == null) {
                    value = UUID.randomUUID().toString();
                    LocalModel.setSharedPreference(name, value);
                }
            }
        }
        return value;
    }

    private void playAudioAsset(final String audioAsset) {
        try {
            General.Log.v(audioAsset);
        } catch (Exception e) {
        }
        /*
         * Reset the URL
         */
        audioPlayerURLs = null;

        // Clearing both URL fields keeps RetryTask and playlist advance from acting on an earlier
        // stream, since RetryTask gives up when audioPlayerURL is null.
        audioPlayerURL = null;

        try {

            // openFd gives a descriptor with an offset and length into the app package; it fails
            // for compressed assets, and every failure goes to setError.
            AssetFileDescriptor afd = getAssets().openFd(audioAsset);

            startMediaPlayer(afd);

        } catch (Exception e) {
            setError(e.getMessage());
        }
        return;
    }

    private void playAudioFile(final String audioFile) {
        try {
            General.Log.v(audioFile);
        } catch (Exception e) {
        }
        /*
         * Reset the URL
         */
        audioPlayerURLs = null;

        audioPlayerURL = null;

        try {

            File path = new File(audioFile);

            // MediaPlayer lets the caller close the descriptor once setDataSource has returned, so
            // the stream is closed right after prepareAsync is requested; failures inside
            // startMediaPlayer are handled there and do not skip the close.
            FileInputStream fis = new FileInputStream(path);
            FileDescriptor fileDescriptor = fis.getFD();

            // Unlike the downloaded-file variant, this path sets no metadata and starts no
            // progress polling.
            startMediaPlayer(fileDescriptor);

			/*
			 * Free the stream in case we can
			 */

            fis.close();

        } catch (Exception e) {
            setError(e.getMessage());
        }
        return;
    }

    /**
     * For a downloaded podcast: plays the descriptor, shows the app name and image as metadata,
     * and starts one-second progress polling at once.
     */
    private void playAudioFile(final ParcelFileDescriptor fileDescriptor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        try {

            FileInputStream fis = new FileInputStream(fileDescriptor.getFileDescriptor());
            FileDescriptor downloadedFileDescriptor = fis.getFD();

            startMediaPlayer(downloadedFileDescriptor);

			/*
			 * Free the stream in case we can
			 */

            fis.close();

            initializeMetadata(
                    (audioPlayerAppName == null) ? new String() : audioPlayerAppName,
                    (audioPlayerImage == null) ? new String() : audioPlayerImage);

            /*
             * Kick the buffering manager to update
             */
            new MediaPlayerBufferingUpdateManager();

        } catch (Exception e) {
            setError(e.getMessage());
        }
        return;
    }

    /**
     * Assumes no MediaPlayer is held: the field is overwritten without releasing an earlier
     * instance. The new player uses the music stream and the service's listeners.
     */
    private void startMediaPlayer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(mMediaPlayerOnerrorListener);
        mMediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
        mMediaPlayer.setOnInfoListener(mMediaPlayerOnInfoListener);
        /*
         * The buffering listener is registered once the player is prepared
         */
        mMediaPlayer.setOnBufferingUpdateListener(null);
    }

    /**
     * Plays a stream that is not a podcast audio stream
     *
     * @param url The URL to the stream
     */
    private void startMediaPlayer(String url) {
        try {
            General.Log.v(url);
        } catch (Exception e) {
        }
        /*
         * Media Player doesn't support icy:// protocol
         */
        if (url.startsWith(SHOUTCAST_ICY_PROTOCOL)) {
            url = url.replaceFirst(SHOUTCAST_ICY_PROTOCOL, "http");

            audioPlayerURL = url;
        }

        /*
         * VITAL: Remove any prior tasks
         */
        initializePlayURLTask();

        try {
            // prepareAsync returns at once; onPrepared then starts playback, and later failures
            // arrive through the error listener rather than this catch.
            startMediaPlayer();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

    private void startMediaPlayer(AssetFileDescriptor afd) {
        try {
            General.Log.v("File");
        } catch (Exception e) {
        }
        try {

            startMediaPlayer();
            // Passing the offset and length restricts playback to the asset's bytes within the
            // package file.
            mMediaPlayer
                    .setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

    private void startMediaPlayer(FileDescriptor fd) {
        try {
            General.Log.v("File");
        } catch (Exception e) {
        }
        try {
            startMediaPlayer();
            mMediaPlayer.setDataSource(fd);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Converts the percentage to milliseconds with integer arithmetic: a 245000 ms duration gives
     * 2450 per percent, so "40" seeks to 98000 ms. A non-numeric value throws
     * NumberFormatException back into onStartCommand.
     */
    private void seekMediaPlayer(String progress) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(
                    (mMediaPlayer.getDuration() / 100) * Integer.parseInt(progress)
            );
        }
    }

    /**
     * Reports PAUSED at once and rebuilds the notification 100 ms later; showNotification reads
     * isPlaying, so the rebuilt notification offers Resume instead of Pause. The Handler binds to
     * the calling main thread.
     */
    private void pauseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            setPlayerPaused();
			/*
			 * Refresh the notification after pausing
			 */
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    showNotificationAsync(currentMetadata, currentImage, true, false);
                }
            }, 100);
        }
    }

    /**
     * Mirror of pauseMediaPlayer: reports RESUMED and rebuilds the notification, which offers
     * Pause again when the source can pause.
     */
    private void resumeMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            setPlayerResumed();
			/*
			 * Refresh the notification after resuming
			 */
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    showNotificationAsync(currentMetadata, currentImage, true, false);
                }
            }, 100);
        }
    }

    /**
     * Plays the URL with the AAC MultiPlayer; playback events come back through
     * mAACPlayerCallback, and failures before playback starts go to setError.
     */
    private void startAACPlayer(final String url) {
        try {
            General.Log.v(url);
        } catch (Exception e) {
        }
		/*
		 * VITAL: Remove any prior tasks
		 */
        initializePlayURLTask();
        try {
            mAACPlayer = new MultiPlayer(mAACPlayerCallback, 1500, 700);
            mAACPlayer.playAsync(url);
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Plays a stream that is not a podcast audio stream or a local file
     *
     * @param url The URL to the stream
     */
    private void startExoPlayer(final String url) {
        try {
            General.Log.v(url);
        } catch (Exception e) {
        }

        final AudioPlayerService service = this;
        // startAudioPlayer runs on PlayAudioURLTask's background thread, so the player is created
        // and prepared on the main looper instead; the Runnable first clears any pending play
        // request.
        Handler handler = new Handler(getBaseContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                /*
                 * VITAL: Remove any prior tasks
                 */
                initializePlayURLTask();

                // 1. Create a default TrackSelector
                TrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
                TrackSelector trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);

                // 2. Create the player with a default LoadControl
                mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(getBaseContext(), trackSelector, new DefaultLoadControl());

                // The service receives state, text, audio and metadata callbacks; onAudioEnabled
                // reports STARTED and onAudioDisabled releases the player.
                mSimpleExoPlayer.addListener(service);

                mSimpleExoPlayer.setTextOutput(service);
                mSimpleExoPlayer.setAudioDebugListener(service);
                mSimpleExoPlayer.setMetadataOutput(service);

                // Set before prepare so playback begins as soon as enough data is buffered.
                mSimpleExoPlayer.setPlayWhenReady(true);


                // Produces DataSource instances through which media data is loaded.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(service,
                        Util.getUserAgent(service, getResources().getString(R.string.app_name)), new DefaultBandwidthMeter());

                // This is the MediaSource representing the media to be played.
                MediaSource audioSource;
                // HLS is chosen when the value Network.parseURLCommand returns ends with "m3u8" in
                // any letter case; every other URL uses the progressive extractor source.
                String type = Network.parseURLCommand(url);
                if (type.toLowerCase().endsWith("m3u8")) {
                    audioSource = new HlsMediaSource(Uri.parse(url), dataSourceFactory, null, null);
                } else {
                    audioSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, new DefaultExtractorsFactory(), null, null);
                }

                // Set the player state
                mSimpleExoPlayer.prepare(audioSource);
            }
        });

        return;
    }

    /**
     * Plays a stream through the Triton player
     *
     * @param url The URL to the stream
     */
    private void startTritonPlayer(final String url) {
        try {
            General.Log.v(url);
        } catch (Exception e) {
        }

        final AudioPlayerService service = this;
        Handler handler = new Handler(getBaseContext().getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                //Prepare Triton SDK metadata bundle
                Bundle settings = new Bundle();
                // Settings for the Triton player: fixed broadcaster text, the station title or
                // "UNKNOWN", the mount from the start intent, a single "mobile:android" tag, and
                // location targeting turned off.
                settings.putString("station_broadcaster", "Example Broadcaster");
                settings.putString("station_name",
                        !TextUtils.isEmpty(audioPlayerTitle) ? audioPlayerTitle : "UNKNOWN");
                settings.putString("station_mount", audioPlayerTritonMount);
                String[] tTags = {"mobile:android"};
                settings.putStringArray("ttags", tTags);
                settings.putBoolean("targeting_location_tracking_enabled", false);

                mTritonPlayer = new TritonPlayer(service, settings);

                // Cue points
                mTritonPlayer.setOnCuePointReceivedListener(new com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener() {
                    // Cue points and info events are only logged.
                    public void onCuePointReceived(com.tritondigital.player.MediaPlayer mp,
                            Bundle cuepoint) {

                        try {
                            General.Log.v();
                        } catch (Exception e) {
                        }
                    }
                });

                mTritonPlayer.setOnInfoListener(new com.tritondigital.player.MediaPlayer.OnInfoListener() {
                    public void onInfo(com.tritondigital.player.MediaPlayer mp, int what, int extra) {

                        try {
                            General.Log.v();
                        } catch (Exception e) {
                        }
                    }
                });

                mTritonPlayer.setOnStateChangedListener(new com.tritondigital.player.MediaPlayer.OnStateChangedListener() {
                    public void onStateChanged(com.tritondigital.player.MediaPlayer mp, int state) {

                        try {
                            General.Log.v();
                        } catch (Exception e) {
                        }

                        // State 203 reports STARTED and starts Nielsen tracking. State 205 ends
                        // tracking and releases the player, clearing the field so isPlayerStarted
                        // can return false. State 202 stops the engines with the current stopping
                        // flag and ends tracking. No state requests a retry.
                        if (state == 203) {
                            setPlayerStarted(false);
                            startPlayingNielsenSdk();
                        } else if (state == 205) {
                            stopPlayingNielsenSdk();
                            if (mTritonPlayer != null) {
                                try {
                                    mTritonPlayer.release();
                                } catch (Exception e) {
                                } finally {
                                    mTritonPlayer = null;
                                }
                            }
                        } else if (state == 202) {
                            stopAudioPlayers(audioPlayerStopping);
                            stopPlayingNielsenSdk();
                        }
                    }
                });

                /*
                 * Start the play
                 */
                mTritonPlayer.play();

            }
        });

        return;
    }

    /**
     * Called from each engine's started event. Runs only when ratings are enabled, a band code is
     * known and LocalModel supplies an SDK; a JSONException while building parameters ends the
     * call silently.
     */
    private void startPlayingNielsenSdk() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        /*
         * Don't start Nielsen tracking if we don't have the band code or
         * Nielsen ratings aren't enabled
         */
        if (LocalModel.nielsenRatingsEnabled()) {
			
			/*
			 * However, do we have a band code?  If not, then don't proceed.
			 */
            if (audioPlayerBandCode != null && !audioPlayerBandCode.isEmpty()) {
                AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();
                try {
                    if (nielsenAppSdk != null) {
                        /*
                        * Play with only the Nielsen Channel Name
                        */
                        JSONObject nielsenAppSdkParams;
                        nielsenAppSdkParams = new JSONObject();
                        // play receives only the channel name, which is the station title.
                        nielsenAppSdkParams.put("channelName", audioPlayerTitle);
                        nielsenAppSdk.play(nielsenAppSdkParams);
					
					/*
					 * Load metadata with only radio station information.
					 */
                        JSONObject metaData;
                        metaData = new JSONObject();
                        metaData.put("type", "radio");
                        metaData.put("assetid", audioPlayerBandCode);
                        // "3" only when the frequency band is exactly "IR"; any other value,
                        // including null, sends "1".
                        metaData.put("stationType", "IR".equals(audioPlayerFrequencyBand) ? "3" : "1");
                        metaData.put("dataSrc", "cms");
                        metaData.put("provider", audioPlayerOwner);
                        // After loadMetadata a playhead chain starts, reporting every two seconds
                        // while an AAC, ExoPlayer or Triton engine remains.
                        nielsenAppSdk.loadMetadata(metaData);

					/*
					 * Periodically tell Nielsen SDK that we're playing.
					 */
						
					new MonitorNielsenPlayheadManager();
				}
                } catch (JSONException e) {
                }
		}
        }
    }

    /**
     * Uses the same guards as startPlayingNielsenSdk, so stop is sent only when a start could have
     * been sent.
     */
    private void stopPlayingNielsenSdk() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        /*
         * Stop playing with Nielsen SDK
         */
        if (LocalModel.nielsenRatingsEnabled()) {
			/*
			 * However, do we have a band code?  If not, then don't proceed.
			 */
            if (audioPlayerBandCode != null && !audioPlayerBandCode.isEmpty()) {
                AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();
                if (nielsenAppSdk != null) {
                    nielsenAppSdk.stop();
                }
            }
        }
    }

    /**
     * With stopping true, pending retries are cancelled and STOPPED is reported with the metadata
     * cleared; with false, as when an engine is replaced or fails before a retry, retries stay
     * queued and the mode is left as it is. Pending play requests are dropped and all four engines
     * are stopped in both cases.
     */
    private void stopAudioPlayers(boolean stopping) {

        try {
            General.Log.v(String.format("%b", stopping));
        } catch (Exception e) {
        }

        /*
         * Just stop the audio players
         */

        this.audioPlayerStopping = stopping;

        /*
         * Remove any prior retry tasks if we are in the process of stopping
         */

        if (stopping) {

            // Cancelling retries also resets currentRetryCount to zero.
            initializeRetryURLTask();

        }

		/*
		 * VITAL: Remove any scheduled tasks
		 */
        initializePlayURLTask();

		/*
         * This is the stock Android audio player
		 */
        stopMediaPlayer();

        stopAACPlayer();

        // ExoPlayer and Triton are only stopped here; their fields stay set until onAudioDisabled
        // or the Triton state callback releases them, so isPlayerStarted can still return true
        // right after this call.
        stopExoPlayer();

        stopTritonPlayer();

		/*
		 * Show that we are stopped if we are stopping
		 */

        if (this.audioPlayerStopping) {

            setPlayerStopped();
        }
    }

    private void stopMediaPlayer() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mMediaPlayer != null) {

            // stop and reset can throw when the player is in a state that does not allow them; the
            // finally block still releases the player and clears the field.
            try {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            } catch (Exception e) {

            } finally {

                try { mMediaPlayer.release(); } catch (Exception e) { }
                mMediaPlayer = null;
            }
        }
    }

    private void stopAACPlayer() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mAACPlayer != null) {

            // The field is cleared even when stop throws.
            try {
                mAACPlayer.stop();
            } catch (Exception e) {

            } finally {

                mAACPlayer = null;
            }
        }
    }

    private void stopExoPlayer() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mSimpleExoPlayer != null) {

            mSimpleExoPlayer.stop();

        }
    }

    private void stopTritonPlayer() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mTritonPlayer != null) {

            mTritonPlayer.stop();

        }
    }

    /**
     * True while any engine field is set, which includes a preparing or paused MediaPlayer and
     * stopped ExoPlayer or Triton instances not yet released.
     */
    private boolean isPlayerStarted() {
        boolean isStarted = false;
        try {
            General.Log.v(String.format("%b", (mMediaPlayer != null || mAACPlayer != null ||
                    mSimpleExoPlayer != null || mTritonPlayer != null)));
        } catch (Exception e) {
        }

        if (mMediaPlayer != null || mAACPlayer != null || mSimpleExoPlayer != null || mTritonPlayer != null) {

            isStarted = true;
        }
        return isStarted;
    }

    /**
     * resumed true reports ALREADY_STARTED for a repeated start intent; false reports STARTED and
     * resets currentRetryCount, so a later failure again gets all three retries. Both rebroadcast
     * the current metadata without forcing a notification.
     */
    private void setPlayerStarted(boolean resumed) {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Show that we are playing
		 */

        if (resumed) {

            setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED");
        } else {

            setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED");
            currentRetryCount = 0;
        }

        /*
         * We need to set the metadata
         */
        broadcastMetadata(false);

        return;
    }

    private void setPlayerPaused() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Show that we are paused
		 */

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED");

        return;
    }

    private void setPlayerResumed() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Show that we are resumed
		 */

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED");

        return;
    }

    /**
     * Reports STOP_REQUEST without stopping any engine; setError pairs it with
     * stopAudioPlayers(true).
     */
    private void setPlayerStopRequest() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
		 * Show that we have received the stop request.
		 */

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST");

        return;
    }

    /**
     * Broadcasts empty metadata before STOPPED so receivers clear the track text; the empty text
     * leaves the notification as it is.
     */
    private void setPlayerStopped() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Clear the metadata
		 */
        initializeMetadata(new String(), new String());
		/*
         * Show that we are stopped
		 */
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        return;
    }

    /**
     * Same as setPlayerStopped but reports DONE, used when a source completes, a pausable source's
     * connection fails, or the server sends text instead of audio.
     */
    private void setPlayerEnded() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Clear the metadata
		 */
        initializeMetadata(new String(), new String());
		/*
         * Show that we are done
		 */
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE");

        return;
    }

    /**
     * Initialize retryHandler and retryTask
     */
    private void initializeRetryURLTask() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Cleanup our handler and task
		 */
        try {
            if (retryHandler != null) {

                retryHandler.removeCallbacksAndMessages(null);

                if (retryTask != null) {

                    // cancel(true) interrupts RetryTask during its sleep, and onCancelled then
                    // runs instead of onPostExecute, so neither a replay nor an error broadcast
                    // follows.
                    boolean cancelled = retryTask.cancel(true);
                    try {
                        General.Log.d(String.format("Retry Cancelled: %b", cancelled));
                    } catch (Exception e) {
                    }
                }
            }

            currentRetryCount = 0;

        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }

        }

        return;
    }

    /**
     * Initialize playHandler and playAudioURLTask
     */
    private void initializePlayURLTask() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

		/*
         * Cleanup our handler and task
		 */

        try {
            if (playHandler != null) {

                playHandler.removeCallbacksAndMessages(null);

                if (playAudioURLTask != null) {

                    // cancel(true) interrupts the task thread; the task tests isCancelled before
                    // most steps that start playback or queue another request.
                    boolean cancelled = playAudioURLTask.cancel(true);
                    try {
                        General.Log.d(String.format("Play Cancelled: %b", cancelled));
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }

        }

        return;
    }

    /**
     * Sets the player mode
     *
     * @param mode The mode to set
     */
    private void setPlayerMode(final String mode) {

        try {
            General.Log.v(
                    String.format("Action: %s Mode: %s Package: %s",
                            "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
                            mode, audioPlayerPackage));
        } catch (Exception e) {
        }

        // The default equals the action name, which is not a mode, so the first call on a fresh
        // install always broadcasts. Repeating the stored mode sends nothing, so STARTED twice in
        // a row broadcasts once.
        String oldMode = LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
                "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");
        if (!oldMode.equals(mode)) {
            /*
             * Only broadcast if we have a change in mode
		     */
            LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", mode);

            // The mode travels as the name of an extra with an empty value, so receivers test
            // which mode key is present rather than reading a value.
            sendBroadcast(new Intent()
                    .setAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")
                    .putExtra(mode, new String())
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
        }
        return;
    }

    /**
     * Sets the metadata key and the initial metadata
     */
    private void initializeMetadata(String metadata, String image) {

        try {
            General.Log.v(String.format("[%s]", metadata));
        } catch (Exception e) {
        }
        /*
         * Prepare the metadata key for decoding.
		 */

        metadataKey = this.getBaseContext().getResources().getString(R.string.radioStreamMetaDataKey);
        setArtistSongMetadata(metadata, image, true, false);
        return;
    }

    /**
     * Forces the broadcast of the metadata
     */
    private void broadcastMetadata(boolean forceNotifications) {

        try {
            General.Log.v(String.format("Force Notifications: %b", forceNotifications));
        } catch (Exception e) {
        }

        setArtistSongMetadata(
                currentMetadata, currentImage, true, forceNotifications);

        return;
    }

    /**
     * Reverses metadata that is not in proper order
     *
     * @param metadata
     * @return
     */
    private String reverseMetadata(String metadata) {
        // Only text with exactly one " - " separator is swapped; "X - Y - Z" or text without the
        // separator comes back unchanged.
        try {
            General.Log.v(String.format("[%s]", metadata));
        } catch (Exception e) {
        }
        String reversedMetadata = metadata;
        String[] songArtist = metadata.split(" - ");
        if (songArtist.length == 2) {
            reversedMetadata = songArtist[1] + " - " + songArtist[0];
        }
        return reversedMetadata;
    }

    /**
     * Sets the artist song metadata
     *
     * @param metadata
     * @param image
     * @param showActions
     * @param forceNotifications
     */
    private void setArtistSongMetadata(String metadata, String image, boolean showActions, boolean forceNotifications) {

        try {
            General.Log.v(String.format("[%s] Force Notifications: %b", metadata, forceNotifications));
        } catch (Exception e) {
        }

        /*
		 * The broadcast is the way we egress the metadata.  The notification
		 * information is to be displayed in the status bar.
		 */

        if (metadata == null) {

            metadata = new String();
        }

        if (image == null) {

            image = new String();
        }

        try {
            // The ARTIST_SONG broadcast goes out on every call, changed or not; only the
            // notification rebuild is conditional.
            sendBroadcast(new Intent()
                    .setAction(ACTION_ARTIST_SONG)
                    .putExtra(ARTIST_SONG, metadata)
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            /*
			 * Update the notification on changes, empty metadata or when forced
			 */
            if (currentMetadata != metadata || metadata.length() == 0 || forceNotifications) {
                // The test compares references: a new String with the same text still triggers a
                // rebuild, while passing currentMetadata itself does not unless it is empty or
                // forced. Empty text schedules a rebuild that changes nothing.
                showNotificationAsync(metadata, image, showActions, forceNotifications);
            }
        } finally {
            /*
             * Keep our current metadata and image url
		     */
            currentMetadata = metadata;

            // The finally block stores the values even if the broadcast throws, so the next
            // comparison uses this text.
            currentImage = image;
        }
        return;
    }

    /**
     * Asynchronous show Notification wrapper that gets and displays the image
     *
     * @param currentMetaData
     * @param currentImage
     * @param showActions
     * @param forceNotifications
     */
    private void showNotificationAsync(final String currentMetaData, final String currentImage, final boolean showActions, final boolean forceNotifications) {
        // Each call runs on a new thread because showNotification may download the icon over the
        // network; the threads are not ordered, so the last one to finish decides what is shown.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    showNotification(currentMetaData, currentImage, showActions, forceNotifications);
                } catch (Exception e) {
                }
                return;
            }
        });
        thread.start();
        return;
    }

    /**
     * Show the notification in the status bar
     *
     * @param currentMetaData
     * @param currentImage
     * @param showActions
     * @param forceNotifications
     */
    private void showNotification(String currentMetaData, String currentImage, boolean showActions, boolean forceNotifications) {

        try {
            General.Log.v(String.format("[%s] Force: %b", currentMetaData, forceNotifications));
        } catch (Exception e) {
        }

        try {
            if (currentMetaData == null) {
                currentMetaData = new String();
            }
            // Empty metadata leaves the current notification untouched; the finally block still
            // stores the empty text.
            if (currentMetaData.length() > 0) {
                if (currentImage == null) {
                    currentImage = new String();
                }

                NotificationManager mNM =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Every rebuild cancels all notifications and draws a new random id, also used as
                // the request code of each PendingIntent; startForeground with that id keeps the
                // service in the foreground under the new notification.
                mNM.cancelAll();
                Random rand = new Random();
                int mID = rand.nextInt();
                // A tap brings the client activity named by audioPlayerPackage and
                // audioPlayerActivity to the front, reusing an existing instance.
                Intent notificationIntent =
                        new Intent().setClassName(audioPlayerPackage, audioPlayerActivity).setAction(Intent.ACTION_VIEW)
                                .setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                                Intent.FLAG_FROM_BACKGROUND
                                );
                Bitmap audioPlayerLargeIcon = null;
                int desiredWidth =
                        (int) getResources().getDimension(
                                android.R.dimen.notification_large_icon_width);
                int desiredHeight =
                        (int) getResources().getDimension(
                                android.R.dimen.notification_large_icon_height);
                // The image URL is fetched on this worker thread and scaled to the platform's
                // large icon size; an IOException is logged and the bundled large icon is used
                // instead.
                if (currentImage.length() > 0) {
                    try {
                        URL url = new URL(currentImage);
                        audioPlayerLargeIcon =
                                ImageDownloader.decodeSampledBitmapFromStream(
                                        url,
                                        desiredWidth,
                                        desiredHeight);
                        /*
                         * Scale to the exact desired height and width
                         */
                        if (audioPlayerLargeIcon != null) {
                            audioPlayerLargeIcon = Bitmap.createScaledBitmap(audioPlayerLargeIcon,
                                    desiredWidth,
                                    desiredHeight, false);
                        }
                    } catch (IOException e) {
                        try {
                            General.Log.e(e.getMessage());
                        } catch (Exception e2) {
                        }
                    }
                }

                //Building the notification
                NotificationCompat.Builder notificationCompatBuilder =
                        new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon((audioPlayerLargeIcon != null) ?
                                        audioPlayerLargeIcon
                                        :
                                        ImageDownloader.decodeSampledBitmapFromResource(
                                                this.getResources(),
                                                R.drawable.notification_icon_large,
                                                desiredWidth,
                                                desiredHeight)
                        )
                        .setContentTitle(audioPlayerTitle)
                        .setTicker(
                                showActions ? currentMetaData.equals(audioPlayerAppName) ? audioPlayerTitle :
                                        String.format("%s\r\n%s", audioPlayerTitle, currentMetaData) : currentMetaData
                        )
                        .setUsesChronometer(false)
                        .setAutoCancel(true);


                /*
                * Display the song and artist if possible
                */
                try {
                    // "Hello - Band" shows as "Song: Hello" and "Artist: Band" on two lines;
                    // "Hello - " splits into one piece, the index throws, and the catch shows the
                    // raw text. The ticker above is the title alone when the text equals the app
                    // name, title and text otherwise, and the bare text without actions.
                    notificationCompatBuilder.setContentText(currentMetaData.contains(" - ") ?
                            String.format("Song: %s\r\nArtist: %s", currentMetaData.split(" - ")[0], currentMetaData.split(" - ")[1]) : currentMetaData);
                } catch (Exception e) {
                    notificationCompatBuilder.setContentText(currentMetaData);
                }

                PendingIntent pendingNotificationIntent =
                        PendingIntent.getActivity(getBaseContext(), mID, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notificationCompatBuilder.setContentIntent(pendingNotificationIntent);

                // Buttons and expanded text appear only on Jelly Bean or later and only when
                // showActions is true, so retry status notifications carry no buttons.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && showActions) {

                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(currentMetaData);
                    notificationCompatBuilder.setStyle(bigTextStyle);

                    Intent audioControlIntent;
                    PendingIntent audioControlPendingIntent;
					/*
					 * Action button to stop audio
					 */
                    if (!audioPlayerCanPause) {
                        // Stop is offered to sources that cannot pause; the same intent is the
                        // delete intent, so swiping the notification away also sends
                        // AUDIO_PLAYER_STOP to the service.
                        audioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class)
                                .setAction(AUDIO_PLAYER_STOP)
                                .putExtra("id", mID)
                                .putExtra(AUDIO_PLAYER_STOP, new String());
                        audioControlPendingIntent = PendingIntent.getService(this, mID, audioControlIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        notificationCompatBuilder.addAction(
                                R.drawable.ic_media_stop, "Stop", audioControlPendingIntent
                        );

                        /*
                         * Handle swipe of notification to stop the player
                         */
                        notificationCompatBuilder.setDeleteIntent(audioControlPendingIntent);

                    }

                    // Pause needs a playing, pausable MediaPlayer, while Resume appears for any
                    // MediaPlayer not playing. Streams on other engines get only Stop, and only
                    // when they cannot pause.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying() && audioPlayerCanPause) {

                        audioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class)
                                .setAction(AUDIO_PLAYER_PAUSE)
                                .putExtra("id", mID)
                                .putExtra(AUDIO_PLAYER_PAUSE, new String());

                        audioControlPendingIntent = PendingIntent.getService(this, mID, audioControlIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        notificationCompatBuilder.addAction(
                                R.drawable.ic_media_pause, "Pause", audioControlPendingIntent
                        );

                    }

                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {

                        audioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class)
                                .setAction(AUDIO_PLAYER_RESUME)
                                .putExtra("id", mID)
                                .putExtra(AUDIO_PLAYER_RESUME, new String());

                        audioControlPendingIntent = PendingIntent.getService(this, mID, audioControlIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        notificationCompatBuilder.addAction(
                                R.drawable.ic_media_play, "Resume", audioControlPendingIntent
                        );

                    }
                }

                /*
                 * Turn our builder into a notification object
                 */
                Notification notification = notificationCompatBuilder.build();

                startForeground(mID, notification);

                // The lock-screen controls get the same title and text and the downloaded icon;
                // the bundled fallback icon is not passed.
                showRemoteNotification(audioPlayerTitle, currentMetaData, audioPlayerLargeIcon);
            }
        } catch (Exception e) {
            try {
                General.Log.e(e.getMessage());
            } catch (Exception e2) {
            }

        } finally {
            // The finally block stores the shown text and image even when building fails, so later
            // comparisons see them.
            currentMetadata = currentMetaData;

            this.currentImage = currentImage;
        }

        return;
    }

    /**
     * Removes the media playback controls from the notification area
     */
    private void clearRemoteNotification() {
        // Null text gives an empty album and the STOPPED state, unless a MediaPlayer still exists.
        showRemoteNotification(null, null, null);
    }

    /**
     * Displays the media playback controls in the notification area if we can
     *
     * @param titleText
     * @param subText
     * @param bitmap
     */
    private void showRemoteNotification(String titleText, String subText, Bitmap bitmap) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if (mRemoteControlClient != null) {

				/*
				 * Edit the remote control metadata
				 */

                RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(true);
                // editMetadata(true) starts from empty metadata, so fields not put here are
                // cleared; the station title is stored as the album.
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, titleText);
                // Song and artist are filled only from text split by " | ", as in "Song | Artist";
                // the " - " form used elsewhere leaves both empty.
                if (subText != null && subText.contains(" | ")) {
                    String songName = subText.split(" \\| ")[0];
                    String artistName = subText.split(" \\| ")[1];
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songName);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName);
                }
                editor.apply();

                //Set media controls
                if (mMediaPlayer != null) {
                    // With a MediaPlayer the state follows isPlaying; for other engines any
                    // non-null text counts as playing.
                    mRemoteControlClient
                            .setPlaybackState((mMediaPlayer.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED));
                } else {
                    mRemoteControlClient
                            .setPlaybackState((subText != null) ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        } catch (Exception e) {

        }

        return;
    }

    /**
     * Sets the latest error
     *
     * @param message The latest error message
     */
    private void setError(String message) {

        try {
            General.Log.w(message);
        } catch (Exception e) {
        }

        try {
            /*
             * Allows us to reset the metadata and stop retries if they are still
			 * in progress.
			 */
            setPlayerStopRequest();
            // Reports STOP_REQUEST, then stopAudioPlayers(true) cancels retries and play tasks,
            // clears the metadata and reports STOPPED; the finally block sends ACTION_ERROR even
            // if stopping throws, with an empty message for null.
            stopAudioPlayers(true);
        } finally {
            sendBroadcast(new Intent().setAction(ACTION_ERROR)
                    .putExtra(ERROR_MESSAGE, (message == null) ? new String() : message)
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
        }

    }

    private boolean isAudioPlayingCheckpointed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return this.audioPlayingCheckpointed;
    }

    private void setAudioPlayingCheckpoint(boolean audioPlayingCheckpointed) {
        try {
            General.Log.v(String.valueOf(audioPlayingCheckpointed));
        } catch (Exception e) {
        }
        this.audioPlayingCheckpointed = audioPlayingCheckpointed;
    }

    /*
     * Audio playing checkpoint manager
     */

    private class AudioPlayingCheckpointManager {

        /**
         * Each manager owns its Timer, whose thread ends when the task cancels it.
         */
        private Timer timer;

        /**
         * Started when the AAC player reports playback: clears the flag and checks it once after
         * 30 seconds.
         */
        public AudioPlayingCheckpointManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            setAudioPlayingCheckpoint(false);
            this.timer = new Timer();
            this.timer.schedule(new AudioPlayerCheckpointTask(), 1000 * 30);
        }

        class AudioPlayerCheckpointTask extends TimerTask {
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                // Cancelling first ends this Timer's thread; a new manager with a new Timer
                // continues the chain.
                timer.cancel();
                // A set flag re-arms the check. A clear flag while an engine still exists counts
                // as a stall: unless a deliberate stop is under way or a retry has already been
                // spent, the engines are stopped and a retry starts. When no engine remains, the
                // chain ends.
                if (isPlayerStarted()) {
                    if (isAudioPlayingCheckpointed()) {
                        new AudioPlayingCheckpointManager();
                    } else {
                        if (!audioPlayerStopping && currentRetryCount == 0) {
                            stopAudioPlayers(audioPlayerStopping);
                            retry(new String());
                        }
                    }
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onTimelineChanged(com.google.android.exoplayer2.Timeline, java.lang.Object)
     * We override these events so it can be handled right here.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray, com.google.android.exoplayer2.trackselection.TrackSelectionArray)
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onLoadingChanged(boolean)
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onPlayerStateChanged(boolean, int)
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onPlayerError(com.google.android.exoplayer2.ExoPlaybackException)
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        try {
            General.Log.v();
        } catch (Exception e2) {
        }
        // Stops the engines without reporting STOPPED unless a deliberate stop is under way, ends
        // Nielsen tracking and retries with the error message; mSimpleExoPlayer is cleared only in
        // onAudioDisabled.
        stopAudioPlayers(audioPlayerStopping);
        stopPlayingNielsenSdk();
        retry(e.getMessage());
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onPositionDiscontinuity()
     */
    @Override
    public void onPositionDiscontinuity() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.Player.EventListener#onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters)
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.text.TextRenderer.Output#onCues(java.util.List)
     */
    @Override
    public void onCues(List<Cue> cues) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.audio.AudioRendererEventListener#onAudioEnabled(com.google.android.exoplayer2.decoder.DecoderCounters)
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Enabling ExoPlayer's audio renderer is taken as the start of playback: STARTED and
        // Nielsen tracking.
        setPlayerStarted(false);
        startPlayingNielsenSdk();
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.audio.AudioRendererEventListener#onAudioSessionId(int)
     */
    @Override
    public void onAudioSessionId(int audioSessionId) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.audio.AudioRendererEventListener#onAudioDecoderInitialized(java.lang.String, long, long)
     */
    @Override
    public void onAudioDecoderInitialized(String decoderName,
            long initializedTimestampMs,
            long initializationDurationMs) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.audio.AudioRendererEventListener#onAudioInputFormatChanged(com.google.android.exoplayer2.Format)
     */
    @Override
    public void onAudioInputFormatChanged(Format format) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.audio.AudioRendererEventListener#onAudioTrackUnderrun(int, long, long)
     */
    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.audio.AudioRendererEventListener#onAudioDisabled(com.google.android.exoplayer2.decoder.DecoderCounters)
     */
    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Ends tracking and releases the player, clearing the field so isPlayerStarted and the
        // Nielsen and ICY timer chains see it gone.
        stopPlayingNielsenSdk();
        if (mSimpleExoPlayer != null) {
            try {
                mSimpleExoPlayer.release();
            } catch (Exception e) {
            } finally {
                mSimpleExoPlayer = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.exoplayer2.metadata.MetadataRenderer.Output#onMetadata(com.google.android.exoplayer2.metadata.Metadata)
     */
    @Override
    public void onMetadata(Metadata metadata) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
    }

    /**
     * Logs string metadata
     */
    public void onMetadata(String key, String value) {

        // Receives ICY titles from getIcyStreamMetadata and only logs them; they are not broadcast
        // or shown.
        try {
            General.Log.v(String.format("Key: [%s] Value: [%s]", key, value));
        } catch (Exception e) {
        }
    }

    /**
     * We automatically retry playing a few times on failure
     *
     * @param reason
     */
    public void retry(final String reason) {

        try {
            General.Log.w(reason);
        } catch (Exception e) {
        }

        final AudioPlayerService service = this;

        // The double post lands on the main thread, where AsyncTask must be executed; going
        // through retryHandler lets initializeRetryURLTask drop a retry that has not started yet.
        Handler handler = new Handler(this.getBaseContext().getMainLooper());

        handler.post(new Runnable() {
            public void run() {
				/*
				 * Kick off the retry task
				 */

                retryHandler = (retryHandler == null) ? new Handler(service.getBaseContext().getMainLooper()) : retryHandler;
                retryHandler.post(new Runnable() {
                    public void run() {

                        retryTask = new RetryTask().execute(reason);

                    }
                });
            }
        });

        return;
    }

    /**
     * Waits and then decides whether the audio URL should be played again
     */

    public class RetryTask extends AsyncTask<String, String, Boolean> {

        /**
         * Starts as the reason passed to retry; becomes "Retry failed" or "Retry cancelled", and
         * goes to setError when the task ends without a replay.
         */
        protected String errorMessage;

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                General.Log.w(params[0]);
            } catch (Exception e) {
            }

            // The post-increment below tests the old count: 0, 1 and 2 allow attempts 1 to 3, and
            // a count of 3 resets to zero and reports "Retry failed". A call arriving while
            // stopping or with no URL still spends an attempt and ends with the original reason.
            errorMessage = params[0];

			/*
			 * Retry up to RETRY_COUNT times, waiting longer on each attempt
			 */
            if (currentRetryCount++ < RETRY_COUNT && !isCancelled()) {
				/*
				 * We need to bail if we are stopping or the URL is null
				 */
                if (!audioPlayerStopping && audioPlayerURL != null) {
                    try {
                        General.Log.w(String.format("(Retry: %d Of: %d)",
                                currentRetryCount, RETRY_COUNT));
                    } catch (Exception e) {
                    }
                    try {
                        // The progress update runs on the main thread and shows status such as
                        // "Retrying 1 Of 3" before the sleep starts.
                        publishProgress(String.valueOf(currentRetryCount),
                                String.valueOf(RETRY_COUNT));

						/*
						 * Pause for retry delay
						 */
                        Thread.sleep(currentRetryCount * RETRY_DELAY_FACTOR);
                        // After the wait, a replay follows only if nothing stopped playback,
                        // cleared the URL or reset the count meanwhile; a count back at zero means
                        // a player started or retries were cancelled.
                        if (!isCancelled()) {
                            return !audioPlayerStopping && audioPlayerURL != null
                                    && currentRetryCount > 0;
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // Exhausted: the count resets so a later failure starts a fresh set of retries,
                // and onPostExecute reports "Retry failed" through setError.
                currentRetryCount = 0;
                errorMessage = "Retry failed";
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The RETRYING mode is broadcast when the mode changes to it, and the status text is
            // shown without notification actions.
            String status = String.format("Retrying %s Of %s", progress[0], progress[1]);

            try {
                General.Log.w(status);
            } catch (Exception e) {
            }

            try {

				/*
				 * Update our user interface to show what we are doing
				 */

                setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING");

                setArtistSongMetadata(status, new String(), false, false);

            } catch (Exception e) {
                try {
                    General.Log.e(e.getMessage());
                } catch (Exception e2) {
                }
            }
        }

        @Override
        protected void onCancelled(Boolean result) {

            try {
                General.Log.v();
            } catch (Exception e) {
            }

            // onCancelled runs instead of onPostExecute after a cancel, so a cancelled retry
            // neither replays nor reports an error.
            currentRetryCount = 0;

            errorMessage = "Retry cancelled";
        }

        @Override
        protected void onPostExecute(Boolean retry) {

            try {
                General.Log.w(String.format("Retry: %b", retry));
            } catch (Exception e) {
            }

            // A replay calls playAudioUrl with the saved fields; audioPlayerURL may by then be a
            // playlist entry, a redirect target or an icy form rather than the URL first
            // requested.
            if (retry) {
                /*
                 * Rebuild with original parameters
                 */
                try {
                    General.Log.d("Retrying...");
                } catch (Exception e) {
                }
                playAudioUrl(audioPlayerURL, audioPlayerBandCode, audioPlayerStationCode, audioPlayerTitle, audioPlayerOwner, audioPlayerFrequencyBand, audioPlayerTritonMount, audioPlayerPackage, audioPlayerActivity, audioPlayerAppName, audioPlayerImage, audioPlayerCanPause);
            } else {
                // An empty reason with no replay, as for a stall or zero-duration retry
                // interrupted by a stop, sends no error.
                if (errorMessage != null && errorMessage.length() > 0) {
                    try {
                        General.Log.w(String.format("Retry failed: %s", errorMessage));
                    } catch (Exception e) {
                    }
                    setError(errorMessage);
                }
            }
        }
    }

    /**
     * AsyncTask to play the audio URL
     */
    public class PlayAudioURLTask extends AsyncTask<String, Void, Void> {

        /**
         * The URL this task works on, after placeholder substitution.
         */
        protected String audioURL = null;

        @Override
        protected Void doInBackground(String... params) {

            try {
                General.Log.v();
            } catch (Exception e) {
            }

            /*
             * Don't do anything while we are in stopping stage
             */
            HttpURLConnection conn = null;
            audioURL = params[0];

            // The first phase plays a downloaded copy if there is one and ends the task; otherwise
            // it opens a connection with 15-second connect and 30-second read timeouts. A failure
            // here, such as a malformed URL, goes straight to setError.
            if (audioURL != null && audioURL.length() > 0 && !isCancelled()) {
                if (!audioPlayerStopping) {
                    try {
						/*
						 * Play the resource if it has been downloaded, otherwise open a connection
						 */
                        if (!playDownloadedAudio(audioURL)) {
                            /*
                             * Do replacements
                             */
                            audioURL = substituteURLParameters(audioURL);
                            URL url = new URL(audioURL);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(30000);
                        }
                    } catch (Exception e) {
                        setError(e.getMessage());
                        return null;
                    }
                }
            }

            if (conn != null && !isCancelled()) {
                if (!audioPlayerStopping) {
                    try {
                        // getResponseCode sends the request and reads the status; it returns -1
                        // when the reply is not valid HTTP.
                        int response = conn.getResponseCode();
                        try {
                            General.Log.v(String.valueOf(response));
                        } catch (Exception e) {
                        }

                        /*
                        *  Check for playlist
                        */
                        if (response == HttpURLConnection.HTTP_OK) {
                            String contentType = conn.getContentType();
                            // These types are read as INI-style pls playlists; the first entry is
                            // fetched by a new task, which on AsyncTask's default serial executor
                            // runs after this one returns. The redirect and error branches later
                            // reuse audioPlayerURLs to move along the list.
                            if (contentType.contains("audio/x-scpls") || contentType.contains("application/pls+xml") || contentType.contains("application/octet-stream")) {
                                /*
                                 * Extract the streams and play the first one
						         */

                                audioPlayerURLs = parsePlaylist(conn, contentType);

                                if (audioPlayerURLs != null && audioPlayerURLs.length > 0) {
                                    if (!isCancelled() && !audioPlayerStopping) {
                                        audioPlayerURL = audioPlayerURLs[0];
                                        /*
                                         * Get the next/actual
                                         */
                                        playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                                    }
                                } else {
                                    // A playlist with no file entries is reported as an error, not
                                    // retried.
                                    setError("playlist is empty");
                                }

                            } else if (contentType.contains(MPEG_AUDIO_URL_TYPE)) {
                                /*
                                 * audio/x-mpegurl
                                 * The playlist has a file per line
						         */

                                audioPlayerURLs = parsePlaylist(conn, contentType);

                                // An m3u playlist body is handled the same way, starting from its
                                // first entry line.
                                if (audioPlayerURLs != null && audioPlayerURLs.length > 0) {
                                    if (!isCancelled() && !audioPlayerStopping) {
                                        /*
                                         * This is the initial playlist, so we want the first entry
                                         */

                                        audioPlayerURL = audioPlayerURLs[0];

                                        playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                                    }
                                } else {
                                    setError("playlist is empty");
                                }

                            } else {

                                // Any other type is taken as audio: the URL is recorded for
                                // retries and the engine is chosen from the content type, with
                                // "mpeg" assumed when the server sends none.
                                if (!isCancelled() && !audioPlayerStopping) {
                                    audioPlayerURL = audioURL;
                                    startAudioPlayer(audioPlayerURL,
                                            (conn.getContentType() != null) ?
                                                    conn.getContentType() : MPEG_AUDIO_TYPE);
                                }
                            }
                        } else

                    /*
                    *  Check for redirect
                    */ if (response == HttpURLConnection.HTTP_MOVED_TEMP
                                || response == HttpURLConnection.HTTP_MOVED_PERM
                                || response == HttpURLConnection.HTTP_SEE_OTHER) {
                            audioPlayerURL = conn.getHeaderField("Location");
                            playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                        } else

                    /*
                    *   Bad news
                    */ if (response == -1) {
                            // -1 is turned into a ProtocolException so the icy fallback below
                            // handles it like a protocol error raised by the connection itself.
                            throw new ProtocolException();
                        } else {

						/*
                         * We need to try the next entry in the list, or fail completely
						 * Find our current entry in playlists
						 */
                            int current;
                            // Any other status moves along the playlist: with entries a, b, c and
                            // a 404 for a, b is queued; a failure on c, or on a URL not in the
                            // list, ends with "The audio is currently unavailable".
                            if (audioPlayerURLs != null) {
                                for (current = 0; current < audioPlayerURLs.length; current++) {
                                    if (audioPlayerURLs[current].equals(audioPlayerURL)) {
                                        current++;
                                        if (current
                                                < audioPlayerURLs.length) {
                                            if (!isCancelled() && !audioPlayerStopping) {
                                                audioPlayerURL = audioPlayerURLs[current];
                                                playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                                            }
                                            return null;
                                        }
                                    }
                                }
                            }

                        /*
                         * We are done
                         */

                            if (!isCancelled() && !audioPlayerStopping) {
                                setError("The audio is currently unavailable");
                            }
                        }

                    } catch (ProtocolException e) {
                        if (!isCancelled() && !audioPlayerStopping) {
						/*
						 * If we are http, replace the protocol with icy and try again
						 */

                            String url = audioURL;

                            if (url.startsWith("http:")) {
                                url = url.replaceFirst("http", "icy");
                            }

                            audioPlayerURL = url;

                            startAudioPlayer(audioPlayerURL, MPEG_AUDIO_URL_TYPE);
                        }
                    } catch (Exception e) {
                        if (!isCancelled() && !audioPlayerStopping) {
                            // Other failures end a pausable source with DONE and retry a stream.
                            if (audioPlayerCanPause) {
                                setPlayerEnded();
                            } else {
                                retry(e.getMessage());
                            }
                        }
                    } finally {
                        // The connection is closed on every outcome of the request phase,
                        // including after a playlist body has been read.
                        conn.disconnect();
                    }
                }
            }
            return null;
        }


    }

    /**
     * Gets the playlist URLs associated with this file
     *
     * @param conn
     * @param contentType
     * @return
     */
    private String[] parsePlaylist(HttpURLConnection conn, String contentType) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        ArrayList<String> playlists = new ArrayList<String>();
        try {
	        /*
			 * pls files follow the INI file format; m3u files have a file per line
			 */
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String url;
            while ((line = br.readLine()) != null) {

                if (contentType.contains("audio/x-scpls")
                        || contentType.contains("application/pls+xml")
                        || contentType.contains("application/octet-stream")) {

                    if (!line.trim().equals("[playlist]") && !line.trim().equals("") && line.split("=", 2).length == 2 && line.split("=", 2)[0].trim().toLowerCase().startsWith("file")) {
                        url = line.split("=", 2)[1].trim();
                        if (!playlists.contains(url)) {
                            try {
                                General.Log.v(String.format("file: %s", url));
                            } catch (Exception e) {
                            }
                            playlists.add(url);
                        }
                    }
                } else if (contentType.contains(MPEG_AUDIO_URL_TYPE)) {
                    // m3u lines are kept unless blank or starting with "#", exactly as written and
                    // without trimming.
                    if (!line.trim().startsWith("#") && !line.trim().equals("")) {
                        url = line;
                        if (!playlists.contains(url)) {
                            try {
                                General.Log.v(String.format("file: %s", url));
                            } catch (Exception e) {
                            }
                            playlists.add(url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A read failure stops playback through setError, yet the entries read before it are
            // still returned.
            setError(e.getMessage());
        }
        return playlists.toArray(new String[playlists.size()]);
    }

    /**
     * Starts the actual audio player
     *
     * @param url
     * @param contentType
     */
    private void startAudioPlayer(String url, String contentType) {
        try {
            General.Log.v(contentType);
        } catch (Exception e) {
        }
        // A text content type, such as an HTML error page, reports DONE and then an error instead
        // of playing.
        if (contentType.startsWith("text")) {
            setPlayerEnded();
            setError("The audio is currently unavailable");
        } else {
            // The running engine is stopped without reporting STOPPED, so switching engines keeps
            // the current mode; the app name and image are then shown as initial metadata.
            if (!audioPlayerStopping) {
                /*
                 * Kill audio player
                 */
                stopAudioPlayers(audioPlayerStopping);
                /*
                 *  Start the correct player
                 *  aacp does not get reported correctly, so also check for aac
				 */
                if (contentType.endsWith("aac") || contentType.endsWith("aacp")
                        || contentType.endsWith("application/vnd.apple.mpegurl")
                        || contentType.endsWith("x-aac") || contentType.endsWith("x-mpegurl")
                        || (contentType.endsWith(MPEG_AUDIO_TYPE) &&
                        !audioPlayerCanPause)) {

                    /*
                     * We play aac streams using Triton Media Player or ExoPlayer
                     */
                    if (!TextUtils.isEmpty(audioPlayerTritonMount)) {
                        // "audio/aacp" or "application/vnd.apple.mpegurl" go to Triton when a
                        // mount is set and to ExoPlayer otherwise, as does "audio/mpeg" for a
                        // non-pausable source; "audio/mpeg" for a pausable source, "audio/ogg", or
                        // a type with parameters such as "audio/mpeg; charset=x" fail these suffix
                        // tests and use MediaPlayer.
                        startTritonPlayer(url);
                    } else {
                        startExoPlayer(url);
                    }
                } else {
                    /*
                     * Pausable MPEG streams and other types go here
					 */
                    startMediaPlayer(url);
                }

                /*
                 * Setup metadata immediately
                 */
                initializeMetadata(
                        (audioPlayerAppName == null) ? new String() : audioPlayerAppName,
                        (audioPlayerImage == null) ? new String() : audioPlayerImage);
            }
        }
    }

    /**
     * Buffering Update Event Manager
     */
    private class MediaPlayerBufferingUpdateManager {

        private Timer timer;

        /**
         * Schedules one progress report a second later; the task re-creates the manager while
         * mMediaPlayer exists, giving a report every second until stopMediaPlayer clears the
         * field.
         */
        public MediaPlayerBufferingUpdateManager() {

            try {
                General.Log.v();
            } catch (Exception e) {
            }

            this.timer = new Timer();
            this.timer.schedule(new MediaPlayerBufferingUpdateTask(), 1000);
        }

        class MediaPlayerBufferingUpdateTask extends TimerTask {
            public void run() {

                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                timer.cancel();

                if (mMediaPlayer != null) {
                    // The buffer value is fixed at 100, since this chain starts only for a fully
                    // buffered stream or a downloaded file.
                    onMediaPlayerBufferingUpdate(mMediaPlayer, 100);
                    new MediaPlayerBufferingUpdateManager();
                }
            }

        }

    }

    /**
     * Replicates on Buffering Update Listener with progress percentages
     *
     * @param mp
     */
    private void onMediaPlayerBufferingUpdate(MediaPlayer mp, int percent) {

        try {

            int milliseconds = mp.getCurrentPosition();
            int duration = mp.getDuration();
            // The played percentage is computed before the clamp: 30000 ms of 120000 gives 25, and
            // 121000 of 120000 gives 100 after truncation while the position sent is clamped to
            // 120000. Any player exception, as for a released player, skips the broadcast.
            int therm = (int) (((float) milliseconds / (float) duration) * 100);
            if (milliseconds > duration) {
                milliseconds = duration;
            }

            try {
                General.Log.v(String.format("progress: %d percent: %d", therm, percent));
            } catch (Exception e) {
            }

            sendBroadcast(new Intent().setAction(ACTION_PROGRESS)
                    .putExtra(PROGRESS_POSITION, String.valueOf(milliseconds))
                    .putExtra(PROGRESS_DURATION, String.valueOf(duration))
                    .putExtra(PROGRESS_PERCENT, String.valueOf(therm))
                    .putExtra(PROGRESS_BUFFER_PERCENT, String.valueOf(percent))
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));

        } catch (Exception e) {

        }

        return;
    }

    /**
     * Polls the ICY stream metadata while ExoPlayer is loading
     */
    private class IcyStreamMetadataManager {

        private Timer timer;

        public IcyStreamMetadataManager() {

            // Polls at once; the later managers created by the task wait ICY_STREAM_METADATA_DELAY
            // between polls.
            this(true);
            // Clearing the title lets the first title of a new stream through even when it equals
            // the previous stream's last title.
            icyStreamMetadataTitle = null;
            try {
                General.Log.v();
            } catch (Exception e) {
            }
        }

        public IcyStreamMetadataManager(boolean start) {

            try {
                General.Log.v();
            } catch (Exception e) {
            }

            this.timer = new Timer();
            this.timer.schedule(new IcyStreamMetadataManagerTask(),
                    start ? 0 : ICY_STREAM_METADATA_DELAY);
        }

        class IcyStreamMetadataManagerTask extends TimerTask {
            public void run() {

                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                timer.cancel();

                // Polling continues only while ExoPlayer exists and isLoading is true; a poll that
                // finds it idle ends the chain.
                if (mSimpleExoPlayer != null && mSimpleExoPlayer.isLoading()) {
                    getIcyStreamMetadata();
                    new IcyStreamMetadataManager(false);
                }
            }

        }

    }

    private void getIcyStreamMetadata() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        try {
            // Each poll opens a new metadata request to audioPlayerURL; a title is forwarded only
            // when non-null, different from the last one, and ExoPlayer is still loading. Every
            // error, including a bad URL, is ignored.
            IcyStreamMetadata streamMetadata = new IcyStreamMetadata(new URL(audioPlayerURL));
            String streamTitle = streamMetadata.getStreamTitle();
            if (streamTitle != null && (icyStreamMetadataTitle == null || !icyStreamMetadataTitle.equals(streamTitle))) {
                if (mSimpleExoPlayer != null && mSimpleExoPlayer.isLoading()) {
                    icyStreamMetadataTitle = streamTitle;
                    onMetadata(ICY_STREAM_METADATA_TITLE, streamTitle);
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * Nielsen Ratings Support
     */

    private class MonitorNielsenPlayheadManager {

        private Timer timer;

        public MonitorNielsenPlayheadManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // A manager created while ratings are disabled schedules nothing, which ends the
            // chain.
            if (LocalModel.nielsenRatingsEnabled()) {
                this.timer = new Timer();
                this.timer.schedule(new MonitorNielsenPlayheadTask(), 1000 * 2);
            }
        }

        class MonitorNielsenPlayheadTask extends TimerTask {
            public void run() {

                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                timer.cancel();

                AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();
                // MediaPlayer is not in this test, so only AAC, ExoPlayer and Triton playback keep
                // the chain running; once those fields are all cleared or the SDK is gone, no new
                // manager is created.
                if (nielsenAppSdk != null && (mAACPlayer != null || mSimpleExoPlayer != null ||
                        mTritonPlayer != null)) {

                    long timestamp = 0;
                    /*
    				 * Give Nielsen the system time
                     */

                    Calendar c = Calendar.getInstance();
                    if (c != null) {
                        // The playhead is the current Unix time in whole seconds, not a position
                        // within the stream.
                        timestamp = c.getTimeInMillis() / 1000;
                    }

                    nielsenAppSdk.setPlayheadPosition(timestamp);
                    new MonitorNielsenPlayheadManager();
                }
            }
        }
    }

}
