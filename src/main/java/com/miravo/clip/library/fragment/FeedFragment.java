package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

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

	public static final String SECTION_NOW_PLAYING = "Now Playing";
	public static final String SECTION_FEATURED = "Featured";
	public static final String SECTION_GENERAL_FEED = "General Feed";
	private static final String NOW_PLAYING_THUMBS_UP = "thumbs_up";
	private static final String NOW_PLAYING_THUMBS_DOWN = "thumbs_down";

	/**
	 * Bottom offsets for the five shortcut items. The values are symmetric about the center item:
	 * 100, 225, 350, 225, 100.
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
	private boolean mSharedClipShown = false;

	private boolean mArtistFeed = false;
	private boolean mPersonalityFeed = false;

	private boolean mThemeInitialized = false;
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeLayout = null;
	private String mThemeColor = "#000000";
	private String mThemeBGColor = "#000000";

	private int mPriorFirstVisibleItem = -1;
	private int mPriorVisibleItemCount = -1;
	private int mPriorTotalItemCount = -1;

	private boolean mSponsorSplashLoaded = false;
	private String mSponsoredPageURL = null;
	private long mSponsoredSplashDelay = 0;

	private StationFeedStartSource mSource = null;
	private String mStationTitle = null;
	private String mStationCode = null;
	private String mPlaylistCode = null;
	private String mClipList = null;

	private String mClipShareId = null;

	private boolean mConfiguring = false;

	private boolean mProminentContent = false;

	private boolean mStreamAutoStart = false;
	private boolean mStreamAlreadyAutoStarted = false;

	private boolean mOnlyNowPlaying = false;

	private boolean mStreaming = false;
	private String mPrimaryStreamingStationCode = null;
	private String mSecondaryStreamingStationCode = null;
	private String mNowPlayingStuntClipID = null;

	private Handler mAutomaticScrollFeaturedHandler = null;
	private Handler mAutomaticPlayBarHandler = null;

	private boolean mAudioBarAutomaticallyHidden = false;

	private Map<String, JSONObject> mAdClips;
	private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

	// Ad views shown in the feed
	private Map<String, View> mAdViews;

	// Categorized views shown in the feed
	private Map<String, FeedStreamListCategorizedViewCell> mCategorizedViews;

	// Embedded RSS views shown in the feed
	private Map<String, FeedStreamListEmbeddedRSSView> mEmbeddedRSSViews;

	// Main feed view container, the containing "feed" cell(s), and adapter
	private View mFeedFragmentView;
	private View mNowPlayingSectionView;
	private ListView mPlaylistListView;
	private FeedListViewAdapter mFeedListViewAdapter;
	private FeedListGridViewAdapter mFeedListGridViewAdapter;

	// Featured section views and adapter
	private View mFeaturedSectionView;
	private ListView mFeaturedListView;
	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;

	// Now Playing views shown along top of feed
	private ImageView mSponsoredSplash;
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
	private String mNowPlayingFavoriteState;
	private TextView mNowPlayingLyrics;
	private TextView mNowPlayingArtist;
	private TextView mNowPlayingArtistList;
	private TextView mNowPlayingAlbum;
	private boolean mNowPlayingLyricsAvailable;
	private boolean mNowPlayingSongType;

	private TextView mShortcutToggle;
	private View mShortcutToggleView;

	// Featured items paging view
	private View mFeaturedSectionPagingView;

	// Header view of the playlist list
	private View mPlaylistHeaderView;

	private ViewTreeObserver.OnGlobalLayoutListener mFeedOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		@SuppressLint("NewApi")
		public void onGlobalLayout() {
			// Runs once after the first layout so scroll-dependent state is computed before any
			// scroll event. The listener then removes itself, using the API 16 name where
			// available and the deprecated one on older releases.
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
			// Ad views are adjusted only once scrolling stops, not on every frame. Failures are
			// swallowed so a bad ad view cannot break scrolling.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				try {
					if (mAdViews != null) {
						// Update the ad views that are scrolled out of sight
						for (Map.Entry<String, View> entry : mAdViews.entrySet()) {
							View adView = entry.getValue();
							if (adView != null && !adView.isShown()) {
								// An off-screen PublisherAdView switches to manual impressions and
								// skips the MoPub check.
								if (adView instanceof PublisherAdView) {
									((PublisherAdView) adView).setManualImpressionsEnabled(true);
									continue;
								}
								// An off-screen MoPubView has its auto-refresh turned off.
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
				// Scrolling up means the first visible row moved back, or stayed put while fewer
				// rows show. Only then is an automatically hidden bar restored.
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

			// Any pending redisplay is cancelled on every scroll event and re-armed only while the
			// bar is hidden, so the bar returns only after scrolling pauses.
			cancelRedisplayPlayerBar();
			if (mAudioBarAutomaticallyHidden) {
				automaticallyRedisplayPlayerBar();
			}

			// Saved after the comparisons above, because they need the values from the previous
			// scroll event. The -1 start values make the first event count as downward movement.
			mPriorFirstVisibleItem = firstVisibleItem;
			mPriorVisibleItemCount = visibleItemCount;
			mPriorTotalItemCount = totalItemCount;

			onScrollChanged();
		}
	};

	private AdapterView.OnItemClickListener mFeedOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View feedStreamCell,
				int position, long id) {
			// Position 0 is the list header
			if (position > 0) {
				if (feedStreamCell instanceof FeedStreamAudioListViewCell) {
					((FeedStreamAudioListViewCell) feedStreamCell).showProgress(true);
				} else {
					// Clicks on cells that are neither audio nor plain feed cells, such as ad or
					// embedded views, are ignored.
					if (!(feedStreamCell instanceof FeedStreamListViewCell)) {
						return;
					}
					((FeedStreamListViewCell) feedStreamCell).showProgress(true);
				}

				FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter
						.getItem(position - 1);
				feedOnItemClick(feedStreamJSONObject, feedStreamCell, position);
			}
		}
	};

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
		onEnable();
	}

	@Override
	public boolean onBackPressed(boolean isLocked) {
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
		restoreAudioPlayerBar();

		// Prominent content on a feed that is already enabled: just
		// configure it again.
		if (mProminentContent && mAlreadyEnabled) {
			configure();
		}
		// Otherwise, reload the payload and refresh the lists.
		else {
			loadPayload();
			// The list views and adapters exist only once the theme is initialized and a non-basic
			// layout is in use, so these calls are guarded.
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

			getMainActivity().refreshClipCache();

			if (mAlreadyEnabled) {
				configure();
			} else {
				// On first enable, the flag is set before loading the splash. The splash path ends
				// in onEnabled(), either now or after the download.
				mAlreadyEnabled = !mAlreadyEnabled;
				loadSponsoredSplash();
			}
		}
	}

	public void onEnabled() {
		refreshFeed();

		if (mThemeInitialized) {
			onThemeInitialized();
		}

	}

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

	private void processSharedClip() {
		if (!mSharedClipShown) {
			if (mClipShareId != null) {
				// Set before posting the delay, so repeated enables show the shared clip at most
				// once.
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
		if (mAlreadyEnabled) {
			stopPollingClipStream(this);
			stopMonitoringExpiringSoon();
			stopMonitoringNetworkConnectivity();
			stopMonitoringAppPreferences();

			// Reset the featured paging view and the embedded and
			// categorized views.
			initializeFeedFeaturedPagingView();

			initializeEmbeddedRSSViews();
			initializeCategorizedViews();

			// Clears the automatically hidden state of the audio bar.
			canShowAudioPlayerBar();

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
			mPrimaryStreamingStationCode = LocalModel.getPrimaryStreamingStationCode();
			mSecondaryStreamingStationCode = LocalModel.getSecondaryStreamingStationCode();

			if (!isArtistFeed() && !isPersonalityFeed()) {
				LocalModel.setArtistStationCode(mStationCode);
			}

			closeShortcutToggle(false);

			unregisterAdViews();
			
			// Cleared last. All the teardown above runs only once per enable, since onDisable()
			// does nothing while the flag is false.
			mAlreadyEnabled = false;
		}
	}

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
		if (isBasicFeaturedViewEnabled()) {
			adjustFeedFeaturedPagingView();
		}
		adjustShortcutToggle(true);
	}

	@Override
	public boolean canShowAudioPlayerBar() {
		// Asking whether the bar may show also clears the automatically hidden state, so onScroll
		// will not restore it again.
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
		// Reads the sponsored pages setting, passing "false" as the string default for when the
		// setting is not present.
		boolean sponsoredPages = Boolean.parseBoolean(LocalModel
				.getMAMSAppSponsoredPagesEnabled(String.valueOf(false)));
		if (sponsoredPages && !mSponsorSplashLoaded) {
			// Flipped before the download starts, so a later onEnable() on this fragment never
			// requests the splash a second time.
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
						// Sponsored time is in seconds; the splash stays 750 ms longer. For
						// example "2.5" gives 2500 + 750 = 3250 ms. A missing or unparsable value
						// falls to the catch and uses 1750 ms, the same as a one-second duration.
						mSponsoredSplashDelay = ((long) (fSponsorDuration * 1000.0)) + 750;
					} catch (NumberFormatException eNFE) {
						mSponsoredSplashDelay = 1750;
					}

					LocalModel.getSharedImageManager().download(
							mSponsoredPageURL, -1, -1, mSponsoredSplash, null,
							this);
					// Returning here leaves onEnabled() to the image download callback, so the
					// feed is not enabled until the splash image has been handled.
					return;
				}
			}
		}

		// No sponsored splash to show, so enable the feed now.
		onEnabled();
	}

	private void loadFeedConfiguration() {
		Bundle bundle = this.getArguments();

		if (bundle != null) {
			String feedType = bundle.getString("type");
			if (feedType != null && !feedType.isEmpty()) {
				// Matching ignores case. Any type other than ARTIST or DJ leaves both flags false,
				// which means a general feed.
				mArtistFeed = feedType.toUpperCase().equals("ARTIST");
				mPersonalityFeed = feedType.toUpperCase().equals("DJ");
			}

			String title = bundle.getString("title");
			if (title != null) {
				mStationTitle = title;
			}
		}
	}

	private void loadPayload() {
		Bundle bundle = this.getArguments();

		if (bundle != null) {
			String item = bundle.getString("item");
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

					// Themed controls are built here only when no station code was given in the
					// arguments or earlier.
					if (mStationCode == null) {
						initializeThemedControls();
					}
				}
			}
		}

		// The menu station code is updated only for a web-launch app, or when the feed was started
		// from somewhere other than the feed itself.
		if ((mSource != null)
				&& (LocalModel.getMAMSIsWebLaunchApp() || (mSource != StationFeedStartSource.START_SOURCE_FEED))) {
			if (mStationCode == null) {
				LocalModel.setFeedMenuStationCode(LocalModel
						.getFeedStationCode()); // may be null too
			} else {
				LocalModel.setFeedMenuStationCode(mStationCode);
			}
		}

		// Without a station code, all streaming station codes in the model are cleared before
		// configure() runs.
		if (mStationCode == null) {
			LocalModel.setPrimaryStreamingStationCode(null);
			LocalModel.setSecondaryStreamingStationCode(null);
			LocalModel.setAdHocStreamingStationCode(null);
			configure();
		}
	}

}
