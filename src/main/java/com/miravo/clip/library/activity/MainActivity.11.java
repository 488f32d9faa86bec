package com.miravo.clip.library.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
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
import com.miravo.library.adapter.OnAirScheduleModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements
        AudioManager.OnAudioFocusChangeListener,

        MoPubInterstitial.InterstitialAdListener, // MoPub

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


    private WebPollingFragment mWebPollingFragment = null;

    private boolean mStreamingButtonWasPressed = false;

    private String mCurentMAMSURL = null;

    private boolean mInterstitialPlaying = false;

    private MoPubInterstitial mMoPubInterstitial = null;
    private PublisherInterstitialAd mPublisherInterstitialAd = null;

    private int mInterstitialProviderIndex = -1;
    private JSONObject mInterstitialProviders = null;
    private JSONObject mInterstitial = null;
    private String mInterstitialProvider = null;
    private String mInterstitialFeedCode = null;
    private String mInterstitialAdUnitId = null;
    private String mInterstitialKeywords = null;

    /**
     * Picks the next interstitial candidate and starts loading it. Each ad failure callback calls
     * this again with mInterstitialProviders to try the next fallback. Every path that shows no ad
     * ends by starting the audio service, so playback is never left waiting on an ad.
     */
    private void showInterstitialAd(JSONObject interstitial) {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        if (interstitial != null) {
            try {
                // The first call with a given provider list keeps it in mInterstitialProviders and
                // uses the top-level entry as the first candidate. Later calls ignore the
                // argument's contents and walk "fallback_providers" instead, so the state must be
                // reset through initializeInterstitialProviders before a new list is used.
                if (mInterstitialProviders == null) {
                    mInterstitialProviders = interstitial;
                    // The top-level entry is copied through a string round trip and
                    // "fallback_providers" is removed from the copy, so the stored provider list
                    // keeps its fallback array for later retries.
                    mInterstitial = new JSONObject(interstitial.toString());
                    mInterstitial.remove("fallback_providers");
                } else {
                    JSONArray interstitialFallbackProviders = mInterstitialProviders.getJSONArray("fallback_providers");
                    // Pre-increment: the index starts at -1, so the first retry reads fallback
                    // entry 0, and every later failure moves one entry on. Once the index reaches
                    // the array length, mInterstitial becomes null and the stream starts without
                    // an ad.
                    if (interstitialFallbackProviders.length() > ++mInterstitialProviderIndex) {
                        mInterstitial = interstitialFallbackProviders.getJSONObject(mInterstitialProviderIndex);
                        // A fallback entry without its own "feed_code" takes the top-level one, so
                        // the reporting events for this provider still carry a feed code.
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
                        // Without a provider name the entry is treated as an image ad; getString
                        // throws when "image_url" is absent, and the catch below then falls
                        // through to starting the stream.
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
        initializeInterstitialProviders();
        startAudioService();
    }

    /**
     * Runs after an interstitial closes. The busy overlay stays up while the stream restarts on
     * the main looper; it is hidden instead when the service is already streaming or preparation
     * declines to start.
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
                        // In car UI mode no ad is shown; the code falls through to reset and start
                        // the stream instead.
                        if (!isCarUIMode(getBaseContext())) {
                            if (mPublisherInterstitialAd.isLoaded()) {
                                // The ad is shown 2000 ms after it loads, while the busy overlay
                                // and a warning toast let the user know an ad is coming.
                                // mInterstitialPlaying is set only once show() runs, so a failure
                                // before then does not hide the overlay in showInterstitialAd.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPublisherInterstitialAd.show();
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
                    // A load failure moves on to the next fallback provider rather than going
                    // straight to the stream.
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
                    // State is cleared before the stream restarts so that the next request starts
                    // from the head of the provider list.
                    initializePublisherInterstitial();
                    restartInterstitialStream();
                }
            });
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

            mPublisherInterstitialAd.loadAd(adRequest);

        } catch (Exception e) {
            // A missing ad unit id or any setup exception skips this provider entirely and starts
            // the stream. Unlike a load failure, it does not try the fallbacks.
            initializePublisherInterstitial();
            startAudioService();
        }
    }

    private void initializeMoPubInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
        // The MoPub object is destroyed before the reference is dropped, so its resources are
        // released before the next one is created.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
    }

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
            // This activity itself receives the MoPub callbacks below, which use the
            // mInterstitial* fields set just above for their reporting.
            mMoPubInterstitial.setInterstitialAdListener(this);
            mMoPubInterstitial.load();

        } catch (Exception e) {
            initializeMoPubInterstitial();
            startAudioService();
        }
    }

    @Override // InterstitialAdListener - MoPub
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if (!isCarUIMode(getBaseContext())) {
                // This mirrors the DFP onAdLoaded path: show after 2000 ms outside car mode,
                // otherwise reset and start the stream.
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

    private void loadImageInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (!isCarUIMode(getBaseContext())) {
            final String feedCode = General.getText(mInterstitial, "feed_code");
            if (!TextUtils.isEmpty(feedCode)) {
                // The image ad opens in InterstitialImageActivity with request code 100 after a
                // 2000 ms delay. Its result is handled by onImageInterstitialActivityResult.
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
                // An image entry without a feed code is not shown, so nothing is reported without
                // a feed code.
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
     * Clears the playing flag first, then reports follow or close only when the result carries a
     * feed code. The stream restarts in every case, including a null result.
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
                            // The browser is started and the follow is reported only when some
                            // activity can handle the URL, so an unresolvable link does not throw.
                            if (interstitialIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(interstitialIntent);
                                eventInterstitialFollow(null, feedCode, null, null);
                            }
                        }
                    }
                    // A close is reported for every result that carries a feed code, whether or
                    // not the user clicked through.
                    eventInterstitialClose(null, feedCode, null, null);
                }
            }
        }
        restartInterstitialStream();
    }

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

    @Override
    public void onEditText(final String text) {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        // A restart happens only when the entered URL is non-null and differs from the current
        // one; an unchanged or empty-state URL leaves everything as it is.
        if (text != null && mCurentMAMSURL != null && !text.equals(mCurentMAMSURL)) {
            clearFragmentBackStack();
            onBackPressed();
            showToast("Restarting ...", true);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    (new SessionModelAdapter(null)).signOut(true);
                    LocalModel.clearAllSharedPreferences();
                    LocalModel.setSharedPreference("LibraryActivity.MAMS_CUSTOM_URL", text);
                    ImageDownloader.trimPrivateCache(LocalModel.getContext(), 0);
                    ImageDownloader.trimSharedCache(LocalModel.getContext(), 0);
                    restart();
                }
            }, 2500);
        }
    }

    /**
     * Schedules SplashActivity to launch one second from now with the alarm service, then kills
     * the process. The alarm is what brings the app back, so it must be set before System.exit.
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

    @Override
    public void onFavoritesDeleteResult(Boolean result) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Failure shows an error; success reloads the favorites list. In both cases an open drawer
        // is closed.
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

    @Override // BaseActivity
    protected void onRetryable(final int tag) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        // A retry counts as a user press of the streaming button before the stream starts.
        mStreamingButtonWasPressed = true;
        startAudioService();
    }

    private View mClipDetailCachedWebView;

    public View getClipDetailCachedWebView() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mClipDetailCachedWebView;
    }

    @Override
    public void onRadioUpdated(int frequency) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        // Frequencies with no matching station are ignored, so no event, clip stream or polling
        // starts for them.
        String stationCode = LibraryFragment.resolveStationCodeForFrequency(frequency);
        if (stationCode != null) {
            LocalModel.setRadioStationCode(stationCode);
            eventRadioStart(AudioStartReason.START_REASON_USER, stationCode);
            getClipStream(stationCode);
            // mWebPollingFragment is assigned nowhere in this class, so it must be set before any
            // radio callback arrives or this call throws.
            mWebPollingFragment.poll(stationCode);
            Handler handler = new Handler();
            // The player bar is shown 500 ms later instead of in the same step.
            handler.postDelayed(new Runnable() {
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
        }
    }

    @Override
    public void onRadioStopped() {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        String stationCode = LocalModel.getRadioStationCode();
        try {
            // The stop event is sent and polling is cleared only when a station was active. The
            // speaker is turned off in every case, and any exception is only logged.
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

    /**
     * Flushes feed impressions once, ten minutes after construction. The task cancels its own
     * manager before flushing and skips the flush if the activity is finishing.
     */
    private class FlushFeedImpressionsManager {

        private Timer timer;

        public FlushFeedImpressionsManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            timer = new Timer();
            // 10 * 60000 ms = 600000 ms, which is ten minutes. schedule with a delay and no period
            // runs only once.
            timer.schedule(new FlushFeedImpressionsTask(), 10 * 60000); // flushFeedImpressions interval in ms
        }

        class FlushFeedImpressionsTask extends TimerTask {

            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                stopFlushFeedImpressionsManager();
                if (!isFinishing()) {
                    flushFeedImpressions();
                }
            }
        }
    }

}
