/*
 * Runs the app's main screen. One activity swaps content fragments into a single frame container,
 * keeps the streaming, podcast and mini player panels layered over it, and drives a background
 * audio player service only through startService and stopService calls on one shared intent. The
 * service reports back by broadcast, and the registered receiver routes each report to the
 * audioService* handlers. Those handlers update the panels, send analytics events and chain the
 * next step: pre-roll, interstitial ad, then stream start. Live streams, play-it-now clips (the
 * mPIN* fields) and podcasts share that service, and mPINURL and mPodcast decide which branch each
 * progress or stop report takes. Deep links, alarm intents, server-built drawer items and an
 * optional on-device FM radio all lead to the same display* and onActionView entry points.
 */
package com.miravo.clip.library.activity;
import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.RadioAdapter;
import com.miravo.clip.library.adapter.RadioHTCAdapter;
import com.miravo.clip.library.adapter.RadioMotorolaAdapter;
import com.miravo.clip.library.fragment.AccountWebFragment;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.NotDetectedFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.fragment.PodcastFeedFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.fragment.RadioactiveFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StationFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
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
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.OnAirScheduleModelAdapter;
import com.miravo.library.adapter.PrerollModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.quantcast.measurement.service.QuantcastClient;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback {

    //region Constants

    private static final int DUCK_VOLUME = 1;

    /**
     * Used once per manager. The constructor schedules a single run after 10 * 60 * 1000 = 600000
     * ms. A further run needs a new manager, which only onStart or onFlushedFeedImpressions
     * creates.
     */
    private static final long FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES = 10;

    /**
     * Error code text for audio failures. audioServiceError passes the same text as a literal to
     * eventAppError and eventPodcastStop.
     */
    public static final String ERROR_CODE_AUDIO = "ERROR_CODE_AUDIO";
    /**
     * Sent together with ERROR_REASON_UNAVAILABLE when networkConnectivityChanged sees the
     * connection drop.
     */
    public static final String ERROR_CODE_NETWORK = "ERROR_CODE_NETWORK";
    public static final String ERROR_REASON_UNAVAILABLE = "ERROR_REASON_UNAVAILABLE";


    //endregion Constants

    //region Fields


    // Main views.
    private View mMainFragmentView;
    /**
     * A WebView created in initializeControls only when the web container is enabled. On a full
     * state initialization it is preloaded with the container URL and JavaScript turned on. It
     * stays null otherwise, and getClipDetailCachedWebView hands it out as is.
     */
    private View mClipDetailCachedWebView;

    //region ProminentContent Views

    private View mProminentContentView;
    /**
     * Tab strip inside mProminentContentView. The tab show and hide methods and the slide-end
     * callbacks move its top margin between -140 and 0 and switch its visibility between VISIBLE
     * and GONE.
     */
    private TabsView mProminentContentTabsView;

    //endregion ProminentContent Views

    //region Audio Player Views

    private View mStreamingFragmentView;
    /**
     * Podcast player panel. It is faded in and out rather than slid, and initializeControls starts
     * it INVISIBLE.
     */
    private View mPodcastFragmentView;
    /**
     * Mini player bar. While hidden it sits at a -90 top margin and is slid up by 90 to show it.
     * onSlideViewUpEnd and onSlideViewDownEnd then set the final margin and visibility by hand.
     */
    private View mAudioPlayerBarFragmentView;

    //endregion Audio Player Views

    // Action bar enable states.
    private boolean mClipListArtistActionEnabled = false;
    /**
     * Chooses between the up-artist item and the plain up item in onPrepareOptionsMenu. Neither
     * shows unless mUpActionEnabled is also true.
     */
    private boolean mArtistListActionEnabled = false;
    private boolean mClipListActionEnabled = false;
    /**
     * When true, the clip list action shows as the overflow item instead of the toolbar item. The
     * one-argument setClipListActionEnabled always passes true here; only the two-argument form
     * can set false.
     */
    private boolean mClipListActionOverflow = false;
    private boolean mSearchActionEnabled = false;
    private boolean mOpenExternalActionEnabled = false;
    private boolean mUpActionEnabled = false;
    /**
     * These two flags only gate the two radio output menu items. Picking either item calls
     * toggleSpeaker on the radio adapter.
     */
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
    /**
     * Looked up from R.id.streaming_fragment in initializeControls; a reference found earlier is
     * kept. Most callers check it for null before use.
     */
    private StreamingPlayerFragment mStreamingFragment = null;
    /**
     * Podcast player fragment. Progress, pause and resume reach it only while mPodcast is true.
     */
    private PodcastPlayerFragment mPodcastFragment = null;
    /**
     * Mini player bar fragment. Several methods use it without a null check, so initializeControls
     * must have found it before any audio broadcast or play-it-now call arrives.
     */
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
    /**
     * Clip and playlist ids reported in eventSongStart and eventSongStop for the current
     * play-it-now. They are cleared together with mPINURL when that audio ends, or when a clip
     * request fails.
     */
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    /**
     * Song and artist text put on the mini player bar when a play-it-now starts.
     */
    private String mPINAudio = null;
    private String mPINArtist = null;
    /**
     * Set by startPIN and startAudioSegmentPIN. Cleared when that audio stops in
     * audioServiceStopped or when onClipStreamPostResult gets no URL. isPINStarted,
     * audioServiceProgress, audioServiceStarted and audioServiceStopped all branch on whether it
     * is null.
     */
    private String mPINURL = null;
    /**
     * True while only a preview of the track may play. audioServiceProgress then caps the duration
     * at mPINDuration seconds and stops the service once that many whole seconds have played.
     */
    private boolean mPINSampleOnly = true;
    /**
     * Preview length in seconds, read from the clip JSON's duration (default 0). It is multiplied
     * by 1000 before being compared with the service's millisecond duration.
     */
    private int mPINDuration = 0;

    // PIN clip list values
    ArrayList<JSONObject> mClipList = null;

    //endregion Basic App - PIN

    //region Basic App - Podcast

    // Podcast staring indicator and views
    private boolean mPodcast = false;
    /**
     * Episode and show URLs, kept only to be reported with the podcast start and stop analytics
     * events.
     */
    private String mPodcastURL = null;
    private String mPodcastShowURL = null;
    /**
     * Non-null while a podcast's analytics are still open. audioServiceStopped and
     * audioServiceError send eventPodcastStop only while it is set, then clear every episode
     * detail field at once.
     */
    private String mPodcastCategory = null;
    private String mPodcastFeedCode = null;
    private String mPodcastFeedTitle = null;
    private String mPodcastFeedTitlePubDate = null;
    private String mPodcastFeedPubDate = null;
    /**
     * Episode length in seconds, as text, taken from the first progress update with a positive
     * duration. While null, no start event has been sent for the episode.
     */
    private String mPodcastSeconds = null;
    /**
     * Seconds played so far, as text. eventPodcastStop reports it as the listened time unless the
     * stop reason is ENDED, in which case the full length is reported.
     */
    private String mPodcastPlayedSeconds = null;
    /**
     * Last progress percent. It is saved per episode through setCachedPodcastProgress so the next
     * start of that episode can seek back to it.
     */
    private String mPodcastProgress = null;

    //endregion Basic App - Podcast

    // Alarm and default alarm intent.
    private boolean mAlarmIntent = false;
    /**
     * Set by playDefaultAlarm while the station's fallback alarm audio plays instead of the
     * stream. It keeps airplane mode from stopping that audio, and it makes audioServiceStopped
     * skip stream analytics once before clearing the flag.
     */
    private boolean mDefaultAlarm = false;

    // The launch intent once worked through, so a later resume does not open it again.
    private Intent mHandledIntent = null;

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
     * The whole ad JSON from the pre-roll answer. It is kept so each failed attempt can move on to
     * the next entry of its fallback_providers array.
     */
    private JSONObject mInterstitialProviders = null;
    /**
     * The provider entry being tried now. At first it is a copy of the primary entry with
     * fallback_providers removed; after that it is one fallback entry at a time.
     */
    private JSONObject mInterstitial = null;
    /**
     * Provider, feed code, ad unit id and keywords of the current attempt. They are read when an
     * ad loads and repeated in the show, follow and close analytics events.
     */
    private String mInterstitialProvider = null;
    private String mInterstitialFeedCode = null;
    private String mInterstitialAdUnitId = null;
    private String mInterstitialKeywords = null;

    //endregion Fields - Interstitial Ad variables

    //region Classes

    private class FlushFeedImpressionsManager {

        /**
         * java.util.Timer runs this on its own background thread, not the main thread. The task
         * first cancels and drops the manager, so a later start creates a fresh one. It then
         * flushes unless the activity is finishing, and the next cycle begins only when
         * onFlushedFeedImpressions starts a new manager.
         */
        class FlushFeedImpressionsTask extends TimerTask {

            //region TimerTask Implementation - Overrides

            @Override
            public void run() {

                // Every method here opens with this guarded log call. An exception from the logger
                // is swallowed, so logging can never break the caller.
                try {
                    General.Log.v();
                } catch (Exception e) {

                    //
                }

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
            // No period is given, so the task runs once after 600000 ms and never repeats on this
            // Timer.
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
        // Handles the player service's broadcasts and two system broadcasts. Player actions are
        // acted on only when their package extra equals this app's package name. Headset and
        // connectivity actions are checked afterwards, whatever that extra holds.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            try {
                General.Log.v(action);
            } catch (Exception e) {

                //
            }

            // The package extra names the app whose player sent the broadcast. When it is missing,
            // packageName is null and every player branch is skipped.
            String packageName = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE");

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
                    // The extra is read twice, and a missing song becomes an empty string.
                    // artistSongChanged only refreshes the streaming status and does not read the
                    // text.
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

                // The platform's headset broadcast puts 0 in state for unplugged. Only an unplug
                // acts: a podcast is paused so it can resume where it stopped, while a live stream
                // is stopped and reported as a user stop.
                int headsetState = intent.getIntExtra("state", 0);

                if (headsetState == 0) {

                    // Streaming or podcast started.
                    if (isPodcastStarted()) {

                        // Pause audio.
                        pauseAudioService();

                    } else if (isServiceStreaming()) {

                        // Stop audio.
                        mAudioStopReason = AudioStopReason.STOP_REASON_USER;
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

        // When the system recreates the activity from saved state, restart() schedules a fresh
        // launch of the splash screen and ends the process, so the rest of this method only
        // matters on a cold start. The order then matters: content view, then the controls that
        // look up the player fragments, then a loading fragment that stays until initializeState
        // picks the first real screen. Portal apps whose application JSON is already loaded
        // initialize here; others wait for onInitializeState.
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

        // Request code 2 is the microphone request from displayTalkBackFragment; a grant reopens
        // talkback with the bundle saved in mTalkbackBundle. Code 1 refreshes an open clip detail
        // page, and code 3 only closes the dialog. For these codes, a denial or a cancelled
        // request with empty arrays does nothing.
        switch (requestCode) {

            // onDismissDialog only closes a dialog while mCanAutoDismissDialog is true. That flag
            // is false while a text announcement is open, so a grant cannot close the
            // announcement.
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
                            // The class names are compared instead of using instanceof, so only
                            // the exact ClipDetailWebFragment class is refreshed. The work is
                            // posted to the main looper so the fragment is touched on the UI
                            // thread.
                            if (clipDetailFragment != null && clipDetailFragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())) {
                                ((ClipDetailWebFragment) clipDetailFragment).refreshURL();
                            }

                        }
                    });
                }

                break;
            }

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

        // Full initialization runs only once per instance. After the first call,
        // mFullStateInitialized is true, and later calls only repeat the guest sign-in check and
        // show the first screen.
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

        // Request code 1 is the pre-roll video activity and 100 is the image interstitial
        // activity. These are the same codes that onPrerollResult and loadImageInterstitial pass
        // to startActivityForResult.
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

        // Also called from onResume with the launch intent. It dispatches on the action: the alarm
        // action, search, view (a deep link or shared page, or a station switch when there is no
        // data), and main (a share payload from a notification). Any other action is ignored.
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
                // On API 21 and later the alarm is set again from the stored time. For 19:30 the
                // parts are 19 and 30, and any text after a space in the minute part is dropped.
                // Any failure is swallowed, and the alarm is then simply not set again.
                try {
                    String time = Alarm.get24HourSetTime(this);
                    String hour = time.split(":")[0];
                    String minute = time.split(":")[1].split(" ")[0]; // remove after space
                    String alarmTime = Alarm.parseTime(DateFormat.is24HourFormat(this), String.format("%s:%s", hour, minute));
                    Alarm.setAlarm(this, alarmTime, hour, minute, true);
                } catch (Exception e) {
                }
            }

            // In car UI mode only the alarm sound event is logged and the task moves to the
            // background. No station feed or stream is opened.
            if (isCarUIMode(getBaseContext())) {

                // Alarm sound.
                super.eventAlarmSound(Alarm.get24HourSetTime(this));
                moveTaskToBack(true);

            } else {

                // One time focus.
                eventAppStartFocus();

                // Default alarm station code station.
                SharedPreferences sharedPreferences = getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE);
                // Station code saved for the alarm. When it is null, onActionView falls back to
                // the current streaming station as the feed station.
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
            // Data on the intent means a deep link or a shared page. An intent without data is
            // treated as a request to switch to the current station, handled in the else branch.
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
                        if (parts != null && parts.length > 4) {

                            String actionType = "STATION";
                            // The share path has at least five segments, with the station code at
                            // index 3 and the clip share id at index 4; a shorter one opens nothing.
                            String actionCode = parts[3];
                            String clipShareId = parts[4];

                            onActionView(StationFeedStartSource.START_SOURCE_URL, actionType, actionCode, clipShareId);
                        }
                    }

                    //endregion Shared Page

                } else {

                    // Type and code stay null unless a portal app finds a station or artist
                    // argument. onActionView with nulls then opens the current streaming station,
                    // which it always does here because the source is a URL.
                    String actionType = null;
                    String actionCode = null;

                    // Deep linking by station or artist.
                    if (LocalModel.getIsPortalApp()) {

                        //region App Links

                        // Check if argument values exist.
                        Map<String, String> argumentValues = Network.parseAndDecodeURLArguments(intent.getDataString());
                        // The first station or artist argument met wins. If both are present, the
                        // map's iteration order decides which one.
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
                    // The station JSON supplies type, code and theme, so the feed opens with the
                    // station's layout and colors. With no current station, both stay null and
                    // onActionView falls back to the streaming station.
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
            // The share extra holds JSON. A feed code plus a clip id opens that shared clip in the
            // station feed, but only when the web container is on; a url alone opens a web page.
            // Text equal to "null" counts as missing, and a share that is not valid JSON is
            // ignored.
            if (!TextUtils.isEmpty(share)) {

                try {
                    JSONObject shareJSON = new JSONObject(share);

                    // Fetch the station feed code and clip share id.
                    if (shareJSON.has("feed")) {

                        // Station feed code.
                        String stationFeedCode = shareJSON.getString("feed");
                        if (!TextUtils.isEmpty(stationFeedCode) && !stationFeedCode.equals("null")) {

                            // Clip share id.
                            if (shareJSON.has("id")) {

                                String clipShareId = shareJSON.getString("id");
                                // A valid feed code and clip id end the method here even when the
                                // web container is off, so a url in the same payload is then not
                                // opened.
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

        // Each start begins a measurement session, creates a ten-minute flush timer if none is
        // running, and sends the focus event. onStop undoes the first two.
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

        // While a pre-roll or interstitial covers the activity, none of this runs. Returning from
        // the ad therefore neither replays the launch intent nor rebuilds state, and only mStopped
        // is cleared. restoreAudioPlayerServiceState must run before any other service command,
        // because it creates the shared service intent.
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

            // Work through the launch intent's actions once; later intents come through
            // onNewIntent itself.
            if (getIntent() != mHandledIntent) {
                // The check is by identity. A different Intent object from setIntent is handled
                // again, while repeated resumes with the same launch intent are not. Later intents
                // arrive through onNewIntent directly.
                mHandledIntent = getIntent();
                onNewIntent(getIntent());
            }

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

        // Called when a feed fragment becomes active. For an alarm launch it waits 5000 ms for the
        // feed animations, then starts the stream if nothing plays yet. The busy view is hidden
        // 750 ms later in every case, which closes the one the feed display methods opened.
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

        // While an ad covers the activity, the player is left alone. Otherwise a playing stream is
        // told to switch to background mode.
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

        // mStopped lets onResume rebuild the screen if the fragment stack was lost while stopped.
        // Audio focus is requested whenever nothing streams. The rest (focus event, flush,
        // disabling the fragment, closing the drawer, ending measurement) is skipped while an ad
        // plays.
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

        // Receivers are removed and state is reset on every destroy, configuration recreation
        // included. The audio, radio, analytics and cache cleanup below runs only when the
        // activity is really finishing.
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
            // The feed station is saved above as the last streaming station, then all six station
            // codes are cleared. initializeState runs the same sequence on a full initialization.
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

        // Runs only when finishing. Trims the private image cache with a 86400000 ms age limit (24
        // * 60 * 60 * 1000, one day), then the web photo, video, audio and clip caches and the
        // talkback recording cache.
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

    private void clearSharedCache() {
        // The shared image cache limit is 7 * 24 * 60 * 60 * 1000 = 604800000 ms. That fits in an
        // int, so the product does not overflow.
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        ImageDownloader.trimSharedCache(LocalModel.getContext(), (7 * 24 * 60 * 60 * 1000));    // 7 days
        trimSharedPhotoCache(LocalModel.getContext());
        trimSharedVideoCache(LocalModel.getContext());
        trimSharedAudioCache(LocalModel.getContext());
        trimSharedCache(LocalModel.getContext());
        // A throwaway WebView is enough here, because WebView.clearCache clears the one resource
        // cache that every WebView in the app shares. Passing true also removes the disk files.
        new WebView(this).clearCache(true);                                                     // Clear WebView cache
        AudioRecorder.trimSharedCache(LocalModel.getContext());
    }

    /**
     * Only when measurement is enabled. The session starts with the configured key and no user
     * identifier or labels. Labels are then applied from a JSON array of strings such as
     * ["a","b"]; JSON that does not parse leaves the session without labels.
     */
    private void startQuantcast() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (LocalModel.quantcastEnabled()) {
            final String api_key = LocalModel.getMAMSQuantcastKey();
            final String identifier = null;
            final String[] labels = null;
            QuantcastClient.activityStart(this, api_key, identifier, labels);
            final String json = LocalModel.getMAMSQuantcastLabels();
            if (!android.text.TextUtils.isEmpty(json)) {
                try {
                    final JSONArray jarray = new JSONArray(json);
                    if (jarray != null) {
                        final String[] names = new String[jarray.length()];
                        for (int ii = 0; ii < jarray.length(); ++ii) {
                            names[ii] = jarray.optString(ii);
                        }
                        QuantcastClient.setAppLabels(names);
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Ends the session begun in startQuantcast under the same enabled check, so starts and stops
     * stay paired.
     */
    private void stopQuantcast() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (LocalModel.quantcastEnabled()) {
            QuantcastClient.activityStop();
        }
    }

    /**
     * The public form hides the fetch; displayInitialFragment passes false.
     */
    public void refreshClipCache() {
        refreshClipCache(true);
    }

    /**
     * Fetches the first page (index 0) of the clip list; the result lands in mClipList through
     * onSummary.
     */
    private void refreshClipCache(boolean hidden) {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        SummaryModelAdapter adapter = new SummaryModelAdapter(this);
        adapter.fetchClips(resolveMAMSAppContentHost(this.getBaseContext().getResources()
                .getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), hidden);
    }

    /**
     * Replaces mClipList as a whole, and a null or empty array clears it. If an element is not a
     * JSON object, reading stops there and the list keeps the clips read so far.
     */
    @Override
    public void onSummary(JSONArray clips, boolean hidden) {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (clips != null && clips.length() != 0) {
            mClipList = new ArrayList<JSONObject>();
            try {
                for (int ii = 0; ii < clips.length(); ++ii) {
                    mClipList.add(clips.getJSONObject(ii));
                }
            }
            catch (JSONException ex) {
                try {
                    General.Log.w(ex.getMessage());
                }
                catch (Exception e) {
                }
            }
        }
        else {
            mClipList = null;
        }
    }

    /**
     * Looks up the panels and player fragments and puts each panel in its hidden starting state.
     * The streaming panel starts at margin -350, the player bar at -90, and the podcast and
     * polling views are invisible. The slide-end callbacks restore these same margins, so changing
     * one value means changing its partner there too.
     */
    @Override
    protected void initializeControls() {
        super.initializeControls();
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        configureActionBar(null);
        mProminentContentView = (RelativeLayout) findViewById(R.id.tabs_frame_container);
        mProminentContentTabsView = (TabsView) findViewById(R.id.tabs);
        mProminentContentTabsView.setTextSize(17);
        mProminentContentTabsView.setTextTypeface(LocalModel.getClipAppTypeface());
        mProminentContentTabsView.setBorderColor(getResources().getString(R.color.color_black));
        mMainFragmentView = findViewById(R.id.frame_container);
        // The polling fragment stays invisible; only its poll and expiry monitoring methods are
        // used.
        findViewById(R.id.web_polling_fragment).setVisibility(View.INVISIBLE);
        mStreamingFragmentView = findViewById(R.id.streaming_fragment);
        ((RelativeLayout.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);
        mStreamingFragmentView.setVisibility(View.INVISIBLE);
        mPodcastFragmentView = findViewById(R.id.podcast_fragment);
        mPodcastFragmentView.setVisibility(View.INVISIBLE);
        mAudioPlayerBarFragmentView = findViewById(R.id.audio_player_bar_fragment);
        ((RelativeLayout.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, -90, 0, 0);
        mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);
        // A fragment found on an earlier call is kept rather than looked up again.
        mWebPollingFragment = (mWebPollingFragment == null) ? (WebPollingFragment) getFragmentById(R.id.web_polling_fragment) : mWebPollingFragment;
        mStreamingFragment = (mStreamingFragment == null) ? (StreamingPlayerFragment) getFragmentById(R.id.streaming_fragment) : mStreamingFragment;
        mPodcastFragment = (mPodcastFragment == null) ? (PodcastPlayerFragment) getFragmentById(R.id.podcast_fragment) : mPodcastFragment;
        mAudioPlayerBarFragment = (mAudioPlayerBarFragment == null) ? (AudioPlayerBarFragment) getFragmentById(R.id.audio_player_bar_fragment) : mAudioPlayerBarFragment;
        // The cached WebView exists only with the web container. initializeState loads it and
        // getClipDetailCachedWebView returns it.
        if (LocalModel.webContainerEnabled()) {
            mClipDetailCachedWebView = new WebView(this);
        }
    }

    /**
     * A full initialization saves any feed station as the last streaming station, clears the
     * station codes, preloads the web container page and sets up external web behavior. Every call
     * then registers a guest session when no authentication token is stored, and shows the first
     * screen.
     */
    private void initializeState(boolean fullInitialization) {
        try {
            General.Log.v(String.valueOf(fullInitialization));
        }
        catch (Exception e) {
        }
        if (fullInitialization) {
            final String feedStationCode;
            if ((feedStationCode = LocalModel.getFeedStationCode()) != null) {
                LocalModel.setLastStreamingStationCode(feedStationCode, null);
            }
            LocalModel.setFeedStationCode(null);
            LocalModel.setFeedMenuStationCode(null);
            LocalModel.setCurrentStreamingStationCode(null);
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);
            if (LocalModel.webContainerEnabled()) {
                ((WebView) mClipDetailCachedWebView).getSettings().setJavaScriptEnabled(true);
                ((WebView) mClipDetailCachedWebView).loadUrl(LocalModel.getMAMSWebContainerURL());
            }
            initializeWebExternalBehavior(this);
            mFullStateInitialized = true;
        }
        // With no stored authentication token, the user is recorded as a guest and a guest
        // registration event is logged.
        if (LocalModel.getSharedPreference("authentication_token", null) == null) {
            SignInWebFragment.saveSigninState(this, null, "guest");
            tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
        }
        displayInitialFragment(true);
    }

    /**
     * Picks the first screen by app kind. A portal app shows the portal and, if an initial station
     * is set, that station's feed 250 ms later. A web-launch app opens its launch URL in a web
     * view without the action bar. Any other app opens the station feed directly. Announcements
     * follow 500 ms later when an initial station is set, and at once otherwise.
     */
    public void displayInitialFragment(boolean assign) {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        refreshClipCache(false);
        if ((LocalModel.getIsPortalApp()) && (!LocalModel.getMAMSIsWebLaunchApp())) {
            // With assign, the portal only replaces an empty frame or the loading fragment, so a
            // screen already showing is kept. Without assign, the portal is always shown.
            if (assign) {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment == null || fragment.getClass().getName().equals(LoadingFragment.class.getName())) {
                    displayPortalFragment(new Bundle());
                    if (LocalModel.getIsInitialStation()) {
                        LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());
                        final String action = (getIntent()).getAction();
                        // An alarm launch skips the delayed feed here, because onNewIntent opens
                        // the alarm station's feed itself.
                        if (!"com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(action)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                                    bundle.putString("station", LocalModel.getInitialStationCode());
                                    displayProminentContentPagingFeedFragment(
                                            bundle,
                                            false);
                                }
                            }, 250);
                        }
                    }
                }
            }
            else {
                displayPortalFragment(new Bundle());
                if (LocalModel.getIsInitialStation()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                            bundle.putString("station", LocalModel.getInitialStationCode());
                            displayProminentContentPagingFeedFragment(
                                    bundle,
                                    false);
                        }
                    }, 250);
                }
            }
        }
        else if (LocalModel.getMAMSIsWebLaunchApp()) {
            // The web-launch page opens only when nothing is shown yet, and the streaming station
            // becomes the feed station first.
            if (getCurrentFragment() == null) {
                LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());
                Bundle bundle = new Bundle();
                bundle.putString("show_action_bar", String.valueOf(false));
                bundle.putString("open_external", String.valueOf(false));
                bundle.putString("show_location_dialog", String.valueOf(false));
                String url = LocalModel.getMAMSWebLaunchURL(null);
                if ((url != null) && (url.length() > 0)) {
                    try {
                        // The device id is URL-encoded and added as the device_id argument. UTF-8
                        // is always supported, so the catch does not run in practice.
                        url = String.format("%s?device_id=%s", url, URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
                    }
                    catch (UnsupportedEncodingException ignored) {
                    }
                    bundle.putString("url", url);
                }
                displayWebViewFragment(bundle, false, false);
            }
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
            displayProminentContentPagingFeedFragment(bundle, true);
        }
        // The longer delay with an initial station lets the delayed feed open first, so the
        // announcement appears over it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayAnnouncements();
            }
        }, (LocalModel.getIsInitialStation()) ? 500L : 0L);
    }

    /**
     * Called after impressions are flushed. It replaces the timer with a fresh ten-minute one
     * unless the activity is finishing, so flushes repeat for as long as the activity runs.
     */
    @Override
    protected void onFlushedFeedImpressions() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        stopFlushFeedImpressionsManager();
        if (!isFinishing()) {
            startFlushFeedImpressionsManager();
        }
    }

    /**
     * Creates a manager only if none exists, so repeated onStart calls never stack timers.
     */
    private void startFlushFeedImpressionsManager() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (flushFeedImpressionsManager == null) {
            flushFeedImpressionsManager = new FlushFeedImpressionsManager();
        }
    }

    /**
     * Cancels the pending run and drops the manager so the next start creates a new one. It is
     * also called from inside the timer's own task, where cancel simply makes that run the last.
     */
    private void stopFlushFeedImpressionsManager() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (flushFeedImpressionsManager != null) {
            flushFeedImpressionsManager.timer.cancel();
            flushFeedImpressionsManager = null;
        }
    }

    /**
     * Dialogs close automatically only while mCanAutoDismissDialog is true. A text announcement
     * turns it off until its OK button is pressed, so permission results cannot close the
     * announcement.
     */
    @Override
    public void onDismissDialog() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (mCanAutoDismissDialog) {
            super.onDismissDialog();
        }
    }

    /**
     * Shows server announcements once per activity instance. Each entry with a message_type is
     * shown: TEXT as a dialog, IMAGE as an announcement fragment opened on its url. Its id is then
     * saved as the last shown id of that kind, and entries without a type are skipped. A malformed
     * array stops at the bad entry; those shown before it stay shown.
     */
    private void displayAnnouncements() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (!mAnnouncementsShown) {
            mCanAutoDismissDialog = true;
            final String json = LocalModel.getMAMSAnnouncements(null);
            if (json != null && !json.isEmpty()) {
                try {
                    String text, messageType, id, url;
                    final JSONArray jarray = new JSONArray(json);
                    for (int ii = 0; ii < jarray.length(); ++ii) {
                        final JSONObject jobject = jarray.getJSONObject(ii);
                        if ((messageType = General.getText(jobject, "message_type", null)) != null) {
                            // Any typed entry hides the busy view so it does not cover the
                            // announcement.
                            BusyView.Hide();
                            id = General.getText(jobject, "id", null);
                            if (messageType.equals("TEXT")) {
                                text = General.getText(jobject, "text", null);
                                if (text != null && !text.isEmpty()) {
                                    mCanAutoDismissDialog = false;
                                    onGeneralDialog(
                                            false,
                                            null,
                                            "Announcement",
                                            text,
                                            null,
                                            null,
                                            false,
                                            false,
                                            null,
                                            getResources().getString(R.string.action_ok),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
                                                        General.Log.v();
                                                    }
                                                    catch (Exception e) {
                                                    }
                                                    mCanAutoDismissDialog = true;
                                                }
                                            });
                                    LocalModel.setAnnouncementsLastTextId(id);
                                }
                            }
                            else if (messageType.equals("IMAGE")) {
                                url = General.getText(jobject, "url", null);
                                if (url != null && !url.isEmpty()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", url);
                                    displayAnnouncementFragment(
                                            bundle);
                                    LocalModel.setAnnouncementsLastImageId(id);
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex) {
                    try {
                        General.Log.w(ex.getMessage());
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            // This branch only runs while the flag is false, so the toggle always sets it to true
            // and later calls do nothing.
            mAnnouncementsShown = !mAnnouncementsShown;
        }
    }

    /**
     * Back closes the drawer first, then the streaming panel, and only after that goes back
     * through the fragments.
     */
    @Override
    public void onBackPressed() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (isDrawerOpen()) {
            closeDrawer(true);
        }
        else if (mStreamingPlayerVisible) {
            hideStreamingPlayerFragment();
        }
        else {
            IBaseFragment fragment;
            if ((fragment = getCurrentFragment()) != null) {
                // A fragment answering false to onBackPressed(false) keeps the press for itself,
                // and nothing else happens.
                if (!fragment.onBackPressed(false)) {
                    return;
                }
                disableFragment(fragment);
                final String name = fragment.getClass().getName();
                if (name.equals(ProminentContentPagingFeedFragment.class.getName())
                        || name.equals(FeedFragment.class.getName())
                        || name.equals(ClipDetailWebFragment.class.getName())
                        ) {
                    // Leaving a feed or clip detail screen drops the fragment that receives
                    // play-it-now progress, so progress no longer reaches a screen that is gone.
                    unRegisterPINFragment();
                }
            }
            // The platform back handling pops the fragment stack or, when it is empty, finishes
            // the activity. Any exception from it is ignored.
            try {
                super.onBackPressed();
            }
            catch (Exception ex) {
            }
            // If that back press finished the activity, the stream is shut down with the exit
            // reason and the radio is stopped.
            if (this.isFinishing()) {
                shutdownAudioService(AudioStopReason.STOP_REASON_EXIT);
                stopRadioService();
            }
            else {
                // Returning to a feed or the portal shows the busy view. After 100 ms the guest
                // check runs and the revealed fragment is enabled, and the busy view hides 500 ms
                // after that.
                boolean showBusyView = false;
                IBaseFragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                    showBusyView = (currentFragment.getClass().getName().equals(ProminentContentPagingFeedFragment.class.getName())
                            || currentFragment.getClass().getName().equals(FeedFragment.class.getName())
                            || currentFragment.getClass().getName().equals(PortalFragment.class.getName())
                    );
                }
                if (showBusyView) {
                    BusyView.Show(this, true, null);
                }
                final boolean _showBusyView = showBusyView;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (LocalModel.getSharedPreference("authentication_token", null) == null) {
                            SignInWebFragment.saveSigninState(MainActivity.this, null, "guest");
                            tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
                        }
                        enableFragment(getCurrentFragment());
                        if (_showBusyView) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BusyView.Hide();
                                }
                            }, 500L);
                        }
                    }
                }, 100L);
            }
        }
    }

    /**
     * Registered once in onCreate and removed in onDestroy. It covers the audio service's four
     * player actions plus the system headset plug and connectivity change broadcasts.
     */
    private void registerBroadcastRecievers() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS");
        intentFilter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");
        intentFilter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG");
        intentFilter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastRecievers() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so the call is guarded.
        try {
            unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e) {
            ;
        }
    }


    /**
     * Acts only when the connected state flips, so repeated broadcasts with the same state do
     * nothing. On reconnect the application JSON is reloaded and the streaming panel enabled. On
     * loss, unless a podcast plays, the panel is disabled; in airplane mode the stream also stops,
     * except while the fallback alarm audio plays. Every loss is reported as a network error.
     */
    private void networkConnectivityChanged() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (mNetworkConnectivity != LocalModel.isNetworkConnected()) {
            mNetworkConnectivity = !mNetworkConnectivity;
            if (mNetworkConnectivity) {
                getMAMSApplication(this);
                if (mStreamingFragment != null) {
                    mStreamingFragment.setEnabled(true);
                }
            }
            else {
                if (!isPodcastStarted()) {
                    if (mStreamingFragment != null) {
                        mStreamingFragment.setEnabled(false);
                    }
                    if ((LocalModel.isAirplaneModeOn()) && (!mDefaultAlarm)) {
                        stopAudioService();
                    }
                }
                eventAppError("ERROR_CODE_NETWORK", "ERROR_REASON_UNAVAILABLE");
            }
        }
    }

    /**
     * Besides answering, a false result resets the streaming status and shows the connection error
     * dialog.
     */
    public boolean isNetworkConnected() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (LocalModel.isNetworkConnected()) {
            return true;
        }
        else {
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
        }
        return false;
    }

    /**
     * Stops radio and stream and ends the session. signedOut then starts a new sign-in against the
     * devices host at once. The sign-in screen replaces the whole back stack, and the
     * session-expired warning is shown over it.
     */
    public void signOut() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        stopRadioService();
        stopAudioService();
        new SessionModelAdapter(null).signOut(false);
        signedOut();
        displaySignInWebFragment(new Bundle(), false, true);
        generalWarning(
                this.getResources().getString(R.string.general_warning_session_expired_title),
                this.getResources().getString(R.string.general_warning_session_expired_message)
        );
    }

    /**
     * Clears the cached clip list, so doesClipExist answers false until the cache is fetched
     * again, then signs in against the devices configure URL.
     */
    public void signedOut()
        {
        try{General.Log.v();}catch (Exception e){}
        
        mClipList = null;

        //Sign back in.
        SessionModelAdapter sessionModelAdapter = new SessionModelAdapter(null);
        String url = resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobileDevicesConfigureQuery));
        sessionModelAdapter.signIn(url);
        }


    /**
     * A linear scan of the cached clips by clip-id. It returns false when the cache is empty or
     * was never fetched.
     */
    public boolean doesClipExist(String clipID)
        {
        try{General.Log.v();}catch (Exception e){}
        if (mClipList != null)
            {
            for (int i = 0; i < mClipList.size(); i++)
                {
                if (General.getText(mClipList.get(i), "clip-id").equals(clipID) == true)
                    {
                    return true;
                    }
                }
            }   
        return false;
        }   
    

    /**
     * The scroll state is forwarded only when the clip list is the current fragment; other screens
     * ignore it.
     */
    public void webviewScrolledVerticle(boolean scrolledVertical)
        {
        try{General.Log.v();}catch (Exception e){}
        IBaseFragment iBaseFragment = getCurrentFragment();
        if (iBaseFragment != null)
            {
            if (iBaseFragment.getClass().getName().equals(ClipListFragment.class.getName()) == true)
                {
                ((ClipListFragment)iBaseFragment).webviewScrolledVerticle(scrolledVertical);
                }
            }
        }
    

    /**
     * Takes the last element of the array as the primary clip. For an empty array, index -1 throws
     * and null is returned.
     */
    private JSONObject getPrimaryMaterializedClip(JSONArray jsonArrayClips)
        {
        try{General.Log.v();}catch (Exception e){}
        JSONObject clip = null;
        
        try
           {
            clip = jsonArrayClips.getJSONObject(jsonArrayClips.length() - 1);
            }
            catch (JSONException e)
            {
            }
            
        return clip;
        }
    

    /**
     * True when the clip's on-click-custom-url held a known command and a screen was opened for
     * it. A null clip or a clip without such a command gives false.
     */
    private boolean processCustomClip(JSONObject clip)
        {
        try{General.Log.v();}catch (Exception e){}
        boolean goneCustom = false;
        
        if (clip != null)
            {
            goneCustom = openCustomURL(StationFeedStartSource.START_SOURCE_FEED, General.getText(clip, "on-click-custom-url"), true);
            }
            
        return goneCustom;
        }   
    

    /**
     * URL-decodes the data, takes its command part and checks it with contains, in this order:
     * open-feed, open-artist-music-screen, open-podcasts. The first match opens its screen and
     * returns true. Anything else, including null or empty data, returns false. Because contains
     * is used, a command containing two of the names goes to the first one in that order.
     */
    public boolean openCustomURL(StationFeedStartSource source, String data, boolean animate)
        {
        try{General.Log.v();}catch (Exception e){}
        if (data != null && data.length() > 0)
            {
            data = URLDecoder.decode(data);
            
            String cmd = Network.parseURLCommand(data);
            if (cmd != null)
                {
                if (cmd.contains("open-feed") == true)
                    {
                    openCustomURLCommandCustomFeed(source, cmd, data, animate);
                    return true;
                    }
                else if (cmd.contains("open-artist-music-screen") == true)
                    {
                    openCustomURLCommandArtistMusic(source, cmd, data, animate);
                    return true;
                    }
                else if (cmd.contains("open-podcasts") == true)
                    {
                    openCustomURLCommandPodcasts(data);
                    return true;
                    }
                }
            }
            
        return false;
        }   
    

    /**
     * The station code is taken from the second segment of the command split on "/", and feed
     * options come from the query arguments. Only arguments that are present are copied into the
     * bundle, under the feed fragment's key names: theme_color becomes themeColor and autoplay
     * becomes auto_start. Any exception, such as a command with no second segment, drops the
     * request silently.
     */
    public void openCustomURLCommandCustomFeed(StationFeedStartSource source, String command, String data, boolean animate)
        {
        try{General.Log.v();}catch (Exception e){}
        try
            {
            String[] parts = command.split("/");
            
            String station = parts[1]; 
    
            Map<String, String> params = Network.parseAndDecodeURLArguments(data);
            
            String launchSource = params.get("launch_source");   //LOOK, LISTEN_NOW_PLAYING, LISTEN_LOCAL, LISTEN_TOP_STATIONS, SIMILAR_ARTISTS
            String type = params.get("feed_type");
            String title = params.get("title");
            String autoStart = params.get("autoplay");
            String onlyNowPlaying = params.get("only_now_playing");
            String streaming = params.get("streaming");
            String playlistFeedCode = params.get("playlist_feed_code");
            String themeLayout = params.get("layout");
            String themeColor = params.get("theme_color");
            String themeBackgroundColor = params.get("theme_background_color");
            
            // launch_source replaces the caller's source only for the five known values; any other
            // text keeps the caller's source.
            if (launchSource != null && launchSource.isEmpty() == false)
                {
                if (launchSource.equals("LOOK") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LOOK;
                    }
                else if (launchSource.equals("LISTEN_NOW_PLAYING") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_NOW_PLAYING;
                    }
                else if (launchSource.equals("LISTEN_LOCAL") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_LOCAL;
                    }
                else if (launchSource.equals("LISTEN_TOP_STATIONS") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_TOP_STATIONS;
                    }
                else if (launchSource.equals("SIMILAR_ARTISTS") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_SIMILAR_ARTISTS;
                    }
                }
    
            Bundle arguments = new Bundle();
    
            arguments.putSerializable("source", source);
            arguments.putString("station", station);
            
            if (type != null)
                {
                arguments.putString("type", type);
                }
                
            if (title != null)
                {
                arguments.putString("title", title);
                }
    
            if (autoStart != null)
                {
                arguments.putString("auto_start", autoStart);
                }
            
            if (onlyNowPlaying != null)
                {
                arguments.putString("only_now_playing", onlyNowPlaying);
                }
                
            if (streaming != null)
                {
                arguments.putString("streaming", streaming);
                }
            
            if (playlistFeedCode != null)
                {
                arguments.putString("playlist_feed_code", playlistFeedCode);
                }
            
            if (themeLayout != null)
                {
                arguments.putString("layout", themeLayout);
                }
            
            if (themeColor != null)
                {
                arguments.putString("themeColor", themeColor);
                }
        
            if (themeBackgroundColor != null)
                {
                arguments.putString("themeBackgroundColor", themeBackgroundColor);
                }
    
            // Always added to the back stack here, whatever kind of app this is.
            displayProminentContentPagingFeedFragment(arguments, true, animate);
            }
            catch (Exception e)
            {
            }
        }   
    

    /**
     * The same split as the custom feed command: the second segment becomes the catalog's station.
     * Errors are swallowed.
     */
    public void openCustomURLCommandArtistMusic(StationFeedStartSource source, String command, String data, boolean animate)
    {
    try{General.Log.v();}catch (Exception e){}
    try
        {
        String[] parts = command.split("/");
        
        String station = parts[1]; 

        Bundle arguments = new Bundle();

        arguments.putString("station", station);

        displayCatalogFragment(arguments);
        }
        catch (Exception e)
        {
        }
        
    }
    /**
     * External mode hands the URL to another app and leaves the back stack alone. Embedded mode
     * opens a web view whose open-external menu item follows showMenu.
     */
    public void openCustomURLCommandOpenSite(String url, String title, boolean useExternalBrowser, boolean showMenu)
        {
        try{General.Log.v();}catch (Exception e){}
        //Open in full screen browser.
        if (useExternalBrowser == true)
            {
            openExternalURL(url, false);
            }
        //Open in embedded browser.
        else
            {
            Bundle argument = new Bundle();
            argument.putString("open_external", String.valueOf(showMenu));
            argument.putString("url", url);
            
            if (title != null)
                {
                argument.putString("title", title);
                }
                
            displayWebViewFragment(argument);
            }
        }   
    

    /**
     * Reads title, url and the two colors from the query arguments, and copies only those present
     * into the podcast category screen's bundle.
     */
    public void openCustomURLCommandPodcasts(String data)
        {
        try{General.Log.v();}catch (Exception e){}
        Map<String, String> params = Network.parseAndDecodeURLArguments(data);
 
        String title = params.get("title");
        String url = params.get("url");
        String backgroundColor = params.get("background_color");
        String textColor = params.get("text_color");

        if (url != null)
            {
            // The url is decoded once more on top of the argument decoding, because it is itself a
            // URL carried inside the data.
            url = URLDecoder.decode(url);
            }

        Bundle arguments = new Bundle();
        if (title != null)
            {
            arguments.putString("title", title);
            }
        
        if (url != null)
            {
            arguments.putString("url", url);
            }

        if (backgroundColor != null)
            {
            arguments.putString("background_color", backgroundColor);
            }
        
        if (textColor != null)
            {
            arguments.putString("text_color", textColor);
            }

    
        displayPodcastCategoryFragment(arguments);
        }
    /**
     * Opens the custom command when the last clip carries one. Otherwise it opens the clip detail
     * screen, runs pending transactions so that screen is already current, and hands it the clips
     * to show, starting from clipID.
     */
    public void processClips(String clipID, JSONArray jsonArrayClips, String sectionTitle, String prominentContentTitle)
    {
    try{General.Log.v();}catch (Exception e){}
    //Test for a tapped on a custom URL.
    boolean goneCustom = processCustomClip(getPrimaryMaterializedClip(jsonArrayClips));

    //If it was not a custom URL, send it on the content detail view fragment.
    if (goneCustom == false)
        {
        displayClipDetailWebFragment(new Bundle());

        //Execute any pending transactions.
        executePendingTransactions();
        
        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null)
            {
            if (fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName()) == true)
                {
                ((ClipDetailWebFragment)fragment).viewMaterializedClips(jsonArrayClips, clipID, sectionTitle, prominentContentTitle);
                }
            }
        }
}
    

    /**
     * Like processClips without the custom URL check: the detail screen opens, pending
     * transactions run so it becomes current, and it loads the shared clip by id.
     */
    public void processSharedClip(String shareID)
        {
        try{General.Log.v();}catch (Exception e){}
        displayClipDetailWebFragment(new Bundle());
        
        //Execute any pending transactions.
        executePendingTransactions();   
        
        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null)
            {
            if (fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName()) == true)
                {
                ((ClipDetailWebFragment)fragment).viewSharedClip(shareID);
                }
            }
        }
    
    /**
     * Every action is hidden while the drawer is open. The clip list has two slots: the toolbar
     * item when not in overflow mode, and the overflow item otherwise. Up shows as its artist
     * variant when the artist list flag is also set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        try{General.Log.v();}catch (Exception e){}
        boolean isDrawerOpen = isDrawerOpen();

        menu.findItem(R.id.action_clip_list_artist).setVisible(isClipListArtistActionEnabled() && !isDrawerOpen);
        
        menu.findItem(R.id.action_clip_list).setVisible(isClipListActionEnabled() && !mClipListActionOverflow && !isDrawerOpen);
            
        menu.findItem(R.id.action_clip_list_overflow).setVisible(isClipListActionEnabled() && mClipListActionOverflow && !isDrawerOpen);

        menu.findItem(R.id.action_search).setVisible(isSearchActionEnabled() && !isDrawerOpen);
        
        menu.findItem(R.id.action_open_external).setVisible(isOpenExternalActionEnabled() && !isDrawerOpen);

        menu.findItem(R.id.action_up_artist).setVisible(isUpActionEnabled() && isArtistListActionEnabled() && !isDrawerOpen);

        menu.findItem(R.id.action_up).setVisible(isUpActionEnabled() && !isArtistListActionEnabled() && !isDrawerOpen);
        
        menu.findItem(R.id.action_output_radio_to_headphones).setVisible(isOutputRadioToHeadphonesActionEnabled() && !isDrawerOpen);

        menu.findItem(R.id.action_output_radio_to_speaker).setVisible(isOutputRadioToSpeakerActionEnabled() && !isDrawerOpen);

        return super.onPrepareOptionsMenu(menu);
        }
    
    public boolean isClipListArtistActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mClipListArtistActionEnabled;
        }
    
    public boolean isClipListActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mClipListActionEnabled;
        }
    
    /**
     * Each of these setters stores its flag and calls invalidateOptionsMenu, so
     * onPrepareOptionsMenu recomputes item visibility.
     */
    public void setClipListArtistActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mClipListArtistActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        }

    /**
     * Turns the artist clip list item and the clip list item on or off together, with the clip
     * list shown in overflow.
     */
    public void setClipListActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        setClipListArtistActionEnabled(enabled);
        setClipListActionEnabled(enabled, true);
        }
    
    /**
     * Stores both flags and then invalidates the menu once.
     */
    public void setClipListActionEnabled(boolean enabled, boolean showAsOverflow)
        {
        try{General.Log.v();}catch (Exception e){}
        mClipListActionEnabled = enabled;
        mClipListActionOverflow = showAsOverflow;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public boolean isArtistListActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mArtistListActionEnabled;
        }
    
    public void setArtistListActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mArtistListActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        }
    
    public boolean isSearchActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mSearchActionEnabled;
        }   

    /**
     * Also passes the flag to setSearchSupported in the base activity, so the search field follows
     * the menu item.
     */
    public void setSearchActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mSearchActionEnabled = enabled;
        setSearchSupported(enabled);
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        }
    
    /**
     * Routes search text to whichever of the clip list, station search or podcast screen is
     * current; other screens ignore it.
     */
    private void onActionSearch(String searchText)
        {
        try{General.Log.v(searchText);}catch (Exception e){}
        IBaseFragment baseFragment = getCurrentFragment();
        if (baseFragment != null)
            {
            if (baseFragment.getClass().getName().equals(ClipListFragment.class.getName()) == true)
                {
                ((ClipListFragment)baseFragment).searchClips(searchText);
                }
            else if (baseFragment.getClass().getName().equals(StationSearchFragment.class.getName()) == true)
                {
                ((StationSearchFragment)baseFragment).searchStations(searchText);
                }
            else if (baseFragment.getClass().getName().equals(PodcastFragment.class.getName()) == true)
                {
                ((PodcastFragment)baseFragment).search(searchText);
                }
            }
        }
    
    @Override
    public void setSearchHint(String searchHint)
        {
        try{General.Log.v(searchHint);}catch (Exception e){}
        super.setSearchHint(searchHint);
        } 
    
    /**
     * Searches on every text change. Returning false tells the search view the change was not
     * fully handled, so it may still show suggestions.
     */
    @Override
    public boolean onQueryTextChange(String searchText)
        {
        try{General.Log.v(searchText);}catch (Exception e){}
        onActionSearch(searchText);
        return false;
        }
    
    /**
     * Nothing is done on submit, since text changes already searched. False leaves the search
     * view's default submit handling in place.
     */
    @Override 
    public boolean onQueryTextSubmit(String query) 
        { 
        try{General.Log.v(query);}catch (Exception e){}
        return false; 
        } 

    public boolean isOpenExternalActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mOpenExternalActionEnabled;
        }   

    public void setOpenExternalActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mOpenExternalActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    /**
     * The URL that the open-external menu item opens. It is kept until replaced.
     */
    public void setOpenExternalURL(String URL)
        {
        try{General.Log.v();}catch (Exception e){}
        mOpenExternalURL = URL;
        } 
    
    public boolean isUpActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mUpActionEnabled;
        }

    public void setUpActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mUpActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public boolean isOutputRadioToHeadphonesActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mOutputRadioToHeadphonesActionEnabled;
        }

    public void setOutputRadioToHeadphonesActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mOutputRadioToHeadphonesActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public boolean isOutputRadioToSpeakerActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mOutputRadioToSpeakerActionEnabled;
        }

    public void setOutputRadioToSpeakerActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mOutputRadioToSpeakerActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 
    
    /**
     * The shorter overloads fill the clip share id and theme arguments they lack with null.
     */
    public void onActionView(StationFeedStartSource source, String type, String feedCode)
    {
    try{General.Log.v();}catch (Exception e){}
    onActionView(source, type, feedCode, null, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String feedCode, String clipShareID)
    {
    try{General.Log.v();}catch (Exception e){}
    onActionView(source, type, feedCode, clipShareID, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String feedCode, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor)
    {
    try{General.Log.v();}catch (Exception e){}
    onActionView(source, type, feedCode, null, stationTheme, stationThemeColor, stationThemeBackgroundColor);
    }


    
    /**
     * Opens a station feed after a deep link, alarm, share or station switch. It does nothing
     * while mPodcast is set, and otherwise only acts in a portal app or for a URL source. A stored
     * play-it-now bundle takes priority and reopens its catalog screen. Otherwise the feed code,
     * or the streaming station when it is null, becomes the feed station and the feed is built
     * from it.
     */
    public void onActionView(StationFeedStartSource source, String type, String feedCode, String clipShareID, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor)
        {
        try{General.Log.v();}catch (Exception e){}
        try
            {
            if (mMainFragmentView.isHapticFeedbackEnabled() == true)
                {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
            catch (Exception e)
            {
            try{General.Log.w(e.getMessage());}catch (Exception e1){}
            }
        
        // mPodcast stays true from startPodcast until the podcast stops, so feed switches are
        // blocked during podcast playback.
        if (mPodcast == false)
            {
            try
                {
                if (LocalModel.getIsPortalApp() == true || source == StationFeedStartSource.START_SOURCE_URL)
                    {
                    // The back stack is cleared first, so the screen opened below becomes the only
                    // one.
                    clearFragmentBackStack();
                        
                    // mPINBundle lives from PINStarted until stopAudioService clears it, so while
                    // a play-it-now plays, its catalog screen comes back instead of the feed.
                    if (mPINBundle != null)
                        {
                        displayCatalogFragment(mPINBundle);
                        }
                    else
                        {
                        Bundle feedArgument = new Bundle();

                        feedArgument.putSerializable("source", source);
        
                        String streaming = null;
                        JSONObject jsonObjectStation = null;
                        String playlistFeedCode = null;
                        String title = null;
                        
                        if (feedCode != null)
                            {
                            LocalModel.setFeedStationCode(feedCode);
                            }
                        else
                            {
                            String streamingStationCode = LocalModel.getCurrentStreamingStationCode();
                            LocalModel.setFeedStationCode(streamingStationCode);
                            }
                            
                        jsonObjectStation = LibraryFragment.resolveCurrentStationJSON();
                        if (jsonObjectStation != null)
                            {
                            //In DJ mode, show the default portal feed with the current station's feed as its playlist.
                            String mode = LocalModel.getMAMSAppType("STATION");
                            // The app type defaults to STATION, so only an explicit DJ type takes
                            // this branch. It then overrides the passed type and feed code.
                            if (mode.equals("DJ") == true)
                                {
                                type = "DJ";
                                feedCode = LocalModel.getMAMSDefaultPortalFeedCode(null);
                                playlistFeedCode = General.getText(jsonObjectStation, "feed_code", null);
                                JSONObject menuStationJSONObject = LibraryFragment.resolveStationMenuJSON();
                                title = General.getText(menuStationJSONObject, "name");
                                
                                streaming = String.valueOf(true);
                                }
                            
                            // Type and code passed by the caller win; the station JSON only fills
                            // in what is still null.
                            if (type == null)
                                {
                                type = General.getText(jsonObjectStation, "feed_type", null);
                                }
                                
                            if (feedCode == null)
                                {
                                feedCode = General.getText(jsonObjectStation, "feed_code", null);
                                }
                            }

                        if (streaming != null)
                            {
                            feedArgument.putString("streaming", streaming);
                            }
                            
                        if (playlistFeedCode != null)
                            {
                            feedArgument.putString("playlist_feed_code", playlistFeedCode);
                            }
                            
                        if (title != null)
                            {
                            feedArgument.putString("title", title);
                            }
                        
                        if (type != null)
                            {
                            feedArgument.putString("type", type);
                            }

                        if (clipShareID != null)
                            {
                            feedArgument.putString("clip_share_id", clipShareID);
                            }

                        if (stationTheme != null)
                            {
                            feedArgument.putString("layout", stationTheme);
                            }
                        
                        if (stationThemeColor != null)
                            {
                            feedArgument.putString("themeColor", stationThemeColor);
                            }

                        if (stationThemeBackgroundColor != null)
                            {
                            feedArgument.putString("themeBackgroundColor", stationThemeBackgroundColor);
                            }
                        
                        // With no feed code at all nothing is displayed, but the frame still fades
                        // below.
                        if (feedCode != null)
                            {                       
                            feedArgument.putString("station", feedCode);
                            displayProminentContentPagingFeedFragment(feedArgument, false);
                            }
                        }

                    // The frame is made invisible and then faded back in over 2000 ms.
                    mMainFragmentView.setVisibility(View.INVISIBLE);
                    General.fadeViewIn(this, mMainFragmentView, 2000L, false);
                    }
                }
                catch (Exception e)
                {
                try{General.Log.w(e.getMessage());}catch (Exception e1){}
                }
            }
        }

	/**
	 * Acts only when the streaming panel is enabled. It wakes the screen over the lock screen,
	 * holds a 60000 ms wake lock and logs the alarm sound. 5000 ms later it shows a toast and
	 * starts the stream, but only if a feed or loading screen is showing and nothing plays yet.
	 */
	private void onActionAlarm(Intent intent) {
		try { General.Log.d(); } catch (Exception ex) { }

		if (mStreamingFragment != null && mStreamingFragment.isEnabled()) {

			mAlarmIntent = true;

			// audioServiceStarted clears these flags and releases the wake lock once the alarm
			// stream is up.
			getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    , WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			
			super.aquireWakeLock(60000L);
			super.eventAlarmSound(Alarm.get24HourSetTime(this));

			// Rewriting the action to MAIN means a later pass over this same intent falls into the
			// share branch, which does nothing without a share extra, instead of firing the alarm
			// again.
			intent.setAction(Intent.ACTION_MAIN);
			
			int _milliSeconds = 5000;
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 showToast(getResources().getString(R.string.alarm_triggered), true);
		        	 try {
			        	 String _baseCSTagName = getCurrentFragment().getClass().getName();
			    		 if ((_baseCSTagName.equals(ProminentContentPagingFeedFragment.class.getName()) || _baseCSTagName.equals(FeedFragment.class.getName()) || _baseCSTagName.equals(LoadingFragment.class.getName()))
			    				 && !isFragmentStreaming() && !isServiceStreaming()) {
			    			 
				    		 //Only start streaming when not already streaming and a feed or loading fragment is showing.
				    		 BusyView.Show(MainActivity.this, true, null);

			        		 LibraryFragment.resolveStationMenuJSON();
			        	    
			        		 onStreamingButtonPressed(false);
			        	                	         
			    		 }
		        	 }
		        	 catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { } }
		         } 
		    }, _milliSeconds);
		}
	}
	   
    /**
     * Fallback when the alarm stream cannot start. It plays the current streaming station's
     * default_audio_alarm_url through a copy of the service intent without title and app name.
     * Without that URL nothing plays, but mDefaultAlarm and the cleared mAlarmIntent still apply.
     */
    private void playDefaultAlarm() {
    	try { General.Log.d(); } catch (Exception ex) { }

    	mAlarmIntent = false;
    	mDefaultAlarm = true;

		// A copy is sent, so the removed and added extras do not touch the shared service intent.
		Intent _alarmServiceIntent = new Intent(mAudioPlayerServiceIntent);
		_alarmServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
		_alarmServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
		JSONObject _jsonResults = LibraryFragment.resolveCurrentStreamingStationJSON();
		if (_jsonResults != null) {
			String _text = General.getText(_jsonResults, "default_audio_alarm_url", null);
			if (_text != null && !_text.isEmpty()) {
				_alarmServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", _text);
				startService(_alarmServiceIntent);
			}
		}
    }

	/**
	 * The base class gets the first chance; items it handles return at once without haptic
	 * feedback. The three clip list items share one action: an open clip detail page is exited,
	 * then the clip list shows. Home and both up items share upAction.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try { General.Log.v(); } catch (Exception ex) { }

		boolean _result = true;

		if (super.onOptionsItemSelected(item)) {
			return true;
		}
    	
		try	{
			if (mMainFragmentView.isHapticFeedbackEnabled()) {
				mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
		}
		catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { } }

    	int _id = item.getItemId();
    	// instanceof below accepts subclasses of ClipDetailWebFragment, unlike the class-name
    	// checks used elsewhere.
    	if (_id == R.id.action_clip_list_artist) {
    		
    		IBaseFragment _currentFragment = this.getCurrentFragment();
    		if (_currentFragment != null && _currentFragment instanceof ClipDetailWebFragment) {
    			((ClipDetailWebFragment) _currentFragment).automaticallyExit();
    		}
    		this.displayClipFragment();
    	}
    	else if (_id == R.id.action_clip_list) {

    		IBaseFragment _currentFragment = this.getCurrentFragment();
    		if (_currentFragment != null && _currentFragment instanceof ClipDetailWebFragment) {
    			((ClipDetailWebFragment) _currentFragment).automaticallyExit();
    		}
    		this.displayClipFragment();
    	}
    	else if (_id == R.id.action_clip_list_overflow) {
    		
    		IBaseFragment _currentFragment = this.getCurrentFragment();
    		if (_currentFragment != null && _currentFragment instanceof ClipDetailWebFragment) {
    			((ClipDetailWebFragment) _currentFragment).automaticallyExit();
    		}
    		this.displayClipFragment();
    	}
    	else if (_id == R.id.action_open_external) {
    		
    		openExternalURL(mOpenExternalURL);
    	}
		else if (_id == android.R.id.home) {
    		
			upAction();
		}
		else if (_id == R.id.action_up_artist) {
    		
			upAction();
		}
		else if (_id == R.id.action_up) {
    		
			upAction();
		}
    	else if (_id == R.id.action_output_radio_to_headphones) {
    		
			// getRadioServiceAdapter returns null on devices without a supported radio. These
			// items only show when their radio flags were turned on, and the station code is
			// written back with its current value.
			getRadioServiceAdapter().toggleSpeaker(true);
			LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
			showToast(getResources().getString(R.string.action_output_radio_to_speaker), false);
    	}
    	else if (_id == R.id.action_output_radio_to_speaker) {
    		
			getRadioServiceAdapter().toggleSpeaker(false);
			LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
			showToast(getResources().getString(R.string.action_output_radio_to_headphones), false);
    	}
        else {
        
        	_result = super.onOptionsItemSelected(item);
        }
    	
	    return _result;
	}

	public void openExternalURL(String url) {
		openExternalURL(url, true);
	}

	/**
	 * Does nothing when no app can handle the VIEW intent. After launching, a stacked web view
	 * fragment that answers true to onBackPressed(true) is popped, so returning shows the screen
	 * before it; otherwise an open drawer is closed.
	 */
	public void openExternalURL(String url, boolean removeBackStack) {
		try { General.Log.i(); } catch (Exception ex) { }

		if (url != null && !url.isEmpty()) {
			Intent _externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (_externalIntent.resolveActivity(getPackageManager()) != null) { //confirm intent can be handled otherwise don't change UI.
				startActivity(_externalIntent);
				if (removeBackStack == true && getSupportFragmentManager().getBackStackEntryCount() > 0) {
					IBaseFragment _fragment = getCurrentFragment();
					if (_fragment != null && _fragment instanceof BaseWebViewFragment && _fragment.onBackPressed(true) == true) {
							onBackPressed();
					}
				}
				else if (isDrawerOpen() == true) {
					closeDrawer(true);
				}
			}
		}
	}

	/*
	 * Special method for 'up' navigation, basically it's like a back press 
	 * i.e. rewind the stack and return to the previous Fragment.
	 */
	public void upAction() {
		// Only a true answer from a web view fragment pops it. Any other fragment always goes
		// back.
		try { General.Log.i(); } catch (Exception ex) { }

		IBaseFragment _fragment = getCurrentFragment();
		if (_fragment != null) {
		
			if (_fragment instanceof BaseWebViewFragment) {
				
				if (_fragment.onBackPressed(true) == true) {
					onBackPressed();
				}
			}
			else {
				
				onBackPressed();			
			}
		}
	}

	/**
	 * After 5000 ms this sends a broadcast with the RECEIVE action below, carrying the
	 * registration id text and a share JSON with feed and id keys, the same keys onNewIntent reads
	 * from a share.
	 */
	public void testMessage() {
	
		try { General.Log.i(); } catch (Exception ex) { }
       	
		showToast("Test Message in 5 seconds", true);
		
		int _milliSeconds = 5000;
		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
				// PRODUCE REGISTRATION ID.
        		String _message = "Registration ID: NOT REGISTERED";
        		String _registrationId = getRegistrationId();
        		if (_registrationId != null && _registrationId.length() != 0)
        			_message = String.format("Registration ID:\r\n\r\n%s", _registrationId);
        		JSONObject _json = new JSONObject();
        		try {
        			_json.put("feed", "DEMO-STATION");
        			_json.put("id", "sr9y1PxL");
        		} catch (JSONException e) {
        		}
        		Intent _intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        		_intent.putExtra("message", _message);
        		_intent.putExtra("share", _json.toString());
        		sendBroadcast(_intent);

	         } 
	    }, _milliSeconds);        
	}
	
	/**
	 * Handle drawer menu events.
	 * @param menuDrawerItem - menu item selected.
	 */
	private void onApplicationPageMenuItemSelected(MenuDrawerItem menuDrawerItem) {

		// Dispatches application_page items by resource path, most of them opening a fragment
		// titled with the item's title. The debug item asks for a new MAMS URL, which onEditText
		// compares with mCurentMAMSURL.
		try { General.Log.v(); } catch (Exception ex) { }

		Bundle _args = new Bundle();
		_args.putString("title", getTitle(menuDrawerItem));

		if (getIsResourceDebugPage(menuDrawerItem) == true) {

			// The current URL is remembered, so onEditText only restarts when a different one is
			// entered.
			mCurentMAMSURL = resolveMAMSURL(this);

			onGeneralEditTextDialog(this, "MAMS URL", "", resolveMAMSURL(this));
			if (isDrawerOpen() == true) {
				closeDrawer(true);

			}
		}
		else if (getIsResourceAccountSettingsPage(menuDrawerItem) == true) {

			displayAccountFragment(_args);	

		}
		else if (getIsResourceAlarmClockPage(menuDrawerItem) == true) {

			displayAlarmFragment(_args);	

		}
		else if (getIsResourceArtistFeedPage(menuDrawerItem) == true) {

			displayArtistListFragment(_args);	

		}
		else if (getIsResourceClipListPage(menuDrawerItem) == true) {

			displayClipFragment();	

		}
		else if (getIsResourceLocationPage(menuDrawerItem) == true) { //APPLICATION LOCATION.

			displayLocationFragment(_args, true);	

		}
		else if (getIsResourceOnAirSchedule(menuDrawerItem) == true) {

			IBaseFragment _fragment = getCurrentFragment();
			// The schedule is not requested again when it is already showing; the drawer closes
			// either way.
			if (_fragment == null || !_fragment.getClass().getName().equals(OnAirPagingFragment.class.getName())) {

				displayOnAirSchedule();
			}
			closeDrawer(true);
		}
		else if (getIsResourceFavoriteOnPage(menuDrawerItem) == true) {

			String _feedCode = LocalModel.getFeedMenuStationCode();
			// Removes the drawer's current menu station from the favorites, located by its
			// position in the stored favorites list.
			LibraryFragment.deleteFavoriteStation(this.getResources(), this, getFavoriteStationPosition(_feedCode), _feedCode);
			closeDrawer(true);
		}
		else if (getIsResourceFavoriteOffPage(menuDrawerItem) == true) {

			LibraryFragment.addFavoriteStation(this.getResources(), this, LocalModel.getFeedMenuStationCode());
			closeDrawer(true);
		}
		else if (getIsResourcePodcastsPage(menuDrawerItem) == true) {

			displayPodcastCategoryFragment(_args);	
		
		}
		else if (getIsResourcePortalPage(menuDrawerItem) == true) {

			if (this.isDrawerOpen() == true) {
				
				this.closeDrawer(true);
			}
				
			// The portal opens 500 ms after the drawer starts closing, with AlreadyInitiallyHidden
			// set in its bundle.
			new Handler().postDelayed(new Runnable() {

		   		@Override
		   		public void run() {
	
		   			Bundle _args = new Bundle();
		   			_args.putBoolean("AlreadyInitiallyHidden", true);
					
					displayPortalFragment(_args);	
		   		}
	
		   	}, 500L);
		}
		else if (getIsResourceTalkBackPage(menuDrawerItem) == true) {

			// Talkback gets its URL, the feed station, the station's maximum duration and
			// auto_start false. displayTalkBackFragment may ask for microphone access before it
			// opens.
			_args.putString("url", LocalModel.getMAMSSTalkBackURL(""));

			_args.putString("station_code", LocalModel.getFeedStationCode());

			_args.putString("max_duration", General.getText(LibraryFragment.resolveStationMenuJSON(), "talkback_max_duration"));
			_args.putString("auto_start", String.valueOf(false));
			displayTalkBackFragment(_args);	
		}
		else if (getIsResourcePrivacyPage(menuDrawerItem) == true) {

			// With the empty default host the result is just /privacy_policy.html.
			_args.putString("url", String.format("%s/privacy_policy.html", LocalModel.getMAMSAppPrivacyPolicyHost("")));

			displayWebViewFragment(_args);	
		}		
		else if (getIsResourceNielsenMeasurementPage(menuDrawerItem) == true) {

			// The opt-out page opens only when its URL is not empty, and without the open-external
			// menu item.
			String _url = LocalModel.getNielsenAppSdkUserOptOutURL();
			if (_url !=null && _url.length() >0) {
				_args.putString("open_external", String.valueOf(false));
				_args.putString("url", _url);

				displayWebViewFragment(_args);	
			}
		}		
		else if (getIsResourceQuantcastPage(menuDrawerItem) == true) {

			QuantcastClient.showAboutQuantcastScreen(this);
		}		
	}	

	/**
	 * Handle drawer menu events.
	 * @param menuDrawerItem - menu item selected.
	 */
	private void onInAppSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
		
		// An item's own resource value wins. Without one, the resource path picks the app-level or
		// station-level social page, and app-level links fall back to about:blank.
		try { General.Log.v(); } catch (Exception ex) { }

		Bundle _args = new Bundle();
		_args.putString("title", getTitle(menuDrawerItem));

		String _url = getResourceValue(menuDrawerItem);
		if (_url != null && _url.length() != 0) {

			_args.putString("url", _url);
			displayWebViewFragment(_args);
		}
		else {

			if (getIsResourceApplicationFacebook(menuDrawerItem) == true) {

				_args.putString("url", LocalModel.getMAMSAppFacebookURL("about:blank"));
				displayWebViewFragment(_args);	
			}
			else if (getIsResourceFeedFacebook(menuDrawerItem) == true) {

				_args.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "facebook_url"));
				displayWebViewFragment(_args);	
			}
			else if (getIsResourceApplicationTwitter(menuDrawerItem) == true) {

				_args.putString("url", LocalModel.getMAMSAppTwitterURL("about:blank"));
				displayWebViewFragment(_args);	
			}
			else if (getIsResourceFeedTwitter(menuDrawerItem) == true) {

				_args.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "twitter_url"));
				displayWebViewFragment(_args);	
			}
		}
	}	

	/**
	 * Closes the drawer without animation and composes the email 500 ms later. The address comes
	 * from the item, or else from the app configuration or the station menu. Subjects carry the
	 * app name and version.
	 */
	private void onEmailMenuItemSelected( final MenuDrawerItem menuDrawerItem) {
		
		try { General.Log.v(); } catch (Exception ex) { }

		if (this.isDrawerOpen() == true) {
			
			this.closeDrawer(false);
		}

		new Handler().postDelayed(new Runnable() {

	   		@Override
	   		public void run() {
						
				String _email = getResourceValue(menuDrawerItem);
				if (getIsResourceApplicationContactEmail(menuDrawerItem) == true) {

					if (_email == null || _email.length() == 0)
						_email = LocalModel.getMAMSAppContactEmail("contact@mail.example");
					onEmail(_email, String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version)));
				}
				else if (getIsResourceFeedContactEmail(menuDrawerItem) == true) {

					if (_email == null || _email.length() == 0)
						_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_email");
					String _subject = getBaseContext().getResources().getString(R.string.feed_contact_email_subject);
					// A station contact with no subject text in resources falls back to the app
					// name and version subject.
					if (_subject == null || _subject.isEmpty()) {
						_subject = String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
					}
					onEmail(_email, _subject);
				}
				else if (getIsResourceApplicationSupportEmail(menuDrawerItem) == true) {

					if (_email == null || _email.length() == 0)
						_email = LocalModel.getMAMSAppSupportEmail("support@mail.example");
					onEmail(_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version)));
				}
	        	else if (getIsResourceFeedSupportEmail(menuDrawerItem) == true) {

	        		if (_email == null || _email.length() == 0)
	        			_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "support_email");
					onEmail(_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version)));
				}				
	   		}

	   	}, 500L);
	}	
	
	/**
	 * The station website from the station menu JSON; getApplicationTypeResourceAvailable uses it
	 * to decide whether the website item appears.
	 */
	private String getExternalSiteURL() {
		try { General.Log.v(); } catch (Exception ex) { }
		return General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url");
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// favorites
	///////////////////////////////////////////////////////////////////////////////////////////////
	private int getFavoriteStationCount() {
		
		// Number of entries in the stored favorites JSON. Missing or unreadable JSON counts as 0.
		try { General.Log.v(); } catch (Exception ex) { }

		int _result = 0;
		
		JSONArray _favoriteStations = null;
		try { _favoriteStations = new JSONArray(LocalModel.getFavoriteStations()); } catch (Exception _ex) { }
		if (_favoriteStations != null)
			_result = _favoriteStations.length();

		return _result;
	}

	/**
	 * Get favorite state. 
	 * @return response.
	 */
	private boolean getIsFavoriteStation() {
		// Checks the drawer's current menu station.
		try { General.Log.v(); } catch (Exception ex) { }
		return getIsFavoriteStation(LocalModel.getFeedMenuStationCode());
	}

	/**
	 * Get favorite state. 
	 * @param stationCode - station required.
	 * @return response.
	 */
	public boolean getIsFavoriteStation(String stationCode) {
		// Scans the stored favorites for a matching feed_code. Unreadable JSON gives false, and so
		// does a null stationCode when the list is not empty, since the equals call throws inside
		// the try.
		try { General.Log.v(); } catch (Exception ex) { }

		boolean _result = false;
		try {
			String _favoriteStations = LocalModel.getFavoriteStations();
			JSONArray _favoriteStationsArray = new JSONArray(_favoriteStations);
			for (int i = 0; i < _favoriteStationsArray.length(); i++) {
				JSONObject _favoriteStationJSON = _favoriteStationsArray.getJSONObject(i);
				// Each element is re-parsed from its text, so it is read from a detached copy.
				JSONObject _favoriteStation = new JSONObject(_favoriteStationJSON.toString());
				String _favoriteStationFeedCode = General.getText(_favoriteStation, "feed_code");
				if (stationCode.equals(_favoriteStationFeedCode)) {
					_result = true;
					break;
				}
			}
		}
		catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { } }

		return _result;
	}
	
	/**
	 * Get favorite lock state. 
	 * @return response.
	 */
	private boolean getIsFavoriteStationLocked() {
		try { General.Log.v(); } catch (Exception ex) { }
		return getIsFavoriteStationLocked(LocalModel.getFeedMenuStationCode());
	}

	/**
	 * Get favorite lock state. 
	 * @param stationCode - station required.
	 * @return response.
	 */
	public boolean getIsFavoriteStationLocked(String stationCode) {
		// Returns the locked flag of the first matching favorite. Boolean.valueOf makes any text
		// other than true, in any letter case, false. No match or unreadable JSON gives false.
		try { General.Log.v(); } catch (Exception ex) { }

		boolean _result = false;
	
		try {
			
			String _favoriteStations = LocalModel.getFavoriteStations();
			JSONArray _favoriteStationsArray = new JSONArray(_favoriteStations);
			for (int i = 0; i < _favoriteStationsArray.length(); i++) {
				JSONObject _favoriteStationJSON = _favoriteStationsArray.getJSONObject(i);
				JSONObject _favoriteStation = new JSONObject(_favoriteStationJSON.toString());
				String _favoriteStationFeedCode = General.getText(_favoriteStation, "feed_code");
				if (stationCode.equals(_favoriteStationFeedCode)) {
					_result = Boolean.valueOf(General.getText(_favoriteStation, "locked", "false"));
					return _result;
				}
			}
		
		}
		catch (Exception ex) {
			
			try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { }
		}
		
		return _result;
	}

	/**
	 * Index of the first favorite whose feed_code equals stationCode.
	 */
	private int getFavoriteStationPosition(String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		int _result = 0; //default to zero. will remove first station if non found so as not to break logic altogether

		try {
			
			JSONArray _favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
			for (int i = 0; i < _favoriteStationsArray.length(); i++) {
				JSONObject _favoriteStationJSON = _favoriteStationsArray.getJSONObject(i);
				JSONObject _favoriteStation = new JSONObject(_favoriteStationJSON.toString());
				String _favoriteStationFeedCode = General.getText(_favoriteStation, "feed_code");
				if (stationCode.equals(_favoriteStationFeedCode)) {
					_result = i;
					return _result;
				}
			}
		
		}
		catch (Exception ex) {
			
			try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { }
		}
		
		return _result;
	}

	/**
	 * Handle drawer menu events.
	 * @param menuDrawerItem - menu item selected.
	 */
	private void onExternalSiteMenuItemSelected(final MenuDrawerItem menuDrawerItem) {

		// Opens the item's URL, or for the station website path the station's website, in another
		// app, 500 ms after the drawer closes. An empty website does nothing, since
		// openExternalURL ignores empty URLs.
		try { General.Log.v(); } catch (Exception ex) { }
	
		if (isDrawerOpen() == true) {
			
			closeDrawer(false);
		}

		new Handler().postDelayed(new Runnable() {

	   		@Override
	   		public void run() {

				String _url = getResourceValue(menuDrawerItem);
	    		if (_url != null && _url.length() != 0) {
	    			
	        		openExternalURL(_url);
	    		}
	    		else {
			
	    			if (getIsResourceFeedWebsite(menuDrawerItem) == true) {
	    				
	    				_url = General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url");
	    				openExternalURL(_url);
	    			}
	    		}	    		
        	}

	   	}, 500L);
	}	

    /**
     * Opens the item's URL in an embedded web view without the open-external item. Unlike the
     * other handlers, it has no fallback when the value is empty.
     */
    private void onInternalSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        bundle.putString("open_external", String.valueOf(false));
        bundle.putString("url", getResourceValue(menuDrawerItem));

        displayWebViewFragment(bundle);
    }

    /**
     * Dials the item's number, or else the station's contact_phone, 500 ms after the drawer
     * closes. The value goes into a tel: URI as it is.
     */
    private void onPhoneMenuItemSelected(final MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (isDrawerOpen())
            closeDrawer(false);

        // Open the phone dialer after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String resourcePhonenValue = getResourceValue(menuDrawerItem);
                if (resourcePhonenValue == null || resourcePhonenValue.length() == 0)
                    resourcePhonenValue = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_phone");

                String string = String.format("tel:%s", resourcePhonenValue);
                startActivity(General.getDialIntent(string));
            }
        }, 500);
    }

    /**
     * Opens the RSS screen with the item's title and URL.
     */
    private void onRSSMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        bundle.putString("url", getResourceValue(menuDrawerItem));

        displayRSSFeedFragment(bundle);
    }

    /**
     * Falls back to the station's contact_sms. If no app can take the SMS intent, the thrown
     * message is shown in the SMS error dialog.
     */
    private void onSMSMenuItemSelected(final MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (isDrawerOpen())
            closeDrawer(false);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Attempt to launch SMS
                try {
                    String resourceSMSValue = getResourceValue(menuDrawerItem);

                    if (resourceSMSValue == null || resourceSMSValue.length() == 0)
                        resourceSMSValue = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_sms");

                    Intent intent = General.getSMSIntent(resourceSMSValue, "");
                    if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
                        startActivity(intent);
                    else
                        throw new Exception(getResources().getString(R.string.error_app_not_available));
                }
                catch (Exception e) {
                    onGeneralErrorDialog(
                            getResources().getString(R.string.error_sms),
                            e.getMessage()
                    );
                }
            }
        }, 500);
    }

    /**
     * The position form looks up the drawer item first.
     */
    @Override
    public void onMenuItemSelected(int position) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        onMenuItemSelected(getMenuDrawerItem(position));
    }

    /**
     * Dispatches on item type in a fixed order, then logs the item's own analytics event and a
     * menu selection event. Any exception is only logged.
     */
    @Override
    public void onMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        try {
            if (getIsTypeApplicationPage(menuDrawerItem))
                onApplicationPageMenuItemSelected(menuDrawerItem);
            else if (getIsTypeInAppSite(menuDrawerItem))
                onInAppSiteMenuItemSelected(menuDrawerItem);
            else if (getIsTypeEmail(menuDrawerItem))
                onEmailMenuItemSelected(menuDrawerItem);
            else if (getIsTypeExternalSite(menuDrawerItem))
                onExternalSiteMenuItemSelected(menuDrawerItem);
            else if (getIsTypeInternalSite(menuDrawerItem))
                onInternalSiteMenuItemSelected(menuDrawerItem);
            else if (getIsTypePhone(menuDrawerItem))
                onPhoneMenuItemSelected(menuDrawerItem);
            else if (getIsTypeRSS(menuDrawerItem))
                onRSSMenuItemSelected(menuDrawerItem);
            else if (getIsTypeSMS(menuDrawerItem))
                onSMSMenuItemSelected(menuDrawerItem);

            String localyticsEvent = getLocalyticsEvent(menuDrawerItem);
            tagLocalyticsEvent(localyticsEvent);

            IBaseFragment fragment = getCurrentFragment();
            if(fragment != null) {
                // The station code is left out of the event when a podcast, portal, station search
                // or web view screen is current.
                String callSign = ((fragment instanceof PodcastFragment)
                        || (fragment instanceof PortalFragment)
                        || (fragment instanceof StationSearchFragment)
                        || (fragment instanceof WebViewFragment)) ? null : LocalModel.getFeedStationCode();

                eventMenuItemSelected(
                        callSign,
                        false,
                        menuDrawerItem.getTitle(),
                        menuDrawerItem.getSection(),
                        menuDrawerItem.getPosition()
                );
            }
        }
        catch (Exception e) {
            try { General.Log.w(e.getMessage()); }
            catch (Exception e2) {}
        }
    }

    public void displayClipFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayClipFragment(new Bundle(), true);
    }

    /**
     * Always added to the back stack and logged as a Clip List Show button click.
     */
    public void displayClipFragment(Bundle bundleArgs, boolean animate) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(ClipListFragment.create(bundleArgs), true, animate);
        super.eventButtonClick("Clip List Show");
    }

    /**
     * The display methods below differ only in the fragment they create, whether it joins the back
     * stack and any busy view; displayFragment does the rest.
     */
    public void displayClipDetailWebFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayClipDetailWebFragment(new Bundle());
    }

    public void displayClipDetailWebFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(ClipDetailWebFragment.create(bundleArgs), true);
    }

    public void displayAccountFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(AccountWebFragment.create(bundleArgs), true);
    }

    public void displayAlarmFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(AlarmFragment.create(bundleArgs), true);
    }

    public void displayAnnouncementFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(AnnouncementFragment.create(bundleArgs), true);
    }

    public void displayArtistListFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(ArtistListFragment.create(bundleArgs), true);
    }

    public void displayCatalogFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(CatalogFragment.create(bundleArgs), true);
    }

    public void displayRSSFeedFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(RSSFeedFragment.create(bundleArgs), true);
    }

    /**
     * Portal apps stack the feed so back returns to the portal; other apps replace the whole
     * stack.
     */
    public void displayFeedFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFeedFragment(bundleArgs, LocalModel.getIsPortalApp(), fadeIn);
    }

    /**
     * Shows the busy view first; onFeedFragmentEnabled hides it once the feed is active.
     */
    public void displayFeedFragment(Bundle bundleArgs, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        BusyView.Show(this, true, null);
        displayFragment(FeedFragment.create(bundleArgs), addToBackStack, false);
    }

    /**
     * Replaces the whole stack and is never stacked.
     */
    public void displayLoadingFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(LoadingFragment.create(bundleArgs), false, fadeIn);
    }

    public void displayLocationFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(LocationFragment.create(bundleArgs), true, fadeIn);
    }

    public void displayLyricsFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(LyricsFragment.create(bundleArgs), true);
    }

    public void displayNotDetectedFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(NotDetectedFragment.create(bundleArgs), true);
    }

    public void displayOnAirPagingFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(OnAirPagingFragment.create(bundleArgs), true);
    }

    public void displayPortalFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayPortalFragment(bundleArgs, true);
    }

    /**
     * The portal always replaces the back stack, so it becomes the root screen.
     */
    public void displayPortalFragment(Bundle bundleArgs, boolean showBusy) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (showBusy)
            BusyView.Show(this, true, null);

        displayFragment(PortalFragment.create(bundleArgs), false);
    }

    public void displayPodcastFragment(Bundle bundleArgs, boolean addToBackStack) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(PodcastFragment.create(bundleArgs), addToBackStack);
    }

    /**
     * Logs a podcast view event each time the category screen opens.
     */
    public void displayPodcastCategoryFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        eventPodcastView();
        displayFragment(PodcastCategoryFragment.create(bundleArgs), true);
    }

    public void displayPodcastEpisodesFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(PodcastEpisodesFragment.create(bundleArgs), true);
    }

    public void displayPodcastFeedFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(PodcastFeedFragment.create(bundleArgs), true);
    }

    public void displayPodcastDetailFragment(Bundle bundleArgs) {
        // Logger
        try {
            General.Log.v();
        }
        catch (Exception e) {}

        displayFragment(PodcastDetailFragment.create(bundleArgs), true);
    }

    /**
     * Notifies the podcast panel, then fades the panel to alpha 0 over 500 ms. onFadeViewOutEnd
     * then makes it INVISIBLE.
     */
    private void hidePodcastPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            mPodcastFragment.audioServiceInitialized();
            General.fadeViewOut(
                    this, mPodcastFragmentView,
                    0.0f, 500, false
            );
        }
    }

    /**
     * Fades in over 500 ms, only when not already visible.
     */
    public void displayPodcastPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mPodcastFragmentView.getVisibility() != View.VISIBLE) {
            General.fadeViewIn(
                    this, mPodcastFragmentView,
                    500, false);
        }
    }

    public void displayProminentContentPagingFeedFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayProminentContentPagingFeedFragment(bundleArgs, LocalModel.getIsPortalApp(), fadeIn);
    }

    /**
     * Same busy view flow as displayFeedFragment, for the paging feed.
     */
    public void displayProminentContentPagingFeedFragment(Bundle bundleArgs, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        BusyView.Show(this, true, null);
        displayFragment(ProminentContentPagingFeedFragment.create(bundleArgs), addToBackStack, false);
    }

    /**
     * Slides the bar down by 90 over 250 ms. onSlideViewDownEnd then hides it, restores the -90
     * margin and tells the current fragment.
     */
    public void hideAudioPlayerBarFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewDown(
                    this, mAudioPlayerBarFragmentView,
                    250, 90,
                    false);
        }
    }

    /**
     * Slides up by 90 over 500 ms, only when the bar is hidden and the current fragment allows it,
     * or when no fragment is shown.
     */
    public void displayAudioPlayerBarFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mAudioPlayerBarFragmentView.getVisibility() != View.VISIBLE) {
            IBaseFragment baseFragment = getCurrentFragment();
            if (baseFragment == null || baseFragment.canShowAudioPlayerBar()) {
                General.slideViewUp(
                        this,
                        mAudioPlayerBarFragmentView,
                        500, 90, 0,
                        false);
            }
        }
    }

    /**
     * mAudioPlayerBarFragment is used without a null check.
     */
    public boolean isAudioPlayBarActive() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        return (mAudioPlayerBarFragment.isCurrentlyActive());
    }

    public boolean isAudioPlayBarVisible() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        return (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE);
    }

    public boolean isAudioPlayerBarDurationSeekVisible() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        return (mAudioPlayerBarFragment.isDurationSeekVisible());
    }

    public void displayRadioactiveFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(RadioactiveFragment.create(bundleArgs), true);
    }

    public void displaySignInWebFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displaySignInWebFragment(bundleArgs, false, true);
    }

    public void displaySignInWebFragment(Bundle bundleArgs, boolean addToBackStack, boolean animate) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(SignInWebFragment.create(bundleArgs), addToBackStack, animate);
    }

    public void displayStationFragment(boolean add) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundleArgs = new Bundle();
        bundleArgs.putBoolean("add", add);

        displayFragment(StationFragment.create(bundleArgs), true);
    }

    public void displayStationSearchFragment(boolean add) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayStationSearchFragment(add, true);
    }

    public void displayStationSearchFragment(boolean add, boolean addToBackStack) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundleArgs = new Bundle();
        bundleArgs.putBoolean("add", add);

        displayFragment(StationSearchFragment.create(bundleArgs), addToBackStack);
    }

    /**
     * Slides the panel up by 350 over 250 ms. onSlideViewUpEnd then makes it INVISIBLE and
     * restores the -350 margin.
     */
    private void hideStreamingPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        mStreamingPlayerVisible = !mStreamingPlayerVisible;

        if (mStreamingFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewUp(
                    this, mStreamingFragmentView,
                    250, 350,
                    false);
        }
    }
    
    /**
     * Slides the panel down by 350 over 250 ms. onSlideViewDownEnd then sets margin 0, makes it
     * visible and sets mStreamingPlayerVisible.
     */
    public void displayStreamingPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mStreamingFragmentView.getVisibility() != View.VISIBLE) {
            General.slideViewDown(
                    this, mStreamingFragmentView,
                    250, 350,
                    false);
        }
    }

    public void displayTalkBackFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        // Request microphone permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The bundle is kept so that the code 2 permission result can open talkback once
            // access is granted. Meanwhile the warning explains why access is asked for.
            mTalkbackBundle = bundleArgs;
            generalWarning(
                    getResources().getString(R.string.general_warning_microphone_access_required_title),
                    getResources().getString(R.string.general_warning_microphone_access_required_message));

            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.RECORD_AUDIO},
                    2
            );
        }
        else {
            displayFragment(TalkBackFragment.create(bundleArgs), true);
        }
    }

    public void displayWebViewFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayWebViewFragment(bundleArgs, true);
    }

    /**
     * The frame fades in; the three-argument form below uses displayFragment's default.
     */
    public void displayWebViewFragment(Bundle bundleArgs, boolean addToBackStack) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(WebViewFragment.create(bundleArgs), addToBackStack, true);
    }

    public void displayWebViewFragment(Bundle bundleArgs, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(WebViewFragment.create(bundleArgs), addToBackStack);
    }

    public void displayFragment(Fragment fragment, boolean addToBackStack) {
        displayFragment(fragment, addToBackStack, true);
    }

    /**
     * The common path for every screen. It disables the outgoing fragment, passes the new one to
     * configureActionBar, and hides the tabs without animation. It then either stacks the fragment
     * or clears the stack and replaces the frame's content. An open drawer closes 100 ms later.
     */
    public void displayFragment(Fragment fragment, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        // Disable the fragment being replaced
        IBaseFragment fragmentOut = getCurrentFragment();
        disableFragment(fragmentOut);

        configureActionBar(fragment);
        hideProminentContentTabs(false);

        if (fragment != null) {
            // A null fragment adds and clears nothing, but the outgoing one has still been
            // disabled.
            if (!addToBackStack)
                clearFragmentBackStack();

            if (addToBackStack)
                addToFragmentBackStack(fragment, false);
            else
                replaceFragmentInBackStack(R.id.frame_container, fragment);
        }

        // Close the drawer shortly afterwards
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDrawerOpen())
                    closeDrawer(true);
            }
        }, 100);
    }

    /**
     * Null-safe so callers can pass getCurrentFragment() even while the frame is empty.
     */
    private void enableFragment(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onEnable();
    }

    private void disableFragment(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onDisable();
    }

    private void fragmentOnMenuDrawerOpened(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onMenuDrawerOpened();
    }

    private void fragmentOnMenuDrawerClosed(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onMenuDrawerClosed();
    }

    //
    // General.IFadeViewCallback
    //

    @Override
    public void onFadeViewInEnd(View view) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        // Each animation-end callback clears the finished animation and then sets the final
        // visibility and margins by hand.
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The slide only moves the view as an animation. This callback applies the matching layout:
     * streaming panel at margin 0 and visible; player bar hidden again at -90 with the fragment
     * told; tabs at margin 0.
     */
    @Override
    public void onSlideViewDownEnd(final View view) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        view.clearAnimation();

        if (view == mStreamingFragmentView) {
            mStreamingPlayerVisible = true;

            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);

            mStreamingFragmentView.requestLayout();

            mStreamingFragmentView.setVisibility(View.VISIBLE);
        } else if (view == mAudioPlayerBarFragmentView) {
            mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams())
                    .setMargins(0, -90, 0, 0);

            mAudioPlayerBarFragmentView.requestLayout();

            final IBaseFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.audioPlayerBarVisibilityChanged();
            }
        } else if (view == mProminentContentTabsView) {
            ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams())
                    .setMargins(0, 0, 0, 0);

            mProminentContentTabsView.requestLayout();
        }
    }

    /**
     * Mirror of the down callback: streaming panel hidden at -350, player bar shown at margin 0
     * with the fragment told.
     */
    @Override
    public void onSlideViewUpEnd(final View view) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        view.clearAnimation();

        if (view == mStreamingFragmentView) {
            mStreamingFragmentView.setVisibility(View.INVISIBLE);

            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams())
                    .setMargins(0, -350, 0, 0);

            mStreamingFragmentView.requestLayout();
        } else if (view == mAudioPlayerBarFragmentView) {
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams())
                    .setMargins(0, 0, 0, 0);

            mAudioPlayerBarFragmentView.requestLayout();

            mAudioPlayerBarFragmentView.setVisibility(View.VISIBLE);

            final IBaseFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.audioPlayerBarVisibilityChanged();
            }
        } else if (view == mProminentContentView) {
            // The container is what slid, but only the tab strip is set GONE, since
            // displayProminentContentTabs checks the strip's own visibility.
            mProminentContentTabsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFadeViewOutEnd(final View view) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        view.clearAnimation();

        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Lets callers outside the slide callbacks tell the current fragment that the bar's visibility
     * changed.
     */
    public void audioPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final IBaseFragment fragment = getCurrentFragment();

        if (fragment != null) {
            fragment.audioPlayerBarVisibilityChanged();
        }
    }

    /**
     * Acts only while the strip is visible. An animated hide is posted to run after the current
     * message and slides the container up by 140 over 250 ms. An unanimated hide sets the strip
     * GONE at once.
     */
    public void hideProminentContentTabs(final boolean shouldAnimate) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mProminentContentTabsView.getVisibility() == View.VISIBLE) {
            if (shouldAnimate) {
                final Handler handler = new Handler();

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        General.slideViewUp(
                                MainActivity.this,
                                mProminentContentView,
                                250,
                                0f,
                                140f,
                                false);
                    }
                });
            } else {
                mProminentContentTabsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shown only when hidden and at least one tab exists. Animated: start at margin -140, make
     * visible, slide down by 140 over 500 ms, and onSlideViewDownEnd then sets margin 0.
     * Unanimated: margin 0 and visible at once.
     */
    public void displayProminentContentTabs(final boolean shouldAnimate) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if ((mProminentContentTabsView.getVisibility() != View.VISIBLE) &&
                (mProminentContentTabsView.getTabCount() > 0)) {
            if (shouldAnimate) {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams())
                        .setMargins(0, -140, 0, 0);

                mProminentContentTabsView.requestLayout();

                mProminentContentTabsView.setVisibility(View.VISIBLE);

                General.slideViewDown(this, mProminentContentTabsView, 500, 140f, false);
            } else {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams())
                        .setMargins(0, 0, 0, 0);

                mProminentContentTabsView.requestLayout();

                mProminentContentTabsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The tab methods below pass straight through to the tab strip.
     */
    public void setProminentContentTabSelectedColors(final String backgroundColor, final String textColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.setTabSelectedColors(backgroundColor, textColor);
    }

    public void setProminentContentTabUnselectedColors(final String backgroundColor, final String textColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.setTabUnselectedColors(backgroundColor, textColor);
    }

    public void prominentContentTabSelected(final int index) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.tabSelected(index);
    }

    public int getProminentContentTabCount() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return mProminentContentTabsView.getTabCount();
    }

    public void clearProminentContentTabs() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.clearTabs();
    }

    public void addProminentContentTab(final boolean is_selected, final String text,
                                       final TabsView.ITabsCallbackInterface callbackInterface) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.addTab(is_selected, text, callbackInterface);
    }

    /**
     * Only a null fragment changes anything. It sets the white background and the custom title
     * view with the app typeface, and turns off the clip list, search, open-external and up
     * actions. displayFragment passes real fragments, which leave the action bar as it is.
     */
    @SuppressWarnings("deprecation")
    private void configureActionBar(final Fragment fragment) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final TextView title, sub_title;

        if (fragment == null) {
            getActionBar().setBackgroundDrawable(
                new ColorDrawable(
                    Color.parseColor(
                        getResources().getString(R.color.color_white))));

            getActionBar().setCustomView(R.layout.main_action_bar);

            title = ((TextView)getActionBar().getCustomView().findViewById(R.id.title));

            title.setTypeface(LocalModel.getTypeface());

            sub_title = ((TextView)getActionBar().getCustomView().findViewById(R.id.sub_title));

            sub_title.setTypeface(LocalModel.getTypeface());

            setClipListActionEnabled(false);

            setSearchActionEnabled(false);

            setOpenExternalActionEnabled(false);

            setUpActionEnabled(false);
        }
    }

    /**
     * Both drawer callbacks clear mStreamingButtonWasPressed and drop the streaming panel
     * auto-close handler after removing its pending messages.
     */
    @Override
    protected void onMenuDrawerClosed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        fragmentOnMenuDrawerClosed(getCurrentFragment());

        mStreamingButtonWasPressed = false;

        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);

            mStreamingPanelAutoCloseHandler = null;
        }
    }

    /**
     * Also logs a menu open event. The station code is left out when a podcast, portal, station
     * search or web view screen is current.
     */
    @Override
    protected void onMenuDrawerOpened() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final IBaseFragment fragment = getCurrentFragment();

        if (fragment != null) {
            fragmentOnMenuDrawerOpened(fragment);

            String station_code = null;

            if ((fragment instanceof PodcastFragment) ||
                    (fragment instanceof PortalFragment) ||
                    (fragment instanceof StationSearchFragment) ||
                    (fragment instanceof WebViewFragment)) {
                station_code = null;
            } else {
                station_code = LocalModel.getFeedStationCode();
            }

            eventMenuOpen(station_code, false);
        }

        mStreamingButtonWasPressed = false;

        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);

            mStreamingPanelAutoCloseHandler = null;
        }
    }

    /**
     * Codes that are not listed, such as those between U+e637 and U+e63d, give an empty icon
     * string.
     */
    private String getMenuIcon(final String unicode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Maps icon font code points to their icon strings
        if (unicode.equals("U+e600")) {
            return getResources().getString(R.string.icon_opened);
        } else if (unicode.equals("U+e601")) {
            return getResources().getString(R.string.icon_twitter);
        } else if (unicode.equals("U+e602")) {
            return getResources().getString(R.string.icon_text);
        } else if (unicode.equals("U+e603")) {
            return getResources().getString(R.string.icon_share);
        } else if (unicode.equals("U+e604")) {
            return getResources().getString(R.string.icon_settings);
        } else if (unicode.equals("U+e605")) {
            return getResources().getString(R.string.icon_search);
        } else if (unicode.equals("U+e606")) {
            return getResources().getString(R.string.icon_privacy);
        } else if (unicode.equals("U+e607")) {
            return getResources().getString(R.string.icon_phone);
        } else if (unicode.equals("U+e608")) {
            return getResources().getString(R.string.icon_options);
        } else if (unicode.equals("U+e609")) {
            return getResources().getString(R.string.icon_location);
        } else if (unicode.equals("U+e60a")) {
            return getResources().getString(R.string.icon_like);
        } else if (unicode.equals("U+e60b")) {
            return getResources().getString(R.string.icon_help);
        } else if (unicode.equals("U+e60c")) {
            return getResources().getString(R.string.icon_hamburger);
        } else if (unicode.equals("U+e60d")) {
            return getResources().getString(R.string.icon_facebook);
        } else if (unicode.equals("U+e60e")) {
            return getResources().getString(R.string.icon_email);
        } else if (unicode.equals("U+e60f")) {
            return getResources().getString(R.string.icon_dropbox);
        } else if (unicode.equals("U+e610")) {
            return getResources().getString(R.string.icon_dislike);
        } else if (unicode.equals("U+e611")) {
            return getResources().getString(R.string.icon_consumed);
        } else if (unicode.equals("U+e612")) {
            return getResources().getString(R.string.icon_cliplogo);
        } else if (unicode.equals("U+e613")) {
            return getResources().getString(R.string.icon_cliplist);
        } else if (unicode.equals("U+e614")) {
            return getResources().getString(R.string.icon_chevron_right);
        } else if (unicode.equals("U+e615")) {
            return getResources().getString(R.string.icon_alarm);
        } else if (unicode.equals("U+e616")) {
            return getResources().getString(R.string.icon_account);
        } else if (unicode.equals("U+e617")) {
            return getResources().getString(R.string.icon_plus_sign);
        } else if (unicode.equals("U+e618")) {
            return getResources().getString(R.string.icon_down_arrow);
        } else if (unicode.equals("U+e619")) {
            return getResources().getString(R.string.icon_browse_stations);
        } else if (unicode.equals("U+e61a")) {
            return getResources().getString(R.string.icon_browse_pointer);
        } else if (unicode.equals("U+e61b")) {
            return getResources().getString(R.string.icon_right_arrow);
        } else if (unicode.equals("U+e61c")) {
            return getResources().getString(R.string.icon_stop);
        } else if (unicode.equals("U+e61d")) {
            return getResources().getString(R.string.icon_play);
        } else if (unicode.equals("U+e61e")) {
            return getResources().getString(R.string.icon_pause);
        } else if (unicode.equals("U+e61f")) {
            return getResources().getString(R.string.icon_microphone);
        } else if (unicode.equals("U+e620")) {
            return getResources().getString(R.string.icon_world);
        } else if (unicode.equals("U+e621")) {
            return getResources().getString(R.string.icon_text_duplicate);
        } else if (unicode.equals("U+e622")) {
            return getResources().getString(R.string.icon_calendar);
        } else if (unicode.equals("U+e623")) {
            return getResources().getString(R.string.icon_videos);
        } else if (unicode.equals("U+e624")) {
            return getResources().getString(R.string.icon_perks);
        } else if (unicode.equals("U+e625")) {
            return getResources().getString(R.string.icon_rss);
        } else if (unicode.equals("U+e626")) {
            return getResources().getString(R.string.icon_dislike_new);
        } else if (unicode.equals("U+e627")) {
            return getResources().getString(R.string.icon_like_new);
        } else if (unicode.equals("U+e628")) {
            return getResources().getString(R.string.icon_play_big);
        } else if (unicode.equals("U+e629")) {
            return getResources().getString(R.string.icon_play_small);
        } else if (unicode.equals("U+e62a")) {
            return getResources().getString(R.string.icon_stop_big);
        } else if (unicode.equals("U+e62b")) {
            return getResources().getString(R.string.icon_stop_small);
        } else if (unicode.equals("U+e62c")) {
            return getResources().getString(R.string.icon_chevron_left);
        } else if (unicode.equals("U+e62d")) {
            return getResources().getString(R.string.icon_artist_feed);
        } else if (unicode.equals("U+e62e")) {
            return getResources().getString(R.string.icon_alert);
        } else if (unicode.equals("U+e62f")) {
            return getResources().getString(R.string.icon_favorite_off);
        } else if (unicode.equals("U+e630")) {
            return getResources().getString(R.string.icon_favorite_on);
        } else if (unicode.equals("U+e631")) {
            return getResources().getString(R.string.icon_play_broadcast);
        } else if (unicode.equals("U+e632")) {
            return getResources().getString(R.string.icon_play_stream);
        } else if (unicode.equals("U+e633")) {
            return getResources().getString(R.string.icon_stop_broadcast);
        } else if (unicode.equals("U+e634")) {
            return getResources().getString(R.string.icon_stop_stream);
        } else if (unicode.equals("U+e635")) {
            return getResources().getString(R.string.icon_contest);
        } else if (unicode.equals("U+e636")) {
            return getResources().getString(R.string.icon_close);
        } else if (unicode.equals("U+e637")) {
            return getResources().getString(R.string.icon_dj_feed);
        } else if (unicode.equals("U+e63d")) {
            return getResources().getString(R.string.icon_podcast_resume);
        } else if (unicode.equals("U+e63e")) {
            return getResources().getString(R.string.icon_checkbox_checked);
        } else if (unicode.equals("U+e63f")) {
            return getResources().getString(R.string.icon_checkbox_unchecked);
        } else if (unicode.equals("U+e640")) {
            return getResources().getString(R.string.icon_buy_now);
        } else if (unicode.equals("U+e641")) {
            return getResources().getString(R.string.icon_speaker_on);
        } else if (unicode.equals("U+e642")) {
            return getResources().getString(R.string.icon_speaker_off);
        } else if (unicode.equals("U+e643")) {
            return getResources().getString(R.string.icon_list);
        } else if (unicode.equals("U+e644")) {
            return getResources().getString(R.string.icon_star_full);
        } else if (unicode.equals("U+e645")) {
            return getResources().getString(R.string.icon_filter);
        } else if (unicode.equals("U+e646")) {
            return getResources().getString(R.string.icon_cliplist_2);
        } else if (unicode.equals("U+e647")) {
            return getResources().getString(R.string.icon_hamburger_2);
        } else if (unicode.equals("U+e648")) {
            return getResources().getString(R.string.icon_carrot_up);
        } else if (unicode.equals("U+e649")) {
            return getResources().getString(R.string.icon_carrot_down);
        } else if (unicode.equals("U+e64a")) {
            return getResources().getString(R.string.icon_music);
        } else if (unicode.equals("U+e64b")) {
            return getResources().getString(R.string.icon_camera);
        } else if (unicode.equals("U+e64c")) {
            return getResources().getString(R.string.icon_profile);
        } else if (unicode.equals("U+e64d")) {
            return getResources().getString(R.string.icon_file_text);
        } else if (unicode.equals("U+e64e")) {
            return getResources().getString(R.string.icon_folder_download);
        } else if (unicode.equals("U+e64f")) {
            return getResources().getString(R.string.icon_cart);
        } else if (unicode.equals("U+e650")) {
            return getResources().getString(R.string.icon_cancel_circle);
        } else if (unicode.equals("U+e651")) {
            return getResources().getString(R.string.icon_play_2);
        } else if (unicode.equals("U+e652")) {
            return getResources().getString(R.string.icon_stop_2);
        } else if (unicode.equals("U+e653")) {
            return getResources().getString(R.string.icon_info);
        } else if (unicode.equals("U+e654")) {
            return getResources().getString(R.string.icon_share_2);
        } else if (unicode.equals("U+e655")) {
            return getResources().getString(R.string.icon_artist_feed_2);
        } else if (unicode.equals("U+e656")) {
            return getResources().getString(R.string.icon_bookmark);
        } else if (unicode.equals("U+e657")) {
            return getResources().getString(R.string.icon_close_2);
        } else if (unicode.equals("U+e658")) {
            return getResources().getString(R.string.icon_dj_feed_2);
        } else if (unicode.equals("U+e659")) {
            return getResources().getString(R.string.icon_heart);
        } else if (unicode.equals("U+e65a")) {
            return getResources().getString(R.string.icon_more);
        } else if (unicode.equals("U+e65b")) {
            return getResources().getString(R.string.icon_play_3);
        } else if (unicode.equals("U+e65c")) {
            return getResources().getString(R.string.icon_stop_3);
        } else if (unicode.equals("U+e65d")) {
            return getResources().getString(R.string.icon_calendar_2);
        } else if (unicode.equals("U+e65e")) {
            return getResources().getString(R.string.icon_lyrics_2);
        } else if (unicode.equals("U+e65f")) {
            return getResources().getString(R.string.icon_shows);
        } else if (unicode.equals("U+e660")) {
            return getResources().getString(R.string.icon_lyrics);
        } else if (unicode.equals("U+e661")) {
            return getResources().getString(R.string.icon_stop_4);
        } else if (unicode.equals("U+e662")) {
            return getResources().getString(R.string.icon_bookmark_2);
        } else if (unicode.equals("U+e663")) {
            return getResources().getString(R.string.icon_dj_feed_3);
        } else {
            return "";
        }
    }

    /**
     * Builds sortable keys: each item's order is left-padded with zeros to ten characters and put
     * before its key. For example, order 7 with key about gives 0000000007:about, which sorts
     * before 0000000012:news. A plain string sort then matches numeric order. Order text of ten or
     * more characters gets no key, and that item is left out. If an entry is not an object, the
     * loop stops and the keys gathered so far come back unsorted.
     */
    private List<String> getMenuItemKeysSorted(final JSONObject menu_items) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final List<String> keys = new ArrayList<String>();
        String order, padded_order;
        int order_length;

        if ((menu_items != null) && (menu_items.length() > 0)) {
            try {
                final Iterator<?> iterator = menu_items.keys();
                String key;
                JSONObject jsonObject;

                while (iterator.hasNext()) {
                    key = (String) iterator.next();

                    jsonObject = menu_items.getJSONObject(key);

                    if ((jsonObject != null) && (jsonObject.length() > 0)) {
                        order = General.getText(jsonObject, "order");

                        order_length = order.length();

                        if (order_length < 10) {
                            final char[] char_array = new char[10 - order_length];

                            Arrays.fill(char_array, '0');

                            padded_order = String.format("%s%s", new String(char_array), order);

                            keys.add(String.format("%s:%s", padded_order, key));
                        }
                    }
                }

                Collections.sort(keys);
            } catch (final JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e1) {
                }
            }
        }

        return keys;
    }

    /**
     * A station menu field counts as available when present and not the empty JSON object text {}.
     */
    private boolean getApplicationResourceAvailable(final String key) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final JSONObject station_menu_json = LibraryFragment
                .resolveStationMenuJSON();

        final String url = General.getText(station_menu_json, key, null);

        return ((url != null) && (!url.equals("{}")));
    }

    /**
     * The alarm page is offered only away from the portal, and only when the current station's
     * feed_type is STATION in any letter case.
     */
    private boolean getApplicationResourceAlarmClockSupported() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        IBaseFragment fragment = getCurrentFragment();

        if ((fragment == null) || (fragment instanceof PortalFragment)) {
            return false;
        }

        final JSONObject streaming_station_json = LibraryFragment
                .resolveCurrentStationJSON();

        if (streaming_station_json != null) {
            final String feed_type = General.getText(streaming_station_json,
                    "feed_type", null);

            if ((feed_type != null) && (!feed_type.isEmpty())) {
                return feed_type.toUpperCase().equals("STATION");
            }
        }

        return false;
    }

	/**
	 * Decides whether a drawer item appears. Application pages are hidden unless their path is
	 * listed below, and unknown types are hidden. For in-app site, email, phone, SMS and external
	 * site items, an explicit resource value keeps them available, and only an empty value falls
	 * back to checking the station menu field.
	 */
	private boolean getApplicationTypeResourceAvailable(String iItemPosition, String iType, String iResourcePath, String iResourceValue) {
		try {General.Log.v();} catch (Exception e) {}

		boolean result = true;

		if (iType.equals("application_page")) {
			result = false;

			if (iResourcePath.equals("page:debug")) {
				result = true;
			}
			else if (iResourcePath.equals("page:account_settings")) {
				result = true;
			}
			else if (iResourcePath.equals("page:alarm_clock")) {
				result = getApplicationResourceAlarmClockSupported();
			}
			else if (iResourcePath.equals("page:artist_feed")) {
				result = true;
			}
			else if (iResourcePath.equals("page:clip_list")) {
				result = true;
			}
			else if (iResourcePath.equals("page:favorite_on") && (!LocalModel.getMAMSIsWebLaunchApp())) {
				if (getIsFavoriteStationLocked()) {
					result = false;
				}
				else {
					result = getIsFavoriteStation();
				}
			}
			else if (iResourcePath.equals("page:favorite_off") && (!LocalModel.getMAMSIsWebLaunchApp())) {
				if (getIsFavoriteStationLocked()) {
					result = false;
				}
				else {
					result = (!(getIsFavoriteStation()) && ((getFavoriteStationCount()) != (Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))))));
				}
			}
			else if (iResourcePath.equals("page:location")) {
				result = true;
			}
			else if (iResourcePath.equals("page:on_air_schedule")) {
				result = true;
			}
			else if (iResourcePath.equals("page:podcasts")) {
				result = getApplicationResourceAvailable("podcasts");
			}
			else if (iResourcePath.equals("page:portal")) {
				result = true;
			}
			else if (iResourcePath.equals("page:privacy_policy")) {
				result = true;
			}
			else if (iResourcePath.equals("page:nielsen_measurement")) {
				result = true;
			}
			else if (iResourcePath.equals("page:quantcast")) {
				result = true;
			}
			else if (iResourcePath.equals("page:talkback")) {
				result = true;
			}
		}
		else if (iType.equals("in_app_site")) {
			// For in-app sites, a path other than the two social ones keeps the default true.
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				if (iResourcePath.equals("feed:facebook_url")) {
					result = getApplicationResourceAvailable("facebook_url");
				}
				else if (iResourcePath.equals("feed:twitter_url")) {
					result = getApplicationResourceAvailable("twitter_url");
				}
			}
		}
		else if (iType.equals("email")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				if (iResourcePath.equals("feed:contact_email")) {
					result = getApplicationResourceAvailable("contact_email");
				}
				else if (iResourcePath.equals("feed:support_email")) {
					result = getApplicationResourceAvailable("support_email");
				}
			}
		}
		else if (iType.equals("external_site") || iType.equals("os_app_site")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				if (iResourcePath.equals("feed:facebook_url")) {
					result = getApplicationResourceAvailable("feed:website_url");
				}
				else if (iResourcePath.equals("feed:website_url")) {
					String url = getExternalSiteURL();

					if ((url != null) && (url.length() > 0)) {
						result = true;
					}
					else {
						result = false;
					}
				}
			}
		}
		else if (iType.equals("internal_site")) {
			result = true;
		}
		else if (iType.equals("phone")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				result = getApplicationResourceAvailable("contact_phone");
			}
		}
		else if (iType.equals("rss_feed")) {
			result = true;
		}
		else if (iType.equals("sms")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				result = getApplicationResourceAvailable("contact_sms");
			}
		}
		else {
			result = false;
		}

		return result;
	}

	/**
	 * Turns the server menu JSON into drawer items in order. The sorted padded keys give the
	 * order, the part after the colon finds each entry, and only entries passing
	 * getApplicationTypeResourceAvailable are added, with a 25 icon size.
	 */
	public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject iMenuItems) {
		try {General.Log.v();} catch (Exception e) {}

		Collection<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		if ((iMenuItems != null) && (iMenuItems.length() > 0)) {
			try {
				for (String key : getMenuItemKeysSorted(iMenuItems)) {
					// split(":")[1] recovers the original key, e.g. about from 0000000007:about.
					JSONObject jsonObject = iMenuItems.getJSONObject(key.split(":")[1]);

					if ((jsonObject != null) && (jsonObject.length() > 0)) {
						String name 				= General.getText(jsonObject, "name");
						String order 				= General.getText(jsonObject, "order");
						String icon 				= getMenuIcon(General.getText(jsonObject, "icon"));
						String type 				= General.getText(jsonObject, "type");
						String resourcePath 		= General.getText(jsonObject, "resource_path");
						String resourceValue 		= General.getText(jsonObject, "resource_value");
						String backgroundColor 		= General.getText(jsonObject, "background_color");
						String textColor 			= General.getText(jsonObject, "text_color");
						String iconColor 			= General.getText(jsonObject, "icon_color");
						String localyticsEvent		= General.getText(jsonObject, "localytics_event");

						if (getApplicationTypeResourceAvailable(order, type, resourcePath, resourceValue)) {
							// The order text becomes the item's numeric position.
							MenuDrawerItem menuDrawerItem = new MenuDrawerItem(icon, 25, name, Integer.valueOf(order));

							menuDrawerItem.setType(type);
							menuDrawerItem.setResourcePath(resourcePath);
							menuDrawerItem.setResourceValue(resourceValue);
							menuDrawerItem.setBackgroundColor(backgroundColor);
							menuDrawerItem.setTextColor(textColor);
							menuDrawerItem.setIconColor(iconColor);
							menuDrawerItem.setLocalyticsEvent(localyticsEvent);

							menuDrawerItems.add(menuDrawerItem);
						}
					}
				}
			}
			catch (JSONException exception) {
				try {General.Log.w(exception.getMessage());} catch (Exception e) {}
			}
		}

		return menuDrawerItems;
	}

	/**
	 * Fixed items built in code with fixed colors. Their order values are negative: -3 here, -2
	 * for location and -1 for both measurement items.
	 */
	public MenuDrawerItem menuDrawerDebugItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22, "Developer Options", -3);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:debug");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_black));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerLocationItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22, getResources().getString(R.string.action_menu_location), -2);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:location");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_dark_gray));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerNielsonOptOutItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22, "Nielsen Measurement", -1);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:nielsen_measurement");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerQuantcastItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22, "Quantcast Measurement", -1);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:quantcast");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

		return menuDrawerItem;
	}

	/**
	 * Only the location id gets an icon and title; any other id gives a blank item whose order is
	 * that id.
	 */
	public MenuDrawerItem menuDrawerItemAt(int iMenuActionId) {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = null;
	
		if (iMenuActionId == R.integer.menu_drawer_location) {
			menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_location), 25, getResources().getString(R.string.action_menu_location), iMenuActionId);
		}
		else {
			menuDrawerItem = new MenuDrawerItem(null, 0, "", iMenuActionId);
		}

		return menuDrawerItem;
	}

	/**
	 * Fills a new list through the base class's list-filling overload and returns it.
	 */
	@Override
	public ArrayList<MenuDrawerItem> configureNavigationMenu(boolean iForceInitialization) {
		try {General.Log.v();} catch (Exception e) {}

		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		configureNavigationMenu(menuDrawerItems);

		return menuDrawerItems;
	}

	/**
	 * ACTION_SEND with the message/rfc822 type offers email apps. CC holds one empty string. If no
	 * app can take the intent, the exception message shows in an Email Error dialog.
	 */
	public void onEmail(String iEmailAddress, String iSubject) {
		try {General.Log.v();} catch (Exception e) {}

		Intent   emailIntent  = new Intent (Intent.ACTION_SEND);
		String[] aEmailList   = { iEmailAddress };
		String[] aEmailCCList = { "" };

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC,	   aEmailCCList);				
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, iSubject);
		emailIntent.setType("message/rfc822");

		try {
			startActivity(emailIntent);
		} 
		catch (Exception exception) {
			onGeneralErrorDialog("Email Error", exception.getMessage());
		}
	}

	public String getCurrentStationThumbnail() {
		return mCurrentStationThumbnail;
	}

	/**
	 * Stores the URL and passes it on to the streaming panel when the panel exists.
	 */
	public void setCurrentStationThumbnail(String iCurrentStationThumbnail) {
		mCurrentStationThumbnail = iCurrentStationThumbnail;

		if (mStreamingFragment != null) {
			mStreamingFragment.setStationThumbnail(iCurrentStationThumbnail);
		}
	}

	/**
	 * Needs both a radio adapter for this device and the server's FM radio feature flag. Any
	 * exception answers false.
	 */
	public boolean isRadioSupported() {
		boolean result = false;

		try {General.Log.v();} catch (Exception e) {}

		try {
			if ((getRadioServiceAdapter() != null) && (LocalModel.getMAMSIsFMRadioSupportedFeature())) {
				result = true;
			}
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}

		return result;
	}

	public boolean isRadioPoweredOn() {
		try {General.Log.d();} catch (Exception e) {}

		boolean result = false;

		IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();

		if (radioServiceAdapter != null) {
			result = radioServiceAdapter.getIsStarted();
		}

		return result;
	}

	public boolean isRadioSpeakerOn() {
		try {General.Log.d();} catch (Exception e) {}

		boolean result = false;

		IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();

		if (radioServiceAdapter != null) {
			result = radioServiceAdapter.getIsSpeakerOn();
		}

		return result;
	}

	/**
	 * Created on the first call and kept. Only the listed device code names get an adapter, and
	 * for the last group only when the radio library class can be loaded. On any other device this
	 * returns null on every call, and each call tries again.
	 */
	private IFmRadioAdapter getRadioServiceAdapter() {
		try {General.Log.d();} catch (Exception e) {}

		try {
			if (mRadioServiceAdapter == null) {
				String device = Build.DEVICE.toLowerCase();

				// Pick the FM radio adapter that matches the device model
				if (device != null) {
					if (device.equals("htc_a3ul") 
						||
						device.equals("htc_himawhl") 
						|| 
						device.equals("htc_m8") 
						|| 
						device.equals("htc_m8whl")) {
						mRadioServiceAdapter = new RadioHTCAdapter();
					}
					else if (device.equals("surnia_cdma") 
						|| 
						device.equals("falcon_cdma")) {
						mRadioServiceAdapter = new RadioMotorolaAdapter();
					}
					else if (device.equals("g3")
						|| 
						device.equals("sg306sh")) {
						try {
							// Loading the class by name checks that the radio library is on the
							// device. Without it, ClassNotFoundException leaves the adapter null.
							Class.forName("org.tordebex.libFmRadioImpl.FmRadio");

							mRadioServiceAdapter = new RadioAdapter();
						}
						catch (ClassNotFoundException exception) {
						}
					}

					if (mRadioServiceAdapter != null) {
						// The adapter is bound to this activity and reports back through the radio
						// listener methods at the end of this class.
						mRadioServiceAdapter.initialize(this);

						mRadioServiceAdapter.setRadioCallback(this);
					}
				}
			}
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}

		return mRadioServiceAdapter;
	}

	/**
	 * Toggles the radio. It answers false when the toggle threw, for example when
	 * getRadioServiceAdapter returned null on this device.
	 */
	public boolean onRadioButtonPressed(final int iFrequency) {
		try {General.Log.v();} catch (Exception e) {}

		boolean result = true;

		try {
			if (getRadioServiceAdapter().getIsStarted()) {
				stopRadioService();
			}
			else {
				startRadioService(iFrequency);
			}
		}
		catch (Exception exception) {
			result = false;
		}

		return result;
	}

	/**
	 * Stops other audio first: a play-it-now is stopped directly, and a live stream through the
	 * streaming button path. The radio then starts at the frequency, after 2000 ms if a
	 * play-it-now was running and at once otherwise; isPIN is read before stopping for that
	 * reason.
	 */
	private void startRadioService(final int iFrequency) {
		try {General.Log.d();} catch (Exception e1) {}

		try {
			boolean isStreaming = isServiceStreaming();
			boolean isPIN       = isPINStarted();

			if (isStreaming) {
				if (isPINStarted()) {					
					stopPIN();
				}
				else {
					onStreamingButtonPressed(false);
				}
			}

			Handler handler = new Handler();

			Runnable runnable = new Runnable() {
				@Override 
				public void run() {
					try {General.Log.v();} catch (Exception e) {}

					getRadioServiceAdapter().startRadio(iFrequency);
				}
			};

			handler.postDelayed(runnable, ((isPIN ? 2000 : 0)));
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}
	}

	/**
	 * Any error, including a missing adapter, is only logged, so this can run on every exit path.
	 */
	private void stopRadioService() {
		try {General.Log.d();} catch (Exception e) {}

		try {
			getRadioServiceAdapter().stopRadio();
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}
	}

	/**
	 * Asks the base class whether the player service is streaming; isFragmentStreaming asks the
	 * panel instead.
	 */
	public boolean isServiceStreaming() {
		try {General.Log.d();} catch (Exception e) {}

		return Boolean.valueOf(isStreaming());
	}

	public boolean isFragmentStreaming() {
		try {General.Log.v();} catch (Exception e) {}

		return ((mStreamingFragment != null) ? mStreamingFragment.isStreaming() : false);
	}

	/**
	 * Toggles the streaming panel between shown and hidden.
	 */
	public void streamingButtonPressed() {
		try {General.Log.v();} catch (Exception e) {}

		if (mStreamingFragmentView.getVisibility() == View.VISIBLE) {
			hideStreamingPlayerFragment();
		}
		else {
			displayStreamingPlayerFragment();
		}
	}

	public boolean onStreamingButtonPressed(boolean iAutoCloseStreamingPanel) {
		return onStreamingButtonPressed(iAutoCloseStreamingPanel, null);
	}

	/**
	 * Toggles the live stream while the panel is enabled. If playing, it stops the stream as a
	 * user stop, clears the streaming station codes and refreshes the station view. If not, it
	 * loads the service intent and starts the service unless a pre-roll request went out. It
	 * returns false only when preparing failed. iAutoCloseStreamingPanel marks a real button
	 * press: it adds haptic feedback and lets updateStreamingStatus hide the panel afterwards.
	 */
	public boolean onStreamingButtonPressed(boolean iAutoCloseStreamingPanel, JSONObject iCurrentStreamingStationJSON) {
		try {General.Log.v();} catch (Exception e) {}

		boolean result = true;

		if (iAutoCloseStreamingPanel) {
			try {
				if (mMainFragmentView.isHapticFeedbackEnabled() && (!mAlarmIntent)) {
					mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			}
			catch (Exception exception) {
				try {General.Log.w(exception.getMessage());} catch (Exception e) {}
			}
		}

		if ((mStreamingFragment != null) && mStreamingFragment.isEnabled()) {
			mStreamingButtonWasPressed = iAutoCloseStreamingPanel;

			if (isFragmentStreaming()) {
				// The panel shows stopped before the service is told to stop.
				updateStreamingStatus(false, false, true);

				mAudioStopReason = AudioStopReason.STOP_REASON_USER;

				// Read before the codes are cleared, so refreshStreamingStation can tell whether
				// the current station changed.
				String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();

				stopAudioService();

				LocalModel.setCurrentStreamingStationCode(null);
				LocalModel.setPrimaryStreamingStationCode(null);
				LocalModel.setSecondaryStreamingStationCode(null);
				LocalModel.setAdHocStreamingStationCode(null);

				refreshStreamingStation(currentStreamingStationCode);
			}
			else if (prepareToStartAudioService(iCurrentStreamingStationJSON)) {
				// getPreroll answers true when it asked for a pre-roll. onPrerollResult then
				// starts the stream itself, after any ad.
				if (!getPreroll()) {
					startAudioService();
				}
			}
			else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * After a stop, when the current station now differs from the one that was streaming: the
	 * current fragment is enabled again if the new station has no stream, and otherwise the
	 * thumbnail switches to the new station's small logo.
	 */
	private void refreshStreamingStation(String iCurrentStreamingStationCode) {
		try {General.Log.v();} catch (Exception e) {}

		JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();

		if (currentStationJSON != null) {
			String newStreamingStationCode = General.getText(currentStationJSON, "feed_code");

			if ((newStreamingStationCode != null) 
					&&
					((iCurrentStreamingStationCode == null) || (!newStreamingStationCode.equals(iCurrentStreamingStationCode)))) {
				JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();

				if (currentStreamingStationJSON == null) {
					enableFragment(getCurrentFragment());
				}
				else {
					String streamURL = General.getText(currentStreamingStationJSON, "stream_url", null);

					if ((streamURL != null) && !streamURL.isEmpty()) {
						mStreamingButtonWasPressed = false;

						setCurrentStationThumbnail(General.getText(currentStationJSON, "small_logo_url"));
					}
					else {
						enableFragment(getCurrentFragment());
					}
				}
			}
		}
	}

	/**
	 * Starts the service with the play-it-now extras the caller put on the intent, only when
	 * nothing streams and focus is granted (1 is AUDIOFOCUS_GAIN); those extras are removed after
	 * the start. The stop reason is preset to ENDED, so a stop with no other reason counts as the
	 * clip playing out.
	 */
	private void startPINService() {
		try {General.Log.d();} catch (Exception e) {}

		mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;

		if (!isServiceStreaming()) {
			if (requestAudioFocus(1)) {
				try {
					startService(mAudioPlayerServiceIntent);
				}
				finally {
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
				}
			}
		}
	}

	/**
	 * True only while the service streams and a play-it-now URL is set.
	 */
	public boolean isPINStarted() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		return ( (isServiceStreaming()) && (mPINURL != null) );
	}

	/**
	 * Records the bundle that onActionView reopens while this play-it-now plays; stopAudioService
	 * clears it.
	 */
	public void PINStarted( String audioPlayerImage, Bundle pinBundle ) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mAudioPlayerBarFragment.initializeStationThumbnail( audioPlayerImage );
		mPINBundle = pinBundle;
	}

	/**
	 * Refuses while the live stream plays; otherwise it registers the cell and ids so progress
	 * reaches them.
	 */
	public boolean prepareToStartPIN(BaseFragment baseFragment, BaseCell baseCell, String pinUniqueId, String clipId, String playlistId,
									 String audioType) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		boolean isReady = false;

		if ( !isFragmentStreaming() ) {
			registerPINCell(baseFragment, baseCell, pinUniqueId, clipId, playlistId, audioType);
			isReady = true;
		}
		return(isReady);
	}

	/**
	 * Missing fields default to a preview (sample only true) of 0 seconds. The extras are put on
	 * the shared intent first.
	 */
	public void startPIN( JSONObject jsonObject, String title, String audio, String artist, String appName, String audioPlayerImage ) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINURL = General.getText( jsonObject, "url", null );
		mPINSampleOnly = Boolean.valueOf( General.getText( jsonObject, "track_access_sample_only", "true") );
		mPINDuration = Integer.valueOf( General.getText( jsonObject, "duration", "0") );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", title);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", appName );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", audioPlayerImage );
		// When audio already plays, the extras stay on the intent and the service is only stopped.
		// audioServiceStopped then finds this URL still waiting on the intent and starts it.
		if ( isServiceStreaming() ) {
			mAudioStopReason = AudioStopReason.STOP_REASON_USER;
			stopAudioService();
		} else {
			startPINService();
		}
		mPINAudio = audio;
		mPINArtist = artist;
	}

	/**
	 * When the live stream plays, it hides the bar and stops the stream first. After 500 ms it
	 * registers the cell, flips every registered cell to audio mode, and plays the clip's
	 * inline-play-url in full with no preview limit.
	 */
	public void startAudioSegmentPIN(JSONObject jsonObject, BaseFragment baseFragment, BaseCell baseCell, String pinUniqueId, String clipId, String audio, String artist, String audioPlayerImage, String audioType) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		if ( isFragmentStreaming() ) {
			hideAudioPlayerBarFragment();
			onStreamingButtonPressed( true );
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				registerPINCell(baseFragment, baseCell, pinUniqueId, clipId, null, audioType);
				if ( mPINCells != null ) {
					for ( BaseCell baseCell : mPINCells ) {
						if ( baseCell != null ) {
							baseCell.showAudioProgress(true);
							baseCell.flipAudio( true, true );
						}
					}
				}
				mPINURL = General.getText(jsonObject, "inline-play-url", null);
				mPINSampleOnly = false;
				mPINDuration = 0;
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audio);
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", artist );
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", audioPlayerImage );
				startPINService();
				mPINAudio = audio;
				mPINArtist = artist;
				if ( mPINBaseFragment != null ) {
					mPINBaseFragment.onEnable();
				}
			}
		}, 500);
	}

	/**
	 * Stops when a play-it-now is running or the live stream is not. Returns false, stopping
	 * nothing, when the live stream itself plays.
	 */
	public boolean prepareToStopPIN() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		boolean isReady = true;

		mAudioStopReason = AudioStopReason.STOP_REASON_USER;
		if ( isPINStarted() || !isFragmentStreaming() ) {
			stopPIN();
		} else {
			isReady = false;
		}
		return(isReady);
	}

	public void stopPIN() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		stopAudioService();
	}

	/**
	 * Cells pile up across calls until unRegisterPINCell or stopAudioService clears the list. The
	 * fragment and ids always come from the latest call.
	 */
	public void registerPINCell(BaseFragment baseFragment, BaseCell baseCell, String uniqueId, String clipId, String playlistId, String audioType) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINBaseFragment = baseFragment;
		if ( mPINCells == null ) {
			mPINCells = new ArrayList<BaseCell>();
		}
		mPINCells.add( baseCell );
		mPINUniqueID = uniqueId;
		mPINClipID = clipId;
		mPINPlaylistID = playlistId;
		mPINAudioType = audioType;
	}

	public void unRegisterPINCell() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINCells = null;
	}

	/**
	 * Called when leaving feed screens, so play-it-now progress no longer goes to that fragment.
	 */
	public void unRegisterPINFragment() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINBaseFragment = null;
	}

	public String getPINUniqueID() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		return(mPINUniqueID);
	}

	/**
	 * Presets the stop reason to USER and marks the panels resumed. With focus granted, it hides
	 * the player bar 750 ms later and starts the service with the podcast extras, which are then
	 * removed. Nothing happens while other audio streams; startPodcast stops that audio first, and
	 * audioServiceStopped calls this again.
	 */
	private void startPodcastService() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mAudioStopReason = AudioStopReason.STOP_REASON_USER;
		if ( !isServiceStreaming() ) {
			audioServiceResumed();
			if ( requestAudioFocus( AudioManager.AUDIOFOCUS_GAIN ) ) {
				try {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideAudioPlayerBarFragment();
						}
					}, 750);
					startService(mAudioPlayerServiceIntent);
				} finally {
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME" );
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
				}
			}
		}
	}

	/**
	 * True only while the service streams and mPodcast is set.
	 */
	public boolean isPodcastStarted() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		return ( (isServiceStreaming()) && mPodcast );
	}

	/**
	 * The notification text puts the date first: titlePubDate A and title B give "A | B". An empty
	 * date gives just the title, and an empty title just the date.
	 */
	public void startPodcast( String url, String podcastShowURL, String category, String feedCode, String title, String titlePubDate, String pubDate, String small ) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		String podcastTitlePubDate = String.format( "%s%s", titlePubDate, ( titlePubDate.isEmpty() ? title : title.isEmpty() ? title : String.format(" | %s",title) ) );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", category);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", podcastTitlePubDate );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", ( small==null ? "" : small) );
		mPodcastCategory = category;
		mPodcastFeedCode = feedCode;
		mPodcastFeedTitle = title;
		mPodcastFeedTitlePubDate = titlePubDate;
		mPodcastFeedPubDate = pubDate;
		mPodcastURL = url;
		mPodcastShowURL = podcastShowURL;
		mPodcast = true;
		// When audio already plays, it is stopped as a user stop, and audioServiceStopped starts
		// the podcast because mPodcast is set. Otherwise the podcast starts now.
		if ( isServiceStreaming() ) {
			mAudioStopReason = AudioStopReason.STOP_REASON_USER;
			hidePodcastPlayerFragment();
			stopAudioService();
		} else {
			startPodcastService();
		}
	}

	/**
	 * mPodcast is cleared before stopping, so the stop takes the non-podcast branch of
	 * audioServiceStopped. That branch still reports the podcast, because mPodcastCategory stays
	 * set.
	 */
	public void stopPodcast() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		if ( isPodcastStarted() ) {
			hidePodcastPlayerFragment();
			mPodcast = false;
			stopAudioService();
		}
	}

	/**
	 * A permanent or transient loss shuts the live stream down as preempted when the panel is
	 * streaming. A duckable loss is only logged. Regaining focus restores any ducked volume.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		try { General.Log.v( String.valueOf(focusChange) );
		} catch ( Exception e ) {}
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if ( isFragmentStreaming() ) {
					try { General.Log.i("Audio Focus Lost");
					} catch ( Exception e ) {}
					shutdownAudioService(AudioStopReason.STOP_REASON_PREEMPT);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				try { General.Log.i("Audio Focus Lost (Can Duck)");
				} catch ( Exception e ) {}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				try { General.Log.i("Audio Focus Gained");
				} catch ( Exception e ) {}
				duckVolume(false);
				break;
		}
	}

	/**
	 * Ducking saves the music volume and drops it to 1. Restoring puts the saved level back only
	 * if the volume is still 1, so a change made while ducked is kept. From 9: ducking sets 1, and
	 * restoring sets 9 again unless the volume was moved meanwhile.
	 */
	private void duckVolume(boolean on) {
		try { General.Log.v( String.format("%b",on) );
		} catch ( Exception e ) {}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volMax = 1;

		if ( on ) {
			mVolumeBeforeDuck = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			if ( mVolumeBeforeDuck > 0 ) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, volMax, 0);
			}
		} else {
			if ( mVolumeBeforeDuck > 0 ) {
				int volCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if ( volCurrent == volMax ) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeDuck, 0);
				}
				mVolumeBeforeDuck = 0;
			}
		}
	}

	/**
	 * 65000 ms gives 01:05 and 3725000 ms gives 1:02:05. Hours appear only when non-zero, minutes
	 * always have two digits, and formatting as UTC keeps the local time zone offset out of an
	 * elapsed time.
	 */
	private static String convertSeekTime(int msec) {
		try { General.Log.v( String.valueOf(msec) );
		} catch ( Exception e ) {}
		String seekTime = new String();

		try {
			SimpleDateFormat format = new SimpleDateFormat("H:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date(msec);
			String[] time = format.format(date).split(":");
			if ( time.length > 2 && Integer.valueOf(time[0]) > 0 ) seekTime = time[0];                ///	Hours are shown only when non-zero
			if ( time.length > 1 ) {
				if ( !TextUtils.isEmpty(seekTime) ) seekTime = String.format("%s:%s", seekTime, time[1]); else seekTime = time[1];
			}
			if ( !TextUtils.isEmpty(seekTime) ) seekTime = String.format("%s:%s", seekTime, time[time.length-1]); else seekTime = time[time.length-1];
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return(seekTime);
	}

	/**
	 * Creates the shared service intent on the first resume, then starts the service with this
	 * package and activity name. Those two extras stay on the intent for every later command, and
	 * the same package name is what onReceive expects in player broadcasts.
	 */
	private void restoreAudioPlayerServiceState() {
		try { General.Log.v();
		} catch ( Exception e ) {}
		if ( mAudioPlayerServiceIntent == null ) mAudioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE", getBaseContext().getPackageName());
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY", getClass().getName());
		startService(mAudioPlayerServiceIntent);
	}

	/**
	 * Passes the streaming and buffering state to the panel and clears its title when not
	 * streaming. When button is set and the last action was a real button press, the panel hides
	 * itself after 3000 ms while streaming or 1000 ms otherwise.
	 */
	private void updateStreamingStatus( boolean streaming, boolean buffering, boolean button ) {
		try { General.Log.v( String.format("Streaming: %s Progress: %s Close Menu: %s", String.valueOf(streaming), String.valueOf(buffering), String.valueOf(button)) );
		} catch ( Exception e ) {}
		if ( !streaming && mStreamingFragment != null ) mStreamingFragment.setStreamingTitle( null );
		if ( mStreamingFragment != null ) {
			mStreamingFragment.setStreaming( streaming );
			mStreamingFragment.setProgress( buffering );
		}
		if ( button && mStreamingButtonWasPressed ) {
			mStreamingPanelAutoCloseHandler = new Handler();
			mStreamingPanelAutoCloseHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try { General.Log.v();
					} catch ( Exception e ) {}
					if ( mStreamingPlayerVisible ) hideStreamingPlayerFragment();
				}
			}, ( streaming ? 3000 : 1000 ) );
		}
	}

	/**
	 * Turns a progress broadcast into seek text, percent and buffer percent for the podcast panel,
	 * or for the play-it-now bar, fragment and cells. All progress values arrive as text extras.
	 */
	private void audioServiceProgress(Intent progressIntent ) {
		try { General.Log.v();
		} catch ( Exception e ) {}
		int duration              = 0;                                                          // ...track duration
		int position              = 0;                                                          // ...current position
		int progress              = 0;                                                          // ...track progress (this is percentage, so 0-100)
		int bufferProgress        = 0;                                                          // ...track buffered percent
		boolean hasStarted        = true;                                                       // ...is this the first progress update?

		// Live streams have no progress display, so only podcast and play-it-now playback go
		// further.
		if ( mPodcast || mPINURL != null ) {
			///	Read audio packet from audio player service
			if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION") != null ) {
				duration          = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION"));
			}
			if ( mPINURL != null && mPINSampleOnly ) {
				// A 30-second preview of a 180000 ms track sets duration to 31000. The percent is
				// then position / 30000 * 100, so 15000 ms gives 50. The service stops once 30
				// whole seconds have played. For a 20000 ms track no cap applies and the preview
				// flag is cleared.
				int durationSeconds = mPINDuration * 1000;                                    ///	Get milliseconds of play-it-now audio
				if ( durationSeconds < duration ) {                                           ///	If the play-it-now audio is shorter than the audio duration, override it!
					duration      = durationSeconds + 1000;                                   ///	Override the duration
				} else {
					mPINSampleOnly = false;                                                   ///	The sample covers the whole track, so play it to the end
				}
			}
			if ( duration > 0 ) {                                                             ///	Is the audio really being played?
				// The first update with a positive duration is treated as the start, because
				// mPodcastSeconds is still null. That fires the podcast start event exactly once
				// for as long as mPodcastSeconds stays set; a play-it-now fires none, and its stop
				// clears the value.
				hasStarted        = ( mPodcastSeconds == null );                              ///	No duration recorded yet?
				try {
					mPodcastSeconds = String.valueOf(duration/1000);
				} catch ( Exception e ) {
					mPodcastSeconds = new String("0");
				}
				if ( hasStarted && mPINURL == null ) {
					eventPodcastStart(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, ( TextUtils.isEmpty(mPodcastFeedCode) ? LocalModel.getFeedStationCode() : mPodcastFeedCode ), mPodcastURL, mPodcastShowURL );
				}
				if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION") != null ) {
					position      = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION"));
				}
				// Whole seconds played, used both for the stop event and for the preview cut-off
				// check below.
				mPodcastPlayedSeconds = String.valueOf(position/1000);                        ///	Played time in seconds
				String pos_time   = convertSeekTime(position);                                ///	Format the elapsed time
				// Remaining time with a leading minus: duration 31000 at position 15000 gives
				// -00:16.
				String dur_time   = String.format("-%s", convertSeekTime(duration-position)); ///	Calculate the remaining play left and display as such......
				if ( mPINURL != null && mPINSampleOnly ) {                                    ///	If the play-it-now audio is only a sample, calculate the percentage from the current position
					progress      = (int) ( (((float) position) / ((float) (duration-1000))) * ((float) 100) );
				} else if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT") != null ) {
					progress      = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT"));
				}
				mPodcastProgress  = String.valueOf(progress);
				if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT") != null ) {
					bufferProgress = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT"));
				}
				// Podcast progress drives the podcast panel. Play-it-now progress drives the
				// player bar, the registered fragment and every registered cell.
				if ( mPodcast ) {
					mPodcastFragment.audioServiceProgress( pos_time, String.valueOf(progress), String.valueOf(bufferProgress), dur_time );
				} else if ( mPINURL != null ) {                                               ///	Only do it for the Audio Bar Fragment
					mAudioPlayerBarFragment.setAudioProgress( pos_time, progress, bufferProgress, dur_time );
					if ( mPINBaseFragment != null ) {
						mPINBaseFragment.setAudioProgress( mPINUniqueID, pos_time, duration , position, dur_time );
					}
					if ( mPINCells != null ) {
						for ( BaseCell baseCell : mPINCells ) {
							if ( baseCell != null ) {
								baseCell.setAudioProgress( duration, position );
							}
						}
					}
					if ( mPINSampleOnly ) {                                                   ///	If the play-it-now is only a sample, figure out when to end
						if ( Integer.valueOf( mPodcastPlayedSeconds ).intValue()+1 > mPINDuration ) {
							stopAudioService();
						}
					}
				}
			}
		} else if ( mPINURL == null ) {
			stopPodcast();
		}
	}

    // -----------------------------------------------------------------------------------------------------
    // Audio Player Service Events
    // -----------------------------------------------------------------------------------------------------

    private void audioServiceModeChanged(Intent inIntent) {
        // Each mode broadcast carries one marker extra. They are checked in this order and the
        // first one present wins.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED") != null) {
            audioServiceStarted(true);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") != null) {
            audioServiceStarted(false);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") != null) {
            audioServicePaused();
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") != null) {
            audioServiceResumed();
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") != null) {
            // Setting the panel to streaming makes isFragmentStreaming true, so
            // onStreamingButtonPressed takes its stop branch.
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
            // A track that finished is marked ENDED before the stop handler runs, so reports show
            // it played out.
            mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
            audioServiceStopped(true);
        } else if (inIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") != null) {
            audioServiceRetrying();
        }
    }

    /**
     * inAlreadyStarted means the service was already playing, so start analytics and the ad
     * provider reset are skipped. A podcast seeks to its cached progress, shows its panel and
     * resumes 500 ms later. Otherwise the player bar shows after 500 ms, and the branch depends on
     * what started: alarm, play-it-now or live stream.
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
            // The cached value is the percent saved when the episode last stopped; it goes to the
            // service as the seek value.
            if (prog != null)
                seekAudioService(Integer.valueOf(prog));
            displayPodcastPlayerFragment();
            if (!inAlreadyStarted)
                initializeInterstitialProviders();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resumeAudioService();
                }
            }, 500);
        } else {

            /*
             * Live Radio Stream/PIN
             */
            // The stream plays, so the busy view shown when it was asked for (by its button or the
            // alarm) is closed.
            BusyView.Hide();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
            // An alarm stream fetches now-playing and reports an alarm start. Whatever happens, it
            // then releases the wake lock and clears the wake-screen flags set in onActionAlarm.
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
                    super.releaseWakeLocks();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            } else if (mPINURL != null) {
                // A play-it-now reports a song start, with its preview flag, instead of a stream
                // start, and puts artist and song on the bar.
                resumeAudioService();
                if (!inAlreadyStarted) {
                    eventSongStart(mPINClipID, mPINPlaylistID, AudioStartReason.START_REASON_USER,
                            LocalModel.getFeedStationCode(), String.valueOf(mPINSampleOnly));
                    initializeInterstitialProviders();
                }
                mAudioPlayerBarFragment.setArtistSong(mPINArtist, mPINAudio);
            } else {
                // The basic and basic_featured layouts, noted in prepareToStartAudioService, skip
                // the now-playing fetch and polling.
                if (!mBasicFeed && !mBasicFeaturedFeed) {
                    getClipStream();
                    mWebPollingFragment.poll(LibraryFragment.resolveCurrentStreamingStationCode());
                }
                if (!inAlreadyStarted) {
                    // mStreamingStationCode is set inside the call, so audioServiceStopped knows
                    // which station's stop to report.
                    eventStreamStart(AudioStartReason.START_REASON_USER,
                            mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
                }
            }
        }
    }

    /**
     * Runs on a stop (inIsDone false) or when a track played out (true). It resets the status and
     * polling, reports the end of whatever played, releases focus and winds down the play-it-now
     * or podcast state.
     */
    private void audioServiceStopped(boolean inIsDone) {
        try {
            General.Log.d(String.format("Done: %b", inIsDone));
        } catch (Exception ex) {
        }
        updateStreamingStatus(false, false, true);

        mWebPollingFragment.poll(null);
        mWebPollingFragment.stopMonitoringExpiringSoon();

        // After the fallback alarm audio no analytics are sent, and the flag is cleared for next
        // time.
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
            // A play-it-now that played out as a full song, not a preview, goes on to the next
            // item 500 ms later. Without a fragment or id that is the bar's own list; otherwise
            // the fragment picks the item after the last id.
            if (inIsDone) {
                // Copied into finals because the fields are cleared below before the delayed call
                // runs.
                final BaseFragment baseFragment = mPINBaseFragment;
                final String lastPINUniqueID = mPINUniqueID;
                final String lastPINAudioType = mPINAudioType;
                stopAudioService();
                if (!mPINSampleOnly && lastPINAudioType.equals("song")) {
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
            else if (mPINURL.equals(mAudioPlayerServiceIntent.getStringExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL"))) {
                // startPIN stopped the audio before to play this new play-it-now, still waiting on
                // the intent; it starts now with its state kept.
                startPINService();
                return;
            }
            // Clearing these ends the play-it-now: isPINStarted turns false and progress
            // broadcasts skip the play-it-now branch.
            mStreamingStationCode = null;
            mPINBaseFragment = null;
            mPINURL = null;
            mPINUniqueID = null;
            mPINClipID = null;
            mPINPlaylistID = null;
            mPINAudioType = null;
            this.mPodcastSeconds = null;
        } else if (this.mPodcast) {
			/*
			 * Podcast
			 */
            if (inIsDone) {
                // A podcast that played out clears its cached progress, reports the stop, hides
                // its panel, goes back one screen and clears mPodcast.
                stopAudioService();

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
                onBackPressed();
                this.mPodcast = false;
            } else {
                // A stop that is not done means startPodcast stopped a live stream. That stream's
                // stop is reported, the ad providers reset, and the podcast service starts now.
                if (mStreamingStationCode != null) {
                    eventStreamStop(this.mAudioStopReason, mStreamingStationCode, null, null);
                    initializeInterstitialProviders();
                }
                startPodcastService();
            }
        }
    }

    /**
     * Pause and resume reach the podcast panel only during a podcast, and reach the player bar
     * always.
     */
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

    /**
     * A retry is logged as a new start request, and the panel shows neither streaming nor
     * buffering meanwhile.
     */
    private void audioServiceRetrying() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        eventStreamStartRequest();
        updateStreamingStatus(false, false, false);
    }

    /**
     * A podcast error saves the progress, reports the stop with the audio error code, clears the
     * episode details, stops the service and warns. A stream error tells the bar, logs an app
     * error, stops and warns. Either way, an alarm waiting on the stream then plays the station's
     * fallback alarm audio.
     */
    private void audioServiceError() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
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
            BusyView.Hide();
        }
        if (mAlarmIntent)
            playDefaultAlarm();
    }

    /**
     * The text is not used; only the panel's current status is pushed again.
     */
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
        // Builds the panel title as station name, CR LF, then song | artist: station S, song T and
        // artist A give "S\r\nT | A". An empty song gives just the artist, and with no station
        // name "Now Playing" is used. The panel, bar and service are updated only when the title
        // changed. Any exception, such as a null song, leaves the display as it was.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        IFmRadioAdapter adapter = getRadioServiceAdapter();
        try {
            if (isFragmentStreaming() ||
                    (adapter != null && adapter.getIsStarted())) {
                String oldTitle = mStreamingFragment.getStreamingTitle();
                String song = String.format("%s%s", inSong, (inSong.isEmpty()) ? inArtist : String.format(" | %s", inArtist));
                String title = LibraryFragment.resolveCurrentStationName();
                if (title != null && !title.isEmpty())
                    title = String.format("%s\r\n%s", title, song);
                else
                    title = String.format("Now Playing\r\n%s", song);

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
     * Loads the service intent with the station's codes, title, owner, band name and optional
     * mount point, then the URL or playlist extra. Returns true only when a stream URL exists; a
     * missing station or URL reports an audio error. With no network, an alarm falls back to its
     * default audio.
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
            // parent_feed wins over feed_code as the station code sent to the service.
            String bandCode = General.getText(inCurrentStreamingStationJSON, "band_code", null);
            String stationCode = General.getText(inCurrentStreamingStationJSON, "parent_feed", null);
            if (stationCode == null)
                stationCode = General.getText(inCurrentStreamingStationJSON, "feed_code", null);
            String title = General.getText(inCurrentStreamingStationJSON, "name");

            String owner = null;
            try {
                // feed_owner holds nested JSON text. If it is missing or invalid, owner stays
                // null.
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
                    // A mount point is passed only for the one native provider name checked here,
                    // in any letter case.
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
                // A .pls address goes in the playlist extra; any other address goes in the URL
                // extra.
                if (streamURL.endsWith(".pls"))
                    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", streamURL);
                else
                    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", streamURL);
                String feedCode = General.getText(inCurrentStreamingStationJSON, "feed_code", null);
                if (feedCode != null)
                    LocalModel.setCurrentStreamingStationCode(feedCode);
                // The layout defaults to classic. basic and basic_featured are noted because
                // audioServiceStarted skips now-playing for them.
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

    // *********************************************************************************************
    // Audio Service
    // *********************************************************************************************

    private void startAudioService() {
        // Presets the stop reason to FAILURE, which later reasons overwrite. With focus granted (1
        // is AUDIOFOCUS_GAIN) it logs the start request, starts the service and then strips the
        // stream extras. Without focus it resets the panel and warns.
        try {
            General.Log.v();
        } catch (Exception ex) {}

        mAudioStopReason = AudioStopReason.STOP_REASON_FAILURE;

        if (requestAudioFocus(1) == true) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE", "");
                eventStreamStartRequest();
                startService(mAudioPlayerServiceIntent);
            } finally {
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
            updateStreamingStatus(false, false, false);

            generalWarning(getResources().getString(R.string.error_audio), getResources().getString(R.string.general_warning_audio_error_message));
        }
    }

    /**
     * Ends the service. Registered play-it-now cells flip back out of audio mode and are
     * forgotten, and the stored play-it-now bundle is dropped. The play-it-now ids and podcast
     * details are cleared later in audioServiceStopped, not here.
     */
    private void stopAudioService() {
        try {
            General.Log.d();
        } catch (Exception ex) {}

        stopService(mAudioPlayerServiceIntent);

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

    /**
     * Only while the panel streams: a background marker extra is sent once and removed.
     */
    private void backgroundAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        if (isFragmentStreaming() == true) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND");
            }
        }
    }

    /**
     * Sends new now-playing text and image to a streaming service without a toast. A null image is
     * sent as empty text.
     */
    private void refreshAudioService(final String artistSong, final String nowPlayingImage) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        if (isFragmentStreaming() == true) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH", artistSong);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST", String.valueOf(false));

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

    /**
     * Same command pattern as pause and resume: put one marker extra, start the service to deliver
     * it, and remove it in finally so the next command does not repeat it.
     */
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

    /**
     * Stops any podcast, then a playing live stream through the streaming button path, and records
     * the given stop reason. The stop is reported here only when the activity is finishing. The
     * background command follows.
     */
    private void shutdownAudioService(AudioStopReason audioStopReason) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        stopPodcast();

        if ((mStreamingFragment != null) && (mStreamingFragment.isEnabled() == true) && (isFragmentStreaming() == true)) {
            onStreamingButtonPressed(true);

            mAudioStopReason = audioStopReason;

            if (mStreamingStationCode != null) {
                if (isFinishing() == true) {
                    eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
                }
            }
        }

        backgroundAudioService();
    }











    // *********************************************************************************************
    // Event Handlers
    // *********************************************************************************************

    public void networkWarning(String title, String message, boolean networkRetryable) {
        // Both warnings use the warning icon; only networkWarning can mark the dialog retryable.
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

    /**
     * Refreshes now-playing after millisecondsLeft: for the radio's station while the FM radio
     * plays, and for the streaming station otherwise.
     */
    public void onFeedExpiringSoon(int tag, Long millisecondsLeft) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                IFmRadioAdapter fmRadioService = getRadioServiceAdapter();

                if ((fmRadioService != null) && (fmRadioService.getIsStarted() == true)) {
                    getClipStream(LocalModel.getRadioStationCode());
                } else {
                    getClipStream();
                }
            }
        }, millisecondsLeft);
    }

    /**
     * The same refresh as onFeedExpiringSoon, but at once.
     */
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

    /**
     * Fetches the station's clip stream only when a network is available; the result arrives in
     * onClipStreamResult.
     */
    protected void getClipStream(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        if (LocalModel.isNetworkAvailable() == true) {
            new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)), stationCode, "", String.valueOf(false), String.valueOf(false));
        }
    }

    /**
     * Ignores cached and null results and takes the first entry flagged now_playing or
     * default_now_playing. With none, the service shows Now Playing with the station tile and the
     * bar resets. With one, its title and artist show and polling watches for its expiry. During a
     * play-it-now nothing changes.
     */
    @Override
    public void onClipStreamResult(String stationCode, String result, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        if ((result != null) && (cached == false)) {
            try {
                JSONObject streamJSON = new JSONObject(result);
                JSONArray activeStreams = streamJSON.getJSONArray("chits");
                JSONObject nowPlayingJSON = null;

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

                if ((nowPlayingJSON == null) || (mPINURL != null)) {
                    if (mPINURL == null) {
                        refreshAudioService("Now Playing", General.getText(LibraryFragment.resolveCurrentStationJSON(), "tile_url"));
                        mAudioPlayerBarFragment.initializeArtistSong(true);
                    }
                } else {
                    String nowPlayingLocal = General.getText(nowPlayingJSON, "clip-title");
                    String artist = General.getText(nowPlayingJSON, "clip-subtitle");
                    String nowPlayingImage = General.getText(nowPlayingJSON, "thumbnail-image");

                    setArtistSong(artist, nowPlayingLocal, nowPlayingImage);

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

    /**
     * Answer to a clip request for play-it-now. No result or no url clears the pending ids and
     * shows a song error. Otherwise the context JSON supplies song, artist and image, and startPIN
     * plays the url.
     */
    @Override
    public void onClipStreamPostResult(String context, JSONObject result) {
        try {
            General.Log.e();
        } catch (Exception e) {}

        try {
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
        // A pre-roll is requested only with network available, a station that enables pre-rolls,
        // and no alarm. True hands the stream start over to onPrerollResult.
        try {
            General.Log.v();
        } catch (Exception ex) {}

        boolean preroll = false;

        if ((LocalModel.isNetworkAvailable()) && (LibraryFragment.resolveCurrentStreamingStationPrerollEnabled()) && (mAlarmIntent == false)) {
            new PrerollModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobilePrerollQuery)), LocalModel.getCurrentStreamingStationCode());

            preroll = true;
        }

        return preroll;
    }

    /**
     * Does nothing in car UI mode. A null answer starts the stream. An answer with an MP4 pre-roll
     * launches the pre-roll activity; any other answer is tried as an interstitial ad.
     */
    @Override
    public void onPrerollResult(String result) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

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

                        // The list is replaced by the one chosen MP4 entry before it goes to the
                        // pre-roll activity.
                        preroll.remove("pre_rolls");
                        preroll.put("pre_roll", preroll_mp4);

                        intent.putExtra("preroll", preroll.toString());

                        startActivityForResult(intent, 1);

                        // Marks an ad as on screen, so onPause, onStop and onResume leave the
                        // player alone until the result comes back.
                        mInterstitialPlaying = true;
                    }
                } catch (JSONException e) {
                    // A pre-roll answer that is not JSON starts the stream, as no answer does.
                    startAudioService();
                }
            }
        }
    }

    /**
     * A result without extras starts the stream. Code 1 is a finished ad, code 3 starts the stream
     * reporting the ad as not completed, and code 2 is a click-through that also opens the click
     * URL in a web view. Code 0 starts the stream only if the ad completed. Any other code starts
     * nothing.
     */
    private void onPrerollActivityResult(int resultCode, Intent arguments) {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        mInterstitialPlaying = false;

        if ((arguments == null) || (arguments.getExtras() == null)) {
            startAudioService();
        } else {
            String id = arguments.getExtras().getString("ad_id");
            String provider = arguments.getExtras().getString("stream_provider");
            String url = arguments.getExtras().getString("click_through_url");
            String stationCode = LocalModel.getCurrentStreamingStationCode();

            if (resultCode == 1) {
                startAudioService();

                // Activity ended properly, play audio and log the played event
                eventPrerollPlayed(stationCode, provider, id, true);
            } else if (resultCode == 0) {
                boolean completed = false;

                try {
                    String value = arguments.getExtras().getString("completed");

                    completed = Boolean.valueOf(value);
                } catch (Exception e) {}

                if (completed == true) {
                    startAudioService();
                } else {
                    // An aborted ad does not play the stream. The stop handling runs, and 1000 ms
                    // later the station code comes back and the stored player mode is set to
                    // stopped.
                    audioServiceStopped(false);

                    final String finalStationCode = stationCode;

                    Handler handler = new Handler();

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

    /**
     * null when the answer has no pre_rolls array.
     */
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

    /**
     * The first entry whose format is MP4 in any letter case, or null.
     */
    private JSONObject fetchMP4Preroll(JSONArray prerolls) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        JSONObject preroll_mp4 = null;

        if (prerolls != null) {
            try {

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

            if ((format != null) && (format.toUpperCase().equals(requestedFormat) == true)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A failed pre-roll request still starts the stream.
     */
    @Override
    public void onPrerollException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception ex) {}

        startAudioService();
    }

    //
    // Interstitial
    //

    private void initializeInterstitial() {
        // Resets all attempt state, mInterstitialPlaying included, so the next ad chain starts
        // from the primary provider.
        try {
            General.Log.v();
        } catch (Exception ex) {}

        mInterstitialPlaying = false;
        mInterstitialProviderIndex = -1;
        mInterstitialProviders = null;
        mInterstitial = null;
        mInterstitialProvider = null;
        mInterstitialFeedCode = null;
        mInterstitialAdUnitId = null;
        mInterstitialKeywords = null;
    }

    /**
     * Resets both ad SDK objects and, through each, the shared attempt state.
     */
    private void initializeInterstitialProviders() {
        try {
            General.Log.v();
        } catch (Exception ex) {}

        initializePublisherInterstitial();
        initializeMoPubInterstitial();
    }

    /**
     * The first call keeps the whole answer and tries its primary entry. Each later call, after a
     * failed load, tries the next fallback entry. A known provider loads its SDK ad, and an entry
     * without a provider but with an image_url shows an image ad. Anything else starts the stream
     * without an ad.
     */
    private void showInterstitialAd(JSONObject interstitial) {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        if (interstitial != null) {
            try {
                if (mInterstitialProviders == null) {
                    mInterstitialProviders = interstitial;
                    mInterstitial = new JSONObject(interstitial.toString());
                    mInterstitial.remove("fallback_providers");
                } else {
                    JSONArray interstitialFallbackProviders = mInterstitialProviders.getJSONArray("fallback_providers");
                    // Pre-increment: -1 becomes 0 on the first failure. With two fallbacks the
                    // calls try the primary, then index 0, then 1, and the fourth call finds none.
                    // A missing fallback_providers array throws and also ends in the stream start.
                    if (interstitialFallbackProviders.length() > ++mInterstitialProviderIndex) {
                        mInterstitial = interstitialFallbackProviders.getJSONObject(mInterstitialProviderIndex);
                        // A fallback entry without a feed_code takes the primary's, for the
                        // analytics events.
                        if (!mInterstitial.has("feed_code")) {
                            mInterstitial.put("feed_code", mInterstitialProviders.getString("feed_code"));
                        }
                    } else {
                        mInterstitial = null;
                    }
                }
                if (mInterstitial != null) {
                    mInterstitialProvider = General.getText(mInterstitial, "interstitial_ad_provider");
                    if (!TextUtils.isEmpty(mInterstitialProvider)) {
                        if (mInterstitialProvider.equals("GOOGLE_DFP")) {
                            loadPublisherInterstitial();
                            return;
                        } else if (mInterstitialProvider.equals("MOPUB")) {
                            loadMoPubInterstitial();
                            return;
                        }
                    } else {
                        // getString throws when image_url is missing, and that too falls through
                        // to starting the stream.
                        String interstitialImageURL = mInterstitial.getString("image_url");
                        if (!TextUtils.isEmpty(interstitialImageURL)) {
                            loadImageInterstitial();
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // if no ad or failure:
        if (mInterstitialPlaying) {
            BusyView.Hide();
        }
        // Reached with no ad, no matching provider or any error: state is reset and the stream
        // starts without an ad.
        initializeInterstitialProviders();
        startAudioService();
    }

    /**
     * After an ad closes, shows the busy view and, on the main looper, prepares and starts the
     * stream unless something already streams.
     */
    private void restartInterstitialStream() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (!BusyView.isShowing()) {
            BusyView.Show(this, true, null);
        }
        new Handler(getBaseContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isServiceStreaming() && prepareToStartAudioService(null)) {
                    startAudioService();
                } else {
                    BusyView.Hide();
                }
            }
        });
    }

    private void initializePublisherInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
        mPublisherInterstitialAd = null;
    }

    /**
     * Loads a publisher interstitial for the entry's Android ad unit. Once loaded, outside car
     * mode, it shows 2000 ms later behind the busy view and a toast; otherwise the stream starts.
     * A failed load tries the next fallback. On close the ad is logged, state reset and the stream
     * restarted. A missing ad unit id throws and starts the stream.
     */
    private void loadPublisherInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        try {
            mInterstitialFeedCode = General.getText(mInterstitial, "feed_code");
            mInterstitialAdUnitId = General.getText(mInterstitial, "ad_unit_id_android");
            if (TextUtils.isEmpty(mInterstitialAdUnitId)) {
                throw new Exception("missing ad unit id");
            }
            mPublisherInterstitialAd = new PublisherInterstitialAd(this);
            mPublisherInterstitialAd.setAdUnitId(mInterstitialAdUnitId);
            mPublisherInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    try {
                        if (!isCarUIMode(getBaseContext())) {
                            if (mPublisherInterstitialAd.isLoaded()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPublisherInterstitialAd.show();
                                        // Set as the ad shows, so the lifecycle methods leave the
                                        // player alone while it covers the activity.
                                        mInterstitialPlaying = true;
                                    }
                                }, 2000);

                                if (!BusyView.isShowing()) {
                                    BusyView.Show(MainActivity.this, true, null);
                                }
                                showToast(getResources().getString(R.string.general_warning_interstitial_ad), true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                    initializePublisherInterstitial();
                    startAudioService();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    showInterstitialAd(mInterstitialProviders);
                }

                @Override
                public void onAdOpened() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    eventInterstitialShow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                }

                @Override
                public void onAdLeftApplication() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    eventInterstitialFollow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                }

                @Override
                public void onAdClosed() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    eventInterstitialClose(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                    initializePublisherInterstitial();
                    restartInterstitialStream();
                }
            });
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

            mPublisherInterstitialAd.loadAd(adRequest);

        } catch (Exception e) {
            initializePublisherInterstitial();
            startAudioService();
        }
    }

    /**
     * destroy releases the previous ad before a new one can be made.
     */
    private void initializeMoPubInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
    }

    /**
     * The same flow as the publisher ad, with optional keywords. This activity is the listener, so
     * the load, fail, show, click and dismiss callbacks below drive it.
     */
    private void loadMoPubInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            mInterstitialFeedCode = General.getText(mInterstitial, "feed_code");
            mInterstitialAdUnitId = General.getText(mInterstitial, "ad_unit_id_android");
            mInterstitialKeywords = General.getText(mInterstitial, "keywords");
            if (TextUtils.isEmpty(mInterstitialAdUnitId)) {
                throw new Exception("missing ad unit id");
            }
            mMoPubInterstitial = new MoPubInterstitial(this, mInterstitialAdUnitId);
            if (!TextUtils.isEmpty(mInterstitialKeywords)) {
                mMoPubInterstitial.setKeywords(mInterstitialKeywords);
            }
            mMoPubInterstitial.setInterstitialAdListener(this);
            mMoPubInterstitial.load();

        } catch (Exception e) {
            initializeMoPubInterstitial();
            startAudioService();
        }
    }

    /**
     * Outside car mode, a ready ad shows 2000 ms later behind the busy view and a toast. Otherwise
     * the state is reset and the stream starts.
     */
    @Override // InterstitialAdListener - MoPub
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if (!isCarUIMode(getBaseContext())) {
                if (mMoPubInterstitial.isReady()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMoPubInterstitial.show();
                            mInterstitialPlaying = true;
                        }
                    }, 2000);

                    if (!BusyView.isShowing()) {
                        BusyView.Show(MainActivity.this, true, null);
                    }
                    showToast(getResources().getString(R.string.general_warning_interstitial_ad), true);
                    return;
                }
            }
        } catch (Exception e) {
        }
        initializeMoPubInterstitial();
        startAudioService();
    }

    @Override // InterstitialAdListener - MoPub
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // try next in list:
        showInterstitialAd(mInterstitialProviders);
    }

    @Override // InterstitialAdListener - MoPub
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        eventInterstitialShow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
    }

    @Override // InterstitialAdListener - MoPub
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        eventInterstitialFollow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
    }

    @Override // InterstitialAdListener - MoPub
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        eventInterstitialClose(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
        initializeMoPubInterstitial();
        restartInterstitialStream();
    }

    /**
     * Needs a feed_code. It launches the image activity 2000 ms later with request code 100,
     * showing the busy view and a toast meanwhile. Without a feed code the stream starts directly.
     */
    private void loadImageInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (!isCarUIMode(getBaseContext())) {
            final String feedCode = General.getText(mInterstitial, "feed_code");
            if (!TextUtils.isEmpty(feedCode)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, InterstitialImageActivity.class);
                        intent.putExtra("interstitial", mInterstitial.toString());
                        startActivityForResult(intent, 100);
                        mInterstitialPlaying = true;
                        eventInterstitialShow(null, feedCode, null, null);
                    }
                }, 2000);

                if (!BusyView.isShowing()) {
                    BusyView.Show(this, true, null);
                }
                showToast(getResources().getString(R.string.general_warning_interstitial_ad), true);
            } else {
                initializeInterstitial();
                startAudioService();
            }
        } else {
            // no interstitial in car mode, start the stream right away
            initializeInterstitial();
            startAudioService();
        }
    }

    /**
     * Clears the ad flag. When a feed code comes back, it logs the close and, on result 2, opens
     * the click-through URL in another app if one can take it. The stream is restarted in every
     * case.
     */
    private void onImageInterstitialActivityResult(int resultCode, Intent data) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mInterstitialPlaying = false;
        if (data != null) {
            if (data.getExtras() != null) {
                String feedCode = data.getExtras().getString("feed_code");
                if (!TextUtils.isEmpty(feedCode)) {
                    // result code 2: the user clicked through the interstitial
                    if (resultCode == 2) {
                        String url = data.getExtras().getString("click_through_url");
                        if (!TextUtils.isEmpty(url)) {
                            Intent interstitialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (interstitialIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(interstitialIntent);
                                eventInterstitialFollow(null, feedCode, null, null);
                            }
                        }
                    }
                    eventInterstitialClose(null, feedCode, null, null);
                }
            }
        }
        restartInterstitialStream();
    }

    /**
     * Requests the current station's schedule behind the busy view. Nothing happens without a
     * current station.
     */
    public void displayOnAirSchedule() {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
        if (currentStationJSON != null) {
            BusyView.Show(this, true, null);
            String stationCode = General.getText(currentStationJSON, "feed_code", null);
            (new OnAirScheduleModelAdapter(this)).get(
                    resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileOnAirScheduleQuery)),
                    stationCode);
        }
    }

    /**
     * A result opens the paging screen with the schedule as calendar text; null hides the busy
     * view.
     */
    @Override
    public void onOnAirScheduleResult(String result) {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        if (result != null) {
            Bundle bundle = new Bundle();
            bundle.putString("calendar", result);
            displayOnAirPagingFragment(bundle);
        } else {
            BusyView.Hide();
        }
    }

    @Override // IOnAirScheduleModelCallback
    public void onOnAirScheduleException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception e1) {
        }
        BusyView.Hide();
    }

    @Override
    public void onIdentify(JSONArray clipList) {
    }

    @Override
    public void onIdentifyStations(JSONObject clipList) {
    }

    @Override
    public void onDelete(Boolean result, String serviceResult) {
    }

    @Override
    public void onCommitDelete(Boolean result) {
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public void onException(Exception exception) {
    }

    @Override
    public void onCancelEditText() {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
    }

    /**
     * Only a non-null URL different from the one remembered acts. It clears the stack, goes back,
     * then 2500 ms later signs out, wipes every shared preference, stores the new URL, empties
     * both image caches with age 0 and restarts the process.
     */
    @Override
    public void onEditText(final String text) {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        if (text != null && mCurentMAMSURL != null && !text.equals(mCurentMAMSURL)) {
            clearFragmentBackStack();
            onBackPressed();
            showToast("Restarting ...", true);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    (new SessionModelAdapter(null)).signOut(true);
                    LocalModel.clearAllSharedPreferences();
                    LocalModel.setSharedPreference(LocalModel.MAMS_URL_KEY, text);
                    ImageDownloader.trimPrivateCache(LocalModel.getContext(), 0);
                    ImageDownloader.trimSharedCache(LocalModel.getContext(), 0);
                    restart();
                }
            }, 2500);
        }
    }

    /**
     * Schedules the splash screen with an RTC alarm 1000 ms ahead and then exits the process at
     * once, so no code after a call to this runs. The alarm relaunches the app in a new process.
     */
    public static void restart() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        Intent intent = new Intent(LocalModel.getContext(), SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(LocalModel.getContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager alarmManager = (AlarmManager) LocalModel.getContext().getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        System.exit(0);//this closes the process
    }

    /**
     * Stores the favorites; the drawer's favorite checks read them back from LocalModel.
     */
    @Override
    public void onFavoritesGetResult(final String favoriteStations) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        LocalModel.setFavoriteStations(favoriteStations);
    }

    @Override
    public void onFavoritesGetException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        onExceptionDialog(exception);
    }

    /**
     * Success requests the favorites again so the favorite on and off items update; failure shows
     * an error. The drawer closes either way.
     */
    @Override
    public void onFavoritesDeleteResult(Boolean result) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (!result) {
            onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        } else {
            LibraryFragment.getFavoriteStations(getResources(), this, true);
        }
        if (isDrawerOpen()) {
            closeDrawer(true);
        }
    }

    @Override
    public void onFavoritesDeleteException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        onExceptionDialog(exception);
    }

    @Override
    public void onFavoritesPostResult(String serviceResult) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (serviceResult == null) {
            onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        } else {
            LibraryFragment.getFavoriteStations(getResources(), this, true);
        }
        if (isDrawerOpen()) {
            closeDrawer(true);
        }
    }

    @Override
    public void onFavoritesPostException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        onExceptionDialog(exception);
    }

    /**
     * Starts the stream again, marking a button press so updateStreamingStatus hides the panel
     * afterwards.
     */
    @Override // BaseActivity
    protected void onRetryable(final int tag) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        mStreamingButtonWasPressed = true;
        startAudioService();
    }

    /**
     * Null unless the web container is enabled.
     */
    public View getClipDetailCachedWebView() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mClipDetailCachedWebView;
    }

    /**
     * Maps the tuned frequency to a station code; an unknown frequency changes nothing. A known
     * one is recorded, reported as a radio start and used for the now-playing fetch and polling,
     * and the player bar shows 500 ms later.
     */
    @Override
    public void onRadioUpdated(int frequency) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        String stationCode = LibraryFragment.resolveStationCodeForFrequency(frequency);
        if (stationCode != null) {
            LocalModel.setRadioStationCode(stationCode);
            eventRadioStart(AudioStartReason.START_REASON_USER, stationCode);
            getClipStream(stationCode);
            mWebPollingFragment.poll(stationCode);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
        }
    }

    /**
     * Reports the stop for the recorded station, clears it and stops polling, then sets the
     * speaker toggle off; errors are only logged.
     */
    @Override
    public void onRadioStopped() {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        String stationCode = LocalModel.getRadioStationCode();
        try {
            if (stationCode != null) {
                eventRadioStop(AudioStopReason.STOP_REASON_USER, stationCode, null, null);
                LocalModel.setRadioStationCode(null);
                mWebPollingFragment.poll(null);
            }
            getRadioServiceAdapter().toggleSpeaker(false);
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Sets the speaker toggle on once the radio starts; a missing adapter is only logged.
     */
    @Override
    public void onRadioStarted() {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        try {
            getRadioServiceAdapter().toggleSpeaker(true);
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public void onRadioStrengthChanged(int strength, int rssi) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
    }
}
