/*
 * Shows one podcast show: a header with thumbnail, subtitle, description and a subscribe toggle,
 * and a list of its episodes. onCreateView looks up the views and builds the list adapter.
 * onViewCreated then runs loadPayload and onEnable, in that order, because both use those views
 * and the adapter. loadPayload reads the arguments bundle, applies colours and text, and starts an
 * episode fetch through Podcast with this fragment as its IPodcastCallback. onPodcasts replaces
 * the adapter contents with the episodes it is given, and onPlayPodcast builds the bundle that
 * opens an episode's detail. onEnable and onDisable are a pair: they register and unregister the
 * adapter's broadcast receivers and network monitoring, and save and restore the action bar for
 * prominent content.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.adapter.PodcastEpisodesViewAdapter;
import com.miravo.clip.library.utility.IPodcastCallback;
import com.miravo.clip.library.utility.Podcast;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastEpisodeCell;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.PodcastDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

// Displays the episodes of a podcast show.
public class PodcastEpisodesFragment extends BaseFragment implements IPodcastCallback {
	// Private data
	private View mPodcastFragmentView;
	/**
	 * Created in initializeControls. loadPayload, onEnable, onDisable and every callback use it
	 * without a null check, so none of them may run before initializeControls.
	 */
	private PodcastEpisodesViewAdapter mPodcastEpisodesListViewAdapter;
	/**
	 * Colour strings are stored with a leading "#" and passed straight to Color.parseColor. A null
	 * value means the default styling is used.
	 */
	private String mBackgroundColor = null;
	private String mTextColor = null;
	/**
	 * Returned by getTabName. It is set only when the "tab" argument is non-empty.
	 */
	private String mTab = null;
	private String mTitle = null;
	/**
	 * Copied into every episode in onPodcasts as the feed code used for analytics.
	 */
	private String mStationFeedCode = null;
	/**
	 * Together with mEpisodesURL, this is the key for the cached subscription state. Without it
	 * setPodcastShowSubscribed does nothing.
	 */
	private String mStationCallSign = null;
	private String mEpisodesURL = null;
	private ImageView mThumbnail;	
	private TextView mSubtitle;
	private TextView mDescription;
	private TextView mSubscribeToggle;
	private ListView mPodcastList;
	private TextView mEmptyView;
	private ProgressBar mProgressBar;
	/**
	 * Created on the first fetch and reused when onNetworkAvailable runs loadPayload again.
	 */
	private Podcast mPodcast = null;
	private String mPodcastClassName = null;
	/**
	 * Set true by onEnable and false by onDisable, and reported by isEnabled.
	 */
	private boolean mEnabled = false;	
	/**
	 * Becomes true on the first onEnable and is never reset. onEnable uses it to tell the first
	 * enable from later ones.
	 */
	private boolean mAlreadyEnabled = false;
	/**
	 * True when the "item" argument holds anything other than "{}" or whitespace. It switches the
	 * action bar, the navigation menu and the episode bundle to their prominent-content forms.
	 */
	private boolean mProminentContent = false;
	/**
	 * True only when the "item" argument is exactly "{}".
	 */
	private boolean mEmptyProminentContent = false;
	/**
	 * Captured from the action bar in onDisable and restored by configureActionBar for prominent
	 * content. Until the first onDisable the custom view is null, so there is nothing to restore.
	 */
	private int mActionBarDisplayOptions = 0;
	private View mActionBarCustomView = null;
	/**
	 * Assigned only in the non-prominent branch of configureActionBar. The unsubscribe dialog
	 * therefore checks it for null before quoting the title.
	 */
	private TextView mActionBarTitle;

	// Creates a fragment with the given arguments.
	public static PodcastEpisodesFragment create(Bundle arguments) {
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		PodcastEpisodesFragment fragment = new PodcastEpisodesFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	// Android lifecycle
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try {
			General.Log.v();
		} catch(Exception ex) {}
		
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		mPodcastFragmentView = inflater.inflate(R.layout.podcast_episodes_fragment, container, false);
		
		// Must come before initializeState, which attaches listeners to the toggle and list looked
		// up here.
		initializeControls();
		initializeState();
		
		return mPodcastFragmentView;
	}
	
	/**
	 * Loads the payload and then enables the fragment. loadPayload fills mProminentContent, which
	 * onEnable reads for the player bar and the action bar.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			General.Log.v();
		} catch(Exception ex) {}
		
		// Load the payload
		loadPayload();
		
		// First time enable
		onEnable();
	}
	
	// Lifecycle event handlers
	public void onEnable() { 
		// Update data and lifecycle
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		// Audio player bar
		if (!mProminentContent || (mProminentContent && mAlreadyEnabled)) {
			// This reduces to "hide unless prominent and enabling for the first time". For
			// example, prominent content leaves the player bar alone on its first enable but hides
			// it when enabled again; other content hides it every time.
			hideAudioPlayerBar();
		}
		
		// Action bar
		configureActionBar();

		// Menu drawer
		configureNavigationMenu();
				
		// Register for broadcasts
		new Handler().post(new Runnable() {
			// Posted rather than run inline, so the receivers are registered and the rows redrawn
			// after the current message finishes.
			public void run() {
				mPodcastEpisodesListViewAdapter.registerBroadcastRecievers();
				mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
			}});
		
		// Monitor network connectivity
		startMonitoringNetworkConnectivity();
		
		// Mark as enabled
		mEnabled = true;
		// Stays true across onDisable, so later onEnable calls take the "already enabled" path.
		mAlreadyEnabled = true;
	}
	
	public boolean isEnabled() {
		try {
			General.Log.v();
		} catch (Exception ex) {}
		
		return mEnabled;
	}	
	
	public boolean isProminentContent() {
		try {
			General.Log.v();
		} catch (Exception ex) {}
		
		return mProminentContent;
	}
	
	public boolean isEmptyProminentContent() {
		try {
			General.Log.v();
		} catch (Exception ex) {}
		
		return mEmptyProminentContent;
	}
	
	/**
	 * Captures the action bar state before anything else changes it, and undoes the registrations
	 * made in onEnable.
	 */
	public void onDisable() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		// Store current action bar items and styles 
		mActionBarDisplayOptions = getActionbar().getDisplayOptions();
		// For prominent content, configureActionBar puts these two values back on the next enable.
		mActionBarCustomView = getActionbar().getCustomView();
		
		// Unregister for broadcasts
		mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
		
		// Stop monitoring network connectivity
		stopMonitoringNetworkConnectivity();
		
		getMainActivity().flushPodcastEpisodeImpressions();   // post all podcast episode impressions

		// Mark disabled
		mEnabled = false;
	}
	

	// Private helpers	
	private void loadPayload() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Prominent content payload
			String backgroundColorRGB = arguments.getString("item");
			if (backgroundColorRGB != null) {
				// Only the exact string "{}" counts as empty. A string such as "{ }" takes the
				// next branch and is parsed as a payload.
				if (backgroundColorRGB.equals("{}")) {
					mEmptyProminentContent = true;
				}
				else if (backgroundColorRGB.trim().length() > 0) { // copy the payload's values into the arguments
					// Set before parsing, so even malformed JSON marks the content as prominent.
					mProminentContent = true;
					
					// Parse prominent payload
					try {
						// Every top-level key is written into the arguments as a string,
						// overwriting any argument of the same name. The keys read below therefore
						// take their values from the payload. A parse error is swallowed, and any
						// keys copied before the error stay in place.
						JSONObject payload = new JSONObject(backgroundColorRGB);
						Iterator<?> keys = payload.keys();
						while (keys.hasNext()) {
							String key = (String)keys.next();
							String value = payload.getString(key);
							
							arguments.putString(key, value);
						}
					} catch (Exception ex) {}
				}
			}
			
			// Background color
			backgroundColorRGB = arguments.getString("background_color");
			// A blank value is ignored. Otherwise "1A2B3C" becomes "#1A2B3C", while a value
			// already containing "#" anywhere is left as it is. A value that is still not a colour
			// makes Color.parseColor throw, and nothing in this method catches it.
			if (backgroundColorRGB != null && backgroundColorRGB.trim().length() > 0) {
				// Color 
				if (!backgroundColorRGB.contains("#")) {
					backgroundColorRGB = String.format("#%s", backgroundColorRGB);
				}
	
				mBackgroundColor = backgroundColorRGB;
				
				// Set background color
				mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
			
				// The same colour is passed to the adapter so the rows match the background.
				mPodcastEpisodesListViewAdapter.setBackgroundColor(mBackgroundColor);
			}
			
			// Text color
			String textColorRGB = arguments.getString("text_color"); 
			// Same "#" handling as the background colour. The result also tints the subtitle,
			// description, toggle and action bar title.
			if (textColorRGB != null && textColorRGB.trim().length() > 0) { 
				// Color 
				if (!textColorRGB.contains("#")) {
					textColorRGB = String.format("#%s", textColorRGB);
				}
				
				mTextColor = textColorRGB;
				
				mPodcastEpisodesListViewAdapter.setTextColor(mTextColor);
			}
			
			// Tab (now, featured, recents, live, etc...)
			String tab = arguments.getString("tab"); 
			// mTab keeps its previous value when the argument is missing or empty.
			if (!TextUtils.isEmpty(tab) && tab != null) {
				mTab = tab;
			}
			
			// Title
		    String title = arguments.getString("title");
		    // An empty or missing title leaves mTitle unchanged, null on the first load. That
		    // value is used for the action bar title and the analytics fields.
		    if (!TextUtils.isEmpty(title)) {
		    	if (title != null) {
		    		mTitle = title;
		    	}
		    	else {
		    		mTitle = "Podcasts";
		    	}
		    }

			// Subtitle
			String subtitle = arguments.getString("subtitle");
			// An empty subtitle hides its view entirely.
			if (!TextUtils.isEmpty(subtitle)) {
				mSubtitle.setText(subtitle);
				if (mTextColor != null) {
					mSubtitle.setTextColor(Color.parseColor(mTextColor));
				}
			}
			else {
				mSubtitle.setVisibility(View.GONE);
			}
			
			// Description
			String description = arguments.getString("description");
			if (!TextUtils.isEmpty(description)) {
				mDescription.setText(General.cleanText(description));
				if (mTextColor != null) {
					mDescription.setTextColor(Color.parseColor(mTextColor));
				}
				// The description gets 5 lines when the subtitle is shown and 8 when it is hidden.
				if (!TextUtils.isEmpty(subtitle)) {
					mDescription.setMaxLines(5);
				}
				else {
					mDescription.setMaxLines(8);
				}
			}
			else {
				mDescription.setVisibility(View.GONE);
			}
			
			// Subscribe toggle color
			if (mTextColor != null) {
				mSubscribeToggle.setTextColor(Color.parseColor(mTextColor));
			}
			
			// Image URL
			String imageURL = arguments.getString("image_url");
			if (imageURL != null) {
				// The thumbnail is requested at 360 by 360 and loaded into mThumbnail.
				LocalModel.getSharedImageManager().download(imageURL, 360, 360, mThumbnail, null, null);
			}
			
			// Feed Code
			mStationFeedCode = arguments.getString("station_feed_code");
			
			// Episodes URL
			mEpisodesURL = arguments.getString("episodes_url");
			// The progress bar stays visible until onPodcasts hides it.
			if (mEpisodesURL != null) {
			    mProgressBar.setVisibility(View.VISIBLE);
			    
			    // Get episodes from the podcast service
				mPodcast = mPodcast == null ? new Podcast(this) : mPodcast;
				// The adapter class name read from resources in initializeControls is passed along
				// with the episodes URL.
				mPodcast.fetchPodcasts(getActivity().getBaseContext(), mPodcastClassName, mEpisodesURL);

				// Subscribed state
				mStationCallSign = arguments.getString("station_call_sign");
				// The cached state is read only when a call sign is present. Tag 1 with icon_less
				// means subscribed. Otherwise the defaults from initializeControls, tag 0 with
				// icon_more, remain.
				if (mStationCallSign != null) {
					if (getCachedPodcastShowSubscribed(mEpisodesURL, mStationCallSign)) {
						mSubscribeToggle.setTag(Integer.valueOf(1)); 
						mSubscribeToggle.setText(getMainActivity().getResources().getString(R.string.icon_less));
					}
				}
				
				// For impressions
				mPodcastEpisodesListViewAdapter.setShowUrl(mEpisodesURL);
			}
			else {
				// With no episodes URL, no fetch starts and the empty message is attached to the
				// list.
				mPodcastList.setEmptyView(mEmptyView);	
			}
		}
	}
	
	/**
	 * Requires mPodcastFragmentView to be inflated already, because every view is looked up in it.
	 */
	private void initializeControls() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		// Views
		mThumbnail = (ImageView) mPodcastFragmentView.findViewById(R.id.thumbnail);  
		mSubtitle = (TextView) mPodcastFragmentView.findViewById(R.id.subtitle);  
		mSubtitle.setTypeface(LocalModel.getTypefaceBold());
		mSubtitle.setSelected(true);
		mDescription = (TextView) mPodcastFragmentView.findViewById(R.id.description);  
		mDescription.setTypeface(LocalModel.getTypeface());
		mDescription.setSelected(true);
		
		// Dynamic subscribe button
		mSubscribeToggle = (TextView) mPodcastFragmentView.findViewById(R.id.subscribe_toggle);  
		mSubscribeToggle.setTypeface(LocalModel.getClipAppTypeface());
		// The click handler casts this tag to Integer: 0 means not subscribed and 1 means
		// subscribed.
		mSubscribeToggle.setTag(Integer.valueOf(0));
		mSubscribeToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));
		mSubscribeToggle.setTextSize(40);
		// onPodcasts makes it visible only when the app-level podcast conditions hold.
		mSubscribeToggle.setVisibility(View.INVISIBLE);		// default to hidden
		
		// Adapter for podcast feed
		mPodcastEpisodesListViewAdapter = new PodcastEpisodesViewAdapter(getMainActivity(), R.id.podcastlist, this);
		
		//setting list footer
        ImageView footerView = new ImageView(getMainActivity());
        // The footer is an invisible spacer at the end of the list.
        footerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
        footerView.setAlpha(0);
        footerView.setVisibility(View.INVISIBLE);
		
		// Podcast feed list view
		mPodcastList = (ListView) mPodcastFragmentView.findViewById(R.id.podcastlist);
		mPodcastList.setFooterDividersEnabled(false);
		// The footer is added before setAdapter, an order that older ListView versions require.
		mPodcastList.addFooterView(footerView);

		// The divider colour comes from a colour resource read as a string and parsed.
		mPodcastList.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_light_gray))));
		mPodcastList.setDividerHeight(1);
		mPodcastList.setAdapter(mPodcastEpisodesListViewAdapter);
		
		// Empty message
		mEmptyView = (TextView) mPodcastFragmentView.findViewById(R.id.empty);
		mEmptyView.setText(getResources().getString(R.string.general_warning_no_podcast_episodes));
		mEmptyView.setVisibility(View.INVISIBLE);
		
		// Progress bar
		mProgressBar = (ProgressBar) mPodcastFragmentView.findViewById(R.id.progress_bar);

		// Podcast adapter class name
		mPodcastClassName = getActivity().getBaseContext().getResources().getString(R.string.podcastAdapterName);
	}
	
	/**
	 * Wires the subscribe toggle and the row clicks. It uses the views assigned in
	 * initializeControls.
	 */
	private void initializeState() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
         
		// Listen for subscribe toggle
		mSubscribeToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					General.Log.v();
				} catch (Exception ex1) {}
				
				try {
					if (view.isHapticFeedbackEnabled()) {
						view.performHapticFeedback(1); // specifying "2" is for a long click.  "1" is for touch
					}
					
					// Tag 1 means unsubscribe. On Lollipop and later a confirmation dialog runs
					// first, and its confirm path also removes downloaded episodes. Below
					// Lollipop, unsubscribing happens at once and the downloads are left alone.
					// Tag 0 subscribes at once.
					if (((Integer)mSubscribeToggle.getTag()).intValue() == 1) {			
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
							// When the action bar title has text, the dialog message includes it
							// in quotes, for example " \"Show\"".
							getMainActivity().onGeneralDialog(false, 
									null, 
									getResources().getString(R.string.general_warning_remove_podcast_show), 
									String.format(getResources().getString(R.string.general_warning_remove_podcast_show_message), (mActionBarTitle != null && mActionBarTitle.getText().length() > 0) ? " \"" + mActionBarTitle.getText() + "\"" : ""), 
									null, 
									getResources().getString(R.string.action_remove_show), 
									true, 
									true, 
									new View.OnClickListener() {
										public void onClick(View view) {
											try {
												General.Log.v();
											} catch (Exception ex1) {}
											
											// Progress 
											BusyView.Show(getMainActivity(), true, null);

											// Slight delay before updating state
											Handler pauseDelayHandler = new Handler();
											// The busy indicator shows, the state changes 500 ms
											// later, and the indicator hides 500 ms after that, so
											// it is on screen for about one second.
											pauseDelayHandler.postDelayed(new Runnable() {
											    public void run() {
													// Update state
													setPodcastShowSubscribed(false, true);			
														
													// Remove episode downloads
													removeDownloads();
												    
													// Hide progress after a slight delay
													new Handler().postDelayed(new Runnable() {
													    public void run() {
													    	BusyView.Hide();
													    }}, 500);
											    }}, 500);  
										}
								}, 
								getResources().getString(R.string.action_cancel), 
								new View.OnClickListener() {
									public void onClick(View view) {
										try {
											General.Log.v();
										} catch (Exception ex1) {}
									}
							});
						}
						else {
							// Update state
							setPodcastShowSubscribed(false, true);				
						}
					}
					else {
						// Update state
						setPodcastShowSubscribed(true, true);					
					}
				} catch (Exception ex) {
					// Any failure, such as a bad tag cast, is only logged and the click is
					// ignored.
					try { General.Log.w(ex.getMessage()); } catch (Exception ex2) {}
				}
			}});

		// Podcast episode clicks
		mPodcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View cell, int position, long id) {

				try {
					General.Log.v();
				} catch (Exception ex1) {}
				
				try {
					// Funnel clicks to adapter so that adapter can decide where to propagate to
					PodcastEpisodeCell callerCell = (PodcastEpisodeCell)cell;
					// Clicking the footer, which is an ImageView, fails this cast; the error is
					// only logged.
					mPodcastEpisodesListViewAdapter.toggleExtras(callerCell);
					mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					try {
						General.Log.w(ex.getMessage());
					} catch (Exception ex1) {}
				}
			}
		});
	}
	
	public String getTabName() {
		try {
			General.Log.v();
		} catch (Exception ex) {}
		
		return mTab;
	}
	
	/**
	 * Does nothing unless both the episodes URL and the call sign are known. It writes the cache
	 * first, then sets the tag and icon to match. isEventful controls whether an analytics event
	 * is posted.
	 */
	public void setPodcastShowSubscribed(boolean isSubscribed, boolean isEventful) {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
	
		if (mEpisodesURL != null && mStationCallSign != null) {
			// Update state and set text
			setCachePodcastShowState(mEpisodesURL, mStationCallSign, isSubscribed); 
			if (isSubscribed) {		
				mSubscribeToggle.setTag(Integer.valueOf(1));
				mSubscribeToggle.setText(getMainActivity().getResources().getString(R.string.icon_less));

				// Event
				if (isEventful) {
					subscribeToggleChanged(getString(R.string.mobileEventsPodcastShowSubscribe));
				}
			}
			else {
				mSubscribeToggle.setTag(Integer.valueOf(0));
				mSubscribeToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));

				// Event
				if (isEventful) {
					subscribeToggleChanged(getString(R.string.mobileEventsPodcastShowUnsubscribe));
				}
			}	
    	}		
	}
	
	/**
	 * The argument is a resource string that LibraryActivity.resolveMAMSAppEventsHost turns into
	 * the event host. The post is queued on a Handler, and failures are swallowed.
	 */
	private void subscribeToggleChanged(final String url) {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		// Event
		new Handler().post(new Runnable() {
		    public void run() {
		    	try {
					final JSONObject payload = new JSONObject();
					// The event payload carries the show title and episodes URL held when the
					// runnable runs.
					payload.put("show", mTitle);
					payload.put("show_url", mEpisodesURL);
					
					EventModelAdapter event = new EventModelAdapter(null);
				    event.post(LibraryActivity.resolveMAMSAppEventsHost(url), payload.toString());
		    	} catch (Exception ex1) {}
		    }});	}
	
	/**
	 * Removes the stored download for every adapter item with a non-empty episode URL, then
	 * redraws the rows so their download state refreshes.
	 */
	private void removeDownloads() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		for (int i = 0; i < mPodcastEpisodesListViewAdapter.getCount(); i++) {
			JSONObject podcast = mPodcastEpisodesListViewAdapter.getItem(i);
			if (podcast != null) {
				String locator = General.getText(podcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
				if (!TextUtils.isEmpty(locator)) {
					PodcastDownloader.removeDownload(locator, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
				}
			}
		}
		mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
	}
	
	// IPodcastCallback
	public void onCategories(Vector<JSONObject> categories) {
		// No-op		
	}
	
	/**
	 * Clears the adapter first, so a fetch run again from onNetworkAvailable replaces the list
	 * rather than adding to it.
	 */
	public void onPodcasts(Vector<JSONObject> podcasts) {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		 
		// Clear current
		mPodcastEpisodesListViewAdapter.clear();
		
		// Update
		if (podcasts != null && podcasts.size() > 0) {		
			for (JSONObject podcast : podcasts) {	
				// Insert category overrides for analytics
				try {
					// Each episode is tagged with this show's title and feed code for analytics. A
					// failed put is skipped and the episode is still added.
					podcast.put("com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY", mTitle);
					podcast.put("com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE", mStationFeedCode);
				} catch (Exception ex) {}
				
				mPodcastEpisodesListViewAdapter.add(podcast);
			}
		}
		else {
			// A null or empty result shows the empty message. When there is no network connection,
			// the connection error dialog is also shown.
			mPodcastList.setEmptyView(mEmptyView);
			
			// Message if no network connection
			if (!LocalModel.isNetworkConnected()) {
				getMainActivity().onGeneralConnectionErrorDialog();
			}
		}
		
		// Notify adapter
		mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
		
		// Subscription button
		if (LocalModel.getIsPortalApp() && Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
			mSubscribeToggle.setVisibility(View.VISIBLE);
		}
		
		// Hide progress bar
	    mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Copies the episode fields into a new bundle. The colours are passed along so the detail view
	 * matches this screen.
	 */
	public void onPlayPodcast(String category, String feedCode, String title, String subtitle, String description, String image, String pubdate, String url, String showUrl) {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		Bundle toSave = new Bundle();
		// For prominent content, "item" is set to "{}", the value loadPayload treats as empty
		// prominent content.
		if (mProminentContent) {
			JSONObject payload = new JSONObject();
			toSave.putString("item", payload.toString());			
		}

		// Construct args
		toSave.putString("category", mProminentContent ? mSubtitle.getText().toString() : category);
		toSave.putString("feed_code", feedCode);
		toSave.putString("title", title);
		toSave.putString("subtitle", subtitle);
		toSave.putString("description", description);
		toSave.putString("image", image);		
		toSave.putString("pubdate", pubdate);
		toSave.putString("url", url);
		toSave.putString("show_url", showUrl);
		if (mBackgroundColor != null) {
			toSave.putString("background_color", mBackgroundColor);
		}
		if (mTextColor != null) {
			toSave.putString("text_color", mTextColor);
		}
		
		// Display episode detail
		getMainActivity().displayPodcastDetailFragment(toSave);
	}
	
	// BaseFragment
	protected void onAppPreferencesChanged(String key, String value) {
	}
	
	/**
	 * Runs loadPayload again only while the list is empty. This reapplies the header and restarts
	 * the fetch.
	 */
	protected void onNetworkAvailable() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}
		
		if (mPodcastEpisodesListViewAdapter.getCount() == 0) {
			loadPayload();
		}
	}
	
	protected void onNetworkUnvailable() {
	}

	/**
	 * Prominent content restores the options and custom view saved by onDisable. Other content
	 * builds its own bar: 22 is DISPLAY_SHOW_CUSTOM (16) plus DISPLAY_HOME_AS_UP (4) plus
	 * DISPLAY_SHOW_HOME (2).
	 */
	protected void configureActionBar() {
		super.configureActionBar();
		
		try {
			General.Log.v();
		} catch (Exception ex1) {}
	
		if (mProminentContent) {
			if (mActionBarCustomView != null) {
				// Show action bar
				getActionbar().setDisplayOptions(mActionBarDisplayOptions);			
				getActionbar().setCustomView(mActionBarCustomView);
			}
		}
		else {
			// Show action bar (custom view, home as up, show home)
			getActionbar().setDisplayOptions(22);
			// White is the default background. mBackgroundColor, when set, overrides it a few
			// lines below.
			getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));			
			getActionbar().setCustomView(R.layout.podcast_episodes_action_bar);

			mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
			mActionBarTitle.setTypeface(LocalModel.getTypefaceBold());
			mActionBarTitle.setText(mTitle);
			mActionBarTitle.setSelected(true);
			if (mBackgroundColor != null) {
				getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
				mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
			}
			if (mTextColor != null) {
				mActionBarTitle.setTextColor(Color.parseColor(mTextColor));
			}
			else {
				// Without a text colour from the payload, the title uses the dark gray resource.
				mActionBarTitle.setTextColor(getResources().getColor(R.color.color_dark_gray));
			}
		}
		
		// Configure
		getMainActivity().setClipListActionEnabled(false);
		// These activity actions are disabled in both branches before the bar is shown.
		getMainActivity().setSearchActionEnabled(false);
		getMainActivity().setOpenExternalActionEnabled(false);
		getMainActivity().setUpActionEnabled(false);
		getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
		getActionbar().show();
	}
	
	/**
	 * Prominent content uses the FeedFragment navigation menu. Any other content configures the
	 * activity menu with an empty item list.
	 */
	protected void configureNavigationMenu() {
		try {
			General.Log.v();
		} catch (Exception ex1) {}

		if (mProminentContent) {
			FeedFragment.configureNavigationMenu(getMainActivity(), false);	
		}
		else {
	        // Handle references
	        ArrayList<MenuDrawerItem> items = new ArrayList<MenuDrawerItem>();
	        
			// Setup
	        getMainActivity().configureNavigationMenu(items);		
		}
	}
}
