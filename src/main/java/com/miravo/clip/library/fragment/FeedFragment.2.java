package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Feed screen fragment. Builds the themed now-playing, featured and playlist sections from the
 * current station's settings. Implements the model and ad callbacks so it can receive their
 * results.
 */
public class FeedFragment extends BaseWebPollingFragment implements
		General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback,
		INowPlayingThumbsModelPostCallback,
		IClipStreamModelCallback,IClipMaterializeModelPostCallback, MoPubView.BannerAdListener 
{
	
	private boolean mThemeInitialized = false;
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeLayout = null;
	private String mThemeColor = "#000000";
	private String mThemeBGColor = "#000000";

	private View mFeedFragmentView;
	private View mPlaylistHeaderView = null;
	
	private View mNowPlayingSectionView = null;
	private TextView mNowPlayingStreaming = null;
	private TextView mNowPlayingLyrics = null;
	private TextView mNowPlayingFavorite = null;
	private TextView mNowPlayingRadio = null;
	private TextView mNowPlayingArtistList = null;
	private ImageView mNowPlayingThumbnail = null;
	private TextView mNowPlayingArtist = null;
	private TextView mNowPlayingAlbum = null;
	private ImageView mNowPlayingFreeBanner = null;
	private ImageView mNowPlayingPromotion = null;

	private ProgressBar mNowPlayingProgressBar = null;
	private boolean mNowPlayingSongType = false;
	private String mNowPlayingStuntClipID = null;
	private ArrayList<String> mNowPlayingEntourageStuntClipIDs = null;
	private boolean mNowPlayingLyricsAvailable = false;
	
	
	private TextView mShortcutToggle = null;
	private View mShortcutToggleView = null;
	
	
	private void initializeThemedControls()
	{
		// Establish a callback action to initialize the theme-based items.
		if (!mThemeInitialized)
		{

			// Read layout settings from the current station
			if (mThemeLayout == null)	
			{
				// The theme is read only once, while mThemeLayout is still null. If no station
				// JSON is available yet, the layout stays null and the defaults remain, so a later
				// call tries again.
				JSONObject stationObject = resolveCurrentStationJSON();
				if (stationObject != null)
				{
					// A station without a "layout" value is treated as "classic", so none of the
					// three layout flags below is set.
					mThemeLayout = General.getText(stationObject, "layout", "classic");
					mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled"));
					mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic"));
					mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured"));
					mThemeColor = General.getText(stationObject, "theme_color", mThemeColor);
					mThemeBGColor = General.getText(stationObject, "theme_background_color", mThemeBGColor);
					// onThemeInitialized is posted to the handler rather than called directly. It
					// therefore runs after the current pass has finished configuring the views
					// below.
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
				// Any exception here is swallowed, so a section that is only partly configured
				// still lets the featured and playlist setup continue.
				configureNowPlaying();
			} catch (Exception exception) {}
			
			// If we're not in basic, draw the featured section
			
			if (!(isBasicViewEnabled() || isBasicFeaturedViewEnabled()))
			{
				
				// The tiled layout has no featured section; only the playlist is configured.
				if (!mThemeTiledLayout)
					configureFeatured(getMainActivity().getLayoutInflater());
				
				// Draw controls associated with either the playlist or the artist list
				configurePlaylist(getMainActivity().getLayoutInflater());
			} 
			else
			{
				// The basic and basic_featured layouts skip the featured and playlist sections and
				// only set up the now-playing view.
				initializeNowPlayingView();
				if (isBasicFeaturedViewEnabled())
				{
					
				}
			}
			
			// Finalize initialization
			mThemeInitialized = !mThemeInitialized;
			this.configure();
			
		}
		
		
	}

	@SuppressLint("InflateParams")
	private void configureHeader(LayoutInflater inflater)
	{
		// Artist feeds use a different header layout.
		if (isArtistFeed())
			mPlaylistHeaderView = (View) inflater.inflate(R.layout.feed_header_artist, null);
		else
			mPlaylistHeaderView = (View) inflater.inflate(R.layout.feed_header, null);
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
			
			
			// These fields are only assigned in grid view. The lyrics handlers below read their
			// text, so those handlers only make sense in grid view.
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
			
			// Grid view also paints the whole fragment background black.
			mFeedFragmentView.setBackgroundResource(R.color.color_black);
			
		}
		
		
		// Shortcut
		mShortcutToggleView = (View) mFeedFragmentView.findViewById(R.id.shortcut);
		// The shortcut toggle is looked up in the fragment view, not the now-playing section, so
		// it is configured in every layout.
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
				
				// Each tap switches the shortcut between open and closed.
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
			// Inside this grid-only block the condition is always true, so the lyrics button
			// starts GONE. The click handler acts only once something else makes it VISIBLE.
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
					
					 if (mNowPlayingLyrics.getVisibility() == View.VISIBLE) 
					 {
						Bundle bundle = new Bundle();						
						// Load up the values for the lyrics view
						bundle.putBoolean("available", mNowPlayingLyricsAvailable);
						bundle.putString("clipID", mNowPlayingStuntClipID);
						bundle.putString("station", LocalModel.getFeedStationCode());
						// The song title is taken from the album label's text. The cast assumes
						// the label holds a plain String.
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
			
			// This reuses the R.id.artist view as an icon button in layouts where it isn't an
			// artist label. The grid view assigns that id to mNowPlayingArtist instead.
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
					// The button is disabled on the first tap to block repeated launches. Nothing
					// in this handler re-enables it.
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
		
			// The stub is optional in some layouts, so it is null-checked. The favorite view below
			// is not.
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
	
					// A favorite tap does nothing until a stunt clip ID is known.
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
			// This assumes mNowPlayingThumbnail was assigned before configureNowPlaying runs. It
			// is never set in this method.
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
							// A stronger long-press vibration signals that the tap will open a
							// group of clips rather than a single one.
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
					if (mNowPlayingEntourageStuntClipIDs != null)
						for (String clipID : mNowPlayingEntourageStuntClipIDs)
						{					
							// The comma goes only between IDs. For example, ["a","b","c"] becomes
							// "a,b,c", and an empty or null list becomes "".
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
					
					// Returning false for non-song items lets the long press fall through to
					// normal handling.
					return onLongClickProcessHandled;
				}
			});

			// Outside the basic views, hide the free banner and promotion star
			if (!(isBasicViewEnabled() || isBasicFeaturedViewEnabled()))
			{
				mNowPlayingFreeBanner = (ImageView) mNowPlayingSectionView.findViewById(R.id.free_banner);
				mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
				mNowPlayingPromotion = (ImageView) mNowPlayingSectionView.findViewById(R.id.promo_star);
				mNowPlayingPromotion.setVisibility(View.INVISIBLE);
			}
		}
	
		// Radio
		mNowPlayingRadio = (TextView) mNowPlayingSectionView.findViewById(R.id.radio);
		// The radio view may be absent from some layouts. The code below still dereferences it
		// without a null check, and relies on the surrounding catch.
		if (mNowPlayingRadio != null)
		{
			mNowPlayingRadio.setVisibility(View.GONE);
		}
		if (!(isArtistFeed() || isPersonalityFeed()) && getMainActivity().isRadioSupported())
		{
			try
			{
				mNowPlayingRadio.setTypeface(LocalModel.getClipAppTypeface());		
				configureRadioButton();
				
				
				if (isGridViewEnabled())
				{
					mNowPlayingRadio.setTextSize(50);
					((ViewGroup.MarginLayoutParams) mNowPlayingRadio.getLayoutParams()).setMargins(-20, 0, 0, 0);
				}
				else
					mNowPlayingRadio.setTextSize(55);
				
				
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
						
						// If another source is powered on, the radio is pressed once, then again
						// after 1000 ms. The busy view is hidden another 1000 ms later, so about 2
						// s in total.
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
			// The stream button exists in every non-artist layout.
			mNowPlayingStreaming = (TextView) mNowPlayingSectionView.findViewById(R.id.stream);
			mNowPlayingStreaming.setTypeface(LocalModel.getClipAppTypeface());					
			configureStreamingButton();
			setStreamSwitchState();
			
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
			
			mNowPlayingStreaming.setVisibility(View.INVISIBLE);
			mNowPlayingStreaming.setOnClickListener(new View.OnClickListener() 
			{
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
							 // The busy view is left showing on this path. It is hidden elsewhere.
							 return;
						 }
						// A true result means streaming began. The button takes the theme color in
						// grid view and teal otherwise, and the busy view stays up.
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
					// This is reached when there is no network or the press returned false, so the
					// busy view and progress bar are cleared immediately.
					mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
				}
			});
		}		
		
	}

	
	
	
}
