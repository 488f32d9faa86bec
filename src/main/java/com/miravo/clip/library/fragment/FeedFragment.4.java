package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.clip.library.view.FeedFeaturedPagingView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.mopub.mobileads.MoPubView;
import java.util.Map;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback,
		IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback,
		IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

	private View mFeedFragmentView = null;
	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter = null;
	private FeedListViewAdapter mFeedListViewAdapter = null;
	private FeedListGridViewAdapter mFeedListGridViewAdapter = null;
	private boolean mThemeTiledLayout = false;
	private String mThemeBGColor = "#000000";
	private ImageView mNowPlayingThumbnail = null;
	private TextView mSwitchText = null;
	private Switch mSwitchStream = null;
	private ProgressBar mNowPlayingProgressBar = null;
	private View mNowPlayingSectionView = null;
	private View mFeaturedSectionView = null;
	private View mFeaturedSectionPagingView = null;
	private ListView mFeaturedListView = null;
	private ListView mPlaylistListView = null;
	private View mPlaylistHeaderView = null;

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
		mSwitchStream = null;
		setStreamSwitchState();
		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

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
		mSwitchStream.setChecked(!LocalModel.getPrimaryStreamingStationCode().equals(
				LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode())));
		mSwitchStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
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

	private void configureFeatured(LayoutInflater inflater) {
		mFeedFeaturedViewAdapter = new FeedFeaturedViewAdapter(getActivity(), R.id.featured, this);

		mFeaturedSectionView = mFeedFragmentView.findViewById(R.id.featured_layout);
		mFeaturedSectionView.setVisibility(View.VISIBLE);

		mFeaturedListView = (ListView)mFeedFragmentView.findViewById(R.id.featured);

		if (isArtistFeed()) {
			// reserve space above the featured section, chosen by screen height and density
			float logicalScreenHeight = LocalModel.getHeight();
			int dynamicTopMargin;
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

	private void configureFeaturedPaging(LayoutInflater inflater) {
		mFeaturedSectionPagingView = new FeedFeaturedPagingView(getActivity(), this);
		attachFeedFeaturedPagingView();
	}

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
		mPlaylistListView.addHeaderView(mPlaylistHeaderView, null, true);
		mPlaylistListView.getViewTreeObserver().addOnGlobalLayoutListener(mFeedOnGlobalLayoutListener);
		mPlaylistListView.setOnScrollListener(mFeedOnScrollListener);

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

	private String customURLOpenInternalSite(String on_click_custom_url) {

		String url = null;
		try {
			Map<String, String> args = Network.parseAndDecodeURLArguments(on_click_custom_url);
			url = args.get("url");
			String title = args.get("title");

			String app_key = String.format("%sapp_key=%s", url.contains("?") ? "&" : "?", LocalModel.getAppKey());
			String device_id = String.format("&device_id=%s", LocalModel.getDeviceId_2());
			String auth_token = LocalModel.getSharedPreference("authentication_token", null);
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

	private String customURLOpenExternalSite(String on_click_custom_url) {

		Map<String, String> args = Network.parseAndDecodeURLArguments(on_click_custom_url);
		String url = args.get("url");
		String browser = args.get("browser");
		if (browser != null && browser.toLowerCase().equals("yes")) { // external browser
			getMainActivity().openCustomURLCommandOpenSite(url, null, true, false);
		} else {
			String title = args.get("title");
			getMainActivity().openCustomURLCommandOpenSite(url, title, false, true);
		}
		return url;
	}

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
			boolean checkCache = (on_click_custom_url == null || on_click_custom_url.isEmpty());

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
}
