/*
 * Plays audio as an Android service driven by start intents. PlayAudioURLTask resolves a URL on a
 * background AsyncTask, trying a downloaded copy, URL parameter substitution, redirects, PLS/M3U
 * playlists and a Shoutcast fallback in turn. The result goes to ExoPlayer, the Triton player or
 * MediaPlayer, depending on the content type and on whether the audio can pause. Player callbacks
 * update shared fields: URL, playlist, metadata text and image, retry count and stopping flag.
 * Those fields drive notifications, RemoteControlClient metadata, Nielsen reporting and broadcasts
 * of mode, progress, metadata and errors. Player errors and live connection failures go through
 * RetryTask; stopAudioPlayers(true) cancels pending play and retry work before marking the player
 * stopped.
 */
package com.miravo.audio.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
 * The service itself is the ExoPlayer event, text, audio-debug and metadata listener, so the
 * ExoPlayer callbacks near the end of the class act directly on this service's fields.
 */
@SuppressWarnings("deprecation")
public class AutomotiveAudioPlayerService extends AutomotiveService implements ExoPlayer.EventListener, TextRenderer.Output, AudioRendererEventListener, MetadataRenderer.Output{
    /**
     * Number of retries per failure before giving up. With RETRY_DELAY_FACTOR the waits grow
     * linearly, 5000 ms, then 10000 ms, then 15000 ms, because RetryTask sleeps currentRetryCount
     * times the factor.
     */
    private static final int RETRY_COUNT = 3;
    private static final int RETRY_DELAY_FACTOR = 5000;
    private static final long ICY_STREAM_METADATA_DELAY=5000;
    private static final String ICY_STREAM_METADATA_TITLE="StreamTitle";
    private static final String AACP_METADATA_TITLE="StreamTitle";
    /**
     * Fallback content type passed to startAudioPlayer when a direct-stream response has no
     * Content-Type. Because the test there is endsWith("mpeg"), it also sends audio that cannot
     * pause to ExoPlayer or Triton rather than MediaPlayer.
     */
    private static final String MPEG_AUDIO_TYPE="mpeg";
    /**
     * Content type for M3U playlists. It is also passed to startAudioPlayer for the Shoutcast
     * fallback, where endsWith("x-mpegurl") routes the stream to ExoPlayer or Triton.
     */
    private static final String MPEG_AUDIO_URL_TYPE="audio/x-mpegurl";
    /**
     * URL scheme that onCreate's handler factory maps to IcyURLStreamHandler. PlayAudioURLTask
     * rewrites http: to it for Shoutcast servers, and startMediaPlayer rewrites it back to http.
     */
    public static final String SHOUTCAST_ICY_PROTOCOL = "icy";
    /**
     * The action and extra keys below form the service's command and broadcast protocol. For most
     * command extras read in onStartCommand only the presence of a non-null string matters. The
     * values of REFRESH, SEEK, SHOW_TOAST and the playback descriptors are used.
     */
    public static final String ACTION_PROGRESS = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS";
    public static final String AUDIO_PLAYER_BACKGROUND="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND";
    public static final String AUDIO_PLAYER_STOP="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STOP";
    public static final String AUDIO_PLAYER_PAUSE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE";
    public static final String AUDIO_PLAYER_RESUME="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME";
    public static final String AUDIO_PLAYER_SEEK="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK";
    public static final String AUDIO_PLAYER_URL="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL";
    public static final String AUDIO_PLAYER_ASSET="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ASSET";
    public static final String AUDIO_PLAYER_FILE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE";
    public static final String AUDIO_PLAYER_PACKAGE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE";
    public static final String AUDIO_PLAYER_ACTIVITY="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY";
    public static final String AUDIO_PLAYER_APP_NAME ="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME";
    public static final String AUDIO_PLAYER_BAND_CODE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE";
    public static final String AUDIO_PLAYER_STATION_CODE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE";
    public static final String AUDIO_PLAYER_FREQUENCY_BAND="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND";
    public static final String AUDIO_PLAYER_TRITON_MOUNT ="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT";
    public static final String AUDIO_PLAYER_TITLE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE";
    public static final String AUDIO_PLAYER_OWNER="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER";
    public static final String AUDIO_PLAYER_IMAGE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE";
    public static final String AUDIO_PLAYER_SHOW_TOAST="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST";
    public static final String AUDIO_PLAYER_PLAYLIST="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST";
    public static final String AUDIO_PLAYER_NO_PAUSE="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE";
    public static final String AUDIO_PLAYER_REFRESH ="com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH";
    public static final String ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG";
    public static final String ACTION_ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG";
    public static final String PROGRESS_POSITION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION";
    public static final String PROGRESS_DURATION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION";
    public static final String PROGRESS_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT";
    public static final String PROGRESS_BUFFER_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT";
    public static final String ACTION_ERROR = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR";
    public static final String ERROR_MESSAGE = "com.miravo.audio.library.service.AudioPlayerService.ERROR_MESSAGE";
    public static final int AUDIO_BUFFER_CAPACITY_OVERRIDE_MS=3500;

    /**
     * Mirrors whether the last start intent carried the BACKGROUND extra; it is rewritten on every
     * onStartCommand.
     */
    private boolean audioPlayerBackground = false;
    /**
     * Checked by PlayAudioURLTask and RetryTask before each step. It is set true by
     * stopAudioPlayers(true), which user stops, setError and onDestroy call, and cleared by
     * playAudioUrl, so a stop makes pending resolution and retries give up.
     */
    private boolean audioPlayerStopping = false;
    /**
     * True for audio started without the NO_PAUSE extra. Such audio starts paused in MediaPlayer
     * and gets Pause/Resume actions; on a connection failure it ends with an error instead of
     * retrying.
     */
    private boolean audioPlayerCanPause = false;
    private String audioPlayerBandCode = null;
    private String audioPlayerStationCode = null;
    private String audioPlayerTitle = null;
    private String audioPlayerOwner = null;
    private String audioPlayerFrequencyBand = null;
    private String audioPlayerPackage = null;
    private String audioPlayerTritonMount = null;
    private String audioPlayerActivity = null;
    private String audioPlayerAppName = null;
    private String audioPlayerImage = null;
    /**
     * URL actually played after playlist selection, redirects and icy rewriting. RetryTask replays
     * this value, not the URL originally requested.
     */
    private String audioPlayerURL = null;
    /**
     * Entries of the last parsed playlist. The default response branch walks it to try the entry
     * after audioPlayerURL; assets and local files clear it.
     */
    private String[] audioPlayerURLs = null;
    /**
     * Last metadata text and image shown. Both setArtistSongMetadata and showNotification, on its
     * worker thread, write them, and pause, resume and refresh reuse them to rebuild the
     * notification.
     */
    private String currentMetadata = null;
    private String currentImage = null;
    /**
     * Loaded from resources by initializeMetadata; only player metadata whose key equals it is
     * processed.
     */
    private String metadataKey = null;
    /**
     * isPlayerStarted treats any non-null player field as a running session. The ExoPlayer and
     * Triton fields are cleared only by their own callbacks after stop, not by the stop helpers.
     */
    private MediaPlayer mMediaPlayer;
    private MultiPlayer mAACPlayer;
    private SimpleExoPlayer mSimpleExoPlayer;
    private TritonPlayer mTritonPlayer;
    private AudioManager mAudioManager=null;
    private RemoteControlClient mRemoteControlClient=null;
    /**
     * Attempts made for the current failure; zero means no retry is in progress.
     * setPlayerStarted(false), cancellation and exhaustion reset it.
     */
    private int currentRetryCount=0;
    /**
     * Main-looper handlers created lazily. initializePlayURLTask and initializeRetryURLTask clear
     * their queues so posted work that has not started can be dropped.
     */
    private Handler playHandler=null;
    private Handler retryHandler=null;
    private boolean audioPlayingCheckpointed=false;
    /**
     * Latest resolution and retry tasks, kept so they can be cancelled with interruption.
     */
    private AsyncTask<?, ?, ?> playAudioURLTask=null;
    private AsyncTask<?, ?, ?> retryTask=null;
    private String icyStreamMetadataTitle = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try{General.Log.v();}catch(Exception e){}

        // Resets the persisted mode to stopped; setPlayerMode broadcasts only if the stored mode
        // differed.
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notifications this app still shows before playback starts.
        notificationManager.cancelAll();

        // URL.setURLStreamHandlerFactory may be called once per JVM and throws an Error on a
        // second call, for example when the service is recreated in the same process. Catching
        // Throwable keeps the first factory in that case.
        try{URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory(){

            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null for other protocols lets URL fall back to its built-in handlers.
                return SHOUTCAST_ICY_PROTOCOL.equals(protocol) ? new IcyURLStreamHandler() : null;
            }

        });}catch(Throwable t){}

        // Android Auto
        try{

            if(mAudioManager==null)
                mAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);

            if(mRemoteControlClient==null){
                // RemoteControlClient needs a media-button broadcast PendingIntent. The client is
                // created and registered once here and unregistered in onDestroy.
                PendingIntent pendingIntent=PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
                mRemoteControlClient=new RemoteControlClient(pendingIntent);

                mAudioManager.registerRemoteControlClient(mRemoteControlClient);

                // Publishes empty metadata and, with no MediaPlayer yet, the stopped state.
                clearRemoteNotification();
            }

        }catch(Exception e){}

    }

    @Override
    public IBinder onBind(Intent intent) {
        try{General.Log.v();}catch(Exception e){}

        // Android Auto
        IBinder iBinder=null;
        // Only a MediaBrowserService bind in car UI mode gets the superclass binder; any other
        // bind receives null.
        if(isCarUIMode())
            if("android.media.browse.MediaBrowserService".equals(intent.getAction())){
                onAndroidAutoStarted();
                iBinder=super.onBind(intent);
            }

        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        try{General.Log.v();}catch(Exception e){}

        // Android Auto
        if(isCarUIMode())
            if("android.media.browse.MediaBrowserService".equals(intent.getAction()))
                onAndroidAutoStopped();

        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{General.Log.v();}catch(Exception e){}

        // A BACKGROUND start only records the mode and does nothing else. The preference is
        // written directly, so no mode broadcast is sent.
        boolean audioPlayerBackground=(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_BACKGROUND)!=null);
        this.audioPlayerBackground=audioPlayerBackground;
        if(audioPlayerBackground){
            LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND");
        }
        else
            if(isPlayerStarted()){
                // While a player exists, the first present extra wins: REFRESH, SEEK, PAUSE,
                // RESUME, then STOP. With none, ALREADY_STARTED is set and metadata rebroadcast. A
                // non-empty REFRESH posts a notification with that text and the IMAGE extra; an
                // empty one rebroadcasts the current metadata. SHOW_TOAST goes through
                // Boolean.valueOf: missing means true, and anything but "true" in any case means
                // false.
                if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_REFRESH)!=null){
                    // issue metadata
                    if(intent.getExtras().getString(AUDIO_PLAYER_REFRESH).length()>0)
                        showNotificationAsync(intent.getExtras().getString(AUDIO_PLAYER_REFRESH),intent.getExtras().getString(AUDIO_PLAYER_IMAGE), true, intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)!=null?Boolean.valueOf(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)):true);
                    else // issue refresh
                    	broadcastMetadata(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)!=null?Boolean.valueOf(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)):true);
                }
                else
                if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_SEEK)!=null)
                    seekMediaPlayer(intent.getExtras().getString(AUDIO_PLAYER_SEEK));
                else
                if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_PAUSE)!=null)
                    pauseMediaPlayer();
                else
                if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_RESUME)!=null)
                    resumeMediaPlayer();
                else
                if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_STOP)!=null){
                    // Collapses system dialogs, including the notification shade from which the
                    // Stop action is sent.
                    getBaseContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    // Only the mode changes here; the players are not stopped in this method.
                    setPlayerStopRequest();
                }
                else
                	setPlayerStarted(true);
            }
            else{
            // With no player, ASSET wins over FILE, and FILE over URL or PLAYLIST. URL wins over
            // PLAYLIST when both exist, and canPause is true unless NO_PAUSE is present. An intent
            // with none of these starts nothing.
            if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_ASSET)!=null)
                playAudioAsset(intent.getExtras().getString(AUDIO_PLAYER_ASSET));
            else
            if(intent!=null && intent.getExtras()!=null && intent.getExtras().getString(AUDIO_PLAYER_FILE)!=null)
                playAudioFile(intent.getExtras().getString(AUDIO_PLAYER_FILE));
            else
            if(intent!=null && intent.getExtras()!=null && (intent.getExtras().getString(AUDIO_PLAYER_URL)!=null || intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST)!=null))
                playAudioUrl(intent.getExtras().getString(AUDIO_PLAYER_URL)!=null?intent.getExtras().getString(AUDIO_PLAYER_URL):intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST), intent.getExtras().getString(AUDIO_PLAYER_BAND_CODE), intent.getExtras().getString(AUDIO_PLAYER_STATION_CODE), intent.getExtras().getString(AUDIO_PLAYER_TITLE), intent.getExtras().getString(AUDIO_PLAYER_OWNER), intent.getExtras().getString(AUDIO_PLAYER_FREQUENCY_BAND), intent.getExtras().getString(AUDIO_PLAYER_TRITON_MOUNT), intent.getExtras().getString(AUDIO_PLAYER_PACKAGE), intent.getExtras().getString(AUDIO_PLAYER_ACTIVITY), intent.getExtras().getString(AUDIO_PLAYER_APP_NAME),intent.getExtras().getString(AUDIO_PLAYER_IMAGE), intent.getExtras().getString(AUDIO_PLAYER_NO_PAUSE)==null);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try{General.Log.v();}catch(Exception e){}

        // stop the current AudioPlayer
        stopAudioPlayers(true);
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Android Auto
        try{
            // Metadata is cleared and the stopped state published before the client is
            // unregistered.
            if(mAudioManager!=null){
                clearRemoteNotification();
                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            }
        }catch(Exception e){}

        super.onDestroy();
    }

    /**
     * Records every playback descriptor in fields so RetryTask can later replay the same call,
     * then starts URL resolution on the main looper. It is called both from onStartCommand and
     * from RetryTask.onPostExecute.
     */
    @Override
    protected void playAudioUrl(final String audioUrl,final String bandCode,final String stationCode,final String audioTitle,final String audioOwner,final String audioFrequencyBand,final String audioTritonMount,final String audioPackage,final String audioActivity,final String audioAppName,final String audioImage,final boolean canPause){
        try{General.Log.d(String.format("URL: %s Package: %s Activity: %s App: %s", audioUrl, audioPackage, audioActivity, audioAppName));}catch(Exception e){}

        audioPlayerBandCode = bandCode;
        audioPlayerStationCode = stationCode;
        // A null or empty title becomes "Now Playing", which notifications, Triton and Nielsen
        // then use.
        audioPlayerTitle = audioTitle!=null && audioTitle.length()>0?audioTitle:"Now Playing";
        audioPlayerOwner = audioOwner;
        audioPlayerFrequencyBand = audioFrequencyBand;
        audioPlayerTritonMount = audioTritonMount;
        audioPlayerPackage = audioPackage;
        audioPlayerActivity = audioActivity;
        audioPlayerAppName = audioAppName;
        audioPlayerImage = audioImage;
        audioPlayerCanPause =canPause;
        // Clears a stop left by an earlier session; otherwise the new PlayAudioURLTask would see
        // the flag and do nothing.
        audioPlayerStopping = false;

        // AsyncTask.execute must run on the main thread. Posting through a kept handler also lets
        // initializePlayURLTask drop a play that has not started yet.
        playHandler=(playHandler==null ? new Handler(getBaseContext().getMainLooper()):playHandler);
        playHandler.post(new Runnable(){

            @Override
            public void run() {
                // Cancels any previous resolution task and its posted work before the new task
                // starts.
                initializePlayURLTask();

                playAudioURLTask=new PlayAudioURLTask().execute(audioUrl);
            }

        });
    }

    /**
     * Resolves one URL per task. Playlists, redirects and playlist fallbacks start a new task for
     * the next URL, so a chain of tasks can run, each replacing playAudioURLTask. Every step
     * rechecks cancellation and audioPlayerStopping.
     */
    public class PlayAudioURLTask extends AsyncTask<String, Void, Void>{
        protected String audioURL = null;

        @Override
        protected Void doInBackground(String... params) {
            try{General.Log.v();}catch(Exception e){}

            HttpURLConnection connection = null;

            audioURL = params[0];

            // check for downloaded audio
            if(audioURL!=null && audioURL.length()>0 && !isCancelled() && !audioPlayerStopping)
                try{
                    // A podcast already on disk is played from its descriptor and no connection is
                    // opened, so connection stays null and the HTTP block below is skipped.
                    if(playDownloadedAudio(audioURL)){} // no need to connect - play was successful
                    else{
                        // <$...$> placeholders are resolved before the URL is parsed; see
                        // substituteURLParameters.
                        audioURL = substituteURLParameters(audioURL);
                        final URL url = new URL(audioURL);
                        connection = (HttpURLConnection) url.openConnection();
                        // 15 s to connect and 30 s per read; a timeout lands in the general
                        // exception branch below.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                    }
                }catch (Exception e){
                    // URL playback failed
                    setError(e.getMessage());
                    // Any failure here, including a malformed URL, ends in setError, which stops
                    // all players and broadcasts the message.
                    return null;
                }

            // check for url playback
            if(connection!=null && !isCancelled() && !audioPlayerStopping)
                try
                {
                    // getResponseCode returns -1 when the reply is not valid HTTP; that case is
                    // handled as a Shoutcast server.
                    int responseCode = connection.getResponseCode();
                    try{General.Log.v(String.valueOf(responseCode));}catch(Exception e){}

                    switch(responseCode){
                        case HttpURLConnection.HTTP_OK:
                            final String contentType = connection.getContentType();
                            // PLS is recognised by content type, and application/octet-stream is
                            // read as PLS too. parsePlaylist applies the same test to choose its
                            // parser.
                            if(contentType.contains("audio/x-scpls") || contentType.contains("application/pls+xml") || contentType.contains("application/octet-stream")){
                                // pls streaming
                                audioPlayerURLs = parsePlaylist(connection, contentType);
                                if(audioPlayerURLs!=null && audioPlayerURLs.length>0){
                                    if(!isCancelled() && !audioPlayerStopping){
                                        // Only the first entry is tried now. Later entries are
                                        // reached by the default branch when an entry answers with
                                        // a code other than OK or a redirect.
                                        audioPlayerURL = audioPlayerURLs[0]; // select first item
                                        playAudioURLTask=new PlayAudioURLTask().execute(audioPlayerURL);
                                    }
                                }
                                else
                                    setError("playlist is empty");
                            }
                            else
                            if(contentType.contains(MPEG_AUDIO_URL_TYPE)){
                                // m3u streaming
                                audioPlayerURLs = parsePlaylist(connection,contentType);
                                if(audioPlayerURLs!=null && audioPlayerURLs.length>0){
                                    if(!isCancelled() && !audioPlayerStopping){
                                        audioPlayerURL = audioPlayerURLs[0]; // select first item
                                        playAudioURLTask=new PlayAudioURLTask().execute(audioPlayerURL);
                                    }
                                }
                                else
                                    setError("playlist is empty");
                            }
                            else{
                                // direct streaming
                                if(!isCancelled() && !audioPlayerStopping){
                                    // Any other content type is a direct stream. The final URL
                                    // after redirects is kept for retries, and startAudioPlayer
                                    // picks the player from the content type.
                                    audioPlayerURL = audioURL;
                                    startAudioPlayer(audioPlayerURL, connection.getContentType()!=null?connection.getContentType():MPEG_AUDIO_TYPE);
                                }
                            }
                            break;
                        // Redirects are followed by hand: the Location header becomes
                        // audioPlayerURL and a new task resolves it.
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                            // get redirect url
                            audioPlayerURL = connection.getHeaderField("Location");
                            playAudioURLTask=new PlayAudioURLTask().execute(audioPlayerURL);
                            break;
                        // Raising ProtocolException sends the -1 case to the Shoutcast handler
                        // below.
                        case -1:
                            // probable Shoutcast
                            throw new ProtocolException();
                        // For other codes, if the failed URL is an entry of the current playlist,
                        // the next entry is tried. Example: entries [a, b, c] and b answers 404,
                        // so c is started and this task returns. If c also fails, the loop runs
                        // past the end and the error is reported.
                        default:
                            if(audioPlayerURLs!=null)
                                for (int i = 0; i < audioPlayerURLs.length; i++)
                                    if(audioPlayerURLs[i].equals(audioPlayerURL)){
                                        i++;
                                        if(i<audioPlayerURLs.length){
                                            if(!isCancelled() && !audioPlayerStopping){
                                                audioPlayerURL = audioPlayerURLs[i];
                                                playAudioURLTask=new PlayAudioURLTask().execute(audioPlayerURL);
                                            }
                                            return null;
                                        }
                                    }
                            if(!isCancelled() && !audioPlayerStopping)
                            	setError("The audio is currently unavailable");
                    }
                }
                catch (final ProtocolException e){
                    // protocol exception (Shoutcast)
                    if(!isCancelled() && !audioPlayerStopping){
                        if(audioURL.startsWith("http:"))
                            audioURL = audioURL.replaceFirst("http", SHOUTCAST_ICY_PROTOCOL);
                        audioPlayerURL = audioURL;
                        startAudioPlayer(audioPlayerURL, MPEG_AUDIO_URL_TYPE);
                    }
                }catch (final Exception e){
                    // general exception (timeout)
                    if(!isCancelled() && !audioPlayerStopping){
                    	// Pausable audio fails at once and is marked done; audio that cannot pause
                    	// is retried.
                    	if(audioPlayerCanPause){
                    		setError("The audio is currently unavailable");
                    		setPlayerEnded();
                    	}
                    	else
                    		retry(e.getMessage());
                    }
                }
                finally{
                    // The connection is closed whether or not playback started; players receive
                    // the URL, not this connection.
                    connection.disconnect();
                }

            return null;
        }

    }

    /**
     * Returns true only when PodcastDownloader hands back a descriptor for the URL. Any exception
     * counts as not downloaded, so the caller falls back to the network.
     */
    private boolean playDownloadedAudio(String url){
        try{General.Log.v();}catch(Exception e){}

        boolean isPlaying=false;

        try{
            ParcelFileDescriptor parcelFileDescriptor=PodcastDownloader.openDownloadedFile(url, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
            if(parcelFileDescriptor!=null){
                playAudioFile(parcelFileDescriptor);
                isPlaying=true;
            }
        }catch(Exception e){}

        return isPlaying;
    }

    /**
     * A zero-width lookahead before each "<$" and a lookbehind after each "$>", so splitting on
     * either leaves every token whole in its own piece.
     */
    private static final String SHOUTCAST_ICY_URL_START_PATTERN="(?=(<\\$))";
    private static final String SHOUTCAST_ICY_URL_END_PATTERN="(?<=(\\$>))";

    private String substituteURLParameters(String url){
        try{General.Log.v();}catch(Exception e){}

        String parsedURL="";
        String[] urlParts=url.split(SHOUTCAST_ICY_URL_START_PATTERN + "|" + SHOUTCAST_ICY_URL_END_PATTERN);
        for(String urlPart:urlParts){
            // Every piece is trimmed, so spaces next to tokens are dropped from the result as
            // well.
            urlPart=urlPart.trim();
            if(urlPart.startsWith("<$") && urlPart.contains(":") && urlPart.endsWith("$>")){
                String parameter=urlPart.substring(2, urlPart.length()-2).trim();
                String[] parameterParts=parameter.split(":");
                // For ":TS" the split gives ["", "TS"], so the tag name is the empty string.
                urlPart=resolveURLParameterValue(parameterParts[0],parameterParts[1]);
            }
            parsedURL+=urlPart;
        }

        return parsedURL;
    }

    /**
     * Only two pairs resolve; any other pair returns an empty string, removing the token. An empty
     * tag with TS gives Unix time in seconds. listenerid with ID gives a UUID created on first use
     * and then read back from shared preferences, so it stays the same across sessions.
     */
    private String resolveURLParameterValue(String tagName,String dataType){
        try{General.Log.v();}catch(Exception e){}

        String tagValue="";

        if(tagName.equals("")){
            if(dataType.equals("TS"))
                tagValue=String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        }
        else
            if(tagName.equals("listenerid") && dataType.equals("ID")){
                // listener unique ID
                String listenerID=LocalModel.getSharedPreference(tagName, null);
                if(listenerID==null){
                    listenerID=UUID.randomUUID().toString();
                    LocalModel.setSharedPreference(tagName, listenerID);
                }
                tagValue=listenerID;
            }

        return tagValue;
    }

    private String[] parsePlaylist(HttpURLConnection connection, String contentType){
        try{General.Log.v();}catch(Exception e){}

        List<String> audioURLs = new ArrayList<String>();

        try {
            final BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = streamReader.readLine()) != null) {
                if(contentType.contains("audio/x-scpls") || contentType.contains("application/pls+xml") || contentType.contains("application/octet-stream")){
                    if(!line.trim().equals("[playlist]") && !line.trim().equals("") && line.split("=", 2).length==2 && line.split("=", 2)[0].trim().toLowerCase().startsWith("file")){
                        String audioURL=line.split("=", 2)[1].trim();
                        // Duplicate entries are dropped, so a URL listed twice is tried once.
                        if(!audioURLs.contains(audioURL)){
                            try{General.Log.v(String.format("file: %s", audioURL));}catch(Exception e){}
                            audioURLs.add(audioURL);
                        }
                    }
                }
                else
                    if(contentType.contains(MPEG_AUDIO_URL_TYPE) && !line.trim().startsWith("#")){
                        if(!line.trim().equals("")){
                            String audioURL=line;
                            if(!audioURLs.contains(audioURL)){
                                try{General.Log.v(String.format("file: %s", audioURL));}catch(Exception e){}
                                audioURLs.add(audioURL);
                            }
                        }
                    }
            }
        } catch (final Exception e) {
            setError(e.getMessage());
        }

        return audioURLs.toArray(new String[audioURLs.size()]);
    }

    /**
     * Chooses the player from the content type, and a text type ends playback with an error. aac,
     * aacp, HLS, mpegurl and, for audio that cannot pause, mpeg go to Triton when a mount was
     * given, otherwise to ExoPlayer. Everything else goes to MediaPlayer. Example: "audio/mpeg"
     * for audio started with NO_PAUSE reaches ExoPlayer; without NO_PAUSE it reaches MediaPlayer.
     */
    private void startAudioPlayer(final String url,final String contentType) {
        try{General.Log.v(contentType);}catch(Exception e){}

        // check for audio
        if(contentType.startsWith("text")){
            setPlayerEnded();
            setError("The audio is currently unavailable");
        }
        else
            if(!audioPlayerStopping){
                // In this branch audioPlayerStopping is false, so old players are stopped without
                // cancelling retries or broadcasting STOPPED.
                stopAudioPlayers(audioPlayerStopping);
                // check for streamed audio
                if(contentType.endsWith("aac") || contentType.endsWith("aacp") || contentType.endsWith("application/vnd.apple.mpegurl") || contentType.endsWith("x-aac") || contentType.endsWith("x-mpegurl") || (contentType.endsWith(MPEG_AUDIO_TYPE) && !audioPlayerCanPause))
                    if(!TextUtils.isEmpty(audioPlayerTritonMount))
                        startTritonPlayer(url);
                    else
                        startExoPlayer(url);
                else
                    startMediaPlayer(url);
                
                String newTitle = audioPlayerAppName == null ? new String() : audioPlayerAppName;
                String newImage = audioPlayerImage == null ? new String() : audioPlayerImage;
                // Reloads the metadata key and shows the app name and image until stream metadata
                // arrives.
                initializeMetadata(newTitle, newImage);
            }
    }

    /**
     * Clearing the URL fields means a later retry gives up, since RetryTask needs a non-null
     * audioPlayerURL.
     */
    private void playAudioAsset(final String assetName) {
        try{General.Log.v(assetName);}catch(Exception e){}

        audioPlayerURLs = null;
        audioPlayerURL = null;
        try {
            startMediaPlayer(getAssets().openFd(assetName));
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Like playAudioAsset, this clears the playlist and URL so no retry can replay a local file.
     */
    private void playAudioFile(final String fileName) {
        try{General.Log.v(fileName);}catch(Exception e){}

        audioPlayerURLs = null;
        audioPlayerURL = null;
        try {
            final File file = new File(fileName);
            final FileInputStream fileInputStream = new FileInputStream(file);
            startMediaPlayer(fileInputStream.getFD());
            fileInputStream.close();
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Plays a downloaded episode. Unlike the path version it keeps the URL fields, shows the
     * app-name metadata and starts the one-second progress poller at once.
     */
    private void playAudioFile(final ParcelFileDescriptor fileDescriptor) {
        try{General.Log.v();}catch(Exception e){}

        try {
            final FileInputStream fileInputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            startMediaPlayer(fileInputStream.getFD());
            fileInputStream.close();

            String newTitle = audioPlayerAppName == null ? new String() : audioPlayerAppName;
            String newImage = audioPlayerImage == null ? new String() : audioPlayerImage;
            initializeMetadata(newTitle, newImage);
            
            new MediaPlayerBufferingUpdateManager();
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
     * setError(null) then stops everything and broadcasts an empty error message.
     */
    private MediaPlayer.OnErrorListener mMediaPlayerOnerrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
            try{General.Log.w();}catch(Exception e){}

            if(mMediaPlayer!=null){
                stopMediaPlayer();
                setError(null);
            }
            return true;
        }
    };
    /**
     * Playback starts only if hasAudioFocus holds; otherwise all players are dropped without a
     * stopped broadcast. Pausable audio is started and paused at once, so it waits for Resume.
     * Only audio that cannot pause, outside car UI mode, gets a notification here.
     */
    private MediaPlayer.OnPreparedListener mMediaPlayerOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            try{General.Log.v();}catch(Exception e){}

            if(!hasAudioFocus())
                stopAudioPlayers(audioPlayerStopping);
            else{
                mediaPlayer.setOnBufferingUpdateListener(mMediaPlayerOnBufferingUpdateListener);
                mediaPlayer.start();
                if(audioPlayerCanPause) {
                    mediaPlayer.pause();
                }
                setPlayerStarted(false);
                if(!LibraryService.isCarUIMode() && !audioPlayerCanPause)
                	showNotificationAsync(currentMetadata,currentImage, true, false);
            }
        }
    };
    /**
     * A zero duration is retried with an empty message; any other value counts as the end of the
     * audio. In car UI mode the service stays alive and publishes cleared progress and a stopped
     * state; otherwise it stops itself.
     */
    private MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            try{General.Log.v();}catch(Exception e){}

            int duration = mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;
            if(duration==0)
                retry(new String());
            else{
                stopMediaPlayer();
                setPlayerEnded();
                if(LibraryService.isCarUIMode()){
                    audioServiceProgress(null, null, null);
                    setPlaybackStateStopped(true,false,true);
                }
                else
                    stopSelf();
            }
        }
    };
    /**
     * Below 100 percent each update forwards progress. At 100 the listener is removed and
     * MediaPlayerBufferingUpdateManager reports progress once a second instead.
     */
    private MediaPlayer.OnBufferingUpdateListener mMediaPlayerOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
            try{General.Log.v();}catch(Exception e){}

            if(percent>=100){
                mMediaPlayer.setOnBufferingUpdateListener(null);
                new MediaPlayerBufferingUpdateManager();
            }
            else
                onMediaPlayerBufferingUpdate(mediaPlayer,percent);
        }
    };
    private MediaPlayer.OnInfoListener mMediaPlayerOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
            return false;
        }
    };

    /**
     * Reports position, duration and percent played; the percentage is computed before position is
     * clamped to duration. Example: 30000 ms of 120000 ms gives 25. In car UI mode the values go
     * to audioServiceProgress. Otherwise they are broadcast to registered receivers with the
     * buffer percentage and package. Exceptions are swallowed.
     */
    private void onMediaPlayerBufferingUpdate(final MediaPlayer mediaPlayer,final int percent){
        try{
            int progress = mediaPlayer.getCurrentPosition();
            final int duration = mediaPlayer.getDuration();
            int percentProgress = (int) (((float) progress / duration) * 100);
            if(progress>duration)
                progress=duration;
            try{General.Log.v(String.format("progress: %d percent: %d", percentProgress,percent));}catch(Exception e){}
            // send progress update
            if(isCarUIMode()){
                audioServiceProgress(String.valueOf(progress),String.valueOf(duration),String.valueOf(percentProgress));
            }
            else
            	sendBroadcast(new Intent().setAction(ACTION_PROGRESS)
                        .putExtra(PROGRESS_POSITION, String.valueOf(progress))
                        .putExtra(PROGRESS_DURATION, String.valueOf(duration))
                        .putExtra(PROGRESS_PERCENT, String.valueOf(percentProgress))
                        .putExtra(PROGRESS_BUFFER_PERCENT, String.valueOf(percent))
                        .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                        .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }catch(Exception e){}
    }

    private PlayerCallback mAACPlayerCallback = new PlayerCallback() {
        @Override
        public void playerStarted() {
            try{General.Log.v();}catch(Exception e){}

            setPlayerStarted(false);
            
            startPlayingNielsenSdk();
            
			new AudioPlayingCheckpointManager();
        }

        @Override
        public void playerAudioTrackCreated(final AudioTrack audioTrack) {
            try{General.Log.v();}catch(Exception e){}

            if(!hasAudioFocus())
                stopAudioPlayers(audioPlayerStopping);
        }

        @Override
        public void playerPCMFeedBuffer(final boolean isPlaying, final int audioBufferSizeMs,final int audioBufferCapacityMs) {
            try{General.Log.v(String.format("Playing: [%b] BuffSizeMs: [%d] BuffCapacityMS: [%d]",isPlaying,audioBufferSizeMs,audioBufferCapacityMs));}catch(Exception e){}

            if(!hasAudioFocus())
                stopAudioPlayers(audioPlayerStopping);
            else
            	setAudioPlayingCheckpoint(isPlaying);
        }

        @Override
        public void playerStopped(final int perf) {
            try{General.Log.v(String.format("Perf: %d", perf));}catch(Exception e){}

            stopPlayingNielsenSdk();
        }

        @Override
        public void playerException(final Throwable t) {
            try{General.Log.w(t.getLocalizedMessage());}catch(Exception e){}

            stopAudioPlayers(audioPlayerStopping);

            stopPlayingNielsenSdk();
            
            retry(t.getMessage());
        }

        @Override
        public void playerMetadata(String key, String value) {
            try{General.Log.v(String.format("Key: [%s] Value: [%s]",key,value));}catch(Exception e){}

            if(key!=null && metadataKey!=null && metadataKey.length()>0 && metadataKey.equals(key))
            	// process supported types
            	if(metadataKey.equals(AACP_METADATA_TITLE)){
            		// This is required for cleaning up character data
                    if(value!=null)
                        value=Html.fromHtml(value).toString();
                    setArtistSongMetadata(value!=null && value.length()!=0? reverseMetadata(value): currentMetadata == null ? new String() : currentMetadata, new String(), true, false);
            	}
        }

    };

    /**
     * Stop and start use the same gate, ratings enabled and a non-empty band code, so stations
     * without a band code are never reported.
     */
    private void stopPlayingNielsenSdk(){
        try{General.Log.v();}catch(Exception e){}

        if (LocalModel.nielsenRatingsEnabled() && audioPlayerBandCode!=null && !audioPlayerBandCode.isEmpty()){
            final AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();
            if (nielsenAppSdk != null)
                nielsenAppSdk.stop();
        }
    }

    /**
     * Reports the station to the Nielsen AppSdk in order: a play event with the channel name, then
     * metadata with the band code as asset ID and the owner as provider, then the playhead
     * reporter.
     */
    private void startPlayingNielsenSdk(){
        try{General.Log.v();}catch(Exception e){}

        if (LocalModel.nielsenRatingsEnabled() && audioPlayerBandCode!=null && !audioPlayerBandCode.isEmpty()){
        	final AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();
            if (nielsenAppSdk != null){
                try {
                    final JSONObject nielsenInitialAsset = new JSONObject();
                    nielsenInitialAsset.put("channelName", audioPlayerTitle);
                    nielsenAppSdk.play(nielsenInitialAsset);
                    
                    final JSONObject nielsenCurrentAsset = new JSONObject();
                    nielsenCurrentAsset.put("type", "radio");
                    nielsenCurrentAsset.put("assetid", audioPlayerBandCode);
                    // A null frequency band is reported as stationType 1.
                    nielsenCurrentAsset.put("stationType", "IR".equals(audioPlayerFrequencyBand)?"3":"1");
                    nielsenCurrentAsset.put("dataSrc", "cms");
                    nielsenCurrentAsset.put("provider", audioPlayerOwner);
                    nielsenAppSdk.loadMetadata(nielsenCurrentAsset);

                    new MonitorNielsenPlayheadManager(); // periodically reports the playhead position
                } catch (final JSONException ex) {}
            }
        }
    }

    /**
     * With stopping true, pending retries are cancelled, the retry count reset, metadata cleared
     * and STOPPED set. With false, used when switching players or when focus checks fail, only the
     * players and the pending play task go. The flag is stored, so false also clears an earlier
     * stop.
     */
    @Override
    protected void stopAudioPlayers(final boolean stopping) {
        try{General.Log.v(String.format("%b", stopping));}catch(Exception e){}
        audioPlayerStopping = stopping;
        if(audioPlayerStopping)
            initializeRetryURLTask();
        initializePlayURLTask();
        // MediaPlayer is released and nulled here. ExoPlayer and Triton are only stopped here and
        // are released later in onAudioDisabled and on Triton state 205.
        stopMediaPlayer();
        stopAACPlayer();
        stopExoPlayer();
        stopTritonPlayer();
        if(audioPlayerStopping)
            setPlayerStopped();
    }

    /**
     * onStartCommand uses this to decide between handling commands for a running session and
     * starting new playback.
     */
    private boolean isPlayerStarted() {
        try{General.Log.v(String.format("%b", (mMediaPlayer != null || mAACPlayer != null || mSimpleExoPlayer != null || mTritonPlayer != null)));}catch(Exception e){}

        return mMediaPlayer != null || mAACPlayer != null || mSimpleExoPlayer != null || mTritonPlayer != null;
    }

    private void stopExoPlayer() {
        try{General.Log.v();}catch(Exception e){}

        if (mSimpleExoPlayer != null)
            mSimpleExoPlayer.stop();
    }
    
    private void stopTritonPlayer() {
        try{General.Log.v();}catch(Exception e){}

        if (mTritonPlayer != null)
            mTritonPlayer.stop();
    }

    private void stopAACPlayer() {
        try{General.Log.v();}catch(Exception e){}

        if (mAACPlayer != null)
            try {
                mAACPlayer.stop();
            } catch (final Exception e) {
            } finally {
                mAACPlayer = null;
            }
    }

    /**
     * Failures from stop or reset are ignored; the finally still releases and nulls the player so
     * the next session creates a new one.
     */
    private void stopMediaPlayer() {
        try{General.Log.v();}catch(Exception e){}

        if (mMediaPlayer != null)
            try {                
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            } catch (final Exception e) {
            } finally {
                try { mMediaPlayer.release(); } catch (final Exception e) { }
                mMediaPlayer = null;
            }
    }

    private void setPlayerPaused() {
		try{General.Log.v();}catch(Exception e){}

		setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED");
	}

	private void setPlayerResumed() {
		try{General.Log.v();}catch(Exception e){}

		setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED");
	}

	private void setPlayerStopRequest() {
		try{General.Log.v();}catch(Exception e){}

		setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST");
	}

	/**
	 * Stopped and ended both clear metadata first, so receivers get empty text before the mode
	 * changes.
	 */
	private void setPlayerStopped() {
        try{General.Log.v();}catch(Exception e){}

        initializeMetadata(new String(), new String());
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
    }

    /**
     * alreadyStarted true only reports ALREADY_STARTED for a repeated start. False marks a real
     * start: it resets the retry count so a later failure gets a full set of retries, and in car
     * UI mode sets the playing state. Both rebroadcast the current metadata.
     */
    private void setPlayerStarted(boolean alreadyStarted) {
        try{General.Log.v();}catch(Exception e){}

        if(alreadyStarted)
        	setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED");
        else{
            setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED");
            currentRetryCount=0;

            // Android Auto
            if(isCarUIMode())
                setPlaybackStatePlaying();
        }

        broadcastMetadata(false); // refresh UI

    }

    private void setPlayerEnded() {
        try{General.Log.v();}catch(Exception e){}

        initializeMetadata(new String(), new String());
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE");
    }

    private void broadcastMetadata(final boolean forceNotifications) {
        try{General.Log.v(String.format("Force Notifications: %b", forceNotifications));}catch(Exception e){}

        setArtistSongMetadata(currentMetadata, currentImage, true, forceNotifications);
    }
    
    private String reverseMetadata(final String metadata){
        try{General.Log.v(String.format("[%s]", metadata));}catch(Exception e){}

        String newMetadata=metadata;

        String[] metadataParts=metadata.split(" - ");
        if(metadataParts.length==2)
            newMetadata=String.format("%s - %s", metadataParts[1], metadataParts[0]);

        return newMetadata;
    }

    /**
     * Broadcasts the text to registered receivers, then posts a notification. It skips the
     * notification only when the same String instance as currentMetadata comes back non-empty and
     * unforced, so broadcastMetadata(false) only broadcasts. Nulls become empty strings, and the
     * finally stores text and image even if broadcasting throws.
     */
    private void setArtistSongMetadata(String currentMetaData, String currentImage, boolean showActions,boolean forceNotifications) {
        try{General.Log.v(String.format("[%s] Force Notifications: %b", currentMetaData, forceNotifications));}catch(Exception e){}

        if(currentMetaData==null)
            currentMetaData=new String();
        if(currentImage==null)
            currentImage=new String();
        
        try{
            // broadcast
            this.sendBroadcast(new Intent().setAction(ACTION_ARTIST_SONG)
                .putExtra(ARTIST_SONG, currentMetaData)
                .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));

            if(currentMetadata!=currentMetaData || currentMetaData.length()==0 || forceNotifications)
                showNotificationAsync(currentMetaData,currentImage, showActions, forceNotifications);
        }

        finally{
            currentMetadata = currentMetaData;
            this.currentImage=currentImage;
        }
    }

    /**
     * showNotification may download artwork over the network, so each call runs on its own new
     * thread; exceptions are swallowed.
     */
    private void showNotificationAsync(final String currentMetaData, final String currentImage, final boolean showActions, final boolean forceNotifications){
        new Thread(new Runnable() {
            public void run() {
                try{
                    showNotification(currentMetaData, currentImage, showActions, forceNotifications);
                }catch(Exception e){}
            }
        }).start();
    }

    /**
     * Builds a notification only for non-empty text. All earlier notifications are cancelled, and
     * a random ID serves both for notify and as the PendingIntent request code. Each post
     * therefore replaces the previous one, and its actions get their own PendingIntents.
     */
    private void showNotification(String currentMetaData, String currentImage, boolean showActions, boolean forceNotifications) {
        try{General.Log.v(String.format("[%s] Force: %b", currentMetaData, forceNotifications));}catch(Exception e){}

        try{
            if(currentMetaData==null)
                currentMetaData=new String();
            if(currentMetaData.length()>0){
                if(currentImage==null)
                    currentImage="";

                NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                final int notificationID=new Random().nextInt();

                // Tapping opens the activity named by the start intent's package and activity
                // extras, reusing it when it is already on top.
                Intent notificationIntent=new Intent().setClassName(audioPlayerPackage, audioPlayerActivity).setAction(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_FROM_BACKGROUND);

                // notification content
                int dimensionWidth=(int)this.getResources().getDimension(android.R.dimen.notification_large_icon_width);
                int dimensionHeight=(int)this.getResources().getDimension(android.R.dimen.notification_large_icon_height);
                Bitmap bitmap=null;
                // Artwork is fetched from the image URL and scaled to the platform large-icon
                // size; an empty or failed image falls back to the bundled large icon.
                if(currentImage.length()>0)
                    try {
                        URL url = new URL(currentImage);

                        bitmap=ImageDownloader.decodeSampledBitmapFromStream(url, dimensionWidth, dimensionHeight);
                        if(bitmap!=null)
                            bitmap= Bitmap.createScaledBitmap(bitmap, dimensionWidth, dimensionHeight, false);
                    } catch (IOException e) {
                        try{General.Log.e(e.getMessage());}catch(Exception x){}
                    }
                // With showActions the ticker is the title alone when the text equals the app
                // name, otherwise title and text on two lines. Retry messages pass showActions
                // false and use the text alone.
                NotificationCompat.Builder notificationBuilder= new NotificationCompat.Builder(this.getBaseContext())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(bitmap==null?ImageDownloader.decodeSampledBitmapFromResource(this.getResources(),R.drawable.notification_icon_large,dimensionWidth,dimensionHeight):bitmap)
                        .setContentTitle(audioPlayerTitle)
                        .setTicker(showActions ? (currentMetaData.equals(audioPlayerAppName)?audioPlayerTitle:String.format("%s\r\n%s", audioPlayerTitle, currentMetaData)):currentMetaData)
                        .setUsesChronometer(false)
                        .setAutoCancel(true);
                try{
                    // Example: "Hello - Adele" shows "Song: Hello" and "Artist: Adele"; with more
                    // than two parts only the first two are used. Any failure falls back to the
                    // plain text.
                    notificationBuilder.setContentText(currentMetaData.contains(" - ") ? String.format("Song: %s\r\nArtist: %s", currentMetaData.split(" - ")[0], currentMetaData.split(" - ")[1]) : currentMetaData);
                }
                catch(Exception e){
                    notificationBuilder.setContentText(currentMetaData);
                }
                notificationBuilder.setContentIntent(PendingIntent.getActivity(getBaseContext(), notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                // Actions need API 16. Stop appears only for audio that cannot pause and also
                // fires when the notification is swiped away. Pause appears while MediaPlayer
                // plays pausable audio, and Resume whenever MediaPlayer exists but is not playing.
                // Each action restarts this service with the extra that onStartCommand looks for.
                if (Build.VERSION.SDK_INT >= 16 && showActions) {
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(currentMetaData));
                    if(!audioPlayerCanPause){
                        Intent audioControlStopIntent=new Intent(getBaseContext(), AutomotiveAudioPlayerService.class)
                            .setAction(AUDIO_PLAYER_STOP)
                            .putExtra("id",notificationID)
                            .putExtra(AUDIO_PLAYER_STOP,new String());
                        PendingIntent audioControlStopPendingIntent=PendingIntent.getService(this, notificationID, audioControlStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.addAction(R.drawable.ic_media_stop, "Stop",audioControlStopPendingIntent);
                        notificationBuilder.setDeleteIntent(audioControlStopPendingIntent);
                    }
                    if(mMediaPlayer!=null && mMediaPlayer.isPlaying() && audioPlayerCanPause){
                        Intent audioControlPauseIntent=new Intent(getBaseContext(), AutomotiveAudioPlayerService.class)
                            .setAction(AUDIO_PLAYER_PAUSE)
                            .putExtra("id",notificationID)
                            .putExtra(AUDIO_PLAYER_PAUSE,new String());
                        PendingIntent audioControlPausePendingIntent=PendingIntent.getService(this, notificationID, audioControlPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.addAction(R.drawable.ic_media_pause, "Pause",audioControlPausePendingIntent);
                    }
                    if(mMediaPlayer!=null && !mMediaPlayer.isPlaying()){
                        Intent audioControlResumeIntent=new Intent(getBaseContext(), AutomotiveAudioPlayerService.class)
                            .setAction(AUDIO_PLAYER_RESUME)
                            .putExtra("id",notificationID)
                            .putExtra(AUDIO_PLAYER_RESUME,new String());
                        PendingIntent audioControlResumePendingIntent=PendingIntent.getService(this, notificationID, audioControlResumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.addAction(R.drawable.ic_media_play, "Resume",audioControlResumePendingIntent);
                    }
                }
                Notification audioPlayerNotification=notificationBuilder.build();
                // After posting, the same title, text and artwork go to the RemoteControlClient.
                notificationManager.notify(notificationID, audioPlayerNotification);

                if(!audioPlayerBackground && forceNotifications){
                }

                // Android Auto
                showRemoteNotification(audioPlayerTitle,currentMetaData,bitmap);
            }
        }catch(Exception e){
            try{General.Log.e(e.getMessage());}catch(Exception x){}
        }
        finally{
            // Runs on the worker thread and overwrites the shared current metadata and image; a
            // null text is stored as an empty string.
            currentMetadata = currentMetaData;
            this.currentImage = currentImage;
        }
    }

    private void clearRemoteNotification(){
        showRemoteNotification(null, null, null);
    }

    /**
     * Expects title and artist joined by " | ", unlike the " - " used for notification text; other
     * text sets only the album. The state follows MediaPlayer when one exists. Otherwise non-null
     * text means playing and null means stopped, which is how clearRemoteNotification reports
     * stopped.
     */
    private void showRemoteNotification(String album,String songTitleArtistName,Bitmap albumArt){
        try{General.Log.v();}catch(Exception e){}
        try{
            if(mRemoteControlClient!=null){
                // Android Auto
                RemoteControlClient.MetadataEditor metaDataEditor=mRemoteControlClient.editMetadata(true);
                metaDataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,album);
                if(songTitleArtistName!=null && songTitleArtistName.contains(" | ")){
                    String title=songTitleArtistName.split(" \\| ")[0];
                    String artistName=songTitleArtistName.split(" \\| ")[1];
                    metaDataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,title);
                    metaDataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,artistName);
                }
                metaDataEditor.apply();
                if(mMediaPlayer!=null)
                    mRemoteControlClient.setPlaybackState(!mMediaPlayer.isPlaying()? RemoteControlClient.PLAYSTATE_PAUSED:RemoteControlClient.PLAYSTATE_PLAYING);
           		else
           			mRemoteControlClient.setPlaybackState(songTitleArtistName!=null?RemoteControlClient.PLAYSTATE_PLAYING:RemoteControlClient.PLAYSTATE_STOPPED);
            }
        }catch(Exception e){}
    }

    /**
     * Reloads the metadata key before every reset, then shows the given text. Stop and end call it
     * with empty strings; a start calls it with the app name and image.
     */
    private void initializeMetadata(String currentMetaData, String currentImage) {
        try{General.Log.v(String.format("[%s]", currentMetaData));}catch(Exception e){}

        metadataKey = getBaseContext().getResources().getString(R.string.radioStreamMetaDataKey);
        setArtistSongMetadata(currentMetaData, currentImage, true, false);
    }

    /**
     * Persists the mode in shared preferences and broadcasts only when it differs from the stored
     * one. The default read value is the action name, which matches no mode, so the first call
     * always broadcasts. The mode is sent as an extra key with an empty value, so receivers test
     * which key is present.
     */
    private void setPlayerMode(String playerMode){
        try{General.Log.v(String.format("Action: %s Mode: %s Package: %s", "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", playerMode, audioPlayerPackage));}catch(Exception e){}
        if(!LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE").equals(playerMode)){
            LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", playerMode);
            sendBroadcast(new Intent().setAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE").putExtra(playerMode, new String()).putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }
    }

    /**
     * Sets STOP_REQUEST, then stopAudioPlayers(true) cancels retries and moves to STOPPED. The
     * finally makes sure car UI and registered receivers hear of the error even if stopping
     * throws; a null message is sent as an empty string.
     */
    private void setError(String errorMessage){
        try{General.Log.w(errorMessage);}catch(Exception e){}

        try{
        	setPlayerStopRequest();
        	stopAudioPlayers(true);
        }finally{
            // Android Auto
            if(isCarUIMode())
                playFeedError(errorMessage);

            // Broadcast
            this.sendBroadcast(new Intent().setAction(ACTION_ERROR).putExtra(ERROR_MESSAGE, errorMessage == null ? new String() : errorMessage).putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }
    }

    /**
     * Can be called from player callbacks on any thread. The first post reaches the main thread,
     * where AsyncTask.execute must run. The second goes through retryHandler, so
     * initializeRetryURLTask can drop it before the task starts.
     */
    public void retry(final String errorMessage){
        try{General.Log.w(errorMessage);}catch(Exception e){}

        new Handler(getBaseContext().getMainLooper()).post(new Runnable(){
            @Override
            public void run(){
                retryHandler=(retryHandler==null ? new Handler(getBaseContext().getMainLooper()):retryHandler);
                retryHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        retryTask=new RetryTask().execute(errorMessage);
                    }

                });
            }
        });
    }

    /**
     * Waits off the main thread, then decides whether to replay. With RETRY_COUNT 3, failures one
     * to three sleep 5, 10 and 15 s and replay. A fourth failure finds the count at 3, resets it
     * and reports "Retry failed". A stop, a cleared URL or a count reset during the sleep abandons
     * the replay; a real start or initializeRetryURLTask resets the count.
     */
    public class RetryTask extends AsyncTask<String, String, Boolean>{
        protected String errorMessage;

        @Override
        protected Boolean doInBackground(String... params) {
            try{General.Log.w(params[0]);}catch(Exception e){}

            boolean isRetrying = false;

            errorMessage = params[0];

            // The post-increment counts this call even when it is skipped; currentRetryCount
            // persists between tasks and is reset on exhaustion, cancel, a user stop or a start.
            if(currentRetryCount++<RETRY_COUNT && !isCancelled()) {
                // When stopping or without a URL, nothing sleeps and false is returned.
                // errorMessage still holds the original text, so onPostExecute passes it to
                // setError; an empty message reports nothing.
                if (!audioPlayerStopping && audioPlayerURL!=null) {
                    try{General.Log.w(String.format("(Retry: %d Of: %d)",currentRetryCount,RETRY_COUNT));}catch(Exception e){}

                    try {
                        publishProgress(String.valueOf(currentRetryCount),String.valueOf(RETRY_COUNT));
                        // Example: the second attempt sleeps 2 × 5000 = 10000 ms. An interrupt
                        // from cancel(true) lands in the catch and leaves isRetrying false.
                        Thread.sleep(currentRetryCount*RETRY_DELAY_FACTOR); // grace period
                        if(!isCancelled())
                            isRetrying=!(audioPlayerStopping || audioPlayerURL==null || currentRetryCount<=0);
                    } catch (final Exception e) {}
                }
            }
            else {
                // reset retry
                currentRetryCount = 0;
                errorMessage="Retry failed";
            }

            return isRetrying;
        }

        @Override
        protected void onProgressUpdate(String... progress){
            // Runs on the main thread. It sets RETRYING, tells car UI, and shows "Retrying n Of 3"
            // as metadata without notification actions.
            String message=String.format("Retrying %s Of %s", progress[0], progress[1]);
            try{General.Log.w(message);}catch(Exception e){}

            try{
            	setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING");

                // Android Auto
                if(LibraryService.isCarUIMode())
                    playFeedRetrying(message);

                setArtistSongMetadata(message, new String(), false, false);
            }catch(Exception e){
                try{General.Log.e(e.getMessage());}catch(Exception x){}
            }
        }

        /**
         * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled retry
         * neither replays nor reports an error.
         */
        @Override
        protected void onCancelled(Boolean retry){
            try{General.Log.v();}catch(Exception e){}

            // reset retry
            currentRetryCount=0;
            errorMessage="Retry cancelled";
        }

        /**
         * Replays playAudioUrl with the stored fields, so the retry uses the resolved
         * audioPlayerURL and keeps canPause.
         */
        @Override
        protected void onPostExecute(Boolean retry) {
            try{General.Log.w(String.format("Retry: %b", retry));}catch(Exception e){}

            if(retry) {
                try{General.Log.d("Retrying...");}catch(Exception e){}

                playAudioUrl(audioPlayerURL, audioPlayerBandCode, audioPlayerStationCode, audioPlayerTitle,audioPlayerOwner, audioPlayerFrequencyBand, audioPlayerTritonMount, audioPlayerPackage, audioPlayerActivity, audioPlayerAppName,audioPlayerImage,audioPlayerCanPause);
            }
            else if(errorMessage!=null && errorMessage.length()>0){
                try{General.Log.w(String.format("Retry failed: %s",errorMessage));}catch(Exception e){}

                setError(errorMessage);
            }
        }
    }

    /**
     * Drops a posted retry and interrupts a running one; both need retryHandler, which only exists
     * after retry has run once. The count is reset either way.
     */
    private void initializeRetryURLTask(){
        try{General.Log.v();}catch(Exception e){}

        try{
            if(retryHandler!=null){
                retryHandler.removeCallbacksAndMessages(null);
                if(retryTask!=null){
                    boolean cancelled=retryTask.cancel(true);
                    try{General.Log.d(String.format("Retry Cancelled: %b", cancelled));}catch(Exception x){}
                }
            }
            // reset retry
            currentRetryCount=0;
        }catch(Exception e){
            try{General.Log.w(e.getMessage());}catch(Exception x){}
        }
    }

    private boolean isAudioPlayingCheckpointed(){
        try{General.Log.v();}catch(Exception e){}

        return audioPlayingCheckpointed;
    }

    private void setAudioPlayingCheckpoint(final boolean isPlaying){
        try{General.Log.v(String.valueOf(isPlaying));}catch(Exception e){}

        audioPlayingCheckpointed=isPlaying;
    }

    private class AudioPlayingCheckpointManager{
        private Timer timer;

        public AudioPlayingCheckpointManager(){
            try{General.Log.v();}catch(Exception e){}

            // reset checkpoint
            setAudioPlayingCheckpoint(false);

            timer=new Timer();
            timer.schedule(new AudioPlayerCheckpointTask(),30000);
        }

        class AudioPlayerCheckpointTask extends TimerTask {
            @Override
            public void run(){
                try{General.Log.v();}catch(Exception e){}

                timer.cancel();
                if(isPlayerStarted()){
                    if(isAudioPlayingCheckpointed())
						new AudioPlayingCheckpointManager();
                    else
						if(!audioPlayerStopping && currentRetryCount==0){
							stopAudioPlayers(audioPlayerStopping);
							retry(new String());
						}
                }
            }

        }
    }

    /**
     * Clears the play handler queue, then cancels the last resolution task with interruption.
     * Before the first playAudioUrl there is no handler and nothing to cancel.
     */
    private void initializePlayURLTask(){
        try{General.Log.v();}catch(Exception e){}

        if(playHandler == null)
        	return;
        try{
            playHandler.removeCallbacksAndMessages(null);

            if(playAudioURLTask == null)
            	return;
            boolean cancelled=playAudioURLTask.cancel(true);
            try{General.Log.d(String.format("Play Cancelled: %b", cancelled));}catch(Exception x){}
        }catch(Exception e){
            try{General.Log.w(e.getMessage());}catch(Exception x){}
        }
    }

    private void startMediaPlayer(final String MediaPath) {
        try{General.Log.v(MediaPath);}catch(Exception e){}

        // Shoutcast stream: play over http
        String mediaPath = MediaPath;
        if(mediaPath.startsWith(SHOUTCAST_ICY_PROTOCOL)){
            mediaPath = mediaPath.replaceFirst(SHOUTCAST_ICY_PROTOCOL, "http");
            audioPlayerURL = mediaPath;
        }

        initializePlayURLTask();

        try {
            startMediaPlayer();
            mMediaPlayer.setDataSource(mediaPath);
            // Preparation is asynchronous: playback begins in onPrepared, and failures arrive
            // through onError.
            mMediaPlayer.prepareAsync();
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    private void startMediaPlayer(final AssetFileDescriptor MediaPath) {
        try{General.Log.v("File");}catch(Exception e){}

        try {
            startMediaPlayer();
            // The offset and length limit reading to the asset's bytes inside its containing file.
            mMediaPlayer.setDataSource(MediaPath.getFileDescriptor(), MediaPath.getStartOffset(), MediaPath.getLength());
            mMediaPlayer.prepareAsync();
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    private void startMediaPlayer(final FileDescriptor MediaPath) {
        try{General.Log.v("File");}catch(Exception e){}

        try {
            startMediaPlayer();
            mMediaPlayer.setDataSource(MediaPath);
            mMediaPlayer.prepareAsync();
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Creates a new player with all listeners; the buffering listener stays null until onPrepared
     * attaches it.
     */
    private void startMediaPlayer(){
        try{General.Log.v();}catch(Exception e){}

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(mMediaPlayerOnerrorListener);
        mMediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
        mMediaPlayer.setOnInfoListener(mMediaPlayerOnInfoListener);
        mMediaPlayer.setOnBufferingUpdateListener(null);
    }

    private void startAACPlayer(final String MediaPath) {
        try{General.Log.v(MediaPath);}catch(Exception e){}

        initializePlayURLTask();

        try {
            mAACPlayer = new MultiPlayer(mAACPlayerCallback, 1500, 700);
            mAACPlayer.playAsync(MediaPath);
        } catch (final Exception e) {
            setError(e.getMessage());
        }
    }

    /**
     * Built on the main looper, where ExoPlayer then delivers its callbacks to this service.
     * playWhenReady is set before prepare, so audio starts once enough is buffered. If the command
     * part of the URL from Network.parseURLCommand ends in m3u8, in any case, it plays as HLS;
     * anything else goes through the default extractors.
     */
    private void startExoPlayer(final String MediaPath) {
        try{General.Log.v(MediaPath);}catch(Exception e){}

        final AutomotiveAudioPlayerService service=this;
        new Handler(getBaseContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initializePlayURLTask();
                TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
                TrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

                mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(getBaseContext(),trackSelector, new DefaultLoadControl());
                mSimpleExoPlayer.addListener(service);
                mSimpleExoPlayer.setTextOutput(service);
                mSimpleExoPlayer.setAudioDebugListener(service);
                mSimpleExoPlayer.setMetadataOutput(service);
                mSimpleExoPlayer.setPlayWhenReady(true);

                // The user agent is built from the app name string resource.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(service, Util.getUserAgent(service, getResources().getString(R.string.app_name)), new DefaultBandwidthMeter());
                MediaSource audioSource=null;
                String urlCommand=Network.parseURLCommand(MediaPath);
                if(urlCommand.toLowerCase().endsWith("m3u8"))
                    audioSource = new HlsMediaSource(Uri.parse(MediaPath), dataSourceFactory, null, null);
                else
                    audioSource = new ExtractorMediaSource(Uri.parse(MediaPath), dataSourceFactory, new DefaultExtractorsFactory(), null, null);

                mSimpleExoPlayer.prepare(audioSource);
            }
        });
    }

    /**
     * Builds the Triton player on the main looper from a bundle naming the station and mount, with
     * a fixed mobile:android tag and location targeting switched off.
     */
    private void startTritonPlayer(final String MediaPath) {
        try{General.Log.v(MediaPath);}catch(Exception e){}

        final AutomotiveAudioPlayerService service=this;
        new Handler(getBaseContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle params= new Bundle();
                params.putString("station_broadcaster", "Example Broadcaster");
                params.putString("station_name", (TextUtils.isEmpty(audioPlayerTitle)? "UNKNOWN":audioPlayerTitle));
                params.putString("station_mount", audioPlayerTritonMount);
                String[] ttags =  new String[1];
                ttags[0]="mobile:android";
                params.putStringArray("ttags", ttags);
                // disable location targeting
                params.putBoolean("targeting_location_tracking_enabled", false);
                mTritonPlayer = new TritonPlayer(service, params);
                // register for cue point callbacks
                mTritonPlayer.setOnCuePointReceivedListener(new com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener() {
                    @Override
                    public void onCuePointReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle cpData) {
                        try{General.Log.v();}catch(Exception e){}
                    }
                });
                // register for info callbacks
                mTritonPlayer.setOnInfoListener(new com.tritondigital.player.MediaPlayer.OnInfoListener() {
                    @Override
                    public void onInfo(com.tritondigital.player.MediaPlayer mediaPlayer, int what, int extra) {
                        try{General.Log.v();}catch(Exception e){}
                    }
                });
                // register for state change callbacks (state codes as reported by the Triton player)
                mTritonPlayer.setOnStateChangedListener(new com.tritondigital.player.MediaPlayer.OnStateChangedListener() {
                    @Override
                    public void onStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer, int newState) {
                        try{General.Log.v();}catch(Exception e){}
                        // On state 203 the service reports a real start and begins Nielsen
                        // reporting. On 205 Nielsen stops and the player is released and nulled,
                        // which clears it for isPlayerStarted. On 202 all players are stopped
                        // without a stopped broadcast.
                        if (newState == 203) {
                            setPlayerStarted(false);
                            startPlayingNielsenSdk();
                        }
                        else
                            if (newState == 205) {
                                stopPlayingNielsenSdk();
                                if (mTritonPlayer != null) {
                                    try {
                                        mTritonPlayer.release();
                                    } catch (Exception e) {
                                    } finally {
                                        mTritonPlayer = null;
                                    }
                                }
                            }
                        else
                            if(newState==202){
                                stopAudioPlayers(audioPlayerStopping);
                                stopPlayingNielsenSdk();
                            }
                    }

                });
                mTritonPlayer.play();
            }
        });
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        try{General.Log.v();}catch(Exception e){}

    }

    /**
     * Focus is checked each time ExoPlayer buffers or becomes ready; when hasAudioFocus is false,
     * all players are dropped without a stopped broadcast.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        try{General.Log.v();}catch(Exception e){}

        // Buffering (2), Ready (3)
        if(playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_READY){
            if(!hasAudioFocus())
                stopAudioPlayers(audioPlayerStopping);
        }
    }

    /**
     * Any ExoPlayer error stops the players, ends Nielsen reporting and goes to retry, whether or
     * not the audio can pause.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try{General.Log.v();}catch(Exception e){}

        stopAudioPlayers(audioPlayerStopping);

        stopPlayingNielsenSdk();

        retry(error.getMessage());
    }

    @Override
    public void onPositionDiscontinuity() {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onCues(List<Cue> cues) {
        try{General.Log.v();}catch(Exception e){}

    }

    /**
     * Enabling the audio renderer counts as a real ExoPlayer start: mode STARTED, retry count
     * reset and a Nielsen play.
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        try{General.Log.v();}catch(Exception e){}

        setPlayerStarted(false);

        startPlayingNielsenSdk();
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        try{General.Log.v();}catch(Exception e){}

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        try{General.Log.v();}catch(Exception e){}

    }

    /**
     * Runs after stop. The ExoPlayer instance is released and nulled here, so isPlayerStarted
     * stays true until then.
     */
    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        try{General.Log.v();}catch(Exception e){}

        stopPlayingNielsenSdk();
        if (mSimpleExoPlayer != null) {
            try {
                mSimpleExoPlayer.release();
            } catch (Exception e) {
            } finally{
                mSimpleExoPlayer=null;
            }
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        try{General.Log.v();}catch(Exception e){}
        
    }
    
	public void onMetadata(String key, String value) {
        try{General.Log.v(String.format("Key: [%s] Value: [%s]",key,value));}catch(Exception e){}
	}

	private class IcyStreamMetadataManager {
        private Timer timer;

        public IcyStreamMetadataManager(){
            this(true);
            icyStreamMetadataTitle=null;
            try{General.Log.v();}catch(Exception e){}
        }

        public IcyStreamMetadataManager(boolean firstTime){
            try{General.Log.v();}catch(Exception e){}
            timer = new Timer();
            timer.schedule(new IcyStreamMetadataManagerTask(), firstTime?0:ICY_STREAM_METADATA_DELAY);
        }

        class IcyStreamMetadataManagerTask extends TimerTask {
            @Override
            public void run() {
                try{General.Log.v();}catch(Exception e){}
                timer.cancel();
                if(mSimpleExoPlayer!=null && mSimpleExoPlayer.isLoading()){
                    getIcyStreamMetadata();
                    new IcyStreamMetadataManager(false);
                }
            }
        }
    }
    
    /**
     * Reports progress one second after creation, then every second while mMediaPlayer is set,
     * always with a buffer percent of 100. Each run cancels its own Timer and schedules a new
     * manager, so the chain ends at the first run without a player. The reports run on the Timer
     * thread.
     */
    private class MediaPlayerBufferingUpdateManager {
    	private Timer timer;

        public MediaPlayerBufferingUpdateManager(){
            try{General.Log.v();}catch(Exception e){}

            timer = new Timer();
            timer.schedule(new MediaPlayerBufferingUpdateTask(), 1000);
        }

        class MediaPlayerBufferingUpdateTask extends TimerTask {
            @Override
            public void run() {
                try{General.Log.v();}catch(Exception e){}

                timer.cancel();
                if(mMediaPlayer!=null){
                	onMediaPlayerBufferingUpdate(mMediaPlayer,100);
                	new MediaPlayerBufferingUpdateManager();
                }
            }
        }
    }
    
    /**
     * Reports every 2 s while ratings are on and an ExoPlayer, Triton or AAC player field is set.
     * Each run schedules the next on a new Timer, so the chain ends at the first run that finds
     * none. MediaPlayer sessions do not keep it going.
     */
    private class MonitorNielsenPlayheadManager {
        private Timer timer;

        public MonitorNielsenPlayheadManager() {
            try{General.Log.v();}catch(Exception e){}

            if (LocalModel.nielsenRatingsEnabled()) {
                timer = new Timer();
                timer.schedule(new MonitorNielsenPlayheadTask(), 2000);
            }
        }

        class MonitorNielsenPlayheadTask extends TimerTask {
            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                timer.cancel();

                final AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();
                if (nielsenAppSdk != null)
                    if (mAACPlayer!=null || mSimpleExoPlayer!=null || mTritonPlayer!=null) {
                        Calendar cal = Calendar.getInstance();
                        long time = 0;
                        if (cal != null)
                            time = cal.getTimeInMillis() / 1000;
                        // The playhead sent is wall-clock time in Unix seconds, not the stream
                        // position.
                        nielsenAppSdk.setPlayheadPosition(time);
                        new MonitorNielsenPlayheadManager();
                    }
            }
        }
    }

    private void getIcyStreamMetadata() {
        try{General.Log.v();}catch(Exception e){}

        try {
            IcyStreamMetadata icyStreamMeta = new IcyStreamMetadata(new URL(audioPlayerURL));
            String streamTitle=icyStreamMeta.getStreamTitle();
            if(streamTitle!=null && (icyStreamMetadataTitle==null || !icyStreamMetadataTitle.equals(streamTitle)) && mSimpleExoPlayer!=null && mSimpleExoPlayer.isLoading()){
                icyStreamMetadataTitle=streamTitle;
                onMetadata(ICY_STREAM_METADATA_TITLE, streamTitle);
            }
        }catch(Exception e){ }

    }

    /**
     * Seeks to a whole percentage of the duration, using integer division. Example: a 123456 ms
     * track at 50 gives 1234 × 50 = 61700 ms. Only MediaPlayer audio can seek.
     */
    @Override
    protected void seekMediaPlayer(String playProgressPercent){
        if(mMediaPlayer!=null)
            mMediaPlayer.seekTo((mMediaPlayer.getDuration()/100)*Integer.parseInt(playProgressPercent));
    }

    /**
     * Only MediaPlayer audio can pause. The notification is rebuilt 100 ms later on the calling
     * thread's looper, when isPlaying reports false, so it offers Resume.
     */
    @Override
    protected void pauseMediaPlayer(){
        if(mMediaPlayer!=null){
            mMediaPlayer.pause();
            setPlayerPaused();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
		            try{General.Log.v();}catch(Exception e){}

		            showNotificationAsync(currentMetadata,currentImage,true,false);
				}
			}, 100);
        }
    }

    /**
     * The reverse of pause: after 100 ms the rebuilt notification sees the player playing and
     * offers Pause for pausable audio.
     */
    @Override
    protected void resumeMediaPlayer(){
        if(mMediaPlayer!=null) {
            mMediaPlayer.start();
            setPlayerResumed();

        	new Handler().postDelayed(new Runnable() {
        		@Override
        		public void run() {
    	            try{General.Log.v();}catch(Exception e){}

    	            showNotificationAsync(currentMetadata,currentImage,true,false);
        		}
        	}, 100);
        }
    }
}
