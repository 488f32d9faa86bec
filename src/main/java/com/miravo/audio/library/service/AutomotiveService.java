/*
 * Exposes radio stations, personality feeds and downloaded podcast episodes to a car media client
 * through a MediaSession and a browsable menu tree, while a subclass does the actual audio
 * playback. onLoadChildren builds each menu on a worker thread from JSON kept in LocalModel
 * (favorites, recents, findable feeds, downloads, a personality calendar) and remembers the last
 * list in mMediaMetadataStations plus a media-id index. Session callbacks and voice search put a
 * MediaMetadata into mMediaMetadataCurrentStation and call play(). play() either starts a
 * downloaded podcast or requests feed details, whose callback picks a stream URL and passes it to
 * the abstract playAudioUrl. The subclass reports back through the protected setPlaybackState*,
 * audioServiceProgress and playFeed* methods, which emit start and stop events, cache podcast
 * progress, update recents and trigger now-playing lookups; audio focus changes stop the stream
 * and, after a transient loss, replay the current item.
 */
package com.miravo.audio.library.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miravo.audio.library.R;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.PodcastDownloader;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaSession, MediaMetadata and MediaBrowser framework classes used throughout need API 21.
 * The class is abstract because playAudioUrl, stopAudioPlayers and the media player controls at
 * the end must come from a subclass that owns the players.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AutomotiveService extends WebPollingService implements AudioManager.OnAudioFocusChangeListener, IFeedModelCallback, IClipStreamModelCallback, IMAMSModelCallback {
    /**
     * Keys read from station JSON objects in the findable feeds, favorites, recents and feed
     * detail responses. CATEGORY drives the Near Me menu, FORMAT doubles as the genre name, and
     * PARENT_FEED marks a child feed, so an entry without it is treated as the main feed.
     */
    private static final String CATEGORY                    = "category";
    private static final String FORMAT                      = "format";
    private static final String MARKET                      = "market";
    private static final String SCHEDULE                    = "schedule";
    private static final String STATIONS                    = "stations";
    private static final String PARENT_FEED                 = "parent_feed";

    /**
     * FEED_NAME and FEED_SMALL_LOGO_URL come from the personality calendar, FEED_OWNER holds a
     * nested JSON object in feed details, and the public FEED_NATIVE_* keys find the nested native
     * streaming block that playFeed reads a mount point from.
     */
    private static final String FEED_NAME                   = "feed_name";
    private static final String FEED_CODE                   = "feed_code";
    private static final String FEED_OWNER                  = "feed_owner";
    private static final String FEED_SMALL_LOGO_URL         = "feed_small_logo_url";
    public static final String  FEED_NATIVE_STREAMING_SDK   = "native_streaming_sdk";
    public static final String  FEED_NATIVE_PROVIDER        = "provider";
    public static final String  FEED_NATIVE_PROVIDER_TRITON = "triton";
    public static final String  FEED_TRITON_MOUNT_POINT     = "mount_point";

    /**
     * Keys read from the clip stream response in refreshMediaMetadata; CLIPS names the array of
     * clips and SONG is the clip type text that marks a song.
     */
    private static final String SONG_DETAIL_ALBUM_NAME  = "song-detail-album-name";
    private static final String DEFAULT_NOW_PLAYING     = "default_now_playing";
    private static final String NOW_PLAYING             = "now_playing";
    private static final String DETAIL_IMAGE_URL        = "detail-image-url";
    private static final String CLIP_SUBTITLE           = "clip-subtitle";
    private static final String CLIP_TYPE_TEXT          = "clip-type-text";
    private static final String CLIP_TITLE              = "clip-title";
    private static final String BAND_CODE               = "band_code";
    private static final String RADIO_STATION           = "radio-station";
    private static final String CLIPS                   = "chits";
    private static final String SONG                    = "song";

    /**
     * OCCURRING is read as a boolean string on personality stations and separates on-air entries
     * from off-air ones.
     */
    private static final String OCCURRING               = "occurring";
    private static final String TILE_URL                = "tile_url";
    private static final String NAME                    = "name";
    private static final String FREQUENCY_BAND          = "frequency_band";

    /**
     * STREAM_URL is the playable address in a feed detail entry; CITY and STATE are read from a
     * station's market object by getMarket.
     */
    private static final String STREAM_URL              = "stream_url";
    private static final String CITY                    = "city";
    private static final String STATE                   = "state";

    /**
     * The PODCAST_* keys read both download records from PodcastDownloader and podcast entries
     * stored in recents, so both must share these key names. PODCAST_URL is also the media id of a
     * podcast item.
     */
    private static final String MEDIA_PODCASTS_MENU_TITLE   = "Podcasts";
    private static final String PODCAST_CATEGORY            = "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY";
    private static final String PODCAST_FEED_CODE           = "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE";
    private static final String PODCAST_IMAGE               = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE";
    private static final String PODCAST_PUB_DATE            = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE";
    private static final String PODCAST_SHOW_URL            = "show_url";
    private static final String PODCAST_SUBTITLE            = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE";
    private static final String PODCAST_TITLE               = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE";
    private static final String PODCAST_URL                 = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL";

    /**
     * Texts shown either as the error message of an error playback state or as the subtitle of the
     * current station metadata; STATION_LIVE_ON_AIR is the subtitle of on-air personality
     * stations.
     */
    private static final String STATION_NOT_FOUND           = "No match found.";
    private static final String STATION_UNAVAILABLE         = "Station Not Currently Available.";
    private static final String PODCAST_UNAVAILABLE         = "Podcast Not Currently Available.";
    private static final String STATION_LIVE_ON_AIR         = "\u2022 Live On Air";

    /**
     * Media ids of the browsable menu entries that onLoadChildren dispatches on. MEDIA_GENRE_MENU
     * ends in a colon and is a prefix: a genre entry's id is the prefix plus the genre, such as
     * MEDIA_GENRE_MENU:Rock, which loadMediaMetadataGenreStations splits back into Rock.
     */
    private static final String MEDIA_SESSION_NAME          = "AutomotiveService";
    private static final String MEDIA_ROOT_MENU             = "MEDIA_ROOT_MENU";
    private static final String MEDIA_RECENTS_MENU          = "MEDIA_RECENTS_MENU";
    private static final String MEDIA_RECENTS_MENU_TITLE    = "Recent";
    private static final String MEDIA_PODCASTS_MENU         = "MEDIA_PODCASTS_MENU";
    private static final String MEDIA_FAVORITES_MENU        = "MEDIA_FAVORITES_MENU";
    private static final String MEDIA_FAVORITES_MENU_TITLE  = "Favorites";
    private static final String MEDIA_NEAR_MENU             = "MEDIA_NEAR_MENU";
    private static final String MEDIA_NEAR_MENU_TITLE       = "Near Me";
    private static final String MEDIA_GENRE_MENU            = "MEDIA_GENRE_MENU:";
    private static final String MEDIA_ALL_MENU              = "MEDIA_ALL_MENU";
    private static final String MEDIA_ALL_MENU_TITLE        = "All Stations";
    private static final String MEDIA_PERSONALITY_MENU      = "MEDIA_PERSONALITY_MENU";

    /**
     * Static, so it is shared by all instances; onAndroidAutoStarted sets it true and getConfig
     * sets it false after its first call, so configuration is fetched at most once per session
     * start.
     */
    private static boolean mGetConfig = true;

    /**
     * Exists from createMediaSession until releaseMediaSession; many methods below call it without
     * a null check, so they assume a running session.
     */
    private MediaSession mMediaSession;
    /**
     * Root and genre menus are cached after the first build; the root is rebuilt with reload true
     * when a new MAMS application arrives, the genre menu is kept for the life of the instance.
     */
    private ArrayList<MediaMetadata> mMediaMetadataRootMenu;
    private ArrayList<MediaMetadata> mMediaMetadataGenreMenu;
    /**
     * The playable list most recently loaded by a menu; getCurrentTrack and
     * playCurrentStationByVoiceSearch pick from it. In a single station app it is the same list
     * object as the root menu.
     */
    private ArrayList<MediaMetadata> mMediaMetadataStations;
    /**
     * Synchronized because onLoadChildren fills it on worker threads while session callbacks read
     * it. Keyed by media id, entries are overwritten but never removed, so an item from any menu
     * loaded earlier can still be played by id.
     */
    private final Map<String, MediaMetadata> mMediaMetadataIndex = Collections.synchronizedMap(new HashMap<String, MediaMetadata>());
    /**
     * Raw personality calendar JSON; voice search reuses it when present, and loading the
     * personality menu always fetches it again.
     */
    private String mPersonalityCalendar;
    /**
     * The item that play() acts on. Its media id is a feed code for a station, a calendar key for
     * a personality station, or an episode URL for a podcast, which isPodcast tells apart.
     */
    private MediaMetadata mMediaMetadataCurrentStation;
    /**
     * Set when a menu is loaded or a voice match is made, and reported with the station feed start
     * event in play().
     */
    private StationFeedStartSource mMediaStartSource;
    /**
     * Whole seconds as strings, filled by audioServiceProgress. A null mPodcastPlayedSeconds means
     * the next progress report is the first for this episode and triggers the podcast start event.
     */
    private String mPodcastDuration;
    private String mPodcastPlayedSeconds;
    /**
     * JSON of what is playing: the main feed entry from feed details, or the download record for a
     * podcast. It is saved into recents once playback starts and read for podcast event fields.
     */
    private JSONObject mStation;
    /**
     * Media id of the requested item, set by play() and setPlaybackStatePlaying and cleared when
     * playback stops, which is also the point where stop events are emitted for it.
     */
    private String mStationCode;
    /**
     * Feed code of the entry whose stream was handed to the player; while non-null a stream stop
     * event is still owed, and clip stream results are matched against it.
     */
    private String mStreamingStationCode;

    /**
     * Android Auto has Started
     */
    protected void onAndroidAutoStarted() {
        // Logging is wrapped so an exception from the logger is swallowed and never aborts the
        // method; every method below repeats this pattern.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The session must exist before anything else, since createMediaSession also restores the
        // recent station and publishes its metadata on the new session.
        createMediaSession();

        // Location updates are requested only for portal apps that are not web launch apps;
        // onLocationChanged then refreshes the MAMS application with the new coordinates.
        // onAndroidAutoStopped applies the same test when stopping them.
        if (LocalModel.getIsPortalApp()) {
            if (!LocalModel.getMAMSIsWebLaunchApp()) {
                // NOTE: Only for Portals
                requestLocationUpdates();
            }
        }

        // NOTE: Force Check Config on first launch
        mGetConfig = true;
    }

    /**
     * Android Auto has Stopped
     */
    protected void onAndroidAutoStopped() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Releasing the session nulls mMediaSession, so transport callbacks stop arriving before
        // the app stop events are sent.
        releaseMediaSession();

        if (LocalModel.getIsPortalApp()) {
            if (!LocalModel.getMAMSIsWebLaunchApp()) {
                // NOTE: Only for Portals
                stopListeningForLocationUpdates();
            }
        }

        // Focus stop is sent before app stop, the reverse of the start then focus start order used
        // by setContext.
        eventAppStopFocus();
        eventAppStop();
    }

    /**
     * Creates the session, installs the transport callbacks, publishes the session token to
     * browser clients and restores the most recent station so the client has an item to show
     * before the user picks one.
     */
    private void createMediaSession() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The name only tags the session; it is not a media id.
        mMediaSession = new MediaSession(this, MEDIA_SESSION_NAME);
        mMediaSession.setCallback(
            new MediaSession.Callback() {
                /**
                 * Override to handle requests to play from a voice search query.
                 *
                 * @param query
                 *            The search that is being performed.
                 * @param extras
                 *            Optional extras that can include extra information about the query.
                 */
                @Override
                public void onPlayFromSearch(final String query, final Bundle extras) {
                    // The search work is deferred and moved off this thread inside
                    // playMusicByVoiceSearch.
                    playMusicByVoiceSearch(query, extras);
                }

                /**
                 * Override to handle requests to play a specific mediaId.
                 */
                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    // Stopping first closes out whatever was playing, emitting its stop events and
                    // clearing mStationCode, before the new item replaces the current station.
                    setPlaybackStateStopped(false, false);
                    // Looks the id up in the index and then in the current list; a null result
                    // makes play() publish STATION_NOT_FOUND.
                    mMediaMetadataCurrentStation = getCurrentTrack(mediaId);
                    play();
                }

                /**
                 * Override to handle requests to begin playback.
                 */
                @Override
                public void onPlay() {
                    // Replays the current item if one is chosen, otherwise picks the first item of
                    // the current list; with neither, the request does nothing.
                    if (mMediaMetadataCurrentStation != null) {
                        play();
                    } else if (mMediaMetadataStations != null) {
                        mMediaMetadataCurrentStation = getCurrentTrack();
                        play();
                    }
                }

                /**
                 * Override to handle requests to pause playback.
                 */
                @Override
                public void onPause() {
                    // isStreaming yields a string, so Boolean.valueOf accepts only true in any
                    // letter case. Pause fully stops the stream like onStop, but leaves the
                    // metadata as it is.
                    if (Boolean.valueOf(isStreaming())) {
                        abandonAudioFocus();
                        stopAudioPlayers(true);
                        setPlaybackStateStopped(false, false);
                    }
                }

                /**
                 * Override to handle requests to skip to the previous media item.
                 */
                @Override
                public void onSkipToPrevious() {
                    //Restart Current Podcast Episode
                    pauseMediaPlayer();
                    // Pauses, seeks to zero and clears the cached progress so the episode restarts
                    // from the beginning; a return from the catch still runs the finally block, so
                    // the player always resumes.
                    try {
                        seekMediaPlayer(String.valueOf(0));

                        // NOTE: Reset Cache
                        String title = mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                        // Podcast subtitles are built as subtitle, category. A subtitle without a
                        // comma makes subTitleSplit[1] throw, which ends the cache reset through
                        // the catch.
                        String subTitle = mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
                        // Rebuilds the key from the first two comma parts; for Episode 5, News the
                        // split gives Episode 5 and a part starting with a space, so the rejoined
                        // text keeps the space; any third part is dropped.
                        String[] subTitleSplit = subTitle.split(",");
                        subTitle = String.format("%s,%s", subTitleSplit[0], subTitleSplit[1]);
                        // A null progress is stored under this title and subtitle, replacing
                        // whatever position was cached for them.
                        LibraryService.setCachedPodcastProgress(title, subTitle, null);
                    } catch (Exception ex) {
                        return;
                    } finally {
                        // Runs after both the normal path and the early return in the catch.
                        resumeMediaPlayer();
                    }
                }

                /**
                 * Override to handle requests to stop playback.
                 */
                @Override
                public void onStop() {
                    // Same as onPause except that refreshMetadata is true, so the station metadata
                    // is published again after stopping.
                    if (Boolean.valueOf(isStreaming())) {
                        abandonAudioFocus();
                        stopAudioPlayers(true);
                        setPlaybackStateStopped(true, false);
                    }
                }

                // No custom actions are added to the playback state, so this only delegates to the
                // default handler.
                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);
                }
            }
        );
        // Without these flags the session would not receive media button and transport control
        // events.
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setActive(true);

        // Publishing the token lets connected browser clients bind to this session for control and
        // metadata.
        setSessionToken(mMediaSession.getSessionToken());

        // Must run after the session is active, since it sets playback state and metadata on it.
        restoreRecentStation();
    }

    /**
     * Guarded so that a second stop, or a stop without a start, does nothing.
     */
    private void releaseMediaSession() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * Picks the default item from the current list, as used when no media id is given.
     */
    private MediaMetadata getCurrentTrack()
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return getCurrentTrack(null);
    }

    /**
     * With a media id, the index entry is the starting result and a match in the current list
     * replaces it; with no id, the first item of the list is returned unless it is a podcast still
     * being downloaded. For a list starting with a downloading podcast the result is null, not the
     * second item.
     */
    private MediaMetadata getCurrentTrack(String mediaId)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // A null id skips the index lookup so that only the first-item rule below applies.
        MediaMetadata currentTrack = mediaId != null ? mMediaMetadataIndex.get(mediaId) : null;

        if (mMediaMetadataStations != null) {
            if (mediaId != null) {
                // NOTE: Play Station Media Id
                for (MediaMetadata metadata : mMediaMetadataStations) {
                    String metadataMediaId = metadata.getDescription().getMediaId();
                    if (metadataMediaId.equals(mediaId)) {
                        currentTrack = metadata;
                        break;
                    }
                }
            } else if (!mMediaMetadataStations.isEmpty()) {
                // NOTE: Play First Station or Podcast
                String metadataMediaId = mMediaMetadataStations.get(0).getDescription().getMediaId();
                // PodcastDownloader.isDownloading returning -1 is treated as no download in
                // progress, the same test used when listing podcasts and recents.
                if (!isPodcast(metadataMediaId) || (isPodcast(metadataMediaId) && PodcastDownloader.isDownloading(metadataMediaId, PODCAST_URL) == -1)) {
                    currentTrack = mMediaMetadataStations.get(0);
                }
            }
        }

        return currentTrack;
    }

    /**
     * Needs a network connection and a current item with a media id; it then publishes buffering
     * and either plays a downloaded podcast directly or requests feed details, whose answer
     * arrives in onFeedResult or onFeedException. Any other case publishes STATION_NOT_FOUND.
     */
    private void play() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (LocalModel.isNetworkConnected()) {
            if (mMediaMetadataCurrentStation != null) {
                // mStationCode is set before buffering is published, because
                // setPlaybackStateBuffering uses it to decide whether to send a stream start
                // request event.
                mStationCode = mMediaMetadataCurrentStation.getDescription().getMediaId();
                if (mStationCode != null)
                {
                    // Publishes buffering and the chosen item's metadata so the client shows it
                    // while the stream is looked up.
                    setPlaybackStateBuffering();

                    if (isPodcast(mStationCode)) {
                        // NOTE: Play Podcast
                        playPodcast();
                    } else {
                        // Station Start
                        eventStationFeedStart(mMediaStartSource, mStationCode);

                        // NOTE: Get Feed Details
                        FeedModelAdapter adapter = new FeedModelAdapter(this);
                        // The query comes from a string resource resolved against the MAMS host;
                        // adapter.get returns at once and later calls back this service through
                        // IFeedModelCallback.
                        String url = resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery));
                        adapter.get(url, mStationCode);
                    }
                    // Returning here skips the not-found error that follows for a missing item or
                    // id.
                    return;
                }
            }
            setPlaybackStateError(STATION_NOT_FOUND);
        } else {
            // Offline requests are shown as a stopped, failed state with the unavailable text as
            // the subtitle.
            playFeedError(STATION_UNAVAILABLE);
        }
    }

    /**
     * Clears the transient focus flag so a later focus gain does not replay, stops the players and
     * publishes an error state with the given message.
     */
    private void setPlaybackStateError(String error) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: Error States Close Audio Focus
        mAudioFocusLossTransient = false;

        stopAudioPlayers(false);
        mMediaSession.setPlaybackState(buildErrorState(error));
    }

    /**
     * Skips publishing when no session exists, for example after onAndroidAutoStopped.
     */
    private void setPlaybackState(int state) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (mMediaSession != null) {
            mMediaSession.setPlaybackState(buildState(state));
        }
    }

    /**
     * Keeps the older two-argument form; ended defaults to false, so a podcast stop reports a user
     * stop with the last played seconds.
     */
    protected void setPlaybackStateStopped(final boolean refreshMetadata, final boolean failed) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        setPlaybackStateStopped(refreshMetadata, failed, false);
    }

    /**
     * Publishes stopped, then emits stop events while the codes and mStation are still set, clears
     * them, polls and optionally republishes the current metadata. The events must come before the
     * clearing, since they read mStationCode, mStation and the podcast progress fields.
     */
    protected void setPlaybackStateStopped(final boolean refreshMetadata, final boolean failed, final boolean ended) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        setPlaybackState(PlaybackState.STATE_STOPPED);

        if (mStreamingStationCode != null) {
            // failed selects a failure reason for the stream stop, otherwise it is reported as a
            // user stop.
            eventStreamStop(failed? AudioStopReason.STOP_REASON_FAILURE : AudioStopReason.STOP_REASON_USER, mStreamingStationCode, null, null);
            mStreamingStationCode = null;
        }

        // Null when nothing was requested since the last stop, so repeated stops emit no duplicate
        // feed or podcast stop events.
        if (mStationCode != null) {
            if (isPodcast(mStationCode)) {
                // Podcast Stop
                String feedCode = General.getText(mStation, PODCAST_FEED_CODE);
                String title = General.getText(mStation, PODCAST_TITLE);
                String subtitle = General.getText(mStation, PODCAST_SUBTITLE);
                String publicationDate = General.getText(mStation, PODCAST_PUB_DATE);
                String url = General.getText(mStation, PODCAST_URL);
                String showUrl = General.getText(mStation, PODCAST_SHOW_URL);
                // When the episode ended, the played time is reported as the full duration: with
                // duration 1800 and last progress 1795, ended reports 1800 and reason ended,
                // otherwise 1795 and reason user.
                eventPodcastStop(title, subtitle, publicationDate, mPodcastDuration, ended ? mPodcastDuration : mPodcastPlayedSeconds, ended ? AudioStopReason.STOP_REASON_ENDED : AudioStopReason.STOP_REASON_USER, feedCode, url, showUrl);
                mPodcastPlayedSeconds = null;
                mPodcastDuration = null;
            } else {
                // Station Feed Stop
                eventStationFeedStop(mStationCode);
            }
            // Clearing both marks the stop as reported and drops the item that was playing.
            mStationCode = null;
            mStation = null;
        }

        // mStreamingStationCode is always null here, having been cleared above or null already, so
        // poll receives null.
        poll(mStreamingStationCode);

        // Republishing restores the plain station metadata after now-playing song details were
        // shown.
        if (refreshMetadata) {
            mMediaSession.setMetadata(mMediaMetadataCurrentStation);
        }
    }

    /**
     * Publishes buffering, sends a stream start request event for stations but not podcasts, and
     * publishes the current metadata.
     */
    protected void setPlaybackStateBuffering() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        setPlaybackState(PlaybackState.STATE_BUFFERING);

        if (mStationCode != null && !isPodcast(mStationCode)) {
            eventStreamStartRequest();
        }

        mMediaSession.setMetadata(mMediaMetadataCurrentStation);
    }

    /**
     * Called once a stream or episode is playing: sends the stream start event, asks for
     * now-playing clips, saves the item to recents and rebuilds the current metadata. For podcasts
     * it also seeks to the cached position and resumes the player.
     */
    protected void setPlaybackStatePlaying() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        setPlaybackState(PlaybackState.STATE_PLAYING);

        if (mStreamingStationCode != null) {
            eventStreamStart(AudioStartReason.START_REASON_USER, mStreamingStationCode);
        }

        // The clip stream answer arrives in onClipStreamResult, which updates the metadata and
        // polls again for later updates.
        if (!TextUtils.isEmpty(mStreamingStationCode))
        {
            getClipStream(mStreamingStationCode);
        }

        // mStation is set only after playFeed or playPodcast matched an entry, so a play that
        // never resolved saves nothing to recents.
        if (mStation != null) {
            saveRecentStation(mStation);

            // For a podcast the episode metadata keeps only id, title, subtitle and art; for a
            // station the subtitle becomes the FORMAT of the main feed entry in mStation.
            mStationCode = mMediaMetadataCurrentStation.getDescription().getMediaId();
            if (mStationCode != null) {
                if (isPodcast(mStationCode)) {
                    //Podcast Metadata Progress
                    String title = mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                    // Rebuilding keeps only these four keys, so any display icon or other key of
                    // the menu item is not carried into the playing metadata.
                    mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                            .build();

                    //Resume Podcast from Progress Cache
                    String subTitle = General.getText(mStation, PODCAST_SUBTITLE);
                    // The cached progress is read with the title from the metadata and the
                    // subtitle from mStation, the same pair that audioServiceProgress writes with.
                    if (subTitle != null) {
                        String seconds = getCachedPodcastProgress(title, subTitle);
                        if (seconds != null) {
                            // The cached progress string is passed as is to the subclass, which
                            // takes a position in seconds.
                            seekMediaPlayer(seconds);
                        }
                    }

                    // Resume comes after the seek so playback continues from the cached position
                    // rather than from the start.
                    resumeMediaPlayer();
                } else {
                    //Station Metadata Format
                    mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(mStation, FORMAT))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                            .build();
                }
            }
        }
    }

    /**
     * The subclass reports current and duration in milliseconds as strings; they are kept as whole
     * seconds by integer division, so 125900 becomes 125. The first report for an episode sends
     * the podcast start event, and every report caches the progress value under the episode title
     * and subtitle.
     */
    protected void audioServiceProgress(String current, String duration, String progress) {
        try {
            General.Log.v(duration);
        } catch (Exception ex) {
        }

        // isPodcast is false for a null code, so progress reports when nothing is requested are
        // ignored.
        if (isPodcast(mStationCode)) {
            // NOTE: Set Podcast Duration/Progress
            boolean initializing = (mPodcastPlayedSeconds == null);
            if (current != null) {
                // Integer.valueOf needs plain digits; a value such as 12.5 would throw out of this
                // method.
                mPodcastPlayedSeconds = String.valueOf(Integer.valueOf(current) / 1000);
                mPodcastDuration = String.valueOf(Integer.valueOf(duration) / 1000);
            }
            // A first report with a null current still sends the start event, then with a null
            // duration.
            if (initializing) {
                // NOTE: Podcast Start
                String feedCode = General.getText(mStation, PODCAST_FEED_CODE);
                String title = General.getText(mStation, PODCAST_TITLE);
                String subtitle = General.getText(mStation, PODCAST_SUBTITLE);
                String publicationDate = General.getText(mStation, PODCAST_PUB_DATE);
                String mediaUrl = General.getText(mStation, PODCAST_URL);
                String showUrl = General.getText(mStation, PODCAST_SHOW_URL);
                eventPodcastStart(title, subtitle, publicationDate, mPodcastDuration, feedCode, mediaUrl, showUrl);
            }

            // NOTE: Cache Playback Progress
            String title = mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
            // Without a podcast subtitle in mStation the progress is not cached, and a later play
            // starts from the beginning.
            String subTitle = General.getText(mStation, PODCAST_SUBTITLE);
            if (subTitle != null) {
                setCachedPodcastProgress(title, subTitle, progress);
            }
        }
    }

    /**
     * An error state carries no position, speed 1 and the current elapsed time as its update time.
     */
    private PlaybackState buildErrorState(String error) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return new PlaybackState.Builder()
            .setErrorMessage(error)
            .setState(PlaybackState.STATE_ERROR, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
            .build();
    }

    /**
     * Podcasts allow pause and skip to previous, live streams allow stop instead; both keep play,
     * play from search and play from media id. The choice follows the current item, so it changes
     * as soon as a different item is selected.
     */
    private PlaybackState buildState(int state) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        if (mMediaMetadataCurrentStation != null && isPodcast(mMediaMetadataCurrentStation.getDescription().getMediaId())) {
            // NOTE: Pause/Skip to Previous Enabled
            stateBuilder.setActions(PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);
        } else {
            // NOTE: Play/Stop Only
            stateBuilder.setActions(PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP);
        }
        // The three-argument setState stamps the state with the current elapsed realtime.
        stateBuilder.setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        return stateBuilder.build();
    }

    /**
     * Normalizes a spoken query: uppercases it, removes a trailing ON plus the app name, a leading
     * GENRE and a trailing MUSIC, then trims. If the app name were WAVE, country music on wave
     * becomes COUNTRY MUSIC ON WAVE, then COUNTRY MUSIC, then COUNTRY. Null or empty input is
     * returned unchanged.
     */
    private String formatVoiceSearchQuery(String query) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (!TextUtils.isEmpty(query)) {
            query = query.toUpperCase();

            // The app name suffix is removed before the MUSIC check, since otherwise MUSIC would
            // not be at the end.
            String appName = String.format(" ON %s", getResources().getString(R.string.app_name).toUpperCase());
            if (query.endsWith(appName)) {
                // replace removes every occurrence, not only the one at the end that was tested
                // for.
                query = query.replace(appName, "");
            }

            if (query.startsWith("GENRE ")) {
                query = query.replace("GENRE ", "");
            }

            if (query.endsWith(" MUSIC")) {
                query = query.replace(" MUSIC", "");
            }

            query = query.trim();
        }

        return query;
    }

    /**
     * Used when the query is empty or the app is not a portal. If no list is loaded, favorites are
     * loaded for portal apps that are not web launch and personality stations for web launch apps;
     * other apps keep the list that the root menu set. An empty query replays the current item or
     * takes the first of the list; otherwise the first title that contains the query is played.
     */
    private boolean playCurrentStationByVoiceSearch(String query) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        query = formatVoiceSearchQuery(query);

        if (mMediaMetadataStations == null || mMediaMetadataStations.isEmpty()) {
            if (!LocalModel.getMAMSIsWebLaunchApp()) {
                if (LocalModel.getIsPortalApp()) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_FAVORITE;
                    loadMediaMetadataFavoriteStations();
                }
            } else {
                mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                loadMediaMetadataPersonalityStations();
            }
        }

        // An empty query after formatting, for example one that held only the app name suffix, is
        // treated as a plain play request.
        if (TextUtils.isEmpty(query)) {
            if (mMediaMetadataCurrentStation != null) {
                // Replaying the current item reports the recent source, overwriting whatever
                // source the last menu load set.
                mMediaStartSource = StationFeedStartSource.START_SOURCE_RECENT;
                play();
                return true;
            }

            mMediaMetadataCurrentStation = getCurrentTrack();
            if (mMediaMetadataCurrentStation != null) {
                play();
                return true;
            }
        } else if (mMediaMetadataStations != null) {
            for (MediaMetadata stationMediaMetadata : mMediaMetadataStations) {
                String stationName = stationMediaMetadata.getDescription().getTitle().toString();

                if (!TextUtils.isEmpty(stationName)) {
                    stationName = stationName.toUpperCase();

                    // contains already covers the equals, startsWith and endsWith tests, so any
                    // title containing the query matches, in list order.
                    if (stationName.equals(query) || stationName.startsWith(query) || stationName.endsWith(query) || stationName.contains(query)) {
                        mMediaMetadataCurrentStation = stationMediaMetadata;
                        play();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Scans the findable feeds in order and plays the first whose uppercase FORMAT contains the
     * normalized query, with FORMAT as the subtitle. A null genre stays null after formatting,
     * contains then throws, and the catch turns that into false; any other JSON error also ends
     * the scan with false.
     */
    private boolean playStationGenreByVoiceSearch(String query) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        query = formatVoiceSearchQuery(query);

        String stations = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(stations)) {
            try {
                JSONArray array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    // Each element is copied through its text into a new JSONObject before
                    // reading.
                    JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                    String format = General.getText(station, FORMAT);
                    format = format.toUpperCase();
                    if (format.equals(query) || format.startsWith(query) || format.endsWith(query) || format.contains(query)) {
                        // NOTE: Genre Match
                        mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                            .build();
                        // Stopping first with refresh true closes out the previous item and
                        // publishes the newly chosen metadata before play() starts it.
                        setPlaybackStateStopped(true, false);
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                        play();
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Matches station names in the findable feeds: with exactSearch only a name equal to the
     * normalized query matches, otherwise any name containing it. The match uses the market as
     * subtitle and is played after the previous item is stopped.
     */
    private boolean playStationByVoiceSearch(String query, boolean exactSearch) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        query = formatVoiceSearchQuery(query);

        String stations = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(stations)) {
            try {
                JSONArray array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                    String stationName = General.getText(station, NAME);
                    stationName = stationName.toUpperCase();
                    // Both sides are uppercase, so a query for rock fm matches a station named
                    // Rock FM in either mode.
                    if (stationName.equals(query) || (!exactSearch && (stationName.startsWith(query) || stationName.endsWith(query) || stationName.contains(query)))) {
                        // NOTE: Station Match
                        mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, getMarket(station))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                            .build();
                        setPlaybackStateStopped(true, false);
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                        play();
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Same matching as playStationByVoiceSearch but over the stations object of the personality
     * calendar, whose keys are the media ids. The calendar is fetched synchronously only when none
     * is cached.
     */
    private boolean playPersonalityStationByVoiceSearch(String query, boolean exactSearch) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        query = formatVoiceSearchQuery(query);

        String group = LocalModel.getMAMSPreferredFeedCode(null);
        // Reuses the calendar stored by an earlier personality menu load or search instead of
        // fetching it again.
        if (TextUtils.isEmpty(mPersonalityCalendar)) {
            mPersonalityCalendar = getPersonalityCalendarSynchronously(LocalModel.getContext(), group);
        }

        if (!TextUtils.isEmpty(mPersonalityCalendar)) {
            try {
                // Any JSON error in the calendar ends the search with false through the catch
                // below.
                JSONObject calendar = new JSONObject(mPersonalityCalendar);
                JSONObject stations = calendar.getJSONObject(STATIONS);
                Iterator<?> keys = stations.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String data = stations.getString(key);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject station = new JSONObject(data);
                        String stationName = General.getText(station, FEED_NAME);
                        stationName = stationName.toUpperCase();
                        if (stationName.equals(query) || (!exactSearch && (stationName.startsWith(query) || stationName.endsWith(query) || stationName.contains(query)))) {
                            // NOTE: Personality Station Match
                            mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, key)
                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, FEED_NAME))
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, FEED_SMALL_LOGO_URL))
                                    .build();
                            setPlaybackStateStopped(true, false);
                            mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                            play();
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Waits one second on a Handler bound to the calling thread, marks a transient focus loss and
     * stops the players, then matches the query on a new worker thread because the matchers make
     * blocking calls. If no matcher reports success, an error state with STATION_NOT_FOUND is
     * published.
     */
    private void playMusicByVoiceSearch(final String query, final Bundle extras) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: Allow Time for Audio Players to Restart
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception ex) {
                }

                // While this flag is true hasAudioFocus is false, so clip stream results are
                // ignored until requestAudioFocus clears it during the new play.
                mAudioFocusLossTransient = true;
                stopAudioPlayers(mAudioFocusLossTransient);

                new Thread(new Runnable() {
                    /**
                     * Match the voice search query against genres, stations or personality stations.
                     */
                    @Override
                    public void run() {
                        try {
                            General.Log.v();
                        } catch (Exception ex) {
                        }

                        boolean messageSent = false;

                        // For portal apps that are not web launch: a genre-focused request uses
                        // the genre extra, otherwise exact name, then partial name, then genre.
                        // Web launch DJ apps try exact then partial personality names. Other web
                        // launch types report success without playing. Empty queries and
                        // non-portal apps use the current station search.
                        if (!TextUtils.isEmpty(query) && LocalModel.getIsPortalApp()) {
                            if (!LocalModel.getMAMSIsWebLaunchApp()) {
                                // The genre path is chosen only when the focus extra equals the
                                // genre content type from MediaStore.
                                if (TextUtils.equals(extras.getString(MediaStore.EXTRA_MEDIA_FOCUS), MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
                                    String genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
                                    messageSent = playStationGenreByVoiceSearch(genre);
                                } else {
                                    messageSent = playStationByVoiceSearch(query, true);
                                    if (!messageSent) {
                                        messageSent = playStationByVoiceSearch(query, false);
                                        if (!messageSent) {
                                            messageSent = playStationGenreByVoiceSearch(query);
                                        }
                                    }
                                }
                            } else {
                                String type = LocalModel.getMAMSAppType("STATION");
                                // A type other than DJ falls through to the branch that reports
                                // success without starting anything.
                                if (type.equals("DJ")) {
                                    messageSent = playPersonalityStationByVoiceSearch(query, true);
                                    if (!messageSent) {
                                        messageSent = playPersonalityStationByVoiceSearch(query, false);
                                    }
                                } else {
                                    // NOTE: Other web launch app types report no error
                                    messageSent = true;
                                }
                            }
                        } else {
                            messageSent = playCurrentStationByVoiceSearch(query);
                        }

                        // A true result only means a matching item was handed to play(); errors
                        // later in play() are shown by play() itself.
                        if (!messageSent) {
                            setPlaybackStateError(STATION_NOT_FOUND);
                        }
                    }
                }).start();
            }
        }, 1000);
    }

    /**
     * Puts the item first in the stored recents, followed by earlier entries with a different
     * code; earlier podcast entries are kept only if their episode is still in the downloads.
     * Stored A, B, C and saving B gives B, A, C. The scan stops once ten entries are collected.
     */
    private void saveRecentStation(JSONObject recentStation) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Stations are keyed by feed code; a podcast record has none, so its episode URL is the
        // key.
        String stationCode = General.getText(recentStation, FEED_CODE);
        if (TextUtils.isEmpty(stationCode)) {
            // NOTE: Store Podcast Episode URL
            stationCode = General.getText(recentStation, PODCAST_URL);
        }

        try {
            JSONArray recentStations = new JSONArray();
            recentStations.put(recentStation);

            String stations = LocalModel.getRecentStations();
            if (!TextUtils.isEmpty(stations)) {
                JSONArray downloads = PodcastDownloader.getDownloads();
                JSONArray array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject stationObject = array.getJSONObject(i);

                    String stationFeedCode = General.getText(stationObject, FEED_CODE);
                    if (TextUtils.isEmpty(stationFeedCode)) {
                        // NOTE: Podcasts Episode URL
                        stationFeedCode = General.getText(stationObject, PODCAST_URL);
                    }

                    // Skipping the same code keeps the saved item from appearing twice.
                    if (!stationFeedCode.equals(stationCode)) {
                        if (isPodcast(stationFeedCode)) {
                            // With no downloads at all, every earlier podcast entry is dropped.
                            if (downloads.length() > 0) {
                                // NOTE: Validate Podcast by Episode URL for Recent Stations
                                for (int j = 0; j < downloads.length(); j++) {
                                    String url = General.getText(downloads.getJSONObject(j), PODCAST_URL);
                                    if (stationFeedCode.equals(url)) {
                                        recentStations.put(stationObject);
                                    }
                                }
                            }
                        } else {
                            // Station entries are kept without any check.
                            recentStations.put(stationObject);
                        }
                    }

                    // Checked after each entry, so the list holds at most ten items unless one
                    // entry matched several download records.
                    if (recentStations.length() >= 10) {
                        break;
                    }
                }
            }

            // A JSONException anywhere above skips this write and leaves the stored recents as
            // they were.
            LocalModel.setRecentStations(recentStations.toString());
        } catch (JSONException je) {
        }
    }

    /**
     * Loads the recents as the current list and picks its first item, skipping a podcast still
     * being downloaded. If one exists it is published in a stopped state with its metadata and the
     * metadata refresh loop starts.
     */
    private void restoreRecentStation() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: Recent Stations are saved data and stream at the first station
        loadMediaMetadataRecentStations();
        // Only the first recent entry is considered; a null result leaves the session without
        // metadata.
        mMediaMetadataCurrentStation = getCurrentTrack();
        if (mMediaMetadataCurrentStation != null) {
            // This also emits stop events for any codes still set, then publishes the recent
            // item's metadata.
            setPlaybackStateStopped(true, false);

            // NOTE: Keep Media Session metadata refreshed
            refreshMediaSession();
        }
    }
    
    // NOTE: Re-post the session metadata every second while the Media Session exists
    private void refreshMediaSession() {
        // Posts itself again every 1000 ms and re-sets the session's own current metadata each
        // time. The null check applies only when scheduling; once the session is released, the
        // next run throws on the null field, the catch ends the loop.
        if (mMediaSession != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        mMediaSession.setMetadata(mMediaSession.getController().getMetadata());
                        refreshMediaSession();
                    } catch (Exception ex) {
                    }
                }
            }, 1000);
        }
    }

    /**
     * Fetches the MAMS application, and for portal apps that are not web launch the favorite
     * stations, only when none is stored yet. These synchronous calls block the calling thread; on
     * the onLoadChildren path that is a worker thread.
     */
    private void setApplicationContext() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: Save MAMS Application This Session
        if (!LocalModel.hasMAMSApplication()) {
            // The favorites fetch sits inside this branch, so favorites are refreshed here only
            // together with a new application.
            LocalModel.setMAMSApplication(getMAMSApplicationSynchronously(LocalModel.getContext()));

            // NOTE: Save MAMS Favorite Stations This Session
            if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
                LocalModel.setFavoriteStations(getFavoriteStationsSynchronously(LocalModel.getContext()));
            }
        }
    }

    /**
     * Check Config
     * @return - Has Config
     */
    private boolean getConfig() {
        // Fetches configuration only while mGetConfig is set and clears it, so it returns true
        // only on the first call after each session start that gets a non-null config. A server
        // URL in the config is written to the shared preferences.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }


        boolean hasConfig = false;

        if (mGetConfig) {
            // This always sets the flag to false.
            mGetConfig = mGetConfig ? false : true;

            JSONObject config = getConfigSynchronously(LocalModel.getContext());
            if (config != null) {
                hasConfig = true;

                // NOTE: Override Server URL
                String url = General.getText(config, "server_url", null);
                if (url != null && url.length() > 0) {
                    LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", url);
                }
            }
        }

        return hasConfig;
    }

    /**
     * Loads the application data, then sends the app start and focus start events only when
     * getConfig actually fetched a config.
     */
    private void setContext() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        setApplicationContext();

        if (getConfig()) {
            eventAppStart();
            eventAppStartFocus();
        }
    }

    /**
     * Android Auto: Returns the root of the browsable media tree.
     *
     * @param clientPackageName The package name of the application which is
     *     requesting access to this service.
     * @param clientUid The uid of the application which is requesting access to
     *     this service.
     * @param rootHints An optional bundle of service-specific arguments to send to
     *     a MediaBrowserService when connecting and retrieving the root id
     *     for browsing, or null if none.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The same root id is returned for every caller and no extras are given; onLoadChildren
        // dispatches on this id.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return new BrowserRoot(MEDIA_ROOT_MENU, null);
    }

    /**
     * Android Auto: Called by the framework when a client wants to load the list of Stations into a particular category.
     */
    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaItem>> result) {
        // Detaches the result so it can be sent later from a worker thread, then loads the
        // requested menu there, because the loaders make blocking calls. Each branch records the
        // start source first, so a later play reports where the item was chosen; the recents and
        // podcast loaders send null when they have no items.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Must be called before returning, since the result is only sent after this method has
        // finished.
        result.detach();
        new Thread(new Runnable() {
            public void run() {
                if (parentId.equals(MEDIA_ROOT_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_RECENT;
                    // false keeps a cached root menu; it is built only on the first request.
                    result.sendResult(loadMediaMetadataRootMenu(false));
                } else if (parentId.equals(MEDIA_ALL_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                    result.sendResult(loadMediaMetadataGenreMenu());
                } else if (parentId.equals(MEDIA_FAVORITES_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_FAVORITE;
                    result.sendResult(loadMediaMetadataFavoriteStations());
                } else if (parentId.equals(MEDIA_PERSONALITY_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                    result.sendResult(loadMediaMetadataPersonalityStations());
                } else if (parentId.equals(MEDIA_RECENTS_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_RECENT;
                    result.sendResult(loadMediaMetadataRecentStations());
                } else if (parentId.equals(MEDIA_NEAR_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_NEAR;
                    result.sendResult(loadMediaMetadataNearStations());
                } else if (parentId.startsWith(MEDIA_GENRE_MENU)) {
                    mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                    result.sendResult(loadMediaMetadataGenreStations(parentId));
                } else if (parentId.equals(MEDIA_PODCASTS_MENU)) {
                    // START_COURCE_PODCASTS is the enum constant's own spelling.
                    mMediaStartSource = StationFeedStartSource.START_COURCE_PODCASTS;
                    result.sendResult(loadMediaMetadataPodcasts());
                }
            }
        }).start();
    }

    /**
     * Wraps each metadata entry as a MediaItem flagged playable or browsable. Only playable items
     * are added to the media-id index, so menu ids are never resolved by onPlayFromMediaId.
     */
    private List<MediaItem> loadMediaMetadata(ArrayList<MediaMetadata> mediaMetadata, boolean isPlayable)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        List<MediaItem> mediaItems = new ArrayList<>();
        for (MediaMetadata metadata : mediaMetadata) {
            if (isPlayable) {
                // Later loads of the same media id overwrite the index entry with the newer
                // metadata.
                mMediaMetadataIndex.put(metadata.getDescription().getMediaId(), metadata);
            }
            mediaItems.add(new MediaItem(metadata.getDescription(), isPlayable ? MediaItem.FLAG_PLAYABLE : MediaItem.FLAG_BROWSABLE));
        }

        return mediaItems;
    }

    /**
     * Builds the root once, or again when reload is true, inside a lock on this service so
     * concurrent loads cannot build it twice. setContext runs first so the application, favorites
     * and config are in LocalModel before the menu is chosen from them. Web launch apps of a type
     * other than DJ get an empty root.
     */
    private List<MediaItem> loadMediaMetadataRootMenu(boolean reload) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        synchronized (this) {
            if (mMediaMetadataRootMenu == null || reload) {
                // NOTE: Create Root Menu Options
                mMediaMetadataRootMenu = new ArrayList<MediaMetadata>();

                // NOTE: Initialize this Sessions By Client Package Application Context
                setContext();

                if (!LocalModel.getMAMSIsWebLaunchApp()) {
                    if (LocalModel.getIsPortalApp()) {
                        loadPortalAppRoot();
                    } else {
                            loadSingleStationAppRoot();
                    }
                } else {
                    String type = LocalModel.getMAMSAppType("STATION");
                    if (type.equals("DJ")) {
                        loadPersonalityAppRoot();
                    }
                }
            }
            // Portal roots hold browsable folders; every other app kind's root items are flagged
            // playable and indexed.
            return loadMediaMetadata(mMediaMetadataRootMenu, LocalModel.getIsPortalApp() ? false : true);
        }
    }

    /**
     * Adds, in order: Favorites when the stored favorites are neither empty nor an empty JSON
     * array, Recent when recents exist, Near Me and All Stations when search is enabled and
     * findable feeds exist, and Podcasts when downloads exist. Near Me also needs a feed in a NEAR
     * ME category.
     */
    private void loadPortalAppRoot() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: Portal Apps
        String favorites = LocalModel.getFavoriteStations();
        // An empty JSON array text is treated like no favorites, so the folder is not shown.
        if (!TextUtils.isEmpty(favorites) && !favorites.equals("[]")) {
            mMediaMetadataRootMenu.add(
                    new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_FAVORITES_MENU)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_FAVORITES_MENU_TITLE)
                            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_favorites))
                            .build()
            );
        }

        String recents = LocalModel.getRecentStations();
        if (!TextUtils.isEmpty(recents)) {
            mMediaMetadataRootMenu.add(
                    new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_RECENTS_MENU)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_RECENTS_MENU_TITLE)
                            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_recents))
                            .build()
            );
        }

        // The string true is passed to the search-enabled getter, and the result is read with
        // parseBoolean, so only true in any letter case enables search.
        String searchEnabled = LocalModel.getMAMSAppSearchEnabled(String.valueOf(true));
        String searchStations = LocalModel.getMAMSFindableFeeds(null);
        if (Boolean.parseBoolean(searchEnabled) && !TextUtils.isEmpty(searchStations)) {
            if (nearMe()) {
                mMediaMetadataRootMenu.add(
                        new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_NEAR_MENU)
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_NEAR_MENU_TITLE)
                                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_nearby))
                                .build()
                );
            }
            mMediaMetadataRootMenu.add(
                    new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_ALL_MENU)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_ALL_MENU_TITLE)
                            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_stations))
                            .build()
            );
        }

        // NOTE: Load Downloaded Podcasts
        JSONArray podcasts = PodcastDownloader.getDownloads();
        // Podcasts reuse the stations icon.
        if (podcasts.length() > 0) {
            mMediaMetadataRootMenu.add(
                    new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_PODCASTS_MENU)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_PODCASTS_MENU_TITLE)
                            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_stations))
                            .build()
            );
        }
    }

    /**
     * Fetches details for the supported feeds synchronously and makes the first entry without a
     * parent feed the only root item. The root list then also becomes the current station list, so
     * play and voice search work from the root.
     */
    private void loadSingleStationAppRoot()
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: Single Station App with valid Station App Name
        String group = delimitidStationCodesFromSupportedStations(LocalModel.getMAMSSupportedFeeds(null));
        // Blocks the calling thread until the feed details arrive; a null answer leaves the root
        // empty.
        String data = new FeedModelAdapter().getSynchronously(resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery)) , group);
        if (data != null) {
            try {
                JSONArray array = new JSONArray(data);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject station = array.getJSONObject(i);
                        if (station != null) {
                            // Only Use Main Feed
                            String feedCode = General.getText(station, PARENT_FEED, null);
                            if (feedCode == null) {
                                mMediaMetadataRootMenu.add(
                                        new MediaMetadata.Builder()
                                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT))
                                                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                                                .build()
                                );
                                // Aliasing the root list means getCurrentTrack picks this single
                                // station when no id is given.
                                mMediaMetadataStations = mMediaMetadataRootMenu;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The app name becomes the title of the personality folder, which is followed by Recent when
     * recents exist.
     */
    private void loadPersonalityAppRoot() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // NOTE: DJ App
        String personality = LocalModel.getMAMSAppName();
        if (!TextUtils.isEmpty(personality)) {
            mMediaMetadataRootMenu.add(
                    new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_PERSONALITY_MENU)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, personality)
                            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_stations))
                            .build()
            );
        }

        String recents = LocalModel.getRecentStations();
        if (!TextUtils.isEmpty(recents)) {
            mMediaMetadataRootMenu.add(
                    new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_RECENTS_MENU)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_RECENTS_MENU_TITLE)
                            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_recents))
                            .build()
            );
        }
    }

    /**
     * Built once per service instance: collects distinct non-empty FORMAT values from the findable
     * feeds, sorts them and makes one entry per genre with the prefixed id. Formats Rock, Country,
     * Rock and an empty one give Country then Rock.
     */
    private List<MediaItem> loadMediaMetadataGenreMenu() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (mMediaMetadataGenreMenu == null) {
            mMediaMetadataGenreMenu = new ArrayList<MediaMetadata>();
            String stations = LocalModel.getMAMSFindableFeeds(null);
            if (!TextUtils.isEmpty(stations)) {
                try {
                    final List<String> genres = new ArrayList<String>();
                    JSONArray array = new JSONArray(stations);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                        String genre = General.getText(station, FORMAT);
                        if (!TextUtils.isEmpty(genre)) {
                            // contains is case-sensitive, so Rock and ROCK would become two
                            // genres.
                            if (!genres.contains(genre)) {
                                genres.add(genre);
                            }
                        }
                    }

                    // NOTE: Sort List By Genre Name
                    Collections.sort(genres);

                    // NOTE: Create Genre Menu
                    for (String genre : genres) {
                        mMediaMetadataGenreMenu.add(
                                new MediaMetadata.Builder()
                                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.format("%s%s", MEDIA_GENRE_MENU, genre))
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, genre)
                                        .build()
                        );
                    }
                } catch (Exception ex) {
                }
            }
        }

        return loadMediaMetadata(mMediaMetadataGenreMenu, false);
    }

    /**
     * Lists every stored favorite with format as subtitle, makes the list current and indexes it;
     * a JSON error keeps the entries built so far.
     */
    private List<MediaItem> loadMediaMetadataFavoriteStations() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        ArrayList<MediaMetadata> metadataList = new ArrayList<MediaMetadata>();

        String data = LocalModel.getFavoriteStations();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject station = array.getJSONObject(i);
                    metadataList.add(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE)).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME)).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT)).putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL)).build());
                }
            } catch (Exception ex) {
            }
        }

        mMediaMetadataStations = metadataList;
        return loadMediaMetadata(metadataList, true);
    }

    /**
     * Formats a time on a 12-hour clock with a and p suffixes: 13:05 gives HOUR 1 and becomes
     * 1:05p, while 00:30 gives HOUR 0, which is shown as 12, so 12:30a.
     */
    private String formatNextShowTime(Calendar calendar) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String formatNextShowTime = new String();

        String hoursString = String.valueOf(calendar.get(Calendar.HOUR));
        if (hoursString.equals("0")) {
            hoursString = "12";
        }
        formatNextShowTime += hoursString;

        String minutesString = String.valueOf(calendar.get(Calendar.MINUTE));
        // Single-digit minutes get a leading zero, so 5 becomes 05.
        if (minutesString.length() == 1) {
            minutesString = String.format("0%s", minutesString);
        }
        formatNextShowTime += String.format(":%s", minutesString);

        int am_pm = calendar.get(Calendar.AM_PM);
        if (am_pm == Calendar.AM) {
            formatNextShowTime += "a";
        } else {
            formatNextShowTime += "p";
        }

        return formatNextShowTime;
    }

    /**
     * Maps Calendar DAY_OF_WEEK values, where 1 is Sunday and 7 is Saturday, to short names; any
     * other value gives an empty string.
     */
    private String dayNumberToDayOfWeekString(int dayNumber)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String day = new String();

        switch (dayNumber) {
            case 1:
                day = "Sun";
                break;
            case 2:
                day = "Mon";
                break;
            case 3:
                day = "Tue";
                break;
            case 4:
                day = "Wed";
                break;
            case 5:
                day = "Thu";
                break;
            case 6:
                day = "Fri";
                break;
            case 7:
                day = "Sat";
                break;
        }

        return day;
    }

    /**
     * Joins the start day with both times, for example a Tuesday show from 18:00 to 21:00 becomes
     * Tue 6:00p - 9:00p; the end's day is not shown.
     */
    private String formatNextShowDayTime(Calendar calendarStart, Calendar calendarEnd)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String formatNextShowDayTime = new String();
        formatNextShowDayTime += dayNumberToDayOfWeekString(calendarStart.get(Calendar.DAY_OF_WEEK));
        formatNextShowDayTime += String.format(" %s - %s", formatNextShowTime(calendarStart), formatNextShowTime(calendarEnd));

        return formatNextShowDayTime;
    }

    /**
     * Returns the schedule object stored under the feed key, or an empty object when the key is
     * absent or its value is not an object, so callers can iterate it without a null check.
     */
    private JSONObject getFeedSchedule(String group, JSONObject calendar)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        JSONObject station = new JSONObject();
        try {
            Iterator<?> feedCodekeysIterator = calendar.keys();
            while (feedCodekeysIterator.hasNext()) {
                String feedCodeKey = (String) feedCodekeysIterator.next();
                if (feedCodeKey.equals(group))
                {
                    station = calendar.getJSONObject(feedCodeKey);
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return station;
    }

    /**
     * The schedule maps day keys to arrays of objects with start_time and end_time. The instance
     * with the earliest start after now wins and is formatted with its own end time; null is
     * returned when no future instance exists or any time fails to parse.
     */
    private String getNextShowDateTime(String group, JSONObject data){
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String nextShowDateTime = null;
        try {
            // The Z pattern expects a numeric zone offset such as +0000 after the seconds; a time
            // without one fails to parse and the catch returns null.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            Calendar calendarStartNextShowDateTime = null;
            Calendar calendarEndNextShowDateTime = null;
            Calendar calendarStartTime;
            Calendar calendarEndTime;
            // Start times are compared with now as absolute instants, so the zone of the stored
            // text does not affect which show is next.
            Calendar calendarNow = Calendar.getInstance(Locale.US);
            JSONObject schedule = getFeedSchedule(group, data);

            Iterator<?> daykeysIterator = schedule.keys();
            while (daykeysIterator.hasNext()) {
                String daykey = (String) daykeysIterator.next();
                JSONArray timeKeyArray = schedule.getJSONArray(daykey);

                for (int i = 0; i < timeKeyArray.length(); i++) {
                    JSONObject timeKey = timeKeyArray.getJSONObject(i);

                    // Calendar.getInstance uses the device's default zone, so the formatted day
                    // and times are local times.
                    calendarStartTime = Calendar.getInstance();
                    calendarStartTime.setTime(formatter.parse(timeKey.getString("start_time")));
                    if (calendarStartTime.after(calendarNow)) {
                        // Strict comparisons keep the first instance found when two start at the
                        // same moment.
                        if ((calendarStartNextShowDateTime == null) || (calendarStartTime.before(calendarStartNextShowDateTime))) {
                            calendarStartNextShowDateTime = calendarStartTime;
                            calendarEndTime = Calendar.getInstance();
                            calendarEndTime.setTime(formatter.parse(timeKey.getString("end_time")));
                            calendarEndNextShowDateTime = calendarEndTime;
                        }
                    }
                }
            }

            if ((calendarStartNextShowDateTime != null) && (calendarEndNextShowDateTime != null)) {
                nextShowDateTime = formatNextShowDayTime(calendarStartNextShowDateTime, calendarEndNextShowDateTime);
            }
        } catch (Exception ex) {
        }

        return nextShowDateTime;
    }

    /**
     * Sums the whole hours of every scheduled instance of the feed and treats 168 or more, 24
     * times 7, as always on air. A parse error stops the summing and the hours counted so far are
     * still compared.
     */
    private boolean isShow24x7(String group, JSONObject data){
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        int totalHoursForAllShowInstances = 0;
        try {
            Calendar calendarStartTime;
            Calendar calendarEndTime;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            JSONObject schedule = getFeedSchedule(group, data);

            Iterator<?> daykeysIterator = schedule.keys();
            while (daykeysIterator.hasNext()) {
                String daykey = (String) daykeysIterator.next();
                JSONArray timeKeyArray = schedule.getJSONArray(daykey);

                for (int i = 0; i < timeKeyArray.length(); i++) {
                    JSONObject timeKey = timeKeyArray.getJSONObject(i);

                    calendarStartTime = Calendar.getInstance();
                    calendarStartTime.setTime(formatter.parse(timeKey.getString("start_time")));
                    calendarEndTime = Calendar.getInstance();
                    calendarEndTime.setTime(formatter.parse(timeKey.getString("end_time")));

                    // Add 1 Second to Include 23:59:59 in Fuzzy EndTime to Ensure 24x7 Shows
                    calendarEndTime.add(Calendar.SECOND, 1);
                    long duration  = calendarEndTime.getTimeInMillis() - calendarStartTime.getTimeInMillis();
                    // toHours truncates, so an instance of 90 minutes adds 1 hour.
                    long hours = TimeUnit.MILLISECONDS.toHours(duration);
                    totalHoursForAllShowInstances += hours;
                }
            }
        } catch (Exception ex) {
        }

        return (totalHoursForAllShowInstances >= 168);
    }

    /**
     * Fetches the personality calendar synchronously on every call, replacing the cached one.
     * On-air stations that are scheduled all week come first, then other on-air stations, then
     * off-air stations with their next show time as subtitle; within each group the order follows
     * the JSON key iteration.
     */
    private List<MediaItem> loadMediaMetadataPersonalityStations() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        ArrayList<MediaMetadata> metadataList = new ArrayList<MediaMetadata>();

        String group = LocalModel.getMAMSPreferredFeedCode(null);
        mPersonalityCalendar = getPersonalityCalendarSynchronously(LocalModel.getContext(), group);
        if (!TextUtils.isEmpty(mPersonalityCalendar)) {
            try {
                ArrayList<MediaMetadata> mActiveStations24x7 = new ArrayList<MediaMetadata>();
                ArrayList<MediaMetadata> mActiveStations = new ArrayList<MediaMetadata>();
                ArrayList<MediaMetadata> mInactiveStations = new ArrayList<MediaMetadata>();

                JSONObject calendar = new JSONObject(mPersonalityCalendar);
                JSONObject stations = calendar.getJSONObject(STATIONS);
                JSONObject schedule = calendar.getJSONObject(SCHEDULE);
                Iterator<?> keys = stations.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String data = stations.getString(key);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject station = new JSONObject(data);

                        // A missing occurring value defaults to false, so such a station is listed
                        // as off air.
                        boolean occurring = Boolean.valueOf(General.getText(station, OCCURRING, "false"));
                        if (occurring) {
                            if (isShow24x7(key, schedule))
                            {
                                mActiveStations24x7.add(new MediaMetadata.Builder()
                                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, key)
                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                                        General.getText(station, FEED_NAME))
                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                        STATION_LIVE_ON_AIR)
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
                                        General.getText(station, FEED_SMALL_LOGO_URL))
                                    .build());
                            } else {
                                mActiveStations.add(new MediaMetadata.Builder()
                                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, key)
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                                                General.getText(station, FEED_NAME))
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                                STATION_LIVE_ON_AIR)
                                        .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
                                                General.getText(station, FEED_SMALL_LOGO_URL))
                                        .build());
                            }
                        }
                        else {
                            // The subtitle is null when no future show exists or the schedule
                            // cannot be parsed.
                            String nextShowDateTime = getNextShowDateTime(key, schedule);
                            mInactiveStations.add(new MediaMetadata.Builder()
                                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, key)
                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                                            General.getText(station, FEED_NAME))
                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                            nextShowDateTime)
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
                                            General.getText(station, FEED_SMALL_LOGO_URL))
                                    .build());
                        }
                    }
                }

                // The three groups are joined only after every station is sorted into one, which
                // gives the group order described above.
                metadataList.addAll(mActiveStations24x7);
                metadataList.addAll(mActiveStations);
                metadataList.addAll(mInactiveStations);
            } catch (Exception ex) {
            }
        }

        mMediaMetadataStations = metadataList;
        return loadMediaMetadata(metadataList, true);
    }

    /**
     * Lists recents as playable items: stations directly, podcasts only when downloads exist, the
     * episode is not currently downloading and it is found in the downloads. Returns null when
     * nothing remains, after also setting the current list to the empty list.
     */
    private List<MediaItem> loadMediaMetadataRecentStations() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        ArrayList<MediaMetadata> metadataList = new ArrayList<MediaMetadata>();

        String data = LocalModel.getRecentStations();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray downloads = PodcastDownloader.getDownloads();
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    // NOTE: Recent station item
                    JSONObject station = array.getJSONObject(i);
                    String stationCode = General.getText(station, FEED_CODE);
                    if (TextUtils.isEmpty(stationCode)) {
                        // NOTE: Podcast item
                        stationCode = General.getText(station, PODCAST_URL);
                    }
                    // An entry without a feed code falls back to its episode URL, which is what
                    // makes isPodcast true here.
                    if (isPodcast(stationCode)) {
                        // NOTE: Podcast Episode URL
                        String url = General.getText(station, PODCAST_URL);
                        if (downloads.length() > 0 && (PodcastDownloader.isDownloading(url, PODCAST_URL) == -1)) {
                            // NOTE: Validate Podcast by Episode URL for Recent Stations
                            for (int j = 0; j < downloads.length(); j++) {
                                JSONObject podcast = downloads.getJSONObject(j);
                                if (url.equals((General.getText(podcast, PODCAST_URL)))) {
                                    // NOTE: Format Offline Recent Podcast Episode Metadata
                                    String title = General.getText(station, PODCAST_TITLE);
                                    String subtitle = General.getText(station, PODCAST_SUBTITLE);
                                    String category = General.getText(station, PODCAST_CATEGORY);
                                    String image = General.getText(station, PODCAST_IMAGE);
                                    // The subtitle gets the category after a comma, so Episode 12
                                    // and News become Episode 12, News, the form that
                                    // onSkipToPrevious splits apart.
                                    subtitle = String.format("%s, %s", subtitle, category);

                                    // NOTE: Add Podcast Episode MediaMetadata, matching the structure of Stations.
                                    metadataList.add(new MediaMetadata.Builder()
                                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, url)
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                                        .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, image)
                                        .build()
                                    );
                                    // The first matching download is enough; the scan moves on to
                                    // the next recent entry.
                                    break;
                                }
                            }
                        }
                    } else {
                        // NOTE: Station
                        metadataList.add(new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                            .build()
                        );
                    }
                }
            } catch (Exception ex) {
            }
        }

        // NOTE: Return null when there are no items
        mMediaMetadataStations = metadataList;
        // With no items, null is sent to the client instead of an empty list.
        return metadataList.size() > 0 ? loadMediaMetadata(metadataList, true) : null;
    }

    /**
     * The market field holds either a JSON object with city and state, or plain text. City and
     * state give Austin, TX, a city alone gives Austin, and a city missing leaves an empty market;
     * text that is not JSON is used as it stands.
     */
    private String getMarket(JSONObject station)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String city = "";
        String state = "";
        String market = "";

        try {
            // NOTE: Get City and State
            JSONObject marketObject = new JSONObject(General.getText(station, MARKET));
            if (marketObject != null) {
                city = General.getText(marketObject, CITY);
                state = General.getText(marketObject, STATE);
                if (!TextUtils.isEmpty(city)) {
                    market = TextUtils.isEmpty(state) ? city : String.format("%s, %s", city, state);
                }
            }
        } catch (Exception ex) {
            // NOTE: Get Market
            market = General.getText(station, MARKET);
        }

        // The market can be null here only when the plain text fallback found no value.
        if (market != null) {
            market = market.trim();
            // replace removes every comma, not just the last, so Dallas, TX, becomes Dallas TX.
            if (market.endsWith(",")) {
                market = market.replace(",", "");
            }
        }

        return market;
    }

    /**
     * True when any findable feed has a category that starts with NEAR ME in exactly that case;
     * decides whether the Near Me folder is added.
     */
    private boolean nearMe() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String stations = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(stations)) {
            try {
                JSONArray array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                    if (General.getText(station, CATEGORY).startsWith("NEAR ME")) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Collects the distinct names of NEAR ME feeds and lists them sorted, with format as subtitle.
     */
    private List<MediaItem> loadMediaMetadataNearStations() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        JSONArray array = null;
        String stations = LocalModel.getMAMSFindableFeeds(null);
        List<String> stationNames = new ArrayList<String>();
        if (!TextUtils.isEmpty(stations)) {
            try {
                array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                    if (General.getText(station, CATEGORY).startsWith("NEAR ME")) {
                        String stationName = General.getText(station, NAME);
                        if (!stationNames.contains(stationName)) {
                            stationNames.add(stationName);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        // The parsed array is passed along so the sorted loader can find each name's entry; it is
        // null when the findable feeds are empty, in which case the name list is empty too.
        return loadMediaMetadataSortedStations(stationNames, array, false);
    }

    /**
     * Takes the genre from the part of the parent id after the prefix and lists the distinct
     * station names whose FORMAT equals it exactly, sorted, with market as subtitle.
     */
    private List<MediaItem> loadMediaMetadataGenreStations(String genre) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        JSONArray array = null;
        String stations = LocalModel.getMAMSFindableFeeds(null);
        List<String> stationNames = new ArrayList<String>();
        if (!TextUtils.isEmpty(stations)) {
            // split on MEDIA_GENRE_MENU:Rock gives an empty first part and Rock as the second; the
            // prefix has no regex metacharacters, so it splits literally.
            String[] split = genre.split(MEDIA_GENRE_MENU);
            genre = split[1];
            try {
                array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                    String genreName = General.getText(station, FORMAT);
                    if (genreName.equals(genre)) {
                        String stationName = General.getText(station, NAME);
                        if (!stationNames.contains(stationName)) {
                            stationNames.add(stationName);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        return loadMediaMetadataSortedStations(stationNames, array, true);
    }

    /**
     * Sorts the names and, for each, adds the first feed in the array with that exact name, so a
     * second feed sharing a name is not listed. The result becomes the current list and is
     * indexed.
     */
    private List<MediaItem> loadMediaMetadataSortedStations(List<String> stationNames, JSONArray array, boolean useMarket)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        ArrayList<MediaMetadata> metadataList = new ArrayList<MediaMetadata>();

        Collections.sort(stationNames);
        for (String name : stationNames) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = new JSONObject(array.getJSONObject(i).toString());
                    String stationName = General.getText(station, NAME);
                    if (name.equals(stationName)) {
                        // useMarket picks the market subtitle for genre lists and the format
                        // subtitle for Near Me.
                        metadataList.add(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE)).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME)).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, useMarket ? getMarket(station) : General.getText(station, FORMAT)).putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL)).build());
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }

        mMediaMetadataStations = metadataList;
        return loadMediaMetadata(metadataList, true);
    }

    /**
     * Lists every downloaded episode that is not still downloading, with the episode URL as media
     * id and subtitle plus category as subtitle; returns null when none qualify, after setting the
     * current list to empty.
     */
    private List<MediaItem> loadMediaMetadataPodcasts()
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        ArrayList<MediaMetadata> metadataList = new ArrayList<MediaMetadata>();

        JSONArray array = PodcastDownloader.getDownloads();
        if (array.length() > 0) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = array.getJSONObject(i);
                    String title = General.getText(station, PODCAST_TITLE);
                    String subtitle = General.getText(station, PODCAST_SUBTITLE);
                    String category = General.getText(station, PODCAST_CATEGORY);
                    String image = General.getText(station, PODCAST_IMAGE);
                    String url = General.getText(station, PODCAST_URL);
                    if (PodcastDownloader.isDownloading(url, PODCAST_URL) == -1) {
                        subtitle = String.format("%s, %s", subtitle, category);
                        metadataList.add(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, url).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle).putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, image).build());
                    }
                }
            } catch (Exception ex) {
            }
        }

        // NOTE: Return null when there are no items
        mMediaMetadataStations = metadataList;
        return metadataList.size() > 0 ? loadMediaMetadata(metadataList, true) : null;
    }

    /**
     * Location Updated
     */
    @Override
    protected void onLocationChanged(Location location) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Stores the coordinates in the shared preferences and requests the MAMS application
        // again; its result arrives in onMAMSApplicationResult, which rebuilds the root menu.
        if (location != null) {
            // NOTE: Save location and refresh the MAMS Application
            String latitude = Double.toString(location.getLatitude()).replaceAll(",", ".");
            String longitude = Double.toString(location.getLongitude()).replaceAll(",", ".");
            if (!latitude.equals(null) && !longitude.equals(null)) {
                LocalModel.setSharedPreference("automatic.latitude", latitude);
                LocalModel.setSharedPreference("automatic.longitude", longitude);
                // The request is asynchronous and reports back to this service.
                getMAMSApplication(LocalModel.getContext(), this);
            }
        }
    }

    /**
     * Shown while the subclass retries a stream: publishes buffering and replaces only the
     * subtitle of the current metadata with the message. It uses mMediaMetadataCurrentStation
     * without a check, so a current item must exist.
     */
    protected void playFeedRetrying(String message) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        setPlaybackStateBuffering();
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, message)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                .build();
        mMediaSession.setMetadata(metadata);
    }

    /**
     * Stops with failed set, so an open stream stop is reported as a failure, then shows the
     * message as the subtitle of the current item when there is one.
     */
    protected void playFeedError(String message) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // refreshMetadata is true, but the message metadata set below replaces it when a current
        // item exists.
        setPlaybackStateStopped(true, true);

        if (mMediaMetadataCurrentStation != null) {
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, message)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                    .build();
            mMediaSession.setMetadata(metadata);
        }
    }

    /**
     * The entry without a parent_feed becomes mStation. The first entry with a stream URL is
     * played, and the main feed replaces a child feed started before it.
     */
    private void playFeed(String data) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Holds the stream URL of the entry being examined; it is reassigned for each entry.
        String station_stream_url = null;

        boolean streamFound = false;

        try {
            JSONArray feedArray_sdk = new JSONArray(data);
            if (feedArray_sdk != null) {
                // NOTE: Station Media Id
                String mediaId = mMediaMetadataCurrentStation.getDescription().getMediaId();

                if (!TextUtils.isEmpty(mediaId)) {
                    for (int i = 0; i < feedArray_sdk.length(); i++) {
                        JSONObject current_station = feedArray_sdk.getJSONObject(i);
                        if (current_station != null) {
                            // NOTE: Main Feed by Parent Feed Code
                            boolean mainFeed = General.getText(current_station, PARENT_FEED, null) == null;
                            if (mainFeed) {
                                mStation = current_station;
                            }

                            station_stream_url = General.getText(current_station, STREAM_URL);
                            // The first entry with a stream URL is played; a main feed entry with
                            // a URL is played as well even after that. Child with URL then main
                            // with URL plays the child and then switches to the main; main first
                            // plays only the main.
                            if ((!streamFound || mainFeed) && !TextUtils.isEmpty(station_stream_url)) {
                                String bandCode = General.getText(current_station, BAND_CODE);
                                String station_name = General.getText(current_station, NAME);
                                String station_owner = "";
                                // The owner field is parsed as JSON text; an entry without
                                // parseable owner JSON throws to the outer catch, which ends the
                                // whole scan.
                                JSONObject station_owner_object = new JSONObject(General.getText(current_station, FEED_OWNER));
                                if (station_owner_object != null) {
                                    station_owner = General.getText(station_owner_object, NAME);
                                }
                                String station_frequency_band = General.getText(current_station, FREQUENCY_BAND);

                                // Set before focus is requested, so it names the entry tried last
                                // even if focus is denied.
                                mStreamingStationCode = General.getText(current_station, FEED_CODE);

                                // Triton Feed Mount Point
                                String station_mount_point = null;
                                try {
                                    // The mount point is read only when the provider matches the
                                    // constant ignoring case; a missing native streaming block
                                    // throws and the inner catch leaves it null.
                                    JSONObject native_streaming_sdk_object = current_station.getJSONObject(FEED_NATIVE_STREAMING_SDK);
                                    if (native_streaming_sdk_object != null) {
                                        String provider = General.getText(native_streaming_sdk_object, FEED_NATIVE_PROVIDER);
                                        if (!TextUtils.isEmpty(provider) && provider.toLowerCase().equals(FEED_NATIVE_PROVIDER_TRITON)) {
                                            station_mount_point = General.getText(native_streaming_sdk_object, FEED_TRITON_MOUNT_POINT);
                                        }
                                    }
                                } catch (Exception ex) {
                                }

                                // NOTE: Update AudioManager with Audio Focus
                                if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                                    stopAudioPlayers(true);

                                    // Passes the stream, band, media id, station name, owner,
                                    // frequency band and mount point, then four unused nulls;
                                    // false selects the live player rather than the on-demand one.
                                    playAudioUrl(station_stream_url, bandCode, mediaId, station_name, station_owner, station_frequency_band, station_mount_point, null, null, null, null, false);
                                    streamFound = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        if(!streamFound){
            // Also reached after a JSON error before any stream started, or when focus was denied
            // for every entry.
            playFeedError(STATION_UNAVAILABLE);
        }
    }

    /**
     * Finds the download whose episode URL equals the current media id, takes focus, makes the
     * download record mStation and plays the URL with the on-demand player. No match, denied focus
     * or a JSON error leads to PODCAST_UNAVAILABLE.
     */
    private void playPodcast() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String station_stream_url;

        boolean streamFound = false;

        try {
            JSONArray downloads = PodcastDownloader.getDownloads();
            if (downloads.length() > 0) {
                for (int i = 0; i < downloads.length(); i++) {
                    JSONObject podcast = downloads.getJSONObject(i);
                    station_stream_url = General.getText(podcast, PODCAST_URL);
                    if (station_stream_url.equals(mMediaMetadataCurrentStation.getDescription().getMediaId())) {
                        // NOTE: Update AudioManager with Audio Focus
                        if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                            stopAudioPlayers(true);

                            // mStation must be the download record, since stop and progress events
                            // and the recents entry read the podcast keys from it.
                            mStation = podcast;

                            // Only the URL and true for the on-demand player are given; the
                            // station fields stay null for podcasts.
                            playAudioUrl(mMediaMetadataCurrentStation.getDescription().getMediaId(), null, null, null, null, null, null, null, null, null, null, true);
                            streamFound = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        if(!streamFound){
            playFeedError(PODCAST_UNAVAILABLE);
        }
    }

    /**
     * MAMS: Returns internal MAMS Application Object
     *
     * @param result <code>String</code> containing MAMS Application Object
     */
    @Override
    public void onMAMSApplicationResult(String result) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Stores the new application and rebuilds the root menu with reload true, which also runs
        // setContext again; a null result changes nothing.
        if (result != null) {
            // Update local Application Object
            LocalModel.setMAMSApplication(result);
            loadMediaMetadataRootMenu(true);
        }
    }

    @Override
    public void onMAMSApplicationException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

    }

    /**
     * Feed Family: Returns internal Feed Family Object
     *
     * @param result <code>String</code> containing Feed Family Object
     */
    @Override
    public void onFeedResult(final String result) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Feed details are played after a 500 ms delay on a Handler bound to the calling thread; a
        // null result leaves the session in its buffering state.
        if (result != null) {
            // NOTE: Delay Stream Feed
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception ex) {
                    }

                    playFeed(result);
                }
            }, 500);
        }


    }

    /**
     * Feed Family: Returns exception that occurred while trying to get Feed Family Object
     *
     * @param exception
     */
    @Override
    public void onFeedException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // A failed feed detail request is shown as a stopped, failed state with the unavailable
        // text.
        playFeedError(STATION_UNAVAILABLE);
    }

    /**
     * Trigger Clip Stream
     *
     * @param stationCode
     */
    protected void getClipStream(String stationCode)
    {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The request is asynchronous and answers in onClipStreamResult or onClipStreamException;
        // it passes the station code, an empty string, true and false, and any exception while
        // building it is dropped.
        try {
            ClipStreamModelAdapter adapter = new ClipStreamModelAdapter(this);
            String url = resolveMAMSAppContentHost(LocalModel.getContext(), getResources().getString(R.string.mobileStreamQuery));
            adapter.get(url, stationCode, "", String.valueOf(true), String.valueOf(false));
        } catch (Exception ex) {
        }
    }

    /**
     * Check if Clip Object is a song type 
     * @param clipJSON
     */
    private static boolean isSongType(JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // A clip whose type text is not exactly song, or that cannot be read, counts as not a
        // song.
        boolean songType = false;

        try {
            if (General.getText(clipJSON, CLIP_TYPE_TEXT).equals(SONG)) {
                // NOTE: Song Type
                songType = true;
            }
        } catch (Exception ex) {
        }

        return songType;
    }

    /**
     * Check if Media Id is a Podcast Episode URL
     * @param mediaId
     *
     * @return <code>boolean</code> is Podcast Episode
     */
    private boolean isPodcast(String mediaId) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Media ids that start with http in any letter case are podcast episode URLs; feed codes
        // and null or empty ids count as stations.
        return TextUtils.isEmpty(mediaId) ? false : mediaId.toLowerCase().startsWith("http");
    }

    /**
     * Refresh Media Session Metadata with Clip Data
     * @param result
     */
    private void refreshMediaMetadata(String result)
    {
        // Chooses the clip to show: the last now-playing song, else the last default now-playing
        // clip that is not now playing, else the first now-playing clip that is not a song. The
        // chosen clip's title and artist are published for the current media id; with none, the
        // plain station metadata is published again.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        try {
            if (result != null) {
                // NOTE: Parse for Song and Default Now Playing JSON Objects
                JSONObject jsonNowPlayingSong = null;
                JSONObject jsonDefaultNowPlaying = null;
                JSONObject jsonNowPlayingNonSong = null;
                JSONObject jsonObject = new JSONObject(result);
                JSONArray clips = jsonObject.getJSONArray(CLIPS);
                for (int i = 0; i < clips.length(); i++) {
                    JSONObject clipJSON = clips.getJSONObject(i);

                    if (clipJSON != null) {
                        boolean nowPlaying = Boolean.valueOf(General.getText(clipJSON, NOW_PLAYING, String.valueOf(false)));
                        boolean defaultNowPlaying = Boolean.valueOf(General.getText(clipJSON, DEFAULT_NOW_PLAYING, String.valueOf(false)));

                        // A later now-playing song overwrites an earlier one, while only the first
                        // non-song is kept.
                        if (nowPlaying) {
                            if (isSongType(clipJSON)) {
                                // NOTE: Now Playing
                                jsonNowPlayingSong = clipJSON;
                            } else {
                                // NOTE: First non-Song Now Playing
                                if (jsonNowPlayingNonSong == null) {
                                    jsonNowPlayingNonSong = clipJSON;
                                }
                            }
                        } else {
                            if (defaultNowPlaying) {
                                // NOTE: Default 'Now Playing' fallback item
                                jsonDefaultNowPlaying = clipJSON;
                            }
                        }
                    }
                }

                if (jsonNowPlayingSong == null) {
                    // No Song is currently Playing...

                    if (jsonDefaultNowPlaying != null) {
                        // Try Default Now Playing
                        jsonNowPlayingSong = jsonDefaultNowPlaying;
                    } else if (jsonNowPlayingNonSong != null) {
                        // Try non-Song Now Playing
                        jsonNowPlayingSong = jsonNowPlayingNonSong;
                    }
                }

                if (jsonNowPlayingSong != null)
                {
                    // Track Information
                    String songTitle = General.getText(jsonNowPlayingSong, CLIP_TITLE);

                    // NOTE: Support Portal for Multiple Stations, Stations cannot be separated when merged
                    String songRadioStation = LocalModel.getIsPortalApp() ? General.getText(jsonNowPlayingSong, RADIO_STATION) : "";
                    String title = String.format("%s%s", songTitle, songRadioStation.isEmpty() ? "" : String.format(" | %s", songRadioStation));

                    String songArtist = General.getText(jsonNowPlayingSong, CLIP_SUBTITLE);
                    String songAlbumName = General.getText(jsonNowPlayingSong, SONG_DETAIL_ALBUM_NAME);
                    // The album follows the artist after a dash when present: Band and Live give
                    // Band - Live, an empty album gives Band.
                    String subTitle = String.format("%s%s", songArtist, songAlbumName.isEmpty() ? "" : String.format(" - %s", songAlbumName));

                    MediaMetadata metadata = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId()).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subTitle).putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(jsonNowPlayingSong, DETAIL_IMAGE_URL)).build();
                    mMediaSession.setMetadata(metadata);
                } else {
                    // Restores the station metadata when the clips hold nothing to show, such as
                    // between songs.
                    mMediaSession.setMetadata(mMediaMetadataCurrentStation);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Return Result <code>String</code> containing Clip Stream Object
     *
     * @param stationCode <code>String</code> containing station code
     * @param result      <code>String</code> containing Clip Stream Object
     * @param cached      <code>boolean</code> that indicates adapter result load from caches
     */
    @Override
    public void onClipStreamResult(String stationCode, String result, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // A result is used only while focus is not transiently lost and only for the feed now
        // streaming, so a late answer for an earlier station is dropped. After refreshing, the
        // same code is polled again for later updates.
        if (hasAudioFocus() && !TextUtils.isEmpty(mStreamingStationCode) && stationCode != null && stationCode.equals(mStreamingStationCode)) {
            refreshMediaMetadata(result);
            poll(mStreamingStationCode);
        }
    }

    @Override
    public void onClipStreamException(Exception exception) {
        // Failures are dropped; the metadata keeps its last value.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

    }

    /**
     * Stations Expired
     *
     * @param stationCodes <code>String</code> array of companion Station Codes
     */
    @Override
    protected void onFeedExpired(String[] stationCodes) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Only the first expired station code is checked
        if (!TextUtils.isEmpty(mStreamingStationCode) && stationCodes != null && stationCodes.length > 0 && stationCodes[0].equals(mStreamingStationCode)) {
            // Reload current clip stream with expired station
            getClipStream(mStreamingStationCode);
        }
    }

    //region onAudioFocusChange
    public boolean requestAudioFocus(int audioFocusGainState) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        boolean requestGranted = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, audioFocusGainState) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        // NOTE: Log Audio Focus Request Granted/Denied
        if (requestGranted) {
            try {
                General.Log.d("Request for Audio Focus: GRANTED");
            } catch (Exception ex) {
            }
        } else {
            try {
                General.Log.w("Request for Audio Focus: DENIED");
            } catch (Exception ex) {
            }
        }

        // Clearing the flag here ends the ignore window that playMusicByVoiceSearch and transient
        // focus loss open.
        mAudioFocusLossTransient = false;

        return requestGranted;
    }

    /**
     * Gives focus back and clears the transient flag so a later focus gain does not replay the
     * stream.
     */
    public boolean abandonAudioFocus() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        boolean success = audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        // NOTE: Log Audio Focus Abandon Request Granted/Denied
        if (success) {
            try {
                General.Log.d("Request to Abandon Audio Focus: GRANTED");
            } catch (Exception ex) {
            }
        } else {
            try {
                General.Log.w("Request to Abandon Audio Focus: DENIED");
            } catch (Exception ex) {
            }
        }

        mAudioFocusLossTransient = false;

        return success;
    }

    /**
     * Static, so all instances share it. True after a transient focus loss or while a voice search
     * restarts the players; hasAudioFocus returns its negation, and a focus gain while it is true
     * replays the current item.
     */
    private static boolean mAudioFocusLossTransient = false;

    protected boolean hasAudioFocus() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Reports focus from the transient flag only, not from the AudioManager.
        return !mAudioFocusLossTransient;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        try {
            General.Log.v(String.valueOf(focusChange));
        } catch (Exception ex) {
        }

        //AudioManager.AUDIOFOCUS_GAIN == 1
        //AudioManager.AUDIOFOCUS_LOSS == -1
        //AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == -2
        //AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == -3

        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            try {
                General.Log.i("Audio Focus Gained");
            } catch (Exception ex) {
            }

            // A gain without an earlier transient loss changes nothing.
            if (mAudioFocusLossTransient) {
                // NOTE: Resume stream
                mAudioFocusLossTransient = false;
                // The delayed play() rechecks the network and the current item, and any exception
                // from it is dropped.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            play();
                        } catch (Exception ex) {
                        }
                    }
                }, 2500);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            try {
                General.Log.i("Audio Focus Lost");
            } catch (Exception ex) {
            }

            // Only a running stream is stopped; the flag below is set even when nothing was
            // playing.
            if (Boolean.valueOf(isStreaming())) {
                stopAudioPlayers(true);
                setPlaybackStateStopped(true, false);
            }

            // Ducking losses are treated like transient ones, so they also stop the stream and
            // resume on the next gain.
            mAudioFocusLossTransient = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? true : false;
        }
    }
    //endregion

    protected abstract void playAudioUrl(String streamUrl, String bandCode, String stationCode, String message, String extra1, String extra2, String extra3, String extra4, String extra5, String extra6, String extra7, boolean vodPlayer);

    /**
     * Subclasses stop their players; focus, stream start and transport paths pass true, while
     * setPlaybackStateError passes false.
     */
    protected abstract void stopAudioPlayers(boolean isStreaming);

    /**
     * resumeMediaPlayer and pauseMediaPlayer act on the on-demand player used for podcasts, around
     * seeks and restarts.
     */
    protected abstract void resumeMediaPlayer();

    protected abstract void pauseMediaPlayer();

    /**
     * Takes a position in whole seconds as a string; callers pass 0 to restart an episode or the
     * cached progress value to resume it.
     */
    protected abstract void seekMediaPlayer(String positionInSeconds);
}
