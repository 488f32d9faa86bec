/*
 * Acts as the Android application object and as a static store of app-wide state that the rest of
 * the library reads through class methods. Most getters and setters map to string entries in one
 * SharedPreferences file whose keys are prefixed with the package name, and each write through
 * setSharedPreference also sends a local broadcast naming the changed key. The remote app
 * configuration (the MAMS JSON) is saved as one such string, parsed lazily, and its fields are
 * memoized in a map that is thrown away whenever a different configuration is saved. The class
 * also keeps epoch-second start stamps for timing screens, streams and ads, plus device, network,
 * font, cache-directory and analytics SDK helpers. Every static accessor that touches resources or
 * preferences depends on the constructor having stored the instance that getContext returns.
 */
package com.miravo.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloader;
import com.miravo.library.utility.ImageDownloader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.nielsen.app.sdk.AppSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared as the application class, so the platform creates exactly one instance per process
 * before any activity or service runs, which is what makes the static getContext usable
 * everywhere.
 */
public class LocalModel extends MultiDexApplication {
    /**
     * Compile-time switches; because they are static final booleans, any code branching on them is
     * fixed when the app is built and cannot be toggled at runtime.
     */
    public static final boolean DEBUG_ENABLED = false;
    public static final boolean LOGGING_ENABLED = false;

    public static final boolean WEB_CONTAINER_ENABLED = true;
    public static final boolean PIN_ENABLED = true;
    public static final boolean RESIZE_IMAGES_ENABLED = true;

    public static final boolean ARTIST_LIST_ENABLED = true;

    /**
     * Public and also exposed through getClippingRequested and setClippingRequested, so writes may
     * come from either path; both touch the same static field.
     */
    public static boolean mClippingRequested;

    /**
     * Set in the constructor and handed out by getContext; stays null until the platform
     * constructs the application, so static helpers called earlier would fail on getContext().
     */
    private static LocalModel mInstance;

    /**
     * One downloader instance serves both getSharedImageManager and getPrivateImageManager;
     * getImageManager switches its cache mode on every call.
     */
    private static IImageDownloader mImageManager;
    /**
     * Plain flag written by exit and read by inactive; the constructor resets it to false for each
     * new process.
     */
    private static boolean mExit = false;

    public static final String CUSTOM_URL_COMMAND_GUEST = "guest";

    /**
     * Pattern for an RFC 822 style timestamp: abbreviated weekday, day, abbreviated month,
     * four-digit year, 24-hour time and zone name.
     */
    private static final String RFC822_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    /**
     * Locale.US keeps weekday and month names in English whatever the device language; the time
     * zone is forced to GMT inside setRequestTime before each format call.
     */
    private static final SimpleDateFormat mRFC822DateFormatter = new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);

    public static final String NIELSEN_OPT_OUT_URL = "LibraryActivity.NIELSEN_OPT_OUT_URL";

    /**
     * These four strings are filled lazily: the name, version and radio version from string
     * resources on first use, and the device id from preferences or a fresh UUID.
     */
    private static String mAppName;
    private static String mAppVersion;
    private static String mRadioVersion;
    private static String mAppDeviceId;
    /**
     * Null means no lookup has finished yet; an empty string means the lookup ran but yielded no
     * usable id, either because ad tracking is limited or because the call threw.
     */
    private static String mAppAdvertisingId;
    /**
     * Holds a timestamp made by setRequestTime until getRequestTime consumes it.
     */
    private static String mRequestTime;

    /**
     * Start times are epoch seconds stored as decimal strings, for example "1000"; null means the
     * matching timer has not been started or has already been consumed.
     */
    private static String mArtistListStartTimeSeconds;
    private static String mStreamStartRequestTimeSeconds;
    private static String mStreamStartTimeSeconds;
    private static String mRadioStartTimeSeconds;
    private static String mPodcastStartTimeSeconds;
    private static String mPreRollStartTimeSeconds;
    private static String mInterstitialStartTimeSeconds;
    private static String mStationGuideStartTimeSeconds;
    private static String mPodcastGuideStartTimeSeconds;
    private static String mStationFeedStartTimeSeconds;
    private static String mStartTimeSeconds;
    private static String mFocusStartTimeSeconds;
    private static String mFocusTotalTimeSeconds;

    /**
     * Screen metrics are only held here; nothing in this class computes them, so they read 0 until
     * some caller sets them.
     */
    private static float mWidth;
    private static float mHeight;
    private static float mDensity;

    /**
     * Each typeface is created from assets on first request and reused afterwards.
     */
    private static Typeface gothamRndBook;
    private static Typeface gothamRndBold;
    private static Typeface openSansCondLight;
    private static Typeface openSansCondBold;
    private static Typeface clipApp;

    /**
     * Parsed form of the stored configuration string; null forces the next getMAMSApplication call
     * to parse the preference again.
     */
    private static JSONObject mMAMSApplication;
    public static final String MAMS_APPLICATION = "LibraryActivity.MAMS_APPLICATION";
    public static final String MAMS_CUSTOM_URL = "LibraryActivity.MAMS_CUSTOM_URL";
    /**
     * Memo of configuration field values by JSON key; replaced with an empty map whenever a new
     * configuration is saved, so stale values never outlive the JSON they came from.
     */
    private static Map<String, String> mMAMSCache;

    /**
     * Public mutable flags, also reachable through getAuthorized/setAuthorized and
     * getConfigured/setConfigured; they are not persisted and start false in every process.
     */
    public static boolean mAuthorized = false;
    public static boolean mConfigured = false;

    /**
     * Written from a background thread by initializeNielsenAppSdk and cleared on the main thread
     * if the instance turns out invalid, so it may be null while that task is still running.
     */
    private static AppSdk mNielsenAppSdk;
    /**
     * Last known opt-out URL, refreshed from the SDK or read back from preferences by
     * getNielsenAppSdkUserOptOutURL.
     */
    private static String mNielsenAppSdkUserOptOutURL;

    /**
     * Preference keys; getSharedPreference and setSharedPreference prefix each one with the
     * package name before touching the file.
     */
    public static final String CURRENT_STREAMING_STATION_CODE = "LibraryActivity.CURRENT_STREAMING_STATION_CODE";
    public static final String AD_HOC_STREAMING_STATION_CODE = "LibraryActivity.AD_HOC_STREAMING_STATION_CODE";
    public static final String PRIMARY_STREAMING_STATION_CODE = "LibraryActivity.PRIMARY_STREAMING_STATION_CODE";
    public static final String SECONDARY_STREAMING_STATION_CODE = "LibraryActivity.SECONDARY_STREAMING_STATION_CODE";
    /**
     * The trailing underscore marks this as a prefix: a feed station code is appended, so each
     * feed keeps its own last streaming station, for example the key ending in
     * "LAST_STREAMING_STATION_CODE_abc" for feed "abc".
     */
    public static final String LAST_STREAMING_STATION_CODE_ = "LibraryActivity.LAST_STREAMING_STATION_CODE_";
    public static final String FEED_IMPRESSIONS = "LibraryActivity.FEED_IMPRESSIONS";
    public static final String PODCAST_SHOW_IMPRESSIONS = "LibraryActivity.PODCAST_SHOW_IMPRESSIONS";
    public static final String PODCAST_EPISODE_IMPRESSIONS = "LibraryActivity.PODCAST_EPISODE_IMPRESSIONS";

    public static final String LAST_TIP = "LibraryActivity.LAST_TIP";

    public static final String CLIP_STREAM = "LibraryActivity.CLIP_STREAM";
    public static final String MATERIALIZED_CLIPS = "LibraryActivity.MATERIALIZED_CLIPS";
    public static final String MATERIALIZED_CLIPS_LIST = "LibraryActivity.MATERIALIZED_CLIPS_LIST";
    public static final String DYNAMIC_CLIPS = "LibraryActivity.DYNAMIC_CLIPS";

    public static final String RADIO_STATION_CODE = "LibraryActivity.RADIO_STATION_CODE";
    public static final String PRIMARY_FEED_STATION_CODE = "LibraryActivity.PRIMARY_FEED_STATION_CODE";
    public static final String PRIMARY_FEED_MENU_STATION_CODE = "LibraryActivity.PRIMARY_FEED_MENU_STATION_CODE";
    public static final String STATION_CODE = "LibraryActivity.STATION_CODE";

    public static final String PODCAST_SHOW_STATE = "LibraryActivity.PODCAST_SHOW_STATE";
    public static final String PODCAST_STATE = "LibraryActivity.PODCAST_STATE";
    public static final String PODCASTS = "LibraryActivity.PODCASTS";

    public static final String AVAILABLE_STATIONS = "LibraryActivity.AVAILABLE_STATIONS";
    public static final String FAVORITE_STATIONS = "LibraryActivity.FAVORITE_STATIONS";
    public static final String FAVORITE_STATIONS_FEED_FAMILY = "LibraryActivity.FAVORITE_STATIONS_FEED_FAMILY";
    public static final String RECENT_STATIONS = "LibraryActivity.RECENT_STATIONS";

    /**
     * Short names; DEFAULT_AUDIO_ALARM_URL doubles as a field name in the configuration JSON,
     * while DEVICE_ID_PREFERENCE is used as a preference key.
     */
    public static final String USERNAME_PREFERENCE = "username";
    public static final String AUTHENTICATION_TOKEN_PREFERENCE = "authentication_token";
    public static final String DEFAULT_AUDIO_ALARM_URL = "default_audio_alarm_url";
    public static final String APP_KEY_PREFERENCE = "app_key";
    public static final String DEVICE_ID_PREFERENCE = "device_id";
    public static final String FACEBOOK_USER_PREFERENCE = "facebook_user";

    public static final String ANNOUNCEMENTS_LAST_TEXT_ID = "LibraryActivity.ANNOUNCEMENTS_LAST_TEXT_ID";
    public static final String ANNOUNCEMENTS_LAST_IMAGE_ID = "LibraryActivity.ANNOUNCEMENTS_LAST_IMAGE_ID";

    /**
     * Unlike the constants below it, this is a preference key read by getMAMSURL, not a field
     * inside the configuration JSON.
     */
    public static final String MAMS_URL_KEY = "LibraryActivity.MAMS_URL_KEY";
    /**
     * Field names looked up inside the configuration JSON through getMAMSCachedValue; changing one
     * changes which server field the matching getter returns.
     */
    private static final String MAMS_APP_NAME = "name";
    private static final String MAMS_APP_TYPE = "app_type";
    private static final String MAMS_APP_KEY = "app_key";
    private static final String MAMS_ALTERNATE_APP_KEY = "alternate_key";
    private static final String MAMS_FINDABLE_FEEDS = "findable_feeds";
    private static final String MAMS_SUPPORTED_FEEDS = "supported_feeds";
    private static final String MAMS_SUPPORTED_FEATURES = "supported_features";
    private static final String MAMS_SUPPORTED_FEATURE_FM_RADIO = "fm_radio";
    private static final String MAMS_SUPPORTED_MARKETS = "supported_markets";
    private static final String MAMS_DEFAULT_PORTAL_FEED = "default_portal_feed_code";
    private static final String MAMS_PREFERRED_FEED = "preferred_feed_code";
    private static final String MAMS_CLIP_MENU_ITEMS = "clip_menu";
    private static final String MAMS_FEED_MENU_ITEMS = "feed_menu";
    private static final String MAMS_ADDITIONAL_MENU_ITEMS = "additional_menu_items";
    private static final String MAMS_APP_AUTH_HOST = "authentication_host";
    private static final String MAMS_APP_CONTENT_HOST = "content_host";
    private static final String MAMS_APP_CONFIG_HOST = "config_host";
    private static final String MAMS_APP_DEVICES_HOST = "devices_host";
    private static final String MAMS_APP_EVENTS_HOST = "events_host";
    private static final String MAMS_APP_PRIVACY_POLICY_HOST = "privacy_policy_host";
    private static final String MAMS_APP_STATIC_ASSESTS_HOST = "static_assets_host";
    private static final String MAMS_APP_FAV_STATION_MAX = "favorite_stations_max";
    private static final String MAMS_APP_QUANTCAST_KEY = "qc_api_key";
    private static final String MAMS_APP_QUANTCAST_LABELS = "qc_labels";
    private static final String MAMS_APP_NIELSEN_KEY = "android_nielsen_key";
    private static final String MAMS_APP_REPLACEMENT_APP_URL = "android_replacement_app_url";
    private static final String MAMS_APP_REPLACEMENT_APP_SCHEME = "android_replacement_app_scheme";
    private static final String MAMS_APP_ANNOUNCEMENTS = "announcements";
    private static final String MAMS_PODCASTS_ENABLED = "podcasts_enabled";
    private static final String MAMS_EPISODE_DOWNLOADS_ALLOWED = "podcast_episode_downloads_allowed";
    private static final String MAMS_SEARCH_ENABLED = "search_enabled";
    private static final String MAMS_SPONSORED_PAGES_ENABLED = "sponsored_pages_enabled";
    private static final String MAMS_STATION_DETECT_ENABLED = "station_detection_enabled";
    private static final String MAMS_SPLASH_PAGE_DISPLAY_TIME = "splash_page_display_time";
    private static final String MAMS_TALK_BACK_URL = "talkback_url";
    private static final String MAMS_WEB_LAUNCH_URL = "web_launch_url";
    private static final String MAMS_WEB_CONTAINER_URL = "mobile_container_url";
    private static final String MAMS_WEB_EXTERNAL_BEHAVIOR_URL = "external_behavior_handler_url";
    private static final String MAMS_ACCOUNT_SIGN_UP_URL = "account_sign_up_url";
    private static final String MAMS_ACCOUNT_SIGN_IN_FB_URL = "account_sign_in_with_facebook_url";
    private static final String MAMS_ACCOUNT_SIGN_IN_URL = "account_sign_in_url";
    private static final String MAMS_ACCOUNT_SIGN_OUT_URL = "account_sign_out_url";
    private static final String MAMS_ACCOUNT_CHANGE_PW_URL = "account_change_password_url";
    private static final String MAMS_ACCOUNT_UPDATE_PROFILE_URL = "account_update_profile_url";

    public static final String TALK_BACK_MAX_DURATION = "talkback_max_duration";

    /**
     * getIsPortalApp compares the mobileAppKey string resource against each of these values.
     */
    private static final String STAND_ALONE_CLIP_APP_KEY = "YOUR_CLIP_APP_KEY";
    private static final String STAND_ALONE_BBC_APP_KEY = "YOUR_BBC_APP_KEY";
    private static final String STAND_ALONE_RADIO_CONNECT_KEY = "YOUR_RADIO_CONNECT_APP_KEY";
    private static final String STAND_ALONE_RADIO_CONNECT_CANADA_KEY = "YOUR_RADIO_CONNECT_CANADA_APP_KEY";
    private static final String STAND_ALONE_SONIDITO_KEY = "YOUR_SONIDITO_APP_KEY";
    private static final String STAND_ALONE_CRC_KEY = "YOUR_CRC_APP_KEY";
    private static final String STAND_ALONE_FAITH_TALK_ATLANTA_KEY = "YOUR_FAITH_TALK_ATLANTA_APP_KEY";

    /**
     * Serves both as the SharedPreferences file name and as the action of the intent broadcast
     * after each setSharedPreference write.
     */
    public static final String PREFS_NAME = "Preferences";

    public static final String SPLASH_PAGE_URL = "splash_page_url";

    /**
     * These public names are used as field names in the configuration JSON by the matching
     * getMAMSApp getters and by getMAMSSplashPageURL.
     */
    public static final String SUPPORT_EMAIL = "support_email";
    public static final String CONTACT_EMAIL = "contact_email";
    public static final String CONTACT_SMS = "contact_sms";
    public static final String FACEBOOK_URL = "facebook_url";
    public static final String TWITTER_URL = "twitter_url";
    public static final String WEBSITE_URL = "website_url";
    public static final String CONTACT_PHONE = "contact_phone";

    /**
     * Keys named after a settings screen; this class only declares them.
     */
    public static final String SUPPORTED_LOCATIONS_KEY = "SettingsActivity.SUPPORTED_LOCATIONS";
    public static final String SERVER_URL_KEY = "SettingsActivity.SERVER_URL";
    public static final String SELECTED_LOCATION_KEY = "SettingsActivity.SELECTED_LOCATION";
    public static final String AUTOMATIC_LOCATION_KEY = "SettingsActivity.AUTOMATIC_LOCATION_KEY";
    public static final String LOCATION_AUTOMATIC = "Automatic";

    public static final String MANUAL_LATITUDE = "manual.latitude";
    public static final String MANUAL_LONGITUDE = "manual.longitude";
    public static final String AUTOMATIC_LATITUDE = "automatic.latitude";
    public static final String AUTOMATIC_LONGITUDE = "automatic.longitude";

    /**
     * Intent action and player state strings; this class only declares them for other code to
     * match against.
     */
    public static final String ACTION_PLAYER_MODE = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE";

    public static final String PLAYER_MODE_STARTED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED";
    public static final String PLAYER_MODE_PAUSED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED";
    public static final String PLAYER_MODE_RESUMED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED";
    public static final String PLAYER_MODE_STOPPED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED";
    public static final String PLAYER_MODE_RETRYING = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING";
    public static final String PLAYER_MODE_BACKGROUND = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND";
    public static final String PLAYER_MODE_DONE = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE";
    public static final String PLAYER_MODE_ALREADY_STARTED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED";
    public static final String PLAYER_MODE_STOP_REQUEST = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST";

    @Override
    public void onCreate() {
        // The superclass call comes first so multidex setup is done before any other application
        // work.
        super.onCreate();
        // Lifecycle callbacks are registered only when the localyticsApplicationKey string
        // resource is non-empty, so builds that leave it blank skip that session tracking.
        if (!TextUtils.isEmpty(getContext().getResources().getString(R.string.localyticsApplicationKey))) {
            registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
        }
    }

    public LocalModel() {
        // Runs before onCreate; storing this instance here is what lets every static helper reach
        // resources, assets and preferences.
        mInstance  = this;
        mExit = false;
    }

    public static Context getContext() {
        return mInstance;
    }

    public static void exit(boolean exit) {
        mExit = exit;
    }

    public static boolean inactive() {
        return mExit;
    }

    public static float getWidth() {
        return mWidth;
    }

    public static void setWidth(float width) {
        mWidth = width;
    }

    public static float getHeight() {
        return mHeight;
    }

    public static void setHeight(float height) {
        mHeight = height;
    }

    public static float getDensity() {
        return mDensity;
    }

    public static void setDensity(float density) {
        mDensity = density;
    }

    public static Typeface getTypeface() {
        // The first call loads the font file from assets and caches it; later calls return the
        // cached object without touching assets again.
        return gothamRndBook == null ? gothamRndBook = Typeface.createFromAsset(getContext().getAssets(),   "fonts/GothamRnd-Book.otf") : gothamRndBook;
    }

    public static Typeface getTypefaceBold() {
        return gothamRndBold == null ? gothamRndBold = Typeface.createFromAsset(getContext().getAssets(),   "fonts/GothamRnd-Bold.otf") : gothamRndBold;
    }

    public static Typeface getArtistTypeface() {
        return openSansCondLight == null ? openSansCondLight = Typeface.createFromAsset(getContext().getAssets(),   "fonts/OpenSans-CondLight.ttf") : openSansCondLight;
    }

    public static Typeface getArtistTypefaceBold() {
        return openSansCondBold == null ? openSansCondBold = Typeface.createFromAsset(getContext().getAssets(),   "fonts/OpenSans-CondBold.ttf") : openSansCondBold;
    }

    public static Typeface getClipAppTypeface() {
        return clipApp == null ? clipApp = Typeface.createFromAsset(getContext().getAssets(),   "fonts/clip-app-icons.ttf") : clipApp;
    }

    public static boolean hasMAMSApplication() {
        // True as soon as any configuration string has been saved, even if that string does not
        // parse as JSON.
        return getMAMSApplicationString() != null;
    }

    public static boolean newMAMSApplication(String mams) {
        // A null argument always yields false, so setMAMSApplication(null) leaves the stored
        // configuration in place; otherwise the result is true when nothing is stored yet or the
        // stored text differs.
        if (mams != null) {
            String app = getMAMSApplicationString();
            if (app == null || !mams.equals(app))
                return true;
        }
        return false;
    }

    public static String getMAMSApplicationString() {
        return getSharedPreference(MAMS_APPLICATION, null);
    }

    public static JSONObject getMAMSApplication() {
        // Parses lazily so the JSON text is read from preferences once per saved configuration
        // rather than on every field lookup.
        if (mMAMSApplication == null) {
            String app = getMAMSApplicationString();
            if (app == null) {
                // With no saved configuration an empty object is used, so field lookups fall
                // through to their defaults instead of failing.
                mMAMSApplication = new JSONObject();
            } else {
                try {
                    mMAMSApplication = new JSONObject(app);
                } catch (JSONException e) {
                    // Malformed stored JSON is likewise replaced by an empty object rather than
                    // being reported to the caller.
                    mMAMSApplication = new JSONObject();
                }
            }
        }
        return mMAMSApplication;
    }

    public static boolean setMAMSApplication(String mams) {
        // Only a differing, non-null configuration is written; a repeat of the same text returns
        // false and keeps the existing parsed object and cache.
        boolean newApp = newMAMSApplication(mams);
        if (newApp) {
            setSharedPreference(MAMS_APPLICATION, mams);
            // Clearing the parsed object and resetting the cache together keeps both in step with
            // the newly saved text; without them getters would keep serving fields of the old
            // configuration.
            mMAMSApplication = null;
            initializeMAMSCache();
        }
        return newApp;
    }

    private static void initializeMAMSCache() {
        // A fresh map rather than clear(), so any map reference obtained earlier is simply left
        // behind.
        mMAMSCache = new HashMap<String, String>();
    }

    private static Map<String, String> getMAMSCache() {
        // Creates the cache on first use when no configuration has been saved during this process.
        if (mMAMSCache == null)
            initializeMAMSCache();
        return mMAMSCache;
    }

    /**
     * The one-argument form passes an empty string as the default.
     */
    private static String getMAMSCachedValue(String key) {
        return getMAMSCachedValue(key, "");
    }

    private static String getMAMSCachedValue(String key, String defaultText) {
        String value;
        // A cache hit returns immediately and ignores the default argument, so the default given
        // on the first lookup of a key is the one remembered until the cache is reset.
        value = getMAMSCache().get(key);
        if (value == null)
            value = setMAMSCacheValue(key, General.getText(getMAMSApplication(), key, defaultText));
        return value;
    }

    private static String setMAMSCacheValue(String key, String value) {
        getMAMSCache().put(key, value);
        return value;
    }

    public static String getMAMSURL(String defaultValue) {
        // Reads the preference store directly, not the configuration JSON.
        return getSharedPreference(MAMS_URL_KEY, defaultValue);
    }

    public static String getMAMSAccountSignUpURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_UP_URL, defaultValue);
    }

    public static String getMAMSAccountSignInFacebookURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_IN_FB_URL, defaultValue);
    }

    public static String getMAMSAccountSignInURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_IN_URL, defaultValue);
    }

    public static String getMAMSAccountSignOutURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_OUT_URL, defaultValue);
    }

    public static String getMAMSAccountChangePasswordURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_ACCOUNT_CHANGE_PW_URL, defaultValue);
    }

    public static String getMAMSAccountUpdateProfileURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_ACCOUNT_UPDATE_PROFILE_URL, defaultValue);
    }

    public static String getMAMSAppName() {
        // The one-argument lookup supplies "" as its default, so the app name resource is used
        // here only if the lookup itself produces null.
        String text = getMAMSCachedValue(MAMS_APP_NAME);
        if (text == null)
            text = getAppName() ;
        return text;
    }

    public static String getMAMSAppKey(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_KEY, defaultValue);
    }

    public static String getMAMSAppType(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_TYPE, defaultValue);
    }

    public static String getMAMSAlternateAppKey(String defaultValue) {
        return getMAMSCachedValue(MAMS_ALTERNATE_APP_KEY, defaultValue);
    }

    public static String getMAMSFindableFeeds(String defaultValue) {
        return getMAMSCachedValue(MAMS_FINDABLE_FEEDS, defaultValue);
    }

    public static String getMAMSSupportedFeeds(String defaultValue) {
        return getMAMSCachedValue(MAMS_SUPPORTED_FEEDS, defaultValue);
    }

    public static String getMAMSSupportedFeatures(String defaultValue) {
        return getMAMSCachedValue(MAMS_SUPPORTED_FEATURES, defaultValue);
    }

    public static boolean getMAMSIsFMRadioSupportedFeature() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        boolean result = false;
        // Passing null as the default means the supported features field is read with no fallback
        // text.
        String features = getMAMSSupportedFeatures(null);
        if (features != null) {
            try {
                // The feature list is expected to be JSON array text; any parse or element error
                // lands in the catch below and leaves the result false.
                JSONArray jsonArray = new JSONArray(features);
                for (int index = 0; index < jsonArray.length(); index++) {
                    // Each element is compared to "fm_radio"; the loop stops at the first match,
                    // so for ["x","fm_radio","y"] the result is true after the second element.
                    result = jsonArray.getString(index).equals(MAMS_SUPPORTED_FEATURE_FM_RADIO);
                    if (result)
                        break;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static String getMAMSSupportedMarkets(String defaultValue) {
        return getMAMSCachedValue(MAMS_SUPPORTED_MARKETS, defaultValue);
    }

    public static String getMAMSDefaultPortalFeedCode(String defaultValue) {
        return getMAMSCachedValue(MAMS_DEFAULT_PORTAL_FEED, defaultValue);
    }

    public static String getMAMSPreferredFeedCode(String defaultValue) {
        return getMAMSCachedValue(MAMS_PREFERRED_FEED, defaultValue);
    }

    public static boolean getMAMSIsWebLaunchApp() {
        // A web-launch app is one whose web_launch_url field is present and non-empty.
        String url = getMAMSWebLaunchURL(null);
        return url != null && url.length() > 0;
    }

    public static String getMAMSClipMenuItems(String defaultValue) {
        return getMAMSCachedValue(MAMS_CLIP_MENU_ITEMS, defaultValue);
    }

    public static String getMAMSFeedMenuItems(String defaultValue) {
        return getMAMSCachedValue(MAMS_FEED_MENU_ITEMS, defaultValue);
    }

    public static String getMAMSAdditionalMenuItems(String defaultValue) {
        return getMAMSCachedValue(MAMS_ADDITIONAL_MENU_ITEMS, defaultValue);
    }

    public static String getMAMSAppAuthHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_AUTH_HOST, defaultValue);
    }

    public static String getMAMSAppContentHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_CONTENT_HOST, defaultValue);
    }

    public static String getMAMSAppConfigHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_CONFIG_HOST, defaultValue);
    }

    public static String getMAMSAppDevicesHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_DEVICES_HOST, defaultValue);
    }

    public static String getMAMSAppEventsHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_EVENTS_HOST, defaultValue);
    }

    public static String getMAMSAppPrivacyPolicyHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_PRIVACY_POLICY_HOST, defaultValue);
    }

    public static String getMAMSAppStaticAssetsHost(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_STATIC_ASSESTS_HOST, defaultValue);
    }

    public static String getMAMSAppFavoriteStationsMax(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_FAV_STATION_MAX, defaultValue);
    }

    public static String getMAMSQuantcastKey() {
        return getMAMSCachedValue(MAMS_APP_QUANTCAST_KEY);
    }

    public static String getMAMSQuantcastLabels() {
        return getMAMSCachedValue(MAMS_APP_QUANTCAST_LABELS);
    }

    public static String getMAMSAppNielsenKey() {
        return getMAMSCachedValue(MAMS_APP_NIELSEN_KEY);
    }

    public static String getMAMSReplacementAppURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_REPLACEMENT_APP_URL, defaultValue);
    }

    public static String getMAMSReplacementAppScheme(String defaultValue) {
        // Normalizes the configured scheme into a link: a bare name gets "://" appended, then any
        // value ending in "://" has every "://" removed and is placed into the fixed link format.
        String value = getMAMSCachedValue(MAMS_APP_REPLACEMENT_APP_SCHEME, defaultValue);
        if (!TextUtils.isEmpty(value)) {
            if (!value.contains(".") && !value.contains("://")) {
                value += "://" ;
            }
            if (value.endsWith("://")) {
                return String.format("tuner-link://links.example/%s/", value.replaceAll("://", "")) ;
            }
        }
        // Empty or null values, and values that do not end in "://" after the check above, are
        // returned as they are.
        return value;
    }

    public static String getMAMSAnnouncements(String defaultValue) {
        return getMAMSCachedValue(MAMS_APP_ANNOUNCEMENTS, defaultValue);
    }

    public static String getMAMSAppPodcastsEnabled() {
        // The default is the text "false", so callers get a string to compare rather than null
        // when the field is absent.
        return getMAMSCachedValue(MAMS_PODCASTS_ENABLED, String.valueOf(false));
    }

    public static String getMAMSAppPodcastsEpisodeDownloadsAllowed() {
        return getMAMSCachedValue(MAMS_EPISODE_DOWNLOADS_ALLOWED, String.valueOf(false));
    }

    public static String getMAMSAppSearchEnabled(String defaultValue) {
        return getMAMSCachedValue(MAMS_SEARCH_ENABLED, defaultValue);
    }

    public static String getMAMSAppSponsoredPagesEnabled(String defaultValue) {
        return getMAMSCachedValue(MAMS_SPONSORED_PAGES_ENABLED, defaultValue);
    }

    public static String getMAMSAppStationDetectEnabled(String defaultValue) {
        return getMAMSCachedValue(MAMS_STATION_DETECT_ENABLED, defaultValue);
    }

    public static String getMAMSSplashPageDisplayTime(String defaultValue) {
        return getMAMSCachedValue(MAMS_SPLASH_PAGE_DISPLAY_TIME, defaultValue);
    }

    public static String getMAMSSTalkBackURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_TALK_BACK_URL, defaultValue);
    }

    public static String getMAMSWebLaunchURL(String defaultValue) {
        return getMAMSCachedValue(MAMS_WEB_LAUNCH_URL, defaultValue);
    }

    public static String getMAMSWebContainerURL() {
        return getMAMSCachedValue(MAMS_WEB_CONTAINER_URL);
    }

    public static String getMAMSWebExternalBehaviorURL() {
        return getMAMSCachedValue(MAMS_WEB_EXTERNAL_BEHAVIOR_URL);
    }

    public static String getMAMSAppFacebookURL(String defaultValue) {
        // FACEBOOK_URL and its neighbours are used here as JSON field names in the configuration,
        // not as preference keys.
        return getMAMSCachedValue(FACEBOOK_URL, defaultValue);
    }

    public static String getMAMSAppTwitterURL(String defaultValue) {
        return getMAMSCachedValue(TWITTER_URL, defaultValue);
    }

    public static String getMAMSAppContactSMS(String defaultValue) {
        return getMAMSCachedValue(CONTACT_SMS, defaultValue);
    }

    public static String getMAMSAppContactEmail(String defaultValue) {
        return getMAMSCachedValue(CONTACT_EMAIL, defaultValue);
    }

    public static String getMAMSAppSupportEmail(String defaultValue) {
        return getMAMSCachedValue(SUPPORT_EMAIL, defaultValue);
    }

    public static String getMAMSSplashPageURL(String defaultValue) {
        return getMAMSCachedValue(SPLASH_PAGE_URL, defaultValue);
    }

    public static String getMAMSAppWebsiteURL(String defaultValue) {
        return getMAMSCachedValue(WEBSITE_URL, defaultValue);
    }

    public static String getMAMSDefaultAudioAlarmURL(String defaultValue) {
        return getMAMSCachedValue(DEFAULT_AUDIO_ALARM_URL, defaultValue);
    }

    public static String getPodcasts() {
        try {
            // The logging call sits in its own try block so that anything it throws cannot stop
            // the preference read that follows.
            General.Log.v();
        } catch (Exception e) {
        }

        // Returns null when the entry was never written or was removed by a null write.
        return getSharedPreference(PODCASTS, null);
    }

    public static void setPodcasts(String podcasts) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Writing null removes the entry; either way a local broadcast reports the key and new
        // value.
        setSharedPreference(PODCASTS, podcasts);
    }

    public static String getAvailableStations() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(AVAILABLE_STATIONS, null);
    }

    public static void setAvailableStations(String stations) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(AVAILABLE_STATIONS, stations);
    }

    public static String getFavoriteStations() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(FAVORITE_STATIONS, null);
    }

    public static void setFavoriteStations(String stations) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(FAVORITE_STATIONS, stations);
    }

    public static String getFavoriteStationsFeedFamily() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(FAVORITE_STATIONS_FEED_FAMILY, null);
    }

    public static void setFavoriteStationsFeedFamily(String stations) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(FAVORITE_STATIONS_FEED_FAMILY, stations);
    }

    public static String getRecentStations() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(RECENT_STATIONS, null);
    }

    public static void setRecentStations(String stations) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(RECENT_STATIONS, stations);
    }

    public static String getFeedStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PRIMARY_FEED_STATION_CODE, null);
    }

    public static void setFeedStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PRIMARY_FEED_STATION_CODE, stationCode);
    }

    public static String getFeedMenuStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PRIMARY_FEED_MENU_STATION_CODE, null);
    }

    public static void setFeedMenuStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PRIMARY_FEED_MENU_STATION_CODE, stationCode);
    }

    public static String getCurrentStreamingStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(CURRENT_STREAMING_STATION_CODE, null);
    }

    public static void setCurrentStreamingStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(CURRENT_STREAMING_STATION_CODE, stationCode);
    }

    public static String getPrimaryStreamingStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PRIMARY_STREAMING_STATION_CODE, null);
    }

    public static void setPrimaryStreamingStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PRIMARY_STREAMING_STATION_CODE, stationCode);
    }

    public static String getSecondaryStreamingStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(SECONDARY_STREAMING_STATION_CODE, null);
    }

    public static void setSecondaryStreamingStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(SECONDARY_STREAMING_STATION_CODE, stationCode);
    }

    public static String getLastStreamingStationCode(String feedStationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // The feed code is appended to the prefix key, so a null feed code reads the entry stored
        // under the prefix followed by "null".
        return getSharedPreference(String.format("%s%s", LAST_STREAMING_STATION_CODE_, feedStationCode), null);
    }

    public static void setLastStreamingStationCode(String feedStationCode, String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Stores the station code per feed; setting null deletes only that feed's entry.
        setSharedPreference(String.format("%s%s", LAST_STREAMING_STATION_CODE_, feedStationCode), stationCode);
    }

    public static String getAdHocStreamingStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(AD_HOC_STREAMING_STATION_CODE, null);
    }

    public static void setAdHocStreamingStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(AD_HOC_STREAMING_STATION_CODE, stationCode);
    }

    public static String getRadioStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(RADIO_STATION_CODE, null);
    }

    public static void setRadioStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(RADIO_STATION_CODE, stationCode);
    }

    public static String getArtistStationCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(STATION_CODE, null);
    }

    public static void setArtistStationCode(String stationCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(STATION_CODE, stationCode);
    }

    public static String getClipStream() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(CLIP_STREAM, null);
    }

    public static void setClipStream(String clipStream) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(CLIP_STREAM, clipStream);
    }

    public static String getMaterializedClips() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(MATERIALIZED_CLIPS, null);
    }

    public static void setMaterializedClips(String materializedClips) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(MATERIALIZED_CLIPS, materializedClips);
    }

    public static String getMaterializedClipsList() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(MATERIALIZED_CLIPS_LIST, null);
    }

    public static void setMaterializedClipsList(String materializedClipsList) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(MATERIALIZED_CLIPS_LIST, materializedClipsList);
    }

    public static String getPodcastState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PODCAST_STATE, null);
    }

    public static void setPodcastState(String podcastState) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PODCAST_STATE, podcastState);
    }

    public static String getPodcastShowState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PODCAST_SHOW_STATE, null);
    }

    public static void setPodcastShowState(String podcastShowState) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PODCAST_SHOW_STATE, podcastShowState);
    }

    public static String getAnnouncementsLastTextId() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(ANNOUNCEMENTS_LAST_TEXT_ID, null);
    }

    public static void setAnnouncementsLastTextId(String id) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(ANNOUNCEMENTS_LAST_TEXT_ID, id);
    }

    public static String getAnnouncementsLastImageId() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(ANNOUNCEMENTS_LAST_IMAGE_ID, null);
    }

    public static void setAnnouncementsLastImageId(String id) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(ANNOUNCEMENTS_LAST_IMAGE_ID, id);
    }

    public static void setDynamicClips(String clips) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Writes only; no getter for this key exists in this class.
        setSharedPreference(DYNAMIC_CLIPS, clips);
    }

    public static String getFeedImpressions() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(FEED_IMPRESSIONS, null);
    }

    public static void setFeedImpressions(String feedImpressions) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(FEED_IMPRESSIONS, feedImpressions);
    }

    public static String getPodcastShowImpressions() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PODCAST_SHOW_IMPRESSIONS, null);
    }

    public static void setPodcastShowImpressions(String podcastShowImpressions) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PODCAST_SHOW_IMPRESSIONS, podcastShowImpressions);
    }

    public static String getPodcastEpisodeImpressions() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return getSharedPreference(PODCAST_EPISODE_IMPRESSIONS, null);
    }

    public static void setPodcastEpisodeImpressions(String podcastShowImpressions) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(PODCAST_EPISODE_IMPRESSIONS, podcastShowImpressions);
    }

    public static String getRequestTime() {
        // Consume-once: a pending timestamp from setRequestTime is returned, otherwise one is made
        // now; in both cases the field is cleared so the next call formats a new time.
        String requestTime = mRequestTime == null ? setRequestTime() : mRequestTime;
        mRequestTime = null;
        return requestTime;
    }

    public static String setRequestTime() {
        // The zone is set on every call because the formatter is a shared static object.
        mRFC822DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return mRequestTime = mRFC822DateFormatter.format(new Date());
    }

    public static String getStartTimeSeconds() {
        // Consume-once read: the start stamp is returned and cleared, so a second call returns
        // null until setStartTimeSeconds runs again.
        String startTimeSeconds = mStartTimeSeconds;
        mStartTimeSeconds = null;
        return startTimeSeconds;
    }

    public static String setStartTimeSeconds() {
        // Starting a new session also resets focus tracking, so focus totals never span two start
        // stamps.
        mFocusStartTimeSeconds = null;
        mFocusTotalTimeSeconds = null;
        // Seconds since the epoch as text, for example "1000".
        return mStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getOpenDurationSeconds(String startTimeSeconds) {
        // Returns "0" for a null start; otherwise now minus start, e.g. start "1000" read at
        // second 1060 gives "60". A non-numeric start makes Long.parseLong throw
        // NumberFormatException.
        Long durationSeconds = (long)0;
        if (startTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
        return String.valueOf(durationSeconds);
    }

    public static String getFocusStartTimeSeconds() {
        // Plain read without clearing, unlike getStartTimeSeconds.
        return mFocusStartTimeSeconds;
    }

    public static String setFocusStartTimeSeconds() {
        return mFocusStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getFocusDurationSeconds() {
        // Measures only the current focus span and leaves the start stamp in place.
        Long durationSeconds = (long)0;
        if (mFocusStartTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(mFocusStartTimeSeconds);
        return String.valueOf(durationSeconds);
    }

    public static String getFocusTotalTimeSeconds() {
        // Folds the open focus span into the running total and closes the span, so calling it
        // twice adds each second once.
        Long doubleValue = 0L;
        if (mFocusStartTimeSeconds != null) {
            // Example: focus started at 100 and no total yet; a call at 130 gives a span of 30 and
            // total "30". After a new start at 200, a call at 210 adds 10 for total "40".
            doubleValue = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(mFocusStartTimeSeconds);
            if (mFocusTotalTimeSeconds != null)
                mFocusTotalTimeSeconds = String.valueOf(Long.parseLong(mFocusTotalTimeSeconds) + doubleValue);
            else
                mFocusTotalTimeSeconds = String.valueOf(doubleValue);
            // Clearing the start ends the span; a later call without setFocusStartTimeSeconds
            // returns the total unchanged, and null if no span was ever recorded since
            // setStartTimeSeconds.
            mFocusStartTimeSeconds = null;
        }
        return mFocusTotalTimeSeconds;
    }

    public static String getStationGuideStartTimeSeconds() {
        // Consume-once, like getStartTimeSeconds; a caller normally passes the value it gets here
        // to getStationGuideDurationSeconds.
        String stationGuideStartTimeSeconds = mStationGuideStartTimeSeconds;
        mStationGuideStartTimeSeconds = null;
        return stationGuideStartTimeSeconds;
    }

    public static String setStationGuideStartTimeSeconds() {
        return mStationGuideStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    /**
     * Same arithmetic as getOpenDurationSeconds: "0" for null, else whole seconds elapsed since
     * the given stamp.
     */
    public static String getStationGuideDurationSeconds(String startTimeSeconds) {
        Long durationSeconds = (long)0;
        if (startTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
        return String.valueOf(durationSeconds);
    }

    public static String getPodcastGuideStartTimeSeconds() {
        // Consume-once read paired with getPodcastGuideDurationSeconds.
        String podcastGuideStartTimeSeconds = mPodcastGuideStartTimeSeconds;
        mPodcastGuideStartTimeSeconds = null;
        return podcastGuideStartTimeSeconds;
    }

    public static String setPodcastGuideStartTimeSeconds() {
        return mPodcastGuideStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getPodcastGuideDurationSeconds(String startTimeSeconds) {
        Long durationSeconds = (long)0;
        if (startTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
        return String.valueOf(durationSeconds);
    }

    public static String getStationFeedStartTimeSeconds() {
        // Consume-once read paired with getStationFeedDurationSeconds.
        String stationFeedStartTimeSeconds = mStationFeedStartTimeSeconds;
        mStationFeedStartTimeSeconds = null;
        return stationFeedStartTimeSeconds;
    }

    public static String setStationFeedStartTimeSeconds() {
        return mStationFeedStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getStationFeedDurationSeconds(String startTimeSeconds) {
        Long durationSeconds = (long)0;
        if (startTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
        return String.valueOf(durationSeconds);
    }

    public static String getArtistListStartTimeSeconds() {
        // Unlike the guide and feed stamps, this start time is not cleared on read, so repeated
        // duration queries measure from the same start.
        return mArtistListStartTimeSeconds;
    }

    public static String setArtistListStartTimeSeconds() {
        return mArtistListStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getArtistListDurationSeconds() {
        Long durationSeconds = (long)0;
        // The field is checked for null before parsing, so an unset timer yields "0" rather than
        // an exception.
        if (mArtistListStartTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getArtistListStartTimeSeconds());
        return String.valueOf(durationSeconds);
    }

    public static String getStreamStartRequestTimeSeconds() {
        // Left in place after reads; only setStreamStartRequestTimeSeconds replaces it.
        return mStreamStartRequestTimeSeconds;
    }

    public static String setStreamStartRequestTimeSeconds() {
        return mStreamStartRequestTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getStreamStartRequestDurationSeconds() {
        Long durationSeconds = (long)0;
        if (mStreamStartRequestTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getStreamStartRequestTimeSeconds());
        return String.valueOf(durationSeconds);
    }

    public static String getStreamStartTimeSeconds() {
        return mStreamStartTimeSeconds;
    }

    public static String setStreamStartTimeSeconds() {
        return mStreamStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getStreamDurationSeconds() {
        Long durationSeconds = (long)0;
        // Duration since the stream start stamp, or "0" when none has been set.
        if (mStreamStartTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getStreamStartTimeSeconds());
        return String.valueOf(durationSeconds);
    }

    public static String getRadioStartTimeSeconds() {
        return mRadioStartTimeSeconds;
    }

    public static String setRadioStartTimeSeconds() {
        return mRadioStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getRadioDurationSeconds() {
        Long durationSeconds = (long)0;
        if (mRadioStartTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getRadioStartTimeSeconds());
        return String.valueOf(durationSeconds);
    }

    public static String getPodcastStartTimeSeconds() {
        // No duration helper pairs with this stamp here; callers read the raw start value.
        return mPodcastStartTimeSeconds;
    }

    public static String setPodcastStartTimeSeconds() {
        return mPodcastStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getPreRollStartTimeSeconds() {
        return mPreRollStartTimeSeconds;
    }

    public static String setPreRollStartTimeSeconds() {
        return mPreRollStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getPreRollDurationSeconds() {
        Long durationSeconds = (long)0;
        // Same pattern for pre-roll: "0" until setPreRollStartTimeSeconds has run, then seconds
        // elapsed from that stamp.
        if (mPreRollStartTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getPreRollStartTimeSeconds());
        return String.valueOf(durationSeconds);
    }

    public static String getInterstitialStartTimeSeconds() {
        return mInterstitialStartTimeSeconds;
    }

    public static String setInterstitialStartTimeSeconds() {
        return mInterstitialStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public static String getInterstitialDurationSeconds() {
        Long durationSeconds = (long)0;
        // Interstitial timing follows the same rule; the stamp persists across reads.
        if (mInterstitialStartTimeSeconds != null)
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getInterstitialStartTimeSeconds());
        return String.valueOf(durationSeconds);
    }

    public static boolean getAuthorized() {
        return mAuthorized;
    }

    public static void setAuthorized(boolean authorized) {
        mAuthorized = authorized;
    }

    public static boolean getConfigured() {
        return mConfigured;
    }

    public static void setConfigured(boolean configured) {
        mConfigured = configured;
    }

    public static boolean getClippingRequested() {
        return mClippingRequested;
    }

    public static void setClippingRequested(boolean clippingRequested) {
        mClippingRequested = clippingRequested;
    }

    public static String getRadioStationServerCode() {
        // The literal key is still prefixed with the package name by getSharedPreference.
        return getSharedPreference("radioStationServerCode", null);
    }

    public static void setRadioStationServerCode(String stationServerCode) {
        setSharedPreference("radioStationServerCode", stationServerCode);
    }

    public static String getSharedPreference(String key, String defaultValue) {
        // Two-argument form always applies the package prefix.
        return getSharedPreference(key, defaultValue, true);
    }

    public static String getSharedPreference(String initialKey, String defaultValue, boolean appendPackage) {
        // With appendPackage true, key k in package p becomes "p.k"; false uses the key as given,
        // for keys that already carry the prefix.
        String key = appendPackage ? String.format("%s.%s", getContext().getPackageName(), initialKey) : initialKey;
        // Mode 0 opens the file privately to the app; every accessor in this class uses the same
        // file name, so all entries share one store.
        SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, 0);
        String value = settings.getString(key, defaultValue);
        return value;
    }

    public static void setSharedPreference(String initialKey, String value) {
        // Setters always prefix; there is no unprefixed write path.
        String key = String.format("%s.%s", getContext().getPackageName(), initialKey);
        SharedPreferences.Editor sharedPreferencesEditor = getContext().getSharedPreferences(PREFS_NAME, 0).edit();
        // A null value deletes the entry instead of storing null, so later reads return the
        // caller's default.
        if (value == null)
            sharedPreferencesEditor.remove(key);
        else
            sharedPreferencesEditor.putString(key, value);
        // commit writes synchronously on the calling thread before the broadcast below goes out,
        // so listeners that read the preference see the new value.
        sharedPreferencesEditor.commit();
        // The broadcast carries the unprefixed key, so listeners compare against constants such as
        // MAMS_APPLICATION rather than the stored key.
        applicationConfigurationChanged(initialKey, value) ;
    }

    public static void clearAllSharedPreferences() {
        // Removes every entry in the file, prefixed or not, and sends no change broadcast.
        SharedPreferences.Editor sharedPreferencesEditor = getContext().getSharedPreferences(PREFS_NAME, 0).edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    private static void applicationConfigurationChanged(String key, String value) {
        // The action is the preference file name; receivers registered on the local broadcast
        // manager for that action get "key" and "value" extras, with value null for a removal.
        Intent intent = new Intent(PREFS_NAME);
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        // Uses the local broadcast manager, so the intent stays inside this process.
        LocalBroadcastManager.getInstance(LocalModel.getContext()).sendBroadcast(intent);
    }

    public static void dumpSharedPreferences() {
        {
            try {
                General.Log.v(String.format("[DUMP PREFERENCES: %s", getContext().getPackageName()));
            } catch (Exception e) {
            }

            SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREFS_NAME, 0);
            // Keys from getAll are the full stored keys, already carrying the package prefix.
            for (String key : sharedPreferences.getAll().keySet()) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                // Passing false avoids prefixing the package a second time, which would look up a
                // key that does not exist.
                getSharedPreference(key, null, false);
            }

            try {
                General.Log.v();
            } catch (Exception e) {
            }

            try {
                General.Log.v("DUMP PREFERENCES]");
            } catch (Exception e) {
            }
        }
    }

    public static File getSharedImageCacheDirectory(Context context) {
        // On API 18 and later the app's external files directory with the given subfolder is used;
        // older versions fall back to a fixed path under external storage or the internal cache.
        // The newer branch uses getContext() rather than the passed context.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("image") : getCacheDirectory(context, "data/com.miravo.clip/cache/image");
    }

    public static File getPrivateImageCacheDirectory(Context context) {
        // Private variants put "private/" in front of the subfolder on newer versions and the
        // package name into the fallback path, so each app gets its own directory.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/image") : getCacheDirectory(context, String.format("data/%s/cache/image", getContext().getPackageName()));
    }

    public static File getSharedPhotoCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("photo") : getCacheDirectory(context, "data/com.miravo.clip/cache/photo");
    }

    public static File getPrivatePhotoCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/photo") : getCacheDirectory(context, String.format("data/%s/cache/photo", getContext().getPackageName()));
    }

    public static File getSharedVideoCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("video") : getCacheDirectory(context, "data/com.miravo.clip/cache/video");
    }

    public static File getPrivateVideoCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/video") : getCacheDirectory(context, String.format("data/%s/cache/video", getContext().getPackageName()));
    }

    public static File getSharedAudioCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("audio") : getCacheDirectory(context, "data/com.miravo.clip/cache/audio");
    }

    public static File getPrivateAudioCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/audio") : getCacheDirectory(context, String.format("data/%s/cache/audio", getContext().getPackageName()));
    }

    public static File getSharedWebCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("web") : getCacheDirectory(context, "data/com.miravo.clip/cache/web");
    }

    public static File getPrivateWebCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/web") : getCacheDirectory(context, String.format("data/%s/cache/web", getContext().getPackageName()));
    }

    public static File getCacheDirectory(Context context, String cacheDirectory) {
        File cacheDir;

        // When external storage is mounted the path is resolved relative to its root, e.g.
        // "data/x/cache/image" under the storage directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();

            cacheDir = new File(sdDir, cacheDirectory);
        } else {
            // Otherwise the app's internal cache directory is used, and the requested subpath is
            // dropped, so every cache kind shares that one directory.
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            // Creates any missing parent directories; the call's boolean result is not checked
            // here.
            cacheDir.mkdirs();
        }
        try {
            General.Log.v(cacheDir.getAbsolutePath());
        } catch (Exception e) {
        }

        return cacheDir;
    }

    public static String getAppName() {
        if (mAppName == null) {
            // Read once from resources and reused for the rest of the process.
            mAppName = getContext().getResources().getString(R.string.app_name);
        }
        return mAppName;
    }

    public static String getAppVersion() {
        if (mAppVersion == null) {
            mAppVersion = getContext().getResources().getString(R.string.app_version);
        }
        return mAppVersion;
    }

    public static String getRadioVersion() {
        if (mRadioVersion == null) {
            mRadioVersion = getContext().getResources().getString(R.string.clip_radio_version);
        }
        return mRadioVersion;
    }

    public static String getAppKey() {
        // Not cached, unlike the app name and versions; each call reads the resource.
        return getContext().getResources().getString(R.string.mobileAppKey);
    }

    // True for the stand-alone app keys, web launch apps and apps with an initial station
    public static boolean getIsPortalApp() {
        // The key comes straight from resources while the station code comes from the
        // configuration, so this result can change after a new configuration is saved.
        String appKey = getContext().getResources().getString(R.string.mobileAppKey);
        String stationCode = getInitialStationCode();
        return appKey.equals(STAND_ALONE_CLIP_APP_KEY) ||
                appKey.equals(STAND_ALONE_BBC_APP_KEY) ||
                appKey.equals(STAND_ALONE_RADIO_CONNECT_KEY) ||
                appKey.equals(STAND_ALONE_RADIO_CONNECT_CANADA_KEY) ||
                appKey.equals(STAND_ALONE_SONIDITO_KEY) ||
                appKey.equals(STAND_ALONE_CRC_KEY) ||
                appKey.equals(STAND_ALONE_FAITH_TALK_ATLANTA_KEY) ||
                getMAMSIsWebLaunchApp() ||
                (stationCode != null && stationCode.length() > 0);
    }

    public static boolean quantcastEnabled() {
        // Enabled exactly when the qc_api_key field is present and non-empty in the configuration.
        String quantactAppKey = getMAMSQuantcastKey();
        return quantactAppKey != null && quantactAppKey.length() > 0;
    }

    public static boolean nielsenRatingsEnabled() {
        // Enabled when android_nielsen_key is non-empty; the SDK itself may still be null if
        // initialization has not run or failed.
        String nielsenAppKey = getMAMSAppNielsenKey();
        return nielsenAppKey != null && nielsenAppKey.length() > 0;
    }

    public static AppSdk getNielsenAppSdk() {
        return mNielsenAppSdk;
    }

    public static void initializeNielsenAppSdk() {
        final String nielsenAppKey = getMAMSAppNielsenKey();
        // Does nothing when the key is empty, leaving any existing SDK instance as it was.
        if (nielsenAppKey != null && nielsenAppKey.length() > 0) {
            new AsyncTask<Void, Void, AppSdk>() {
                @Override
                protected AppSdk doInBackground(Void... params) {
                    // SDK construction runs in doInBackground, off the main thread.
                    try {
                        JSONObject configuration = new JSONObject();
                        configuration.put("appName", getAppName());
                        configuration.put("appVersion", getAppVersion());
                        // sfcode is "drm" when the key starts with "P" and "cert" otherwise; for
                        // example "P123" gives "drm" and "T9" gives "cert".
                        configuration.put("sfcode", nielsenAppKey.startsWith("P") ? "drm" : "cert");
                        configuration.put("appId", nielsenAppKey);
                        // The field is assigned here on the worker thread, so another thread may
                        // see the new instance before onPostExecute validates it.
                        mNielsenAppSdk = new AppSdk(getContext(), configuration, null) ;
                    } catch (JSONException e) {
                    }
                    // If building the JSON throws, the field keeps its previous value and that is
                    // returned.
                    return mNielsenAppSdk;
                }

                @Override
                protected void onPostExecute(AppSdk appSdk) {
                    // Back on the main thread, a null or invalid instance is discarded so later
                    // callers see null rather than an unusable SDK.
                    if (appSdk == null || !appSdk.isValid()) {
                        try {
                            General.Log.v("Failed creating Nielsen App SDK instance");
                        } catch (Exception e) {
                        }
                        mNielsenAppSdk = null;
                    }
                }
            }.execute(null, null, null);
        }
    }

    public static String getNielsenAppSdkUserOptOutURL() {
        // When ratings are disabled the field is returned as it is, without asking the SDK or
        // preferences.
        if (nielsenRatingsEnabled()) {
            if (mNielsenAppSdk != null) {
                // A live SDK instance is asked first, and any non-null URL it gives is persisted
                // so it survives a restart.
                mNielsenAppSdkUserOptOutURL = mNielsenAppSdk.userOptOutURLString() ;
                if (mNielsenAppSdkUserOptOutURL != null)
                    setNielsenAppSdkUserOptOutURL(mNielsenAppSdkUserOptOutURL);
            }
            // Without an SDK URL, falls back to the value saved earlier in preferences.
            if (mNielsenAppSdkUserOptOutURL == null)
                mNielsenAppSdkUserOptOutURL = getSharedPreference(NIELSEN_OPT_OUT_URL, null);
        }
        return mNielsenAppSdkUserOptOutURL;
    }

    public static void setNielsenAppSdkUserOptOutURL(String userOptOutURL) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Persisting the URL also broadcasts the change under NIELSEN_OPT_OUT_URL.
        setSharedPreference(NIELSEN_OPT_OUT_URL, userOptOutURL);
    }

    public static boolean webContainerEnabled() {
        // Enabled when mobile_container_url is a non-empty field in the configuration.
        String webContainerURL = getMAMSWebContainerURL();
        return webContainerURL != null && webContainerURL.length() > 0;
    }

    public static boolean webExternalBehaviorEnabled() {
        String webExternalBehaviorURL = getMAMSWebExternalBehaviorURL();
        return webExternalBehaviorURL != null && webExternalBehaviorURL.length() > 0;
    }

    public static String getInitialStationCode() {
        // The initial station is the configuration's default_portal_feed_code field, read with no
        // fallback.
        return getMAMSDefaultPortalFeedCode(null);
    }

    public static boolean getIsInitialStation() {
        String stationCode = getInitialStationCode();
        return stationCode != null && stationCode.length() > 0;
    }

    public static void clearAdvertisingId() {
        // Forces the next getAdvertisingId call to start a new background lookup.
        mAppAdvertisingId = null;
    }

    public static String getAdvertisingId() {
        // The first call returns null and starts an asynchronous lookup; only calls made after
        // onPostExecute has stored the result get an id.
        String advertisingId = null;
        if (mAppAdvertisingId != null)
            advertisingId = mAppAdvertisingId;
        else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String advertisingId = "";
                    try {
                        // The identifier lookup blocks, so it runs in doInBackground rather than
                        // on the calling thread.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                        // When the user has limited ad tracking the id is left as an empty string.
                        if (!adInfo.isLimitAdTrackingEnabled())
                            advertisingId = adInfo.getId();
                    } catch (Exception e) {
                    }
                    return advertisingId;
                };

                @Override
                protected void onPostExecute(String advertisingId) {
                    super.onPostExecute(advertisingId);
                    // Stores the result on the main thread, including an empty string, which stops
                    // further lookups until clearAdvertisingId.
                    mAppAdvertisingId = advertisingId;
                };
            }.execute(null, null, null);
        }
        return advertisingId;
    }

    public static String getDeviceId_2() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mAppDeviceId == null) {
            // The assignment inside the test loads the saved id; if it is null or empty a random
            // UUID is generated, kept in the field and saved, so the same id is returned for this
            // install until preferences are cleared.
            if (TextUtils.isEmpty(mAppDeviceId = getSharedPreference(DEVICE_ID_PREFERENCE, null)))
                setDeviceId(mAppDeviceId = UUID.randomUUID().toString());
        }
        return mAppDeviceId;
    }

    private static void setDeviceId(String deviceId) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        setSharedPreference(DEVICE_ID_PREFERENCE, deviceId);
    }

    public static String getOSVersion() {
        // Reports the platform release string from Build, not the SDK level.
        return Build.VERSION.RELEASE;
    }

    public static String getHardwareBrand() {
        return Build.MANUFACTURER;
    }

    public static String getHardwareDevice() {
        return Build.DEVICE;
    }

    public static String getHardwareModel() {
        return Build.MODEL;
    }

    public static String getLocale() {
        // The result stays "" only if language or country is null.
        String locale = "";
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language != null && country != null)
            locale = String.format("%s-%s", language, country).toLowerCase();
        return locale;
    }

    public static String getCarrier() {
        // Returns the operator name reported by the telephony service for the current network.
        TelephonyManager telephonyManager = ((TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE));
        String carrierName = telephonyManager.getNetworkOperatorName();
        return carrierName;
    }

    public static IImageDownloader getSharedImageManager() {
        return getImageManager(false);
    }

    public static IImageDownloader getPrivateImageManager() {
        return getImageManager(true);
    }

    private static IImageDownloader getImageManager(boolean usePrivateCache) {
        // The downloader is created on first use and then reused by both public getters.
        if (mImageManager == null)
            mImageManager = new ImageDownloader();
        // The cache mode is set on each call, so the instance uses whichever mode the most recent
        // getter requested.
        mImageManager.usePrivateCache(usePrivateCache);
        return mImageManager;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Connected when the active network is in CONNECTED state, or when the mobile network is,
        // even if it is not the active one.
        return (activeInfo != null && NetworkInfo.State.CONNECTED == activeInfo.getState()) || (mobInfo != null && NetworkInfo.State.CONNECTED == mobInfo.getState());
    }

    public static boolean isAirplaneModeOn() {
        boolean isEnabled;
        // API 17 and later read the airplane-mode flag from global settings; earlier versions read
        // it from system settings. A missing setting counts as 0, meaning off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
             isEnabled = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        else
            isEnabled = Settings.System.getInt(getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        return isEnabled;
    }

    public static boolean isNetworkAvailable() {
        // Simply delegates to isNetworkConnected; both names give the same answer.
        return isNetworkConnected();
    }

    public static String loadCannedResponse(String path) throws IOException {
        InputStream stream = getContext().getAssets().open(path);
        // The buffer is sized by available() and filled with a single read call.
        byte[] buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();
        // Bytes are decoded with the platform default charset.
        String json = new String(buffer);
        if (json != null) {
            // The regex matches one literal backslash, so every backslash is removed; for example
            // a\/b becomes a/b.
            json = json.replaceAll("\\\\", "");
        }
        return json;
    }
}
