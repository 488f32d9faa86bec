package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BaseCell;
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
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.PrerollModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback {
    private WebPollingFragment mWebPollingFragment = null;

    private StreamingPlayerFragment mStreamingFragment = null;

    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    private Intent mAudioPlayerServiceIntent = null;

    private boolean mInterstitialPlaying = false;

    private AudioStopReason mAudioStopReason = null;

    private String mStreamingStationCode = null;

    private BaseFragment mPINBaseFragment = null;

    private Bundle mPINBundle = null;

    private ArrayList<BaseCell> mPINCells = null;

    private String mPINUniqueID = null;

    private String mPINClipID = null;

    private String mPINPlaylistID = null;

    private String mPINAudioType = null;

    private String mPINURL = null;

    private boolean mAlarmIntent = false;

    private int mInterstitialProviderIndex = -1;

    private JSONObject mInterstitialProviders = null;

    private JSONObject mInterstitial = null;

    private String mInterstitialProvider = null;

    private String mInterstitialFeedCode = null;

    private String mInterstitialAdUnitId = null;

    private String mInterstitialKeywords = null;











    // *********************************************************************************************
    // Audio Service
    // *********************************************************************************************

    private void startAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        // The stop reason is preset to failure before focus is requested, so a stop reported while
        // this start is still pending is recorded as a failure unless a later path overwrites it.
        mAudioStopReason = AudioStopReason.STOP_REASON_FAILURE;

        if (requestAudioFocus(1) == true) {
            try {
                // The shared service intent is reused for every command, so each extra added here
                // must be removed in the finally block; a leftover extra would be resent with the
                // next unrelated startService call.
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE", "");
                eventStreamStartRequest();
                startService(mAudioPlayerServiceIntent);
            } finally {
                // Station, title, owner, band, mount, site, app name, URL and playlist extras are
                // added by the callers before this method runs; clearing them here, even when
                // startService throws, keeps one stream's details from leaking into a later pause,
                // seek or refresh command.
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_SITE_ID");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST");
            }
        } else {
            // Without audio focus the stream is never started, so the streaming UI is reset to its
            // idle state before the user is warned.
            updateStreamingStatus(false, false, false);

            generalWarning(getResources().getString(R.string.error_audio), getResources().getString(R.string.general_warning_audio_error_message));
        }
    }

    private void stopAudioService() {
        try {
            General.Log.d();
        } catch (Exception ex) {}

        stopService(mAudioPlayerServiceIntent);

        // Every pinned cell is flipped back to its non-playing look before the list is dropped, so
        // no cell keeps showing a playing state after the service stops.
        if (mPINCells != null) {
            for (BaseCell pinCell :mPINCells) {
                if (pinCell != null) {
                    pinCell.flipAudio(false, true);
                }
            }

            mPINCells = null;
        }

        mPINBundle = null;
    }

    private void backgroundAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        // The background command is sent only while a stream is active; with nothing playing there
        // is nothing for the service to move to the background.
        if (isFragmentStreaming() == true) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND");
            }
        }
    }

    private void refreshAudioService(final String artistSong, final String nowPlayingImage) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        if (isFragmentStreaming() == true) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH", artistSong);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST", String.valueOf(false));

                // A null image is sent as an empty string so the service always receives the image
                // extra alongside the refresh text.
                String image = nowPlayingImage;

                if (image == null) {
                    image = "";
                }

                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", image);

                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
            }
        }
    }

    public void seekAudioService(int progress) {
        try {
            General.Log.d();
        } catch (Exception ex) {}

        try {
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK", String.valueOf(progress));
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK");
        }
    }

    public void pauseAudioService() {
        try {
            General.Log.d();
        } catch (Exception ex) {}

        try {
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE", new String());
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE");
        }
    }

    public void resumeAudioService() {
        try {
            General.Log.d();
        } catch (Exception ex) {}

        try {
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME", new String());
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME");
        }
    }

    private void shutdownAudioService(AudioStopReason audioStopReason) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        stopPodcast();

        // Streaming is toggled off only when the streaming fragment exists, is enabled and is
        // actually playing; the stop reason is recorded after the toggle so the caller's reason
        // replaces the failure default.
        if ((mStreamingFragment != null) && (mStreamingFragment.isEnabled() == true) && (isFragmentStreaming() == true)) {
            onStreamingButtonPressed(true);

            mAudioStopReason = audioStopReason;

            if (mStreamingStationCode != null) {
                // The stop event is logged here only when the activity is finishing.
                if (isFinishing() == true) {
                    eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
                }
            }
        }

        // The background command runs on every shutdown, but backgroundAudioService itself does
        // nothing unless a stream is still active.
        backgroundAudioService();
    }











    // *********************************************************************************************
    // Event Handlers
    // *********************************************************************************************

    public void networkWarning(String title, String message, boolean networkRetryable) {
        try {
            General.Log.w();
        } catch (Exception ex) {}

        alertDialog(title, message, R.drawable.warning, networkRetryable, 0);
    }

    public void generalWarning(String title, String message) {
        try {
            General.Log.w();
        } catch (Exception ex) {}

        alertDialog(title, message, R.drawable.warning, false, 0);
    }

    public void onFeedExpiringSoon(int tag, Long millisecondsLeft) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        // The refresh runs on this thread's looper after the remaining lifetime of the feed, so a
        // new clip stream is requested about when the current one lapses.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                IFmRadioAdapter fmRadioService = getRadioServiceAdapter();

                // With the FM radio adapter started, the stream is fetched for the tuned radio
                // station; otherwise the current streaming station is used.
                if ((fmRadioService != null) && (fmRadioService.getIsStarted() == true)) {
                    getClipStream(LocalModel.getRadioStationCode());
                } else {
                    getClipStream();
                }
            }
        }, millisecondsLeft);
    }

    public void onFeedExpired(String[] stationCodes) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        IFmRadioAdapter fmRadioService = getRadioServiceAdapter();

        if ((fmRadioService != null) && (fmRadioService.getIsStarted() == true)) {
            getClipStream(LocalModel.getRadioStationCode());
        } else {
            getClipStream();
        }
    }

    //
    // Clip Stream
    //

    protected void getClipStream() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        getClipStream(LibraryFragment.resolveCurrentStreamingStationCode());
    }

    protected void getClipStream(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        // Without a network no request is made and no result callback arrives.
        if (LocalModel.isNetworkAvailable() == true) {
            new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)), stationCode, "", String.valueOf(false), String.valueOf(false));
        }
    }

    @Override
    public void onClipStreamResult(String stationCode, String result, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        // Cached results are ignored; only a fresh response updates the now-playing details.
        if ((result != null) && (cached == false)) {
            try {
                JSONObject streamJSON = new JSONObject(result);
                JSONArray activeStreams = streamJSON.getJSONArray("chits");
                JSONObject nowPlayingJSON = null;

                // The first entry flagged as now playing or as the default now playing wins; later
                // matches are never looked at.
                for (int i = 0; i < activeStreams.length(); i++) {
                    JSONObject stream = activeStreams.getJSONObject(i);

                    if (stream != null) {
                        boolean nowPlaying = Boolean.valueOf(General.getText(stream, "now_playing", String.valueOf(false)));
                        boolean nowPlayingDefault = Boolean.valueOf(General.getText(stream, "default_now_playing", String.valueOf(false)));

                        if ((nowPlaying == true) || (nowPlayingDefault == true)) {
                            nowPlayingJSON = stream;

                            break;
                        }
                    }
                }

                // While a pinned clip is playing its URL is set and the station's now-playing data
                // is left alone, so the live feed cannot overwrite the pinned track's details.
                if ((nowPlayingJSON == null) || (mPINURL != null)) {
                    if (mPINURL == null) {
                        // With no current track in the feed and nothing pinned, the bar falls back
                        // to the station tile and a generic label.
                        refreshAudioService("Now Playing", General.getText(LibraryFragment.resolveCurrentStationJSON(), "tile_url"));
                        mAudioPlayerBarFragment.initializeArtistSong(true);
                    }
                } else {
                    String nowPlayingLocal = General.getText(nowPlayingJSON, "clip-title");
                    String artist = General.getText(nowPlayingJSON, "clip-subtitle");
                    String nowPlayingImage = General.getText(nowPlayingJSON, "thumbnail-image");

                    setArtistSong(artist, nowPlayingLocal, nowPlayingImage);

                    // Expiry monitoring is started only once a current track is found, which
                    // drives onFeedExpiringSoon for the next refresh.
                    mWebPollingFragment.startMonitoringExpiringSoon(LibraryFragment.resolveCurrentStationJSON(), nowPlayingJSON);
                }
            } catch (JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ex) {}
            }
        }
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception ex) {}
    }

    @Override
    public void onClipStreamPostResult(String context, JSONObject result) {
        try {
            General.Log.e();
        } catch (Exception e) {}

        try {
            // A missing result, an empty object or one without a url counts as failure; all pinned
            // state is cleared so a later clip stream result is not suppressed by a stale pin URL.
            if ((result == null) || (result.length() <= 0) || (General.getText(result, "url", null) == null)) {
                mPINBaseFragment = null;
                mPINURL = null;
                mPINUniqueID = null;
                mPINClipID = null;
                mPINPlaylistID = null;
                mPINAudioType = null;

                onGeneralErrorDialog(getResources().getString(R.string.general_sorry_title), getResources().getString(R.string.general_warning_song_error_message));

                BusyView.Hide();
            } else {
                // The context string is parsed as JSON, so a malformed context falls through to
                // the generic error dialog below.
                JSONObject contextJSON = new JSONObject(context);
                String nowPlayingSong = General.getText(contextJSON, "clip-title");
                String nowPlayingArtist = General.getText(contextJSON, "clip-subtitle");

                startPIN(result, LibraryFragment.resolveCurrentStationName(), nowPlayingSong, nowPlayingArtist, FeedFragment.resolveArtistSong(nowPlayingSong, nowPlayingArtist), General.getText(contextJSON, "thumbnail-image"));
            }
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {}

            onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message));

            BusyView.Hide();
        }
    }

    @Override
    public void onClipStreamPostException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception ex) {}
    }

    //
    // Preroll
    //

    protected boolean getPreroll() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        boolean preroll = false;

        // A preroll is requested only with a network, when the station enables prerolls, and never
        // for an alarm start; a false return leaves starting the audio to the caller.
        if ((LocalModel.isNetworkAvailable()) && (LibraryFragment.resolveCurrentStreamingStationPrerollEnabled()) && (mAlarmIntent == false)) {
            new PrerollModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobilePrerollQuery)), LocalModel.getCurrentStreamingStationCode());

            preroll = true;
        }

        return preroll;
    }

    @Override
    public void onPrerollResult(String result) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        // In car UI mode the result is dropped and neither the preroll nor the stream is started
        // from here.
        if (isCarUIMode(getBaseContext()) == false) {
            if (result == null) {
                startAudioService();
            } else {
                try {
                    JSONObject preroll = new JSONObject(result);
                    JSONArray prerolls = fetchPrerolls(preroll);
                    JSONObject preroll_mp4 = fetchMP4Preroll(prerolls);

                    if (preroll_mp4 == null) {
                        // Attempt to play preroll but if none, show interstitial
                        showInterstitialAd(preroll);
                    } else {
                        Intent intent = new Intent(this, PrerollActivity.class);

                        // The list of prerolls is replaced by the single chosen MP4 entry, so the
                        // preroll activity gets exactly one item under pre_roll.
                        preroll.remove("pre_rolls");
                        preroll.put("pre_roll", preroll_mp4);

                        intent.putExtra("preroll", preroll.toString());

                        startActivityForResult(intent, 1);

                        // The flag marks a preroll as showing until onPrerollActivityResult clears
                        // it.
                        mInterstitialPlaying = true;
                    }
                } catch (JSONException e) {}
            }
        }
    }

    private void onPrerollActivityResult(int resultCode, Intent arguments) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        mInterstitialPlaying = false;

        // With no extras there is no ad to report, so the stream simply starts.
        if ((arguments == null) || (arguments.getExtras() == null)) {
            startAudioService();
        } else {
            String id = arguments.getExtras().getString("ad_id");
            String provider = arguments.getExtras().getString("stream_provider");
            String url = arguments.getExtras().getString("click_through_url");
            String stationCode = LocalModel.getCurrentStreamingStationCode();

            // Result codes: 1 ended normally, 0 aborted, 3 starts audio and logs the ad as not
            // completed, 2 was a click through; any other code starts nothing and logs nothing.
            if (resultCode == 1) {
                startAudioService();

                // Activity ended properly, play audio and log the played event
                eventPrerollPlayed(stationCode, provider, id, true);
            } else if (resultCode == 0) {
                // A missing or unparsable completed extra counts as not completed.
                boolean completed = false;

                try {
                    String value = arguments.getExtras().getString("completed");

                    completed = Boolean.valueOf(value);
                } catch (Exception e) {}

                if (completed == true) {
                    startAudioService();
                } else {
                    audioServiceStopped(false);

                    final String finalStationCode = stationCode;

                    Handler handler = new Handler();

                    // After one second the station code is restored and the stored player mode set
                    // to stopped, so the stopped state holds after the stop handling has run.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalModel.setCurrentStreamingStationCode(finalStationCode);
                            LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
                        }
                    }, 1000);
                }

                // Activity aborted, log ad played event and the did complete state for this event
                eventPrerollPlayed(stationCode, provider, id, completed);
            } else if (resultCode == 3) {
                startAudioService();

                eventPrerollPlayed(stationCode, provider, id, false);
            } else if (resultCode == 2) {
                BusyView.Hide();

                startAudioService();

                eventPrerollClickThrough(stationCode, provider, id, url);

                final String clickThrouURL = url;

                Handler handler = new Handler();

                // A zero delay still defers opening the web view to a later pass of the message
                // loop, after the audio start and click event have been issued.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();

                        bundle.putString("url", clickThrouURL);

                        displayWebViewFragment(bundle);
                    }
                }, 0);
            }
        }
    }

    private JSONArray fetchPrerolls(JSONObject preroll) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        JSONArray prerolls = null;

        if (preroll != null) {
            try {
                prerolls = preroll.getJSONArray("pre_rolls");
            } catch (JSONException e) {}
        }

        return prerolls;
    }

    private JSONObject fetchMP4Preroll(JSONArray prerolls) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        JSONObject preroll_mp4 = null;

        if (prerolls != null) {
            try {

                // The first preroll whose format is MP4, ignoring case, is chosen; a bad entry
                // makes the whole search return null.
                for (int i = 0; i < prerolls.length(); i++) {
                    if (fetchPrerollFormat(prerolls.getJSONObject(i), "MP4") == true) {
                        preroll_mp4 = prerolls.getJSONObject(i);
                        break;
                    }
                }

            } catch (JSONException e) {}

        }
        return preroll_mp4;
    }

    private boolean fetchPrerollFormat(JSONObject preroll, String requestedFormat) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        boolean result = false;

        if (preroll != null) {
            String format = General.getText(preroll, "format", null);

            // Only the stored format is upper cased, so requestedFormat must already be given in
            // upper case to match.
            if ((format != null) && (format.toUpperCase().equals(requestedFormat) == true)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onPrerollException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        // A failed preroll request never blocks playback; the stream starts without an ad.
        startAudioService();
    }

    //
    // Interstitial
    //

    private void initializeInterstitial() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        // Resets all interstitial state, including the provider index to -1, so the next selection
        // starts with no provider chosen.
        mInterstitialPlaying = false;
        mInterstitialProviderIndex = -1;
        mInterstitialProviders = null;
        mInterstitial = null;
        mInterstitialProvider = null;
        mInterstitialFeedCode = null;
        mInterstitialAdUnitId = null;
        mInterstitialKeywords = null;
    }

    private void initializeInterstitialProviders() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        initializePublisherInterstitial();
        initializeMoPubInterstitial();
    }


}
