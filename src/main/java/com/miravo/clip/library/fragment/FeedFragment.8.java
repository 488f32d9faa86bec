package com.miravo.clip.library.fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.view.FeedFeaturedPagingView;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

	// Private Member Variables
	private ListView mPlaylistListView;
	private String mThemeColor = "#000000";
	private String mStationCode = null;
	private String mPlaylistCode = null;
	private String mClipList = null;
	private boolean mOnlyNowPlaying = false;
	private boolean mStreaming = false;

	// Private Member Variables
	private FeedListViewAdapter mFeedListViewAdapter;
	private FeedListGridViewAdapter mFeedListGridViewAdapter;
	private ProgressBar mNowPlayingProgressBar;
	private TextView mNowPlayingFavorite;
	private ImageView mNowPlayingPromotion;
	private TextView mNowPlayingRadio;
	private TextView mNowPlayingStreaming;
	private ImageView mNowPlayingThumbnail;
	private View mNowPlayingSectionView;
	private View mFeaturedSectionView;

	private Map<String, FeedStreamListEmbeddedRSSView> mEmbeddedRSSViews;
	private Map<String, FeedStreamListCategorizedViewCell> mCategorizedViews;
	private Map<String, JSONObject> mAdClips;

	private Switch mSwitchStream;
	private TextView mSwitchText;

	/**
	 * Returns a 1-based list position for clipId, counting from the header rows. Featured content
	 * takes a single row in grid view or getFeedFeaturedCount() rows in list view. Any parse or
	 * lookup failure returns whatever was counted so far.
	 */
	private int getImpressionRow(final String clipId, int row) {
		int result = 1;

		if (isGridViewEnabled()) {
			FeedFeaturedPagingView featuredView = (FeedFeaturedPagingView) getFeedFeaturedPagingView();

			if (featuredView != null && featuredView.size() > 0) ++result;

		} else result += getFeedFeaturedCount();

		try {
			// Locking on mClipList throws when it is null, and the catch below turns that into the
			// header-only count. The field is also reassigned while callers hold the old lock, so
			// the monitor is not stable across calls.
			synchronized (mClipList) {
				if (!TextUtils.isEmpty(mClipList)) {
					final JSONArray chitsArray = new JSONObject(mClipList).getJSONArray("chits");

					boolean gridViewFirstCell = false;

					for (int i = 0; i < chitsArray.length(); ++i) {
						JSONObject chit = chitsArray.getJSONObject(i);
						if (chit != null) {
							// Detect: Normal Clips
							final boolean normalClip = !(Boolean.valueOf(General.getText(chit, "now_playing", "false") ) || Boolean.valueOf(General.getText(chit, "default_now_playing", "false")) || Boolean.valueOf(General.getText(chit, "featured", "false")));
							if (normalClip) {

								final String chitId = General.getText(chit, "clip-id");
								// A positive row short-circuits the count: once the clip is found,
								// the result is the header count so far plus row, rather than its
								// counted position.
								if (row > 0) {
									if (!TextUtils.isEmpty(General.getText(chit, "category"))) {
										// A categorized chit nests its own "chits" array, so a
										// clip inside a category is matched by its sub-clip id.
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
									gridViewFirstCell = false;
									++result;
								// Detect: Embedded RSS Clips
								} else if (!TextUtils.isEmpty(General.getText(chit, "embedded_rss") )) {
									gridViewFirstCell = false;

									if (mEmbeddedRSSViews != null) {
										FeedStreamListEmbeddedRSSView embeddedRSSView = mEmbeddedRSSViews.get(chitId);
										// This throws when no view was registered for chitId, and
										// the catch then returns the partial count.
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
										// In grid view two plain clips share one row, so only
										// every other plain clip adds a row. For example, three
										// plain clips in a row give +1, +0 and +1, which is two
										// rows. Any other cell type resets the pairing.
										if (!gridViewFirstCell) {
											gridViewFirstCell = true;
											++result;
										} else gridViewFirstCell = false;
									} else ++result;
								}

								// Counting stops after the matching clip, so the result is the row
								// that holds it.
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
	 * Returns a JSON string of the form {"provider": ...} only for external-behavior chits that
	 * have a provider name, and null otherwise or on any error.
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

	private void setStreamSwitchState() {
		if (resolveFeedHasMultipleStreams()) {
			if (mSwitchStream != null) {
				// When checked, the switch selects the secondary stream and the label shows that
				// station's name. When unchecked, it shows the primary station's name.
				JSONObject mCurrentStreamingStation = (mSwitchStream.isChecked()) ? resolveSecondaryStreamingStationJSON() : resolvePrimaryStreamingStationJSON();
				if (mCurrentStreamingStation != null) {
					mSwitchText.setText(General.getText(mCurrentStreamingStation, "name"));
				} else mSwitchText.setText("");
			}
		} else {
			// Feeds with a single stream hide both the switch and its label.
			if (mSwitchStream != null) {
				mSwitchText.setVisibility(View.GONE);
				mSwitchStream.setVisibility(View.GONE);
			}
		}
	}

	private void onScrollChanged() {
		if (LocalModel.getHeight() > 888 && LocalModel.getHeight() <= 1280) {
			// Nothing
		} else if (LocalModel.getHeight() > 1280 && LocalModel.getHeight() < 2392) {
			// Nothing
		} else if (LocalModel.getHeight() >= 2392 && LocalModel.getDensity() < 4) {
			// Nothing
		}
		// At position 0 the header sections follow the first list row as it scrolls. Past that,
		// the now-playing section is hidden and the featured section is parked at a fixed offset
		// chosen by screen height and density.
		final int firstVisibleItem = mPlaylistListView.getFirstVisiblePosition();
		if (firstVisibleItem == 0) {
			if (mNowPlayingSectionView.getVisibility() == View.INVISIBLE && !shortcutToggleOpen()) mNowPlayingSectionView.setVisibility(View.VISIBLE);

			View childView = mPlaylistListView.getChildAt(0);
			int childTop = (childView == null) ? 0 : childView.getTop();
			// This is a one-element array rather than a plain float; it is read and written only
			// within this method.
			float adjustmentY[] = {0.0f};

			if (isArtistFeed()) {
				if (LocalModel.getHeight() <= 888) adjustmentY[0] = -105.0f;
			}
			if (isGridViewEnabled()) {
				// childTop / 1.0 is only a cast to float, so grid view moves the now-playing
				// section exactly with the first row.
				mNowPlayingSectionView.setTranslationY((float) (childTop / 1.0));
			} else {
				// In list view, artist feeds on screens 888 px tall or less shift the featured
				// section 105 px further up than the now-playing section.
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

				// These are the parked offsets in list view by height band: up to 888 px gives
				// -270, up to 1280 gives -360, below 2392 gives -540, and taller screens give
				// -630, or -720 when density is 4 or more.
				float adjustmentY;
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

				// Artist feeds add a further offset. For example, a 1000 px screen gives -360 +
				// -60 = -420.
				if (isArtistFeed()) {
					float adjustment = 0.0f;
					// The 782 and 888 branches both give -150.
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
	 * Creating a DownloadImagesManager starts the work; the instance is not kept. A null list, a
	 * list without "chits", or bad JSON does nothing.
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

	@Override
	protected void onAppPreferencesChanged(String key, String value) {
		// Player-mode changes refresh the now-playing controls; the station-key checks below run
		// for every key.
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
				// The streaming button is updated after a 500 ms delay on the Handler of the
				// thread running this callback, not straight away.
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

			// A stopped or finished player rebuilds the list rows, except in the basic views,
			// which are not refreshed here.
			if (playerMode != null && (playerMode.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || playerMode.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))) {
				if (!(isBasicViewEnabled() || isBasicFeaturedViewEnabled())) {
					if (isGridViewEnabled()) {
						mFeedListGridViewAdapter.notifyDataSetChanged();
					} else mFeedListViewAdapter.notifyDataSetChanged();
				}
			}

		}

		if (key.equals("LibraryActivity.CURRENT_STREAMING_STATION_CODE")) {
			// Clearing the cached list forces refreshFeed to rebuild it for the new station.
			mClipList = null;
			refreshFeed();

		} else if (key.equals("LibraryActivity.FAVORITE_STATIONS")) {
			configure();

		} else if (key.equals("LibraryActivity.RADIO_STATION_CODE")) {
			configureActionBar();
			configureRadioButton();
		} else if (key.equals("LibraryActivity.DYNAMIC_CLIPS")) {
			registerDynamicClipsCache(value);
			resolveExternalClips();
		}
	}

	private void registerDynamicClipsCache(final String dynamicClips) {
		// Entries are keyed by "clip-id", so a later entry with the same id replaces the earlier
		// one. The cache is only added to and never cleared here. If the JSON is bad partway
		// through, the entries read before the error are kept.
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
	 * Rebuilds mClipList keeping normal chits and supported external chits. An unsupported
	 * external chit is swapped for its cached dynamic clip with external behavior turned off, or
	 * dropped when no cached clip exists.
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
									if (mAdClips != null) {
										if (mAdClips.containsKey(General.getText(chit, "clip-id"))) {
											JSONObject adChit = mAdClips.get(clipId);
											// This changes the cached object itself, so the flag
											// stays set for later calls.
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

					// The rebuilt list keeps only the "chits" key; any other top-level fields of
					// the old list are dropped.
					mClipList = new JSONObject().put("chits", revisedChitsArray).toString();
					refreshView(mClipList, false);

				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onFeedExpiringSoon(int tag, Long millisecondsLeft) {

		// The favorite, thumbnail and visible promotion fade out over the time left before the
		// feed expires. Only the thumbnail fade reports back to this fragment.
		General.fadeViewOut(null, mNowPlayingFavorite, 0.0f, millisecondsLeft.longValue(), true);
		General.fadeViewOut(this, mNowPlayingThumbnail, 0.0f, millisecondsLeft.longValue(), true);

		if (mNowPlayingPromotion.getVisibility() == View.VISIBLE) {
			General.fadeViewOut(null, mNowPlayingPromotion, 0.0f, millisecondsLeft.longValue(), true);
		}
	}

	@Override
	protected void onFeedExpired(String[] stationCodes) {
		refreshFeed();
	}

	private boolean isRadioLocationSupported() {
		boolean result = false;

		if (getMainActivity().isRadioSupported()) {

			JSONObject radioStationJSON = resolveCurrentStationJSON();
			if (radioStationJSON != null) {

				try {

					// The market radius is given in miles and converted to meters, for example 30
					// miles gives 48280.32 m. A missing or non-numeric field throws and the method
					// returns false.
					JSONObject market = new JSONObject(General.getText(radioStationJSON, "market"));

					if (market != null) {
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

	private boolean isCurrentRadioStation() {
		boolean result = false;
		String feedStationCode = LocalModel.getFeedStationCode();
		String currentRadioStationCode = LocalModel.getRadioStationCode();
		// This is false when either code is null.
		if (feedStationCode != null && currentRadioStationCode != null) result = (feedStationCode.equals(currentRadioStationCode));

		return result;
	}

	private boolean isStationRadioPlaying() {
		boolean result = false;

		if (getMainActivity().isRadioPoweredOn()) result = isCurrentRadioStation();

		return result;
	}

	private boolean isCurrentStation() {
		boolean result = false;
		String streamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
		String currentStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
		// This is true only when both codes are non-null and equal.
		if (streamingStationCode != null && currentStreamingStationCode != null) result = (streamingStationCode.equals(currentStreamingStationCode));
		return result;
	}

	private boolean isStationStreaming() {
		boolean result = false;

		if (isFragmentStreaming()) result = isCurrentStation();

		return result;
	}

	private void configureRadioButton() {
		if (mNowPlayingRadio != null) {
			mNowPlayingRadio.setText((isStationRadioPlaying()) ? getMainActivity().getResources().getString(R.string.icon_stop_broadcast) : getMainActivity().getResources().getString(R.string.icon_play_broadcast));

			if (isGridViewEnabled()) {
				mNowPlayingRadio.setTextColor((isStationRadioPlaying()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));

			} else mNowPlayingRadio.setTextColor((isStationRadioPlaying()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black));
		}
	}

	private void configureStreamingButton() {
		try {
			if (LocalModel.isNetworkConnected()) {

				if (getMainActivity().isRadioSupported()) {
					mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_stream) : getMainActivity().getResources().getString(R.string.icon_play_stream));

				} else mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_big) : getMainActivity().getResources().getString(R.string.icon_play_big));

				if (isGridViewEnabled()) {
					// The stop colour is used only while streaming and not in the PIN state.
					mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));

				} else mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black));
			}
		} catch (Exception ex) {

		}
	}

	private String getClipStreamStationCode() {
		String result = null;

		// The streaming station is used only when it matches the resolved current streaming
		// station. Otherwise this falls back to the feed station code, which may itself be null.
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
	 * Picks the clip-stream request pair and the polling key. The key is "station,playlist" or
	 * "playlist,station" when both apply, with the playlist slot replaced by the streaming station
	 * while this station streams, and a single code otherwise. Basic view does no fetching.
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

}
