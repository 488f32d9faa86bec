package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.clip.library.view.FeedFeaturedPagingView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.clip.library.view.FeedStreamListGridViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces are how results come back to this fragment: feed family, clip stream,
 * clip materialize and thumbs posts from the model calls made through the base class, image
 * downloads for the sponsored splash and action-bar icon, fade-end events from General, and MoPub
 * banner load, fail and click events for every banner this fragment creates.
 */
public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback,
		IFeedModelCallback, IImageDownloaderCallback,
		INowPlayingThumbsModelPostCallback, IClipStreamModelCallback,
		IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {
	/***********************************************************************
	 *
	 *
	 * CONSTANTS
	 *
	 *
	 * *********************************************************************
	 */
	public static final String SHOW_SPONSORED_SPLASH = ".FeedFragment.SHOW_SPONSORED_SPLASH_";

	/**
	 * Section names for impressions and materialize calls; the call sites pass upper-cased
	 * literals of the same text, so "Now Playing" is sent as "NOW PLAYING".
	 */
	public static final String SECTION_NOW_PLAYING = "Now Playing";
	public static final String SECTION_FEATURED = "Featured";
	public static final String SECTION_GENERAL_FEED = "General Feed";
	/**
	 * Thumb states understood by the favorite button; setNowPlayingThumbState and the favorite
	 * click handler compare and send matching literal strings.
	 */
	private static final String NOW_PLAYING_THUMBS_UP = "thumbs_up";
	private static final String NOW_PLAYING_THUMBS_DOWN = "thumbs_down";

    /**
     * Provider names accepted by isExternalClipProviderSupported and dispatched by
     * processExternalClip. They are compared with the upper-cased name of the first entry in the
     * clip's provider_list, so the JSON may use any case.
     */
    private static final String EXTERNAL_PROVIDER_MOPUB = "MOPUB";
    private static final String EXTERNAL_PROVIDER_MOPUB_BANNER = "MOPUB_BANNER";
    private static final String EXTERNAL_PROVIDER_GOOGLE_DFP = "GOOGLE_DFP";

	/**
	 * Bottom offsets in pixels, before any audio-bar allowance, for shortcut items arranged in an
	 * arc: the centre item rises highest (350), its neighbours 225 and the outer items 100.
	 * getShortcutItemBottomOffset maps a 1-based position and the visible count onto these values.
	 */
	private static final int SHORTCUT_ITEM_FAR_LEFT_BOTTOM = 100;
	private static final int SHORTCUT_ITEM_LEFT_OF_CENTER_BOTTOM = 225;
	private static final int SHORTCUT_ITEM_CENTER_BOTTOM = 350;
	private static final int SHORTCUT_ITEM_RIGHT_OF_CENTER_BOTTOM = 225;
	private static final int SHORTCUT_ITEM_FAR_RIGHT_BOTTOM = 100;

	/***********************************************************************
	 *
	 *
	 * PRIVATE DATA VARS
	 *
	 *
	 * *********************************************************************
	 */
	private boolean mAlreadyEnabled = false;
	/**
	 * Set as soon as processSharedClip schedules the shared clip, so later enables of the same
	 * fragment never show it a second time.
	 */
	private boolean mSharedClipShown = false;

	/**
	 * Feed type flags taken from the "type" argument by loadFeedConfiguration; both stay false for
	 * a general station feed, and at most one can be true.
	 */
	private boolean mArtistFeed = false;
	private boolean mPersonalityFeed = false;

	/**
	 * Theme state. mThemeInitialized flips to true exactly once in initializeThemedControls and
	 * stops loadPayload from rereading layout arguments. The three layout flags are equality tests
	 * on one mThemeLayout string, so at most one of them is true.
	 */
	private boolean mThemeInitialized = false;
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeLayout = null;
	/**
	 * Colour strings handed to Color.parseColor, so they must be in a form it accepts; both
	 * default to black and are replaced by non-empty arguments or station JSON values.
	 */
	private String mThemeColor = "#000000";
	private String mThemeBGColor = "#000000";

	/**
	 * Scroll state from the previous onScroll call, compared with the new values to tell scroll
	 * direction; -1 means no call has happened yet.
	 */
	private int mPriorFirstVisibleItem = -1;
	private int mPriorVisibleItemCount = -1;
	private int mPriorTotalItemCount = -1;

	/**
	 * Sponsored splash state: the splash is loaded at most once per fragment instance, and the
	 * delay in milliseconds is how long the splash stays before fading out in
	 * onShouldImageBeShown.
	 */
	private boolean mSponsorSplashLoaded = false;
	private String mSponsoredPageURL = null;
	private long mSponsoredSplashDelay = 0;

	/**
	 * Start source from the arguments; it selects the start/stop events and decides in loadPayload
	 * whether the feed menu station code is set.
	 */
	private StationFeedStartSource mSource = null;
	/**
	 * The title argument, preferred over the resolved station name by resolveNowPlayingTitle when
	 * non-empty.
	 */
	private String mStationTitle = null;
	private String mStationCode = null;
	private String mPlaylistCode = null;
	/**
	 * Last clip-stream result after categorizeClipStreamResult, as a JSON object string with a
	 * "chits" array. promoteExternalClip and resolveExternalClips rewrite it, getImpressionRow
	 * walks it, and setting it to null makes the next result count as a fresh list for image
	 * prefetching.
	 */
	private String mClipList = null;

	private String mClipShareId = null;

	/**
	 * True while a configure() pass is queued on the handler, so repeated calls before it runs
	 * collapse into one.
	 */
	private boolean mConfiguring = false;

	/**
	 * True when the arguments carry a non-blank "item"; an already enabled prominent-content feed
	 * is only reconfigured by onEnable instead of reloading its payload.
	 */
	private boolean mProminentContent = false;

	/**
	 * From the auto_start argument; together with mStreamAlreadyAutoStarted it lets
	 * onClipStreamResult press the stream button at most once per fragment.
	 */
	private boolean mStreamAutoStart = false;
	private boolean mStreamAlreadyAutoStarted = false;

	/**
	 * Passed to getClipStream as the string "true" or "false" when fetching and polling.
	 */
	private boolean mOnlyNowPlaying = false;

	/**
	 * mStreaming is also sent to getClipStream as a string flag. The two streaming station codes
	 * are captured in onDisable and written back to LocalModel by refreshFeed when the feed comes
	 * back.
	 */
	private boolean mStreaming = false;
	private String mPrimaryStreamingStationCode = null;
	private String mSecondaryStreamingStationCode = null;
	/**
	 * Clip id of the clip shown in the now-playing header; the favorite, lyrics and artwork
	 * handlers send it, and it is null until a header clip has been shown.
	 */
	private String mNowPlayingStuntClipID = null;

	/**
	 * Only mAutomaticPlayBarHandler is used: it is non-null while a delayed redisplay of the audio
	 * bar is pending and is nulled when cancelled.
	 */
	private Handler mAutomaticScrollFeaturedHandler = null;
	private Handler mAutomaticPlayBarHandler = null;

	/**
	 * True while the audio bar is hidden because of scrolling down; onScroll restores it on an
	 * upward scroll, and a 2.5 s timer restores it after scrolling stops.
	 */
	private boolean mAudioBarAutomaticallyHidden = false;

	/**
	 * Dynamic clips from the DYNAMIC_CLIPS preference keyed by clip id, used by
	 * resolveExternalClips to replace external clips whose provider is unsupported; reset on every
	 * clip-stream result.
	 */
	private Map<String, JSONObject> mAdClips;
	/**
	 * Clip ids of non-song now-playing clips; the first can become the header clip, and the rest
	 * are sent comma-joined as entourage ids when the artwork is tapped.
	 */
	private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

	// Ad views shown in the feed
	private Map<String, View> mAdViews;

	// Categorized views shown in the feed
	private Map<String, FeedStreamListCategorizedViewCell> mCategorizedViews;

	// Embedded RSS views shown in the feed
	private Map<String, FeedStreamListEmbeddedRSSView> mEmbeddedRSSViews;

	// Main feed view container, the containing "feed" cell(s), and adapter
	private View mFeedFragmentView;
	/**
	 * Section holding the now-playing header; set by one of the configureNowPlayingFor methods and
	 * moved by onScrollChanged.
	 */
	private View mNowPlayingSectionView;
	private ListView mPlaylistListView;
	/**
	 * Only one of the two playlist adapters is created, chosen by mThemeTiledLayout in
	 * configurePlaylist; the other stays null, so code must pick by layout before using either.
	 */
	private FeedListViewAdapter mFeedListViewAdapter;
	private FeedListGridViewAdapter mFeedListGridViewAdapter;

	// Featured section views and adapter
	private View mFeaturedSectionView;
	/**
	 * The featured list and its adapter exist only when configureFeatured ran, which is outside
	 * the basic, basic-featured and tiled layouts.
	 */
	private ListView mFeaturedListView;
	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;

	// Now Playing views shown along top of feed
	private ImageView mSponsoredSplash;
	/**
	 * Now-playing header widgets. configureNowPlaying binds them according to layout and feed
	 * type, so many remain null in basic, basic-featured or artist feeds, and the callers check
	 * the same layout conditions before touching them.
	 */
	private ImageView mNowPlayingFreeBanner;
	private ImageView mNowPlayingPromotion;
	private TextView mNowPlayingOnAir;
	private TextView mNowPlayingRadio;
	private TextView mNowPlayingStreaming;
	private Switch mSwitchStream;
	private TextView mSwitchText;
	private ImageView mNowPlayingThumbnail;
	private TextView mNowPlayingTitle;
	private TextView mNowPlayingSubtitle;
	private TextView mNowPlayingFavorite;
	private ProgressBar mNowPlayingProgressBar;
	/**
	 * Raw thumb_state of the header clip as sent by the feed or by the thumbs post result.
	 */
	private String mNowPlayingFavoriteState;
	private TextView mNowPlayingLyrics;
	private TextView mNowPlayingArtist;
	private TextView mNowPlayingArtistList;
	private TextView mNowPlayingAlbum;
	/**
	 * Lyrics flag and song-type flag of the header clip; lyrics are only offered when both are
	 * true.
	 */
	private boolean mNowPlayingLyricsAvailable;
	private boolean mNowPlayingSongType;

	/**
	 * Toggle button of the shortcut menu; its tag holds 1 while the menu is open and 0 or null
	 * while closed.
	 */
	private TextView mShortcutToggle;
	private View mShortcutToggleView;

	// Featured items paging view
	private View mFeaturedSectionPagingView;

	// Header view of the playlist list
	private View mPlaylistHeaderView;

	/**
	 * Runs onScrollChanged once after the playlist's first layout so the header sections get their
	 * starting translation, then unregisters itself. The removal method was renamed at API 16,
	 * hence the version check.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mFeedOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		@SuppressLint("NewApi")
		public void onGlobalLayout() {
			onScrollChanged();

			// Only needed once, so stop listening
			ViewTreeObserver viewTreeObserver = mPlaylistListView.getViewTreeObserver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				viewTreeObserver.removeOnGlobalLayoutListener(this);
			} else {
				viewTreeObserver.removeGlobalOnLayoutListener(this);
			}
		}
	};

	private AbsListView.OnScrollListener mFeedOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only when scrolling settles, ad views that are no longer on screen are quieted:
			// publisher views switch to manual impressions and MoPub banners stop autorefreshing.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Exceptions from ad views are swallowed here so a failing ad cannot break list
				// scrolling.
				try {
					if (mAdViews != null) {
						// Update the ad views that are scrolled out of sight
						for (Map.Entry<String, View> entry : mAdViews.entrySet()) {
							View adView = entry.getValue();
							if (adView != null && !adView.isShown()) {
								if (adView instanceof PublisherAdView) {
									((PublisherAdView) adView).setManualImpressionsEnabled(true);
									// Skips the MoPub test for this entry since a publisher view
									// cannot also be a MoPub view.
									continue;
								}
								if (adView instanceof MoPubView
										&& ((MoPubView) adView).getAutorefreshEnabled()) {
									((MoPubView) adView).setAutorefreshEnabled(false);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Hide the audio player bar when scrolling down, restore it when
			// scrolling up.
			if (mAlreadyEnabled && visibleItemCount != totalItemCount) {
				// Direction comes from comparing with the previous call. Up (first item smaller,
				// or same first item with fewer visible) restores a bar that scrolling hid; down
				// hides it. Example: first item going from 3 to 5 hides the bar, 5 to 3 restores
				// it. The enclosing test skips lists that fit on screen entirely.
				if (mAudioBarAutomaticallyHidden
						&& (mPriorFirstVisibleItem > firstVisibleItem
								|| mPriorFirstVisibleItem == firstVisibleItem
								&& mPriorVisibleItemCount > visibleItemCount)) {
					restoreAudioPlayerBar();
					mAudioBarAutomaticallyHidden = false;
				} else if (!mAudioBarAutomaticallyHidden
						&& (mPriorFirstVisibleItem < firstVisibleItem
								|| mPriorFirstVisibleItem == firstVisibleItem
								&& mPriorVisibleItemCount < visibleItemCount
								&& mPriorVisibleItemCount != mPriorTotalItemCount)) {
					hideAudioPlayerBar();
					mAudioBarAutomaticallyHidden = true;
				}
			}

			// Every scroll event cancels the pending redisplay and, while the bar is hidden,
			// starts a new 2.5 s timer, so the bar comes back 2.5 s after the last scroll event.
			cancelRedisplayPlayerBar();
			if (mAudioBarAutomaticallyHidden) {
				automaticallyRedisplayPlayerBar();
			}

			// Kept for the next direction comparison.
			mPriorFirstVisibleItem = firstVisibleItem;
			mPriorVisibleItemCount = visibleItemCount;
			mPriorTotalItemCount = totalItemCount;

			onScrollChanged();
		}
	};

	/**
	 * Click handler for list layouts only; configurePlaylist does not attach it for the tiled
	 * layout.
	 */
	private AdapterView.OnItemClickListener mFeedOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View feedStreamCell,
				int position, long id) {
			// Position 0 is the list header
			if (position > 0) {
				// Position 0 is the header view added in configurePlaylist, so the adapter index
				// is position - 1. Only the two plain list cell types react; other rows such as
				// ads, categorized or RSS cells are ignored.
				if (feedStreamCell instanceof FeedStreamAudioListViewCell) {
					((FeedStreamAudioListViewCell) feedStreamCell).showProgress(true);
				} else {
					if (!(feedStreamCell instanceof FeedStreamListViewCell)) {
						return;
					}
					((FeedStreamListViewCell) feedStreamCell).showProgress(true);
				}

				// The item comes from the list adapter; this listener is never set when the grid
				// adapter is in use.
				FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter
						.getItem(position - 1);
				feedOnItemClick(feedStreamJSONObject, feedStreamCell, position);
			}
		}
	};

	/**
	 * When the busy view closes, the now-playing spinner is hidden and list selections are
	 * cleared; notifying the adapters redraws the cells so any progress indicators go away.
	 */
	private DialogInterface.OnDismissListener mBusyViewOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
				mPlaylistListView.clearChoices();
				if (isGridViewEnabled()) {
					mFeedListGridViewAdapter.notifyDataSetChanged();
				} else {
					mFeaturedListView.clearChoices();
					mFeedFeaturedViewAdapter.notifyDataSetChanged();
					mFeedListViewAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Factory that stores the extras as arguments; nothing is read from them until onCreateView
	 * and onEnable.
	 */
	public static FeedFragment create(Bundle extras) {
		try {
			General.Log.v();
		} catch (Exception eE) {
		}
		FeedFragment feedFragment = new FeedFragment();
		feedFragment.setArguments(extras);

		return (feedFragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The type must be known before initializeControls, because isArtistFeed picks the header
		// layout inflated there.
		mFeedFragmentView = inflater.inflate(R.layout.feed_fragment, container,
				false); // inflate the layout
		// First, determine the type of feed (artist, personality or general
		// feed) and its title.
		loadFeedConfiguration();

		// If an artist feed, style accordingly.
		if (isArtistFeed()) {
			mFeedFragmentView.setBackgroundResource(R.color.color_black);
			configureActionBar();
		}

		// Then configure the page's header controls.
		initializeControls(inflater);

		return mFeedFragmentView; // return view
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Enabling starts right after the view exists; the theme may still be uninitialized at
		// this point, which loadPayload and the feed and clip-stream callbacks handle.
		onEnable();
	}

	@Override
	public boolean onBackPressed(boolean isLocked) {
		// An open shortcut menu consumes the back press by closing itself; otherwise busy
		// indicators are cleared and the base class decides whether to go back.
		boolean bBack = true;
		if (shortcutToggleOpen()) {
			closeShortcutToggle(true);
			bBack = false;
		} else {
			BusyView.Hide();
			if (mNowPlayingProgressBar != null) {
				mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			}
			bBack = super.onBackPressed(isLocked);
		}

		return (bBack);
	}

	@Override
	public void onEnable() {
		// The audio bar is restored first so a bar hidden by scrolling before the last disable
		// comes back.
		restoreAudioPlayerBar();

		// Prominent content on a feed that is already enabled: just
		// configure it again.
		if (mProminentContent && mAlreadyEnabled) {
			// Prominent content that is already enabled keeps its payload and views and only
			// refreshes its menus and buttons.
			configure();
		}
		// Otherwise, reload the payload and refresh the lists.
		else {
			// Arguments are reread on each enable; the theme part only until it has been
			// initialized.
			loadPayload();
			// Clearing choices and notifying the adapters drops any selection or progress left in
			// cells from before the feed was disabled.
			if (mThemeInitialized && !isBasicViewEnabled()
					&& !isBasicFeaturedViewEnabled()) {
				mPlaylistListView.clearChoices();
				if (isGridViewEnabled()) {
					mFeedListGridViewAdapter.notifyDataSetChanged();
				} else {
					mFeaturedListView.clearChoices();
					mFeedFeaturedViewAdapter.notifyDataSetChanged();
					mFeedListViewAdapter.notifyDataSetChanged();
				}
			}

			// Asks the activity to refresh its clip cache on every reloading enable.
			getMainActivity().refreshClipCache();

			// A feed that stays enabled only reconfigures. On the first enable, and after
			// onDisable cleared the flag, it goes through loadSponsoredSplash, which calls
			// onEnabled either directly or once the splash image has loaded; mSponsorSplashLoaded
			// keeps later passes from loading the splash again.
			if (mAlreadyEnabled) {
				configure();
			} else {
				mAlreadyEnabled = !mAlreadyEnabled;
				loadSponsoredSplash();
			}
		}
	}

	/**
	 * Starts the fetch through refreshFeed and finishes setup when the theme is ready; otherwise
	 * onFeedResult or the runnable posted by initializeThemedControls calls onThemeInitialized
	 * later.
	 */
	public void onEnabled() {
		refreshFeed();

		if (mThemeInitialized) {
			onThemeInitialized();
		}

	}

	/**
	 * Syncs the radio and stream buttons, starts the base class network and preference monitors,
	 * logs the feed start with the saved or model station code, and shows any shared clip. It can
	 * run more than once, from onEnabled, onFeedResult and a posted runnable.
	 */
	public void onThemeInitialized() {
		if (!isArtistFeed() && !isPersonalityFeed()) {
			configureRadioButton();
		}

		if (!isArtistFeed()) {
			configureStreamingButton();
		}

		setStreamSwitchState();

		startMonitoringNetworkConnectivity();

		startMonitoringAppPreferences();

		// No start event is logged when the arguments gave no source.
		if (mSource != null) {
			if (mStationCode == null) {
				getMainActivity().eventStationFeedStart(mSource,
						LocalModel.getFeedStationCode());
			} else {
				getMainActivity().eventStationFeedStart(mSource, mStationCode);
			}
		}

		// Show any shared clip the feed was opened with.
		processSharedClip();

		getMainActivity().onFeedFragmentEnabled();
	}

	/**
	 * Schedules the shared clip only once per fragment and only when a clip_share_id argument was
	 * supplied.
	 */
	private void processSharedClip() {
		if (!mSharedClipShown) {
			if (mClipShareId != null) {
				mSharedClipShown = true; // once it is, it is

				// Give the feed a moment to settle in before showing the
				// shared clip.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getMainActivity().processSharedClip(mClipShareId);
					}
				}, 1500);
			}
		}
	}

	@Override
	public void onDisable() {
		// Teardown runs only for an enabled feed, so a second disable does nothing.
		if (mAlreadyEnabled) {
			stopPollingClipStream(this);
			stopMonitoringExpiringSoon();
			stopMonitoringNetworkConnectivity();
			stopMonitoringAppPreferences();

			// Reset the featured paging view and the embedded and
			// categorized views.
			initializeFeedFeaturedPagingView();

			// Cached RSS and categorized cells are reset and dropped; getEmbeddedRSSView and
			// getCategorizedView rebuild them on demand.
			initializeEmbeddedRSSViews();
			initializeCategorizedViews();

			// Clears the automatically hidden state of the audio bar.
			canShowAudioPlayerBar();

			// Stop event uses the same station code choice as the start event in
			// onThemeInitialized.
			if (mStationCode == null) {
				getMainActivity().eventStationFeedStop(
						LocalModel.getFeedStationCode());
			} else {
				getMainActivity().eventStationFeedStop(mStationCode);
			}

			getMainActivity().unRegisterPINCell();

			try {
				getMainActivity().onDismissDialog();
			} catch (Exception eE) {
			}

			// Remember the station codes currently in the model.
			mStationCode = LocalModel.getFeedStationCode();
			// These codes are written back into LocalModel by refreshFeed when the feed is enabled
			// again with a station code.
			mPrimaryStreamingStationCode = LocalModel.getPrimaryStreamingStationCode();
			mSecondaryStreamingStationCode = LocalModel.getSecondaryStreamingStationCode();

			// For general feeds the current feed station also becomes the artist station code.
			if (!isArtistFeed() && !isPersonalityFeed()) {
				LocalModel.setArtistStationCode(mStationCode);
			}

			closeShortcutToggle(false);

			// Ad views are destroyed and the map dropped; new ones load as impressions are
			// collected after the next clip-stream result.
			unregisterAdViews();
			
			mAlreadyEnabled = false;
		}
	}

	/**
	 * Header setup is the only control built before the theme is known.
	 */
	private void initializeControls(LayoutInflater inflater) {
		configureHeader(inflater);
	}

	/***********************************************************************
	 *
	 *
	 * INHERITED METHODS
	 *
	 *
	 * ***********************************************************************
	 */
	@Override
	public void onMenuDrawerClosed() {
		// Grid layouts restart the featured pager when the navigation drawer closes.
		if (isGridViewEnabled()) {
			enableFeedFeaturedPagingView();
		}
	}

	/***********************************************************************
	 *
	 *
	 * OVERRIDDEN CALLBACKS IMPLEMENTATIONS
	 *
	 *
	 * *********************************************************************
	 */
	@Override
	public void audioPlayerBarVisibilityChanged() {
		// Basic-featured keeps its bottom pager above the audio bar, and the shortcut toggle is
		// always repositioned for the new bar state.
		if (isBasicFeaturedViewEnabled()) {
			adjustFeedFeaturedPagingView();
		}
		adjustShortcutToggle(true);
	}

	@Override
	public boolean canShowAudioPlayerBar() {
		mAudioBarAutomaticallyHidden = false; // by definition
		return(true);
	}

	/***********************************************************************
	 *
	 *
	 * PRIVATE HELPERS
	 *
	 *
	 * *********************************************************************
	 */
	private void loadSponsoredSplash() {
		// The setting is read as a string defaulting to "false". When a splash URL is present the
		// image download takes over and onEnabled runs later from onShouldImageBeShown; otherwise
		// onEnabled runs at the end of this method.
		boolean sponsoredPages = Boolean.parseBoolean(LocalModel
				.getMAMSAppSponsoredPagesEnabled(String.valueOf(false)));
		// The flag flips before loading so this block runs at most once per fragment.
		if (sponsoredPages && !mSponsorSplashLoaded) {
			mSponsorSplashLoaded = !mSponsorSplashLoaded;

			mSponsoredSplash = (ImageView) mFeedFragmentView
					.findViewById(R.id.sponsor_splash);

			Bundle bundle = this.getArguments();

			if (bundle != null) {
				mSponsoredPageURL = bundle.getString("sponsoredURL");

				if (mSponsoredPageURL != null && mSponsoredPageURL.length() > 0) {
					try {
						double fSponsorDuration = Double.valueOf(bundle
								.getString("sponsoredTime"));
						// sponsoredTime is in seconds. Example: "2.5" gives 2500 + 750 = 3250 ms.
						// A missing value (null) or non-numeric text falls back to 1750 ms.
						mSponsoredSplashDelay = ((long) (fSponsorDuration * 1000.0)) + 750;
					} catch (NumberFormatException eNFE) {
						mSponsoredSplashDelay = 1750;
					} catch (NullPointerException eNPE) {
						mSponsoredSplashDelay = 1750;
					}

					// The download reports back through this fragment's image callback,
					// onShouldImageBeShown, which decides whether to show the splash and calls
					// onEnabled; returning here prevents a second onEnabled call.
					LocalModel.getSharedImageManager().download(
							mSponsoredPageURL, -1, -1, mSponsoredSplash, null,
							this);
					return;
				}
			}
		}

		// No sponsored splash to show, so enable the feed now.
		onEnabled();
	}

	/**
	 * Reads the feed type and title; missing keys leave the defaults of a general feed without a
	 * title.
	 */
	private void loadFeedConfiguration() {
		Bundle bundle = this.getArguments();

		if (bundle != null) {
			String feedType = bundle.getString("type");
			if (feedType != null && !feedType.isEmpty()) {
				// Upper-casing makes "artist" and "dj" match too; any other type leaves both flags
				// false.
				mArtistFeed = feedType.toUpperCase().equals("ARTIST");
				mPersonalityFeed = feedType.toUpperCase().equals("DJ");
			}

			// A null title keeps the previous value; an empty one is stored but ignored by
			// resolveNowPlayingTitle.
			String title = bundle.getString("title");
			if (title != null) {
				mStationTitle = title;
			}
		}
	}

	/**
	 * Copies arguments into fields. Absent keys keep the earlier values, so nothing set by a
	 * previous call is cleared by a later one, and the model station codes are updated at the end.
	 */
	private void loadPayload() {
		Bundle bundle = this.getArguments();

		if (bundle != null) {
			String item = bundle.getString("item");
			// Whitespace-only items do not count as prominent content.
			if (item != null && item.trim().length() > 0) {
				mProminentContent = true;
			}

			StationFeedStartSource source = (StationFeedStartSource) bundle
					.getSerializable("source");
			if (source != null) {
				mSource = source;
			}

			String station = bundle.getString("station");
			if (station != null) {
				mStationCode = station;
			}

			String clipShareId = bundle.getString("clip_share_id");
			if (clipShareId != null) {
				mClipShareId = clipShareId;
			}

			String streamAutoStart = bundle.getString("auto_start");
			if (streamAutoStart != null && !streamAutoStart.isEmpty()) {
				// Boolean.valueOf gives true only for "true" in any case; any other non-empty text
				// sets the flag false.
				mStreamAutoStart = Boolean.valueOf(streamAutoStart);
			}

			String onlyNowPlaying = bundle.getString("only_now_playing");
			if (onlyNowPlaying != null && !onlyNowPlaying.isEmpty()) {
				mOnlyNowPlaying = Boolean.valueOf(onlyNowPlaying);
			}

			String streaming = bundle.getString("streaming");
			if (streaming != null && !streaming.isEmpty()) {
				mStreaming = Boolean.valueOf(streaming);
			}

			String playlistCode = bundle.getString("playlist_feed_code");
			if (playlistCode != null && !playlistCode.isEmpty()) {
				mPlaylistCode = playlistCode;
			}

			// The theme is read only until it has been initialized.
			if (!mThemeInitialized) {
				// A layout argument supplies the theme directly; without it mThemeLayout stays
				// null and initializeThemedControls reads the theme from the station JSON instead.
				mThemeLayout = bundle.getString("layout");
				if (mThemeLayout != null) {
					try {
						mThemeTiledLayout = Boolean
								.valueOf(mThemeLayout.equals("tiled"));
					} catch (Exception eTL) {
						mThemeTiledLayout = false;
					}

					try {
						mThemeBasicLayout = Boolean.valueOf(mThemeLayout
								.equals("basic"));
					} catch (Exception eTL) {
						mThemeBasicLayout = false;
					}

					try {
						mThemeBasicFeaturedLayout = Boolean
								.valueOf(mThemeLayout.equals("basic_featured"));
					} catch (Exception eTL) {
						mThemeBasicFeaturedLayout = false;
					}

					String themeColor = bundle.getString("themeColor");
					if ((themeColor != null) && !themeColor.isEmpty()) {
						mThemeColor = themeColor;
					}

					String themeBGColor = bundle.getString("themeBackgroundColor");
					if ((themeBGColor != null) && !themeBGColor.isEmpty()) {
						mThemeBGColor = themeBGColor;
					}

					// With no station argument the theme is built right away; with one it waits
					// for onFeedResult so the station data is loaded first.
					if (mStationCode == null) {
						initializeThemedControls();
					}
				}
			}
		}

		// Any start outside the feed itself, or any start in web-launch mode, points the feed menu
		// at this feed's station.
		if ((mSource != null)
				&& (LocalModel.getMAMSIsWebLaunchApp() || (mSource != StationFeedStartSource.START_SOURCE_FEED))) {
			if (mStationCode == null) {
				LocalModel.setFeedMenuStationCode(LocalModel
						.getFeedStationCode()); // may be null too
			} else {
				LocalModel.setFeedMenuStationCode(mStationCode);
			}
		}

		// With no station argument, the streaming codes are cleared in the model and configure
		// runs immediately.
		if (mStationCode == null) {
			LocalModel.setPrimaryStreamingStationCode(null);
			LocalModel.setSecondaryStreamingStationCode(null);
			LocalModel.setAdHocStreamingStationCode(null);
			configure();
		}
	}


	/**
	 * Builds the theme-dependent views once. Without a layout argument it reads layout and colours
	 * from the station JSON (layout defaulting to "classic") and posts onThemeInitialized. It then
	 * binds the now-playing header and, outside the basic layouts, the featured list (not for
	 * tiled) and the playlist, while basic layouts only fill the header from the station. Finally
	 * it marks the theme initialized and configures menus and buttons.
	 */
	private void initializeThemedControls()
	{
		// Establish a callback action to initialize the theme-based items.
		if (!mThemeInitialized)
		{

			// Read layout settings from the current station
			if (mThemeLayout == null)	
			{
				// If the station JSON is not available yet, mThemeLayout stays null and every
				// layout flag false, so the classic list path is built below.
				JSONObject stationObject = resolveCurrentStationJSON();
				if (stationObject != null)
				{
					mThemeLayout = General.getText(stationObject, "layout", "classic");
					mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled"));
					mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic"));
					mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured"));
					mThemeColor = General.getText(stationObject, "theme_color", mThemeColor);
					mThemeBGColor = General.getText(stationObject, "theme_background_color", mThemeBGColor);
					// Posted so onThemeInitialized runs after this method has set
					// mThemeInitialized and built the views.
					new Handler().post(new Runnable() 
					{
						public void run() 
						{							
							onThemeInitialized();
						}
					});
				}
			}
		
			// Failures while configuring the now playing section are ignored
			try 
			{
				// Failures while binding the header are swallowed so the lists can still be built.
				configureNowPlaying();
			} catch (Exception exception) {}
			
			// If we're not in basic, draw the featured section
			
			if (!(isBasicViewEnabled() || isBasicFeaturedViewEnabled()))
			{
				
				// Tiled layouts show featured clips in a paging view created on demand, so the
				// featured list is skipped.
				if (!mThemeTiledLayout)
					configureFeatured(getMainActivity().getLayoutInflater());
				
				// Draw controls associated with either the playlist or the artist list
				configurePlaylist(getMainActivity().getLayoutInflater());
			} 
			else
			{
				// Basic layouts have no lists; the header shows the station logo instead of a
				// clip.
				initializeNowPlayingView();
				if (isBasicFeaturedViewEnabled())
				{
					
				}
			}
			
			// Finalize initialization
			mThemeInitialized = !mThemeInitialized;
			// Configures the action bar now and the rest on the next loop turn.
			this.configure();
			
		}
		
		
	}

	@SuppressLint("InflateParams")
	private void configureHeader(LayoutInflater inflater)
	{
		// Inflated without a parent because configurePlaylist attaches it as the playlist header.
		if (isArtistFeed())
			mPlaylistHeaderView = inflater.inflate(R.layout.feed_header_artist, null);
		else
			mPlaylistHeaderView = inflater.inflate(R.layout.feed_header, null);
	}

	/**
	 * Configure the now playing interface
	 */
	private void configureNowPlaying()
	{
		
		// Initialize the stream buttons for the station
		configureNowPlayingStreams();
		
		// Progress bar
		mNowPlayingProgressBar = (ProgressBar) mNowPlayingSectionView.findViewById(R.id.progress_bar);
		
		
		// Album and artist labels are only used in grid view
		if (isGridViewEnabled())
		{
			
			
			// Grid only: the section's album and artist views show the clip title and subtitle.
			// They start empty, and selecting them lets long text marquee.
			mNowPlayingAlbum = (TextView) mNowPlayingSectionView.findViewById(R.id.album);
			mNowPlayingAlbum.setTypeface(LocalModel.getArtistTypefaceBold());
			mNowPlayingAlbum.setTextSize(20);
			mNowPlayingAlbum.setTextColor(getResources().getColor(R.color.color_black));
			mNowPlayingAlbum.setText("");
			mNowPlayingAlbum.setSelected(true);
			
			mNowPlayingArtist = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
			mNowPlayingArtist.setTypeface(LocalModel.getArtistTypeface());
			mNowPlayingArtist.setTextSize(18);
			mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
			mNowPlayingArtist.setText("");
			mNowPlayingArtist.setSelected(true);
			
			// Grid layouts draw the feed on black.
			mFeedFragmentView.setBackgroundResource(R.color.color_black);
			
		}
		
		
		// Shortcut
		mShortcutToggleView = mFeedFragmentView.findViewById(R.id.shortcut);
		// Looked up in the fragment root rather than the header section, so the toggle exists in
		// every layout.
		ImageView mShortcutBackground = (ImageView) mShortcutToggleView.findViewById(R.id.shortcut_background);
		mShortcutBackground.setColorFilter(getResources().getColor(R.color.color_black));
		TextView mShortcutForeground = (TextView) mShortcutToggleView.findViewById(R.id.shortcut_foreground);
		mShortcutForeground.setTypeface(LocalModel.getClipAppTypeface());
		mShortcutForeground.setText(getMainActivity().getResources().getString(R.string.icon_opened));  
		mShortcutForeground.setTextSize(100);
		mShortcutForeground.setTextColor(getResources().getColor(R.color.color_white));
		mShortcutToggle = (TextView) mShortcutToggleView.findViewById(R.id.shortcut_toggle);
		mShortcutToggle.setTypeface(LocalModel.getTypeface());
		mShortcutToggle.setTextSize(50);
		mShortcutToggle.setTextColor(getResources().getColor(R.color.color_white));
		// Tapping flips the menu; the open state lives in this view's tag, see shortcutToggleOpen.
		mShortcutToggle.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// If haptic feedback is supported, invoke it
				try
				{ 
					if (v.isHapticFeedbackEnabled())
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
				}
				catch (Exception exception)
				{				
					try
					{
						General.Log.w(exception.getMessage());
					}
					catch (Exception logException) {}
				}
				
				if (shortcutToggleOpen())
					closeShortcutToggle(true);
				else
					openShortcutToggle();
			}
		});
		
		
		// Now playing lyrics button, grid view only
		if (isGridViewEnabled())
		{
			mNowPlayingLyrics = (TextView) mNowPlayingSectionView.findViewById(R.id.lyrics);
			mNowPlayingLyrics.setTypeface(LocalModel.getClipAppTypeface());
			mNowPlayingLyrics.setText(getMainActivity().getResources().getString(R.string.icon_lyrics)); 
			mNowPlayingLyrics.setTextSize(45);
			mNowPlayingLyrics.setTextColor(getResources().getColor(R.color.color_black));
			// Inside this grid-only block the visibility starts as GONE;
			// refreshNowPlayingLyricsState shows the button for songs with lyrics.
			mNowPlayingLyrics.setVisibility((isGridViewEnabled()) ?  View.GONE : View.INVISIBLE);
			
			mNowPlayingLyrics.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// If haptic feedback is supported, invoke it
					try
					{ 
						if (v.isHapticFeedbackEnabled())
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
					}
					catch (Exception exception)
					{
						try
						{
							General.Log.w(exception.getMessage());
						}
						catch (Exception logException) {}
					}
					
					 // Acts only while visible. The bundle carries the lyrics flag, header clip
					 // id, feed station and the album and artist text filled by
					 // refreshNowPlayingView.
					 if (mNowPlayingLyrics.getVisibility() == View.VISIBLE) 
					 {
						Bundle bundle = new Bundle();						
						// Load up the values for the lyrics view
						bundle.putBoolean("available", mNowPlayingLyricsAvailable);
						bundle.putString("clipID", mNowPlayingStuntClipID);
						bundle.putString("station", LocalModel.getFeedStationCode());
						bundle.putString("song", (String)mNowPlayingAlbum.getText());
						bundle.putString("artist",(String)mNowPlayingArtist.getText());
						
						getMainActivity().displayLyricsFragment(bundle);
					 }
		         }
			});
		}
	
		
		// Artist list button, outside the artist, grid and basic views
		if (!(isArtistFeed() || isGridViewEnabled() || isBasicViewEnabled() || isBasicFeaturedViewEnabled())) 
		{
			
			// In list layouts the section's artist view is reused as an icon button;
			// configureArtistList later decides its visibility from artist_feed_button_enabled.
			mNowPlayingArtistList = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
			mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
			mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed)); 
			mNowPlayingArtistList.setTextSize(45);
			mNowPlayingArtistList.setTextColor(getResources().getColor(R.color.color_black));
			
			mNowPlayingArtistList.setVisibility(View.INVISIBLE);
			mNowPlayingArtistList.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Disabled on tap to block repeated taps; configureArtistList enables it
					// again.
					mNowPlayingArtistList.setEnabled(false); 
					
					// If haptic feedback is supported, invoke it
					try
					{ 
						if (v.isHapticFeedbackEnabled())
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
					}
					catch (Exception exception)
					{
						try
						{
							General.Log.w(exception.getMessage());
						}
						catch (Exception logException) {}
					}
					
					if (mNowPlayingArtistList.getVisibility() == View.VISIBLE) 
					{
						Bundle bundle = new Bundle();
						getMainActivity().displayArtistListFragment(bundle);
					}
				}
			});
			
		}
		
		
		// Favorite button, outside the artist and basic views
		if (! (isArtistFeed() || isBasicViewEnabled() || isBasicFeaturedViewEnabled())) 
		{
		
			// The stub, when the layout has one, gets the same icon font and size as the favorite
			// button.
			TextView nowPlayingFavoriteStub = (TextView) mNowPlayingSectionView.findViewById(R.id.stub);
			if (nowPlayingFavoriteStub != null)
			{
				nowPlayingFavoriteStub.setTypeface(LocalModel.getClipAppTypeface());
				nowPlayingFavoriteStub.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off)); 
				nowPlayingFavoriteStub.setTextSize(40);
			}
		
		
			mNowPlayingFavorite = (TextView) mNowPlayingSectionView.findViewById(R.id.favorite);
			mNowPlayingFavorite.setTypeface(LocalModel.getClipAppTypeface());
			mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off)); 
			mNowPlayingFavorite.setTextSize(40);
			mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
			// Starts hidden; refreshNowPlayingThumbState shows it only for song clips.
			mNowPlayingFavorite.setVisibility((isGridViewEnabled()) ?  View.GONE : View.INVISIBLE);
			mNowPlayingFavorite.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// If haptic feedback is supported, invoke it
					try
					{ 
						if (v.isHapticFeedbackEnabled())
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
					}
					catch (Exception exception)
					{
						try
						{
							General.Log.w(exception.getMessage());
						}
						catch (Exception logException) {}
					}
	
					// Tag 1 means the current state is thumbs-up, so a tap sends thumbs_down; a
					// null or 0 tag sends thumbs_up. The result arrives in
					// onNowPlayingThumbsPostResult, which updates the tag and icon.
					if (mNowPlayingFavorite.getVisibility() == View.VISIBLE && mNowPlayingStuntClipID != null) 
					{
						// Handle the case where no tag is set
						if (mNowPlayingFavorite.getTag() == null || ((Integer) mNowPlayingFavorite.getTag() == 0))
							nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_up");
						else
							nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_down");
					}
				}
			});
		
		}
		
		
		
		// If we're in artist mode, don't allow the artwork to be clickable, otherwise
		// we configure this instead
		if (!isArtistFeed()) 
		{
			// Tapping the artwork materializes the header clip with its entourage ids; the busy
			// view stays up until onClipMaterializePostResult or an exception handler hides it,
			// and tapping is disabled for artist feeds.
			mNowPlayingThumbnail.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Display the busy view
					BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
					
					mNowPlayingProgressBar.setVisibility(View.VISIBLE);
	
					// If haptic feedback is supported, invoke it
					try
					{ 
						if (v.isHapticFeedbackEnabled())
						{
							// The long-press haptic marks a promotion, meaning entourage clips are
							// present.
							if (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0)
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							else
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
						}
					}
					catch (Exception exception)
					{
						try
						{
							General.Log.w(exception.getMessage());
						}
						catch (Exception logException) {}
					}
					
					// Join the entourage stunt clip IDs with commas
					StringBuilder entourageStuntClipIDs = new StringBuilder();
					// Example: entourage ids [a, b] become "a,b"; none gives an empty string.
					if (mNowPlayingEntourageStuntClipIDs != null)
						for (String clipID : mNowPlayingEntourageStuntClipIDs)
						{					
							if (entourageStuntClipIDs.length() > 0)
								entourageStuntClipIDs.append(",");
							entourageStuntClipIDs.append(clipID);
						}
					
					
					// And launch
					clipMaterialize(FeedFragment.this, true, 
								mNowPlayingStuntClipID, 
								entourageStuntClipIDs.toString(),
								isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), 
								String.valueOf(""),
								"Now Playing".toUpperCase(),
								String.valueOf(1), 
								1,
								null,
								1,
								0,
								0,
								0,
								null,
								0,
								0);
				}
			});
			
			
			// In grid view, a long press on the artwork opens the lyrics of a song
			if (isGridViewEnabled())
			mNowPlayingThumbnail.setOnLongClickListener(new View.OnLongClickListener() 
			{
				// Returns true only when lyrics were opened, so a long press on a non-song is not
				// consumed.
				@Override
				public boolean onLongClick(View v) 
				{
					boolean onLongClickProcessHandled = false;
					
					// If haptic feedback is supported, invoke it
					try
					{ 
						if (v.isHapticFeedbackEnabled())
						{
							if (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0)
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							else
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
						}
					}
					catch (Exception exception)
					{
						try
						{
							General.Log.w(exception.getMessage());
						}
						catch (Exception logException) {}
					}
					
					// Only songs have lyrics
					if (mNowPlayingSongType)
					{
						Bundle bundle = new Bundle();						
						// Load up the values for the lyrics view
						bundle.putBoolean("available", mNowPlayingLyricsAvailable);
						bundle.putString("clipID", mNowPlayingStuntClipID);
						bundle.putString("station", LocalModel.getFeedStationCode());
						bundle.putString("song", (String)mNowPlayingAlbum.getText());
						bundle.putString("artist",(String)mNowPlayingArtist.getText());
						
						getMainActivity().displayLyricsFragment(bundle);
						onLongClickProcessHandled = true;
					}
					
					return onLongClickProcessHandled;
				}
			});

			// Outside the basic views, hide the free banner and promotion star
			if (!(isBasicViewEnabled() || isBasicFeaturedViewEnabled()))
			{
				// Banner and promotion star exist only in full layouts; refreshNowPlayingView
				// shows them for free-music clips and clips with entourage ids.
				mNowPlayingFreeBanner = (ImageView) mNowPlayingSectionView.findViewById(R.id.free_banner);
				mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
				mNowPlayingPromotion = (ImageView) mNowPlayingSectionView.findViewById(R.id.promo_star);
				mNowPlayingPromotion.setVisibility(View.INVISIBLE);
			}
		}
	
		// Radio
		mNowPlayingRadio = (TextView) mNowPlayingSectionView.findViewById(R.id.radio);
		// The radio view may be missing from some section layouts; it starts GONE and
		// configureRadio shows it when the station has a frequency and the device is within the
		// market radius.
		if (mNowPlayingRadio != null)
		{
			mNowPlayingRadio.setVisibility(View.GONE);
		}
		// Only general feeds on radio-capable devices get a working radio button; exceptions such
		// as a missing view are swallowed.
		if (!(isArtistFeed() || isPersonalityFeed()) && getMainActivity().isRadioSupported())
		{
			try
			{
				mNowPlayingRadio.setTypeface(LocalModel.getClipAppTypeface());		
				configureRadioButton();
				
				
				if (isGridViewEnabled())
				{
					// Grid layouts use a smaller icon pulled 20 px left.
					mNowPlayingRadio.setTextSize(50);
					((ViewGroup.MarginLayoutParams) mNowPlayingRadio.getLayoutParams()).setMargins(-20, 0, 0, 0);
				}
				else
					mNowPlayingRadio.setTextSize(55);
				
				
				// Shows the busy view and, unless this station's radio already plays, the spinner;
				// both are hidden a second after the final radio press.
				mNowPlayingRadio.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Center the busy view
						BusyView.Show(getMainActivity(), true /* center */, mBusyViewOnDismissListener);
						
						
						// Show progress unless the station radio is already playing
						if (!isStationRadioPlaying())
							mNowPlayingProgressBar.setVisibility(View.VISIBLE);
						
						// If haptic feedback is supported, invoke it
						if (v.isHapticFeedbackEnabled())
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
						
						// When another station's radio is on, the first press turns it off and
						// pressRadioButton runs one second later to tune this station; the busy
						// view closes one second after that.
						if (getMainActivity().isRadioPoweredOn() && !isStationRadioPlaying())
						{
							getMainActivity().onRadioButtonPressed(0);	
							// Give the radio a second before pressing it again
							new Handler().postDelayed(new Runnable() 
							{
								public void run() 
								{
									pressRadioButton();
									
									new Handler().postDelayed(new Runnable() {
										public void run() {
											BusyView.Hide();
											mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
										}
									}, 1000);
									
								}
							}, 1000);						
						}
						else
						{
							// Otherwise one press toggles the radio and the busy view closes after
							// a second.
							pressRadioButton();
							
							new Handler().postDelayed(new Runnable() 
							{
								public void run() 
								{
									BusyView.Hide();
									mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
								}
							}, 1000);
						}
					}
				});
				
			} 
			catch (Exception exception) {}
		
		}
		
		// Streaming
		if (!isArtistFeed())
		{
			// Every non-artist layout binds the stream button and syncs its icon and the stream
			// switch label.
			mNowPlayingStreaming = (TextView) mNowPlayingSectionView.findViewById(R.id.stream);
			mNowPlayingStreaming.setTypeface(LocalModel.getClipAppTypeface());					
			configureStreamingButton();
			setStreamSwitchState();
			
			// Icon size and margins depend on whether the row also holds a radio button; the basic
			// layouts use a larger icon.
			if (getMainActivity().isRadioSupported())
			{
				if (isGridViewEnabled())
				{
					mNowPlayingStreaming.setTextSize(50);
					((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-20, 0, 0, 0);
					((ViewGroup.MarginLayoutParams) mNowPlayingFavorite.getLayoutParams()).setMargins(-5, 14, 0, 0);
					((ViewGroup.MarginLayoutParams) mNowPlayingLyrics.getLayoutParams()).setMargins(-5, 5, 0, 0);
				}
				else
				{
					mNowPlayingStreaming.setTextSize(55);
					((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-2, 0, 0, 0);
				}
			}
			else
			{
				
				if (isBasicViewEnabled() || isBasicFeaturedViewEnabled())
					mNowPlayingStreaming.setTextSize(75);
				else
					mNowPlayingStreaming.setTextSize(50);
				((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(0, 0, 0, 0);
			}
			
			// Starts hidden; configureStreamingPlayer shows it when the streaming station has a
			// stream_url.
			mNowPlayingStreaming.setVisibility(View.INVISIBLE);
			mNowPlayingStreaming.setOnClickListener(new View.OnClickListener() 
			{
				// If the fragment streams another station, the bar is hidden and after 250 ms the
				// button is pressed; if that returns true it is pressed again 250 ms later.
				// Otherwise one press is made, and a true result keeps the busy view up. Offline,
				// or on a false result, busy view and spinner are hidden at once.
				@Override
				public void onClick(View v) 
				{
					// Center the busy view spinner, if necessary by the preconditions
					if ((!isFragmentStreaming()) || (isFragmentStreaming() && !isStationStreaming()))
						BusyView.Show(getMainActivity(), true /* center */, mBusyViewOnDismissListener);
					
					// Only show the progress bar if we're not streaming
					if (!isFragmentStreaming())
						mNowPlayingProgressBar.setVisibility(View.VISIBLE);
					
					// If haptic feedback is supported, invoke it
					if (v.isHapticFeedbackEnabled())
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
					
					// Make sure the network is available
					if (getMainActivity().isNetworkConnected())
					{
						// If we're streaming but NOT this station, hide the player bar and
						// restart the streaming
						 if (isFragmentStreaming() && !isStationStreaming())
						 {
							 if (isGridViewEnabled())
									mNowPlayingStreaming.setTextColor(getResources().getColor(R.color.color_black));
							 else
									mNowPlayingStreaming.setTextColor(getResources().getColor(R.color.color_black));
							 // The player bar is hidden before the delayed presses.
							 getMainActivity().hideAudioPlayerBarFragment();
							 new Handler().postDelayed(new Runnable()
							 {
								 public void run()
								 {
									if (getMainActivity().onStreamingButtonPressed(true)) 
									{
										 new Handler().postDelayed(new Runnable() 
										 {
											 public void run() 
											 {
												 mNowPlayingProgressBar.setVisibility(View.VISIBLE);
												 getMainActivity().onStreamingButtonPressed(true);
											 }
										 }, 250);
									 }
								 } 
							 }, 250);
							 return;
						 }
						// A true result means streaming began. The button takes the theme color in
						// grid view and teal otherwise, and the busy view stays up until the stream plays or fails.
						if (getMainActivity().onStreamingButtonPressed(true)) 
						{ 								
							if (isGridViewEnabled())
								mNowPlayingStreaming.setTextColor(Color.parseColor(mThemeColor));
							else
							{
								mNowPlayingStreaming.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
							}
							return;
						} 
					} 
					// Otherwise hide the busy view and the progress bar
					BusyView.Hide();
					mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
				}
			});
		}		
		
	}

	/**
	 * Open state is tag 1 on the toggle; a null toggle or tag counts as closed.
	 */
	private boolean shortcutToggleOpen() {
		return (mShortcutToggle != null && mShortcutToggle.getTag() != null && (Integer) mShortcutToggle.getTag() == 1);
	}

	/**
	 * Pins a shortcut item to the bottom with the given bottom margin in pixels. A positive offset
	 * first clears the slide animation so the item stays at the margin instead of the animated
	 * spot; close passes 0 to reset it.
	 */
	private void setShortcutItemBottom(View item, int weight, int offset) {
		if (offset > 0) {
			item.clearAnimation();
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getLayoutParams());
		params.setMargins(0, 0, 0, offset);
		params.gravity = Gravity.BOTTOM;
		params.weight = weight;
		item.setLayoutParams(params);
	}

	/**
	 * @param totalItems number of visible shortcut items
	 * @param pos 1-based position of the item
	 * @return bottom offset of the item, or -1 if the item is not shown
	 */
	private int getShortcutItemBottomOffset(int totalItems, int pos) {
		// Example: with 3 visible items positions 1, 2, 3 get 225, 350, 225, an arc peaking in the
		// middle; with 5 items 100, 225, 350, 225, 100; with 1 item 350. A position beyond the
		// count returns -1, meaning not shown.
		int offset = -1;

		if (pos == 1) {
			if (totalItems > 0) {
				switch (totalItems) {
					case 1 :
						offset = SHORTCUT_ITEM_CENTER_BOTTOM;
						break;
					case 2 :
					case 3 :
						offset = SHORTCUT_ITEM_LEFT_OF_CENTER_BOTTOM;
						break;
					default :
						offset = SHORTCUT_ITEM_FAR_LEFT_BOTTOM;
						break;
				}
			}
		}
		else if (pos == 2) {
			if (totalItems > 1) {
				switch (totalItems) {
					case 2 :
						offset = SHORTCUT_ITEM_RIGHT_OF_CENTER_BOTTOM;
						break;
					case 3 :
						offset = SHORTCUT_ITEM_CENTER_BOTTOM;
						break;
					default :
						offset = SHORTCUT_ITEM_LEFT_OF_CENTER_BOTTOM;
						break;
				}
			}
		}
		else if (pos == 3) {
			if (totalItems > 2) {
				switch (totalItems) {
					case 3 :
					case 4 :
						offset = SHORTCUT_ITEM_RIGHT_OF_CENTER_BOTTOM;
						break;
					default :
						offset = SHORTCUT_ITEM_CENTER_BOTTOM;
						break;
				}
			}
		}
		else if (pos == 4) {
			if (totalItems > 3) {
				switch (totalItems) {
					case 4 :
						offset = SHORTCUT_ITEM_FAR_RIGHT_BOTTOM;
						break;
					default :
						offset = SHORTCUT_ITEM_RIGHT_OF_CENTER_BOTTOM;
						break;
				}
			}
		}
		else if (pos == 5) {
			if (totalItems > 4) {
				offset = SHORTCUT_ITEM_FAR_RIGHT_BOTTOM;
			}
		}

		return offset;
	}

	/**
	 * Rebuilds the five slots from the current shortcut menu, marks the toggle open and logs the
	 * menu event before animating.
	 */
	private void openShortcutToggle() {
		if (!shortcutToggleOpen()) {
			configureShortcutMenuItems();

			setShortcutToggleOpen(true);
			getMainActivity().eventMenuOpen(LocalModel.getFeedStationCode(), true);

			final View shortcutItemsBackground = mFeedFragmentView.findViewById(R.id.shortcut_items_background);
			final View shortcutItem1Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_1_layout);
			final View shortcutItem2Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_2_layout);
			final View shortcutItem3Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_3_layout);
			final View shortcutItem4Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_4_layout);
			final View shortcutItem5Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_5_layout);

			shortcutItemsBackground.setVisibility(View.VISIBLE);
			// configureShortcutMenuItems sets each slot's tag to 1 for a menu item and 0 for an
			// empty slot, so the tag alone decides visibility here.
			shortcutItem1Layout.setVisibility((Integer) shortcutItem1Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem2Layout.setVisibility((Integer) shortcutItem2Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem3Layout.setVisibility((Integer) shortcutItem3Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem4Layout.setVisibility((Integer) shortcutItem4Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem5Layout.setVisibility((Integer) shortcutItem5Layout.getTag() == 1 ? View.VISIBLE : View.GONE);

			General.fadeViewIn(null, shortcutItemsBackground, 300, false);

			// The number of shown slots decides each slot's arc offset.
			final int totalItems = (shortcutItem1Layout.getVisibility() == View.VISIBLE ? 1 : 0)
					+ (shortcutItem2Layout.getVisibility() == View.VISIBLE ? 1 : 0)
					+ (shortcutItem3Layout.getVisibility() == View.VISIBLE ? 1 : 0)
					+ (shortcutItem4Layout.getVisibility() == View.VISIBLE ? 1 : 0)
					+ (shortcutItem5Layout.getVisibility() == View.VISIBLE ? 1 : 0);
			final int offset1 = getShortcutItemBottomOffset(totalItems, 1);
			final int offset2 = getShortcutItemBottomOffset(totalItems, 2);
			final int offset3 = getShortcutItemBottomOffset(totalItems, 3);
			final int offset4 = getShortcutItemBottomOffset(totalItems, 4);
			final int offset5 = getShortcutItemBottomOffset(totalItems, 5);

			// Each shown item slides up by its arc offset plus room for the audio bar: 85 dp with
			// the seek bar, 50 dp with the bar alone, 0 without it. Example at density 2 with the
			// seek bar: the centre item rises 350 + 170 = 520 px.
			if (offset1 >= 0) {
				General.slideViewUp(null, shortcutItem1Layout, 300, 0,
						offset1 + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity()
								: 50.0f * LocalModel.getDensity()) : 0), true);
			}
			if (offset2 >= 0) {
				General.slideViewUp(null, shortcutItem2Layout, 300, 0,
						offset2 + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity()
								: 50.0f * LocalModel.getDensity()) : 0), true);
			}
			if (offset3 >= 0) {
				General.slideViewUp(null, shortcutItem3Layout, 300, 0,
						offset3 + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity()
								: 50.0f * LocalModel.getDensity()) : 0), true);
			}
			if (offset4 >= 0) {
				General.slideViewUp(null, shortcutItem4Layout, 300, 0,
						offset4 + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity()
								: 50.0f * LocalModel.getDensity()) : 0), true);
			}
			if (offset5 >= 0) {
				General.slideViewUp(null, shortcutItem5Layout, 300, 0,
						offset5 + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity()
								: 50.0f * LocalModel.getDensity()) : 0), true);
			}

			// fix the final item positions once the slide animations are done
			new Handler().postDelayed(new Runnable() {
				// After the 300 ms slide the bottom margins are set to the same amounts, rounded
				// to whole pixels, so the items keep their place once the animation is gone.
				@Override
				public void run() {
					if (totalItems > 0) {
						setShortcutItemBottom(
								shortcutItem1Layout,
								1,
								offset1
										+ (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? Math.round(85.0f
												* LocalModel.getDensity())
												: Math.round(50.0f * LocalModel.getDensity())) : 0));
					}
					if (totalItems > 1) {
						setShortcutItemBottom(
								shortcutItem2Layout,
								1,
								offset2
										+ (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? Math.round(85.0f
												* LocalModel.getDensity())
												: Math.round(50.0f * LocalModel.getDensity())) : 0));
					}
					if (totalItems > 2) {
						setShortcutItemBottom(
								shortcutItem3Layout,
								1,
								offset3
										+ (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? Math.round(85.0f
												* LocalModel.getDensity())
												: Math.round(50.0f * LocalModel.getDensity())) : 0));
					}
					if (totalItems > 3) {
						setShortcutItemBottom(
								shortcutItem4Layout,
								1,
								offset4
										+ (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? Math.round(85.0f
												* LocalModel.getDensity())
												: Math.round(50.0f * LocalModel.getDensity())) : 0));
					}
					if (totalItems > 4) {
						setShortcutItemBottom(
								shortcutItem5Layout,
								1,
								offset5
										+ (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? Math.round(85.0f
												* LocalModel.getDensity())
												: Math.round(50.0f * LocalModel.getDensity())) : 0));
					}
				}
			}, 300);

			// fillAfter keeps the toggle in its rotated pose after the animation ends.
			Animation animator = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_shortcut_left_anim);
			animator.setFillAfter(true);
			mShortcutToggle.startAnimation(animator);
		}
	}

	/**
	 * Hides the backdrop and all items, resets their margins and rotates the toggle back when
	 * animate is true. With animate false, as from onDisable, the toggle is also repositioned
	 * without the audio-bar allowance, even if the menu was already closed.
	 */
	private void closeShortcutToggle(boolean animate) {
		if (shortcutToggleOpen()) {
			setShortcutToggleOpen(false);

			final View shortcutItemsBackground = mFeedFragmentView.findViewById(R.id.shortcut_items_background);
			final View shortcutItem1Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_1_layout);
			final View shortcutItem2Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_2_layout);
			final View shortcutItem3Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_3_layout);
			final View shortcutItem4Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_4_layout);
			final View shortcutItem5Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_5_layout);

			shortcutItemsBackground.setVisibility(View.GONE);
			shortcutItem1Layout.setVisibility(View.GONE);
			shortcutItem2Layout.setVisibility(View.GONE);
			shortcutItem3Layout.setVisibility(View.GONE);
			shortcutItem4Layout.setVisibility(View.GONE);
			shortcutItem5Layout.setVisibility(View.GONE);

			General.fadeViewOut(shortcutItemsBackground, 300, false);

			setShortcutItemBottom(shortcutItem1Layout, 1, 0);
			setShortcutItemBottom(shortcutItem2Layout, 1, 0);
			setShortcutItemBottom(shortcutItem3Layout, 1, 0);
			setShortcutItemBottom(shortcutItem4Layout, 1, 0);
			setShortcutItemBottom(shortcutItem5Layout, 1, 0);

			mShortcutToggle.clearAnimation();
			if (animate) {
				Animation animator = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_shortcut_right_anim);
				animator.setFillAfter(true);
				mShortcutToggle.startAnimation(animator);
			}

			// The featured pager, which may have been paused behind the menu, is restarted.
			enableFeedFeaturedPagingView();
		}

		if (!animate) {
			adjustShortcutToggle(false);
		}
	}

	/**
	 * @param animateIn whether to account for the audio player bar and animate the toggle up
	 */
	private void adjustShortcutToggle(boolean animateIn) {
		// Rests the toggle 55 dp below the bottom edge so only its top shows. With animateIn and a
		// visible audio bar the margin rises by 85 or 50 dp and the toggle slides up. Example at
		// density 2 without the seek bar: -110 + 100 = -10 px.
		if (mShortcutToggleView != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mShortcutToggleView.getLayoutParams());
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			params.setMargins(0, 0, 0, (int) (-55.0f * LocalModel.getDensity()));
			mShortcutToggleView.setLayoutParams(params);

			// Without animateIn only the base position is applied.
			if (animateIn) {
				if (getMainActivity().isAudioPlayBarVisible()) {
					ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) mShortcutToggleView.getLayoutParams();
					int curDiff = mParams.bottomMargin;
					int newDiff = (int) (curDiff + (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity() : 50.0f
							* LocalModel.getDensity()));

					if (curDiff != newDiff) {
						params.setMargins(0, 0, 0, newDiff);
						mShortcutToggleView.setLayoutParams(params);

						if (curDiff < newDiff) {
							General.slideViewUp(null, mShortcutToggleView, 300, 250, 0, true);
						}
					}
				}

				// An open menu's items are moved up as well, by their arc offset plus 300 px with
				// the seek bar or 200 px with only the bar.
				if (shortcutToggleOpen()) {
					View shortcutItem1Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_1_layout);
					View shortcutItem2Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_2_layout);
					View shortcutItem3Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_3_layout);
					View shortcutItem4Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_4_layout);
					View shortcutItem5Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_5_layout);

					final int totalItems = (shortcutItem1Layout.getVisibility() == View.VISIBLE ? 1 : 0)
							+ (shortcutItem2Layout.getVisibility() == View.VISIBLE ? 1 : 0)
							+ (shortcutItem3Layout.getVisibility() == View.VISIBLE ? 1 : 0)
							+ (shortcutItem4Layout.getVisibility() == View.VISIBLE ? 1 : 0)
							+ (shortcutItem5Layout.getVisibility() == View.VISIBLE ? 1 : 0);
					int offset;

					if (totalItems > 0) {
						offset = getShortcutItemBottomOffset(totalItems, 1);
						setShortcutItemBottom(shortcutItem1Layout, 1,
								offset + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 300 : 200) : 0));
					}
					if (totalItems > 1) {
						offset = getShortcutItemBottomOffset(totalItems, 2);
						setShortcutItemBottom(shortcutItem2Layout, 1,
								offset + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 300 : 200) : 0));
					}
					if (totalItems > 2) {
						offset = getShortcutItemBottomOffset(totalItems, 3);
						setShortcutItemBottom(shortcutItem3Layout, 1,
								offset + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 300 : 200) : 0));
					}
					if (totalItems > 3) {
						offset = getShortcutItemBottomOffset(totalItems, 4);
						setShortcutItemBottom(shortcutItem4Layout, 1,
								offset + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 300 : 200) : 0));
					}
					if (totalItems > 4) {
						offset = getShortcutItemBottomOffset(totalItems, 5);
						setShortcutItemBottom(shortcutItem5Layout, 1,
								offset + (getMainActivity().isAudioPlayBarVisible() ? (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 300 : 200) : 0));
					}
				}
			}
		}
	}

	/**
	 * Stores the open state read by shortcutToggleOpen.
	 */
	private void setShortcutToggleOpen(boolean open) {
		mShortcutToggle.setTag(open ? 1 : 0);
	}

	/**
	 * With the radio on, pressing with 0 turns it off and the icon goes back to play. With it off,
	 * the station's frequency is tuned if a wired headset is plugged in, otherwise an antenna
	 * warning appears. Any exception, such as an unparsable frequency, is swallowed.
	 */
	private void pressRadioButton() {
		try {
			if (getMainActivity().isRadioPoweredOn()) {
				getMainActivity().hideAudioPlayerBarFragment();

				if (getMainActivity().onRadioButtonPressed(0)) {
					mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));

					if (isGridViewEnabled()) {
						mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
					}
					else {
						mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
					}
				}
			}
			else {
				getMainActivity().hideAudioPlayerBarFragment();

				AudioManager audioManager = (AudioManager) getMainActivity().getSystemService(Context.AUDIO_SERVICE);
				// the wired headset serves as the radio antenna
				if (audioManager.isWiredHeadsetOn()) {
					// The station's frequency comes from the current station JSON.
					String frequency = General.getText(resolveCurrentStationJSON(), "frequency");
					if (frequency != null && !frequency.isEmpty()) {
						// The frequency text is scaled by one million. Example: "101.5" gives
						// 101500000.
						int freq = (int) (Float.valueOf(frequency) * 1000000.0f);
						if (getMainActivity().onRadioButtonPressed(freq)) {
							mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_stop_broadcast));

							if (isGridViewEnabled()) {
								mNowPlayingRadio.setTextColor(Color.parseColor(mThemeColor));
							}
							else {
								mNowPlayingRadio.setTextColor(Color.parseColor(getMainActivity().getResources().getString(
										R.color.color_teal)));
							}
						}
					}
				}
				else {
					getMainActivity().generalWarning(getResources().getString(R.string.general_warning_antenna_required_title),
							getResources().getString(R.string.general_warning_antenna_required_message));
				}
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * this method determines which now playing section to use in the UI
	 */
	private void configureNowPlayingStreams() {
		// Precedence: grid, then basic, basic-featured, artist, and finally multi- or
		// single-stream list layouts. Every branch hides the other sections and sets
		// mNowPlayingSectionView and mNowPlayingThumbnail.
		if (isGridViewEnabled()) {
			configureNowPlayingForGridStream();
		}
		else if (isBasicViewEnabled()) {
			configureNowPlayingForBasicStream();
		}
		else if (isBasicFeaturedViewEnabled()) {
			configureNowPlayingForBasicFeaturedStream();
		}
		else if (isArtistFeed()) {
			configureNowPlayingForArtistFeed();
		}
		else {
			// find out if multiple stream feed. if yes then show multiple now playing
			// controls
			if (resolveFeedHasMultipleStreams()) {
				configureNowPlayingForMultipleStreams();
			}
			else {
				// default single stream
				configureNowPlayingForSingleStream();
			}
		}
	}

	/**
	 * Artist feeds use their own section; every other now-playing section is hidden.
	 */
	private void configureNowPlayingForArtistFeed() {
		View nowPlayingFullView = mFeedFragmentView.findViewById(R.id.nowPlaying);
		nowPlayingFullView.setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingArtist);
		setStreamSwitchState();

		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Basic layout: the station header only.
	 */
	private void configureNowPlayingForBasicStream() {
		mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingBasic);
		setStreamSwitchState();

		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Basic-featured layout: header on top with the featured pager docked at the bottom.
	 */
	private void configureNowPlayingForBasicFeaturedStream() {
		mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured);
		setStreamSwitchState();
		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Grid layouts use the plain nowPlaying section.
	 */
	private void configureNowPlayingForGridStream() {
		mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlaying);
		setStreamSwitchState();
		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Radio-capable devices use the section variant that includes a radio button.
	 */
	private void configureNowPlayingForSingleStream() {
		mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
		if (getMainActivity().isRadioSupported()) {
			mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
			mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio);
		} else {
			mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
			mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingle);
		}
		// Single-stream sections have no switch, so setStreamSwitchState leaves them alone.
		mSwitchStream = null;
		setStreamSwitchState();
		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Two-stream section with a switch; checked means the secondary stream is selected.
	 */
	private void configureNowPlayingForMultipleStreams() {
		mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		if (getMainActivity().isRadioSupported()) {
			mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
			mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio);
		} else {
			mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
			mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingDouble);
		}
		mSwitchText = (TextView) mNowPlayingSectionView.findViewById(R.id.switch_text);
		mSwitchStream = (Switch) mNowPlayingSectionView.findViewById(R.id.switch_stream);
		// The switch starts checked when the last streaming code saved for this feed differs from
		// the primary; the primary code must be non-null for this comparison.
		mSwitchStream.setChecked(!LocalModel.getPrimaryStreamingStationCode().equals(
				LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode())));
		mSwitchStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// If this fragment is streaming, the switch first presses the stream button; when
				// that returns true, streaming restarts 2.5 s later with the busy view up, and the
				// label and saved code update after 1 s. Otherwise they update on the next loop
				// turn.
				long delayMillis = 0;
				if (getMainActivity().isNetworkConnected() && isFragmentStreaming()) {
					getMainActivity().hideAudioPlayerBarFragment();
					if (getMainActivity().onStreamingButtonPressed(true)) {
						delayMillis = 1000;
						// restart streaming on the switched station after a pause
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
								mNowPlayingProgressBar.setVisibility(View.VISIBLE);
								getMainActivity().onStreamingButtonPressed(true);
							}
						}, 2500);
					}
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						setStreamSwitchState();
						if (isChecked) {
							LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), LocalModel.getSecondaryStreamingStationCode());
						} else {
							LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), LocalModel.getPrimaryStreamingStationCode());
						}
					}
				}, delayMillis);
			}
		});
		setStreamSwitchState();
		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Featured list for list layouts; artist feeds get a top margin and grey styling, other feeds
	 * pale yellow.
	 */
	private void configureFeatured(LayoutInflater inflater) {
		mFeedFeaturedViewAdapter = new FeedFeaturedViewAdapter(getActivity(), R.id.featured, this);

		mFeaturedSectionView = mFeedFragmentView.findViewById(R.id.featured_layout);
		mFeaturedSectionView.setVisibility(View.VISIBLE);

		mFeaturedListView = (ListView)mFeedFragmentView.findViewById(R.id.featured);

		if (isArtistFeed()) {
			// reserve space above the featured section, chosen by screen height and density
			float logicalScreenHeight = LocalModel.getHeight();
			int dynamicTopMargin;
			// Top margin chosen by screen-height bucket. Example: height 1000 falls in the 1280
			// bucket and gives 418 px; heights 2392 and up split on density 4.
			if (logicalScreenHeight <= 782) {
				dynamicTopMargin = 420;
			} else if (logicalScreenHeight <= 1280) {
				dynamicTopMargin = 418;
			} else if (logicalScreenHeight < 2392) {
				dynamicTopMargin = 627;
			} else if (LocalModel.getDensity() < 4.0) {
				dynamicTopMargin = 735;
			} else {
				dynamicTopMargin = 838;
			}
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFeaturedSectionView.getLayoutParams();
			lp.setMargins(0, dynamicTopMargin, 0, 0);
			mFeaturedSectionView.requestLayout();
			mFeaturedSectionView.setBackgroundResource(R.color.color_very_light_gray);
			mFeaturedListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_very_light_gray))));
		} else {
			mFeaturedSectionView.setBackgroundResource(R.color.color_pale_yellow);
			mFeaturedListView.setDivider(new ColorDrawable(R.color.color_pale_yellow));
		}
		mFeaturedListView.setDividerHeight(1);

		// Shows the cell's progress, gives haptic feedback, then handles the clip through
		// featuredClicked.
		mFeaturedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((FeedFeaturedCell)view).showProgress(true);

				try {
					if (view.isHapticFeedbackEnabled()) {
						view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
				} catch (Exception e) { try{ General.Log.w(e.getMessage()); } catch (Exception ex0) {} }

				featuredClicked((FeedFeaturedJSONObject) mFeedFeaturedViewAdapter.getItem(position), position);
			}
		});

		mFeaturedListView.setAdapter(mFeedFeaturedViewAdapter);
	}

	/**
	 * Runs the custom URL command if any (internal site, external site or open feed), then, unless
	 * skip-materialize is "true", materializes the clip in the Featured section as row 2 with a
	 * 1-based position. Example: list position 0 is sent as "1".
	 */
	public void featuredClicked(JSONObject fs, int position) {

		String on_click_custom_url = General.getText(fs, "on-click-custom-url");
		String command = Network.parseURLCommand(on_click_custom_url);
		if (command != null && command.contains("open-internal-site")) {
			customURLOpenInternalSite(on_click_custom_url);
		} else if (command != null && command.contains("open-external-site")) {
			customURLOpenExternalSite(on_click_custom_url);
		} else if (command != null && command.contains("open-feed")) {
			getMainActivity().openCustomURLCommandCustomFeed(StationFeedStartSource.START_SOURCE_FEED, command, on_click_custom_url, true);
		}

		// A missing flag defaults to "false", so featured clips materialize unless they opt out.
		boolean skip_materialize = Boolean.valueOf(General.getText(fs, "skip-materialize", "false"));
		if (!skip_materialize) {
			BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
			clipMaterialize(
					this,
					true,
					General.getText(fs, "clip-id"),
					String.valueOf(""),
					isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(),
					String.valueOf(""),
					"Featured".toUpperCase(),
					String.valueOf(position + 1),
					2, // row
					null, // category
					2, // group number
					0, // group row
					0, // group row column
					0, // group row column total
					null, // sub-group name
					0, // sub-group number
					0 // sub-group total
			);
		}
	}

	/**
	 * The pager is created lazily by addFeedFeaturedPagingView when the first featured clip
	 * arrives.
	 */
	private void configureFeaturedPaging(LayoutInflater inflater) {
		mFeaturedSectionPagingView = new FeedFeaturedPagingView(getActivity(), this);
		attachFeedFeaturedPagingView();
	}

	/**
	 * Builds the playlist: grid adapter for tiled layouts, list adapter otherwise, plus an
	 * invisible footer, divider, header, listeners and adapter, in that order.
	 */
	private void configurePlaylist(LayoutInflater inflater) {

		if (mThemeTiledLayout) {
			mFeedListGridViewAdapter = new FeedListGridViewAdapter(getActivity(), R.id.playlist, this, mThemeBGColor);
		} else {
			mFeedListViewAdapter = new FeedListViewAdapter(getActivity(), R.id.playlist, this);
		}
		// invisible footer at the end of the list
		ImageView grid = new ImageView(getMainActivity());
		grid.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
		grid.setAlpha(0);
		grid.setVisibility(View.INVISIBLE);

		mPlaylistListView = (ListView)mFeedFragmentView.findViewById(R.id.playlist);
		mPlaylistListView.addFooterView(grid);
		mPlaylistListView.setFooterDividersEnabled(false);

		if (isArtistFeed()) {
			mPlaylistListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_dark_gray))));
		} else {
			if (mThemeTiledLayout) {
				mPlaylistListView.setDivider(new ColorDrawable(Color.parseColor(mThemeBGColor)));
				mPlaylistListView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(mThemeBGColor)));
			} else {
				mPlaylistListView.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
			}
		}
		mPlaylistListView.setDividerHeight(1);
		mPlaylistListView.setSmoothScrollbarEnabled(true);
		// The header is added before setAdapter, which the list view needs for headers on older
		// platform versions.
		mPlaylistListView.addHeaderView(mPlaylistHeaderView, null, true);
		// One-shot layout listener sets the first header positions once the list has been laid
		// out.
		mPlaylistListView.getViewTreeObserver().addOnGlobalLayoutListener(mFeedOnGlobalLayoutListener);
		mPlaylistListView.setOnScrollListener(mFeedOnScrollListener);

		// Tiled rows hold two cells and handle their own clicks.
		if (!mThemeTiledLayout) {
			mPlaylistListView.setOnItemClickListener(mFeedOnItemClickListener);
		}

		if (mThemeTiledLayout) {
			mPlaylistListView.setAdapter(mFeedListGridViewAdapter);
		} else {
			mPlaylistListView.setAdapter(mFeedListViewAdapter);
		}
		mPlaylistListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Appends app key, device id, the auth token (left out for guests or when missing) and API
	 * version to the url argument of the custom URL, then opens it in-app. Returns the final URL;
	 * if parsing fails the error is swallowed and null or the bare url is returned.
	 */
	private String customURLOpenInternalSite(String on_click_custom_url) {

		String url = null;
		try {
			Map<String, String> args = Network.parseAndDecodeURLArguments(on_click_custom_url);
			url = args.get("url");
			String title = args.get("title");

			// Example: a url with no query gets "?app_key=…", one that already has "?" gets
			// "&app_key=…".
			String app_key = String.format("%sapp_key=%s", url.contains("?") ? "&" : "?", LocalModel.getAppKey());
			String device_id = String.format("&device_id=%s", LocalModel.getDeviceId_2());
			String auth_token = LocalModel.getSharedPreference("authentication_token", null);
			// The literal "guest" token counts as not signed in.
			if (auth_token != null && !auth_token.equals("guest")) {
				auth_token = String.format("&auth_token=%s", auth_token);
			} else {
				auth_token = "";
			}
			String api_version = "&api_version=3.6";
			url = String.format("%s%s%s%s%s", url, app_key, device_id, auth_token, api_version);

			getMainActivity().openCustomURLCommandOpenSite(url, title, false, false);
		} catch (Exception e) { }
		return url;
	}

	/**
	 * browser=yes (any case) opens the url externally without a title; otherwise it opens in-app
	 * with the title argument.
	 */
	private String customURLOpenExternalSite(String on_click_custom_url) {

		Map<String, String> args = Network.parseAndDecodeURLArguments(on_click_custom_url);
		String url = args.get("url");
		String browser = args.get("browser");
		// Returns the url argument so the caller can log it as the followed link.
		if (browser != null && browser.toLowerCase().equals("yes")) { // external browser
			getMainActivity().openCustomURLCommandOpenSite(url, null, true, false);
		} else {
			String title = args.get("title");
			getMainActivity().openCustomURLCommandOpenSite(url, title, false, true);
		}
		return url;
	}

	/**
	 * Same command handling as featuredClicked, plus: when on-click-external-behavior is "true"
	 * the clip goes to the activity and a stunt-link event is logged with the URL returned above.
	 * Unless skip-materialize is set, it gathers the impression fields and materializes the clip.
	 */
	public void feedOnItemClick(FeedStreamJSONObject fs, View view, int position) {

		String on_click_custom_url = General.getText(fs, "on-click-custom-url");
		String command = Network.parseURLCommand(on_click_custom_url);
		String stuntLinkURL = null;
		if (command != null && command.contains("open-internal-site")) {
			stuntLinkURL = customURLOpenInternalSite(on_click_custom_url);
		} else if (command != null && command.contains("open-external-site")) {
			stuntLinkURL = customURLOpenExternalSite(on_click_custom_url);
		} else if (command != null && command.contains("open-feed")) {
			getMainActivity().openCustomURLCommandCustomFeed(StationFeedStartSource.START_SOURCE_FEED, command, on_click_custom_url, true);
		}
		// External-behaviour clips still materialize below unless they also set skip-materialize.
		boolean onClickExternalBehavior = Boolean.valueOf(General.getText(fs, "on-click-external-behavior", "false"));
		if (onClickExternalBehavior) {
			getMainActivity().onClickExternalClip(fs);
			getMainActivity().eventFollowStuntLink(
					General.getText(fs, "feed-code"),
					fs,
					stuntLinkURL,
					null,
					"General Feed".toUpperCase(), String.valueOf(position)
			);
		}
		boolean skip_materialize = Boolean.valueOf(General.getText(fs, "skip-materialize", "false"));
		if (!skip_materialize) {
			BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);

			String clip_id = General.getText(fs, "clip-id");
			// The activity's clip cache is consulted only for clips without a custom URL.
			boolean checkCache = (on_click_custom_url == null || on_click_custom_url.isEmpty());

			// getImpressionRow turns the clip's data row into a feed row counting featured items;
			// the group fields default to 0 when absent, and Integer.valueOf throws on non-numeric
			// text.
			int impressionRow = this.getImpressionRow(clip_id, Integer.valueOf(General.getText(fs, "row", String.valueOf(0))));
			String impressionCategory = General.getText(fs, "category").toUpperCase();
			int impressionGroupNumber = Integer.valueOf(General.getText(fs, "group_number", String.valueOf(0)));
			int impressionGroupRow = Integer.valueOf(General.getText(fs, "group_row", String.valueOf(0)));
			int impressionGroupRowColumn = Integer.valueOf(General.getText(fs, "group_row_column", String.valueOf(0)));
			int impressionGroupRowColumnTotal = Integer.valueOf(General.getText(fs, "group_row_column_total", String.valueOf(0)));
			String impressionSubGroupName = General.getText(fs, "sub_group_name").toUpperCase();
			int impressionSubGroupNumber = Integer.valueOf(General.getText(fs, "sub_group_number", String.valueOf(0)));
			int impressionSubGroupTotal = Integer.valueOf(General.getText(fs, "sub_group_total", String.valueOf(0)));

			clipMaterialize(
				this,
				checkCache,
				clip_id,
				String.valueOf(""),
				isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(),
				on_click_custom_url,
				"General Feed".toUpperCase(), String.valueOf(position),
				impressionRow,
				impressionCategory, // category
				impressionGroupNumber,
				impressionGroupRow,
				impressionGroupRowColumn,
				impressionGroupRowColumnTotal,
				impressionSubGroupName, // sub-group name
				impressionSubGroupNumber,
				impressionSubGroupTotal
			);
		}
	}

    /**
     * Starts inline playback of a feed clip. Any fragment stream is stopped first; if online, the
     * busy view shows and after 500 ms the activity prepares playback. On success the cell, if
     * any, shows audio progress and flips, and the clip at position - 1 of the active adapter is
     * sent to clipStream; on failure the busy view closes.
     */
    private void startPIN(final BaseCell feedStreamCell, final String uniqueID, final String clipId, final String playlistID, final String audioType, final int position) {

        // Stopping the station stream first avoids two audio sources.
        if (isFragmentStreaming()) {

            getMainActivity().hideAudioPlayerBarFragment();

            getMainActivity().onStreamingButtonPressed(true);
        }

        if (getMainActivity().isNetworkConnected()) {

            BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

            // Start audio playback after a short delay once the busy view is shown.
            new Handler().postDelayed (new Runnable() {

                @Override
                public void run() {

                    // The position is 1-based because of the list header, hence position - 1
                    // below.
                    if (getMainActivity().prepareToStartPIN(FeedFragment.this, feedStreamCell, uniqueID, clipId, playlistID, audioType)) {

                        if (feedStreamCell != null) {

                            feedStreamCell.showAudioProgress(true);

                            feedStreamCell.flipAudio(true, true);
                        }

                        // Grid and list adapters hold the same kind of clip objects; only the
                        // adapter differs.
                        if (isGridViewEnabled()) {

                            FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(position - 1);

                            LibraryFragment.clipStream(getMainActivity().getResources(),
                                                       getMainActivity(),
                                                       feedStreamJSONObject.toString(),
                                                       General.getText(feedStreamJSONObject, "clip-id"),
                                                       LocalModel.getFeedStationCode(),
                                                       "General Feed".toUpperCase(),
                                                       String.valueOf(position));

                        } else {

                            FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject)mFeedListViewAdapter.getItem(position - 1);

                            LibraryFragment.clipStream(getMainActivity().getResources(),
                                                       getMainActivity(),
                                                       feedStreamJSONObject.toString(),
                                                       General.getText(feedStreamJSONObject, "clip-id"),
                                                       LocalModel.getFeedStationCode(),
                                                       "General Feed".toUpperCase(),
                                                       String.valueOf(position));
                        }

                    } else {

                        BusyView.Hide();
                    }
                }

            }, 500);
        }
    }

    // Returns true when audio is started, otherwise the result of stopping the PIN.
    public boolean PINClicked(final BaseCell feedStreamCell, final String uniqueID, final String clipId, final String playlistID, final String audioType, final int position, final boolean startAudio) {

        // Title and subtitle are not needed when starting from a cell tap.
        return PINClicked(feedStreamCell, null, null, uniqueID, clipId, playlistID, audioType, position, startAudio);
    }

    /**
     * Starts playback when startAudio is true and reports true; otherwise returns whether the
     * activity stopped the inline playback.
     */
    public boolean PINClicked(final BaseCell feedStreamCell, final String title, final String subtitle, final String uniqueID, final String clipId, final String playlistID, final String audioType, final int position, final boolean startAudio) {

        boolean result;

        if (startAudio) {

            startPIN(feedStreamCell, uniqueID, clipId, playlistID, audioType, position);

            result = true;

        } else {

            result = getMainActivity().prepareToStopPIN();
        }

        return result;
    }

    /**
     * Finds the song just before lastUniqueID in list order, skipping now-playing, featured and
     * non-song clips, and plays it. Example: songs A, B, C with last C: the loop stops at C with B
     * recorded. If lastUniqueID is not found the last song is chosen; if no song precedes it, the
     * station stream starts instead.
     */
    @Override
    public void autoPlayPreviousFeedPIN(String lastUniqueID) {
        int nextClipPosition = 0;

        String previousSongTitle = null;
        String previousSongSubtitle = null;

        String previousSongUniqueID = null;
        String previousSongClipID = null;
        String previousSongPlaylistID = null;

        // Go through clips.
        int size = isGridViewEnabled() ? mFeedListGridViewAdapter.getCount(true) : mFeedListViewAdapter.getCount();
        FeedStreamJSONObject feedStreamJSONObject;
        for (int i = 0; i < size; i++) {

            if (isGridViewEnabled()) {
                if (!(mFeedListGridViewAdapter.getItem(i) instanceof FeedStreamJSONObject)) {
                    continue;
                }

                feedStreamJSONObject = (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(i);
            } else {
                feedStreamJSONObject = (FeedStreamJSONObject)mFeedListViewAdapter.getItem(i);
            }
            if (feedStreamJSONObject == null) {
                continue;
            }

            // Header and featured clips are not part of the playable sequence.
            boolean nowPlaying = Boolean.valueOf(General.getText(feedStreamJSONObject, "now_playing", "false"));
            boolean featured = Boolean.valueOf(General.getText(feedStreamJSONObject, "featured", "false"));
            boolean nowPlayingSomewhere = Boolean.valueOf(General.getText(feedStreamJSONObject, "now-playing-somewhere", "false"));
            if (nowPlaying || featured || nowPlayingSomewhere) {
                continue;
            }

            // Only clips whose clip-type-text is "song" qualify.
            String clipTypeText = General.getText(feedStreamJSONObject, "clip-type-text", null);
            boolean song = (clipTypeText != null && clipTypeText.equals("song"));
            if (!song) {
                continue;
            }

            String clipId = General.getText(feedStreamJSONObject, "clip-id");
            String uniqueID = General.getText(feedStreamJSONObject, "inline-play-url");
            // Clips without an inline-play-url are identified by their clip id.
            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = clipId;
            }

            // Reaching the clip that just played ends the search; the last recorded song is the
            // one before it.
            if (uniqueID != null && lastUniqueID != null && uniqueID.equals(lastUniqueID)) {
                break;
            }

            nextClipPosition = i + 1;

            previousSongTitle = General.getText(feedStreamJSONObject, "clip-title");
            previousSongSubtitle = General.getText(feedStreamJSONObject, "clip-subtitle");

            previousSongUniqueID = uniqueID;
            previousSongClipID = clipId;
            previousSongPlaylistID = General.getText(feedStreamJSONObject, "playlist_id");
        }

        // No earlier song: artist feeds stop here, other feeds press the stream button if the
        // streaming station has a stream URL.
        if (previousSongUniqueID == null) {

            if (isArtistFeed()) {

                return;
            }

            JSONObject streamingChitJSON = resolveCurrentStreamingStationJSON();
            if (streamingChitJSON == null) {
                return;
            }

            String streamURL = General.getText(streamingChitJSON, "stream_url", null);
            if (streamURL == null || streamURL.isEmpty()) {

                return;
            }

            // Haptics are turned off around the programmatic click so the automatic start gives no
            // feedback.
            mNowPlayingStreaming.setHapticFeedbackEnabled(false);

            mNowPlayingStreaming.performClick();

            mNowPlayingStreaming.setHapticFeedbackEnabled(true);

            return;
        }

        // Looks for an on-screen cell showing that song so the progress UI appears on it; casts
        // that fail on other row types are ignored.
        if (isGridViewEnabled()) {

            for (int i = 0; i < mPlaylistListView.getChildCount(); i++) {

                try {
                    FeedStreamListGridViewCell feedStreamListGridViewCell = (FeedStreamListGridViewCell)mPlaylistListView.getChildAt(i);

                    FeedStreamGridViewCell leftStreamGridViewCell = (FeedStreamGridViewCell)feedStreamListGridViewCell.getChildAt(0);
                    if (previousSongUniqueID.equals(leftStreamGridViewCell.getUniqueID())) {

                        PINClicked(leftStreamGridViewCell, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);

                        return;
                    }

                    FeedStreamGridViewCell rightStreamGridViewCell = (FeedStreamGridViewCell)feedStreamListGridViewCell.getChildAt(1);
                    // A grid row's right cell counts only while visible, since an odd clip count
                    // leaves it hidden.
                    if (rightStreamGridViewCell.getVisibility() == View.VISIBLE && previousSongUniqueID.equals(rightStreamGridViewCell.getUniqueID())) {

                        PINClicked(rightStreamGridViewCell, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);

                        return;
                    }

                } catch (Exception e) {}
            }

        } else {
            for (int i = 0; i < mPlaylistListView.getChildCount(); i++) {

                try {
                    FeedStreamListViewCell feedStreamListViewCell = (FeedStreamListViewCell) mPlaylistListView.getChildAt(i);
                    if (previousSongUniqueID.equals(feedStreamListViewCell.getUniqueID())) {

                        PINClicked(feedStreamListViewCell, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);

                        return;
                    }
                } catch (Exception e) {}
            }
        }

        // The song is not on screen: playback starts without a cell.
        PINClicked(null, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);
    }

    /**
     * Sends playback progress to the visible list cell with the given unique id. Grid layouts are
     * skipped, and so are lists with at most one item.
     */
    @Override
    public void setAudioProgress(String uniqueID, String elapsedText, final int duration, int progress, String durationText) {

        if (isGridViewEnabled()) {
            return;
        }

        try {
            // With one item or fewer there is nothing but the placeholder or header to update.
            if (mFeedListViewAdapter.getCount() <= 1) {
                return;
            }

            // Start after the Now Playing selection and end before the Featured children.
            int start = 1;
            // Child 0 is taken as the header, and a first row scrolled partly off the top is
            // skipped.
            if (mPlaylistListView.getChildAt(start).getTop() < 0) {

                start++;
            }
            int end = mPlaylistListView.getChildCount() - 1;
            // If the last child overflows the bottom, the range also excludes
            // getFeedFeaturedCount() + 1 rows, matching the empty placeholder rows refreshView
            // appends for featured items.
            if (mPlaylistListView.getChildAt(end).getBottom() + 1 > mPlaylistListView.getHeight()) {

                end = end - getFeedFeaturedCount() - 1;
            }

            for (int i=start; i<=end; i++) {
                try {
                    BaseCell feedStreamCell = (BaseCell) mPlaylistListView.getChildAt(i);

                    String listItemUniqueID = (feedStreamCell instanceof FeedStreamAudioListViewCell) ? ((FeedStreamAudioListViewCell)feedStreamCell).getUniqueID() : ((FeedStreamListViewCell)feedStreamCell).getUniqueID();

                    // Only the first matching cell gets the progress.
                    if (uniqueID.equals(listItemUniqueID)) {

                        feedStreamCell.setAudioProgress(elapsedText, duration, progress, durationText);

                        break;
                    }
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e1) {}
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e1) {}
        }
    }

    /**
     * Restores the bar 2.5 s later. The runnable checks the handler field and the hidden flag, so
     * a cancelled timer or an upward scroll makes it do nothing.
     */
    private void automaticallyRedisplayPlayerBar() {

        mAutomaticPlayBarHandler = new Handler();
        mAutomaticPlayBarHandler.postDelayed (new Runnable() {

            @Override
            public void run() {

                // A null field means cancelRedisplayPlayerBar ran after this was posted.
                if (mAutomaticPlayBarHandler != null && mAudioBarAutomaticallyHidden) {

                    restoreAudioPlayerBar();

                    mAudioBarAutomaticallyHidden = false;
                }

            }

        }, 2500);
    }

    /**
     * Removes pending messages and nulls the field so any runnable already queued sees the cancel.
     */
    private void cancelRedisplayPlayerBar() {

        if (mAutomaticPlayBarHandler != null) {

            mAutomaticPlayBarHandler.removeMessages(0);
            mAutomaticPlayBarHandler = null;
        }
    }

    /**
     * Shows the station instead of a clip: the secondary or primary stream for multi-stream feeds
     * depending on the switch, the personality's own station for DJ feeds, otherwise the current
     * station. In full list layouts the favorite, banner, promotion and subtitle are cleared.
     */
    private void initializeNowPlayingView () {

        JSONObject jsonObject = null;

        // Multi-stream feeds follow the switch, which is null outside that layout and then means
        // the primary stream.
        if (resolveFeedHasMultipleStreams()) {
            if (mSwitchStream != null && mSwitchStream.isChecked()) {

                jsonObject = resolveSecondaryStreamingStationJSON();

            } else {

                jsonObject = resolvePrimaryStreamingStationJSON();
            }

        } else {
            if (isPersonalityFeed()) {

                jsonObject = resolveCurrentStationJSON(mStationCode);
            }

            if (jsonObject == null) {

                jsonObject = resolveCurrentStationJSON();
            }
        }

        // Basic layouts show the big logo; all others show the tile image.
        String url = isBasicViewEnabled() || isBasicFeaturedViewEnabled() ? General.getText(jsonObject, "big_logo_url") : General.getText(jsonObject, "tile_url");
        if (!TextUtils.isEmpty(url)) {

            LocalModel.getPrivateImageManager().download(url, -1, -1, mNowPlayingThumbnail, null, null);

        } else {

            // Without an image URL the artwork is plain black for artist feeds and white
            // otherwise.
            mNowPlayingThumbnail.setImageResource((isArtistFeed() ? R.color.color_black : R.color.color_white));
        }
        mNowPlayingThumbnail.clearAnimation();

        // These widgets exist only in full list and grid layouts.
        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
            mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingFavorite.clearAnimation();

            mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
            mNowPlayingFreeBanner.clearAnimation();

            mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            mNowPlayingPromotion.clearAnimation();

            mNowPlayingSubtitle.setText("");
            mNowPlayingSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the feed from a "chits" JSON string. Adapters are cleared, the featured ones only
     * when addFeatured; each clip then becomes header, entourage, fallback header, featured item
     * or feed row. Calls from promoteExternalClip and resolveExternalClips pass addFeatured false
     * so featured items stay. Finally the header clip is chosen and the playlist is shifted below
     * the featured items.
     */
    private void refreshView(String clips, boolean addFeatured) {
        // The themed controls may not have been initialized yet.
        if (!mThemeInitialized) {

            initializeThemedControls();
        }

        if (isGridViewEnabled()) {
            mFeedFragmentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);

            if (addFeatured) {
                initializeFeedFeaturedPagingView();
            }

            mFeedListGridViewAdapter.clear();
        } else if (isBasicFeaturedViewEnabled()) {

            if (addFeatured) {
                initializeFeedFeaturedPagingView();
            }

        } else if (!isBasicViewEnabled()) {

            if (addFeatured) {
                mFeedFeaturedViewAdapter.clear();
            }

            mFeedListViewAdapter.clear();
        }

        // Basic-featured has no header clip, so its entourage list is left alone.
        if (!isBasicFeaturedViewEnabled()) {

            mNowPlayingEntourageStuntClipIDs = (mNowPlayingEntourageStuntClipIDs == null) ? new ArrayList<String>() : mNowPlayingEntourageStuntClipIDs;
            mNowPlayingEntourageStuntClipIDs.clear();
        }

        int featuredCount = 0;

        if (clips != null) {
            try {
                JSONObject chitsJSONObject = new JSONObject(clips);
                JSONArray chitsJSONArray = chitsJSONObject.getJSONArray("chits");

                JSONObject primaryJSONObject = null;
                JSONObject fallbackJSONObject = null;
                JSONObject entourageStuntJSONObject = null;

                JSONObject jsonObject;
                for (int i=0; i<chitsJSONArray.length(); i++) {
                    jsonObject = chitsJSONArray.getJSONObject(i);
                    if (jsonObject == null) {
                        continue;
                    }

                    boolean nowPlaying = Boolean.valueOf(General.getText(jsonObject, "now_playing", "false"));
                    boolean nowPlayingDefault = Boolean.valueOf(General.getText(jsonObject, "default_now_playing", "false"));
                    boolean featured = Boolean.valueOf(General.getText(jsonObject, "featured", "false"));

                    // A later now_playing song overwrites an earlier one, so the last song wins,
                    // while among non-song clips the first is kept.
                    if (nowPlaying && !isBasicFeaturedViewEnabled()) {
                        if (isSongType(jsonObject)) {

                            primaryJSONObject = jsonObject;

                        } else  {

                            // Only the first non-song now-playing clip can become the header, but
                            // every one of them is listed as entourage.
                            if (entourageStuntJSONObject == null) {

                                entourageStuntJSONObject = jsonObject;
                            }

                            mNowPlayingEntourageStuntClipIDs.add(General.getText(jsonObject, "clip-id", null));
                        }

                    } else if (nowPlayingDefault && !isBasicFeaturedViewEnabled()) {

                        fallbackJSONObject = jsonObject;

                    } else if (featured) {

                        if (addFeatured) {

                            appendFeaturedView(jsonObject);
                        }

                        featuredCount++;
                    } else {
                        if (!isBasicFeaturedViewEnabled()) {

                            appendFeedView(jsonObject);
                        }
                    }
                }

                // In list layouts each featured item gets an empty placeholder row at the end of
                // the feed list; setAudioProgress subtracts these rows.
                if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
                    for (int i=0; i<featuredCount; i++) {
                        appendFeedView(new JSONObject());
                    }
                }

                // Header precedence: the last now-playing song, then the default clip, then the
                // first entourage clip, which is removed from the list so it is not its own
                // entourage; with none, the station view is shown.
                if (!isBasicFeaturedViewEnabled()) {
                    if (primaryJSONObject != null) {
                        refreshNowPlayingView(primaryJSONObject);
                    } else if (fallbackJSONObject != null) {
                        refreshNowPlayingView(fallbackJSONObject);
                    } else if (entourageStuntJSONObject != null) {
                        mNowPlayingEntourageStuntClipIDs.remove(0);

                        refreshNowPlayingView(entourageStuntJSONObject);
                    } else {
                        refreshNowPlayingView(null);
                    }
                }
            } catch (JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e1) {}
            }
        }

        // While the busy view is showing the adapters are not notified; its dismiss listener
        // notifies them.
        if (!isBasicFeaturedViewEnabled() && !BusyView.isShowing()) {
            if (isGridViewEnabled()) {

                mFeedListGridViewAdapter.notifyDataSetChanged();
            } else {

                if (addFeatured) {

                    mFeedFeaturedViewAdapter.notifyDataSetChanged();
                }

                mFeedListViewAdapter.notifyDataSetChanged();
            }
        }

        // Grid and basic-featured refresh their pager; list layouts move the playlist down past
        // the featured rows.
        if (featuredCount > 0) {
            if (isGridViewEnabled()) {
                refreshFeedFeaturedPagingView();
            } else if (isBasicFeaturedViewEnabled()) {

                audioPlayerBarVisibilityChanged();

                refreshFeedFeaturedPagingView();
            } else {
                if (!isBasicViewEnabled()) {

                    // The playlist moves down by one featured row height per item plus a modifier,
                    // both by screen-height bucket. Example: height 1000 with 2 items gives 130 ×
                    // 2 + 21 = 281 px below the featured list's translation.
                    float height = 0;
                    if (LocalModel.getHeight() <= 888) {
                        height = 100;
                    } else if (LocalModel.getHeight() <= 1280) {
                        height = 130;
                    } else if (LocalModel.getHeight() < 2392) {
                        height = 184;
                    } else {
                        if (LocalModel.getDensity() < 4) {
                            height = 235;
                        } else {
                            height = 245;
                        }
                    }

                    float modifier = 0;
                    if (LocalModel.getHeight() <= 888) {
                        modifier = 13;
                    } else if (LocalModel.getHeight() <= 1280) {
                        modifier = 21;
                    } else if (LocalModel.getHeight() < 2392) {
                        modifier = 53;
                    } else {
                        if (LocalModel.getDensity() < 4) {
                            modifier = 25;
                        } else {
                            modifier = 72;
                        }
                    }

                    mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() +
                            (height * featuredCount) + modifier);
                }
            }
        } else if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
            // No featured items: only a small gap. Example: height 1000 gives 20 px.
            float height = LocalModel.getHeight() <= 888 ? 16 : LocalModel.getHeight() <= 1280 ? 20 : LocalModel.getHeight() < 2392 ? 30 : 36;

            mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + height);
        }
    }

    /**
     * Sets the action-bar title. A non-empty title argument wins; otherwise while the service
     * streams (outside basic) it shows the streaming station's name when that differs from the
     * feed station, else the feed station's name. Artist feeds show the title or an artist icon.
     */
    private void resolveNowPlayingTitle() {
        if (mNowPlayingTitle != null && mThemeInitialized) {
            if (isArtistFeed()) {
                if (mStationTitle != null) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypeface());
                    mNowPlayingTitle.setText(mStationTitle);
                    mNowPlayingTitle.setTextSize(40);
                }
                else {
                    mNowPlayingTitle.setTypeface(LocalModel.getClipAppTypeface());
                    mNowPlayingTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
                    mNowPlayingTitle.setTextSize(35);
                }
            }
            else {
                if (mThemeTiledLayout) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypefaceBold());
                    mNowPlayingTitle.setTextColor(Color.parseColor(mThemeColor));
                }
                else {
                    mNowPlayingTitle.setTypeface(LocalModel.getTypeface());
                }

                if (mStationTitle != null && (mStationTitle.isEmpty() == false)) {
                    mNowPlayingTitle.setText(mStationTitle);
                }
                else {
                    String stationTitle;
                    // Basic-featured always shows the feed station's name while streaming.
                    if (getMainActivity().isServiceStreaming() && isBasicViewEnabled() == false) {
                        if (isBasicFeaturedViewEnabled()) {
                            stationTitle = resolveCurrentStationName();
                        }
                        else {
                            String relayStationCode = LocalModel.getFeedStationCode();
                            String streamStationCode = getClipStreamStationCode();
                            if (relayStationCode != null && streamStationCode != null && relayStationCode.equals(streamStationCode)) {
                                stationTitle = resolveCurrentStationName();
                            } else {
                                stationTitle = resolveCurrentStreamingStationName();
                            }
                        }
                    }
                    else {
                        stationTitle = resolveCurrentStationName();
                    }

                    mNowPlayingTitle.setText(stationTitle);
                }
            }
        }
    }
    /**
     * Maps the thumb state to the icon and to the tag read by the favorite click: 1 for thumbs_up,
     * 0 for thumbs_down. Teal marks thumbs-up in list layouts; other values leave icon and tag
     * unchanged. Exceptions from missing widgets are swallowed.
     */
    private void setNowPlayingThumbState() {
        try {
            if (!isGridViewEnabled()) {
                mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
            }
            if (mNowPlayingFavoriteState != null && mNowPlayingFavoriteState.isEmpty() == false) {
                if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_up")) {
                    mNowPlayingFavorite.setTag(1);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
                    if (!isGridViewEnabled()) {
                        mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
                    }
                } else if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_down")) {
                    mNowPlayingFavorite.setTag(0);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                }
            }
        }
        catch (Exception ex) {
        }
    }
    /**
     * The favorite shows only for songs; other clips hide it in the layout's hidden mode.
     */
    private void refreshNowPlayingThumbState() {
        try {
            mNowPlayingFavorite.clearAnimation();
            if (mNowPlayingSongType) {
                setNowPlayingThumbState();
                mNowPlayingFavorite.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            }
        }
        catch (Exception ex) {
        }
    }
    /**
     * Grid layouts show lyrics only for songs with lyrics available.
     */
    private void refreshNowPlayingLyricsState() {
        if (isGridViewEnabled()) {
            if (mNowPlayingSongType && mNowPlayingLyricsAvailable) {
                mNowPlayingLyrics.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            }
        }
    }
    /**
     * Fills the header from a clip: type, lyrics flag, thumb state and clip id first, then
     * artwork, banner and promotion star, then text. Lists put "title | subtitle" into the
     * action-bar subtitle; grid splits it into album and artist. Then it records an impression and
     * schedules the expiry fade. A null clip resets to the station view.
     */
    private void refreshNowPlayingView(JSONObject clipJSON) {
        if (clipJSON != null) {
            mNowPlayingSongType = isSongType(clipJSON);
            mNowPlayingLyricsAvailable = Boolean.valueOf(General.getText(clipJSON, "lyrics_available", String.valueOf(false)));
            mNowPlayingFavoriteState = General.getText(clipJSON, "thumb_state", null);
            mNowPlayingStuntClipID = General.getText(clipJSON, "clip-id", null);
            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();
            String url = General.getText(clipJSON, "detail-image-url");
	        LocalModel.getSharedImageManager().download(url, -1, -1, mNowPlayingThumbnail, null, null);
            mNowPlayingThumbnail.clearAnimation();
            if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
                boolean isFreeMusicType = Boolean.valueOf(General.getText(clipJSON, "free-music-type", String.valueOf(false)));
                mNowPlayingFreeBanner.setVisibility(isFreeMusicType ? View.VISIBLE : View.INVISIBLE);
                boolean hasPromotionAvailable = (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0);
                mNowPlayingPromotion.setVisibility((hasPromotionAvailable && !isGridViewEnabled()) ? View.VISIBLE : View.INVISIBLE);
                mNowPlayingPromotion.clearAnimation();
            }
            String nowPlayingTitle = General.getText(clipJSON, "clip-title");
            String nowPlayingSubTitle = General.getText(clipJSON, "clip-subtitle");
            String nowPlayingText = resolveArtistSong(nowPlayingTitle, nowPlayingSubTitle);
            if (!isGridViewEnabled()) {
                mNowPlayingSubtitle.setText(nowPlayingText);
                mNowPlayingSubtitle.setSelected(true);
                mNowPlayingSubtitle.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingAlbum.setText(nowPlayingTitle);
                mNowPlayingArtist.setText(nowPlayingSubTitle);
                // In grid layouts an artist with associated_artist_id is tinted with the theme
                // colour and opens that artist's feed when tapped; otherwise it turns black and
                // loses its listener.
                final String associatedArtist = General.getText(clipJSON, "associated_artist_id");
                if (associatedArtist != null && associatedArtist.length() > 0) {
                    mNowPlayingArtist.setTextColor(Color.parseColor(mThemeColor));
                    mNowPlayingArtist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (view.isHapticFeedbackEnabled()) {
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                }
                            } catch (Exception ex) {
                                try {
                                    General.Log.w(ex.getMessage());
                                } catch (Exception ex2) {
                                }
                            }
                            Bundle arguments = new Bundle();
                            arguments.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
                            arguments.putString("station", associatedArtist);
                            arguments.putString("type", "ARTIST");
                            getMainActivity().displayProminentContentPagingFeedFragment(arguments, true);
                        }
                    });
                } else {
                    try {
                        mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
                        mNowPlayingArtist.setOnClickListener(null);
                    } catch (Exception ex) {
                    }
                }
                mNowPlayingSubtitle.setText("");
                mNowPlayingSubtitle.setVisibility(View.GONE);
            }
            // The impression is recorded only while the artwork is on screen.
            collectNowPlayingImpressions(mNowPlayingStuntClipID, clipJSON, 1, 1, 1);
            JSONObject stationsJSON = resolveCurrentStationJSON();
            // The base class schedules the expiry fade for this clip, ending in onFeedExpiringSoon
            // and onFeedExpired.
            startMonitoringExpiringSoon(stationsJSON, clipJSON);
        } else {
            initializeNowPlayingView();
        }
    }
    /**
     * Joins title and subtitle with " | " unless the subtitle is empty. Example: "Song", "Band"
     * gives "Song | Band"; "Song", "" gives "Song". The subtitle must not be null.
     */
    public static String resolveArtistSong(String title, String subtitle) {
	    String text = String.format("%s%s", title, !subtitle.isEmpty() ? String.format(" | %s", subtitle) : subtitle);
        return text;
    }
    /**
     * Copies only the fields featured cells use into a FeedFeaturedJSONObject. Grid and
     * basic-featured layouts add it to the pager; list layouts add it to the featured adapter and
     * record its impression with the new count as its position, in row and group 2.
     */
    private void appendFeaturedView(JSONObject clipJSON) {
        try {
            String clipID = General.getText(clipJSON, "clip-id");
            FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) new FeedFeaturedJSONObject()
                    .put("clip-id", clipID)
                    .put("detail-image-url", General.getText(clipJSON, "detail-image-url"))
                    .put("thumbnail-image", General.getText(clipJSON, "thumbnail-image"))
                    .put("featured_banner_image_url", General.getText(clipJSON, "featured_banner_image_url"))
                    .put("clip-title", General.getText(clipJSON, "clip-title"))
                    .put("clip-subtitle", General.getText(clipJSON, "clip-subtitle"))
                    .put("skip-materialize", General.getText(clipJSON, "skip-materialize"))
                    .put("clip-background-color", General.getText(clipJSON, "clip-background-color"))
                    .put("clip-text-color", General.getText(clipJSON, "clip-text-color"))
                    .put("on-click-custom-url", General.getText(clipJSON, "on-click-custom-url"))
                    .put("on-impression-call-urls", General.getText(clipJSON, "on-impression-call-urls"));

            // The pager is created on the first featured clip.
            if (isGridViewEnabled() || isBasicFeaturedViewEnabled()) {
                addFeedFeaturedPagingView(feedFeaturedJSONObject);
            }
            else if (!isBasicViewEnabled()){
                mFeedFeaturedViewAdapter.add(feedFeaturedJSONObject);
                collectFeaturedImpressions(clipID, feedFeaturedJSONObject, getFeedFeaturedCount(), 2, 2, 1, 1);
            }
        }
        catch (JSONException ex) {
            try {
                General.Log.w(ex.getMessage());
            }
            catch (Exception exx) {
            }
        }
    }
    /**
     * External clips whose provider is unsupported go to the activity as dynamic clips instead of
     * the list; supported ones are listed like other clips, and their ad loads when
     * collectFeedImpression first runs for them.
     */
    private void appendFeedView(JSONObject clipJSON) {
        if (onDisplayExternalBehavior(clipJSON) && isExternalClipProviderSupported(clipJSON) == false) {
            processDynamicClip(clipJSON);
        }
        else if (isGridViewEnabled()) {
            mFeedListGridViewAdapter.add(feedStreamJSONObject(clipJSON));
        }
        else if (!isBasicViewEnabled()){
            mFeedListViewAdapter.add(feedStreamJSONObject(clipJSON));
        }
    }
    /**
     * A missing flag defaults to "false".
     */
    public boolean onDisplayExternalBehavior(JSONObject clipJSON) {
        return Boolean.valueOf(General.getText(clipJSON, "on-display-external-behavior", String.valueOf(false)));
    }

    /**
     * Returns the first entry of provider_list inside the external-behavior-params string, or null
     * when the params are missing, unparsable or have no providers.
     */
    private JSONObject getExternalClipProvider(JSONObject clipJSON) {
        JSONObject providerJSON = null;
        try {
            JSONObject paramsJSON = new JSONObject(General.getText(clipJSON, "external-behavior-params"));
            if (paramsJSON != null) {
                JSONArray provider_list = paramsJSON.getJSONArray("provider_list");
                if (provider_list != null && provider_list.length() > 0) {
                    providerJSON = (JSONObject) provider_list.get(0);
                }
            }
        }
        catch (Exception ex) {
        }
        return providerJSON;
    }
    /**
     * Upper-cased provider name, or null without a provider or name.
     */
    private String getExternalClipProviderName(JSONObject clipJSON) {
        String providerName = null;
        JSONObject providerJSON = getExternalClipProvider(clipJSON);
        if (providerJSON != null) {
            String providerNameX = General.getText(providerJSON, "name").toUpperCase();
            if (!TextUtils.isEmpty(providerNameX)) {
                providerName = providerNameX.toUpperCase();
            }
        }
        return providerName;
    }
    /**
     * Provider properties' keywords, or null if absent or unparsable.
     */
    private String getExternalClipProviderKeywords(JSONObject clipJSON) {
        String providerKeywords = null;
        try {
            JSONObject providerJSON = getExternalClipProvider(clipJSON);
            if (providerJSON != null) {
                JSONObject propertiesJSON = new JSONObject(General.getText(providerJSON, "properties"));
                if (propertiesJSON != null) {
                    String keywordsX = General.getText(propertiesJSON, "keywords");
                    if (keywordsX != null) {
                        providerKeywords = keywordsX;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return providerKeywords;
    }
    /**
     * Ad unit id for this platform, read from the ad_unit_id_android property; null when absent.
     */
    public String getExternalClipProviderAdUnitID(JSONObject clipJSON) {
        String providerAdUnitId = null;
        try {
            JSONObject providerJSON = getExternalClipProvider(clipJSON);
            if (providerJSON != null) {
                JSONObject propertiesJSON = new JSONObject(General.getText(providerJSON, "properties"));
                if (propertiesJSON != null) {
                    String adUnitIdX = General.getText(propertiesJSON, "ad_unit_id_android");
                    if (adUnitIdX != null) {
                        providerAdUnitId = adUnitIdX;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return providerAdUnitId;
    }
    /**
     * use_large_format property as a boolean, false when absent or unparsable.
     */
    public boolean getExternalClipProviderUseLargeFormat(JSONObject clipJSON) {
        boolean providerTiledFormat = false;
        try {
            JSONObject providerJSON = getExternalClipProvider(clipJSON);
            if (providerJSON != null) {
                JSONObject propertiesJSON = new JSONObject(General.getText(providerJSON, "properties"));
                if (propertiesJSON != null) {
                    String tiledX = General.getText(propertiesJSON, "use_large_format", String.valueOf(false));
                    if (tiledX != null) {
                        providerTiledFormat = Boolean.valueOf(tiledX);
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return providerTiledFormat;
    }
    /**
     * Only the MOPUB, MOPUB_BANNER and GOOGLE_DFP providers are handled in-feed.
     */
    private boolean isExternalClipProviderSupported(JSONObject clipJSON) {
        boolean isSupported = false;
        String providerName = getExternalClipProviderName(clipJSON);
        if (!TextUtils.isEmpty(providerName)) {
            if (providerName.equals(EXTERNAL_PROVIDER_MOPUB) || providerName.equals(EXTERNAL_PROVIDER_MOPUB_BANNER) || providerName.equals(EXTERNAL_PROVIDER_GOOGLE_DFP)) {
                isSupported = true;
            }
        }
        return isSupported;
    }
    /**
     * Unsupported external clips are handed to the activity.
     */
    private void processDynamicClip(JSONObject clipJSON) {
        getMainActivity().appendExternalClip(clipJSON);
    }
    /**
     * Dispatches to the loader for the provider name; other names do nothing.
     */
    private void processExternalClip(final JSONObject clipJSON, final int position) {
        String providerName = getExternalClipProviderName(clipJSON);
        if (!TextUtils.isEmpty(providerName)) {
            if (providerName.equals(EXTERNAL_PROVIDER_MOPUB)) {
                processExternalMoPubClip(clipJSON, position);
            }
            else if (providerName.equals(EXTERNAL_PROVIDER_MOPUB_BANNER)) {
                processExternalMoPubBannerClip(clipJSON, position);
            }
            else if (providerName.equals(EXTERNAL_PROVIDER_GOOGLE_DFP)) {
                processExternalGoogleBannerClip(clipJSON, position);
            }
        }
    }
    /**
     * Requests a native ad with a layout picked by theme: tiled grid, large list or icon list. On
     * load the view is styled, tagged with clip id, JSON and position, registered and its
     * impression recorded on the next loop turn; on failure another external clip is promoted into
     * its slot.
     */
    private void processExternalMoPubClip(final JSONObject clipJSON, final int position) {
        final String clipId = General.getText(clipJSON, "clip-id");
        MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final NativeAd nativeAd) {
                // The helper builds the ad's view from the renderer registered below.
                AdapterHelper adapterHelper = new AdapterHelper(getMainActivity(), 0, 2);
                final View adView = adapterHelper.getAdView(null, null, nativeAd);
                final TextView action = (TextView) adView.findViewById(R.id.call_to_action);
                final TextView sponsored = (TextView) adView.findViewById(R.id.sponsored);
                final TextView title = (TextView) adView.findViewById(R.id.title);
                final TextView subtitle = (TextView) adView.findViewById(R.id.sub_title);
                if (mThemeTiledLayout) {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getArtistTypefaceBold());
                    subtitle.setTypeface(LocalModel.getArtistTypeface());

                } else {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getTypefaceBold());
                    subtitle.setTypeface(LocalModel.getTypeface());
                }
                title.setSelected(true);
                subtitle.setSelected(true);
                adView.setTag(R.id.TAG_CLIP_ID, clipId);
                adView.setTag(R.id.TAG_CLIP_JSON, clipJSON);
                adView.setTag(R.id.TAG_POSITION, position);
                registerAdView(clipId, adView);
                // Posted so the impression is collected after registerAdView's notify;
                // collectFeedImpression then finds the registered view and records it once.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        collectFeedImpression(clipId, (FeedStreamJSONObject) clipJSON, position);
                    }
                });
                // Impressions are recorded through collectFeedImpression; only clicks are handled
                // here.
                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View v) {
                    }

                    @Override
                    public void onClick(View clickedView) {
                        // Finds the clip's 1-based position in the current adapter, 0 if absent,
                        // and logs a stunt-link event with the ad's title, text and call-to-action
                        // as placeholders.
                        try {
                            if (clipId != null) {
                                // one-based position of the clip in the feed list, 0 if not found
                                int position = 0;
                                int total = 0;
                                if (isGridViewEnabled()) {
                                    total = mFeedListGridViewAdapter.getCount();
                                }
                                else {
                                    total = mFeedListViewAdapter.getCount();
                                }
                                for (int index = 0; index < total; index += 1) {
                                    FeedStreamJSONObject feedStreamJSONObject;
                                    if (isGridViewEnabled()) {
                                        feedStreamJSONObject = (FeedStreamJSONObject) mFeedListGridViewAdapter.getItem(index);
                                    } else {
                                        feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(index);
                                    }
                                    if (feedStreamJSONObject != null) {
                                        String tag = General.getText(feedStreamJSONObject, "clip-id");
                                        if (tag != null) {
                                            if (tag.equals(clipId)) {
                                                position = (index + 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                                JSONObject placeholders = new JSONObject();
                                placeholders.put("title", title.getText());
                                placeholders.put("text", subtitle.getText());
                                placeholders.put("ctatext", action.getText());

                                getMainActivity().eventFollowStuntLink(General.getText(clipJSON, "feed-code"), clipJSON, null, placeholders, "General Feed".toUpperCase(), String.valueOf(position));
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            // A failed native ad frees its slot for another external clip.
            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                if (clipId != null) {
                    promoteExternalClip(clipId);
                }
            }
        };
        try {
            // Without an ad unit id no request is made and the clip keeps a null entry in
            // mAdViews.
            String adUnitId = getExternalClipProviderAdUnitID(clipJSON);
            if (!TextUtils.isEmpty(adUnitId)) {
                final ViewBinder viewBinder;
                // Grid layouts bind the main image; the large list format too, while the small
                // list binds the icon.
                if (mThemeTiledLayout) {
                    viewBinder = new ViewBinder.Builder(R.layout.feed_cell_grid_mopub_stream)
                            .mainImageId(R.id.thumbnail)
                            .titleId(R.id.title)
                            .textId(R.id.sub_title)
                            .callToActionId(R.id.call_to_action)
                            .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                            .build();
                }
                else if (getExternalClipProviderUseLargeFormat(clipJSON)) {
                    viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream_large)
                            .mainImageId(R.id.thumbnail)
                            .titleId(R.id.title)
                            .textId(R.id.sub_title)
                            .callToActionId(R.id.call_to_action)
                            .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                            .build();
                }
                else {
                    viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream)
                            .iconImageId(R.id.thumbnail)
                            .titleId(R.id.title)
                            .textId(R.id.sub_title)
                            .callToActionId(R.id.call_to_action)
                            .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                            .build();
                }
                MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                MoPubNative moPubNative = new MoPubNative(getMainActivity(), adUnitId, moPubNativeNetworkListener);
                moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
                String keywords = getExternalClipProviderKeywords(clipJSON);
                // Keywords are sent only when the provider lists some.
                if (TextUtils.isEmpty(keywords)) {
                    moPubNative.makeRequest();
                } else {
                    RequestParameters requestParameters = new RequestParameters.Builder()
                            .keywords(keywords)
                            .build();
                    moPubNative.makeRequest(requestParameters);
                }
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------
    // external activation

    @SuppressLint("InflateParams")
    private void processExternalMoPubBannerClip(final JSONObject clipJSON, final int position) {
        // Loads a banner into an inflated layout. Clip id, JSON and position travel as view tags
        // and come back in onBannerLoaded, onBannerFailed and onBannerClicked, since this fragment
        // is the listener for every banner.
        final String              clipId;
        final MoPubView           mopubView;
        final View                view;
        final String              adUnitID;

        clipId   = General.getText(clipJSON, "clip-id");
        view     = (getMainActivity().getLayoutInflater().inflate(R.layout.feed_cell_list_mopub_banner_stream, null));
        mopubView = (MoPubView) view.findViewById(R.id.adview);

        try {
            adUnitID = getExternalClipProviderAdUnitID(clipJSON);
            if (!TextUtils.isEmpty(adUnitID)) {
                mopubView.setAdUnitId(adUnitID);
                mopubView.setTag(R.id.TAG_CLIP_ID, clipId);
                mopubView.setTag(R.id.TAG_CLIP_JSON, clipJSON);
                mopubView.setTag(R.id.TAG_POSITION, Integer.valueOf(position));

                final String keywords;
                keywords = getExternalClipProviderKeywords(clipJSON);
                if (!TextUtils.isEmpty(keywords))
                    mopubView.setKeywords(keywords);
                // This fragment receives the banner events; the tags above identify which clip
                // they belong to.
                mopubView.setBannerAdListener(this);
                mopubView.loadAd();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Autorefresh is turned off so one banner stays on the clip; the view is registered and its
     * impression recorded on the next loop turn.
     */
    @Override
    public void onBannerLoaded(MoPubView mopubView) {
        final String            clipId;
        final JSONObject        clipJSON;
        final int               position;

        clipId   = (String)mopubView.getTag(R.id.TAG_CLIP_ID);
        clipJSON = (JSONObject)mopubView.getTag(R.id.TAG_CLIP_JSON);
        // Every banner created here sets the position tag, which unboxing needs.
        position = (Integer) mopubView.getTag(R.id.TAG_POSITION);
        if (clipId != null) {
            mopubView.setAutorefreshEnabled(false);
            registerAdView(clipId, mopubView);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    collectFeedImpression(clipId, (FeedStreamJSONObject) clipJSON, position);
                }
            });
        }
    }

    /**
     * Failed banners stop refreshing and hand their slot to another external clip.
     */
    @Override
    public void onBannerFailed(MoPubView mopubView, MoPubErrorCode moPubErrorCode) {
        final String clipId;

        clipId = (String)mopubView.getTag(R.id.TAG_CLIP_ID);
        if (clipId != null) {
            mopubView.setAutorefreshEnabled(false);
            promoteExternalClip(clipId);
        }
    }

    /**
     * Clicks are reported with the clip id from the view's tag.
     */
    @Override
    public void onBannerClicked(MoPubView mopubView) {
        final String clipId;

        clipId = (String)mopubView.getTag(R.id.TAG_CLIP_ID);
        onBannerClicked(clipId);
    }

    @Override
    public void onBannerExpanded(MoPubView mopubView) {
    }

    @Override
    public void onBannerCollapsed(MoPubView mopubView) {
    }

    /**
     * Looks the clip up by id in the current adapter for its 1-based position and logs a
     * stunt-link event; an id not found gives position 0 and a null clip. Errors are swallowed.
     */
    private void onBannerClicked(String clipId) {
        JSONObject        clipJSON;

        clipJSON    = null;
        try {
            if (clipId != null) {
                int                     position;
                final int               count;

                position = 0;
                if (isGridViewEnabled())
                    count = mFeedListGridViewAdapter.getCount();
                else
                    count = mFeedListViewAdapter.getCount();
                for (int i = 0; i < count; ++i) {
                    final FeedStreamJSONObject clip;
                    final String          clipIdGeneric;
                    if (isGridViewEnabled())
                        clip = (FeedStreamJSONObject) mFeedListGridViewAdapter.getItem(i);
                    else
                        clip = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(i);
                    if (clip == null)
                        continue;
                    clipIdGeneric = General.getText(clip, "clip-id");
                    if (clipIdGeneric != null) {
                        if (clipIdGeneric.equals(clipId)) {
                            clipJSON    = clip;
                            position    = i + 1;
                            break;
                        }
                    }
                }
                getMainActivity().eventFollowStuntLink(
                    General.getText(clipJSON, "feed-code"),
                    clipJSON,
                    null,
                    null,
                    "General Feed".toUpperCase(),
                    String.valueOf(position)
                );
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Creates a medium-rectangle publisher ad view. On load it enables manual impressions,
     * registers the view and records the impression; a failure promotes another clip, and opening
     * the ad counts as a click.
     */
    private void processExternalGoogleBannerClip(final JSONObject clipJSON, final int position) {
        final PublisherAdView     publisherAdView;
        final String              clipId;

        clipId   = General.getText(clipJSON, "clip-id");
        try {
            final String adUnitID;
            adUnitID = getExternalClipProviderAdUnitID(clipJSON);
            if (!TextUtils.isEmpty(adUnitID)) {
                publisherAdView = new PublisherAdView(getMainActivity());

                // The only size requested is the medium rectangle.
                publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                publisherAdView.setAdUnitId(adUnitID);
                publisherAdView.setTag(R.id.TAG_CLIP_ID, clipId);
                publisherAdView.setTag(R.id.TAG_CLIP_JSON, clipJSON);
                publisherAdView.setTag(R.id.TAG_POSITION, Integer.valueOf(position));
                publisherAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (clipId != null) {
                            publisherAdView.setManualImpressionsEnabled(true);
                            registerAdView(clipId, publisherAdView);
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    collectFeedImpression(clipId, (FeedStreamJSONObject) clipJSON, position);
                                }
                            });
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (clipId != null) {
                            promoteExternalClip(clipId);
                        }
                    }

                    // Opening the ad is logged as a banner click.
                    @Override
                    public void onAdOpened() {
                        onBannerClicked(clipId);
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }
                });
                final PublisherAdRequest adRequest;

                adRequest = new PublisherAdRequest.Builder().build();
                publisherAdView.loadAd(adRequest);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Stores the view under the clip id, marks its impression unsent, and notifies the active
     * adapter so the cell can fetch the view through getAdView.
     */
    private void registerAdView(String clipId, View view) {
        view.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(false));
        if (mAdViews == null) {
            mAdViews = new HashMap<String, View>();
        }
        mAdViews.put(clipId, view);
        if (isGridViewEnabled())
            mFeedListGridViewAdapter.notifyDataSetChanged();
        else
            mFeedListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Destroys every registered publisher and MoPub view and drops the map; null placeholders are
     * skipped by the instanceof checks.
     */
    private void unregisterAdViews() {
        if (mAdViews != null) {
            for (final Map.Entry<String, View> entry : mAdViews.entrySet()) {
                if (entry.getValue() instanceof PublisherAdView) {
                    ((PublisherAdView) entry.getValue()).destroy();
                } else if (entry.getValue() instanceof MoPubView) {
                    ((MoPubView) entry.getValue()).destroy();
                }
            }
        }
        mAdViews = null;
    }

    /**
     * Null when nothing is registered or only a placeholder is stored.
     */
    public View getAdView(String clipId) {
        return  (mAdViews != null) ? mAdViews.get(clipId) : null;
    }

    //--------------------------------------------------------------------------------
    // embedded RSS

    private void initializeEmbeddedRSSViews() {
        // Resets each cached RSS view and forgets them all.
        if (mEmbeddedRSSViews != null) {
            for (final Map.Entry<String, FeedStreamListEmbeddedRSSView> entry : mEmbeddedRSSViews.entrySet()) {
                final FeedStreamListEmbeddedRSSView embeddedRSSView;
                embeddedRSSView = entry.getValue();
                embeddedRSSView.initialize();
            }
        }
        mEmbeddedRSSViews = null;
    }

    /**
     * One view per clip id is cached so the list reuses the same instance while scrolling; a
     * cached view only gets its new position, a new one is laid out from the clip.
     */
    public FeedStreamListEmbeddedRSSView getEmbeddedRSSView(ArrayAdapter<JSONObject> adapter, FeedStreamJSONObject clip, int position) {
        if (mEmbeddedRSSViews == null) {
            mEmbeddedRSSViews = new HashMap<String, FeedStreamListEmbeddedRSSView>();
        }

        Object feedStreamListEmbeddedRSSViewCell;
        String clipId;

        feedStreamListEmbeddedRSSViewCell = null;
        clipId = General.getText(clip, "clip-id");
        if (mEmbeddedRSSViews.containsKey(clipId)) {
            feedStreamListEmbeddedRSSViewCell = mEmbeddedRSSViews.get(clipId);
            ((FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell).setPosition(position);
        } else {
            feedStreamListEmbeddedRSSViewCell = new FeedStreamListEmbeddedRSSView(getActivity(), adapter, this);
            ((FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell).setLayout(clip, position);
            mEmbeddedRSSViews.put(clipId, (FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell);
        }
        return ((FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell);
    }

    //--------------------------------------------------------------------------------

    private void initializeCategorizedViews() {
        // Resets each cached categorized cell and forgets them all.
        if (mCategorizedViews != null) {
            for (final Map.Entry<String, FeedStreamListCategorizedViewCell> entry : mCategorizedViews.entrySet()) {
                final FeedStreamListCategorizedViewCell categorizedView;
                categorizedView = entry.getValue();
                categorizedView.initialize();
            }
        }
        mCategorizedViews = null;
    }

    /**
     * Same caching rule as getEmbeddedRSSView, for categorized groups.
     */
    public FeedStreamListCategorizedViewCell getCategorizedView(ArrayAdapter<JSONObject> adapter, FeedStreamJSONObject clip, int position) {
        if (mCategorizedViews == null) {
            mCategorizedViews = new HashMap<String, FeedStreamListCategorizedViewCell>();
        }

        Object feedStreamListCategorizedViewCell;
        String clipId;

        feedStreamListCategorizedViewCell = null;
        clipId = General.getText(clip, "clip-id");
        if (mCategorizedViews.containsKey(clipId)) {
            feedStreamListCategorizedViewCell = mCategorizedViews.get(clipId);
            ((FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell).setPosition(position);
        } else {
            feedStreamListCategorizedViewCell = new FeedStreamListCategorizedViewCell(getActivity(), adapter, this);
            ((FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell).setLayout(clip, position);
            mCategorizedViews.put(clipId, (FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell);
        }
        return ((FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell);
    }

    //--------------------------------------------------------------------------------
    // featured view methods

    private void initializeFeedFeaturedPagingView() {
        // Resets and drops the pager; in basic-featured it is also removed from the root frame
        // where attachFeedFeaturedPagingView put it. The next featured clip builds a new one.
        if (mFeaturedSectionPagingView != null) {
            ((FeedFeaturedPagingView)mFeaturedSectionPagingView).initialize();
            if (isBasicFeaturedViewEnabled()) {
                if (mFeaturedSectionPagingView.getParent() != null) {
                    ((ViewGroup) mFeaturedSectionPagingView.getParent()).removeView(mFeaturedSectionPagingView);
                }
            }
            mFeaturedSectionPagingView = null;
        }
    }

    /**
     * Only basic-featured adds the pager to the root frame, pinned to the bottom; in other layouts
     * it is exposed through getFeedFeaturedPagingView.
     */
    private void attachFeedFeaturedPagingView() {
        if (isBasicFeaturedViewEnabled()) {
            FrameLayout.LayoutParams layoutParams;

            layoutParams = new FrameLayout.LayoutParams(mFeaturedSectionPagingView.getLayoutParams());
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.setMargins(0, 0, 0, 0);
            mFeaturedSectionPagingView.setLayoutParams(layoutParams);
            ((ViewGroup)mFeedFragmentView).addView(mFeaturedSectionPagingView);
        }
    }

    /**
     * Lifts the pager 50 dp when the audio bar is visible and drops it to the bottom otherwise.
     */
    private void adjustFeedFeaturedPagingView() {
        FrameLayout.LayoutParams layoutParams;

        if (mFeaturedSectionPagingView != null) {
            layoutParams = new FrameLayout.LayoutParams(mFeaturedSectionPagingView.getLayoutParams());
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.setMargins(0, 0, 0, (int)((getMainActivity().isAudioPlayBarVisible() ? LocalModel.getDensity() * 50 : 0)));
            mFeaturedSectionPagingView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Creates the pager on the first featured clip; errors are swallowed.
     */
    private void addFeedFeaturedPagingView(FeedFeaturedJSONObject featuredClip) {
        try {
            if (mFeaturedSectionPagingView == null) {
                configureFeaturedPaging(getMainActivity().getLayoutInflater());
            }
            ((FeedFeaturedPagingView)mFeaturedSectionPagingView).add(featuredClip);
        } catch (final Exception e) {
        }
    }

    /**
     * Redraws the pager after items were added.
     */
    private void refreshFeedFeaturedPagingView() {
        if (mFeaturedSectionPagingView != null) {
            ((FeedFeaturedPagingView) mFeaturedSectionPagingView).notifyDataSetChanged();
        }
    }

    /**
     * Restarts the pager after the drawer or shortcut menu closed.
     */
    private void enableFeedFeaturedPagingView() {
        if (mFeaturedSectionPagingView != null) {
            ((FeedFeaturedPagingView) mFeaturedSectionPagingView).onEnable();
        }
    }

    public View getFeedFeaturedPagingView() {
        return mFeaturedSectionPagingView;
    }

    /**
     * 0 in grid layouts, which have no featured adapter; other layouts need the featured adapter
     * to exist.
     */
    public int getFeedFeaturedCount() {
        return isGridViewEnabled() ? 0 : mFeedFeaturedViewAdapter.getCount();
    }

    // Replaces the failed external clip with the last other supported external clip that has no ad view yet.
    private void promoteExternalClip(final String clipId) {
        // Scans the cached list backwards for the last other supported external clip with no
        // registered view, then rebuilds the list with that clip in the failed clip's slot and
        // removed from its own. Example: E1, E2, E3 with E1 failed and no views gives E3, E2.
        // Unsupported external clips are dropped, and the view is redrawn keeping featured items.
        try {
            // Locks on the current list string; when the list is null, the exception is swallowed
            // and nothing changes.
            synchronized (mClipList) {
                if (!TextUtils.isEmpty(mClipList)) {
                    JSONObject promotedClip;

                    promotedClip = null;
                    final JSONArray cachedClipsArray;

                    JSONObject            cachedClip;

                    cachedClipsArray  = new JSONObject(mClipList).getJSONArray("chits");
                    for (int i = cachedClipsArray.length() - 1; i >= 0; --i) {
                        cachedClip = cachedClipsArray.getJSONObject(i);
                        if (cachedClip == null)
                            continue;
                        if (!onDisplayExternalBehavior(cachedClip) || !isExternalClipProviderSupported(cachedClip))
                            continue;
                        final String              cachedClipId;
                        cachedClipId   = General.getText(cachedClip, "clip-id");
                        if (!cachedClipId.equals(clipId) && (mAdViews == null || !mAdViews.containsKey(cachedClipId))) {
                            promotedClip = cachedClip;
                            break;
                        }
                    }
                    // Without a candidate the failed clip stays in the list with its null
                    // placeholder.
                    if (promotedClip != null) {
                        final JSONArray promotedClipArray;

                        promotedClipArray = new JSONArray();
                        JSONObject chit;
                        String externalClipId;
                        final JSONArray     cachedClipsArrayCopy;

                        cachedClipsArrayCopy = new JSONObject(mClipList).getJSONArray("chits");
                        for (int i = 0; i < cachedClipsArrayCopy.length(); ++i) {
                            chit = cachedClipsArrayCopy.getJSONObject(i);
                            if (chit == null)
                                continue;
                            if (onDisplayExternalBehavior(chit)) {
                                externalClipId = General.getText(chit, "clip-id");

                                if (!isExternalClipProviderSupported(chit))
                                    continue;
                                if (externalClipId.equals(clipId))
                                    promotedClipArray.put(promotedClip);
                                else {
                                    String promotedClipId;

                                    promotedClipId = General.getText(promotedClip, "clip-id");
                                    if (!externalClipId.equals(promotedClipId))
                                        promotedClipArray.put(chit);
                                }
                            } else
                                promotedClipArray.put(chit);
                        }
                        // The rewritten list replaces the cache so later promotions and row counts
                        // see it.
                        mClipList = new JSONObject().put("chits", promotedClipArray).toString();
                        refreshView(mClipList, false);
                    }
                }
            }
        } catch (final Exception e) {}
    }

    /**
     * Copies the clip by reparsing its text, so the feed cells get their own object; on failure an
     * empty object is returned.
     */
    public FeedStreamJSONObject feedStreamJSONObject(JSONObject clip) {
        FeedStreamJSONObject feedStreamJSONObject;
        try {
            feedStreamJSONObject = new FeedStreamJSONObject(clip.toString());
        } catch (Exception e) {
            feedStreamJSONObject = new FeedStreamJSONObject();
        }
        return feedStreamJSONObject;
    }

    /**
     * With a station code the saved streaming codes are restored, the feed and ad-hoc stream point
     * at the playlist code if any, else the station, and the feed family is fetched, which leads
     * to onFeedResult and getClipStream. Without one the clip stream is fetched directly. Nothing
     * happens before enabling.
     */
    private void refreshFeed() {
        if (mAlreadyEnabled) {
            if (mStationCode != null) {
                LocalModel.setPrimaryStreamingStationCode(mPrimaryStreamingStationCode);
                LocalModel.setSecondaryStreamingStationCode(mSecondaryStreamingStationCode);
                if (mPlaylistCode != null) {
                    LocalModel.setFeedStationCode(mPlaylistCode);
                    LocalModel.setAdHocStreamingStationCode(mPlaylistCode);
                } else {
                    LocalModel.setFeedStationCode(mStationCode);
                    LocalModel.setAdHocStreamingStationCode(mStationCode);
                }
                getFeedFamily(this, true);
            } else {
                getClipStream();
            }
        }
    }

    /**
     * The playlist's hit rectangle in its parent's coordinates.
     */
    public Rect getHitRect() {
        Rect thumbnailHitRect;

        thumbnailHitRect = new Rect();
        mPlaylistListView.getHitRect(thumbnailHitRect);
        return thumbnailHitRect;
    }

    /**
     * Records the header impression on a background task, only while the artwork is on screen.
     */
    private void collectNowPlayingImpressions(final String clipId, final JSONObject clipJSON, final int position, final int row, final int groupNumber) {
        if (mNowPlayingThumbnail.isShown()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String onImpressionCallURLs = General.getText(clipJSON, "on-impression-call-urls");
                    LibraryFragment.recordFeedImpression(
                        clipId,
                        onImpressionCallURLs,
                        "Now Playing".toUpperCase(),
                        position,
                        row,
                        null,
                        groupNumber,
                        0,
                        0,
                        0,
                        null,
                        0,
                        0
                    );
                    return null;
                }
            }.execute((Void)null, (Void)null, (Void)null);
        }
    }

    /**
     * Records a featured impression on a background task with the given position, row and group.
     */
    public void collectFeaturedImpressions(final String clipId, final FeedFeaturedJSONObject feedFeaturedJSONObject, final int position, final int row, final int groupNumber, final int groupRowColumn, final int groupRowColumnTotal) {
        try {
            General.Log.v();
        } catch (final Exception e) {
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    General.Log.v();
                } catch (final Exception e) {
                }
                String onImpressionCallURLs = General.getText(feedFeaturedJSONObject, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(
                    clipId,
                    onImpressionCallURLs,
                    "Featured".toUpperCase(),
                    position,
                    row,
                    null,
                    groupNumber,
                    0,
                    groupRowColumn,
                    groupRowColumnTotal,
                    null,
                    0,
                    0
                );
                return null;
            }
        }.execute((Void)null, (Void)null, (Void)null);
    }

    /**
     * For supported external clips this call also triggers the ad: the first call stores a null
     * placeholder and loads the ad, later calls return until the view is registered, and a
     * registered view records its impression once, guarded by TAG_IMPRESSION_SENT. Ordinary clips
     * record on every call.
     */
    public void collectFeedImpression(String clipId, FeedStreamJSONObject feedStreamJSONObject, int position) {
        if (onDisplayExternalBehavior(feedStreamJSONObject) && isExternalClipProviderSupported(feedStreamJSONObject)) {
            if (mAdViews == null) {
                mAdViews = new HashMap<String, View>();
            }
            String externalClipId;

            externalClipId = General.getText(feedStreamJSONObject, "clip-id");
            // The null placeholder stops a second load while the first is pending.
            if (!mAdViews.containsKey(externalClipId)) {
                mAdViews.put(externalClipId, null);
                processExternalClip(feedStreamJSONObject, position);
                return;
            } else if (getAdView(externalClipId) == null)
                return;
            final View    view;

            view = getAdView(externalClipId);
            if (view == null)
                return;
            final boolean impressionSent;

            // Set to false by registerAdView, so each registered view reports once.
            impressionSent = (Boolean) view.getTag(R.id.TAG_IMPRESSION_SENT);
            if (impressionSent)
                return;
            view.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(true));
        }
        try {
            String onImpressionCallURLs = null;
            int row = 0;
            int group_number = 0;
            int group_row = 0;
            int group_row_column = 0;
            int group_row_column_total = 0;
            int sub_group_number = 0;
            String category = null;

            // Grid layouts with a non-empty pager report the position one lower.
            if (isGridViewEnabled()) {
                FeedFeaturedPagingView featuredView = (FeedFeaturedPagingView) getFeedFeaturedPagingView();
                if (featuredView != null) {
                    if (featuredView.size() > 0) {
                        position -= 1;
                    }
                }
            }

            onImpressionCallURLs = General.getText(feedStreamJSONObject, "on-impression-call-urls");

            // Same row computation as a click, so impressions and clicks agree on row numbers.
            row = getImpressionRow(clipId, Integer.valueOf(General.getText(feedStreamJSONObject, "row", String.valueOf(0))));

            category = General.getText(feedStreamJSONObject, "category").toUpperCase();

            group_number = Integer.valueOf(General.getText(feedStreamJSONObject, "group_number", String.valueOf(0)));
            group_row = Integer.valueOf(General.getText(feedStreamJSONObject, "group_row", String.valueOf(0)));
            group_row_column = Integer.valueOf(General.getText(feedStreamJSONObject, "group_row_column", String.valueOf(0)));
            group_row_column_total = Integer.valueOf(General.getText(feedStreamJSONObject, "group_row_column_total", String.valueOf(0)));
            sub_group_number = Integer.valueOf(General.getText(feedStreamJSONObject, "sub_group_number", String.valueOf(0)));

            recordFeedImpression(
                getResources(),
                clipId,
                getImpressionProvider(feedStreamJSONObject),
                onImpressionCallURLs,
                "General Feed".toUpperCase(),
                position,
                    row,
                    category,
                    group_number,
                    group_row,
                    group_row_column,
                    group_row_column_total,
                    General.getText(feedStreamJSONObject, "sub_group_name").toUpperCase(),
                    sub_group_number,
                    Integer.valueOf(General.getText(feedStreamJSONObject, "sub_group_total", String.valueOf(0)))
            );
        } catch (final Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (final Exception e2) {
            }
        }
    }

	/**
	 * Computes a clip's 1-based feed row. It starts at 1, adds 1 for a non-empty grid pager or the
	 * featured count in lists, then walks the ordinary clips adding each one's rows until the clip
	 * is reached. A positive row from the clip's data returns result + row as soon as the clip, or
	 * a member of a category group, matches.
	 */
	private int getImpressionRow(final String clipId, int row) {
		int result = 1;

		if (isGridViewEnabled()) {
			FeedFeaturedPagingView featuredView = (FeedFeaturedPagingView) getFeedFeaturedPagingView();

			if (featuredView != null && featuredView.size() > 0) ++result;

		} else result += getFeedFeaturedCount();

		try {
			synchronized (mClipList) {
				if (!TextUtils.isEmpty(mClipList)) {
					final JSONArray chitsArray = new JSONObject(mClipList).getJSONArray("chits");

					boolean gridViewFirstCell = false;

					for (int i = 0; i < chitsArray.length(); ++i) {
						JSONObject chit = chitsArray.getJSONObject(i);
						if (chit != null) {
							// Detect: Normal Clips
							final boolean normalClip = !(Boolean.valueOf(General.getText(chit, "now_playing", "false") ) || Boolean.valueOf(General.getText(chit, "default_now_playing", "false")) || Boolean.valueOf(General.getText(chit, "featured", "false")));
							// Header, fallback and featured clips are not rows of the feed.
							if (normalClip) {

								final String chitId = General.getText(chit, "clip-id");
								// A row of 0 means the data gave none, and the row is counted
								// instead.
								if (row > 0) {
									if (!TextUtils.isEmpty(General.getText(chit, "category"))) {
										JSONArray subChitsArray = new JSONObject(chit.toString()).getJSONArray("chits");

										for (int c = 0; c < subChitsArray.length(); ++c) {
											JSONObject subChit = subChitsArray.getJSONObject(c);
											if (subChit != null) {
												final String categorizedId = General.getText(subChit, "clip-id");
												if (categorizedId.equals(clipId)) return result + row;
											}
										}

									} else if (chitId.equals(clipId)) return result + row;
								}

								// Determine: External Behavior
								if (onDisplayExternalBehavior(chit)) {
									// External clips take one row each and break grid pairing.
									gridViewFirstCell = false;
									++result;
								// Detect: Embedded RSS Clips
								} else if (!TextUtils.isEmpty(General.getText(chit, "embedded_rss") )) {
									gridViewFirstCell = false;

									if (mEmbeddedRSSViews != null) {
										FeedStreamListEmbeddedRSSView embeddedRSSView = mEmbeddedRSSViews.get(chitId);
										result += embeddedRSSView.getItemRowCount();
									}
								// Detect: Categorized Clips
								} else if (!TextUtils.isEmpty(General.getText(chit, "category") )) {
									gridViewFirstCell = false;

									if (mCategorizedViews != null) {
										FeedStreamListCategorizedViewCell categorizedView = mCategorizedViews.get(chitId);
										result += categorizedView.getItemRowCount();
									}

								} else {
									// Detect: Grid View
									if (isGridViewEnabled()) {
										// Grid rows hold two clips, so only every other plain clip
										// adds a row; special clips reset the pairing. Example:
										// plain A, B, C in grid add 1, 0, 1.
										if (!gridViewFirstCell) {
											gridViewFirstCell = true;
											++result;
										} else gridViewFirstCell = false;
									} else ++result;
								}

								// Stops right after counting the target, so the result includes
								// its own row; an id never found counts every row.
								if (chitId.equals(clipId)) break;
							}
						}
					}
				}
			}

		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Wraps the provider JSON as {"provider": …} for external clips with a named provider; null
	 * otherwise.
	 */
	private String getImpressionProvider(JSONObject chit) {
		String result = null;
		try {
			if (onDisplayExternalBehavior(chit)) {
				String clipProvider = getExternalClipProviderName(chit);
				if (!TextUtils.isEmpty(clipProvider)) {
					JSONObject externalClipProvider = new JSONObject();
					externalClipProvider.put("provider", getExternalClipProvider(chit));
					result = externalClipProvider.toString();
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Shows the current stream's name next to the switch in multi-stream feeds and hides the
	 * switch otherwise; mSwitchText is bound together with mSwitchStream.
	 */
	private void setStreamSwitchState() {
		if (resolveFeedHasMultipleStreams()) {
			if (mSwitchStream != null) {
				JSONObject mCurrentStreamingStation = (mSwitchStream.isChecked()) ? resolveSecondaryStreamingStationJSON() : resolvePrimaryStreamingStationJSON();
				if (mCurrentStreamingStation != null) {
					mSwitchText.setText(General.getText(mCurrentStreamingStation, "name"));
				} else mSwitchText.setText("");
			}
		} else {
			if (mSwitchStream != null) {
				mSwitchText.setVisibility(View.GONE);
				mSwitchStream.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps the header sections aligned with the playlist's first row. While row 0 (the header) is
	 * visible both sections move with its top; once scrolled past, the header section hides and,
	 * in lists, the featured section parks above the screen. Example: list layout, header top -40:
	 * both sections translate to -40.
	 */
	private void onScrollChanged() {
		if (LocalModel.getHeight() > 888 && LocalModel.getHeight() <= 1280) {
			// Nothing
		} else if (LocalModel.getHeight() > 1280 && LocalModel.getHeight() < 2392) {
			// Nothing
		} else if (LocalModel.getHeight() >= 2392 && LocalModel.getDensity() < 4) {
			// Nothing
		}
		final int firstVisibleItem = mPlaylistListView.getFirstVisiblePosition();
		if (firstVisibleItem == 0) {
			if (mNowPlayingSectionView.getVisibility() == View.INVISIBLE && !shortcutToggleOpen()) mNowPlayingSectionView.setVisibility(View.VISIBLE);

			View childView = mPlaylistListView.getChildAt(0);
			int childTop = (childView == null) ? 0 : childView.getTop();
			float adjustmentY[] = {0.0f};

			// Small-screen artist feeds shift the featured section up by another 105 px.
			if (isArtistFeed()) {
				if (LocalModel.getHeight() <= 888) adjustmentY[0] = -105.0f;
			}
			if (isGridViewEnabled()) {
				mNowPlayingSectionView.setTranslationY((float) (childTop / 1.0));
			} else {
				adjustmentY[0] = childTop + adjustmentY[0];
				mFeaturedSectionView.setTranslationY(adjustmentY[0]);
				mNowPlayingSectionView.setTranslationY(childTop);
			}

		} else {
			if (isGridViewEnabled()) {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);

				if (LocalModel.getHeight() <= 888) {

					// Nothing

				} else if (LocalModel.getHeight() <= 1280) {

					// Nothing

				} else if (LocalModel.getHeight() < 2392) {

					// Nothing

				} else if (LocalModel.getDensity() < 4) {

					// Nothing

				}
			} else {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);

				float adjustmentY;
				// Park position by screen-height bucket. Example: height 1000 parks the featured
				// section at -360; an artist feed adds -60, giving -420.
				if (LocalModel.getHeight() <= 888) {
					adjustmentY = -270.0f;
				} else if (LocalModel.getHeight() <= 1280) {
					adjustmentY = -360.0f;
				} else if (LocalModel.getHeight() < 2392) {
					adjustmentY = -540.0f;
				} else if (LocalModel.getDensity() < 4) {
					adjustmentY = -630.0f;
				} else {
					adjustmentY = -720.0f;
				}

				// Artist feeds have a taller header, so they park further up.
				if (isArtistFeed()) {
					float adjustment = 0.0f;
					if (LocalModel.getHeight() <= 782) {
						adjustment = -150.0f;
					} else if (LocalModel.getHeight() <= 888) {
						adjustment = -150.0f;
					} else if (LocalModel.getHeight() <= 1280) {
						adjustment = -60.0f;
					} else if (LocalModel.getHeight() < 2392) {
						adjustment = -90.0f;
					} else if (LocalModel.getDensity() < 4) {
						adjustment = -108.0f;
					} else {
						adjustment = -120.0f;
					}

					adjustmentY = adjustmentY + adjustment;
				}

				mFeaturedSectionView.setTranslationY(adjustmentY);
			}
		}
	}

	/**
	 * Starts prefetching clip images under the given key in timed batches; see
	 * DownloadImagesManager. Parse errors are swallowed.
	 */
	public void trickleDownloadImages(Context context, final String clipList, String aspectRatio) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		try {
			if (clipList != null) {
				JSONArray chitsArray = new JSONObject(clipList).getJSONArray("chits");
				if (chitsArray != null) {
					new DownloadImagesManager(context, chitsArray, aspectRatio);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reacts to preference changes. A player-mode change updates radio, stream button (after 500
	 * ms), switch label and title, and on stop or done redraws the list so cells drop playing
	 * state. A streaming-station change drops the cache and refetches; favourites reconfigure; a
	 * radio-station change updates the action bar and radio button; dynamic clips are cached and
	 * swapped in.
	 */
	@Override
	protected void onAppPreferencesChanged(String key, String value) {
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {
			if (getMainActivity().isServiceStreaming()) mNowPlayingProgressBar.setVisibility(View.INVISIBLE);

			if (!(isArtistFeed() || isPersonalityFeed()) && getMainActivity().isServiceStreaming()) {
				try {
					mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));
					if (isGridViewEnabled()) {
						mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
					} else mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
				} catch (Exception ex) {
					
				}
			}
			if (!isArtistFeed()) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						configureStreamingButton();
					}
				}, 500);
			}

			String playerMode = value;
			setStreamSwitchState();
			resolveNowPlayingTitle();

			// Only the stopped and done modes redraw the list.
			if (playerMode != null && (playerMode.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || playerMode.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))) {
				if (!(isBasicViewEnabled() || isBasicFeaturedViewEnabled())) {
					if (isGridViewEnabled()) {
						mFeedListGridViewAdapter.notifyDataSetChanged();
					} else mFeedListViewAdapter.notifyDataSetChanged();
				}
			}

		}

		// The cache is cleared so the next result is handled as a new list, including image
		// prefetching.
		if (key.equals("LibraryActivity.CURRENT_STREAMING_STATION_CODE")) {
			mClipList = null;
			refreshFeed();

		} else if (key.equals("LibraryActivity.FAVORITE_STATIONS")) {
			configure();

		} else if (key.equals("LibraryActivity.RADIO_STATION_CODE")) {
			configureActionBar();
			configureRadioButton();
		} else if (key.equals("LibraryActivity.DYNAMIC_CLIPS")) {
			// Caches the dynamic clips first, then swaps them into the cached list.
			registerDynamicClipsCache(value);
			resolveExternalClips();
		}
	}

	/**
	 * Adds each clip of the JSON array under its clip id, so a later duplicate replaces an earlier
	 * one; a parse error stops at the failing entry and keeps what was added.
	 */
	private void registerDynamicClipsCache(final String dynamicClips) {
		if (mAdClips == null) mAdClips = new HashMap<String, JSONObject>();
		if (!TextUtils.isEmpty(dynamicClips)) {
			try {
				JSONArray chitsArray = new JSONArray(dynamicClips);
				for (int i = 0; i < chitsArray.length(); ++i) {
					JSONObject chit = chitsArray.getJSONObject(i);
					String clipId = General.getText(chit, "clip-id");
					mAdClips.put(clipId, chit);
				}
			} catch (Exception ex) {
				// Nothing
			}
		}
	}

	/**
	 * Rewrites the cached list: normal clips and supported external clips stay; an unsupported
	 * external clip is replaced by the dynamic clip with the same id, marked non-external, or
	 * dropped when none is cached. The feed is then redrawn keeping featured items.
	 */
	private void resolveExternalClips() {
		try {
			synchronized (mClipList) {
				if (!TextUtils.isEmpty(mClipList)) {
					JSONArray revisedChitsArray = new JSONArray();
					final JSONArray chitsArray = new JSONObject(mClipList).getJSONArray("chits");
					for (int i = 0; i < chitsArray.length(); ++i) {
						JSONObject chit = chitsArray.getJSONObject(i);
						if (chit != null) {
							// Determine: External Behavior
							if (onDisplayExternalBehavior(chit)) {
								// External Provider Is Supported
								if (isExternalClipProviderSupported(chit)) {
									revisedChitsArray.put(chit);

								} else {
									// External Provider Is Not Supported
									String clipId = General.getText(chit, "clip-id");
									// A replacement is marked non-external so appendFeedView lists
									// it instead of handing it to the activity again.
									if (mAdClips != null) {
										if (mAdClips.containsKey(General.getText(chit, "clip-id"))) {
											JSONObject adChit = mAdClips.get(clipId);
											adChit.put("on-display-external-behavior", false);
											revisedChitsArray.put(adChit);
										}
									}
								}
							} else {
								revisedChitsArray.put(chit);
							}
						}
					}

					mClipList = new JSONObject().put("chits", revisedChitsArray).toString();
					refreshView(mClipList, false);

				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Fades the favorite, artwork and any visible promotion over the time left; only the artwork
	 * fade reports to this fragment, and onFadeViewOutEnd then refreshes the feed.
	 */
	@Override
	protected void onFeedExpiringSoon(int tag, Long millisecondsLeft) {

		General.fadeViewOut(null, mNowPlayingFavorite, 0.0f, millisecondsLeft.longValue(), true);
		General.fadeViewOut(this, mNowPlayingThumbnail, 0.0f, millisecondsLeft.longValue(), true);

		if (mNowPlayingPromotion.getVisibility() == View.VISIBLE) {
			General.fadeViewOut(null, mNowPlayingPromotion, 0.0f, millisecondsLeft.longValue(), true);
		}
	}

	/**
	 * An expired feed is fetched again.
	 */
	@Override
	protected void onFeedExpired(String[] stationCodes) {
		refreshFeed();
	}

	/**
	 * True when radio is supported and the device lies within the station market's radius.
	 * Example: a radius of 10 miles becomes 16093.44 metres. Missing or unparsable market data
	 * gives false.
	 */
	private boolean isRadioLocationSupported() {
		boolean result = false;

		if (getMainActivity().isRadioSupported()) {

			JSONObject radioStationJSON = resolveCurrentStationJSON();
			if (radioStationJSON != null) {

				try {

					JSONObject market = new JSONObject(General.getText(radioStationJSON, "market"));

					if (market != null) {
						// Coordinates and radius come as text and must parse as numbers.
						final double latitude = Double.valueOf(General.getText(market, "latitude")), longitude = Double.valueOf(General.getText(market, "longitude"));

						String tmpRadius = General.getText(market, "radius");
						// Miles To Meters
						double radius = Double.valueOf(tmpRadius) * 1609.344;

						result = LocationFragment.distanceWithin(radius, latitude, longitude);
					}
				} catch (Exception ex) {

				}
			}
		}
		return result;
	}

	/**
	 * True when the radio's station is this feed's station; false if either code is null.
	 */
	private boolean isCurrentRadioStation() {
		boolean result = false;
		String feedStationCode = LocalModel.getFeedStationCode();
		String currentRadioStationCode = LocalModel.getRadioStationCode();
		if (feedStationCode != null && currentRadioStationCode != null) result = (feedStationCode.equals(currentRadioStationCode));

		return result;
	}

	/**
	 * This station counts as playing only while the radio is powered on.
	 */
	private boolean isStationRadioPlaying() {
		boolean result = false;

		if (getMainActivity().isRadioPoweredOn()) result = isCurrentRadioStation();

		return result;
	}

	/**
	 * True when the recorded streaming code equals the resolved current one; false if either is
	 * null.
	 */
	private boolean isCurrentStation() {
		boolean result = false;
		String streamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
		String currentStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
		if (streamingStationCode != null && currentStreamingStationCode != null) result = (streamingStationCode.equals(currentStreamingStationCode));
		return result;
	}

	/**
	 * Station streaming requires the fragment to be streaming too.
	 */
	private boolean isStationStreaming() {
		boolean result = false;

		if (isFragmentStreaming()) result = isCurrentStation();

		return result;
	}

	/**
	 * Stop icon while this station's radio plays, play icon otherwise; the highlight colour is the
	 * theme colour in grid and teal in lists.
	 */
	private void configureRadioButton() {
		if (mNowPlayingRadio != null) {
			mNowPlayingRadio.setText((isStationRadioPlaying()) ? getMainActivity().getResources().getString(R.string.icon_stop_broadcast) : getMainActivity().getResources().getString(R.string.icon_play_broadcast));

			if (isGridViewEnabled()) {
				mNowPlayingRadio.setTextColor((isStationRadioPlaying()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));

			} else mNowPlayingRadio.setTextColor((isStationRadioPlaying()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black));
		}
	}

	/**
	 * The icon shows stop while this station streams; the highlight colour applies only when
	 * inline playback is not also active. Offline nothing changes, and errors are swallowed.
	 */
	private void configureStreamingButton() {
		try {
			if (LocalModel.isNetworkConnected()) {

				if (getMainActivity().isRadioSupported()) {
					mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_stream) : getMainActivity().getResources().getString(R.string.icon_play_stream));

				} else mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_big) : getMainActivity().getResources().getString(R.string.icon_play_big));

				if (isGridViewEnabled()) {
					mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));

				} else mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black));
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Uses the streaming station while the fragment streams without inline playback and the
	 * recorded streaming code equals the resolved one; otherwise the feed station.
	 */
	private String getClipStreamStationCode() {
		String result = null;

		if (isFragmentStreaming() && !isPINStarted()) {
			final String feedStationCode = LocalModel.getFeedStationCode(), streamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
			if (feedStationCode != null && streamingStationCode != null) {
				final String currentStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
				if (currentStreamingStationCode != null) {
					if (streamingStationCode.equals(currentStreamingStationCode)) result = currentStreamingStationCode;
				}
			}
		}

		if (result == null) result = LocalModel.getFeedStationCode();

		return result;
	}

	/**
	 * Chooses the pair to fetch and poll. Example: station S with playlist P while this station
	 * streams as T fetches (S, T) and polls "S,T"; not streaming it uses (S, P). Without a
	 * playlist only the stream code is used. Basic layouts fetch nothing.
	 */
	private void getClipStream() {
		if (!isBasicViewEnabled()) {
			if (mStationCode != null) {
				if (mPlaylistCode != null) {
					if (isStationStreaming()) {
						final String streamingStationCode = getClipStreamStationCode();
						getClipStream(this, mStationCode, streamingStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						final String string = String.format("%s,%s", mStationCode, streamingStationCode);
						startPollingClipStream(this, string);
					} else {
						getClipStream(this, mStationCode, mPlaylistCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						final String string = String.format("%s,%s", mStationCode, mPlaylistCode);
						startPollingClipStream(this, string);
					}

				} else {
					final String streamingStationCode = getClipStreamStationCode();
					getClipStream(this, streamingStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, streamingStationCode);
				}

			} else if (mPlaylistCode != null) {
				if (isStationStreaming()) {
					final String streamingStationCode = getClipStreamStationCode();
					getClipStream(this, mPlaylistCode, streamingStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					final String string = String.format("%s,%s", mPlaylistCode, streamingStationCode);
					startPollingClipStream(this, string);
				} else {
					getClipStream(this, mPlaylistCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, mPlaylistCode);
				}
			} else {
				final String streamingStationCode = getClipStreamStationCode();
				getClipStream(this, streamingStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
				startPollingClipStream(this, streamingStationCode);
			}
		}
	}

	/**
	 * Groups consecutive clips that share a category into one wrapper holding the first clip's id,
	 * the category and a "chits" array; uncategorized clips pass through. Example: A, B(X), C(X),
	 * D becomes A, {X: B, C}, D. An empty or null list gives an empty "chits" array, and a parse
	 * error gives null.
	 */
	private String categorizeClipStreamResult (String clipList)
	{
		String categorizedClipList = null;
		String lastCategory = null;
		String categorizedClipsId = null;
		JSONArray clips;
		JSONArray categorizedClips;
		
		try
		{
			JSONArray preppedClips;

			preppedClips = new JSONArray();
			
			if (!TextUtils.isEmpty(clipList))
			{
				JSONObject clip;
				String category;
				
				categorizedClips = new JSONArray();
				clips = new JSONObject(clipList).getJSONArray("chits");
	
				for (int clipCount = 0; clipCount < clips.length(); clipCount ++)
				{
					clip = clips.getJSONObject(clipCount);
					
					if (clip != null)
					{
						category = General.getText(clip, "category");
						
						if (lastCategory == null && TextUtils.isEmpty(category))
						{
							preppedClips.put(clip);
						}
						else if (lastCategory != null && !category.equals(lastCategory))
						{
							// On a category change the index steps back so the current clip is
							// handled again after the group is closed.
							clipCount--;
							
							// Wrap categorized clips in a new object
							if (categorizedClips.length() > 0)
							{
								JSONObject catergorizedClipObject;
								
								catergorizedClipObject = new JSONObject();
								catergorizedClipObject.put("clip-id", categorizedClipsId);
								catergorizedClipObject.put("category", lastCategory);
								catergorizedClipObject.put("chits", categorizedClips);
								preppedClips.put(catergorizedClipObject);
							}
							
							lastCategory = null;
							categorizedClipsId = null;
							categorizedClips = new JSONArray();
						}
						else
						{
							// Group categorized clips
							categorizedClips.put(clip);
							
							if (lastCategory == null)
							{
								categorizedClipsId = General.getText(clip, "clip-id");
							}
							
							lastCategory = category;
						}
					}	
				}
		
				// Wrap categorized clips in a new object
				if (categorizedClips.length() > 0)
				{
					JSONObject catergorizedClipObject;
					
					catergorizedClipObject = new JSONObject();
					catergorizedClipObject.put("clip-id", categorizedClipsId);
					catergorizedClipObject.put("category", lastCategory);
					catergorizedClipObject.put("chits", categorizedClips);
					preppedClips.put(catergorizedClipObject);
				}
			}

			// The result always has the same object-with-chits shape as the input.
			categorizedClipList = new JSONObject().put("chits", preppedClips).toString();
		}
		catch (Exception Exception)
		{
			categorizedClipList = null;
		}
		
		return categorizedClipList;
	}

	/**
	 * A null list resets the header; the first non-null list in full layouts starts image
	 * prefetching. Then the list is regrouped, dynamic clips and ad views are dropped, the feed is
	 * rebuilt with featured items, and the activity processes external clips at the layout's image
	 * size. With auto_start, the stream button is pressed once, a second later, unless this
	 * station already streams.
	 */
	@Override
	public void onClipStreamResult(String stationCode, String clipList, boolean isFromCache)
	{
		if (clipList == null)
		{
			if (!mThemeInitialized)
			{
				initializeThemedControls();
			}
			
			initializeNowPlayingView();
		}
		else if (mClipList == null && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
		{
			if (isGridViewEnabled())
			{
				trickleDownloadImages(getContext(), clipList, "detail-image-url");
			}
			else
			{
				trickleDownloadImages(getContext(), clipList, "thumbnail-image");			
			}
		}
		
		// Ad views are rebuilt because the new list may contain different external clips.
		mClipList = categorizeClipStreamResult(clipList);
		mAdClips = null;
		
		unregisterAdViews();
		refreshView(mClipList, true);
		getMainActivity().processExternalClips(mThemeTiledLayout ? "320x320": "160x160");
		
		// Auto-start needs a visible stream button, which configureStreamingPlayer only shows for
		// a station with a stream URL.
		if (clipList != null && mStreamAutoStart && mNowPlayingStreaming.getVisibility() == View.VISIBLE && !mStreamAlreadyAutoStarted)
		{
			mStreamAlreadyAutoStarted = !mStreamAlreadyAutoStarted;
			
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					if (!isStationStreaming())
					{
						mNowPlayingStreaming.setHapticFeedbackEnabled(false);
						mNowPlayingStreaming.performClick();
						mNowPlayingStreaming.setHapticFeedbackEnabled(true);
					}
				}
			}, 1000);
		}
	}
		
	@Override
	public void onClipStreamException(Exception exception)
	{
		onGeneralFeedException(exception);
	}
	
	@Override
	public boolean onClipMaterializedExists(String clipId)
	{
		return getMainActivity().doesClipExist(clipId);
	}
	
	/**
	 * Ignored unless the busy view is showing, so a result that arrives after the user dismissed
	 * it opens nothing. A non-empty result opens the first clip and is cached; an empty array
	 * shows the clip-unavailable error.
	 */
	@Override
	public void onClipMaterializePostResult(String stuntClipID, String entourageIDs, JSONArray clips, String section, String position)
	{
		if (BusyView.isShowing())
		{
			BusyView.Hide();
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);

			if (clips != null)
			{
				if (clips.length() > 0)
				{
					try
					{
						getMainActivity().processClips(General.getText(clips.getJSONObject(0), "clip-id"), clips, section, position);
					}
					catch (JSONException exception)
					{
						try
						{
							General.Log.w(exception.getMessage());
						}
						catch (Exception exception2)
						{
						}
					}
					
					cacheMaterializedClips(stuntClipID, entourageIDs, clips);
				}
				else
				{
					getMainActivity().onGeneralErrorDialog (getResources().getString(R.string.clip_unavailable_error_title), getResources().getString(R.string.clip_unavailable_error_message));
				}					
			}
		}
	}

	@Override
	public void onClipMaterializePostException(Exception exception)
	{
		onGeneralFeedException(exception);
	}
	
	/**
	 * Stores the feed family, initializes the theme if still pending, reconfigures an enabled
	 * feed, and fetches the clip stream.
	 */
	@Override
	public void onFeedResult(final String feedFamily)
	{
		LocalModel.setFavoriteStationsFeedFamily(feedFamily);
		
		if (!mThemeInitialized)
		{
			initializeThemedControls();
			onThemeInitialized();
		}
		
		// Called again so the multi-stream state reflects the new feed family.
		resolveFeedHasMultipleStreams();
		
		if (mAlreadyEnabled)
		{
			configure();
		}
		
		if (isBasicViewEnabled() || isBasicFeaturedViewEnabled())
		{
			initializeNowPlayingView();
		}
		
		getClipStream();
	}

	@Override
	public void onFeedException(Exception exception)
	{
		onGeneralFeedException(exception);
	}
	
	/**
	 * Stores the new thumb state and updates the icon.
	 */
	@Override
	public void onNowPlayingThumbsPostResult(String thumbState)
	{
		this.mNowPlayingFavoriteState = thumbState;
		setNowPlayingThumbState();
		getMainActivity().tagLocalyticsEvent (getResources().getString(R.string.localyticsEventRateTheMusic));
	}
	
	@Override
	public void onNowPlayingThumbsPostException(Exception exception)
	{
		onGeneralFeedException(exception);
	}
	
	/**
	 * Clears busy indicators and list selections, then shows the error with a retry that refetches
	 * the feed.
	 */
	private void onGeneralFeedException(Exception exception)
	{
		BusyView.Hide();
		mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
		
		if (!this.isGridViewEnabled())
		{
			mFeaturedListView.clearChoices();
		}

		mPlaylistListView.clearChoices();
		
		onGeneralException(exception, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					General.Log.v();
				}
				catch (Exception exception)
				{
				}

				refreshFeed();	
			}
		});
	}
	
	@Override
	public void onFadeViewInEnd(View view)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception exception)
		{
		}		
	}
	
	/**
	 * The splash's fade end clears its image; any other fade end, the artwork expiry, hides the
	 * favorite and promotion and refetches the feed.
	 */
	@Override
	public void onFadeViewOutEnd(View view)
	{
		try
		{
			if (view.equals(mSponsoredSplash))
			{
				mSponsoredSplash.setImageResource (android.R.color.transparent);
			}
			else
			{
				mNowPlayingFavorite.setVisibility (isGridViewEnabled() ? View.GONE : View.INVISIBLE);
				mNowPlayingPromotion.setVisibility (View.INVISIBLE);
				refreshFeed();
			}
		}
		catch (Exception exception)
		{
		}		
	}
	
	/**
	 * Splash gating per station: the first load writes a preference, hides the image and enables
	 * the feed at once; later loads show the splash for mSponsoredSplashDelay, then fade it and
	 * enable. Every other image is shown.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap image)
	{	
		boolean doShowImage = true;
		SharedPreferences preferencesReader;
		SharedPreferences.Editor preferencesWriter;
		
		if (imageView.equals(mSponsoredSplash))
		{
			preferencesReader = getMainActivity().getPreferences(Activity.MODE_PRIVATE);
			
			if (preferencesReader.getBoolean (getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode(), false))
			{
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						General.fadeViewOut(FeedFragment.this, mSponsoredSplash, 0, 250, true);							
						onEnabled();
					}
				}, mSponsoredSplashDelay);		
			}
			else
			{
				// The key matches the one read above, so the next load for this station shows the
				// splash.
				preferencesWriter = getMainActivity().getPreferences(Activity.MODE_PRIVATE).edit();
				preferencesWriter.putBoolean (getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode(), true);	
				preferencesWriter.commit();

				onEnabled();
				doShowImage = false;
			}
		}
		
		return doShowImage;
	}

	/**
	 * Tile downloads started by configureActionBar become the action-bar icon.
	 */
	@Override
	public void onImageCached(Uri imageURL, Bitmap image)
	{
		if (image != null)
		{
			try
			{
				Drawable drawable = new BitmapDrawable(getMainActivity().getResources(), image);
				getActionbar().setIcon(drawable);
			}
			catch (Exception exception)
			{
			}
		}
	}
	
	/**
	 * Waits 5 s and refetches only if the network is still available.
	 */
	@Override
	protected void onNetworkAvailable()
	{
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				if (LocalModel.isNetworkAvailable())
				{
					refreshFeed();		
				}	
			}
		}, 5000);		
	}
	
	/**
	 * Offline, the stream button falls back to its play icon in black.
	 */
	@Override
	protected void onNetworkUnvailable()
	{
		if (!isArtistFeed())
		{
			if (getMainActivity().isRadioSupported())
			{
		    	this.mNowPlayingStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play_stream));
			}
			else
			{
		    	this.mNowPlayingStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play_big));
			}
		
			if (isGridViewEnabled ())
			{
				this.mNowPlayingStreaming.setTextColor(getResources().getColor (R.color.color_black));
			}
			else
			{
				this.mNowPlayingStreaming.setTextColor(getResources().getColor (R.color.color_black));
			}
		}
	}
	
	public boolean isArtistFeed()
	{
		return this.mArtistFeed;
	}
	
	public boolean isPersonalityFeed()
	{
		return this.mPersonalityFeed;
	}
	
	/**
	 * clipIndex is 1-based because of the list header. A grid entry that is not a clip gives
	 * false, and so does an index out of range.
	 */
	public boolean isTrackAccessEnabled(int clipIndex)
	{
		boolean isTrackAccessEnabled = false;
		FeedStreamJSONObject feedStreamJSONObject;
		
		try
		{
			if (isGridViewEnabled())
			{
				if (mFeedListGridViewAdapter.getItem(clipIndex - 1) instanceof FeedStreamJSONObject)
				{
					feedStreamJSONObject = (FeedStreamJSONObject) mFeedListGridViewAdapter.getItem(clipIndex - 1);
				}
				else
				{
					return false;
				}
			}
			else
			{
				feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(clipIndex - 1);
			}
	
			isTrackAccessEnabled = Boolean.valueOf(General.getText(feedStreamJSONObject, "track_access_enabled", "false"));
		}
		catch (IndexOutOfBoundsException exception)
		{
		}
		
		return isTrackAccessEnabled;
	}
	
	public boolean isFragmentStreaming()
	{
		return getMainActivity().isFragmentStreaming();
	}

	public boolean isPINStarted()
	{
		return getMainActivity().isPINStarted();
	}
	
	/**
	 * Artist feeds always use their own layout whatever the theme says; the two basic checks below
	 * follow the same rule.
	 */
	public boolean isGridViewEnabled()
	{
		return !isArtistFeed() && mThemeTiledLayout;
	}
	
	public boolean isBasicViewEnabled()
	{
		return !isArtistFeed() && mThemeBasicLayout;
	}
	
	public boolean isBasicFeaturedViewEnabled()
	{
		return !isArtistFeed() && mThemeBasicFeaturedLayout;
	}
	
	public String getThemeColor()
	{
		return mThemeColor;
	}
	
	/**
	 * The action bar is configured at once; menus, artist button, radio and streaming player
	 * follow on the next loop turn, and calls made before then share that single pass.
	 */
	private void configure()
	{
		configureActionBar();
		
		if (!mConfiguring)
		{
			mConfiguring = true;
			
			new Handler().post(new Runnable()
			{
				public void run()
				{
					configureShortcutMenu();
					configureNavigationMenu();
					configureArtistList();
					configureRadio();
					configureStreamingPlayer();	
					mConfiguring = false;
				}
			});
		}
	}
	
	/**
	 * For DJ feeds the button needs artist_feed_button_enabled on both the station and the
	 * personality; the personality JSON is read by briefly setting the feed station code to
	 * mStationCode and restoring it. When the JSON is missing the button becomes invisible.
	 */
	private void configureArtistList()
	{
		JSONObject stationJSONObject;
		JSONObject personalityJSONObject;	
		boolean stationArtistFeedButtonEnabled;
		boolean personalityArtistFeedButtonEnabled;
		String stationCode;
		
		if (this.mThemeInitialized && !isArtistFeed())
		{
			if (isPersonalityFeed() && !isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
			{
				stationJSONObject = resolveCurrentStationJSON();
				stationCode = LocalModel.getFeedStationCode();
				// The previous code is put back on the next line so the model is left unchanged.
				LocalModel.setFeedStationCode(mStationCode);
				personalityJSONObject = resolveCurrentStationJSON();
				LocalModel.setFeedStationCode(stationCode);
	
				if (stationJSONObject != null && personalityJSONObject != null)
				{
					stationArtistFeedButtonEnabled = Boolean.valueOf(General.getText(stationJSONObject, "artist_feed_button_enabled", "false"));
					personalityArtistFeedButtonEnabled = Boolean.valueOf(General.getText(personalityJSONObject, "artist_feed_button_enabled", "false"));			
					mNowPlayingArtistList.setVisibility (stationArtistFeedButtonEnabled && personalityArtistFeedButtonEnabled ? View.VISIBLE: View.GONE);
					mNowPlayingArtistList.setEnabled(true);
					return;
				}
			}
			else if (!isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
			{
				stationJSONObject = resolveCurrentStationJSON();
				
				if (stationJSONObject != null)
				{
					stationArtistFeedButtonEnabled = Boolean.valueOf(General.getText(stationJSONObject, "artist_feed_button_enabled", "false"));			
					mNowPlayingArtistList.setVisibility (stationArtistFeedButtonEnabled ? View.VISIBLE: View.GONE);
					mNowPlayingArtistList.setEnabled(true);
					return;
				}
			}

			if (!isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
			{
				mNowPlayingArtistList.setVisibility (View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Only ever shows the radio button, when the location is within range and the station has a
	 * frequency; errors are swallowed.
	 */
	private void configureRadio() 
	{
		try
		{
			JSONObject stationJSONObject;
			String radioFrequency;
			
			if (mNowPlayingRadio != null && isRadioLocationSupported())
			{
				stationJSONObject = resolveCurrentStationJSON();
				radioFrequency = General.getText(stationJSONObject, "frequency");
			
				if (radioFrequency != null && !radioFrequency.isEmpty())
				{
		    			mNowPlayingRadio.setVisibility(View.VISIBLE);
				}
			}
		
		}
		catch (Exception exception)
		{
		}
	}
	
	/**
	 * Shows the stream button only when the streaming station has a stream_url, and hands its
	 * small logo to the activity.
	 */
	private void configureStreamingPlayer() 
	{
		JSONObject stationJSONObject;
		String stationURL = null;
		
		if (this.mThemeInitialized && !isArtistFeed())
		{
			stationJSONObject = resolveCurrentStreamingStationJSON();

			if (stationJSONObject != null)
			{
				stationURL = General.getText(stationJSONObject, "stream_url", null);
				
				if (stationURL != null && !stationURL.isEmpty())
				{
	    				getMainActivity().setCurrentStationThumbnail (General.getText(stationJSONObject, "small_logo_url"));
		    			mNowPlayingStreaming.setVisibility (View.VISIBLE);
					return;
				}
			}
			
    			mNowPlayingStreaming.setVisibility (View.INVISIBLE);
		}
	}
	
	/**
	 * Sets display options, the artist or standard custom view and colour, the icon (radio icon,
	 * or the station tile through onImageCached), the title and the subtitle carried over from the
	 * old custom view. Radio output actions are enabled only while this station's radio plays; the
	 * other actions are disabled, and the bar appears after 500 ms.
	 */
	@Override
	protected void configureActionBar()
	{
		String subTitle = null;
		
		super.configureActionBar();
		
		// Grid layouts hide the home icon; the custom view toggles the drawer instead.
		if (isGridViewEnabled())
		{
			getActionbar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM | android.app.ActionBar.DISPLAY_HOME_AS_UP);
		}
		else
		{
			getActionbar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM | android.app.ActionBar.DISPLAY_SHOW_HOME | android.app.ActionBar.DISPLAY_HOME_AS_UP);
		}
		
		if (isArtistFeed())
		{
			getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString (R.color.color_black))));
			getActionbar().setCustomView(R.layout.feed_artist_action_bar);
		}
		else
		{
			getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString (R.color.color_white))));
			getActionbar().setCustomView(R.layout.feed_action_bar);
		}
		
		if (isGridViewEnabled())
		{
			getActionbar().getCustomView().setOnClickListener (new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (getMainActivity().isDrawerOpen())
					{
						getMainActivity().closeDrawer(true);
					}
					else
					{
						getMainActivity().openDrawer();
					}
				}
			});
		}

		if (isArtistFeed())
		{
			if (!LocalModel.getMAMSIsWebLaunchApp())
			{
				getActionbar().setIcon(R.drawable.radio_icon);
			}
			else
			{
				String stationCode = LocalModel.getFeedStationCode();
				if (stationCode != null && stationCode.equals(LocalModel.getMAMSDefaultPortalFeedCode("")))
					getActionbar().setIcon(R.drawable.radio_icon);
			}
		}
		else
		{
			// The tile download reports back through onImageCached.
			String tileURL = General.getText(resolveCurrentStationJSON(), "tile_url");

			if (tileURL != null && !tileURL.isEmpty())
			{
				LocalModel.getPrivateImageManager().download(tileURL, -1, -1, null, null, this);	
			}
		}

		mNowPlayingTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
		resolveNowPlayingTitle();
		// The subtitle text is saved before the custom view is replaced and put back below.
		if (mNowPlayingSubtitle != null)
		{
			subTitle = String.valueOf(mNowPlayingSubtitle.getText());
		}

		mNowPlayingSubtitle = (TextView) getActionbar().getCustomView().findViewById(R.id.sub_title);
		mNowPlayingSubtitle.setTypeface(LocalModel.getTypeface());

		if (subTitle == null || subTitle.length() == 0)
		{
			mNowPlayingSubtitle.setText("");
			mNowPlayingSubtitle.setVisibility (View.GONE);
		}
		else
		{
			mNowPlayingSubtitle.setText(subTitle);
			mNowPlayingSubtitle.setVisibility (View.VISIBLE);
		}
		
		if (isArtistFeed())
		{
			getMainActivity().setClipListArtistActionEnabled (false);
			
			getMainActivity().setClipListActionEnabled(false, false);
		
			getMainActivity().setOutputRadioToHeadphonesActionEnabled (false);
			getMainActivity().setOutputRadioToSpeakerActionEnabled (false);
		}
		else
		{
			getMainActivity().setClipListArtistActionEnabled (false);
					
			// Exactly one output action is offered, the one switching away from the current
			// output.
			if (isStationRadioPlaying())
			{
				getMainActivity().setClipListActionEnabled(false, false);
			
				if (getMainActivity().isRadioSpeakerOn())
				{
					getMainActivity().setOutputRadioToHeadphonesActionEnabled (false);
					getMainActivity().setOutputRadioToSpeakerActionEnabled (true);
				}
				else
				{
					getMainActivity().setOutputRadioToHeadphonesActionEnabled (true);
					getMainActivity().setOutputRadioToSpeakerActionEnabled (false);	
				}
				
				// Select subtitle to support text label animation
				mNowPlayingSubtitle.setSelected(true);
			}
			else
			{
				getMainActivity().setClipListActionEnabled(false, false);
			
				getMainActivity().setOutputRadioToHeadphonesActionEnabled (false);
				getMainActivity().setOutputRadioToSpeakerActionEnabled (false);
			}
		}

		getMainActivity().setSearchActionEnabled (false);
		getMainActivity().setOpenExternalActionEnabled (false);
		getMainActivity().setArtistListActionEnabled (false);
		getMainActivity().setUpActionEnabled(false);
		
		// Shown after a delay, once the custom view is in place.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				getActionbar().show();
			}
		}, 500);		
	}

    /**
     * Same rule as configureArtistList: DJ feeds need the flag on both station and personality,
     * and nothing shows before the theme is initialized.
     */
    private boolean showArtistListShortcutMenu() {
        boolean result = false;
        if (mThemeInitialized) {
            if (isPersonalityFeed()) {
                JSONObject currentStationJSON = resolveCurrentStationJSON();
                String saveFeedStationCode = LocalModel.getFeedStationCode();
                LocalModel.setFeedStationCode(mStationCode);
                JSONObject currentPersonalityJSON = resolveCurrentStationJSON();
                LocalModel.setFeedStationCode(saveFeedStationCode);
                if ((currentStationJSON != null) && (currentPersonalityJSON != null)) {
                    boolean artistFeedButtonEnabledForStation = Boolean.valueOf(General.getText(currentStationJSON, "artist_feed_button_enabled", "false"));
                    boolean artistFeedButtonEnabledForPersonality = Boolean.valueOf(General.getText(currentPersonalityJSON, "artist_feed_button_enabled", "false"));
                    if (artistFeedButtonEnabledForStation && artistFeedButtonEnabledForPersonality ) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                JSONObject stationJSON = resolveCurrentStationJSON();
                if (stationJSON != null) {
                    boolean artistFeedButtonEnabled = Boolean.valueOf(General.getText(stationJSON, "artist_feed_button_enabled", "false"));
                    if (artistFeedButtonEnabled) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The on-air item shows when the station has a calendar.
     */
    private boolean showOnAirShortcutMenu() {
        boolean result = false;
        JSONObject stationJSON = resolveCurrentStationJSON();
        if (stationJSON != null) {
            boolean onAirButtonEnabled = Boolean.valueOf(General.getText(stationJSON, "has_calendar", "false"));
            result = onAirButtonEnabled;
        }
        return result;
    }

    /**
     * My Stations is offered only in portal apps that are not web-launched.
     */
    private boolean showMyStationsShortcutMenu() {
        boolean result = false;
        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
            result = true;
        }
        return result;
    }

    /**
     * Items come from the station's shortcut_menu JSON; if there are none, grid layouts build
     * defaults: artists and on-air when allowed, my stations when allowed, and bookmarks always.
     * Errors are swallowed, giving the items built so far.
     */
    private ArrayList<MenuDrawerItem> getShortcutMenu() {
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        try {
            JSONObject stationJSON = resolveCurrentStationJSON();
            if (stationJSON != null) {
                String shortcutMenuItems = General.getText(stationJSON,"shortcut_menu",null);
                if ((shortcutMenuItems != null) && (shortcutMenuItems.length() > 0)) {
                    JSONObject feedMenuItems = new JSONObject(shortcutMenuItems);
                    if (feedMenuItems != null) {
                        Collection<MenuDrawerItem> menuDrawerFeedItemsCollection = getMainActivity().menuDrawerFeedItemsAt(feedMenuItems);
                        if (menuDrawerFeedItemsCollection != null) {
                            if (menuDrawerFeedItemsCollection.size() > 0) {
                                menuDrawerItems.addAll(menuDrawerFeedItemsCollection);
                            }
                        }
                    }
                }
            }
            // Other layouts get no default items.
            if (menuDrawerItems.size() == 0) {
                if (isGridViewEnabled()) {
                    if (showArtistListShortcutMenu()) {
                        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_artist_feed),
                                25,
                                "Station Artists",
                        /*sort order*/ 1);
                        menuDrawerItem.setType("application_page");
                        menuDrawerItem.setResourcePath("page:artist_feed");
                        menuDrawerItem.setResourceValue("");
                        menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                        menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItems.add(menuDrawerItem);
                    }
                    if (showOnAirShortcutMenu()) {
                        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_dj_feed_3),
                                25,
                                "On Air",
                        /*sort order*/ 2);
                        menuDrawerItem.setType("application_page");
                        menuDrawerItem.setResourcePath("page:on_air_schedule");
                        menuDrawerItem.setResourceValue("");
                        menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                        menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItems.add(menuDrawerItem);
                    }
                    if (showMyStationsShortcutMenu()) {
                        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_browse_stations),
                                25,
                                "My Stations",
                        /*sort order*/ 3);
                        menuDrawerItem.setType("application_page");
                        menuDrawerItem.setResourcePath("page:portal");
                        menuDrawerItem.setResourceValue("");
                        menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                        menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItems.add(menuDrawerItem);
                    }
                    MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_bookmark),
                            25,
                            "My Bookmarks",
                    /*sort order*/ 4);
                    menuDrawerItem.setType("application_page");
                    menuDrawerItem.setResourcePath("page:clip_list");
                    menuDrawerItem.setResourceValue("");
                    menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                    menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                    menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                    menuDrawerItems.add(menuDrawerItem);
                }
            }
        } catch (Exception e) {
        }
        return menuDrawerItems;
    }

    /**
     * Binds one of the five fixed slots. A null item sets the slot tag to 0 so openShortcutToggle
     * hides it; otherwise the icon, label and click are set. The label starts its marquee after 3
     * s, and a click hides the audio bar, opens the item and logs its 1-based position.
     */
    private void configureShortcutItem(final MenuDrawerItem menuDrawerItem, final int position,
                                             int shortcutItemLayoutId, int shortcutItemBackgroundId, int shortcutItemForegroundId,
                                             int shortcutItemId, int shortcutItemTextId) {
        final View shortcutItemLayout = mFeedFragmentView.findViewById(shortcutItemLayoutId);
        if (menuDrawerItem == null) {
            shortcutItemLayout.setTag(0);
        } else {
            shortcutItemLayout.setTag(1);
            ImageView shortcutItemBackground = (ImageView)shortcutItemLayout.findViewById(shortcutItemBackgroundId);
            shortcutItemBackground.setColorFilter(getResources().getColor(R.color.color_black));
            TextView shortcutItemForeground = (TextView)shortcutItemLayout.findViewById(shortcutItemForegroundId);
            shortcutItemForeground.setTypeface(LocalModel.getClipAppTypeface());
            shortcutItemForeground.setText(getMainActivity().getResources().getString(R.string.icon_opened));
            shortcutItemForeground.setTextSize(50f);
            shortcutItemForeground.setTextColor(getResources().getColor(R.color.color_white));
            TextView shortcutItem = (TextView)shortcutItemLayout.findViewById(shortcutItemId);
            shortcutItem.setTypeface(LocalModel.getClipAppTypeface());
            if (menuDrawerItem.getIcon().equals(getResources().getString(R.string.icon_artist_feed))) {
                shortcutItem.setTextSize(50f);
            } else {
                shortcutItem.setTextSize(32f);
            }
            shortcutItem.setTextColor(getResources().getColor(R.color.color_white));
            shortcutItem.setText(menuDrawerItem.getIcon());
            if (menuDrawerItem.getIcon().equals(getResources().getString(R.string.icon_artist_feed))) {
                shortcutItem.setPadding((int)(2*LocalModel.getDensity()), (int)(1*LocalModel.getDensity()), 0, 0);
            }
            final TextView shortcutItemText = (TextView)shortcutItemLayout.findViewById(shortcutItemTextId);
            shortcutItemText.setTypeface(LocalModel.getTypeface());
            shortcutItemText.setTextSize(10f);
            shortcutItemText.setTextColor(getResources().getColor(R.color.color_white));
            shortcutItemText.setText(menuDrawerItem.getTitle().toUpperCase());
            shortcutItemText.setSelected(false);
            // Selecting the label later lets it marquee once the slot has appeared.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shortcutItemText.setSelected(true);
                }
            }, 3000);
            // The audio bar is hidden before the menu item opens its page.
            shortcutItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    } catch (Exception e) {
                    }
                    hideAudioPlayerBar();
                    getMainActivity().onMenuItemSelected(menuDrawerItem);
                    getMainActivity().eventMenuItemSelected(LocalModel.getFeedStationCode(), true,
                            menuDrawerItem.getTitle(), 0, position);
                }
            });
        }
    }

    /**
     * Removes the portal item where My Stations is not allowed and relabels bookmarks; other items
     * pass unchanged.
     */
    private MenuDrawerItem filterShortcutItem(MenuDrawerItem menuDrawerItem) {
        if (menuDrawerItem != null) {
            if (menuDrawerItem.getResourcePath().equals("page:portal")) {
                if (!LocalModel.getIsPortalApp() || LocalModel.getMAMSIsWebLaunchApp()) {
                    menuDrawerItem = null;
                }
            } else if (menuDrawerItem.getResourcePath().equals("page:account_settings")) {
            } else if (menuDrawerItem.getResourcePath().equals("page:clip_list")) {
                menuDrawerItem.setIcon(getResources().getString(R.string.icon_bookmark_2));
                menuDrawerItem.setTitle("BOOKMARKS");
            }
        }
        return menuDrawerItem;
    }

    /**
     * Only the first five menu items fit; each passes the filter, which can leave a slot empty.
     */
    private void configureShortcutMenuItems() {
        ArrayList<MenuDrawerItem> menuDrawerItems = getShortcutMenu();
        configureShortcutItem(menuDrawerItems.size() > 0 ? filterShortcutItem(menuDrawerItems.get(0)) : null,1,
                R.id.shortcut_item_1_layout, R.id.shortcut_item_1_background,
                R.id.shortcut_item_1_foreground, R.id.shortcut_item_1,
                R.id.shortcut_item_1_text);
        configureShortcutItem(menuDrawerItems.size() > 1 ? filterShortcutItem(menuDrawerItems.get(1)) : null,2,
                R.id.shortcut_item_2_layout, R.id.shortcut_item_2_background,
                R.id.shortcut_item_2_foreground, R.id.shortcut_item_2,
                R.id.shortcut_item_2_text);
        configureShortcutItem(menuDrawerItems.size() > 2 ? filterShortcutItem(menuDrawerItems.get(2)) : null,3,
                R.id.shortcut_item_3_layout, R.id.shortcut_item_3_background,
                R.id.shortcut_item_3_foreground, R.id.shortcut_item_3,
                R.id.shortcut_item_3_text);
        configureShortcutItem(menuDrawerItems.size() > 3 ? filterShortcutItem(menuDrawerItems.get(3)) : null,4,
                R.id.shortcut_item_4_layout, R.id.shortcut_item_4_background,
                R.id.shortcut_item_4_foreground, R.id.shortcut_item_4,
                R.id.shortcut_item_4_text);
        configureShortcutItem(menuDrawerItems.size() > 4 ? filterShortcutItem(menuDrawerItems.get(4)) : null,5,
                R.id.shortcut_item_5_layout, R.id.shortcut_item_5_background,
                R.id.shortcut_item_5_foreground, R.id.shortcut_item_5,
                R.id.shortcut_item_5_text);
    }

    /**
     * Shows the toggle once, when the menu has items; it slides up, or is placed above the audio
     * bar when the bar is visible.
     */
    private void configureShortcutMenu() {
        if (mShortcutToggleView != null) {
            if (mShortcutToggleView.getVisibility() != View.VISIBLE) {
                ArrayList<MenuDrawerItem> menuDrawerItems = getShortcutMenu();
                if (menuDrawerItems.size() > 0) {
                    mShortcutToggleView.setVisibility(View.VISIBLE);
                    if (getMainActivity().isAudioPlayBarVisible()) {
                        adjustShortcutToggle(true);
                    } else {
                        General.slideViewUp(null, mShortcutToggleView, 1500, 250f, 0f, true);
                    }
                }
            }
        }
    }

    /**
     * Uses the station's feed_menu JSON, else the app-wide menu setting, then adds the opt-out
     * items whose settings are enabled; parse errors leave the list with what was added.
     */
    public static void configureNavigationMenu(MainActivity mainActivity, boolean isArtistFeed) {
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        String mamsFeedMenuItems = null;
        try {
            JSONObject stationJSON = resolveCurrentStationJSON();
            if (stationJSON != null) {
                mamsFeedMenuItems = General.getText(stationJSON,"feed_menu",null);
            }
            if (mamsFeedMenuItems == null) {
                mamsFeedMenuItems = LocalModel.getMAMSFeedMenuItems(null);
            }
            if ((mamsFeedMenuItems != null) && (mamsFeedMenuItems.length() > 0)) {
                JSONObject feedMenuItems = new JSONObject(mamsFeedMenuItems);
                if (feedMenuItems != null) {
                    Collection<MenuDrawerItem> menuDrawerFeedItemsCollection = mainActivity.menuDrawerFeedItemsAt(feedMenuItems);
                    if (menuDrawerFeedItemsCollection != null) {
                        if (menuDrawerFeedItemsCollection.size() > 0) {
                            menuDrawerItems.addAll(menuDrawerFeedItemsCollection);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Opt-out items are appended after the feed items.
        if (LocalModel.nielsenRatingsEnabled()) {
            menuDrawerItems.add(mainActivity.menuDrawerNielsonOptOutItem());
        }
        if (LocalModel.quantcastEnabled()) {
            menuDrawerItems.add(mainActivity.menuDrawerQuantcastItem());
        }
        mainActivity.configureNavigationMenu(menuDrawerItems, resolveCurrentStationName(), isArtistFeed, true);
    }

    @Override
    protected void configureNavigationMenu() {
        configureNavigationMenu(getMainActivity(), isArtistFeed());
    }

    /**
     * Prefetches images in timed batches: each manager schedules one task, which downloads the
     * next ordinary clips' images and then creates a new manager for the following batch. It stops
     * once the index passes the end; offline the batch is skipped and retried on the next timer.
     */
    private class DownloadImagesManager {
        private int mIndex = -1;
        private Context mContext;
        private JSONArray mClips;
        private String mImageKey;

        public DownloadImagesManager(int index, Context context, JSONArray clips, String imageKey) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            mIndex = index;
            mContext = context;
            mClips = clips;
            mImageKey = imageKey;
            // Follow-up batches wait for a delay from General.random.
            long delay = General.random(2000, 2000);
            new Timer().schedule(new DownloadImagesTask(), delay);
        }

        public DownloadImagesManager(Context context, JSONArray clips, String imageKey) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            mContext = context;
            mClips = clips;
            mImageKey = imageKey;
            // The first batch starts 2.5 s after the clip stream result.
            new Timer().schedule(new DownloadImagesTask(), 1000*2 + 500);
        }

        /**
         * Runs on the timer thread, not the main thread.
         */
        class DownloadImagesTask extends TimerTask {

            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                try {
                    if (LocalModel.isNetworkAvailable()) {
                        long iterations = General.random(2, 2);
                        for (int i=0; i<iterations; i++) {
                            // mIndex starts at -1, so the first pre-increment reads clip 0;
                            // reaching the end returns without scheduling another batch.
                            if (++mIndex >= mClips.length()) return;
                            JSONObject clipJSON = mClips.getJSONObject(mIndex);
                            if (clipJSON != null) {
                                boolean isNowPlaying = Boolean.valueOf(General.getText(clipJSON, "now_playing", "false"));
                                boolean isNowPlayingDefault = Boolean.valueOf(General.getText(clipJSON, "default_now_playing", "false"));
                                boolean isFeatured = Boolean.valueOf(General.getText(clipJSON, "featured", "false"));
                                if (!isNowPlaying && !isNowPlayingDefault && !isFeatured) {
                                    String imageURL = General.getText(clipJSON, mImageKey);
                                    // A throwaway ImageView gives the download a target; nothing
                                    // displays it.
                                    ImageView imageView = new ImageView(mContext);
                                    LocalModel.getSharedImageManager().download(imageURL, 320, 320, imageView, null, null);
                                }
                            }
                        }
                    }
                    // Schedule the next batch of downloads.
                    new DownloadImagesManager(mIndex, mContext, mClips, mImageKey);
                } catch (Exception e) {
                    try {
                        General.Log.v();
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }
}
