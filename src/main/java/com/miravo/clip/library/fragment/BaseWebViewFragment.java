/*
 * Hosts a WebView that shows clip pages and links them to the native app. onCreateView inflates
 * the layout, may swap in a cached WebView for clip details, configures settings and clients, and
 * reads the clip JSON from the "item" argument. Links the page follows pass through
 * ClipWebViewClient.shouldOverrideUrlLoading, which sends clip-api:, mailto, tel:, twitter:,
 * store, media and other non-http links to handlers. Those handlers start sharing, media capture,
 * location, audio or sign-in, or open other screens. Native code answers the page by loading
 * javascript:Clip.html5.* URLs. Shared state ties the steps together: mClip, mInitialURL, the
 * WebView tag that marks history setup, pending script, and the capture fields that capturePhoto
 * or captureVideo set before onActivityResult uploads the result.
 */
package com.miravo.clip.library.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.ICaptureMediaCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.CaptureMediaAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.nielsen.app.sdk.AppSdk;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Besides being a fragment, the class receives four kinds of callback: fade-in end (reveals the
 * WebView), feed family results (continue audio start), cached images (email attachments) and
 * media upload results (report to the page).
 */
public abstract class BaseWebViewFragment extends BaseFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, ICaptureMediaCallback
{
	/**
	 * Also used as the shared preference key that stores the whole "name=value" cookie token saved
	 * by trimSessionCookies.
	 */
	public static final String USERNAME_COOKIE = "mobile_user_email";

	/**
	 * isCustomURL lowercases and trims before comparing, so the scheme matches in any letter case;
	 * the command after it is extracted by Network.parseURLCommand.
	 */
	public static final String CUSTOM_URL = "clip-api:"; // Start of custom URL scheme
	public static final String CUSTOM_URL_COMMAND_OPEN_ARTIST_MUSIC = "open-artist-music-screen";
	public static final String CUSTOM_URL_COMMAND_OPEN_PODCASTS = "open-podcasts";
	public static final String CUSTOM_URL_COMMAND_OPEN_APP_FEED_MENU = "open-app-feed-menu";
	public static final String CUSTOM_URL_COMMAND_OPEN_FEED = "open-feed";
	public static final String CUSTOM_URL_COMMAND_OPEN_EXTERNAL_SITE = "open-external-site";
	public static final String CUSTOM_URL_COMMAND_OPEN_INTERNAL_SITE = "open-internal-site";
	public static final String CUSTOM_URL_COMMAND_LOGOUT = "logout";
	public static final String CUSTOM_URL_COMMAND_LOGIN = "login";
	public static final String CUSTOM_URL_COMMAND_GUEST = "guest";
	public static final String CUSTOM_URL_COMMAND_CLOSE_MODAL = "close-modal";
	public static final String CUSTOM_URL_COMMAND_REFRESH_CLIP_LIST = "refresh_cliplist";
	public static final String CUSTOM_URL_COMMAND_SHARING_EMAIL = "sharing/email";
	public static final String CUSTOM_URL_COMMAND_SHARING_SMS = "sharing/sms";
	/**
	 * isCustomURL also accepts any URL starting with this word, so mail links reach loadCustomURL
	 * without the clip-api: prefix and are handled before command parsing.
	 */
	public static final String CUSTOM_URL_COMMAND_MAILTO = "mailto";
	public static final String CUSTOM_URL_COMMAND_MEDIA_PHOTO = "media/photo";
	public static final String CUSTOM_URL_COMMAND_MEDIA_VIDEO = "media/video";
	public static final String CUSTOM_URL_COMMAND_MEDIA_AUDIO = "media/audio";
	public static final String CUSTOM_URL_COMMAND_GEO_START = "geo/start";
	public static final String CUSTOM_URL_COMMAND_GEO_STOP = "geo/stop";
	public static final String CUSTOM_URL_COMMAND_AUDIO_START = "start-audio";
	public static final String CUSTOM_URL_COMMAND_AUDIO_STOP = "stop-audio";
	/**
	 * Handled by seekAudio, which expects a "duration" argument holding the target position in
	 * seconds.
	 */
	public static final String CUSTOM_URL_COMMAND_AUDIO_SEEK = "seek";
	public static final String CUSTOM_URL_COMMAND_VIDEO_STARTED = "video_started";
	public static final String CUSTOM_URL_COMMAND_CANCEL = "account_cancel";
	public static final String CUSTOM_URL_COMMAND_DELETE = "delete_clip";

	/**
	 * Stored as the WebView tag: "0" means the next finished non-blank page must clear history and
	 * reveal the view; "1" means that has been done.
	 */
	private static final String INITIALIZE_WEBVIEW_HISTORY = "0";
	private static final String WEBVIEW_HISTORY_INITIALIZED = "1";
	/**
	 * Vertical distance in pixels a touch must travel before onWebviewScrolledVerticle is called.
	 */
	private static final int MIN_DISTANCE = 100;

	/**
	 * Created only for a delayed progress-bar show; while non-null a delayed show is pending or
	 * has fired, and DisableProgressIndicator nulls it so the queued runnable does nothing.
	 */
	private Handler mProgressBarHandler = null;
	/**
	 * Six placeholders: the first and last are inserted unquoted, the middle four inside single
	 * quotes, so those four values must not contain an unescaped single quote.
	 */
	public static final String JAVASCRIPT_LOAD_CLIP = "javascript:Clip.html5.loadClip(%s, '%s', '%s', '%s', '%s', %s);";
	public static final String JAVASCRIPT_CLEAR_CLIP = "javascript:Clip.html5.clearClip();";
	/**
	 * Filled by setAudioProgress with the clip's unique id, elapsed seconds and total seconds.
	 */
	public static final String JAVASCRIPT_AUDIO_PROGRESS = "javascript:Clip.html5.audioProgress('%s', %s, %s);";
	public static final String JAVASCRIPT_AUDIO_END = "javascript:Clip.html5.audioEnd('%s');";

	/**
	 * Photo and video choosers share this request code; onActivityResult tells them apart by which
	 * capture URL is non-null.
	 */
	private static final int FILE_CHOOSER_RESULT_CODE = 1;

	/**
	 * Clip JSON read for fields such as clip-id, inline-play-url and clip-type-text; null until
	 * loadPayload or setClip provides a parsable one.
	 */
	private JSONObject mClip = null;
	/**
	 * Set by capturePhoto or captureVideo from the clip's clip-id; it names the capture file, and
	 * onActivityResult uploads nothing while it is null.
	 */
	private String mClipID = null;
	/**
	 * Last URL given to setInitialURL; reloaded by the error dialog's retry, by onNetworkAvailable
	 * and after an SSL-flagged page finishes.
	 */
	private String mInitialURL = null;
	/**
	 * Script held back until the web container page finishes loading; run once from onPageFinished
	 * through loadPendingJavascript.
	 */
	private String mPendingJavascript = null;
	/**
	 * Upload target from the photo command's "url" argument; cleared at the start of every custom
	 * URL so a stale target cannot pick the upload type.
	 */
	private String mCapturePhotoURL = null;
	private String mCaptureVideoURL = null;
	/**
	 * Video address reported by page script through VideoInterface.onVideoSource; used to open an
	 * external player when full-screen playback fails.
	 */
	private String mVideoSource = null;
	/**
	 * Clip length in whole seconds, updated by setAudioProgress and used by seekAudio to turn a
	 * position in seconds into a percentage.
	 */
	private int mAudioSegmentDurationSeconds;

	private ProgressBar mProgressBar;
	private WebView mWebView;
	private View mBaseView;
	private TextView mProgressMessage;

	/**
	 * When true, the next onPageFinished reloads mInitialURL instead of the normal history and
	 * reveal handling, and resets the flag.
	 */
	private boolean mSSLErrorReceived = false;
	/**
	 * Set by clearHistory and reset by setInitialURL; while true goBack ignores WebView history.
	 */
	private boolean mClearHistory = false;

	/**
	 * Full-screen video state from onShowCustomView: the container the WebView supplied, the
	 * callback to tell it the view is gone, and the VideoView being played.
	 */
	private FrameLayout mVideoViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private VideoView mVideoView;
	/**
	 * Touch positions: mDownY is set on ACTION_DOWN and mUpY on each move, their difference drives
	 * the swipe callback.
	 */
	private float mDownY;
	private float mUpY;

	/**
	 * Email state kept across asynchronous image downloads, until onImageCached has received
	 * mAttachementCount images and sends the message.
	 */
	private String mEmailClipId;
	private String mEmailTo;
	private String mEmailSubject;
	private String mEmailText;
	private int mAttachementCount;
	private ArrayList<Uri> mAttachementUri;
	/**
	 * Video capture limit in seconds: 30 unless the media/video command passes max_duration.
	 */
	private int mMaxDurationSeconds;

	/**
	 * True while a location request cycle runs; the 15-second retry runnable only restarts
	 * requests while it is still true.
	 */
	private boolean mLocationUpdatesEnabled = false;
	/**
	 * Starts false; the first request that finds the network provider enabled uses it and sets
	 * this to true, so every later request uses the best enabled provider instead.
	 */
	private boolean mLocationNetwork = false;
	/**
	 * When false, a missing location permission makes requestLocationUpdates return without
	 * warning or asking for it.
	 */
	private boolean mShowLocationDialog = true;
	/**
	 * Pushes each location fix into the page as Clip.html5.setLocation(latitude, longitude,
	 * accuracy), and tells the page when a provider is unavailable.
	 */
	private final LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			try { General.Log.v(); } catch (Exception logEx) { }

			double latitude = Double.valueOf(String.valueOf(loc.getLatitude()).replaceAll(",", "."));
			double longitude = Double.valueOf(String.valueOf(loc.getLongitude()).replaceAll(",", "."));

			// Pass the location to the page; the numbers always use a dot as decimal separator
			String code = String.format(Locale.US, "javascript:Clip.html5.setLocation(%f, %f, %f)", latitude, longitude, loc.getAccuracy());
			mWebView.loadUrl(code);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			try { General.Log.v(); } catch (Exception logEx) { }
			// Also called directly by requestLocationUpdates, possibly with a null provider, when
			// no usable provider was found.
			mWebView.loadUrl("javascript:Clip.html5.locationUnavailable()");
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			try { General.Log.v(); } catch (Exception logEx) { }
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			try { General.Log.v(); } catch (Exception logEx) { }
		}
	};

	/**
	 * Order matters: controls are found first (the cached WebView may replace the layout one),
	 * then settings and clients are applied to whichever WebView ended up in mWebView, then the
	 * clip payload is read.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		try { General.Log.v(); } catch (Exception logEx) { }

		mBaseView = inflater.inflate(onOverrideLayoutResource(), container, false);

		initializeControls();
		initializeState();

		return mBaseView;
	}

	/**
	 * Subclasses may return another layout; it must contain views with the ids webview,
	 * progress_message and progress_bar, because initializeControls looks them up and uses them.
	 */
	protected int onOverrideLayoutResource()
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		return R.layout.clip_web_fragment;
	}

	/**
	 * Called by loadCustomURL for close-modal and, after sign-in state is saved, for guest.
	 */
	protected abstract void onCustomCloseModal();

	/**
	 * Called by loadCustomURL after a login command saved its credentials and loaded any redirect.
	 */
	protected abstract void onCustomSignIn();

	/**
	 * Called by loadCustomURL for the logout command; no sign-in state is cleared here.
	 */
	protected abstract void onCustomSignOut();

	/**
	 * Called from the WebView touch listener with up true when the finger has moved up by more
	 * than MIN_DISTANCE; the default does nothing.
	 */
	protected void onWebviewScrolledVerticle(boolean up)
	{
	}

	/**
	 * Every call here is paired with a stop in onDisable.
	 */
	@Override
	public void onEnable()
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		hideAudioPlayerBar();
		configureActionBar();
		configureNavigationMenu();
		startMonitoringNetworkConnectivity();
		// The player's mode changes reach onAppPreferencesChanged, which ends the busy view once a
		// clip plays and tells the page when it stops.
		startMonitoringAppPreferences();
	}

	/**
	 * Undoes the two monitors started in onEnable so a hidden fragment neither reloads on network
	 * changes nor reacts to player modes.
	 */
	@Override
	public void onDisable()
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		stopMonitoringNetworkConnectivity();
		stopMonitoringAppPreferences();
	}

	/**
	 * Clears the location flag and removes the listener, since both the listener and the retry
	 * runnable write to this fragment's WebView.
	 */
	@Override
	public void onDestroy()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		stopListeningForLocationUpdates();
		super.onDestroy();
	}

	/**
	 * Sets up the views once after inflation; the progress views start hidden and are shown by
	 * EnableProgressIndicator.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeControls()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// Black for the web-launch app and white otherwise, matching the WebView background set in
		// initializeWebViewState so the page area keeps one color while loading.
		mBaseView.setBackgroundResource(LocalModel.getMAMSIsWebLaunchApp() ? R.color.color_black : R.color.color_white);

		initializeWebView();

		mProgressMessage = ((TextView)mBaseView.findViewById(R.id.progress_message));
		mProgressMessage.setTypeface(LocalModel.getTypeface());
		mProgressMessage.setVisibility(View.INVISIBLE);

		mProgressBar = ((ProgressBar)mBaseView.findViewById(R.id.progress_bar));
		setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * For a clip detail fragment with the web container enabled, replaces the layout's WebView
	 * with the one MainActivity cached, so a container page already loaded there is reused.
	 */
	private void initializeWebView()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		mWebView = (WebView)mBaseView.findViewById(R.id.webview);

		// Replace the layout webview with the cached one if web container is enabled.
		if (LocalModel.webContainerEnabled() && this instanceof ClipDetailWebFragment)
		{
			// Get cached webview was created by mainActivity
			WebView cachedWebView = (WebView)getMainActivity().getClipDetailCachedWebView();

			if (cachedWebView != null)
			{
				// Transfer the cached webview into the clip details layout
				ViewGroup parent = (ViewGroup)mWebView.getParent();

				if (parent != null)
				{
					// Assumes the layout WebView is the parent's first child; the cached view is
					// put back at index 0 so it takes the same place.
					parent.removeViewAt(0);

					ViewGroup cachedParent = (ViewGroup)cachedWebView.getParent();

					if (cachedParent != null)
					{
						// A cached view still attached elsewhere is detached (again assuming it is
						// the first child) and keeps its own layout params; a detached one takes
						// the layout WebView's params.
						cachedParent.removeViewAt(0);
					}
					else
					{
						cachedWebView.setLayoutParams(mWebView.getLayoutParams());
					}

					parent.addView(cachedWebView, 0);
				}

				// Switch to reference the new webview
				mWebView = cachedWebView;
			}
		}
	}

	/**
	 * Settings must be applied before loadPayload, since subclasses may load URLs once the clip is
	 * known.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeState()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		initializeWebViewState();

		loadPayload();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void initializeWebViewState()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		mWebView.setBackgroundColor(LocalModel.getMAMSIsWebLaunchApp() ? Color.BLACK : Color.WHITE);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// 8 MB app cache in the shared web cache directory, which trimSharedCache deletes.
		mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
		mWebView.getSettings().setAppCachePath(LocalModel.getSharedWebCacheDirectory(LocalModel.getContext()).getAbsolutePath());
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		// Mixed-content mode exists only from API 21, so older devices keep their default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		mWebView.setWebChromeClient(new ClipWebChromeViewClient());
		mWebView.setWebViewClient(new ClipWebViewClient());
		// History is cleared once the first real page finishes, so back navigation cannot return
		// to whatever was loaded before it.
		mWebView.setTag(INITIALIZE_WEBVIEW_HISTORY);

		// The listener returns false, so the WebView still scrolls and handles taps; it only
		// watches vertical travel.
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				try { General.Log.v(); } catch (Exception logEx) { }
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				{
					// ACTION_DOWN falls through into ACTION_MOVE, which sets mUpY to the same
					// value, so the delta starts at 0.
					mDownY = event.getY();
				}
				// falls through
				case MotionEvent.ACTION_MOVE:
				{
					mUpY = event.getY();
					// Positive when the finger moved up: down at y=500, move at y=380 gives 120,
					// which exceeds 100 and reports up=true; the call repeats on every further
					// move past the threshold.
					float deltaY = mDownY - mUpY;

					// Verify distance between swipes to register a swipe event
					if (Math.abs(deltaY) > MIN_DISTANCE)
					{
						// detect swipe direction
						if (deltaY < 0)
							onWebviewScrolledVerticle(false);
						else if (deltaY > 0)
							onWebviewScrolledVerticle(true);
					}

					break;
				}
				}

				return false;
			}
		});

		try
		{
			// Exposed to page script as window.VideoInterface; a failure to register is only
			// logged, and the page then loses autoplay and the video source fallback.
			mWebView.addJavascriptInterface(new Object()
			{
				@JavascriptInterface
				public void onEmbeddedVideo(boolean autoPlay)
				{
					try { General.Log.v(); } catch (Exception logEx) { }

					// Autoplay plays the first video element in the page through injected script,
					// only on KitKat and later.
					if (autoPlay)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							mWebView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
					}
				}

				@JavascriptInterface
				public void onVideoSource(String videoSource)
				{
					try { General.Log.v(videoSource); } catch (Exception logEx) { }
					mVideoSource = videoSource;
				}
			}, "VideoInterface");
		}
		catch (Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
		}
	}

	/**
	 * Uses the app's toast layout, which must contain a TextView with id text.
	 */
	public void showToast(String text, boolean lengthLong)
	{
		showToast(R.layout.toast, text, Gravity.CENTER_VERTICAL, lengthLong);
	}

	/**
	 * Inflates the given layout, sets the text in the app typeface and shows a custom toast
	 * centered vertically; null or empty text shows nothing.
	 */
	private void showToast(int image, String text, int gravity, boolean lengthLong)
	{
		try { General.Log.v(text); } catch (Exception logEx) { }

		if ((text != null) && (text.length() > 0))
		{
			LayoutInflater inflater = (LayoutInflater)LocalModel.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(image, null);

			TextView textView = (TextView)layout.findViewById(R.id.text);
			textView.setTypeface(LocalModel.getTypeface());
			textView.setText(text);

			Toast toast = new Toast(LocalModel.getContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}

	/**
	 * Without fine location permission it warns and asks for it (request code 1), unless
	 * mShowLocationDialog is false; with permission it sets the cycle flag and picks a provider.
	 */
	@SuppressLint("InlinedApi")
	public void requestLocationUpdates()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (ContextCompat.checkSelfPermission(LocalModel.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			if (mShowLocationDialog)
			{
				getMainActivity().generalWarning(getResources().getString(R.string.general_warning_location_access_required_title), getResources().getString(R.string.general_warning_location_access_required_message));

				ActivityCompat.requestPermissions(getMainActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			}
		}
		else
		{
			mLocationUpdatesEnabled = true;

			LocationManager locationManager = (LocationManager)LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setBearingRequired(false);
			criteria.setAltitudeRequired(false);

			String provider = null;

			// First call with the network provider enabled: use it and schedule a retry in 15
			// seconds, which stops and re-requests; by then mLocationNetwork is true, so the retry
			// asks for the best enabled provider matching fine accuracy and high power.
			if (!mLocationNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				mLocationNetwork = !mLocationNetwork;
				provider = LocationManager.NETWORK_PROVIDER; // try network provider first
				retryListeningForLocationUpdates();
			}
			else
			{
				// Specify our criteria and find the best provider based on our criteria
				provider = locationManager.getBestProvider(criteria, true); // & true tells us that we'd like only enabled providers
			}

			// The passive provider is refused; updates come at most every 15000 ms and after at
			// least 1 m of movement.
			if ((provider != null) && locationManager.isProviderEnabled(provider) && !provider.equals(LocationManager.PASSIVE_PROVIDER))
				locationManager.requestLocationUpdates(provider, 15000, 1, locationListener); // a provider is enabled  & 15sec & 1m
			else
			{
				// No usable provider: the page is told location is unavailable and another attempt
				// is scheduled, so attempts repeat every 15 seconds until stopped.
				locationListener.onProviderDisabled(provider); // otherwise we notify the page that location is unavailable
				retryListeningForLocationUpdates();
			}
		}
	}

	/**
	 * Each call queues one runnable on a new Handler for the current thread's looper; stopping
	 * does not remove queued runnables, but they check mLocationUpdatesEnabled and do nothing once
	 * it is false.
	 */
	private final void retryListeningForLocationUpdates()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mLocationUpdatesEnabled)
		{
			Handler timerHandler = new Handler(); // start the timer to find out current location, call the task in 15 seconds hence
			timerHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try { General.Log.v(); } catch (Exception logEx) { }

					// If the mLocationUpdatesEnabled flag is still set to true (indicating that the timer was not cancelled)
					if (mLocationUpdatesEnabled)
					{
						stopListeningForLocationUpdates(); // we'll cancel the request
						requestLocationUpdates(); // will restart request
					}
				}
			}, 15000); // in 15 seconds
		}
	}

	/**
	 * Clears the flag first so any queued retry is ignored; listener removal needs the permission,
	 * so without it only the flag changes.
	 */
	private final void stopListeningForLocationUpdates()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		mLocationUpdatesEnabled = false;

		if (ContextCompat.checkSelfPermission(LocalModel.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			LocationManager locationManager = (LocationManager)LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);

			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Returns true only after the chooser was started. Without camera permission it warns and asks
	 * for it (request code 3) and returns false; a clip without clip-id also returns false, and
	 * the WebView then handles the URL itself.
	 */
	@SuppressLint({"NewApi", "InlinedApi"})
	private boolean capturePhoto(String url, JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = false;

		if (ContextCompat.checkSelfPermission(LocalModel.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_camera_access_required_title), getResources().getString(R.string.general_warning_camera_access_required_message));

			ActivityCompat.requestPermissions(getMainActivity(), new String[] { Manifest.permission.CAMERA }, 3);
		}
		else
		{
			try
			{
				String title = getResources().getString(R.string.chooser_image_title);

				// mClipID is replaced even when the lookup gives null, which also blocks a later
				// upload in onActivityResult.
				if ((mClipID = General.getText(clip, "clip-id")) != null)
				{
					final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

					for (Map.Entry<String, String> entry : urlArguments.entrySet())
					{
						if (entry.getKey().equals("title"))
							title = entry.getValue();
						else if (entry.getKey().equals("url"))
							mCapturePhotoURL = entry.getValue();
					}

					// Create the destination file
					File file = new File(LocalModel.getPrivatePhotoCacheDirectory(LocalModel.getContext()), String.format("%s.jpeg", mClipID));

					// Set capture intent extra output file parameter
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to clip-id.jpeg in the private photo cache; postPhoto
					// reads the same path when the result carries no Uri.
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

					// Create pick file intent
					Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					// The chooser offers gallery picking as its main intent and the camera capture
					// as an extra initial intent, so the user can pick either.
					pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
					pickIntent.setType("image/*");

					// Create chooser intent with title text
					Intent chooserIntent = Intent.createChooser(pickIntent, title);

					// Append capture intent to chooser intent
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

					// Start intent activity for result
					startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);

					result = true;
				}
			}
			catch (Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
			}
		}

		return (result);
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	private boolean captureVideo(String url, JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = false;

		if (ContextCompat.checkSelfPermission(LocalModel.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_camera_access_required_title), getResources().getString(R.string.general_warning_camera_access_required_message));

			ActivityCompat.requestPermissions(getMainActivity(), new String[] { Manifest.permission.CAMERA }, 3);
		}
		else
		{
			try
			{
				// Same flow as capturePhoto, with an mp4 file in the private video cache and a
				// duration limit.
				if ((mClipID = General.getText(clip, "clip-id")) != null)
				{
					String title = getResources().getString(R.string.chooser_video_title);

					// Reset on every call so a max_duration from an earlier command does not carry
					// over.
					mMaxDurationSeconds = 30;

					// A non-numeric max_duration throws in Integer.valueOf; the catch below logs
					// it and the method returns false.
					final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

					for (Map.Entry<String, String> entry : urlArguments.entrySet())
					{
						if (entry.getKey().equals("title"))
							title = entry.getValue();
						else if (entry.getKey().equals("url"))
							mCaptureVideoURL = entry.getValue();
						else if (entry.getKey().equals("max_duration"))
							mMaxDurationSeconds = Integer.valueOf(entry.getValue());
					}

					// Audio focus is requested before the recorder starts.
					getMainActivity().requestAudioFocus(1);

					// Create the destination file
					File file = new File(LocalModel.getPrivateVideoCacheDirectory(LocalModel.getContext()), String.format("%s.mp4", mClipID));

					// Set capture intent extra output file parameter
					Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					// EXTRA_VIDEO_QUALITY 0 asks the camera for low quality.
					captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mMaxDurationSeconds);

					// Create pick file intent
					Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
					pickIntent.setType("video/*");

					// Create chooser intent with title text
					Intent chooserIntent = Intent.createChooser(pickIntent, title);

					// Append capture intent to chooser intent
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

					// Start intent activity for result
					startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);

					result = true;
				}
			}
			catch (Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
			}
		}

		return (result);
	}

	/**
	 * Opens the talk-back screen with the url and max_duration arguments as strings and auto_start
	 * "true"; no permission is checked here, and it returns false only if something throws.
	 */
	private boolean captureAudio(String url, JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = false;

		try
		{
			Bundle bundle = new Bundle();

			Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

			for (Map.Entry<String, String> entry : urlArguments.entrySet())
			{
				if (entry.getKey().equals("url"))
					bundle.putString("url", String.valueOf(entry.getValue()));
				else if (entry.getKey().equals("max_duration"))
					bundle.putString("max_duration", String.valueOf(entry.getValue()));
			}

			bundle.putString("auto_start", String.valueOf(true));

			getMainActivity().displayTalkBackFragment(bundle);

			result = true;
		}
		catch (Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
		}

		return (result);
	}

	/**
	 * Starts inline audio for a clip in two steps: this part prepares state and fetches the feed
	 * family; startAudioContinued runs from onFeedResult or onFeedException.
	 */
	private void startAudio(JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		// The busy view stays up until onAppPreferencesChanged sees the player start.
		BusyView.Show(getMainActivity(), true, null);
		stopAudio();

		// If stream is running, stop it
		if (General.getText(clip, "clip-type-text").equals("audio_segment"))
		{
			// For audio_segment clips a running stream is stopped and its player bar hidden first.
			if (getMainActivity().isFragmentStreaming())
			{
				getMainActivity().hideAudioPlayerBarFragment();
				getMainActivity().onStreamingButtonPressed(true);
			}
		}

		// Associate streaming with the clip's feed station
		String station = General.getText(clip, "feed-code");
		// The clip's feed-code becomes the streaming, feed and feed menu station, which
		// startAudioContinued then passes to clipStream.
		LocalModel.setPrimaryStreamingStationCode(station);
		LocalModel.setFeedStationCode(station);
		LocalModel.setFeedMenuStationCode(station);

		getFeedFamily(this, true);
	}

	/**
	 * Reads mClip, not the clip handed to startAudio; podcasts go to the segment player, every
	 * other type starts the streaming player only if prepareToStartPIN allows it.
	 */
	private void startAudioContinued()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mClip != null)
		{
			String uniqueID = General.getText(mClip, "inline-play-url");
			String clipID = General.getText(mClip, "clip-id");
			String type = General.getText(mClip, "clip-type-text");
			String image = General.getText(mClip, "thumbnail-image");
			String title = General.getText(mClip, "clip-title");
			String subtitle = General.getText(mClip, "clip-subtitle");

			if (type.equals("podcast"))
			{
				getMainActivity().startAudioSegmentPIN(mClip, this, null, uniqueID, clipID, title, subtitle, image, type);
			}
			else
			{
				if (getMainActivity().prepareToStartPIN(this, null, uniqueID, clipID, null, type))
				{
					// Start streaming player
					clipStream(getResources(), getMainActivity(), mClip.toString(), clipID, LocalModel.getFeedStationCode(), "", "");
				}
			}
		}
	}

	/**
	 * An empty result keeps the previously stored favorite stations feed family; playback
	 * continues either way.
	 */
	@Override
	public void onFeedResult(String result)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		if (!TextUtils.isEmpty(result)) LocalModel.setFavoriteStationsFeedFamily(result);
		startAudioContinued();
	}

	/**
	 * A failed feed fetch still starts playback, with whatever feed family was stored before.
	 */
	@Override
	public void onFeedException(Exception ex)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		startAudioContinued();
	}

	/**
	 * Stops the player only if a PIN playback is running.
	 */
	private void stopAudio()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (getMainActivity().isPINStarted())
		{
			getMainActivity().prepareToStopPIN();
		}
	}

	/**
	 * Seeks to the "duration" argument given in seconds by turning it into a percentage of the
	 * clip length, e.g. 45 s of a 180 s clip gives 25; only the first duration argument is used.
	 */
	private void seekAudio(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

			for (Map.Entry<String, String> entry : urlArguments.entrySet())
			{
				if (entry.getKey().equals("duration"))
				{
					int progressSeconds = Integer.valueOf(entry.getValue());
					float fProgress = (float)progressSeconds / mAudioSegmentDurationSeconds * 100;
					int progress = (int)fProgress;

					getMainActivity().seekAudioService(progress);

					break;
				}
			}
		}
		catch (Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
		}
	}

	/**
	 * True for clip-api: links and for anything starting with mailto, in any letter case and after
	 * trimming.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isCustomURL(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		return (url.toLowerCase().trim().startsWith(CUSTOM_URL) || url.toLowerCase().trim().startsWith(CUSTOM_URL_COMMAND_MAILTO));
	}

	/**
	 * Subclasses may override; returning true tells the WebView not to load the command URL.
	 */
	protected boolean onCustomRefreshClipList()
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		// The page changed the user's clips: the clip list is fetched again.
		getMainActivity().refreshClipCache();
		return true;
	}

	/**
	 * Does not navigate: it drops WebView history and marks history as set up so the next finished
	 * page does not clear it again.
	 */
	@Override
	public boolean onBackPressed(boolean forced)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		mWebView.clearHistory();
		mWebView.setTag(WEBVIEW_HISTORY_INITIALIZED);
		return true;
	}

	/**
	 * Its result is returned from shouldOverrideUrlLoading: true keeps the WebView from loading
	 * the URL, false lets it try. Most commands are matched exactly; the last three only need to
	 * be contained in the command, and they are tested in order, so open-feed wins over the
	 * others. Unknown commands return true and are dropped.
	 */
	@SuppressLint("DefaultLocale")
	private boolean loadCustomURL(String url, JSONObject clip)
	{
		try { General.Log.d(url); } catch (Exception logEx) { }

		boolean result = true;

		// Clears both capture targets before dispatch, so onActivityResult only uploads for the
		// capture started by this command.
		mCapturePhotoURL = null;
		mCaptureVideoURL = null;

		if (url.toLowerCase().trim().startsWith(CUSTOM_URL_COMMAND_MAILTO))
		{
			final Intent intent = General.getMailToEmailIntent(url);

			getMainActivity().startActivity(intent);
		}
		else
		{
			// Everything after the scheme is parsed as the command name, with arguments read
			// separately by parseAndDecodeURLArguments.
			String command = Network.parseURLCommand(url);

			if (command.equals(CUSTOM_URL_COMMAND_OPEN_EXTERNAL_SITE))
			{
				result = loadCustomURLOpenExternalActivity(url);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_OPEN_APP_FEED_MENU))
			{
				getMainActivity().openDrawer();
			}
			else if (command.equals(CUSTOM_URL_COMMAND_REFRESH_CLIP_LIST))
			{
				result = onCustomRefreshClipList();
			}
			else if (command.equals(CUSTOM_URL_COMMAND_SHARING_EMAIL))
			{
				result = loadEmailActivity(url, clip);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_SHARING_SMS))
			{
				result = loadSMSActivity(url, clip);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_MEDIA_PHOTO))
			{
				result = capturePhoto(url, clip);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_MEDIA_VIDEO))
			{
				result = captureVideo(url, clip);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_MEDIA_AUDIO))
			{
				result = captureAudio(url, clip);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_GEO_START))
			{
				requestLocationUpdates();
			}
			else if (command.equals(CUSTOM_URL_COMMAND_GEO_STOP))
			{
				stopListeningForLocationUpdates();
			}
			else if (command.equals(CUSTOM_URL_COMMAND_AUDIO_START))
			{
				startAudio(clip);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_AUDIO_STOP))
			{
				stopAudio();
			}
			else if (command.equals(CUSTOM_URL_COMMAND_AUDIO_SEEK))
			{
				seekAudio(url);
			}
			else if (command.equals(CUSTOM_URL_COMMAND_LOGIN))
			{
				// saveSigninState stores the credentials from the URL and reinitializes web
				// behavior; then the optional redirect is loaded and the subclass hook runs.
				if (saveSigninState(getMainActivity(), url, command))
				{
					final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

					for (Map.Entry<String, String> entry : urlArguments.entrySet())
					{
						if (entry.getKey().equals("redirect"))
						{
							// The value is URL-decoded once more before loading; only the first
							// redirect argument is used.
							mWebView.loadUrl(URLDecoder.decode(entry.getValue()));

							break;
						}
					}

					onCustomSignIn();
					return true;
				}
			}
			else if (command.equals(CUSTOM_URL_COMMAND_GUEST))
			{
				if (saveSigninState(getMainActivity(), url, command))
				{
					onCustomCloseModal();
					// A guest sign-in closes the modal and records an analytics event.
					getMainActivity().tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
					return true;
				}
			}
			else if (command.equals(CUSTOM_URL_COMMAND_LOGOUT))
			{
				onCustomSignOut();
				return true;
			}
			else if (command.equals(CUSTOM_URL_COMMAND_CLOSE_MODAL))
			{
				onCustomCloseModal();
				return true;
			}
			else if (command.equals(CUSTOM_URL_COMMAND_VIDEO_STARTED))
			{
				// The page reports that its video started, so a running audio stream is stopped.
				if (getMainActivity().isFragmentStreaming())
					getMainActivity().onStreamingButtonPressed(false); // will stop the streaming process
				return true;
			}
			else if (command.equals(CUSTOM_URL_COMMAND_CANCEL))
			{
				// Blank the initial url, then go back
				setInitialURL("about:blank");

				// Blanking first means retry and network reload show about:blank rather than the
				// cancelled page.
				getMainActivity().onBackPressed();
				return true;
			}
			else if (command.contains(CUSTOM_URL_COMMAND_OPEN_FEED))
			{
				// The whole command and URL are passed on so the activity can read the feed
				// details.
				getMainActivity().openCustomURLCommandCustomFeed(StationFeedStartSource.START_SOURCE_URL, command, url, true);
				return true;
			}
			else if (command.contains(CUSTOM_URL_COMMAND_OPEN_ARTIST_MUSIC))
			{
				getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_URL, url, true);
				return true;
			}
			else if (command.contains(CUSTOM_URL_COMMAND_OPEN_PODCASTS))
			{
				// Unlike the two commands above this one does not return early, but result is
				// still true.
				getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_URL, url, true);
			}
		}

		return result;
	}

	/**
	 * browser=yes in any letter case opens the URL outside the app; any other value opens it in
	 * the app's web view screen, titled with the clip's title when a clip is loaded.
	 */
	private boolean loadCustomURLOpenExternalActivity(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

		String externalURL = urlArguments.get("url");
		String browser = urlArguments.get("browser");

		if ((browser != null) && browser.toLowerCase().equals("yes"))
		{
			// Open the compatible browser
			getMainActivity().openExternalURL(externalURL, false);
		}
		else
		{
			// Open the external webview
			Bundle bundle = new Bundle();

			if (mClip != null)
				bundle.putString("title", General.getText(mClip, "clip-title"));

			bundle.putString("open_external", String.valueOf(false));
			bundle.putString("url", externalURL);
			getMainActivity().displayWebViewFragment(bundle);
		}

		return true;
	}

	/**
	 * Decodes to, subject and body (whitespace runs become one space) and parses the body as HTML.
	 * Without images it launches the email app at once; with images it strips the img tags and
	 * downloads each image, and onImageCached sends the email once every image has arrived. Always
	 * returns true; failures show a dialog and report a failed sharing event.
	 */
	private boolean loadEmailActivity(String url, JSONObject clip)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		String subject = null;
		String text = null;
		String to = null;

		mEmailClipId = General.getText(clip, "clip-id");

		final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

		for (Map.Entry<String, String> entry : urlArguments.entrySet())
		{
			try
			{
				// Each value is decoded in its own try, so one bad value loses only that field;
				// missing fields become empty strings below.
				if (entry.getKey().equals("to"))
					to = URLDecoder.decode(entry.getValue(), "UTF-8").replaceAll("\\s+", " ");
				else if (entry.getKey().equals("subject"))
					subject = URLDecoder.decode(entry.getValue(), "UTF-8").replaceAll("\\s+", " ");
				else if (entry.getKey().equals("body"))
					text = URLDecoder.decode(entry.getValue(), "UTF-8").replaceAll("\\s+", " ");
			}
			catch (Exception ex)
			{
			}
		}

		// Set instances
		mEmailTo = (to == null) ? "" : to;
		mEmailSubject = (subject == null) ? "" : subject;
		mEmailText = (text == null) ? "" : text;

		try
		{
			Intent emailIntent;

			mAttachementCount = 0;
			mAttachementUri = new ArrayList<Uri>();

			SpannableStringBuilder spannableString = (SpannableStringBuilder)Html.fromHtml(mEmailText);
			ImageSpan[] spans = (ImageSpan[])spannableString.getSpans(0, spannableString.length(), ImageSpan.class);
			// The number of img elements in the HTML body decides whether attachments are needed.
			mAttachementCount = spans.length;

			if (mAttachementCount == 0)
			{
				// Test and launch
				emailIntent = General.getEmailIntent(mEmailSubject, mEmailText, mEmailTo);
				if (emailIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
				{
					getMainActivity().startActivity(emailIntent);
				}
				else
				{
					throw new Exception(getResources().getString(R.string.error_app_not_available));
				}
			}
			else
			{
				// Remove img and opening and closing tags with nothing in the middle
				mEmailText = mEmailText.replaceAll("<img.+/(img)*>", "");
				// Example: "<p><img src='a.png'/></p>" becomes "<p></p>" after the first
				// replacement, and the second then removes the empty pair.
				mEmailText = mEmailText.replaceAll("(<(?!\\/)[^>]+>)+(<\\/[^>]+>)+", "");

				for (ImageSpan span : spans)
				{
					// A span with a source is downloaded; with more than one image every span is
					// downloaded; a single image without a source uses the clip thumbnail instead.
					String url1 = span.getSource();

					// Unlike SMS, we can only attach media to email
					if ((url1 != null) && !url1.isEmpty() || (mAttachementCount > 1))
					{
						// Attempt to open the dynamic media listed within the clip
						LocalModel.getSharedImageManager().download(url1, this);
					}
					else if (mAttachementCount == 1)
					{
						// A single image without a source falls back to the clip thumbnail
						url1 = General.getText(clip, "thumbnail-image");
						LocalModel.getSharedImageManager().download(url1, this);
					}
				}
			}

			// Reported as shared once the email app was launched or downloads were queued, before
			// any attachment arrives.
			getMainActivity().sharingEventEmail(mEmailClipId, true, String.format("%s : %s", mEmailSubject, mEmailText));
		}
		catch (Exception ex)
		{
			// The dialog shows the exception message, such as the app-not-available text thrown
			// above.
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_email), ex.getMessage());
			getMainActivity().sharingEventEmail(mEmailClipId, false, String.format("%s : %s - %s", mEmailSubject, mEmailText, ex.getMessage()));
		}

		return true;
	}

	/**
	 * Like email but without attachments: the recipient is only decoded, the body also has
	 * whitespace collapsed, and the intent omits the recipient when to is missing. Always returns
	 * true.
	 */
	private boolean loadSMSActivity(String url, JSONObject clip)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		String smsText = null;
		String to = null;

		final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

		for (Map.Entry<String, String> entry : urlArguments.entrySet())
		{
			try
			{
				if (entry.getKey().equals("to"))
					to = URLDecoder.decode(entry.getValue(), "UTF-8");

				if (entry.getKey().equals("body"))
					smsText = URLDecoder.decode(entry.getValue(), "UTF-8").replaceAll("\\s+", " ");
			}
			catch (Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
			}
		}

		try
		{
			Intent smsIntent;

			// Test and launch
			if (to != null)
				smsIntent = General.getSMSIntent(to, smsText);
			else
				smsIntent = General.getSMSIntent(smsText);

			// Intents are checked before launch so a device without a messaging app gets the error
			// dialog instead of a crash.
			if (smsIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
			{
				getMainActivity().startActivity(smsIntent);
			}
			else
			{
				throw new Exception(getResources().getString(R.string.error_app_not_available));
			}

			getMainActivity().sharingEventSMS(General.getText(clip, "clip-id"), true, smsText);
		}
		catch (Exception ex)
		{
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_sms), ex.getMessage());
			getMainActivity().sharingEventSMS(General.getText(clip, "clip-id"), false, String.format("%s - %s", smsText, ex.getMessage()));
		}

		return true;
	}

	/**
	 * Static so other screens can save the same sign-in state; returns true for login and guest,
	 * false for anything else.
	 */
	public static boolean saveSigninState(MainActivity mainActivity, String url, String command)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		boolean result = false;

		// Reset first, so only an explicit facebook_user argument in a login URL marks a social
		// login; it is reset even for commands that return false.
		LocalModel.setSharedPreference("facebook_user", "false");

		if (command.equals(CUSTOM_URL_COMMAND_LOGIN))
		{
			final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

			// Only keys present in the URL are written; absent ones keep their previous stored
			// values.
			for (Map.Entry<String, String> entry : urlArguments.entrySet())
			{
				if (entry.getKey().equals("username"))
					LocalModel.setSharedPreference("username", entry.getValue());

				if (entry.getKey().equals("app_key"))
					LocalModel.setSharedPreference("app_key", entry.getValue());

				if (entry.getKey().equals("facebook_user"))
					LocalModel.setSharedPreference("facebook_user", entry.getValue());

				if (entry.getKey().equals("authentication_token"))
					LocalModel.setSharedPreference("authentication_token", entry.getValue());
			}

			mainActivity.initializeWebExternalBehavior(mainActivity);
			result = true;
		}
		else if (command.equals(CUSTOM_URL_COMMAND_GUEST))
		{
			LocalModel.setSharedPreference("username", "Guest");
			LocalModel.setSharedPreference("app_key", null);
			// A guest stores the command word itself as its token and a null app key.
			LocalModel.setSharedPreference("authentication_token", command);

			mainActivity.initializeWebExternalBehavior(mainActivity);
			result = true;
		}

		return (result);
	}

	/**
	 * Deletes the whole shared web cache directory, the directory itself included; the other trim
	 * methods do the same for their own cache directories.
	 */
	public static void trimSharedCache(Context context)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		File file = LocalModel.getSharedWebCacheDirectory(context);

		if ((file != null) && file.isDirectory())
		{
			deleteDir(file);
		}
	}

	public static void trimPrivatePhotoCache(Context context)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		File file = LocalModel.getPrivatePhotoCacheDirectory(context);

		if ((file != null) && file.isDirectory())
		{
			deleteDir(file);
		}
	}

	public static void trimPrivateVideoCache(Context context)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		File file = LocalModel.getPrivateVideoCacheDirectory(context);

		if ((file != null) && file.isDirectory())
		{
			deleteDir(file);
		}
	}

	public static void trimPrivateAudioCache(Context context)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		File file = LocalModel.getPrivateAudioCacheDirectory(context);

		if ((file != null) && file.isDirectory())
		{
			deleteDir(file);
		}
	}

	public static void trimPrivateCache(Context context)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		File file = LocalModel.getPrivateWebCacheDirectory(context);

		if ((file != null) && file.isDirectory())
		{
			deleteDir(file);
		}
	}

	/**
	 * Depth first: children are deleted before their directory, and the first failure stops the
	 * walk and returns false, leaving the rest in place. A plain file is just deleted. Callers
	 * pass non-null files.
	 */
	private static boolean deleteDir(File dir)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if ((dir != null) && dir.isDirectory())
		{
			String[] children = dir.list();

			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
				{
					boolean success = deleteDir(new File(dir, children[i]));

					if (!success)
					{
						return false;
					}
				}
			}
		}

		// The directory is empty now and can be deleted
		return dir.delete();
	}

	/**
	 * Any URL containing play.google.com, not just ones that start with it.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isCustomGooglePlay(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		return (url.toLowerCase().trim().contains("play.google.com"));
	}

	/**
	 * Opens the link with ACTION_VIEW so a store app can take it; a missing handler shows an error
	 * dialog. Always returns true.
	 */
	private boolean loadGooglePlayURL(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
			{
				getMainActivity().startActivity(intent);
			}
			else
			{
				throw new Exception(getResources().getString(R.string.error_app_not_available));
			}
		}
		catch (Exception ex)
		{
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_google_play), ex.getMessage());
		}

		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomTwitter(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		return (url.toLowerCase().trim().startsWith("twitter:"));
	}

	/**
	 * Uses the decoded message argument, whitespace collapsed, as the tweet text and reports
	 * success or failure as a sharing event. Always returns true.
	 */
	private boolean loadTwitterURL(String url, String clipID)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		String twitterURL = null;
		String twitterText = null;

		final Map<String, String> urlArguments = Network.parseAndDecodeURLArguments(url);

		for (Map.Entry<String, String> entry : urlArguments.entrySet())
		{
			try
			{
				if (entry.getKey().equals("message"))
					twitterText = URLDecoder.decode(entry.getValue(), "UTF-8").replaceAll("\\s+", " ");
			}
			catch (Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
			}
		}

		try
		{
			Intent twitterIntent = General.getTwitterIntent(twitterText);

			if (twitterIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
			{
				getMainActivity().startActivity(twitterIntent);
			}
			else
			{
				throw new Exception(getResources().getString(R.string.error_app_not_available));
			}

			getMainActivity().sharingEventTwitter(clipID, true, twitterText);
		}
		catch (Exception ex)
		{
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_twitter), ex.getMessage());
			getMainActivity().sharingEventTwitter(clipID, false, String.format("%s - %s", twitterURL, ex.getMessage()));
		}

		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomDial(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		return (url.toLowerCase().trim().startsWith("tel:"));
	}

	/**
	 * Hands the tel: URL to the dial intent from General; no handler check is made here.
	 */
	private boolean loadDialActivity(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		getMainActivity().startActivity(General.getDialIntent(url));
		return true;
	}

	private boolean isCustomNielsenAppSdk(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		return (url.toLowerCase().trim().startsWith("nielsenappsdk:"));
	}

	/**
	 * The full URL is passed to the AppSdk opt-out call; its command "0" or "1" then picks the
	 * opt-in or opt-out toast, after history is flagged and the screen goes back. Nothing happens
	 * without an AppSdk instance.
	 */
	private boolean handleNielsenAppSdkURL(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		AppSdk appSdk = LocalModel.getNielsenAppSdk();

		if (appSdk != null)
		{
			appSdk.userOptOut(url);

			String optOut = Network.parseURLCommand(url);

			if (optOut != null)
			{
				clearHistory();
				getMainActivity().onBackPressed();

				if (optOut.equals("0"))
					getMainActivity().showToast(getResources().getString(R.string.nielsen_opt_in), true);
				else if (optOut.equals("1"))
					getMainActivity().showToast(getResources().getString(R.string.nielsen_opt_out), true);
			}
		}

		return true;
	}

	private boolean isCustomNielsen(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }
		return (url.toLowerCase().trim().startsWith("nielsen:"));
	}

	/**
	 * Only the command close does anything: history is flagged and the screen goes back. Always
	 * returns true.
	 */
	private boolean handleNielsenURL(String url)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		String close = Network.parseURLCommand(url);

		if ((close != null) && close.toLowerCase().trim().equals("close"))
		{
			clearHistory();
			getMainActivity().onBackPressed();
		}

		return true;
	}

	/**
	 * URLs ending in .mp3 go to an audio app in a new task; false on any failure, which lets the
	 * WebView load the URL itself.
	 */
	protected boolean loadAudioActivity(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = false;

		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			getMainActivity().startActivity(intent);

			result = true;
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Same as loadAudioActivity for .mp4 and .3gp URLs; also the fallback used when full-screen
	 * playback fails.
	 */
	protected boolean loadVideoActivity(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = false;

		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			getMainActivity().startActivity(intent);

			result = true;
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	@SuppressLint("NewApi")
	protected boolean loadYouTubeActivity(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = true;

		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url.split("v=")[1])).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The fade animation needs ActivityOptions, available only after API 15.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				ActivityOptions options = ActivityOptions.makeCustomAnimation(getMainActivity(), R.anim.fade_in_anim, R.anim.fade_out_anim);
				getMainActivity().startActivity(intent, options.toBundle());
			}
			else
			{
				getMainActivity().startActivity(intent);
			}
		}
		catch (Exception ex)
		{
			result = false;
		}

		return result;
	}

	/**
	 * For non-http links such as other apps' schemes: returns true only when a handler exists and
	 * was started; otherwise false lets the WebView try the URL.
	 */
	private boolean loadExternalActivity(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
			{
				startActivity(intent);

				// A standalone webview is closed once the external activity is open
				if (this instanceof WebViewFragment)
					getMainActivity().onBackPressed();

				return true;
			}
		}
		catch (Exception ex)
		{
		}

		return false;
	}

	/**
	 * Images are only downloaded for caching as attachments, never shown in a view.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		return false;
	}

	/**
	 * Collects the cached image Uris; when the count reaches mAttachementCount it sends one email
	 * with the HTML body and every Uri as EXTRA_STREAM. Any failure falls back to the plain email
	 * without attachments.
	 */
	@Override
	public void onImageCached(Uri uri, Bitmap bitmap)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			mAttachementUri.add(uri);

			// Launch the email once every attachment has been cached
			if (mAttachementUri.size() == mAttachementCount)
			{
				// The text is left null here and set below as styled HTML, so formatting survives
				// in the mail body.
				Intent emailIntent = General.getEmailIntent(mEmailSubject, null, mEmailTo);
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mEmailText, null, null));

				if (emailIntent.resolveActivity(LocalModel.getContext().getPackageManager()) == null)
				{
					throw new Exception(getResources().getString(R.string.error_app_not_available));
				}

				getMainActivity().startActivity(emailIntent.putExtra(Intent.EXTRA_STREAM, mAttachementUri));
			}
		}
		catch (Exception ex)
		{
			// Fall back to an email without attachments
			Intent emailIntent = General.getEmailIntent(mEmailSubject, mEmailText, mEmailTo);

			if (emailIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
			{
				getMainActivity().startActivity(emailIntent);
			}
			else
			{
				getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_email), ex.getMessage());
				getMainActivity().sharingEventEmail(mEmailClipId, false, String.format("%s : %s - %s", mEmailSubject, mEmailText, ex.getMessage()));
			}
		}
	}

	/**
	 * Handles page load errors, decides which links leave the WebView, and drives the progress
	 * indicator and history setup.
	 */
	private class ClipWebViewClient extends WebViewClient
	{
		/**
		 * Stops the load, flags history, shows a blank page and offers a dialog whose retry
		 * reloads mInitialURL and whose cancel leaves the screen.
		 */
		@Override
		public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(webview, errorCode, description, failingUrl);
			try { General.Log.e(); } catch (Exception logEx) { }

			mWebView.stopLoading();
			clearHistory();

			mWebView.loadUrl("about:blank");

			getMainActivity().onGeneralDialog(false, null, getResources().getString(R.string.general_error_title), getResources().getString(R.string.general_service_error_message),
				null, getResources().getString(R.string.action_try_again), true, true, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try { General.Log.v(); } catch (Exception logEx) { }
					mWebView.loadUrl(mInitialURL);
				}
			}, getResources().getString(R.string.action_cancel), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try { General.Log.v(); } catch (Exception logEx) { }
					getMainActivity().onBackPressed();
				}
			});
		}

		@Override
		public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error)
		{
			try { General.Log.w(); } catch (Exception logEx) { }
		}

		/**
		 * Checks run in order and the first match wins: custom schemes first, then extensions
		 * (case-sensitive, so "a.mp3?x=1" stays in the WebView), YouTube watch pages, other
		 * non-http schemes, and finally default handling for http and https.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url)
		{
			try { General.Log.v(url); } catch (Exception logEx) { }

			boolean result = false;
			// Read once for the twitter handler's sharing event.
			String clipId = General.getText(BaseWebViewFragment.this.mClip, "clip-id");

			// Check for any URLs that match custom handlers for processing
			if (isCustomURL(url))
			{
				result = loadCustomURL(url, mClip);
			}
			else if (isCustomGooglePlay(url))
			{
				result = loadGooglePlayURL(url);
			}
			else if (isCustomTwitter(url))
			{
				result = loadTwitterURL(url, clipId);
			}
			else if (isCustomDial(url))
			{
				result = loadDialActivity(url);
			}
			else if (isCustomNielsenAppSdk(url))
			{
				result = handleNielsenAppSdkURL(url);
			}
			else if (isCustomNielsen(url))
			{
				result = handleNielsenURL(url);
			}
			// Attempt to launch oem applications else load the url in the webview
			else if (url.endsWith(".mp3"))
			{
				result = loadAudioActivity(url);
			}
			else if (url.endsWith(".mp4") || url.endsWith(".3gp"))
			{
				result = loadVideoActivity(url);
			}
			else if (url.contains(".youtube.com/watch"))
			{
				result = loadYouTubeActivity(url);
			}
			else if (!url.startsWith("http")) // Load external oem activity
			{
				result = loadExternalActivity(url);
			}
			else
			{
				// Do the default processing
				result = super.shouldOverrideUrlLoading(webview, url);
			}

			return result;
		}

		/**
		 * Shows the progress bar immediately for every page start; onPageFinished hides it.
		 */
		@Override
		public void onPageStarted(WebView webview, String url, Bitmap favicon)
		{
			super.onPageStarted(webview, url, favicon);
			try { General.Log.v(url); } catch (Exception logEx) { }

			EnableProgressIndicator(0);
		}

		/**
		 * With tag "0": about:blank only reveals the view; any real page clears history, marks the
		 * tag "1", clears the progress message and reveals the view. Pending script then runs and
		 * the progress indicator is hidden.
		 */
		@Override
		public void onPageFinished(WebView webview, String url)
		{
			super.onPageFinished(webview, url);
			try { General.Log.v(url); } catch (Exception logEx) { }

			if (mSSLErrorReceived)
			{
				mSSLErrorReceived = false;
				mWebView.loadUrl(mInitialURL);
			}
			else
			{
				if (mWebView.getTag().equals(INITIALIZE_WEBVIEW_HISTORY))
				{
					if (url.equals("about:blank"))
					{
						mWebView.setVisibility(View.VISIBLE);
					}
					else
					{
						mWebView.clearHistory();
						mWebView.setTag(WEBVIEW_HISTORY_INITIALIZED);
						setProgressMessage("");
						onFadeViewInEnd(mWebView); // Show the web view
					}
				}

				// This is the point where the web container is known to be loaded, so a clip
				// script held by setJavascript can now run.
				loadPendingJavascript();

				DisableProgressIndicator();
			}
		}
	}

	/**
	 * Also serves as completion listener for the full-screen VideoView so the end of playback
	 * closes full screen.
	 */
	private class ClipWebChromeViewClient extends WebChromeClient implements
		MediaPlayer.OnCompletionListener
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			try { General.Log.v(consoleMessage.message()); } catch (Exception logEx) { }
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			try { General.Log.v(); } catch (Exception logEx) { }
			// The page gets the location only when the user allows it, for this page's origin and
			// this time only.
			getMainActivity().onGeneralDialog(false, null, getResources().getString(R.string.general_warning_location_access_required_title), origin, null,
				getResources().getString(R.string.action_ok), true, false, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Allows the origin for this request only, without remembering the choice.
						callback.invoke(origin, true, false);
					}
				}, getResources().getString(R.string.action_cancel), new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						callback.invoke(origin, false, false);
					}
				});
		}

		/**
		 * Only FrameLayout custom views are handled: a focused VideoView child is used directly,
		 * otherwise the video URI is read through reflection and played in a new VideoView; either
		 * way the container is then shown full screen.
		 */
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
		{
			try { General.Log.v(); } catch (Exception logEx) { }

			try
			{
				if (view instanceof FrameLayout)
				{
					mCustomViewCallback = callback;
					mVideoViewContainer = (FrameLayout)view;

					if (mVideoViewContainer.getFocusedChild() instanceof VideoView)
					{
						// Video has been opened in a html 5 video tag
						mVideoView = (VideoView)mVideoViewContainer.getFocusedChild();
					}
					else
					{
						// Video has been opened in full screen mode
						Uri uri = fetchURIFromHTML5VideoFullScreen(view);
						// When no URI is found no new VideoView is made, and the container is
						// shown without playback.
						if (uri != null)
						{
							mVideoView = new VideoView(getMainActivity());
							mVideoView.setVideoURI(uri);
						}
					}

					// Start the video playing for both cases
					startFullScreenVideoPlayback(this);
				}
			}
			catch (Exception ex)
			{
				try { General.Log.v(ex.getMessage()); } catch (Exception logEx) { }
			}
		}

		/**
		 * The WebView asks to leave full screen; the same teardown is used on completion and by
		 * goBack.
		 */
		@Override
		public void onHideCustomView()
		{
			try { General.Log.v(); } catch (Exception logEx) { }
			stopFullScreenVideoPlayback();
		}

		// Video play completed callback
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Stops the player, ignoring any error from stop, before leaving full screen.
			try { General.Log.v(); } catch (Exception logEx) { }

			if (mp != null)
			{
				try
				{
					mp.stop();
				}
				catch (Exception ex)
				{
				}
			}

			stopFullScreenVideoPlayback();
		}

		/**
		 * Reads the URI field of a private platform video class by reflection; where that class
		 * does not exist the lookup throws and null is returned.
		 */
		private Uri fetchURIFromHTML5VideoFullScreen(View view)
		{
			try { General.Log.v(); } catch (Exception logEx) { }

			Uri uri = null;

			try
			{
				// Unfortunately full screen video is embedded in a private class
				// Getting the HTML5VideoFullScreen object from within the full screen video
				Field html5VideoFullScreenField = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
				html5VideoFullScreenField.setAccessible(true);

				Object html5VideoFullScreenInstance = html5VideoFullScreenField.get(((FrameLayout)view).getFocusedChild());

				// Getting mUri from HTML5VideoView - HTML5VideoView superclass of HTML5VideoFullScreen
				Field uriField = html5VideoFullScreenField.getType().getSuperclass().getDeclaredField("mUri");
				uriField.setAccessible(true);

				uri = (Uri)uriField.get(html5VideoFullScreenInstance);
			}
			catch (Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
			}

			return uri;
		}
	}

	/**
	 * Reacts only to player mode changes: stop or done tells the page this clip ended when the PIN
	 * is playing this clip, and hides the player bar; started hides the busy view shown by
	 * startAudio.
	 */
	@Override
	protected void onAppPreferencesChanged(String preference, String value)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// React to player state changes
		if (preference.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
		{
			if ((value != null))
			{
				if ((value == "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || (value == "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))
				{
					// PIN completed, notify HTML5 layer
					String uniqueID = General.getText(mClip, "inline-play-url");
					String pinUniqueID = getMainActivity().getPINUniqueID();

					// Both ids must be non-empty and equal, so another clip's playback never
					// reports an end to this page.
					if (!TextUtils.isEmpty(uniqueID) && !TextUtils.isEmpty(pinUniqueID) && uniqueID.equals(pinUniqueID))
					{
						String url = String.format(JAVASCRIPT_AUDIO_END, uniqueID);
						mWebView.loadUrl(url);
					}

					getMainActivity().hideAudioPlayerBarFragment();
				}
				else if (value == "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED")
				{
					BusyView.Hide();
				}
			}
		}
	}

	/**
	 * Handles the photo and video chooser result: a successful upload start returns with the
	 * progress still shown until onCapture; every other path, such as cancel, missing clip id, no
	 * capture target or an unsupported file, tells the page mediaCancel and hides progress.
	 * Exceptions are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			if (requestCode == FILE_CHOOSER_RESULT_CODE)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// Set capture busy indicator
					setProgressMessage(getResources().getString(R.string.loading_media));
					EnableProgressIndicator(0);

					if (mClipID != null)
					{
						if (mCapturePhotoURL != null)
						{
							if (postPhoto(data))
								return;
						}
						else if (mCaptureVideoURL != null)
						{
							if (postVideo(data))
								return;
						}
					}
				}

				mWebView.loadUrl("javascript:Clip.html5.mediaCancel();");
				DisableProgressIndicator();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns false only for an unsupported or unresolved file, after a warning; otherwise starts
	 * an asynchronous upload whose result arrives in onCapture.
	 */
	private boolean postPhoto(Intent data)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = true;

		Uri uri = null;
		String mediaType;
		String mediaPath;

		try
		{
			// No Uri means the camera wrote the file, so data is nulled to select the capture
			// branch below.
			if ((uri = data.getData()) == null)
				data = null;
		}
		catch (Exception ex)
		{
			data = null;
		}

		// The capture branch assumes the camera wrote clip-id.jpeg; the type is set, not read from
		// the file.
		if (data == null)
		{
			// Using capture file
			mediaPath = String.format("%s/%s.jpeg", LocalModel.getPrivatePhotoCacheDirectory(LocalModel.getContext()).getAbsolutePath(), mClipID);
			mediaType = "image/jpeg";
		}
		else
		{
			// Using pick file
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				mediaPath = getRealPathFromURIOlder(getMainActivity(), uri);
			}
			else
			{
				mediaPath = getRealPathFromURINewer(getMainActivity(), uri);
			}

			// A picked file's type comes from the content resolver; only image/jpeg and image/png
			// pass the check below, so image/gif is refused.
			mediaType = getMainActivity().getContentResolver().getType(uri);
		}

		// Perform final check on the image
		if ((mediaPath == null) ||
			(mediaType == null) ||
			!mediaType.startsWith("image/") ||
			(!mediaType.endsWith("/jpeg") && !mediaType.endsWith("/png")))
		{
			// File is not supported
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_image_unsupported_error_title), getResources().getString(R.string.general_warning_media_uploaded_image_unsupported_error_message));
			result = false;
		}
		else
		{
			// Post photo
			new CaptureMediaAdapter(this).postPhoto(mCapturePhotoURL, mediaPath, mediaType, mClipID);
		}

		return (result);
	}

	/**
	 * Same flow as postPhoto for clip-id.mp4; only video/mpeg and video/mp4 pass, so a picked
	 * video/3gpp file is refused.
	 */
	private boolean postVideo(Intent data)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		boolean result = true;

		Uri uri = null;
		String mediaType;
		String mediaPath;

		try
		{
			if ((uri = data.getData()) == null)
				data = null;
		}
		catch (Exception e)
		{
			data = null;
		}

		if (data == null)
		{
			// Using capture file
			mediaPath = String.format("%s/%s.mp4", LocalModel.getPrivateVideoCacheDirectory(LocalModel.getContext()).getAbsolutePath(), mClipID);
			mediaType = "video/mp4";
		}
		else
		{
			// Using pick file
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				mediaPath = getRealPathFromURIOlder(getMainActivity(), uri);
			}
			else
			{
				mediaPath = getRealPathFromURINewer(getMainActivity(), uri);
			}

			mediaType = getMainActivity().getContentResolver().getType(uri);
		}

		// Perform final check on the video
		if ((mediaPath == null) ||
			(mediaType == null) ||
			!mediaType.startsWith("video/") ||
			(!mediaType.endsWith("/mpeg") && !mediaType.endsWith("/mp4")))
		{
			// File is not supported
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_video_unsupported_error_title), getResources().getString(R.string.general_warning_media_uploaded_video_unsupported_error_message));
			result = false;
		}
		else
		{
			// Post video
			new CaptureMediaAdapter(this).postVideo(mCaptureVideoURL, mediaPath, mediaType, mClipID);
		}

		return (result);
	}

	/**
	 * Loads the _data column for the Uri synchronously on the calling thread; null when there is
	 * no row or anything throws.
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromURIOlder(Context context, Uri contentUri)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		String result = null;

		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
			Cursor cursor = loader.loadInBackground();

			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
			{
				result = cursor.getString(column_index);
			}
		}
		catch (Exception ex)
		{
		}

		return (result);
	}

	/**
	 * Turns a document Uri into a file path through the media store: the document id "image:1234"
	 * gives id "1234", which selects the row by _ID. Any failure, such as a Uri that is not a
	 * document or an id without a colon, falls back to getRealPathFromURIOlder.
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromURINewer(Context context, Uri contentUri)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		String filePath = null;

		try
		{
			String wholeID = DocumentsContract.getDocumentId(contentUri);

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst())
			{
				filePath = cursor.getString(columnIndex);
			}

			// Closed only on success; the fallback path does its own query.
			cursor.close();
		}
		catch (Exception ex)
		{
			// This should handle any backwards compatibility cases
			filePath = getRealPathFromURIOlder(context, contentUri);
		}

		return filePath;
	}

	/**
	 * A null id reports error '-1'; a true result reports the id and shows the success warning; a
	 * false result reports an error for the id. Every path, the early return included, hides the
	 * progress indicator in finally.
	 */
	@Override
	public void onCapture(String id, String clipID, Boolean result)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			String code;

			if (id == null)
			{
				code = String.format("javascript:Clip.html5.mediaUploadError('-1');");
				mWebView.loadUrl(code);
			}
			else
			{
				if (result)
				{
					code = String.format("javascript:Clip.html5.mediaUpload('%s');", id);
					mWebView.loadUrl(code);
					getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_title), getResources().getString(R.string.general_warning_media_uploaded_message));
					return;
				}

				code = String.format("javascript:Clip.html5.mediaUploadError('%s');", id);
				mWebView.loadUrl(code);
			}

			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_error_title), getResources().getString(R.string.general_warning_media_uploaded_error_message));
		}
		finally
		{
			DisableProgressIndicator();
		}
	}

	/**
	 * Errors from the feed, image or upload callbacks are only logged.
	 */
	@Override
	public void onException(Exception ex)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
	}

	/**
	 * Waits 5 seconds, then reloads mInitialURL and dismisses the dialog only if the network is
	 * still available.
	 */
	@Override
	protected void onNetworkAvailable()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// Reload after a short delay
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try { General.Log.v(); } catch (Exception logEx) { }

				if (LocalModel.isNetworkAvailable())
				{
					getMainActivity().onDismissDialog();
					mWebView.loadUrl(mInitialURL);
				}
			}
		}, 5000);
	}

	@Override
	protected void onNetworkUnvailable()
	{
	}

	/**
	 * The clip arrives as a JSON string under "item"; a missing or malformed string leaves mClip
	 * unchanged.
	 */
	private void loadPayload()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		Bundle bundle = getArguments();

		if (bundle != null)
		{
			final String clip = bundle.getString("item");

			if (clip != null)
			{
				try
				{
					setClip(new JSONObject(clip));
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Lets subclasses stop requestLocationUpdates from warning and asking for permission.
	 */
	protected void showLocationDialog(boolean show)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// This will control the display of the location dialog.
		mShowLocationDialog = show;
	}

	protected JSONObject getClip()
	{
		return mClip;
	}

	protected void setClip(JSONObject clip)
	{
		mClip = clip;
	}

	/**
	 * When the PIN is already playing this clip, re-registers this fragment as the PIN's cell 250
	 * ms later, on a Handler for the current thread, so progress and end events reach the page
	 * again.
	 */
	protected void registerClip()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if ((mClip != null) && getMainActivity().isPINStarted())
		{
			final String clipID = General.getText(mClip, "clip-id");
			final String playlistID = General.getText(mClip, "playlist_id");
			final String audioType = General.getText(mClip, "clip-type-text");
			final String uniqueID = General.getText(mClip, "inline-play-url");

			// Register only when this clip is the one the PIN is playing
			String pinUniqueID = getMainActivity().getPINUniqueID();
			if (!TextUtils.isEmpty(uniqueID) && !TextUtils.isEmpty(pinUniqueID) && uniqueID.equals(pinUniqueID))
			{
				final BaseWebViewFragment fragment = this;

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						getMainActivity().registerPINCell(fragment, null, uniqueID, clipID, playlistID, audioType);
					}
				}, 250);
			}
		}
	}

	protected String getInitialURL()
	{
		return (mInitialURL);
	}

	/**
	 * Same as the two-argument form without cookie trimming.
	 */
	protected void setInitialURL(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		setInitialURL(url, false);
	}

	/**
	 * Reloads the current initial URL and resets history setup; nothing happens if none was set.
	 */
	public void refreshURL()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mInitialURL != null)
		{
			setInitialURL(mInitialURL, false);
		}
	}

	/**
	 * Every page or script load goes through here: location updates stop, the tag returns to "0"
	 * so the next finished page clears history, and mClearHistory is reset. A null URL is stored
	 * but nothing is loaded.
	 */
	protected void setInitialURL(String url, boolean trimSessionCookies)
	{
		try { General.Log.v(url); } catch (Exception logEx) { }

		stopListeningForLocationUpdates();

		mWebView.setTag(INITIALIZE_WEBVIEW_HISTORY);
		mClearHistory = false;

		mInitialURL = url;

		if (mInitialURL != null)
		{
			if (trimSessionCookies)
			{
				try { General.Log.d(String.format("URL: %s", mInitialURL)); } catch (Exception logEx) { }
				// trimSessionCookies returns the same URL; only the cookies are changed before
				// loading.
				url = trimSessionCookies(mInitialURL);
				mWebView.loadUrl(url);
			}
			else
			{
				mWebView.loadUrl(mInitialURL);
			}
		}
	}

	/**
	 * For a clip detail fragment using the web container, clip script needs the container loaded:
	 * if another page is shown or loading is below 100 percent, the script waits as pending and
	 * the container is loaded if needed. Otherwise the script is loaded at once.
	 */
	protected void setJavascript(String code)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (LocalModel.webContainerEnabled() && this instanceof ClipDetailWebFragment)
		{
			String url = mWebView.getUrl();
			int progress = mWebView.getProgress();

			// Enforce a the webcontainer is loaded prior to loading a clip
			if (!url.startsWith(LocalModel.getMAMSWebContainerURL()) || (progress < 100))
			{
				setPendingJavascript(code);

				if (!url.startsWith(LocalModel.getMAMSWebContainerURL()))
					setInitialURL(LocalModel.getMAMSWebContainerURL());

				return;
			}
		}

		setInitialURL(code);
	}

	/**
	 * Only one script is held; a second call replaces the first.
	 */
	protected void setPendingJavascript(String code)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		mPendingJavascript = code;
	}

	/**
	 * Runs the held script once and clears it; other fragments never run pending script.
	 */
	private void loadPendingJavascript()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (LocalModel.webContainerEnabled() && this instanceof ClipDetailWebFragment)
		{
			if (mPendingJavascript != null)
			{
				setInitialURL(mPendingJavascript);
				setPendingJavascript(null);
			}
		}
	}

	/**
	 * Returns true when back was handled in place (full-screen video closed or a history step) and
	 * false when the page was reset instead, so the caller can act further.
	 */
	protected boolean goBack()
	{
		boolean result = true;

		try { General.Log.v(); } catch (Exception logEx) { }

		// A container without a VideoView is only hidden and back handling continues.
		if (mVideoViewContainer != null)
		{
			if (mVideoView != null)
			{
				stopFullScreenVideoPlayback();
				return result;
			}
			else
			{
				mVideoViewContainer.setVisibility(View.GONE);
			}
		}

		mWebView.stopLoading();

		// History is used only if clearHistory was not called since the last setInitialURL.
		if (!mClearHistory && mWebView.canGoBack())
		{
			// On the web container page, back clears the current clip through script instead of
			// leaving the container.
			if (LocalModel.webContainerEnabled() && this instanceof ClipDetailWebFragment && mWebView.getUrl().startsWith(LocalModel.getMAMSWebContainerURL()))
			{
				// Clear clip and show default web container
				setInitialURL(JAVASCRIPT_CLEAR_CLIP);
				result = false;
			}
			else
			{
				mWebView.goBack();
			}
		}
		else if (LocalModel.webContainerEnabled() && this instanceof ClipDetailWebFragment)
		{
			// Without usable history a clip detail fragment reloads the container; other fragments
			// show a blank page.
			setInitialURL(LocalModel.getMAMSWebContainerURL());
			result = false;
		}
		else
		{
			mWebView.loadUrl("about:blank");
			result = false;
		}

		return result;
	}

	/**
	 * Only sets the flag that makes goBack ignore WebView history until the next setInitialURL;
	 * the WebView history itself is kept.
	 */
	protected boolean clearHistory()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		mClearHistory = true;
		return true;
	}

	/**
	 * Keeps only the user email cookie for the URL. Example: cookies "a=1; mobile_user_email=x"
	 * store " mobile_user_email=x", then every cookie is removed and that token is set again for
	 * the URL. With no stored token the cookies are left alone.
	 */
	private String trimSessionCookies(String url)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		CookieManager cookieManager = CookieManager.getInstance();

		try
		{
			if (cookieManager.getCookie(url) != null)
			{
				// Tokens are split on ";" only, so all but the first keep a leading space; the key
				// is trimmed before comparing.
				String[] tokens = cookieManager.getCookie(url).split(";");

				for (String string : tokens)
				{
					if (string.split("=")[0].trim().equals(USERNAME_COOKIE))
					{
						LocalModel.setSharedPreference(USERNAME_COOKIE, string);
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		String cookie = LocalModel.getSharedPreference(USERNAME_COOKIE, null);

		if (cookie != null)
		{
			cookieManager.removeAllCookie();
			cookieManager.setCookie(url, cookie);
		}

		return (url);
	}

	/**
	 * Replaces the activity content with the video container, starts the VideoView if there is
	 * one, and then, even after a failure, hides the action bar and allows sensor rotation.
	 */
	@SuppressLint("InlinedApi")
	private void startFullScreenVideoPlayback(WebChromeClient whcc)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			if (mVideoViewContainer != null)
			{
				getMainActivity().setContentView(mVideoViewContainer);

				mVideoViewContainer.setVisibility(View.VISIBLE);
				if (mVideoView != null)
				{
					// The chrome client passed in is the completion listener, so the end of the
					// video tears full screen down.
					mVideoView.setOnCompletionListener((MediaPlayer.OnCompletionListener)whcc); // notify web view that it completed

					mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra)
						{
							boolean result = false;

							// Fall back to an external player for the video source
							if ((mVideoSource != null) && (mVideoSource.length() > 0))
							{
								// Returning true stops further error handling; false when the page
								// never reported a video source.
								result = loadVideoActivity(mVideoSource);
							}

							return result;
						}
					});

					mVideoView.requestFocus();
					mVideoView.start();
				}
			}
		}
		catch (Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
		}

		getActionbar().hide();
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * Restores the activity layout, stops and drops the VideoView, hides the container and tells
	 * the WebView its custom view is gone; then shows the action bar and locks portrait. Fields
	 * are nulled, so a second call does little.
	 */
	private void stopFullScreenVideoPlayback()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		try
		{
			getMainActivity().restoreContentView();

			if (mVideoViewContainer != null)
			{
				if (mVideoView != null)
				{
					mVideoViewContainer.removeView(mVideoView);
					mVideoView.stopPlayback();
					mVideoView = null;
				}

				mVideoViewContainer.setVisibility(View.GONE);
				mVideoViewContainer = null;
			}

			if (mCustomViewCallback != null)
			{
				mCustomViewCallback.onCustomViewHidden();
				mCustomViewCallback = null;
			}
		}
		catch (Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
		}

		getActionbar().show();
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Setting text does not show it; EnableProgressIndicator shows the message only when its text
	 * is non-empty.
	 */
	protected void setProgressMessage(String message)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		mProgressMessage.setText(message);
	}

	/**
	 * Only acts once the progress bar has been found; hiding also removes messages with what 0
	 * from the delayed-show handler.
	 */
	protected void setProgressBarVisibility(int visibility)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mProgressBar != null)
		{
			if ((mProgressBarHandler != null) && (visibility != View.VISIBLE))
				mProgressBarHandler.removeMessages(0);

			mProgressBar.setVisibility(visibility);
		}
	}

	/**
	 * Shows the bar at once when it exists.
	 */
	protected void EnableProgressIndicator()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mProgressBar != null)
			EnableProgressIndicator(0);
	}

	/**
	 * A delay of 0 shows the bar at once; a positive delay queues one delayed show, only when no
	 * handler exists yet, so later delayed calls do nothing until DisableProgressIndicator clears
	 * it.
	 */
	protected void EnableProgressIndicator(long delayMillis)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mProgressBar != null)
		{
			if (delayMillis == 0)
			{
				mProgressBar.setVisibility(View.VISIBLE);
			}
			else if (mProgressBarHandler == null)
			{
				mProgressBarHandler = new Handler();
				mProgressBarHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try { General.Log.v(); } catch (Exception logEx) { }

						if (mProgressBarHandler != null)
							mProgressBar.setVisibility(View.VISIBLE);
					}
				}, delayMillis);
			}
		}

		// The message appears only if setProgressMessage gave it text, e.g. the loading media text
		// during uploads.
		if ((mProgressMessage != null) && (mProgressMessage.getText() != null) && (mProgressMessage.getText().length() > 0))
		{
			mProgressMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nulling the handler makes an already queued delayed show skip its setVisibility call.
	 */
	protected void DisableProgressIndicator()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (mProgressBar != null)
		{
			if (mProgressBarHandler != null)
			{
				mProgressBarHandler.removeMessages(0);
				mProgressBarHandler = null;
			}

			mProgressBar.setVisibility(View.INVISIBLE);
		}

		if (mProgressMessage != null)
		{
			mProgressMessage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Always makes the fragment's WebView visible, whatever view is passed; onPageFinished also
	 * calls it directly.
	 */
	@Override
	public void onFadeViewInEnd(View view)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		mWebView.setVisibility(View.VISIBLE); // Make the web view visible
	}

	@Override
	public void onFadeViewOutEnd(View view)
	{
		try { General.Log.v(); } catch (Exception logEx) { }
	}

	/**
	 * Only updates for this clip's inline-play-url reach the page. Duration arrives in
	 * milliseconds and is stored as whole seconds; progress is also converted. Example: progress
	 * 61000 and duration 185500 give audioProgress('id', 61, 185). A duration of 0 keeps the
	 * earlier value.
	 */
	@Override
	public void setAudioProgress(String uniqueID, String elapsed, int duration, int progress, String remaining)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		if (!TextUtils.isEmpty(uniqueID) && (mClip != null))
		{
			String clipUniqueID = General.getText(mClip, "inline-play-url");

			if (!TextUtils.isEmpty(clipUniqueID) && clipUniqueID.equals(uniqueID))
			{
				if (duration > 0)
				{
					try
					{
						mAudioSegmentDurationSeconds = duration / 1000;
					}
					catch (Exception ex)
					{
						mAudioSegmentDurationSeconds = 0;
					}
				}

				String url = String.format(JAVASCRIPT_AUDIO_PROGRESS, uniqueID, progress / 1000, mAudioSegmentDurationSeconds);
				mWebView.loadUrl(url);
			}
		}
	}
}
