/*
 * Base activity for the app's screens. It runs the start-up sequence: fetch the MAMS application
 * settings, then either sign in to get configuration (portal apps) or request the favourite
 * stations feed, and finally call the subclass hook onInitializeState. It reads last-known or
 * fresh device location and keeps coordinates as strings in shared preferences through LocalModel,
 * broadcasting them inside the process. It registers for GCM push after a Play Services check, and
 * builds JSON analytics events that EventModelAdapter posts to paths under the events host. Static
 * flags carry start-up and pairing state across instances, so subclasses share one sequence per
 * process.
 */
package com.miravo.clip.library.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.receiver.AutoStartNotifyReceiver;
import com.miravo.clip.library.utility.ArtistListStopReason;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IFavoritesModelGetFindableCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.IPlayServicesModelCallback;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.FavoritesModelGetAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.adapter.LocationModelAdapter;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.adapter.PlayServiceModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.adapter.SharingEventModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.PodcastDownloader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.newrelic.agent.android.NewRelic;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must call onCreate(Bundle, boolean) and implement the two abstract hooks. The
 * activity passes itself as the callback to every model adapter it creates, so adapter results
 * arrive in the on...Result, on...Exception, onConfig and onRegistered methods below.
 */
abstract public class LibraryActivity extends DialogActivity implements
	AudioManager.OnAudioFocusChangeListener,
	IMAMSModelCallback,
	IFavoritesModelGetFindableCallback,
	IFeedModelCallback,
	ILocationModelResolveLocationCallback,
	IPlayServicesModelCallback,
	ISessionModelCallback
{
	/**
	 * Values sent as the "source" field of the station feed start event; eventStationFeedStart
	 * maps each StationFeedStartSource constant to one of these and falls back to IDENTIFY
	 * STATION.
	 */
	public static final String STATION_FEED_START_SOURCE_FEED = "FEED";
	public static final String STATION_FEED_START_SOURCE_IDENTIFY_STATION = "IDENTIFY STATION";
	public static final String STATION_FEED_START_SOURCE_ARTIST_BAR = "ARTIST BAR";
	public static final String STATION_FEED_START_SOURCE_MORE_STATIONS = "MORE STATIONS";
	public static final String STATION_FEED_START_SOURCE_FAVORITE = "FAVORITE";
	public static final String STATION_FEED_START_SOURCE_URL = "URL";
	public static final String STATION_FEED_START_SOURCE_URL_LOOK = "LOOK";
	public static final String STATION_FEED_START_SOURCE_URL_LISTEN_NOW_PLAYING = "LISTEN_NOW_PLAYING";
	public static final String STATION_FEED_START_SOURCE_URL_LISTEN_LOCAL = "LISTEN_LOCAL";
	public static final String STATION_FEED_START_SOURCE_URL_LISTEN_TOP_STATIONS = "LISTEN_TOP_STATIONS";
	public static final String STATION_FEED_START_SOURCE_URL_SIMILAR_ARTISTS = "SIMILAR_ARTISTS";

	/**
	 * Values for the "reason" field of the artist list stop event.
	 */
	public static final String ARTIST_LIST_STOP_REASON_EXIT = "EXIT";
	public static final String ARTIST_LIST_STOP_REASON_OPEN_FEED = "OPEN FEED";

	/**
	 * Start reasons shared by the stream, radio and song start events.
	 */
	public static final String START_REASON_USER = "USER START";
	public static final String START_REASON_ALARM = "ALARM";

	/**
	 * Stop reasons shared by the stream, radio, song and podcast stop events; STOP_REASON_EXIT
	 * holds the same text as ARTIST_LIST_STOP_REASON_EXIT.
	 */
	public static final String STOP_REASON_USER = "USER STOP";
	public static final String STOP_REASON_EXIT = "EXIT";
	public static final String STOP_REASON_PREEMPT = "PRE-EMPTED";
	public static final String STOP_REASON_ENDED = "ENDED";
	public static final String STOP_REASON_FAILURE = "FAILURE";

	/**
	 * Shared-preference keys for the GCM registration ID and the app versionCode it was obtained
	 * under; getRegistrationId accepts the stored ID only while the two versions match.
	 */
	public static final String PLAY_SERVICES_APP_VERSION = "PLAY_SERVICES_APP_VERSION";
	public static final String PLAY_SERVICES_REGISTRATION_ID = "PLAY_SERVICES_REGISTRATION_ID";

	/**
	 * Request code handed to GooglePlayServicesUtil.getErrorDialog, so the outcome of the user's
	 * resolution comes back to onActivityResult with 9000.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Runtime permission request codes; onRequestPermissionsResult handles only
	 * MY_PERMISSIONS_ACCESS_LOCATION and passes the rest to the superclass.
	 */
	public static final int MY_PERMISSIONS_ACCESS_LOCATION = 0;
	public static final int MY_PERMISSIONS_ACCESS_CLIP_LOCATION = 1;
	public static final int MY_PERMISSIONS_RECORD_AUDIO = 2;
	public static final int MY_PERMISSIONS_ACCESS_CAMERA = 3;

	/**
	 * These flags are static, so every instance of every subclass shares them and a recreated
	 * activity does not repeat the start-up sequence. mGetConfig chooses between a server sign-in
	 * and a local onConfig(null) the first time initializeState runs.
	 */
	private static boolean mGetConfig = false;
	/**
	 * Whether onInitializeState should run once configuration or the feed arrives; set from the
	 * intent extra, from LocalModel.setMAMSApplication's result, or by initializeState's argument.
	 */
	private static boolean mInitializeState = false;
	/**
	 * True once initializeState has started the configuration step; resetState clears it to force
	 * another pass.
	 */
	private static boolean mInitialized = false;
	/**
	 * Set by eventAppStartFocus and cleared by eventAppStopFocus, so each focus event is followed
	 * by at most one unfocus event.
	 */
	private static boolean mAppHasFocus = false;
	/**
	 * The same pairing between eventStreamStart and eventStreamStop.
	 */
	private static boolean mStreamStarted = false;

	/**
	 * Created in onCreate and null if PowerManager failed; in that case every wake lock call below
	 * throws and the exception is caught. Android wake locks are reference counted by default, so
	 * each acquire needs its own release.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * The most recent dialog built by onGeneralEditTextDialog, kept so that a new call can dismiss
	 * one that is still showing.
	 */
	private AlertDialog mGeneralEditTextDialog;

	private static TextView mLocationCoordinates = null;
	/**
	 * Raw position counted by getSelectedLocationPosition before an out-of-range value is turned
	 * into 0; updateLocationCoordinates resets it.
	 */
	private static int lastLocationListPosition = -1;

	/**
	 * Hook run when the start-up sequence (configuration, application settings or feed) completes
	 * or fails, if mInitializeState is set.
	 */
	abstract protected void onInitializeState();
	/**
	 * Hook run inside flushFeedImpressions' lock after each flush that got past parsing, whether
	 * or not anything was posted.
	 */
	abstract protected void onFlushedFeedImpressions();

    /**
     * This is an overload, not an override of onCreate(Bundle), so subclasses call it from their
     * own onCreate. getConfig says whether the first initializeState signs in with the server or
     * goes straight to onConfig(null).
     */
    protected void onCreate(Bundle savedInstanceState, boolean getConfig) {
        super.onCreate(savedInstanceState);
		// Every log call in this class is wrapped in its own try/catch so that a failure while
		// logging never interrupts the method around it.
		try { General.Log.v(); } catch (Exception ex) { }

		// LocalModel's SDK set-up runs first, before the location request and the start-up network
		// calls.
		LocalModel.initializeNielsenAppSdk();

		// Location is requested only when LocalModel reports a portal app or the FM radio feature;
		// requestLocationUpdate itself asks for the permission when it is missing.
		if (LocalModel.getIsPortalApp() || LocalModel.getMAMSIsFMRadioSupportedFeature()) {
			requestLocationUpdate();
		}

		// NewRelic starts only when the newRelicAppKey resource is non-empty. A build without that
		// resource throws NotFoundException, which is logged and otherwise ignored.
		try {
			String newRelicAppKey = LocalModel.getContext().getResources().getString(R.string.newRelicAppKey);
			if (newRelicAppKey != null && newRelicAppKey.length() > 0) {
				NewRelic.withApplicationToken(newRelicAppKey).start(this.getApplication());
			}
		} catch (Resources.NotFoundException ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}

		try {
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM with ACQUIRE_CAUSES_WAKEUP turns the screen on, dimmed, at the moment of
			// acquiring. The tag is the runtime subclass name.
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}

		// Must be set before processMAMSApplication, because that call can reach initializeState,
		// which reads this flag.
		mGetConfig = getConfig;
		processMAMSApplication();
		// Brings the alarm receiver's enabled state in line with the stored alarm preference on
		// every creation.
		registerAutoStartReceiver();
    }

	/**
	 * Handles only the location request. On a grant, the permission dialog is dismissed and
	 * requestLocationUpdate runs again, this time passing its permission check. A denial, or a
	 * cancelled request with empty arrays, does nothing further here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		try { General.Log.v(); } catch (Exception ex) { }

		switch (requestCode) {
			case MY_PERMISSIONS_ACCESS_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onDismissDialog();
					requestLocationUpdate();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Runs configuration once per process, or once after each resetState. The first call flips
	 * mInitialized and either signs in through getConfig or calls onConfig(null) directly, and
	 * onConfig then calls onInitializeState. Later calls skip configuration and call
	 * onInitializeState only when the flag is true. Example: a first call with true while
	 * mGetConfig is false goes initializeState → onConfig(null) → onInitializeState.
	 */
	private void initializeState(boolean initializeState) {
		try { General.Log.v(); } catch (Exception ex) { }

		mInitializeState = initializeState;

		if (!mInitialized) {
			mInitialized = !mInitialized;
			if (mGetConfig) {
				getConfig();
			} else {
				onConfig(null);
			}
		} else if (mInitializeState) {
			onInitializeState();
		}
	}

	/**
	 * Puts both flags back to their pre-start values, so the next initializeState signs in with
	 * the server again.
	 */
	public void resetState() {
		try { General.Log.v(); } catch (Exception ex) { }

		mGetConfig = true;
		mInitialized = false;
	}

	/**
	 * Flipping mGetConfig back to false means only a later resetState turns sign-in back on. With
	 * no network nothing is sent, so onConfig and onInitializeState are not reached from here and
	 * LocalModel stays unconfigured.
	 */
	private void getConfig() {
		try { General.Log.v(); } catch (Exception ex) { }

		mGetConfig = !mGetConfig;

		LocalModel.setConfigured(false);
		if (LocalModel.isNetworkAvailable()) {
			SessionModelAdapter sessionModelAdapter = new SessionModelAdapter(this);
			// The session adapter calls back onConfig, onSessionExpired or onException on this
			// activity.
			sessionModelAdapter.signIn(LibraryActivity.resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobileDevicesConfigureQuery)));
		}
	}

	/**
	 * Called back after sign-in, and also called directly with null. A non-null result stores a
	 * non-empty server_url and, the first time LocalModel becomes configured, checks Play
	 * Services, which starts push registration. The display size and density are stored on every
	 * call, null included, before the subclass hook runs.
	 */
	@Override
	public void onConfig(JSONObject configParameters) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (configParameters != null) {
			String serverURL = General.getText(configParameters, "server_url", null);
			if (serverURL != null && serverURL.length() > 0) {
				LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", serverURL);
			}
			if (!LocalModel.getConfigured()) {
				LocalModel.setConfigured(true);
				checkPlayServices();
			}
		}

		Display display = getWindowManager().getDefaultDisplay();
		LocalModel.setWidth(display.getWidth());
		LocalModel.setHeight(display.getHeight());

		// Density is the scale from dp to pixels, for example 2.0 on an xhdpi screen.
		float density  = getResources().getDisplayMetrics().density;
		LocalModel.setDensity(density);

		if (mInitializeState) {
			onInitializeState();
		}
	}

	/**
	 * An expired session only re-runs the subclass hook; no new sign-in starts here.
	 */
	@Override
	public void onSessionExpired() {
		try { General.Log.v(); } catch (Exception ex) { }

		if (mInitializeState) {
			onInitializeState();
		}
	}

	/**
	 * Session errors are only logged, and the start-up sequence does not continue from this path.
	 */
	@Override
	public void onException(Exception exception) {
		try { General.Log.v(); } catch (Exception ex) { }
	}

	/**
	 * Logs a Base64 SHA-1 digest of each signing certificate of the hard-coded package, not of
	 * getPackageName(); MessageDigest's "SHA" name selects SHA-1. Any failure, such as the package
	 * not being installed, is logged as a warning.
	 */
	protected void dumpKeyHash() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.miravo.clip", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				try { General.Log.v(String.format("Key Hash %s", String.valueOf(Base64.encodeToString(md.digest(), Base64.DEFAULT)))); } catch (Exception ex) { }
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Whenever the window gains focus, location is refreshed again, but only if fine-location
	 * permission is already held, so regaining focus never prompts the user.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		try { General.Log.v(); } catch (Exception ex) { }

		if (hasFocus) {
			if (LocalModel.getIsPortalApp() || LocalModel.getMAMSIsFMRadioSupportedFeature()) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					requestLocationUpdate();
				}
			}
		}
	}

	/**
	 * Null or empty URLs are ignored. Each call creates a new WebView that is never added to a
	 * layout, so the page loads off-screen.
	 */
	protected void loadWebViewURL(String url) {
		try { General.Log.v(url); } catch (Exception ex) { }

		try {
			if (url != null && url.length() > 0) {
				webView().loadUrl(url);
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Builds a new WebView with SessionWebViewClient attached; nothing keeps a reference to it
	 * after loadWebViewURL returns.
	 */
	private WebView webView() {
		try { General.Log.v(); } catch (Exception ex) { }

		WebView webView = new WebView(this);
		webView.setWebViewClient(new SessionWebViewClient());
		return webView;
	}

    private class SessionWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			try { General.Log.v(); } catch (Exception ex) { }
        }
    }

	/**
	 * Appends the URL-encoded advertising ID after '&', so url must already carry a query string.
	 * With no advertising ID, or if encoding fails, url is returned unchanged. Example: "q?a=1"
	 * with ID "x y" becomes "q?a=1&advertiser_id=x+y".
	 */
	public static final String advertiserIdURL(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		String advertizerId = LocalModel.getAdvertisingId();
		if (!TextUtils.isEmpty(advertizerId)) {
			try {
				url = String.format("%s&advertiser_id=%s", url, URLEncoder.encode(advertizerId, "UTF-8"));
			} catch (Exception ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
			}
		}

		return url;
	}

	/**
	 * Appends auth_token only when a token is stored and it is not the literal "guest"; a null
	 * token or a guest session leaves url unchanged.
	 */
	public static final String authenticateURL(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);
		if (authenticationToken != null && !authenticationToken.equals("guest")) {
			try {
				url = String.format("%s&auth_token=%s", url, URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));
			} catch (Exception ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
			}
		}

		return url;
	}

	/**
	 * Enables or disables the AutoStartNotifyReceiver manifest component at the package level, and
	 * DONT_KILL_APP keeps the running process alive across the change. A disabled receiver gets no
	 * broadcasts at all.
	 */
	static public void configureAutoStartReceiver(boolean autoStartReceiver) {
		try { General.Log.v(); } catch (Exception ex) { }

		ComponentName autoStartNotifyReceiver = new ComponentName(LocalModel.getContext(), AutoStartNotifyReceiver.class);
		PackageManager packageManager = LocalModel.getContext().getPackageManager();
		if (autoStartReceiver) {
			packageManager.setComponentEnabledSetting(autoStartNotifyReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} else {
			packageManager.setComponentEnabledSetting(autoStartNotifyReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	protected void registerAutoStartReceiver() {
		try { General.Log.v(); } catch (Exception ex) { }

		// The alarm flag is read from a preferences file named after another activity class,
		// directly rather than through LocalModel. It defaults to off, which disables the
		// receiver.
		boolean autoStartReceiver = getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE).getBoolean("AlarmFragment.ALARM_ON_OFF_PREFERENCE", false);
		configureAutoStartReceiver(autoStartReceiver);
	}

	/**
	 * Returns the cached push registration ID, or "" when it was saved under a different
	 * versionCode, which makes registerInBackground fetch a new one. Example: stored version "41"
	 * with current version "42" gives "".
	 */
	protected String getRegistrationId() {
		try { General.Log.v(); } catch (Exception ex) { }

		String registrationId = "";

		String registrationIdVersion = LocalModel.getSharedPreference(PLAY_SERVICES_APP_VERSION, "");
		String applicationVersion = getAppVersion();
		if (registrationIdVersion.equals(applicationVersion)) {
			registrationId = LocalModel.getSharedPreference(PLAY_SERVICES_REGISTRATION_ID, "");
		}

		return registrationId;
	}

	/**
	 * Returns versionCode as a string (42 becomes "42"), or "" when the package lookup fails.
	 */
	private static String getAppVersion() {
		try { General.Log.v(); } catch (Exception ex) { }

		String result = "";
		try {
			PackageInfo packageInfo = LocalModel.getContext().getPackageManager().getPackageInfo(LocalModel.getContext().getPackageName(), 0);
			result = String.valueOf(packageInfo.versionCode);
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
		return result;
	}

	/**
	 * When Play Services is missing it returns false and shows a dialog. A recoverable error gets
	 * Google's resolution dialog, whose cancel shows a toast and finishes the activity; any other
	 * error gets a plain dialog whose OK finishes the activity. On success it starts push
	 * registration in the background.
	 */
	private boolean checkPlayServices() {
		try { General.Log.v(); } catch (Exception ex) { }

		boolean result = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			result = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Dialog googlePlayServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
				googlePlayServicesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showToast(getResources().getString(R.string.google_play_services_cancel_message), true);
						finish();
					}
				});
				googlePlayServicesDialog.show();
			} else {
				onGeneralDialog(
						false,
						null,
						getResources().getString(R.string.google_play_services_title),
						getResources().getString(R.string.google_play_services_message),
						null,
						null,
						false,
						true,
						null,
						getResources().getString(R.string.action_ok),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try { General.Log.v(); } catch (Exception ex) { }

								finish();
							}
						}
				);
			}
		} else {
			registerInBackground();
		}

		return result;
	}

	/**
	 * Runs on an AsyncTask worker thread because GoogleCloudMessaging.register blocks on the
	 * network. Nothing happens when a valid cached ID exists or the project number resource is
	 * empty. An empty ID from GCM, or any exception, leads to unregister.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String registrationId = getRegistrationId();
				if (registrationId == null || registrationId.length() == 0) {
					try {
						String playServicesProjectNumber = getBaseContext().getResources().getString(R.string.playServicesProjectNumber);
						if (playServicesProjectNumber != null && playServicesProjectNumber.length() > 0) {
							registrationId = GoogleCloudMessaging.getInstance(LibraryActivity.this).register(playServicesProjectNumber);
							if (registrationId != null && registrationId.length() > 0) {
								register(registrationId);
							} else {
								unregister();
							}
						}
					} catch (Exception ex) {
						try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
						unregister();
					}
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Sends the new ID to the push-enable endpoint. The adapter answers through onRegistered,
	 * which is where the ID is cached. This is called on the worker thread.
	 */
	private void register(String registrationId) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			PlayServiceModelAdapter deviceModelAdapter = new PlayServiceModelAdapter(this);
			deviceModelAdapter.register(LibraryActivity.resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobilePushEnableQuery)), registrationId);
		} catch (Exception ex) {
			try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Caches the ID together with the current versionCode, so getRegistrationId accepts it until
	 * the app's versionCode changes.
	 */
	@Override
	public void onRegistered(String registrationId) {
		try { General.Log.v(); } catch (Exception ex) { }

		LocalModel.setSharedPreference(PLAY_SERVICES_REGISTRATION_ID, registrationId);
		LocalModel.setSharedPreference(PLAY_SERVICES_APP_VERSION, String.valueOf(getAppVersion()));
	}

	/**
	 * Tells the server to disable push only when a version has been stored, which happens only
	 * through onRegistered.
	 */
	private void unregister() {
		try { General.Log.v(); } catch (Exception ex) { }

		String applicationVersion = LocalModel.getSharedPreference(PLAY_SERVICES_APP_VERSION, null);
		if (applicationVersion != null) {
			try {
				PlayServiceModelAdapter deviceModelAdapter = new PlayServiceModelAdapter(this);
				deviceModelAdapter.unregister(LibraryActivity.resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobilePushDisableQuery)));
			} catch (Exception ex) {
				try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
			}
		}
	}

	/**
	 * Joins base and path with one '/'. A null base gives null, and a null or empty host returns
	 * the base unchanged. Example: base "B" and host "devices/push" give "B/devices/push".
	 */
	static private String resolveServerURL(String serverURL, String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (serverURL != null) {
			if (host != null && host.length() > 0) {
				serverURL = String.format("%s/%s", serverURL, host);
			}
		} else {
			serverURL = null;
		}

		return serverURL;
	}

	/**
	 * Each resolver pairs one LocalModel base (auth, content, config, devices or events) with a
	 * path resource. The base is asked for with a null fallback, and a null base yields null.
	 */
	static public String resolveMAMSAppAuthHost(String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveServerURL(LocalModel.getMAMSAppAuthHost(null), host);
	}

	static public String resolveMAMSAppContentHost(String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveServerURL(LocalModel.getMAMSAppContentHost(null), host);
	}

	static public String resolveMAMSAppConfigHost(String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveServerURL(LocalModel.getMAMSAppConfigHost(null), host);
	}

	static public String resolveMAMSAppDevicesHost(String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveServerURL(LocalModel.getMAMSAppDevicesHost(null), host);
	}

	static public String resolveMAMSAppEventsHost(String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveServerURL(LocalModel.getMAMSAppEventsHost(null), host);
	}

	/**
	 * Same as the two-argument form with no path, giving the bare base URL.
	 */
	static public String resolveMAMSURL(Context context) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveMAMSURL(context, null);
	}

	/**
	 * Unlike the other resolvers, this one passes the productionURL resource string to
	 * LocalModel.getMAMSURL.
	 */
	static public String resolveMAMSURL(Context context, String host) {
		try { General.Log.v(); } catch (Exception ex) { }

		return resolveServerURL(LocalModel.getMAMSURL(context.getResources().getString(R.string.productionURL)), host);
	}

	/**
	 * With cached application settings the sequence goes on at once: the intent's initialize_state
	 * extra sets the flag (only when the intent has extras), portal apps run initializeState, and
	 * the feed is requested. Without cached settings they are fetched first, and
	 * onMAMSApplicationResult continues the sequence.
	 */
	private void processMAMSApplication() {
		try { General.Log.v(); } catch (Exception ex) { }

		if (LocalModel.hasMAMSApplication()) {
			Intent intent = getIntent();
			if (intent.getExtras() != null) {
				mInitializeState = intent.getBooleanExtra("initialize_state", false);
			}
			if (LocalModel.getIsPortalApp()) {
				initializeState(mInitializeState);
			}
			getFeed();
		} else {
			getMAMSApplication(this);
		}
	}

	/**
	 * For a portal app with cached settings, the configuration step runs first with
	 * onInitializeState suppressed; the settings are then fetched again either way. listener
	 * receives the result, so callers other than this activity can use it.
	 */
	public void getMAMSApplication(IMAMSModelCallback listener) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (LocalModel.hasMAMSApplication() && LocalModel.getIsPortalApp()) {
			initializeState(false);
		}

		MAMSModelAdapter adapter = new MAMSModelAdapter(listener);
		adapter.get(resolveMAMSURL(getBaseContext(), getBaseContext().getResources().getString(R.string.applicationSettingsQuery)));

	}

	/**
	 * LocalModel.setMAMSApplication's return value becomes the initialize flag. Portal apps
	 * continue with initializeState, others with getFeed, whose result in turn calls
	 * initializeState(true). A null result shows a retry dialog that fetches again.
	 */
	@Override
	public void onMAMSApplicationResult(String MAMSApplication) {
		try { General.Log.v(MAMSApplication); } catch (Exception ex) { }

		if (MAMSApplication != null) {
			mInitializeState = LocalModel.setMAMSApplication(MAMSApplication);
			if (LocalModel.getIsPortalApp()) {
				initializeState(mInitializeState);
			} else {
				getFeed();
			}
		} else {
			onServicesUnavailableRetryDialog(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try { General.Log.v(); } catch (Exception ex) { }

						getMAMSApplication(LibraryActivity.this);
					}
				}
			);
		}
	}

	/**
	 * Setting mInitialized first makes initializeState skip configuration and call
	 * onInitializeState directly, so the subclass still starts before the error dialog appears.
	 */
	@Override
	public void onMAMSApplicationException(Exception exception) {
		try { General.Log.v(); } catch (Exception ex) { }
		mInitialized = true;
		initializeState(true);
		onExceptionDialog(exception);
	}

	/**
	 * Requests the feed only when the station codes are non-blank; otherwise no request is made
	 * and no feed callback follows.
	 */
	public void getFeed() {
		try { General.Log.v(); } catch (Exception ex) { }

		String stationCodes = LibraryFragment.getCurrentStationCodes(false);
		if (stationCodes != null && stationCodes.trim().length() > 0) {
			FeedModelAdapter adapter = new FeedModelAdapter(this);
			adapter.get(LibraryActivity.resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery)), stationCodes);
		}
	}

	/**
	 * A stored feed triggers initializeState(true). On the first pass this runs configuration; on
	 * later passes it just calls onInitializeState.
	 */
	@Override
	public void onFeedResult(String feedFamilyDetail) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (feedFamilyDetail != null) {
			LocalModel.setFavoriteStationsFeedFamily(feedFamilyDetail);
			initializeState(true);
		} else {
			onServicesUnavailableRetryDialog(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try { General.Log.v(); } catch (Exception ex) { }

						getFeed();
					}
				}
			);
		}
	}

	/**
	 * Takes the same shortcut as onMAMSApplicationException, but without a dialog: configuration
	 * is skipped and the subclass starts anyway.
	 */
	@Override
	public void onFeedException(Exception exception) {
		try { General.Log.v(); } catch (Exception ex) { }
		mInitialized = true;
		initializeState(true);
	}

	/**
	 * With a network it offers Try again, which runs the caller's listener, or Cancel, which
	 * finishes the activity. Without a network it shows the generic connection error instead, and
	 * the retry listener is never used.
	 */
	protected void onServicesUnavailableRetryDialog(View.OnClickListener onRetryClickListener) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (LocalModel.isNetworkAvailable()) {
			onGeneralDialog(
					false,
					null,
					getResources().getString(R.string.clip_services_error_title),
					getResources().getString(R.string.general_clip_services_error_message),
					null,
					getResources().getString(R.string.action_try_again),
					true,
					true,
					onRetryClickListener,
					getResources().getString(R.string.action_cancel),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try { General.Log.v(); } catch (Exception ex) { }

							LibraryActivity.this.finish();
						}
					}
			);
		} else {
			onGeneralConnectionErrorDialog();
		}
	}

	/**
	 * Logs each non-empty clip ID in the cached list. A non-string element throws
	 * ClassCastException, which ends the loop and is logged.
	 */
	protected static void dumpFeedMaterializedClips() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONArray materializedClipsListArray = LibraryFragment.getCachedMaterializedClipsListArray();
			if (materializedClipsListArray != null) {
				for (int index = 0; index < materializedClipsListArray.length(); index++) {
					String clipID = (String) materializedClipsListArray.get(index);
					if (clipID != null && !clipID.isEmpty()) {
						try { General.Log.v(String.format("Clip ID: %s", clipID)); } catch (Exception ex) { }
					}
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Logs the cached list, then calls LibraryFragment.getMaterializedClips(null) on an AsyncTask
	 * worker, so that call does not run on the main thread.
	 */
	protected static void expireMaterializedClipCache() {
		try { General.Log.v(); } catch (Exception ex) { }

		dumpFeedMaterializedClips();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try { General.Log.v(); } catch (Exception ex) { }

				LibraryFragment.getMaterializedClips(null);
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Debug logging of the pending impression buffer, a JSON array of objects with clip_id,
	 * section and position fields.
	 */
	protected static void dumpFeedImpressions() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			String feedImpressions = LocalModel.getFeedImpressions();
			if (feedImpressions != null && !feedImpressions.isEmpty()) {
				JSONArray feedImpressionsArray = new JSONArray(feedImpressions);
				if (feedImpressionsArray != null) {
					for (int index = 0; index < feedImpressionsArray.length(); index++) {
						JSONObject impression = (JSONObject) feedImpressionsArray.get(index);
						if (impression != null) {
							String clipId = General.getText(impression, "clip_id");
							String section = General.getText(impression, "section");
							String position = General.getText(impression, "position");
							try { General.Log.v(String.format("Clip ID: %s Section %s Position %s", clipId, section, position)); } catch (Exception ex) { }
						}
					}
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Posts the buffered feed impressions as {"impressions": [...]} and then clears the buffer;
	 * the lock serialises flushes made through this activity. The buffer is cleared only after
	 * post returns normally, so if building or posting throws, the inner catch keeps it for the
	 * next flush. Malformed JSON throws while parsing, reaches the outer catch, and skips
	 * onFlushedFeedImpressions.
	 */
	public void flushFeedImpressions() {
		try { General.Log.v(); } catch (Exception ex) { }

		dumpFeedImpressions();

		try {
			synchronized (this) {
				String feedImpressions = LocalModel.getFeedImpressions();
				if (feedImpressions != null && !feedImpressions.isEmpty()) {
					JSONArray feedImpressionsArray = new JSONArray(feedImpressions);
					if (feedImpressionsArray != null) {
						try {
							JSONObject feedImpressionsObject = new JSONObject();
							feedImpressionsObject.put("impressions", feedImpressionsArray);
							EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
							eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(LibraryActivity.this.getResources().getString(R.string.mobileEventsClipStreamImpressions)), feedImpressionsObject.toString());
							LocalModel.setFeedImpressions(null);
						} catch (Exception ex) { }
					}
				}
				onFlushedFeedImpressions();
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Same flow as flushFeedImpressions for podcast show impressions, with its own endpoint and no
	 * completion hook.
	 */
	public void flushPodcastShowImpressions() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			synchronized (this) {
				String podcastShowImpressions = LocalModel.getPodcastShowImpressions();
				if (podcastShowImpressions != null && !podcastShowImpressions.isEmpty()) {
					JSONArray podcastShowImpressionsArray = new JSONArray(podcastShowImpressions);
					if (podcastShowImpressionsArray != null) {
						try {
							JSONObject podcastShowImpressionsObject = new JSONObject();
							podcastShowImpressionsObject.put("impressions", podcastShowImpressionsArray);
							EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
							eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(LibraryActivity.this.getResources().getString(R.string.mobileEventsPodcastShowImpressions)), podcastShowImpressionsObject.toString());
							LocalModel.setPodcastShowImpressions(null);
						} catch (Exception ex) { }
					}
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Same flow again for podcast episode impressions.
	 */
	public void flushPodcastEpisodeImpressions() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			synchronized (this) {
				String podcastEpisodeImpressions = LocalModel.getPodcastEpisodeImpressions();
				if (podcastEpisodeImpressions != null && !podcastEpisodeImpressions.isEmpty()) {
					JSONArray podcastEpisodeImpressionsArray = new JSONArray(podcastEpisodeImpressions);
					if (podcastEpisodeImpressionsArray != null) {
						try {
							JSONObject podcastEpisodeImpressionsObject = new JSONObject();
							podcastEpisodeImpressionsObject.put("impressions", podcastEpisodeImpressionsArray);
							EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
							eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(LibraryActivity.this.getResources().getString(R.string.mobileEventsPodcastEpisodeImpressions)), podcastEpisodeImpressionsObject.toString());
							LocalModel.setPodcastEpisodeImpressions(null);
						} catch (Exception ex) { }
					}
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Receives the result of onGeneralEditTextDialog: onEditText gets the trimmed text on OK, and
	 * onCancelEditText runs on Cancel.
	 */
	public interface IGeneralEditTextDialogCallback {
		void onEditText(String value);
		void onCancelEditText();
	}

	/**
	 * Dismisses any edit-text dialog still showing, then shows the new one 10 ms later through a
	 * Handler on the calling thread's Looper, so it must be called from a thread with a Looper,
	 * such as the main thread. A null default shows an empty field, and a null callback makes both
	 * buttons simply close the dialog.
	 */
	public void onGeneralEditTextDialog(final LibraryActivity.IGeneralEditTextDialogCallback editTextDialogCallback, final String dialogTitle, final String dialogMessage, final String defaultValue) {
		try { General.Log.v(); } catch (Exception ex) { }

		final EditText editText = new EditText(this);
		editText.setText(defaultValue == null ? "" : defaultValue);

		try {
			if (mGeneralEditTextDialog != null && mGeneralEditTextDialog.isShowing()) {
				mGeneralEditTextDialog.dismiss();
			}

			mGeneralEditTextDialog = new AlertDialog.Builder(this)
					.setTitle(dialogTitle)
					.setMessage(dialogMessage)
					.setView(editText)
					.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try { General.Log.v(); } catch (Exception ex) { }

							if (editTextDialogCallback != null) {
								// Trimming means "  abc " is delivered as "abc".
								editTextDialogCallback.onEditText(editText.getText().toString().trim());
							}
						}
					}).setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try { General.Log.v(); } catch (Exception ex) { }

							if (editTextDialogCallback != null) {
								editTextDialogCallback.onCancelEditText();
							}
						}
					}).create();

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try { General.Log.v(); } catch (Exception ex) { }

					// SOFT_INPUT_ADJUST_RESIZE resizes the dialog window when the keyboard opens,
					// so the field stays visible.
					mGeneralEditTextDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					mGeneralEditTextDialog.show();
				}
			}, 10);
		} catch (Exception ex) {
			try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Each acquire adds one hold on the reference-counted lock and must be balanced by
	 * releaseWakeLock, or cleared by releaseWakeLocks.
	 */
	protected void aquireWakeLock() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			mWakeLock.acquire();
		} catch (Exception ex) {
			try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The lock releases itself after timeout milliseconds, for example 60000 for one minute.
	 */
	protected void aquireWakeLock(long timeout) {
		try { General.Log.v(String.valueOf(timeout)); } catch (Exception ex) { }

		try {
			mWakeLock.acquire(timeout);
		} catch (Exception ex) {
			try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Drops one hold. The isHeld check avoids the exception that release throws on a lock that is
	 * not held.
	 */
	protected void releaseWakeLock() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			if (mWakeLock.isHeld()) mWakeLock.release();
		} catch (Exception ex) {
			try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Releases one hold per loop until none remain; for example, three acquires without a timeout
	 * take three turns.
	 */
	protected void releaseWakeLocks() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			while (mWakeLock.isHeld()) {
				releaseWakeLock();
			}
		} catch (Exception ex) {
			try { General.Log.v(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Empty here. requestAudioFocus registers this activity as the focus listener, so subclasses
	 * override this method to react to focus loss or gain.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) { }

	/**
	 * Asks for focus on the music stream with the caller's durationHint, such as
	 * AudioManager.AUDIOFOCUS_GAIN, and returns true only when focus is granted.
	 */
	public boolean requestAudioFocus(int durationHint) {
		try { General.Log.v(); } catch (Exception ex) { }

		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		boolean result = (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

		if (result) {
			try { General.Log.d("Request for Audio Focus: GRANTED"); } catch (Exception ex) { }
		} else {
			try { General.Log.w("Request for Audio Focus: DENIED"); } catch (Exception ex) { }
		}

		return result;
	}

	/**
	 * Returns true when the release is reported as granted.
	 */
	public boolean abandonAudioFocus() {
		try { General.Log.v(); } catch (Exception ex) { }

		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		boolean result = (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

		if (result) {
			try { General.Log.d("Request to Abandon Audio Focus: GRANTED"); } catch (Exception ex) { }
		} else {
			try { General.Log.w("Request to Abandon Audio Focus: DENIED"); } catch (Exception ex) { }
		}

		return result;
	}

	//LOCATION


	protected void onRefreshLocation(String latitude, String longitude) {
		try { General.Log.v(); } catch (Exception ex) { }

		// Broadcasts within this process only, on the action string "Automatic", with latitude and
		// longitude as string extras; receivers register with LocalBroadcastManager for that
		// action.
		Intent i = new Intent("Automatic");
		i.putExtra("latitude", latitude);
		i.putExtra("longitude", longitude);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Acts as a single-shot listener. With the Automatic setting, the first non-null fix is stored
	 * and broadcast and updates stop; with a manual location selected, updates stop right away.
	 * The other callbacks only log.
	 */
	private final LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			try { General.Log.v(); } catch (Exception ex) { }

			if (LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")) {
				if (updateWithNewAutomaticLocation(location)) {
					stopListeningForLocationUpdatesNOW();
				}
			} else {
				stopListeningForLocationUpdatesNOW();
			}
		}

		public void onProviderDisabled(String provider) {
			try { General.Log.v(); } catch (Exception ex) { }
		}

		public void onProviderEnabled(String provider) {
			try { General.Log.v(); } catch (Exception ex) { }
		}

		public void onStatusChanged(String provider, int status,	Bundle extras) {
			try { General.Log.v(); } catch (Exception ex) { }
		}
	};

	/**
	 * Removes the location listener before the activity goes away, so the LocationManager no
	 * longer holds a reference to this activity's listener.
	 */
	@Override
	protected void onDestroy() {
		try { General.Log.v(); } catch (Exception ex) { }

		stopListeningForLocationUpdatesNOW();
		super.onDestroy();
	}

	/**
	 * removeUpdates runs only when fine-location permission is held, the same condition under
	 * which requestLocationUpdate registers the listener.
	 */
	private final void stopListeningForLocationUpdatesNOW() {
		try { General.Log.v(); } catch (Exception ex) { }

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			((LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}

	/**
	 * With a fix, it stores the coordinates as automatic, broadcasts them, forces a server lookup
	 * of the place, and returns true. With null, it rebroadcasts the stored automatic coordinates
	 * (default "0"), still forces the lookup, and returns false. The log line reads the provider
	 * before the null check, and its try keeps a null from escaping.
	 */
	private boolean updateWithNewAutomaticLocation(Location location) {
		try { General.Log.v(String.format("provider: %s", location.getProvider())); } catch (Exception ex) { }

		boolean result = true;
		if (location != null) {
			String latitude = Double.toString(location.getLatitude()).replaceAll(",", ".");
			String longitude = Double.toString(location.getLongitude()).replaceAll(",", ".");
			if (!latitude.equals(null) && !longitude.equals(null)) {
				updateAutomaticLocationCoordinates(latitude, longitude);
				onRefreshLocation(latitude, longitude);
				resolveAutomaticLocation(this, true);
			}
		} else {
			onRefreshLocation(getAutomaticLatitude(), getAutomaticLongitude());
			resolveAutomaticLocation(this, true);
			result = false;
		}

		return result;
	}

	/**
	 * context must implement ILocationModelResolveLocationCallback, or the cast throws. The lookup
	 * of the stored automatic coordinates runs only when forced and online. The return value is
	 * always the label "Automatic", which becomes the first entry of the location list.
	 */
	private static String resolveAutomaticLocation(Object context, boolean force) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (force && LocalModel.isNetworkAvailable()) {
			LocationModelAdapter adapter = new LocationModelAdapter((ILocationModelResolveLocationCallback)context);
			adapter.resolveLocation(getAutomaticLatitude(), getAutomaticLongitude());
		}
		return "Automatic";
	}

	/**
	 * Stores the place resolved for the automatic coordinates; updateLocationCoordinates clears it
	 * to null when the selection is re-applied.
	 */
	@Override
	public void onResolveLocation(String locationResult) {
		try { General.Log.v(); } catch (Exception ex) { }

		LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", locationResult);
	}

	/**
	 * Builds the list shown to the user: "Automatic" first, then any supported locations. With
	 * force true it also starts a place lookup for the stored coordinates.
	 */
	public static ArrayList<String> loadSupportedLocationsList(Object context, boolean force) {
		try { General.Log.v(); } catch (Exception ex) { }

		ArrayList<String> supportedLocationsList = new ArrayList<String>();

		String automaticLocation = resolveAutomaticLocation(context, force);

		supportedLocationsList.add(automaticLocation);
		return resolveSupportedLocations(supportedLocationsList);
	}

	/**
	 * Finds the selected location's index by counting the entries before it. Example: the list
	 * ["Automatic", "Austin, TX"] with "Austin, TX" selected gives 1, while an unmatched selection
	 * counts up to 2, the size, and 0 is returned instead. additionalLocationsSupported returns
	 * false as written, so this method forces the Automatic selection and returns 0.
	 */
	public static int getSelectedLocationPosition(ArrayList<String> supportedLocationsList) {
		try { General.Log.v(); } catch (Exception ex) { }

		int result = 0;
		if (additionalLocationsSupported()) {
			String selectedLocation = LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
			Iterator<String> it = supportedLocationsList.iterator();
			while (it.hasNext()) {
				if (selectedLocation.equals(it.next())) {
					break;
				} else {
					result += 1;
				}

			}
		} else {
			LocalModel.setSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
		}
		// The raw count, before the out-of-range correction, is what gets stored and passed on.
		lastLocationListPosition = result;
		displayLocationCoordinates(result);
		return result == supportedLocationsList.size() ? 0 : result;
	}

	private static void displayLocationCoordinates(int locationListPosition) {
		try { General.Log.v(); } catch (Exception ex) { }
	}

	/**
	 * Appends entries from the stored {"supported_locations": [...]} JSON: "city" when state is
	 * empty, otherwise "city, state", so Austin and TX give "Austin, TX". Malformed JSON is
	 * logged, and the list keeps whatever was added before the error. Nothing is added while
	 * additionalLocationsSupported is false.
	 */
	public static ArrayList<String> resolveSupportedLocations(ArrayList<String> supportedLocationsList) {
		if (additionalLocationsSupported()) {
			String supportedLocations = LocalModel.getSharedPreference("SettingsActivity.SUPPORTED_LOCATIONS", null);
			if (supportedLocations != null) {
				try {
					JSONObject supportedLocationsObject = new JSONObject(supportedLocations);
					JSONArray supportedLocationsArray = supportedLocationsObject.getJSONArray("supported_locations");
					for (int i = 0; i < supportedLocationsArray.length(); i++) {
						String state = General.getText((JSONObject) supportedLocationsArray.getJSONObject(i), "state");
						if (state.isEmpty()) {
							supportedLocationsList.add(General.getText((JSONObject) supportedLocationsArray.getJSONObject(i), "city"));
						} else {
							supportedLocationsList.add(String.format("%s, %s", General.getText((JSONObject) supportedLocationsArray.getJSONObject(i), "city"), state));
						}
					}
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				}
			}
		}
		return supportedLocationsList;
	}

	/**
	 * Re-applies the current selection without replacing the stored supported-locations JSON.
	 */
	public static void updateLocationCoordinates(Object context) {
		updateLocationCoordinates(context, null);
	}

	/**
	 * A non-null value first replaces the stored supported-locations JSON. With Automatic
	 * selected, the manual coordinates become "0","0", the resolved place is cleared, and
	 * lastLocationListPosition becomes -1 if it was 0, otherwise 0. With another selection, that
	 * entry's latitude and longitude become the manual coordinates.
	 */
	protected static void updateLocationCoordinates(Object context, String supportedLocationsValue) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (supportedLocationsValue != null) {
			LocalModel.setSharedPreference("SettingsActivity.SUPPORTED_LOCATIONS", supportedLocationsValue);
		}

		if (LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")) {
			updateManualLocationCoordinates("0", "0");
			if (lastLocationListPosition == 0) {
				lastLocationListPosition = --lastLocationListPosition;
			} else {
				lastLocationListPosition = 0;
			}
			LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", null);
		} else {
			String supportedLocations = supportedLocationsValue;
			if (supportedLocations == null) {
				supportedLocations = LocalModel.getSharedPreference("SettingsActivity.SUPPORTED_LOCATIONS", null);
			}
			if (supportedLocations != null) {
				// Subtracts one because list index 0 is "Automatic", which the JSON array lacks,
				// so list position 2 reads array index 1. Position 0 gives -1, which getJSONObject
				// rejects with a JSONException that is logged below, leaving the manual
				// coordinates unchanged.
				int locationPosition = getSelectedLocationPosition(loadSupportedLocationsList(context, false)) - 1;
				try {
					JSONObject supportedLocationsObject = new JSONObject(supportedLocations);
					JSONArray supportedLocationsArray = supportedLocationsObject.getJSONArray("supported_locations");
					updateManualLocationCoordinates(General.getText((JSONObject)supportedLocationsArray.getJSONObject(locationPosition), "latitude"), General.getText((JSONObject)supportedLocationsArray.getJSONObject(locationPosition), "longitude"));
					LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", null);
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				}
			}
		}
	}

	/**
	 * Stored as strings under the automatic.* keys and read back by getAutomaticLatitude and
	 * getAutomaticLongitude, which default to "0".
	 */
	public static void updateAutomaticLocationCoordinates(String latitude, String longitude) {
		try { General.Log.v(String.format("latitude: %s longitude %s", latitude, longitude)); } catch (Exception ex) { }

		LocalModel.setSharedPreference("automatic.latitude", latitude);
		LocalModel.setSharedPreference("automatic.longitude", longitude);
	}

	public static void updateManualLocationCoordinates(String latitude, String longitude) {
		try { General.Log.v(String.format("latitude: %s longitude %s", latitude, longitude)); } catch (Exception ex) { }

		LocalModel.setSharedPreference("manual.latitude", latitude);
		LocalModel.setSharedPreference("manual.longitude", longitude);
	}

	/**
	 * Returns false when the permission had to be requested (onRequestPermissionsResult calls back
	 * in after a grant) or when no fix was applied, and true when a last-known fix was used. With
	 * Automatic selected, it takes the newest last-known fix across all providers. If that fix is
	 * missing or older than 15 minutes, it registers the listener on the best enabled provider for
	 * fresh updates.
	 */
	@SuppressLint("InlinedApi")
	private boolean requestLocationUpdate() {
		try { General.Log.v(); } catch (Exception ex) { }

		boolean mAutomaticLocationCoordinatesNotYetInitialized = true;

		//request permissions at run time
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					MY_PERMISSIONS_ACCESS_LOCATION);
			mAutomaticLocationCoordinatesNotYetInitialized = false;
		} else {
			// When only automatic location is supported, any stored manual selection is reset
			// first.
			if (!additionalLocationsSupported()) LocalModel.setSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");

			Location bestLocation = null;

			if (LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")) {
				Criteria myCriteria = new Criteria();
				myCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				myCriteria.setPowerRequirement(Criteria.POWER_LOW);
				myCriteria.setBearingRequired(false);
				myCriteria.setAltitudeRequired(false);

				// Long.MIN_VALUE marks "no fix yet", and 15*60*1000 = 900000 ms is the age limit,
				// so a fix taken 20 minutes ago falls before mExpirationInstant and updates are
				// requested.
				Long mLocationFixTime                = Long.MIN_VALUE;
				Long mExpirationDuration             = 15 * 60 * 1000l;
				Long mExpirationInstant              = System.currentTimeMillis() - mExpirationDuration;

				LocationManager locationManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);

				List<String> providers = locationManager.getAllProviders();
				for (String provider : providers) {
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null) {
						Long fixTime = location.getTime();
						// A fix is taken only when newer than the current one
						if (fixTime > mLocationFixTime) {
							bestLocation = location;
							mLocationFixTime = fixTime;
						}
					}
				}

				// No provider had any fix, so the automatic coordinates are reset to "0","0".
				// Because MIN_VALUE is below the expiration instant, updates are also requested
				// below.
				if (mLocationFixTime == Long.MIN_VALUE) {
					updateAutomaticLocationCoordinates("0", "0");
				}

				if (mLocationFixTime < mExpirationInstant) {
					String bestProvider = locationManager.getBestProvider(myCriteria, true);
					if (bestProvider != null) {
						// A minimum time of 0 and a minimum distance of 0 deliver the first fix as
						// soon as it arrives, and the listener then removes itself.
						locationManager.requestLocationUpdates(bestProvider, 0, 0.f, locationListener);
					}
				}

			}

			// bestLocation is null when a manual location is selected or no provider had a fix;
			// updateWithNewAutomaticLocation then rebroadcasts the stored coordinates.
			mAutomaticLocationCoordinatesNotYetInitialized = updateWithNewAutomaticLocation(bestLocation);
		}

		return mAutomaticLocationCoordinatesNotYetInitialized;
	}

	/**
	 * Returns false as written, which keeps the location list to "Automatic" and forces that
	 * selection wherever this is checked.
	 */
	protected static boolean additionalLocationsSupported() {
		try { General.Log.v(); } catch (Exception ex) { }

		return false;
	}

	/**
	 * Coordinates are kept as strings in shared preferences, and all four getters default to "0"
	 * when nothing has been stored.
	 */
	public static String getAutomaticLatitude() {
		try { General.Log.v(); } catch (Exception ex) { }

		return LocalModel.getSharedPreference("automatic.latitude", "0");
	}

	public static String getAutomaticLongitude() {
		try { General.Log.v(); } catch (Exception ex) { }

		return LocalModel.getSharedPreference("automatic.longitude", "0");
	}

	protected static String getManualLatitude() {
		try { General.Log.v(); } catch (Exception ex) { }

		return LocalModel.getSharedPreference("manual.latitude", "0");
	}

	protected static String getManualLongitude() {
		try { General.Log.v(); } catch (Exception ex) { }

		return LocalModel.getSharedPreference("manual.longitude", "0");
	}

	/**
	 * Runs only when online; the favorites adapter answers through onFavoritesGetFindableResult or
	 * onFavoritesGetFindableException.
	 */
	public void refreshAvailableStations() {
		try { General.Log.v(); } catch (Exception ex) { }

		if (LocalModel.isNetworkAvailable()) {
			FavoritesModelGetAdapter modelGetAdapter = new FavoritesModelGetAdapter(this);
			modelGetAdapter.getFindable(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileFavoritesFindableQuery)), true);
		}
	}

	/**
	 * Stores the string unchanged once it parses as a JSON array; a null or malformed result
	 * stores null instead.
	 */
	@Override
	public void onFavoritesGetFindableResult(String availableStations) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// Parsed only to validate the result
			new JSONArray(availableStations);
			LocalModel.setAvailableStations(availableStations);
		} catch (Exception ex) {
			LocalModel.setAvailableStations(null);
		}
	}

	/**
	 * Errors are only logged, and the stored available stations stay as they were.
	 */
	@Override
	public void onFavoritesGetFindableException(Exception exception) {
		try { General.Log.v(); } catch (Exception ex) { }
	}

	/**
	 * Returns true only when the name is non-empty, the localyticsApplicationKey resource is
	 * non-empty, and tagEvent did not throw; a missing resource is caught and logged.
	 */
	public boolean tagLocalyticsEvent(String eventName) {
		try { General.Log.d(); } catch (Exception ex) { }

		boolean result = false;
		if (!TextUtils.isEmpty(eventName)) {
			try {
				if (!TextUtils.isEmpty(LocalModel.getContext().getResources().getString(R.string.localyticsApplicationKey))) {
					Localytics.tagEvent(eventName);
					result = true;
				}
			} catch (Exception ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
			}
		}

		return result;
	}

	/**
	 * Posts a stunt link event with the link and where it was shown. code goes to post as a
	 * separate argument rather than into the JSON body, and a JSONException while building returns
	 * without posting.
	 */
	public void eventFollowStuntLink(String code, JSONObject chit, String link_url, JSONObject link_data, String section, String position) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("link_url", link_url);
				jsonObject.put("link_data", link_data);
				jsonObject.put("chit", chit);
				jsonObject.put("section", section);
				jsonObject.put("position", position);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsFollowStuntLink)), jsonObject.toString(), code);
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The event methods below follow one pattern: record the request time, build a JSON body,
	 * return without posting on a JSONException, and post to a path resource resolved against the
	 * events host. Start events store a start time through LocalModel's set...StartTimeSeconds,
	 * which also returns the value that is sent; stop events read it back and post nothing when it
	 * is null.
	 */
	protected void eventAppStart() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Also sends the open duration since the stored start and the total focused time; nothing is
	 * posted until eventAppStart has stored a start time.
	 */
	protected void eventAppStop() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getStartTimeSeconds();
			if (startTime != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", isStreaming());
					jsonObject.put("app_open_duration", LocalModel.getOpenDurationSeconds(startTime));
					jsonObject.put("app_usage_duration", LocalModel.getFocusTotalTimeSeconds());
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	protected void eventAppError(String failure_code, String failure_reason) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("failure_code", failure_code);
				jsonObject.put("failure_reason", failure_reason);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppError)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The flag is set before the body is built, so it stays set even when building or posting
	 * fails.
	 */
	protected void eventAppStartFocus() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			mAppHasFocus = true;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setFocusStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppFocus)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Posts only after a matching eventAppStartFocus, and clearing the flag makes repeat calls
	 * silent: start, stop, stop posts one unfocus event.
	 */
	protected void eventAppStopFocus() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			if (mAppHasFocus) {
				String startTime = LocalModel.getFocusStartTimeSeconds();
				if (startTime != null) {
					mAppHasFocus = false;
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("start_time", startTime);
						jsonObject.put("is_streaming", isStreaming());
						jsonObject.put("app_focus_duration", LocalModel.getFocusDurationSeconds());
						LocalModel.getFocusTotalTimeSeconds();
					} catch (JSONException ex) {
						try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
						return;
					}
					EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
					eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppUnfocus)), jsonObject.toString());
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Stores the guide start time that eventStationGuideStop turns into a duration.
	 */
	public void eventStationGuideStart() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setStationGuideStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationGuideStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Skips posting when no station guide start time has been stored.
	 */
	public void eventStationGuideStop() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getStationGuideStartTimeSeconds();
			if (startTime != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", isStreaming());
					jsonObject.put("duration", LocalModel.getStationGuideDurationSeconds(startTime));
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationGuideStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Podcast guide counterpart of eventStationGuideStart; eventPodcastGuideStop skips posting
	 * without its stored start time.
	 */
	public void eventPodcastGuideStart() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setPodcastGuideStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastGuideStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	public void eventPodcastGuideStop() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getPodcastGuideStartTimeSeconds();
			if (startTime != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", isStreaming());
					jsonObject.put("duration", LocalModel.getPodcastGuideDurationSeconds(startTime));
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastGuideStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Maps the source enum to its text, and any constant not listed falls back to IDENTIFY
	 * STATION. A null source throws NullPointerException in the switch, which the outer catch
	 * logs, so no event is posted.
	 */
	public void eventStationFeedStart(StationFeedStartSource stationFeedStartSourceID, String server_code) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			String source;
			switch(stationFeedStartSourceID) {
				case START_SOURCE_ARTIST_BAR:
					source = STATION_FEED_START_SOURCE_ARTIST_BAR;
					break;
				case START_SOURCE_FEED:
					source = STATION_FEED_START_SOURCE_FEED;
					break;
				case START_SOURCE_FAVORITE:
					source = STATION_FEED_START_SOURCE_FAVORITE;
					break;
				case START_SOURCE_MORE_STATIONS:
					source = STATION_FEED_START_SOURCE_MORE_STATIONS;
					break;
				case START_SOURCE_URL:
					source = STATION_FEED_START_SOURCE_URL;
					break;
				case START_SOURCE_URL_LOOK:
					source = STATION_FEED_START_SOURCE_URL_LOOK;
					break;
				case START_SOURCE_URL_LISTEN_NOW_PLAYING:
					source = STATION_FEED_START_SOURCE_URL_LISTEN_NOW_PLAYING;
					break;
				case START_SOURCE_URL_LISTEN_LOCAL:
					source = STATION_FEED_START_SOURCE_URL_LISTEN_LOCAL;
					break;
				case START_SOURCE_URL_LISTEN_TOP_STATIONS:
					source = STATION_FEED_START_SOURCE_URL_LISTEN_TOP_STATIONS;
					break;
				case START_SOURCE_URL_SIMILAR_ARTISTS:
					source = STATION_FEED_START_SOURCE_URL_SIMILAR_ARTISTS;
					break;
				default:
					source = STATION_FEED_START_SOURCE_IDENTIFY_STATION;
					break;
			}
			LocalModel.setRequestTime();
			try {
				jsonObject.put("start_time", LocalModel.setStationFeedStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
				jsonObject.put("station_server_code", server_code);
				jsonObject.put("source", source);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationFeedStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The duration is measured from the stored station feed start time, and server_code is sent as
	 * given.
	 */
	public void eventStationFeedStop(String server_code) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getStationFeedStartTimeSeconds();
			if (startTime != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", isStreaming());
					jsonObject.put("station_server_code", server_code);
					jsonObject.put("duration", LocalModel.getStationFeedDurationSeconds(startTime));
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationFeedStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The path resource is a format string: feed_code fills its first placeholder and the next two
	 * get a literal "%s" back, so they stay open for later formatting. Example: "a/%s/%s/%s" with
	 * feed code F1 gives "a/F1/%s/%s".
	 */
	public void eventArtistListStart(String feed_code) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setArtistListStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
				jsonObject.put("feed_code", feed_code);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			String eventsMobileEventsArtistListStart = String.format(getBaseContext().getResources().getString(R.string.mobileEventsArtistListStart), feed_code, "%s", "%s");
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(eventsMobileEventsArtistListStart), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The reason defaults to EXIT. A null stopReasonID throws in the switch, the empty catch keeps
	 * EXIT, and the event is still posted. Nothing is posted without a stored artist list start
	 * time.
	 */
	public void eventArtistListStop(ArtistListStopReason stopReasonID, String feed_code) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = ARTIST_LIST_STOP_REASON_EXIT;
		try {
			switch (stopReasonID) {
				case STOP_REASON_EXIT:
					reason = ARTIST_LIST_STOP_REASON_EXIT;
					break;
				case STOP_REASON_OPEN_FEED:
					reason = ARTIST_LIST_STOP_REASON_OPEN_FEED;
					break;
				default:
					reason = ARTIST_LIST_STOP_REASON_EXIT;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getArtistListStartTimeSeconds();
			if (startTime != null) {
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", isStreaming());
					jsonObject.put("feed_code", feed_code);
					jsonObject.put("reason", reason);
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				String eventsMobileEventsArtistListStop = String.format(getBaseContext().getResources().getString(R.string.mobileEventsArtistListStop), feed_code, "%s", "%s");
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(eventsMobileEventsArtistListStop), jsonObject.toString());

			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Posts only the message ID, and no request time is recorded for in-app message events.
	 */
	public void eventInAppMessageSelected(String message_id) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("message_id", message_id);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInAppMessageSelected)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	public void eventInAppMessageCancelled(String message_id) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("message_id", message_id);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInAppMessageCancelled)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Records when playback was requested; eventStreamStart reports the time from this request to
	 * the start as "duration".
	 */
	protected void eventStreamStartRequest() {
		try { General.Log.v(); } catch (Exception ex) { }

		LocalModel.setStreamStartRequestTimeSeconds();
	}

	/**
	 * Marks the stream as started for eventStreamStop and stores a new stream start time. A null
	 * reason keeps USER. The Localytics tag in finally runs even when building fails and the
	 * method returns early.
	 */
	protected void eventStreamStart(AudioStartReason startReasonID, String server_code) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = START_REASON_USER;
		try {
			switch (startReasonID) {
				case START_REASON_USER:
					reason = START_REASON_USER;
					break;
				case START_REASON_ALARM:
					reason = START_REASON_ALARM;
					break;
				default:
					reason = START_REASON_USER;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			mStreamStarted = true;
			try {
				jsonObject.put("duration", LocalModel.getStreamStartRequestDurationSeconds());
				jsonObject.put("start_time", LocalModel.setStreamStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
				jsonObject.put("station_server_code", server_code);
				jsonObject.put("reason", reason);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStreamStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		} finally {
			tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStart));
		}
	}

	/**
	 * Posts only for a stream marked as started by eventStreamStart and with a stored start time,
	 * then clears the mark so a second stop posts nothing. Only USER, EXIT and PREEMPT are mapped;
	 * any other reason, or null, reports FAILURE. Null failure fields are left out, because
	 * JSONObject.put with a null value removes the key.
	 */
	protected void eventStreamStop(AudioStopReason stopReasonID, String server_code, String failure_code, String failure_reason) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = STOP_REASON_FAILURE;
		try {
			switch (stopReasonID) {
				case STOP_REASON_USER:
					reason = STOP_REASON_USER;
					break;
				case STOP_REASON_EXIT:
					reason = STOP_REASON_EXIT;
					break;
				case STOP_REASON_PREEMPT:
					reason = STOP_REASON_PREEMPT;
					break;
				default:
					reason = STOP_REASON_FAILURE;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			if (mStreamStarted) {
				String startTime = LocalModel.getStreamStartTimeSeconds();
				if (startTime != null) {
					mStreamStarted = false;
					try {
						jsonObject.put("start_time", startTime);
						jsonObject.put("is_streaming", isStreaming());
						jsonObject.put("station_server_code", server_code);
						jsonObject.put("duration", LocalModel.getStreamDurationSeconds());
						jsonObject.put("reason", reason);
						jsonObject.put("failure_code", failure_code);
						jsonObject.put("failure_reason", failure_reason);
					} catch (JSONException ex) {
						try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
						return;
					}
					EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
					eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStreamStop)), jsonObject.toString());
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		} finally {
			tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStop));
		}
	}

	/**
	 * Radio events carry no is_streaming field and, unlike stream events, use no started flag;
	 * eventRadioStop posts whenever a radio start time is stored.
	 */
	protected void eventRadioStart(AudioStartReason startReasonID, String server_code) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = START_REASON_USER;
		try {
			switch (startReasonID) {
				case START_REASON_USER:
					reason = START_REASON_USER;
					break;
				case START_REASON_ALARM:
					reason = START_REASON_ALARM;
					break;
				default:
					reason = START_REASON_USER;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			try {
				jsonObject.put("start_time", LocalModel.setRadioStartTimeSeconds());
				jsonObject.put("station_server_code", server_code);
				jsonObject.put("reason", reason);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsRadioStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	protected void eventRadioStop(AudioStopReason stopReasonID, String server_code, String failure_code, String failure_reason) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = STOP_REASON_FAILURE;
		try {
			switch (stopReasonID) {
				case STOP_REASON_USER:
					reason = STOP_REASON_USER;
					break;
				case STOP_REASON_EXIT:
					reason = STOP_REASON_EXIT;
					break;
				case STOP_REASON_PREEMPT:
					reason = STOP_REASON_PREEMPT;
					break;
				default:
					reason = STOP_REASON_FAILURE;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getRadioStartTimeSeconds();
			if (startTime != null) {
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("station_server_code", server_code);
					jsonObject.put("duration", LocalModel.getRadioDurationSeconds());
					jsonObject.put("reason", reason);
					jsonObject.put("failure_code", failure_code);
					jsonObject.put("failure_reason", failure_reason);
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsRadioStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Every start reason maps to USER. The song start shares the stored stream start time with
	 * eventStreamStart, so it replaces that time, and eventSongStop measures from here. play_id is
	 * sent as playlist_id.
	 */
	protected void eventSongStart(String clip_id, String play_id, AudioStartReason startReasonID, String server_code, String is_sample) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = START_REASON_USER;
		try {
			switch (startReasonID) {
				case START_REASON_USER:
					reason = START_REASON_USER;
					break;
				default:
					reason = START_REASON_USER;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			try {
				jsonObject.put("clip_id", clip_id);
				jsonObject.put("playlist_id", play_id);
				jsonObject.put("start_time", LocalModel.setStreamStartTimeSeconds());
				jsonObject.put("is_streaming", isStreaming());
				jsonObject.put("is_sample", is_sample);
				jsonObject.put("station_server_code", server_code);
				jsonObject.put("reason", reason);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsSongStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		} finally {
			tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStart));
		}
	}

	/**
	 * Unlike eventStreamStop, ENDED is mapped here and no started flag is checked; only a stored
	 * stream start time is needed.
	 */
	protected void eventSongStop(String clip_id, String play_id, AudioStopReason stopReasonID, String server_code, String failure_code, String failure_reason) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = STOP_REASON_FAILURE;
		try {
			switch (stopReasonID) {
				case STOP_REASON_USER:
					reason = STOP_REASON_USER;
					break;
				case STOP_REASON_EXIT:
					reason = STOP_REASON_EXIT;
					break;
				case STOP_REASON_PREEMPT:
					reason = STOP_REASON_PREEMPT;
					break;
				case STOP_REASON_ENDED:
					reason = STOP_REASON_ENDED;
					break;
				default:
					reason = STOP_REASON_FAILURE;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getStreamStartTimeSeconds();
			if (startTime != null) {
				try {
					jsonObject.put("clip_id", clip_id);
					jsonObject.put("playlist_id", play_id);
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", isStreaming());
					jsonObject.put("station_server_code", server_code);
					jsonObject.put("duration", LocalModel.getStreamDurationSeconds());
					jsonObject.put("reason", reason);
					jsonObject.put("failure_code", failure_code);
					jsonObject.put("failure_reason", failure_reason);
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsSongStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		} finally {
			tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStop));
		}
	}

	/**
	 * Posts only the playing state.
	 */
	protected void eventPodcastView() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastView)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * is_streaming is always "false" for podcast events. is_downloaded is true when
	 * PodcastDownloader.isDownloaded finds the episode URL, meaning it returns anything other than
	 * -1.
	 */
	protected void eventPodcastStart(String show, String title, String title_date, String pub_date, String seconds, String feed_code, String episode_url, String episode_channel_url) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setPodcastStartTimeSeconds());
				jsonObject.put("is_streaming", String.valueOf(false));
				jsonObject.put("show", show);
				jsonObject.put("title", title);
				jsonObject.put("title_date", title_date);
				jsonObject.put("pub_date", pub_date);
				jsonObject.put("length", seconds);
				jsonObject.put("feed_code", feed_code);
				jsonObject.put("url", episode_url);
				jsonObject.put("show_url", episode_channel_url);
				jsonObject.put("is_downloaded", PodcastDownloader.isDownloaded(episode_url, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastStart)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Repeats the start fields, using the stored start time, and adds played, the reason and the
	 * failure fields. Reasons are mapped as in eventSongStop, including ENDED, and nothing is
	 * posted without a stored podcast start time.
	 */
	protected void eventPodcastStop(String show, String title, String title_date, String pub_date, String seconds, String played, AudioStopReason stopReasonID, String failure_code, String failure_reason, String feed_code, String episode_url, String episode_channel_url) {
		try { General.Log.v(); } catch (Exception ex) { }

		JSONObject jsonObject = new JSONObject();

		String reason = STOP_REASON_FAILURE;
		try {
			switch (stopReasonID) {
				case STOP_REASON_USER:
					reason = STOP_REASON_USER;
					break;
				case STOP_REASON_EXIT:
					reason = STOP_REASON_EXIT;
					break;
				case STOP_REASON_PREEMPT:
					reason = STOP_REASON_PREEMPT;
					break;
				case STOP_REASON_ENDED:
					reason = STOP_REASON_ENDED;
					break;
				default:
					reason = STOP_REASON_FAILURE;
					break;
			}
		} catch (Exception ex) {

		}

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getPodcastStartTimeSeconds();
			if (startTime != null) {
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("is_streaming", String.valueOf(false));
					jsonObject.put("show", show);
					jsonObject.put("title", title);
					jsonObject.put("title_date", title_date);
					jsonObject.put("pub_date", pub_date);
					jsonObject.put("length", seconds);
					jsonObject.put("played", played);
					jsonObject.put("reason", reason);
					jsonObject.put("failure_code", failure_code);
					jsonObject.put("failure_reason", failure_reason);
					jsonObject.put("feed_code", feed_code);
					jsonObject.put("url", episode_url);
					jsonObject.put("show_url", episode_channel_url);
					jsonObject.put("is_downloaded", PodcastDownloader.isDownloaded(episode_url, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1);
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastStop)), jsonObject.toString());
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Preroll events record neither a request time nor a start time, and completed is sent as the
	 * string "true" or "false".
	 */
	protected void eventPrerollPlayed(String server_code, String provider, String ad_id, boolean completed) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("station_server_code", server_code);
				jsonObject.put("stream_provider", provider);
				jsonObject.put("ad_id", ad_id);
				jsonObject.put("completed", String.valueOf(completed));
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPrerollPlayed)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	protected void eventPrerollClickThrough(String server_code, String provider, String ad_id, String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("station_server_code", server_code);
				jsonObject.put("stream_provider", provider);
				jsonObject.put("ad_id", ad_id);
				jsonObject.put("click_through_url", url);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPrerollClickThrough)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Stores the interstitial start time used by the follow and close events, and also passes
	 * feed_code to post as a separate argument. ad_data, holding ad_unit_id, is added only when
	 * the ID is non-empty.
	 */
	protected void eventInterstitialShow(String provider, String feed_code, String ad_unit_id, String keywords) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("start_time", LocalModel.setInterstitialStartTimeSeconds());
				jsonObject.put("ad_provider", provider);
				jsonObject.put("feed_code", feed_code);
				jsonObject.put("keywords", keywords);
				if (!TextUtils.isEmpty(ad_unit_id)) {
					JSONObject ad_data = new JSONObject();
					ad_data.put("ad_unit_id", ad_unit_id);
					jsonObject.put("ad_data", ad_data);
				}
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInterstitialShow)), jsonObject.toString(), feed_code);
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The duration counts from the stored show time, so a follow and a later close both measure
	 * from the same eventInterstitialShow.
	 */
	protected void eventInterstitialFollow(String provider, String feed_code, String ad_unit_id, String keywords) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getInterstitialStartTimeSeconds();
			if (startTime != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("duration", LocalModel.getInterstitialDurationSeconds());
					jsonObject.put("ad_provider", provider);
					jsonObject.put("feed_code", feed_code);
					jsonObject.put("keywords", keywords);
					if (!TextUtils.isEmpty(ad_unit_id)) {
						JSONObject ad_data = new JSONObject();
						ad_data.put("ad_unit_id", ad_unit_id);
						jsonObject.put("ad_data", ad_data);
					}
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInterstitialFollow)), jsonObject.toString(), feed_code);
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	protected void eventInterstitialClose(String provider, String feed_code, String ad_unit_id, String keywords) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			String startTime = LocalModel.getInterstitialStartTimeSeconds();
			if (startTime != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("start_time", startTime);
					jsonObject.put("duration", LocalModel.getInterstitialDurationSeconds());
					jsonObject.put("ad_provider", provider);
					jsonObject.put("feed_code", feed_code);
					jsonObject.put("keywords", keywords);
					if (!TextUtils.isEmpty(ad_unit_id)) {
						JSONObject ad_data = new JSONObject();
						ad_data.put("ad_unit_id", ad_unit_id);
						jsonObject.put("ad_data", ad_data);
					}
				} catch (JSONException ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
					return;
				}
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInterstitialClose)), jsonObject.toString(), feed_code);
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Posts only the playing state.
	 */
	public void eventAlarmView() {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmView)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The Localytics tag runs in finally, even when building the body fails and nothing is posted.
	 */
	public void eventAlarmSet(String set_time) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("set_time", set_time);
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmSet)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		} finally {
			tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventAlarmSet));
		}
	}

	public void eventAlarmUnset(String set_time) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("set_time", set_time);
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmUnset)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	protected void eventAlarmSound(String set_time) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("set_time", set_time);
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmSound)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	public void eventMenuOpen(String feed_code, boolean shortcut) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("is_streaming", isStreaming());
				jsonObject.put("feed_code", feed_code);
				jsonObject.put("shortcut", String.valueOf(shortcut));
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsMenuOpen)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * A section or position of 0 or below becomes null, and JSONObject.put with null removes the
	 * key, so it is left out. For example, section 3 is sent as "3" and section 0 not at all.
	 */
	public void eventMenuItemSelected(String feed_code, boolean shortcut, String item, int section, int position) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("is_streaming", isStreaming());
				jsonObject.put("feed_code", feed_code);
				jsonObject.put("shortcut", String.valueOf(shortcut));
				jsonObject.put("item", item);
				jsonObject.put("section", section > 0 ? String.valueOf(section) : null);
				jsonObject.put("position", position > 0 ? String.valueOf(position) : null);
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsMenuItemSelected)), jsonObject.toString());
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Spaces become underscores ("Play Now" becomes "Play_Now"). The name is passed to post as its
	 * own argument, and a null name is passed through unchanged.
	 */
	public void eventButtonClick(String name) {
		try { General.Log.v(); } catch (Exception ex) { }

		// button names can have spaces
		if (name != null && name.length() > 0) {
			name = name.replaceAll(" ", "_");
		}

		try {
			LocalModel.setRequestTime();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("is_streaming", isStreaming());
			} catch (JSONException ex) {
				try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			eventModelAdapter.post(LibraryActivity.resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsButtonClick)), jsonObject.toString(), name);
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * The three sharing methods differ only in the path resource, which selects the endpoint for
	 * each channel.
	 */
	public void sharingEventEmail(String feedCode, boolean success, String content) {
		sharingEvent(getBaseContext().getResources().getString(R.string.mobileSharingEventsEmail), feedCode, success, content);
	}

	public void sharingEventSMS(String feedCode, boolean success, String content) {
		sharingEvent(getBaseContext().getResources().getString(R.string.mobileSharingEventsSMS), feedCode, success, content);
	}

	public void sharingEventTwitter(String feedCode, boolean success, String content) {
		sharingEvent(getBaseContext().getResources().getString(R.string.mobileSharingEventsTwitter), feedCode, success, content);
	}

	/**
	 * Posts through SharingEventModelAdapter, which takes the feed code, success flag and content
	 * as separate arguments instead of a JSON body built here.
	 */
	private void sharingEvent(String which, String feedCode, boolean success, String content) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			LocalModel.setRequestTime();
			SharingEventModelAdapter adapter = new SharingEventModelAdapter(this);
			adapter.post(LibraryActivity.resolveMAMSAppEventsHost(which), feedCode, success, content);
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception nestedEx) { }
		}
	}

	/**
	 * Returns a string because the event bodies send it as one. It reads the player mode saved in
	 * shared preferences: started, already started, background, paused and resumed count as
	 * "true", while the default stopped mode and any other value give "false".
	 */
	protected String isStreaming() {
		try { General.Log.v(); } catch (Exception ex) { }

		String isStreaming = "false";
		String action = LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
		if (action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") ||
			action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED") ||
			action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND") ||
			action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") ||
			action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") ||
			action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED")) {
			isStreaming = "true";
		}
		return isStreaming;
	}

	/**
	 * True only when UiModeManager reports UI_MODE_TYPE_CAR; context must be able to supply
	 * UI_MODE_SERVICE.
	 */
	protected static boolean isCarUIMode(Context context) {
		try { General.Log.v(); } catch (Exception ex) { }

		boolean result = false;

		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
			result = true;
			try { General.Log.v("Running in Car mode"); } catch (Exception ex) { }
		} else {
			try { General.Log.v("Running on a non-Car mode"); } catch (Exception ex) { }
		}

		return result;
	}

}
