package com.miravo.clip.library.activity;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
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
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.mopub.mobileads.MoPubInterstitial;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity
        extends BaseActivity
        implements
        AudioManager.OnAudioFocusChangeListener,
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
    private boolean mCanAutoDismissDialog = false;
    private boolean mAnnouncementsShown = false;
    private boolean mFullStateInitialized = false;
    private boolean mStreamingPlayerVisible = false;
    private View mMainFragmentView;
    private View mProminentContentView;
    private View mClipDetailCachedWebView;
    private TabsView mProminentContentTabsView;
    private WebPollingFragment mWebPollingFragment = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private PodcastPlayerFragment mPodcastFragment = null;
    private View mStreamingFragmentView;
    private View mPodcastFragmentView;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
    private View mAudioPlayerBarFragmentView;
    ArrayList<JSONObject> mClipList = null;
    private boolean mDefaultAlarm = false;
    private boolean mNetworkConnectivity = true;

    private class FlushFeedImpressionsManager {
        private Timer timer;

        public FlushFeedImpressionsManager() {
            try {
                General.Log.v();
            }
            catch (Exception e) {
            }
            timer = new Timer();
            // Flush feed impressions after 10 minutes
            timer.schedule(new FlushFeedImpressionsTask(),
                    600000L);
        }

        class FlushFeedImpressionsTask
                extends TimerTask {
            @Override
            public void run() {
                try {
                    General.Log.v();
                }
                catch (Exception e) {
                }
                // Cancels and clears the manager before flushing, so the next manager is only
                // created from onFlushedFeedImpressions; the timer is one-shot, not repeating.
                stopFlushFeedImpressionsManager();
                // Runs on the Timer thread, not the UI thread, so the isFinishing check and the
                // flush may race with the activity being torn down.
                if (!isFinishing()) {
                    flushFeedImpressions();
                }
            }
        }
    }

    private FlushFeedImpressionsManager flushFeedImpressionsManager = null;

    private void clearSharedCache() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // The trim age is in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000, i.e. seven days.
        ImageDownloader.trimSharedCache(LocalModel.getContext(), (7 * 24 * 60 * 60 * 1000));    // 7 days
        trimSharedPhotoCache(LocalModel.getContext());
        trimSharedVideoCache(LocalModel.getContext());
        trimSharedAudioCache(LocalModel.getContext());
        trimSharedCache(LocalModel.getContext());
        // A throwaway WebView is created only to reach the shared WebView cache; clearCache(true)
        // also removes disk files.
        new WebView(this).clearCache(true);                                                     // Clear WebView cache
        AudioRecorder.trimSharedCache(LocalModel.getContext());
    }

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
            // Labels are optional; an empty string or a parse error leaves the app labels unset
            // while the session started above stays active.
            if (!android.text.TextUtils.isEmpty(json)) {
                try {
                    final JSONArray jarray = new JSONArray(json);
                    if (jarray != null) {
                        final String[] names = new String[jarray.length()];
                        for (int ii = 0; ii < jarray.length(); ++ii) {
                            // optString returns an empty string for non-string or missing slots,
                            // so the array is always filled to its full length.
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

    public void refreshClipCache() {
        refreshClipCache(true);
    }

    private void refreshClipCache(boolean hidden) {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        SummaryModelAdapter adapter = new SummaryModelAdapter(this);
        // Page index 0 fetches the first page of clips.
        adapter.fetchClips(resolveMAMSAppContentHost(this.getBaseContext().getResources()
                .getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), hidden);
    }

    @Override
    public void onSummary(JSONArray clips, boolean hidden) {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // An empty or null result clears the list rather than keeping stale clips.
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
        mMainFragmentView = (View) findViewById(R.id.frame_container);
        findViewById(R.id.web_polling_fragment).setVisibility(View.INVISIBLE);
        mStreamingFragmentView = (View) findViewById(R.id.streaming_fragment);
        ((RelativeLayout.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);
        mStreamingFragmentView.setVisibility(View.INVISIBLE);
        mPodcastFragmentView = (View) findViewById(R.id.podcast_fragment);
        mPodcastFragmentView.setVisibility(View.INVISIBLE);
        mAudioPlayerBarFragmentView = (View) findViewById(R.id.audio_player_bar_fragment);
        ((RelativeLayout.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, -90, 0, 0);
        mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);
        // Existing references are kept so a repeated initialize does not replace fragments already
        // in use.
        mWebPollingFragment = (mWebPollingFragment == null) ? (WebPollingFragment) getFragmentById(R.id.web_polling_fragment) : mWebPollingFragment;
        mStreamingFragment = (mStreamingFragment == null) ? (StreamingPlayerFragment) getFragmentById(R.id.streaming_fragment) : mStreamingFragment;
        mPodcastFragment = (mPodcastFragment == null) ? (PodcastPlayerFragment) getFragmentById(R.id.podcast_fragment) : mPodcastFragment;
        mAudioPlayerBarFragment = (mAudioPlayerBarFragment == null) ? (AudioPlayerBarFragment) getFragmentById(R.id.audio_player_bar_fragment) : mAudioPlayerBarFragment;
        // The cached WebView exists only when the web container is enabled; initializeState casts
        // it to WebView under the same check, so both checks must stay in step.
        if (LocalModel.webContainerEnabled()) {
            mClipDetailCachedWebView = (View) new WebView(this);
        }
    }

    private void initializeState(boolean fullInitialization) {
        try {
            General.Log.v(String.valueOf(fullInitialization));
        }
        catch (Exception e) {
        }
        if (fullInitialization) {
            final String feedStationCode;
            // The feed station is saved as the last streaming station before all station codes are
            // cleared, so it survives the full reset.
            if ((feedStationCode = LocalModel.getFeedStationCode()) != null) {
                LocalModel.setLastStreamingStationCode(feedStationCode, null);
            }
            LocalModel.setFeedStationCode((String) null);
            LocalModel.setFeedMenuStationCode((String) null);
            LocalModel.setCurrentStreamingStationCode((String) null);
            LocalModel.setPrimaryStreamingStationCode((String) null);
            LocalModel.setSecondaryStreamingStationCode((String) null);
            LocalModel.setAdHocStreamingStationCode((String) null);
            if (LocalModel.webContainerEnabled()) {
                ((WebView) mClipDetailCachedWebView).getSettings().setJavaScriptEnabled(true);
                ((WebView) mClipDetailCachedWebView).loadUrl(LocalModel.getMAMSWebContainerURL());
            }
            initializeWebExternalBehavior(this);
            mFullStateInitialized = true;
        }
        // With no stored token the user is recorded as a guest; this repeats on every
        // initialization until a token exists.
        if (LocalModel.getSharedPreference("authentication_token", null) == null) {
            SignInWebFragment.saveSigninState(this, null, "guest");
            tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
        }
        displayInitialFragment(true);
    }

    public void displayInitialFragment(boolean assign) {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        refreshClipCache(false);
        if ((LocalModel.getIsPortalApp()) && (!LocalModel.getMAMSIsWebLaunchApp())) {
            if (assign) {
                IBaseFragment fragment = getCurrentFragment();
                // The portal replaces only an empty screen or the loading screen, so an already
                // shown fragment is not overwritten when assign is true.
                if (fragment == null || fragment.getClass().getName().equals(LoadingFragment.class.getName())) {
                    displayPortalFragment(new Bundle());
                    if (LocalModel.getIsInitialStation()) {
                        // Set before the delayed feed opens so the feed station code is already
                        // known to the portal.
                        LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());
                        final String action = (getIntent()).getAction();
                        // When launched by the alarm action the initial station feed is not opened
                        // on top of the portal.
                        if (!"com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(action)) {
                            // The 250 ms delay lets the portal fragment transaction settle before
                            // the feed is pushed over it.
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
            // Web launch shows its page only once; later calls with a fragment present do nothing
            // here.
            if (getCurrentFragment() == null) {
                LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());
                Bundle bundle = new Bundle();
                bundle.putString("show_action_bar", String.valueOf(false));
                bundle.putString("open_external", String.valueOf(false));
                bundle.putString("show_location_dialog", String.valueOf(false));
                String url = LocalModel.getMAMSWebLaunchURL(null);
                // With no launch url the bundle has no "url" key, and the web fragment is still
                // displayed.
                if ((url != null) && (url.length() > 0)) {
                    try {
                        // The device id is URL-encoded; if UTF-8 encoding failed the url would
                        // stay without the query parameter.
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
        // With an initial station, announcements wait 500 ms, after the 250 ms feed display, so
        // the dialog lands on top of the feed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayAnnouncements();
            }
        }, (LocalModel.getIsInitialStation()) ? 500L : 0L);
    }

    @Override
    protected void onFlushedFeedImpressions() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // Restarting after each completed flush gives roughly one flush every 10 minutes while the
        // activity lives.
        stopFlushFeedImpressionsManager();
        if (!isFinishing()) {
            startFlushFeedImpressionsManager();
        }
    }

    private void startFlushFeedImpressionsManager() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // Guarded so repeated starts keep a single pending timer instead of stacking flushes.
        if (flushFeedImpressionsManager == null) {
            flushFeedImpressionsManager = new FlushFeedImpressionsManager();
        }
    }

    private void stopFlushFeedImpressionsManager() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (flushFeedImpressionsManager != null) {
            // Cancel stops the timer thread; clearing the field lets start create a fresh manager.
            flushFeedImpressionsManager.timer.cancel();
            flushFeedImpressionsManager = null;
        }
    }

    @Override
    public void onDismissDialog() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // While an announcement dialog is waiting for OK this swallows dismiss requests, so other
        // flows cannot close it.
        if (mCanAutoDismissDialog) {
            super.onDismissDialog();
        }
    }

    private void displayAnnouncements() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        if (!mAnnouncementsShown) {
            // Starts true so a run with no qualifying TEXT announcement leaves dialogs
            // auto-dismissable; a TEXT announcement sets it false until its OK button is tapped.
            mCanAutoDismissDialog = true;
            final String json = LocalModel.getMAMSAnnouncements(null);
            if (json != null && !json.isEmpty()) {
                try {
                    String text, messageType, id, url;
                    final JSONArray jarray = new JSONArray(json);
                    for (int ii = 0; ii < jarray.length(); ++ii) {
                        final JSONObject jobject = jarray.getJSONObject(ii);
                        if ((messageType = General.getText(jobject, "message_type", null)) != null) {
                            // Any entry carrying a message_type hides the busy overlay, even if
                            // its type is neither TEXT nor IMAGE or its text or url is empty.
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
                                    // The id is recorded only when the dialog was actually shown;
                                    // an empty or missing text leaves the last text id unchanged.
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
            // Flipped rather than set, but the enclosing check means this only runs when the flag
            // is false, so it always ends true and announcements show at most once per activity
            // instance.
            mAnnouncementsShown = !mAnnouncementsShown;
        }
    }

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
                // The fragment can consume back; returning false means it handled the press and
                // nothing else happens.
                if (!fragment.onBackPressed(false)) {
                    return;
                }
                disableFragment(fragment);
                final String name = fragment.getClass().getName();
                if (name.equals(ProminentContentPagingFeedFragment.class.getName())
                        || name.equals(FeedFragment.class.getName())
                        || name.equals(ClipDetailWebFragment.class.getName())
                        ) {
                    // These fragments registered for PIN events; leaving them must unregister so
                    // events do not reach a gone fragment.
                    unRegisterPINFragment();
                }
            }
            // Exceptions from the default back handling are swallowed so the cleanup below still
            // runs.
            try {
                super.onBackPressed();
            }
            catch (Exception ex) {
            }
            // Backing out of the last screen finishes the activity, so audio and radio services
            // are shut down here.
            if (this.isFinishing()) {
                shutdownAudioService(AudioStopReason.STOP_REASON_EXIT);
                stopRadioService();
            }
            else {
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
                // The 100 ms delay lets the back stack pop finish before the now-current fragment
                // is re-enabled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (LocalModel.getSharedPreference("authentication_token", null) == null) {
                            SignInWebFragment.saveSigninState(MainActivity.this, null, "guest");
                            tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
                        }
                        enableFragment(getCurrentFragment());
                        if (_showBusyView) {
                            // The busy overlay stays another 500 ms after re-enabling so the feed
                            // or portal can redraw under it.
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
        try {
            // Unregistering a receiver that was never registered throws; that is ignored so
            // teardown can call this unconditionally.
            unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e) {
            ;
        }
    }


    private void networkConnectivityChanged() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // Acts only on a real change, so repeated connectivity broadcasts with the same state are
        // ignored.
        if (mNetworkConnectivity != LocalModel.isNetworkConnected()) {
            mNetworkConnectivity = !mNetworkConnectivity;
            if (mNetworkConnectivity) {
                getMAMSApplication(this);
                if (mStreamingFragment != null) {
                    mStreamingFragment.setEnabled(true);
                }
            }
            else {
                // An active podcast is left untouched on loss of network.
                if (!isPodcastStarted()) {
                    if (mStreamingFragment != null) {
                        mStreamingFragment.setEnabled(false);
                    }
                    // Audio is stopped only in airplane mode, and not when the default alarm is in
                    // use.
                    if ((LocalModel.isAirplaneModeOn()) && (!mDefaultAlarm)) {
                        stopAudioService();
                    }
                }
                eventAppError("ERROR_CODE_NETWORK", "ERROR_REASON_UNAVAILABLE");
            }
        }
    }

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
            // A false result also updates the streaming status and shows the connection error
            // dialog, so callers need not report the failure themselves.
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
        }
        return false;
    }

    public void signOut() {
        try {
            General.Log.v();
        }
        catch (Exception e) {
        }
        // Services are stopped before the session is signed out so nothing keeps streaming under
        // the old session.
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
}
