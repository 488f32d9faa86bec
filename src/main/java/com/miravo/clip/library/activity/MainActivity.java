package com.miravo.clip.library.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen of the library app: owns the fragment views, the audio player service connection,
 * alarms, deep links, share notifications, interstitial ads and the periodic flushing of feed
 * impressions.
 */
public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback {

    //region Constants

    private static final int DUCK_VOLUME = 1;

    /**
     * Delay before the timed flush of feed impressions; converted to milliseconds where the timer
     * is scheduled.
     */
    private static final long FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES = 10;

    public static final String ERROR_CODE_AUDIO = "ERROR_CODE_AUDIO";
    public static final String ERROR_CODE_NETWORK = "ERROR_CODE_NETWORK";
    public static final String ERROR_REASON_UNAVAILABLE = "ERROR_REASON_UNAVAILABLE";


    //endregion Constants

    //region Fields


    // Main views.
    private View mMainFragmentView;
    private View mClipDetailCachedWebView;

    //region ProminentContent Views

    private View mProminentContentView;
    private TabsView mProminentContentTabsView;

    //endregion ProminentContent Views

    //region Audio Player Views

    private View mStreamingFragmentView;
    private View mPodcastFragmentView;
    private View mAudioPlayerBarFragmentView;

    //endregion Audio Player Views

    // Action bar enable states.
    private boolean mClipListArtistActionEnabled = false;
    private boolean mArtistListActionEnabled = false;
    private boolean mClipListActionEnabled = false;
    private boolean mClipListActionOverflow = false;
    private boolean mSearchActionEnabled = false;
    private boolean mOpenExternalActionEnabled = false;
    private boolean mUpActionEnabled = false;
    private boolean mOutputRadioToHeadphonesActionEnabled = false;
    private boolean mOutputRadioToSpeakerActionEnabled = false;

    // Dialog auto dismiss flag.
    private boolean mCanAutoDismissDialog = false;

    // Announcements shown flag.
    private boolean mAnnouncementsShown = false;

    // Full state initialized states flag.
    private boolean mFullStateInitialized = false;

    // External URL from external action.
    private String mOpenExternalURL = null;

    // Streaming status cached values.
    private boolean mStreamingPlayerVisible = false;

    // Media views.
    private WebPollingFragment mWebPollingFragment = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private PodcastPlayerFragment mPodcastFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    // Streaming button was pressed.
    private boolean mStreamingButtonWasPressed = false;

    // Streaming panel auto close handler.
    private Handler mStreamingPanelAutoCloseHandler = null;

    // Audio player service intent.
    private Intent mAudioPlayerServiceIntent = null;

    // Station thumbnail image url.
    private String mCurrentStationThumbnail = null;

    // MAMS URL.
    private String mCurentMAMSURL = null;

    // Interstitial showing.
    private boolean mInterstitialPlaying = false;

    // Basic feed flag.
    private boolean mBasicFeed = false;

    // Basic featured feed flag;
    private boolean mBasicFeaturedFeed = false;

    // Volume before ducking.
    private int mVolumeBeforeDuck = 0;

    // Audio stop reason.
    private AudioStopReason mAudioStopReason = null;

    // Streaming station code.
    private String mStreamingStationCode = null;

    // Radio adapter
    private IFmRadioAdapter mRadioServiceAdapter = null;

    //region Basic App

    // Talkback bundle kept while asking for permission.
    private Bundle mTalkbackBundle = null;

    //endregion Basic App

    //region Basic App - PIN

    // Base Fragment PIN when needed.
    private BaseFragment mPINBaseFragment = null;
    // Bundle PIN
    private Bundle mPINBundle = null;
    // Base Cells PIN
    private ArrayList<BaseCell> mPINCells = null;

    // PIN Media Values
    private String mPINUniqueID = null;
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    private String mPINAudio = null;
    private String mPINArtist = null;
    private String mPINURL = null;
    /**
     * Defaults to true, so a PIN clip counts as sample only until a value says otherwise.
     */
    private boolean mPINSampleOnly = true;
    private int mPINDuration = 0;

    // PIN clip list values
    ArrayList<JSONObject> mClipList = null;

    //endregion Basic App - PIN

    //region Basic App - Podcast

    // Podcast staring indicator and views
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

    //endregion Basic App - Podcast

    // Alarm and default alarm intent.
    private boolean mAlarmIntent = false;
    private boolean mDefaultAlarm = false;

    // Network connectivity state
    private boolean mNetworkConnectivity = true;

    // Main activity stopped flag
    private boolean mStopped = false;

    // Flush feed impressions manager
    private FlushFeedImpressionsManager flushFeedImpressionsManager = null;

    // MoPub Interstitial ad.
    private MoPubInterstitial mMoPubInterstitial = null;

    // Google publisher interstitial ad.
    private PublisherInterstitialAd mPublisherInterstitialAd = null;

    //endregion Fields

    //region Fields - Interstitial Ad variables

    private int mInterstitialProviderIndex = -1;
    /**
     * Interstitial ad provider state; the index starts at -1 so that no provider is selected until
     * one is chosen.
     */
    private JSONObject mInterstitialProviders = null;
    private JSONObject mInterstitial = null;
    private String mInterstitialProvider = null;
    private String mInterstitialFeedCode = null;
    private String mInterstitialAdUnitId = null;
    private String mInterstitialKeywords = null;

    //endregion Fields - Interstitial Ad variables

    //region Classes

    private class FlushFeedImpressionsManager {

        /**
         * One-shot task that stops its own manager and flushes impressions unless the activity is
         * finishing.
         */
        class FlushFeedImpressionsTask extends TimerTask {

            //region TimerTask Implementation - Overrides

            @Override
            public void run() {

                try {
                    General.Log.v();
                } catch (Exception e) {

                    //
                }

                // The timer is cancelled before flushing, so each scheduled task fires once; a new
                // manager must be started for the next interval.
                stopFlushFeedImpressionsManager();

                // Clear feed impressions
                if (!isFinishing()) {
                    flushFeedImpressions();
                }
            }
        }

        //region Constructors

        public FlushFeedImpressionsManager() {

            try {
                General.Log.v();
            } catch (Exception e) {

                //
            }

            timer = new Timer();
            // Fires once after the interval, 10 minutes * 60 * 1000 = 600000 ms, not repeatedly.
            timer.schedule(new FlushFeedImpressionsTask(), FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES * 60 * 1000);
        }

        //endregion Constructors

        //region Fields

        private Timer timer;

        //endregion Fields

    }

    //endregion Classes

    //region Broadcast Reciever

    //
    // mBroadcastReciever - Broadcast reciever.
    //
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Handles audio service, headset and connectivity broadcasts; the service actions are
        // matched by full string names and must stay in step with the service's constants.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            try {
                General.Log.v(action);
            } catch (Exception e) {

                //
            }

            // Throws if the intent carries no extras at all, which holds for every action reaching
            // this receiver, including headset and connectivity broadcasts.
            String packageName = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE");

            // Audio service broadcasts are acted on only when they name this app's package, so
            // players in other apps sharing the service actions are ignored.
            if (packageName != null && packageName.equals(getBaseContext().getPackageName())) {

                // Update seek time display
                if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS")) {

                    audioServiceProgress(intent);

                } else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {

                    // Player mode.
                    audioServiceModeChanged(intent);

                } else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG")) {

                    // Get artist song.
                    String artistSong = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG");
                    // The extra is read a second time instead of reusing artistSong; a missing
                    // extra becomes "" so artistSongChanged never receives null.
                    artistSongChanged(artistSong != null ? intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG") : "");

                } else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR")) {

                    // Update streaming status
                    updateStreamingStatus(false, false, false);

                    // Audio service error.
                    audioServiceError();
                }
            }

            //region Headset Events

            if (action.equals(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {

                // A state of 0 means the headset was unplugged; a podcast is paused so it can
                // resume where it left off, while a live stream is stopped because it cannot
                // resume.
                int headsetState = intent.getIntExtra("state", 0);

                if (headsetState == 0) {

                    // Streaming or podcast started.
                    if (isPodcastStarted()) {

                        // Pause audio.
                        pauseAudioService();

                    } else if (isServiceStreaming()) {

                        // Stop audio.
                        mAudioStopReason = AudioStopReason.STOP_REASON_USER;
                        // Marking the stop as user initiated before stopping lets the stop
                        // handling tell an unplug apart from an error or focus loss.
                        stopAudioService();
                    }
                }
            }

            //endregion Headset Events

            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                // Network state changed.
                networkConnectivityChanged();
            }
        }
    };

    //endregion Broadcast Reciever

    //region Activity Implementation - Overrides

    /**
     * Activity Implementation - Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The second argument is passed to BaseActivity's own onCreate overload; it runs before
        // anything else here so the base state exists first.
        super.onCreate(savedInstanceState, true);

        try {
            General.Log.d();
        } catch (Exception e) {

            //
        }

        // Restart activity and save instance state
        if (savedInstanceState != null) {

            // Restart activity
            restart();
        }

        // Set the content view
        setContentView(saveContentView(getLayoutInflater().inflate(R.layout.main_activity, null)));

        // Initialize main views
        initializeControls();

        // Display default loading fragment. This is initially shown and fades will be controlled by switching the loading
        // fragments.
        this.displayLoadingFragment(new Bundle(), false);

        // Used for analytics tracking.
        eventAppStart();

        // Initialize state.
        if (LocalModel.hasMAMSApplication() && LocalModel.getIsPortalApp()) {

            // Initialize full state.
            initializeState(true);
        }

        // Register broadcast receivers
        registerBroadcastRecievers();
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        switch (requestCode) {

            // Request code 1: once granted, the clip detail page is reloaded on the main thread so
            // it can use the new permission; a cancelled request gives empty arrays and does
            // nothing.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Dismiss dialog.
                    onDismissDialog();

                    // Refresh the view.
                    new Handler(getBaseContext().getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            // Clip detail web fragment.
                            IBaseFragment clipDetailFragment = getCurrentFragment();
                            // Matches on the exact class name, so a subclass of
                            // ClipDetailWebFragment would not be refreshed.
                            if (clipDetailFragment != null && clipDetailFragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())) {
                                ((ClipDetailWebFragment) clipDetailFragment).refreshURL();
                            }

                        }
                    });
                }

                break;
            }

            // Request code 2: the talkback screen is shown with the bundle kept while asking for
            // permission.
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Dismiss dialog.
                    onDismissDialog();

                    // Display talkback fragment on the main thread.
                    new Handler(getBaseContext().getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            // Display talkback fragment.
                            displayTalkBackFragment(mTalkbackBundle);
                        }
                    });
                }

                break;
            }

            // Request code 3 only dismisses the dialog on grant.
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Dismiss dialog.
                    onDismissDialog();
                }

                break;
            }

            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Performs initialization of the state of an activity with associated application
     */
    @Override
    protected void onInitializeState() {

        try {
            General.Log.v();
        } catch (Exception e) {

        }

        // Initialize the state of the activity.
        initializeState(!mFullStateInitialized);
    }

    /**
     * The activity callback executed when other activities started for result complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Preroll.
        if (requestCode == 1) {

            //region Preroll

            onPrerollActivityResult(resultCode, data);

            //endregion Preroll

        } else if (requestCode == 100) {

            // Image interstitial.
            onImageInterstitialActivityResult(resultCode, data);

        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Activity Implementation - Invoked on each call to startActivity when the current activity has the mode "singleTop".
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Alarm fragment intents.
        if ("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(intent.getAction())) {

            //region AlarmFragment Intent

            // Reschedule the alarm on API 21 or greater.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // The stored time is expected in the form "H:MM" with an optional suffix after
                    // a space, for example "7:30 AM" gives hour "7" and minute "30"; any parse
                    // failure skips rescheduling silently.
                    String time = Alarm.get24HourSetTime(this);
                    String hour = time.split(":")[0];
                    String minute = time.split(":")[1].split(" ")[0]; // remove after space
                    String alarmTime = Alarm.parseTime(DateFormat.is24HourFormat(this), String.format("%s:%s", hour, minute));
                    Alarm.setAlarm(this, alarmTime, hour, minute, true);
                } catch (Exception e) {
                }
            }

            // In car UI mode only the alarm sound event fires and the task goes to the background
            // instead of opening a station.
            if (isCarUIMode(getBaseContext())) {

                // Alarm sound.
                super.eventAlarmSound(Alarm.get24HourSetTime(this));
                moveTaskToBack(true);

            } else {

                // One time focus.
                eventAppStartFocus();

                // Default alarm station code station.
                SharedPreferences sharedPreferences = getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE);
                // Falls back to null when no alarm station is saved, and onActionView then gets a
                // null code.
                String defaultAlarmStationCodeStation = sharedPreferences.getString("AlarmFragment.ALARM_STATION_CODE_PREFERENCE", null);

                // Load default station feed.
                onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", defaultAlarmStationCodeStation);

                // Alarm.
                onActionAlarm(intent);
            }

            //endregion AlarmFragment Intent

        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            //region Search

            // Apply search string.
            onActionSearch(intent.getStringExtra("query"));

            //endregion Search

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            //region View

            // Check if value was passed.
            String value = intent.getDataString();
            if (value != null) {

                // Parse URL/deep link command.
                String command = Network.parseURLCommand(intent.getDataString());

                // Clip list.
                if (command != null && command.contains("/clip_list")) {

                    //region Clip List Command

                    // Display clip fragment.
                    displayClipFragment(new Bundle(), false);

                    //endregion Clip List Command

                } else if (command != null && command.contains("/share/")) {

                    //region Shared Page

                    // Web container enabled.
                    if (LocalModel.webContainerEnabled()) {

                        String[] parts = Network.parseURLPath(command);

                        // Process parts.
                        if (parts != null) {

                            String actionType = "STATION";
                            // Assumes the share path has at least five segments, with the station
                            // code at index 3 and the clip share id at index 4; a shorter path
                            // throws.
                            String actionCode = parts[3];
                            String clipShareId = parts[4];

                            onActionView(StationFeedStartSource.START_SOURCE_URL, actionType, actionCode, clipShareId);
                        }
                    }

                    //endregion Shared Page

                } else {

                    String actionType = null;
                    String actionCode = null;

                    // Deep linking by station or artist.
                    if (LocalModel.getIsPortalApp()) {

                        //region App Links

                        // Check if argument values exist.
                        Map<String, String> argumentValues = Network.parseDecodeAndSeperateURLArguments(intent.getDataString());
                        // The first station or artist argument wins; others are ignored and the
                        // order follows the map's iteration.
                        for (Map.Entry<String, String> entry : argumentValues.entrySet()) {

                            // Station action.
                            if (entry.getKey().equals("station")) {

                                actionType = "STATION";
                                actionCode = entry.getValue();
                                break;

                            } else if (entry.getKey().equals("artist")) {

                                actionType = "ARTIST";
                                actionCode = entry.getValue();
                                break;
                            }
                        }

                        //endregion App Links
                    }

                    // Load by deep link.
                    onActionView(StationFeedStartSource.START_SOURCE_URL, actionType, actionCode);
                }

            } else {

                //region Station Switch

                // Audio play bar transition.
                if (isAudioPlayBarActive()) {

                    // Press the station thumbnail.
                    mAudioPlayerBarFragment.pressStationThumbnail();

                } else {

                    // Streaming card button pressed.
                    JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStationJSON();
                    if (currentStreamingStationJSON != null) {

                        // Fetch the JSON object attributes.
                        String actionType = General.getText(currentStreamingStationJSON, "feed_type", null);
                        String actionCode = General.getText(currentStreamingStationJSON, "feed_code", null);
                        String stationTheme = General.getText(currentStreamingStationJSON, "layout", null);
                        String stationThemeColor = General.getText(currentStreamingStationJSON, "theme_color", null);
                        String stationThemeBackgroundColor = General.getText(currentStreamingStationJSON, "theme_background_color", null);

                        // Display station feed.
                        onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, actionType, actionCode, stationTheme, stationThemeColor, stationThemeBackgroundColor);

                    } else {

                        // Display station feed.
                        onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, null, null);
                    }
                }

                // Update streaming fragment title.
                if (isFragmentStreaming()) {

                    // Streaming title.
                    mStreamingFragment.setStreamingTitle(null);
                }

                //endregion Station Switch
            }

            //endregion View

        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {

            //region Share

            // Get share value from notification intent.
            String share = intent.getStringExtra("share");
            if (!TextUtils.isEmpty(share)) {

                try {
                    JSONObject shareJSON = new JSONObject(share);

                    // Fetch the station feed code and clip share id.
                    if (shareJSON.has("feed")) {

                        // Station feed code.
                        String stationFeedCode = shareJSON.getString("feed");
                        // The literal text "null" is rejected too, since JSONObject.getString
                        // turns a JSON null into that string.
                        if (!TextUtils.isEmpty(stationFeedCode) && !stationFeedCode.equals("null")) {

                            // Clip share id.
                            if (shareJSON.has("id")) {

                                String clipShareId = shareJSON.getString("id");
                                if (!TextUtils.isEmpty(clipShareId) && !clipShareId.equals("null")) {

                                    // Web container enabled.
                                    if (LocalModel.webContainerEnabled()) {

                                        String actionType = "STATION";
                                        String actionCode = stationFeedCode;

                                        onActionView(StationFeedStartSource.START_SOURCE_URL, actionType, actionCode, clipShareId);
                                    }

                                    // Done.
                                    return;
                                }
                            }
                        }
                    }

                    // Manual URL.
                    if (shareJSON.has("url")) {

                        // Frame share URL.
                        String shareURL = shareJSON.getString("url");
                        if (!TextUtils.isEmpty(shareURL) && !shareURL.equals("null")) {

                            // HTML fragment bundle.
                            Bundle bundle = new Bundle();
                            bundle.putString("url", shareURL);

                            // Display web fragment.
                            displayWebViewFragment(bundle);
                        }
                    }

                } catch (JSONException e) {

                }
            }

            //endregion Share
        }
    }

    /**
     * Activity Implementation - Called after onCreate or onRestart when the activity had been stopped, but is now again being displayed to the user.
     */
    @Override
    protected void onStart() {

        super.onStart();

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Start Quantcast.
        startQuantcast();

        // Start the flush feed impressions manager.
        startFlushFeedImpressionsManager();

        // Used for one time frequency cap focus.
        eventAppStartFocus();
    }

    /**
     * Activity Implementation - Resumes an activity.
     */
    @Override
    protected void onResume() {

        super.onResume();

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Interstitial not playing.
        if (!mInterstitialPlaying) {

            // Restore audio playe service state.
            restoreAudioPlayerServiceState();

            // Expire materialized clip cache.
            expireMaterializedClipCache();

            // Current fragment.
            IBaseFragment currentFragment = getCurrentFragment();

            // Activate current fragment.
            enableFragment(currentFragment);

            // Work through new intent actions, or set show activity display state.
            onNewIntent(getIntent());

            // Stopped, but not finishing, show the current showing fragment.
            if (mStopped && getCurrentFragment() == null) {

                //region Restore Showing

                // Reset state.
                resetState();

                // Load attached MAMS application json.
                getMAMSApplication(this);

                //endregion Restore Showing
            }
        }

        // Not stopped.
        mStopped = false;
    }

    /**
     * Called when the station feed fragment is enabled.
     */
    public void onFeedFragmentEnabled() {

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Alarm intent.
        if (mAlarmIntent)

        {

            // Delay start stream due to animations firing.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Streaming and streaming card not shown.
                    if (!isFragmentStreaming() && !isServiceStreaming()) {

                        // Streaming player.
                        onStreamingButtonPressed(false);
                    }
                }

            }, 5000);
        }

        // Delay turn off busy/transition view.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Hide busy view.
                BusyView.Hide();
            }

        }, 750);
    }

    /**
     * Activity Implementation - Called when activity is paused
     */
    @Override
    protected void onPause() {

        super.onPause();

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Interstitial playing.
        if (mInterstitialPlaying) {

            // Return.
            return;
        }

        // Move streaming player container to background.
        backgroundAudioService();
    }

    /**
     * Activity Implementation - Called when activity stops
     */
    @Override
    protected void onStop() {

        super.onStop();

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Stopped.
        mStopped = true;

        // Audio focus.
        if (!isServiceStreaming()) {

            // Request audio focus.
            requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
        }

        // Interstitial playing.
        if (mInterstitialPlaying) {

            // Return.
            return;
        }

        // One time focus.
        if (!isFinishing()) {

            // Used for one time frequency and advertising.
            eventAppStopFocus();
        }

        // Stop the flush feed manager.
        stopFlushFeedImpressionsManager();

        // Clear feed impressions
        flushFeedImpressions();

        // Current fragment.
        IBaseFragment currentFragment = getCurrentFragment();

        // Disable the current fragment.
        disableFragment(currentFragment);

        // Close the drawer.
        if (isDrawerOpen()) {

            // Close drawer.
            closeDrawer(true);
        }

        // Stop Quantcast.
        stopQuantcast();
    }

    /**
     * Activity Implementation - Called when activity is destroyed
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Unregister broadcast receivers.
        unregisterBroadcastRecievers();

        // Reset state
        resetState();

        // Finishing.
        if (isFinishing()) {

            // Stop radio service.
            stopRadioService();

            // Stop audio service.
            stopAudioService();

            // Release audio focus.
            abandonAudioFocus();

            // Used for one time frequency or advertising interstitial session.
            eventAppStopFocus();

            // Used for analytics tracking.
            eventAppStop();

            // Set the last streaming station on close.
            if (LocalModel.getFeedStationCode() != null) {

                // Set the last streaming station on close.
                LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), null);
            }

            // Reset on finish.
            LocalModel.setFeedStationCode(null);
            // Every station code is cleared so the next launch starts with no stale selection.
            LocalModel.setFeedMenuStationCode(null);
            LocalModel.setCurrentStreamingStationCode(null);
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);

            // Clear the advertising ID on finishing.
            LocalModel.clearAdvertisingId();

            // Expiring soon.
            if (mWebPollingFragment != null) {

                // Poll expiring soon.
                mWebPollingFragment.poll(null);

                // Stop monitoring expiring soon.
                mWebPollingFragment.stopMonitoringExpiringSoon();
            }

            // Clear cache on destroy (finish).
            clearPrivateCache();

            // Clear cache on destroy (finish).
            clearSharedCache();
        }
    }

    //endregion Activity Implementation - Overrides

    //region Shared Cache

    private void clearPrivateCache() {

        try {
            General.Log.v();
        } catch (Exception e) {

            //
        }

        // Trim the image cache (one day)
        ImageDownloader.trimPrivateCache(LocalModel.getContext(), 86400000L);

        // Trim the interstitial HTML photo cache
        BaseWebViewFragment.trimPrivatePhotoCache(LocalModel.getContext());
        BaseWebViewFragment.trimPrivateVideoCache(LocalModel.getContext());
        BaseWebViewFragment.trimPrivateAudioCache(LocalModel.getContext());

        // Trim the interstitial HTML file cache (clips)
        BaseWebViewFragment.trimPrivateCache(LocalModel.getContext());

        // Trim talkback cache
        AudioRecorder.trimPrivateCache(LocalModel.getContext());
    }

    //endregion Shared Cache
}
