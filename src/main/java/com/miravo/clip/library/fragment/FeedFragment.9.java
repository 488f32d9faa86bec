package com.miravo.clip.library.fragment;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener
{
	private FeedListGridViewAdapter mFeedListGridViewAdapter;
	private FeedListViewAdapter mFeedListViewAdapter;
	private Map<String, JSONObject> mAdClips;
	private ListView mFeaturedListView;
	private ListView mPlaylistListView;
	private ProgressBar mNowPlayingProgressBar;
	private TextView mNowPlayingStreaming;
	private TextView mNowPlayingFavorite;
	private TextView mNowPlayingArtistList;
	private TextView mNowPlayingRadio;
	private ImageView mNowPlayingPromotion;
	private TextView mNowPlayingTitle;
	private TextView mNowPlayingSubtitle;
	private String mNowPlayingFavoriteState;
	private ImageView mSponsoredSplash;

	private boolean mAlreadyEnabled = false;
	private boolean mArtistFeed = false;
	private boolean mPersonalityFeed = false;
	private boolean mThemeInitialized = false;
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeColor = "#000000";
	private long mSponsoredSplashDelay = 0;
	private String mStationCode = null;
	private String mClipList = null;
	private boolean mConfiguring = false;
	private boolean mStreamAutoStart = false;
	private boolean mStreamAlreadyAutoStarted = false;
	
	/**
	 * Groups consecutive clips that share a non-empty "category" into one wrapper object holding
	 * "clip-id", "category" and "chits". Clips before any group, or between groups, that have no
	 * category stay top-level. For example, categories ["", "A", "A", "B"] give [clip0, {A:
	 * [clip1, clip2]}, {B: [clip3]}]. An empty or null input gives {"chits":[]}, and any parsing
	 * failure returns null.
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
						
						// A clip without a category is passed through only while no group is open.
						// If a group is open, the category differs from it and the clip is handled
						// by the next branch.
						if (lastCategory == null && TextUtils.isEmpty(category))
						{
							preppedClips.put(clip);
						}
						else if (lastCategory != null && !category.equals(lastCategory))
						{
							// Steps back so the clip that ended the group is looked at again with
							// no group open. It then either starts a new group or, if it has no
							// category, is passed through.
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
							
							// The wrapper takes the "clip-id" of the first clip in its group.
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

			categorizedClipList = new JSONObject().put("chits", preppedClips).toString();
		}
		catch (Exception Exception)
		{
			categorizedClipList = null;
		}
		
		return categorizedClipList;
	}

	@Override
	public void onClipStreamResult(String stationCode, String clipList, boolean isFromCache)
	{
		// A null list still initialises the now-playing view and theme, and then falls through to
		// build an empty categorized list.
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
		
		mClipList = categorizeClipStreamResult(clipList);
		// Ad clips and registered ad views are dropped so the refreshed list rebuilds them from
		// the new clips.
		mAdClips = null;
		
		unregisterAdViews();
		refreshView(mClipList, true);
		// External clips are sized to match the layout: tiles use 320x320 and the list uses
		// 160x160.
		getMainActivity().processExternalClips(mThemeTiledLayout ? "320x320": "160x160");
		
		// Auto-start happens at most once per fragment, and only for a non-null list while the
		// stream button is visible.
		if (clipList != null && mStreamAutoStart && mNowPlayingStreaming.getVisibility() == View.VISIBLE && !mStreamAlreadyAutoStarted)
		{
			// Always sets the flag to true here, because the condition above requires it to be
			// false.
			mStreamAlreadyAutoStarted = !mStreamAlreadyAutoStarted;
			
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					// Checked again after the one-second delay, since streaming may have begun in
					// the meantime. Haptic feedback is turned off around the simulated click so it
					// doesn't vibrate.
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
	
	@Override
	public void onClipMaterializePostResult(String stuntClipID, String entourageIDs, JSONArray clips, String section, String position)
	{
		// The result is acted on only while the busy view is showing.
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
						// Clips are opened from the "clip-id" of the first returned clip.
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
					
					// The clips are cached even when opening them failed on a JSON error.
					cacheMaterializedClips(stuntClipID, entourageIDs, clips);
				}
				else
				{
					// An empty array is shown as an unavailable clip.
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
	
	@Override
	public void onFeedResult(final String feedFamily)
	{
		// The feed family is stored before theming and configuration, which run next.
		LocalModel.setFavoriteStationsFeedFamily(feedFamily);
		
		if (!mThemeInitialized)
		{
			initializeThemedControls();
			onThemeInitialized();
		}
		
		resolveFeedHasMultipleStreams();
		
		// Configuration runs here only if the fragment was already enabled.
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
	 * Clears the busy state and any list selection before the error is shown. The error's click
	 * action retries the feed.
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
	
	@Override
	public void onFadeViewOutEnd(View view)
	{
		try
		{
			// When the splash fades out, only its image is cleared. Any other view fading out
			// hides the favorite and promotion controls and refreshes the feed.
			if (view.equals(mSponsoredSplash))
			{
				mSponsoredSplash.setImageResource (android.R.color.transparent);
			}
			else
			{
				// The grid uses GONE and the list uses INVISIBLE for the favorite control.
				mNowPlayingFavorite.setVisibility (isGridViewEnabled() ? View.GONE : View.INVISIBLE);
				mNowPlayingPromotion.setVisibility (View.INVISIBLE);
				refreshFeed();
			}
		}
		catch (Exception exception)
		{
		}		
	}
	
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap image)
	{	
		boolean doShowImage = true;
		SharedPreferences preferencesReader;
		SharedPreferences.Editor preferencesWriter;
		
		// The sponsored splash is kept per station code. The first time it comes up for a station,
		// the flag is stored and the image is suppressed. On later times it is shown, then faded
		// out after mSponsoredSplashDelay. Both paths call onEnabled.
		if (imageView.equals(mSponsoredSplash))
		{
			preferencesReader = getMainActivity().getPreferences(Activity.MODE_PRIVATE);
			
			// The flag defaults to false, so a station with no stored flag counts as a first
			// showing.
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
				preferencesWriter = getMainActivity().getPreferences(Activity.MODE_PRIVATE).edit();
				preferencesWriter.putBoolean (getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode(), true);	
				preferencesWriter.commit();

				onEnabled();
				doShowImage = false;
			}
		}
		
		return doShowImage;
	}

	@Override
	public void onImageCached(Uri imageURL, Bitmap image)
	{
		// A null bitmap leaves the action bar icon unchanged.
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
	
	@Override
	protected void onNetworkAvailable()
	{
		// Waits five seconds and checks again that the network is still up before refreshing, so a
		// short reconnect doesn't trigger a refresh.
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
	
	@Override
	protected void onNetworkUnvailable()
	{
		// Artist feeds have no stream button to reset.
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
	 * clipIndex is one-based, so it is shifted down by one for the adapter. In the grid, items
	 * that aren't FeedStreamJSONObject return false. An index out of range also returns false.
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
	
			// A missing "track_access_enabled" value counts as "false".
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
	 * An artist feed overrides every theme layout, so this and the two checks below are all false
	 * for it.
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
	
	private void configure()
	{
		configureActionBar();
		
		// Only one menu configuration run is queued at a time. Repeated calls before it runs still
		// reconfigure the action bar, but they don't queue a second run.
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
	
	private void configureArtistList()
	{
		JSONObject stationJSONObject;
		JSONObject personalityJSONObject;	
		boolean stationArtistFeedButtonEnabled;
		boolean personalityArtistFeedButtonEnabled;
		String stationCode;
		
		if (this.mThemeInitialized && !isArtistFeed())
		{
			// In the personality list layout the button needs "artist_feed_button_enabled" set on
			// both the current station and the personality station.
			if (isPersonalityFeed() && !isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
			{
				stationJSONObject = resolveCurrentStationJSON();
				stationCode = LocalModel.getFeedStationCode();
				// The feed station code is switched to mStationCode only to resolve the
				// personality JSON, and it is restored at once. Anything that reads the code
				// between these two lines sees mStationCode.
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

			// Reached when the station JSON could not be resolved. In the list layouts the button
			// is hidden but still takes up its space.
			if (!isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
			{
				mNowPlayingArtistList.setVisibility (View.INVISIBLE);
			}
		}
	}
	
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
			
				// This only ever shows the radio control, and it never hides it.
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
				
				// The stream button is shown only when the station has a non-empty "stream_url".
				// Otherwise it is made invisible.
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
	
	@Override
	protected void configureActionBar()
	{
		String subTitle = null;
		
		super.configureActionBar();
		
		if (isGridViewEnabled())
		{
			// The grid omits DISPLAY_SHOW_HOME, so there is no home icon. Tapping its custom view
			// opens or closes the drawer instead.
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
				// For a web-launch app, the radio icon is set only when the feed is the default
				// portal feed.
				if (stationCode != null && stationCode.equals(LocalModel.getMAMSDefaultPortalFeedCode("")))
					getActionbar().setIcon(R.drawable.radio_icon);
			}
		}
		else
		{
			String tileURL = General.getText(resolveCurrentStationJSON(), "tile_url");

			if (tileURL != null && !tileURL.isEmpty())
			{
				// The tile image is downloaded with this fragment as callback, and onImageCached
				// sets it as the action bar icon.
				LocalModel.getPrivateImageManager().download(tileURL, -1, -1, null, null, this);	
			}
		}

		mNowPlayingTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
		resolveNowPlayingTitle();
		// The subtitle text is read from the old custom view before setCustomView replaced it, so
		// the new view keeps it.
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
					
			// The output toggles show only the route that is not active. When the speaker is on,
			// only the speaker action is enabled.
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
		
		// The action bar is shown after half a second rather than at once.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				getActionbar().show();
			}
		}, 500);		
	}
}
