package com.miravo.clip.library.fragment;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback,
		IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

	private View mFeedFragmentView;
	private String mThemeColor = "#000000";
	private View mNowPlayingSectionView;
	private TextView mNowPlayingRadio;
	private ImageView mNowPlayingThumbnail;
	private TextView mShortcutToggle;
	private View mShortcutToggleView;

	private boolean shortcutToggleOpen() {
		// The open state lives in the toggle's tag as 1 or 0; a missing tag or missing toggle
		// counts as closed.
		return (mShortcutToggle != null && mShortcutToggle.getTag() != null && (Integer) mShortcutToggle.getTag() == 1);
	}

	private void setShortcutItemBottom(View item, int weight, int offset) {
		// A positive offset means the item is being pinned after its slide, so any running or
		// filled animation is cleared first; otherwise the animation's translation would stack on
		// top of the new margin.
		if (offset > 0) {
			item.clearAnimation();
		}

		// The params are copied from the existing ones so width and height are kept while the
		// margin, gravity and weight are replaced.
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
		// Offsets spread the open items in an arc; for example with three items the positions get
		// 225, 350, 225, and with five they get 100, 225, 350, 225, 100. Any position beyond the
		// item count, or outside one to five, yields -1 so the caller skips it.
		int offset = -1;

		if (pos == 1) {
			if (totalItems > 0) {
				switch (totalItems) {
					case 1 :
						offset = 350;
						break;
					case 2 :
					case 3 :
						offset = 225;
						break;
					default :
						offset = 100;
						break;
				}
			}
		}
		else if (pos == 2) {
			if (totalItems > 1) {
				switch (totalItems) {
					case 2 :
						offset = 225;
						break;
					case 3 :
						offset = 350;
						break;
					default :
						offset = 225;
						break;
				}
			}
		}
		else if (pos == 3) {
			if (totalItems > 2) {
				switch (totalItems) {
					case 3 :
					case 4 :
						offset = 225;
						break;
					default :
						offset = 350;
						break;
				}
			}
		}
		else if (pos == 4) {
			if (totalItems > 3) {
				switch (totalItems) {
					case 4 :
						offset = 100;
						break;
					default :
						offset = 225;
						break;
				}
			}
		}
		else if (pos == 5) {
			if (totalItems > 4) {
				offset = 100;
			}
		}

		return offset;
	}

	private void openShortcutToggle() {
		if (!shortcutToggleOpen()) {
			configureShortcutMenuItems();

			// The state is set before the menu-open event and animations, so a second call while
			// opening returns at the guard above.
			setShortcutToggleOpen(true);
			getMainActivity().eventMenuOpen(LocalModel.getFeedStationCode(), true);

			final View shortcutItemsBackground = mFeedFragmentView.findViewById(R.id.shortcut_items_background);
			final View shortcutItem1Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_1_layout);
			final View shortcutItem2Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_2_layout);
			final View shortcutItem3Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_3_layout);
			final View shortcutItem4Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_4_layout);
			final View shortcutItem5Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_5_layout);

			shortcutItemsBackground.setVisibility(View.VISIBLE);
			// Each item's tag must already hold an Integer; an item whose tag is 1 is shown, any
			// other value hides it, and a null tag throws here.
			shortcutItem1Layout.setVisibility((Integer) shortcutItem1Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem2Layout.setVisibility((Integer) shortcutItem2Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem3Layout.setVisibility((Integer) shortcutItem3Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem4Layout.setVisibility((Integer) shortcutItem4Layout.getTag() == 1 ? View.VISIBLE : View.GONE);
			shortcutItem5Layout.setVisibility((Integer) shortcutItem5Layout.getTag() == 1 ? View.VISIBLE : View.GONE);

			General.fadeViewIn(null, shortcutItemsBackground, 300, false);

			// Counts only the items whose tag marked them enabled above; the count drives the
			// offset table, so items one to five must be enabled contiguously from the first for
			// the "totalItems > n" checks later to line up.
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

			if (offset1 >= 0) {
				// The slide distance is the table offset plus room for the audio player bar: 85
				// density units when its seek bar shows, 50 when only the bar shows, otherwise
				// nothing.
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

			// Fill-after keeps the toggle in its rotated pose after the animation, which is why
			// closing clears it before rotating back.
			Animation animator = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_shortcut_left_anim);
			animator.setFillAfter(true);
			mShortcutToggle.startAnimation(animator);
		}
	}

	private void closeShortcutToggle(boolean animate) {
		if (shortcutToggleOpen()) {
			setShortcutToggleOpen(false);

			final View shortcutItemsBackground = mFeedFragmentView.findViewById(R.id.shortcut_items_background);
			final View shortcutItem1Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_1_layout);
			final View shortcutItem2Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_2_layout);
			final View shortcutItem3Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_3_layout);
			final View shortcutItem4Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_4_layout);
			final View shortcutItem5Layout = mFeedFragmentView.findViewById(R.id.shortcut_item_5_layout);

			// Items are hidden and their margins reset to zero straight away, so a reopen always
			// starts sliding from the base position.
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

			enableFeedFeaturedPagingView();
		}

		// Without animation the toggle is snapped back to its base margin, even when the menu was
		// already closed.
		if (!animate) {
			adjustShortcutToggle(false);
		}
	}

	/**
	 * @param animateIn whether to account for the audio player bar and animate the toggle up
	 */
	private void adjustShortcutToggle(boolean animateIn) {
		if (mShortcutToggleView != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mShortcutToggleView.getLayoutParams());
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			// The toggle starts 55 density units below the bottom edge, partly hidden.
			params.setMargins(0, 0, 0, (int) (-55.0f * LocalModel.getDensity()));
			mShortcutToggleView.setLayoutParams(params);

			if (animateIn) {
				if (getMainActivity().isAudioPlayBarVisible()) {
					ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) mShortcutToggleView.getLayoutParams();
					int curDiff = mParams.bottomMargin;
					// The bar allowance is added to the current bottom margin, so with the toggle
					// at -55 and a 50-unit bar the margin becomes about -5 units.
					int newDiff = (int) (curDiff + (getMainActivity().isAudioPlayerBarDurationSeekVisible() ? 85.0f * LocalModel.getDensity() : 50.0f
							* LocalModel.getDensity()));

					if (curDiff != newDiff) {
						params.setMargins(0, 0, 0, newDiff);
						mShortcutToggleView.setLayoutParams(params);

						// Slides up only when the margin grew, after a 250 ms delay.
						if (curDiff < newDiff) {
							General.slideViewUp(null, mShortcutToggleView, 300, 250, 0, true);
						}
					}
				}

				// With the menu open, visible items are re-pinned so they stay above the audio
				// player bar.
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
						// These bar allowances are fixed 300 or 200 units added to the raw offset,
						// unlike the density-scaled 85 or 50 used when the menu opens, so items
						// land at different heights after a re-adjust.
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

	private void setShortcutToggleOpen(boolean open) {
		mShortcutToggle.setTag(open ? 1 : 0);
	}

	private void pressRadioButton() {
		try {
			if (getMainActivity().isRadioPoweredOn()) {
				getMainActivity().hideAudioPlayerBarFragment();

				// Passing 0 as the frequency turns the radio off; the icon switches back to play
				// only when that succeeds.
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
					String frequency = General.getText(resolveCurrentStationJSON(), "frequency");
					if (frequency != null && !frequency.isEmpty()) {
						// The frequency field is read as megahertz and scaled to hertz, so "98.5"
						// becomes 98500000; a non-numeric value throws and is swallowed by the
						// catch below, leaving the radio untouched.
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
		// The checks run in this order, so grid wins over basic, basic over basic featured, and so
		// on; only when none apply is the stream count used.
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

	private void configureNowPlayingForArtistFeed() {
		View nowPlayingFullView = mFeedFragmentView.findViewById(R.id.nowPlaying);
		nowPlayingFullView.setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

		// The section must be assigned before setStreamSwitchState and the thumbnail lookup, both
		// of which work on this view.
		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingArtist);
		setStreamSwitchState();

		mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
		mNowPlayingSectionView.setVisibility(View.VISIBLE);
	}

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

}
