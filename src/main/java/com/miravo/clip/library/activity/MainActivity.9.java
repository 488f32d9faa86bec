package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.mopub.mobileads.MoPubInterstitial;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener,
        MoPubInterstitial.InterstitialAdListener,
        IClipStreamModelCallback,
        IClipStreamModelPostCallback,
        General.IFadeViewCallback,
        IFavoritesModelDeleteCallback,
        IFavoritesModelGetCallback,
        IFavoritesModelPostCallback,
        IFMRadioEventListener,
        LibraryActivity.IGeneralEditTextDialogCallback,
        IOnAirScheduleModelCallback,
        IPrerollModelCallback,
		General.ISlideViewCallback,
        ISummaryModelCallback {

    private View mMainFragmentView;

    private WebPollingFragment mWebPollingFragment = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private PodcastPlayerFragment mPodcastFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    private Intent mAudioPlayerServiceIntent = null;

    private boolean mBasicFeed = false;
    private boolean mBasicFeaturedFeed = false;

    private AudioStopReason mAudioStopReason = null;
    private String mStreamingStationCode = null;

    private BaseFragment mPINBaseFragment = null;
    private String mPINUniqueID = null;
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    private String mPINAudio = null;
    private String mPINArtist = null;
    private String mPINURL = null;
    private boolean mPINSampleOnly = true;

    private boolean mPodcast = false;
    private String mPodcastURL = null;
    private String mPodcastShowURL = null;
    private String mPodcastCategory = null;
    private String mPodcastFeedCode = null;
    private String mPodcastFeedTitle = null;
    private String mPodcastFeedTitlePubDate = null;
    private String mPodcastFeedPubDate = null;
    private String mPodcastSeconds = null;
    private String mPodcastPlayedSeconds = null;
    private String mPodcastProgress = null;

    private boolean mAlarmIntent = false;
    private boolean mDefaultAlarm = false;


    // -----------------------------------------------------------------------------------------------------
    // Audio Player Service Events
    // -----------------------------------------------------------------------------------------------------

    private void audioServiceModeChanged(Intent inIntent) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        // Exactly one mode extra is expected per broadcast; the first key found wins, so the order
        // of these checks decides which handler runs if several are set. getExtras() is not
        // null-checked, so an intent with no extras throws here.
        if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED") != null) {
            audioServiceStarted(true);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") != null) {
            audioServiceStarted(false);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") != null) {
            audioServicePaused();
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") != null) {
            audioServiceResumed();
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") != null) {
            // A stop request from the service is treated like the user pressing the stream button.
            // The fragment is first marked as streaming so that onStreamingButtonPressed(false)
            // takes its stop path instead of a start.
            mStreamingFragment.setStreaming(true);
            try {
                if (mMainFragmentView.isHapticFeedbackEnabled())
                    mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            } catch (Exception ex) {
                try {
                    General.Log.w(ex.getMessage());
                } catch (Exception ex2) {
                }
            }
            onStreamingButtonPressed(false);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") != null) {
            audioServiceStopped(false);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE") != null) {
            // The reason is set before audioServiceStopped so the stop event reports the full
            // duration (mPodcastSeconds) rather than the played seconds.
            mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
            audioServiceStopped(true);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") != null) {
            audioServiceRetrying();
        }
    }

    /**
     * inAlreadyStarted is true when the service reports it was already playing; in that case start
     * events and interstitial setup are skipped so they are not fired twice for one session.
     */
    private void audioServiceStarted(boolean inAlreadyStarted) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        updateStreamingStatus(true, true, true);

        if (!mAlarmIntent && this.mPodcast) {
            /*
             * Podcast
             */
            String prog = LibraryFragment.getCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate);
            // Cached progress is a seconds count stored as a string; Integer.valueOf throws
            // NumberFormatException on anything non-numeric, and that is not caught here.
            if (prog != null)
                seekAudioService(Integer.valueOf(prog));
            displayPodcastPlayerFragment();
            if (!inAlreadyStarted)
                initializeInterstitialProviders();
            // The resume is delayed 500 ms, after the seek and the fragment display have been
            // issued.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resumeAudioService();
                }
            }, 500);
        } else {

            /*
             * Live Radio Stream/PIN
             */
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
            // An alarm start is handled once: the flag is cleared first so a later start event is
            // treated as a user start.
            if (mAlarmIntent) {
                try {
                    mAlarmIntent = false;
                    getClipStream();
                    if (!inAlreadyStarted) {
                        eventStreamStart(AudioStartReason.START_REASON_ALARM,
                                mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
                        initializeInterstitialProviders();
                    }
                } finally {
                    // The finally block always releases the alarm wake locks and drops the
                    // lock-screen window flags, even if the stream fetch or event throws.
                    super.releaseWakeLocks();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            } else if (mPINURL != null) {
                resumeAudioService();
                if (!inAlreadyStarted) {
                    eventSongStart(mPINClipID, mPINPlaylistID, AudioStartReason.START_REASON_USER,
                            LocalModel.getFeedStationCode(), String.valueOf(mPINSampleOnly));
                    initializeInterstitialProviders();
                }
                mAudioPlayerBarFragment.setArtistSong(mPINArtist, mPINAudio);
            } else {
                // Basic and basic_featured layouts have no clip stream, so polling is started only
                // for the classic layout. The layout flags are set in prepareToStartAudioService.
                if (!mBasicFeed && !mBasicFeaturedFeed) {
                    getClipStream();
                    mWebPollingFragment.poll(LibraryFragment.resolveCurrentStreamingStationCode());
                }
                if (!inAlreadyStarted) {
                    eventStreamStart(AudioStartReason.START_REASON_USER,
                            mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
                }
            }
        }
    }

    /**
     * inIsDone is true only when playback ended on its own (PLAYER_MODE_DONE). False means a stop
     * with no natural end, so for podcasts the code goes on to start the podcast service and for
     * PINs it may start the PIN service.
     */
    private void audioServiceStopped(boolean inIsDone) {
        try {
            General.Log.d(String.format("Done: %b", inIsDone));
        } catch (Exception ex) {
        }
        updateStreamingStatus(false, false, true);

        mWebPollingFragment.poll(null);
        mWebPollingFragment.stopMonitoringExpiringSoon();

        // When the default alarm sound was playing there was no stream session to report, so the
        // flag is only cleared.
        if (!mDefaultAlarm) {
            if (!this.mPodcast) {
				/*
				 * Audio Stream
				 */
                if (this.mPodcastCategory != null) {
                    LibraryFragment.setCachedPodcastProgress(
                            this.mPodcastFeedTitle, this.mPodcastFeedTitlePubDate, this.mPodcastProgress);
                    eventPodcastStop(this.mPodcastCategory, this.mPodcastFeedTitle,
                            this.mPodcastFeedTitlePubDate, this.mPodcastFeedPubDate, this.mPodcastSeconds,
                            (this.mAudioStopReason == AudioStopReason.STOP_REASON_ENDED)
                                    ? this.mPodcastSeconds : this.mPodcastPlayedSeconds,
                            this.mAudioStopReason, null, null,
                            (TextUtils.isEmpty(mPodcastFeedCode)) ? LocalModel.getFeedStationCode() : mPodcastFeedCode,
                            this.mPodcastURL, this.mPodcastShowURL);
                    mStreamingStationCode = null;
                    this.mPodcastURL = null;
                    this.mPodcastShowURL = null;
                    this.mPodcastCategory = null;
                    this.mPodcastFeedCode = null;
                    this.mPodcastFeedTitle = null;
                    this.mPodcastFeedTitlePubDate = null;
                    this.mPodcastFeedPubDate = null;
                    this.mPodcastSeconds = null;
                    this.mPodcastPlayedSeconds = null;
                } else if (mPINURL == null && mStreamingStationCode != null) {
                    eventStreamStop(this.mAudioStopReason, mStreamingStationCode, null, null);
                }
            }
        } else {
            mDefaultAlarm = false;
        }

        abandonAudioFocus();
        if (this.mPINURL != null) {
			/*
			 * PIN
			 */
            eventSongStop(mPINClipID, mPINPlaylistID, mAudioStopReason,
                    LocalModel.getFeedStationCode(), null, null);
            if (inIsDone) {
                // These values are copied into finals before stopAudioService and the field resets
                // below, because the delayed runnables run after they are nulled.
                final BaseFragment baseFragment = mPINBaseFragment;
                final String lastPINUniqueID = mPINUniqueID;
                final String lastPINAudioType = mPINAudioType;
                stopAudioService();
                // Auto-advance applies only to full, non-sample songs. lastPINAudioType must be
                // non-null here, or equals throws.
                if (!mPINSampleOnly && lastPINAudioType.equals("song")) {
                    // Without a source fragment or item id there is no previous feed item to
                    // continue from, so playback falls back to the player bar's live stream.
                    if (baseFragment == null || lastPINUniqueID == null) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    General.Log.d();
                                } catch (Exception ex) {
                                }
                                if (isAudioPlayBarActive())
                                    mAudioPlayerBarFragment.startPlaying();
                            }
                        }, 500);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    General.Log.d();
                                } catch (Exception ex) {
                                }
                                baseFragment.autoPlayPreviousFeedPIN(lastPINUniqueID);
                            }
                        }, 500);
                    }
                }
            } else if (this.mPodcast)
                startPINService();
            // All PIN state is cleared so that mPINURL == null again marks "not a PIN" for later
            // starts and stops.
            mStreamingStationCode = null;
            mPINBaseFragment = null;
            mPINURL = null;
            mPINUniqueID = null;
            mPINClipID = null;
            mPINPlaylistID = null;
            mPINAudioType = null;
        } else if (this.mPodcast) {
			/*
			 * Podcast
			 */
            if (inIsDone) {
                stopAudioService();

                // This is a natural end, so the cached progress is reset to null and the podcast
                // replays from the beginning next time.
                if (this.mPodcastCategory != null) {
                    /*
                     * Podcast was playing -- fire the complete podcast event.
                     */
                    LibraryFragment.setCachedPodcastProgress(
                            this.mPodcastFeedTitle, this.mPodcastFeedTitlePubDate, null);
                    eventPodcastStop(this.mPodcastCategory, this.mPodcastFeedTitle,
                            this.mPodcastFeedTitlePubDate, this.mPodcastFeedPubDate, this.mPodcastSeconds,
                            (this.mAudioStopReason == AudioStopReason.STOP_REASON_ENDED) ?
                                    this.mPodcastSeconds : this.mPodcastPlayedSeconds, this.mAudioStopReason,
                            null, null,
                            (TextUtils.isEmpty(mPodcastFeedCode)) ? LocalModel.getFeedStationCode() : mPodcastFeedCode,
                            this.mPodcastURL, this.mPodcastShowURL);
                    mStreamingStationCode = null;
                    this.mPodcastURL = null;
                    this.mPodcastShowURL = null;
                    this.mPodcastCategory = null;
                    this.mPodcastFeedCode = null;
                    this.mPodcastFeedTitle = null;
                    this.mPodcastFeedTitlePubDate = null;
                    this.mPodcastFeedPubDate = null;
                    this.mPodcastSeconds = null;
                    this.mPodcastPlayedSeconds = null;
                }
                hidePodcastPlayerFragment();
                // onBackPressed runs before mPodcast is cleared, so any back handling still sees
                // podcast mode.
                onBackPressed();
                this.mPodcast = false;
            } else {
                // When not done, a live stream was stopped to make way for a podcast. The stream
                // stop is reported first, then the podcast service is started.
                if (mStreamingStationCode != null) {
                    eventStreamStop(this.mAudioStopReason, mStreamingStationCode, null, null);
                    initializeInterstitialProviders();
                }
                startPodcastService();
            }
        }
    }

    private void audioServicePaused() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        if (this.mPodcast)
            mPodcastFragment.audioServicePaused();
        mAudioPlayerBarFragment.audioServicePaused();
    }

    private void audioServiceResumed() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        if (this.mPodcast)
            mPodcastFragment.audioServiceResumed();
        mAudioPlayerBarFragment.audioServiceResumed();
    }

    private void audioServiceRetrying() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        eventStreamStartRequest();
        // A retry is shown as not streaming and not in progress, without the button update (third
        // flag false).
        updateStreamingStatus(false, false, false);
    }

    private void audioServiceError() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        // On error, podcast progress is kept in the cache (not reset) so a later replay can
        // resume. Live errors go through the player bar and an app error event instead.
        if (this.mPodcast) {
            /*
             * Podcast
             */
            String message = getResources().getString(R.string.network_warning_podcast_error_message);
            if (this.mPodcastCategory != null) {
                LibraryFragment.setCachedPodcastProgress(
                        this.mPodcastFeedTitle, this.mPodcastFeedTitlePubDate, this.mPodcastProgress);
                eventPodcastStop(this.mPodcastCategory, this.mPodcastFeedTitle,
                        this.mPodcastFeedTitlePubDate, this.mPodcastFeedPubDate, this.mPodcastSeconds,
                        (this.mAudioStopReason == AudioStopReason.STOP_REASON_ENDED) ?
                                this.mPodcastSeconds : this.mPodcastPlayedSeconds, this.mAudioStopReason,
                        "ERROR_CODE_AUDIO", message,
                        (TextUtils.isEmpty(mPodcastFeedCode)) ? LocalModel.getFeedStationCode() : mPodcastFeedCode,
                        this.mPodcastURL, this.mPodcastShowURL);
                this.mPodcastURL = null;
                this.mPodcastShowURL = null;
                this.mPodcastCategory = null;
                this.mPodcastFeedCode = null;
                this.mPodcastFeedTitle = null;
                this.mPodcastFeedTitlePubDate = null;
                this.mPodcastFeedPubDate = null;
                this.mPodcastSeconds = null;
                this.mPodcastPlayedSeconds = null;
            }
            stopAudioService();
            networkWarning(getResources().getString(R.string.error_audio), message, false);
            BusyView.Hide();
        } else {
            /*
             * Live Radio Stream
             */
            mAudioPlayerBarFragment.audioServiceError();
            String message = getResources().getString(R.string.network_warning_audio_error_message);
            eventAppError("ERROR_CODE_AUDIO", message);
            stopAudioService();
            networkWarning(getResources().getString(R.string.error_audio), message, false);
        }
        // If an alarm could not start its stream, the default alarm sound is played so the wake-up
        // still sounds.
        if (mAlarmIntent)
            playDefaultAlarm();
    }

    private void artistSongChanged(String inArtistSong) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (mStreamingFragment != null)
            updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), true);
    }


    // -----------------------------------------------------------------------------------------------------
    // Streaming Player
    // -----------------------------------------------------------------------------------------------------

    private void setArtistSong(String inArtist, String inSong, String inNowPlayingImage) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        IFmRadioAdapter adapter = getRadioServiceAdapter();
        try {
            if (isFragmentStreaming() ||
                    (adapter != null && adapter.getIsStarted())) {
                String oldTitle = mStreamingFragment.getStreamingTitle();
                // Builds "Song | Artist". If the song is empty, only the artist is used. For
                // example, "Hello" and "Adele" give "Hello | Adele", while "" and "Adele" give
                // "Adele".
                String song = String.format("%s%s", inSong, (inSong.isEmpty()) ? inArtist : String.format(" | %s", inArtist));
                String title = LibraryFragment.resolveCurrentStationName();
                // The title is two lines, station name then song, with "Now Playing" as the first
                // line when no station name resolves.
                if (title != null && !title.isEmpty())
                    title = String.format("%s\r\n%s", title, song);
                else
                    title = String.format("Now Playing\r\n%s", song);

                // The fragment, bar, service and status are updated only when the composed title
                // changes, so repeated metadata does not refresh the service.
                if (oldTitle == null || !oldTitle.equals(title)) {
                    mStreamingFragment.setStreamingTitle(title);
                    mAudioPlayerBarFragment.setArtistSong(inArtist, inSong);
                    refreshAudioService(song, inNowPlayingImage);
                    updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), false);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when a stream URL was found and put into the service intent. On every
     * false path the status is reset and an error or connection dialog is shown.
     */
    private boolean prepareToStartAudioService(JSONObject inCurrentStreamingStationJSON) {
        boolean answer = false;
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        updateStreamingStatus(true, true, true);
        if (!isNetworkConnected()) {
            if (mAlarmIntent)
                playDefaultAlarm();
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
        } else if ((inCurrentStreamingStationJSON != null) ||
                ((inCurrentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON()) != null)) {
            String bandCode = General.getText(inCurrentStreamingStationJSON, "band_code", null);
            // The parent feed code takes precedence over the station's own feed code, so sub-feeds
            // stream under their parent station.
            String stationCode = General.getText(inCurrentStreamingStationJSON, "parent_feed", null);
            if (stationCode == null)
                stationCode = General.getText(inCurrentStreamingStationJSON, "feed_code", null);
            String title = General.getText(inCurrentStreamingStationJSON, "name");

            String owner = null;
            try {
                // feed_owner is expected to be a JSON object in string form. If it fails to parse,
                // owner stays null.
                JSONObject jobj = new JSONObject(General.getText(inCurrentStreamingStationJSON, "feed_owner"));
                if (jobj != null)
                    owner = General.getText(jobj, "name");
            } catch (JSONException ex) {
            }

            String bandName = "";
            JSONObject currentStationObj = LibraryFragment.resolveCurrentStationJSON();
            if (currentStationObj != null) {
                bandName = General.getText(currentStationObj, "frequency_band");
            }
            String tritonMount = null;
            JSONObject nativeStreamingSDKObj = null;
            try {
                nativeStreamingSDKObj = inCurrentStreamingStationJSON.getJSONObject("native_streaming_sdk");
                if (nativeStreamingSDKObj != null) {
                    String provider = General.getText(nativeStreamingSDKObj, "provider");
                    // The provider name is compared case-insensitively, and only "triton" supplies
                    // a mount point; other providers leave it null.
                    if ((!TextUtils.isEmpty(provider)) && provider.toLowerCase().equals("triton"))
                        tritonMount = General.getText(nativeStreamingSDKObj, "mount_point");
                }
            } catch (Exception ex) {
            }

            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE", bandCode);
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE", stationCode);
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", title);
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER", owner);
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND", bandName);
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT", tritonMount);
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", "Now Playing");

            String streamURL = General.getText(inCurrentStreamingStationJSON, "stream_url", null);
            if (streamURL != null && !streamURL.isEmpty()) {
                // A .pls URL is sent as a playlist for the service to resolve. Anything else is
                // sent as a direct stream URL.
                if (streamURL.endsWith(".pls"))
                    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", streamURL);
                else
                    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", streamURL);
                String feedCode = General.getText(inCurrentStreamingStationJSON, "feed_code", null);
                if (feedCode != null)
                    LocalModel.setCurrentStreamingStationCode(feedCode);
                // layout defaults to "classic" when absent. Only "basic" and "basic_featured"
                // switch off clip-stream polling when the stream starts.
                String layout = General.getText(inCurrentStreamingStationJSON, "layout", "classic");
                mBasicFeed = layout.equals("basic");
                mBasicFeaturedFeed = layout.equals("basic_featured");
                answer = true;
            } else {
                updateStreamingStatus(false, false, false);
                audioServiceError();
            }
        } else {
            updateStreamingStatus(false, false, false);
            audioServiceError();
        }
        return answer;
    }


}
