/*
 * Shows one podcast's details, taken from the fragment's argument bundle, and drives its playback
 * through the main activity. onCreateView inflates the layout and wires the views. onViewCreated
 * then copies the bundle into fields and views, and onEnable sets up the bars before simulating a
 * tap on the stream control. Player-mode changes that arrive through onAppPreferencesChanged set
 * the paused flag and the play/pause glyph, and the tap handler reads that flag to choose between
 * resume and pause. The order matters: loadPayload writes into views found by initializeControls,
 * and configureActionBar reads the category and colors that loadPayload stored.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class PodcastDetailFragment extends BaseFragment {

	/**
	 * Used as the action bar title and passed to startPodcast; while null, the title falls back to
	 * "Podcasts".
	 */
	private String mCategory = null;
	private String mFeedCode = null;
	/**
	 * Image reference from the payload; when null, no thumbnail download is requested, and it is
	 * still passed to startPodcast.
	 */
	private String mImage = null;
	/**
	 * Stored with a leading '#' so Color.parseColor accepts it, e.g. "1A2B3C" becomes "#1A2B3C";
	 * it stays null unless the payload had a non-blank value.
	 */
	private String mBackgroundColor = null;
	private String mTextColor = null;
	private String mPubDate = null;
	private String mURL = null;
	private String mShowURL = null;

	private View mPodcastFragmentView = null;
	private TextView mActionBarTitle = null;
	private TextView mStreaming = null;
	private TextView mTitle = null;
	private TextView mSubtitle = null;
	private TextView mDescription = null;
	private ImageView mThumbnail = null;
	private ProgressBar mProgressBar = null;

	/**
	 * Starts as true, so a tap on an already started podcast asks for resume before any
	 * player-mode event arrives; only onAppPreferencesChanged changes it.
	 */
	private boolean mPodcastPaused = true;
	private boolean mProminentContent = false;

	/** Creates a fragment with the given payload as arguments */
	public static PodcastDetailFragment create(Bundle payload) {

		try {
			General.Log.v();
		} catch (Exception ex) {}

		// The payload goes in through setArguments so the framework can hand it back if it
		// re-creates the fragment.
		PodcastDetailFragment instance = new PodcastDetailFragment();
		instance.setArguments(payload);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		super.onCreateView(inflater, container, savedInstanceState);

		try {
			General.Log.v();
		} catch (Exception ex) {}

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mPodcastFragmentView = inflater.inflate(R.layout.podcast_detail_fragment, container, false);

		// Must run before the view is returned, since loadPayload in onViewCreated writes into the
		// views found here.
		initializeControls();

		return mPodcastFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){

		super.onViewCreated(view, savedInstanceState);

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Load payload */
		loadPayload();

		/** Enable */
		onEnable();
	}

	/**
	 * The final performClick either starts the stream through initializeState or, if a podcast is
	 * already started, toggles it, so re-enabling while playing sends a pause.
	 */
	@Override
	public void onEnable(){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Hide audio player bar */
		hideAudioPlayerBar();

		/** Configure required action bar controls */
		configureActionBar();

		/** Build and configure required  menu tiles */
		configureNavigationMenu();

		/** Start the podcast, or toggle it when already started */
		mStreaming.performClick();

		/** Start monitoring for App preferences */
		startMonitoringAppPreferences();

	}

	/**
	 * Only preference monitoring stops here; playback is stopped only by onBackPressed.
	 */
	@Override
	public void onDisable(){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Stop monitoring for App preferences */
		stopMonitoringAppPreferences();
	}

	/**
	 * Each key is optional: a missing key leaves its field or view untouched, and a null bundle
	 * changes nothing.
	 */
	private void loadPayload(){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		Bundle payload = getArguments();

		if (payload != null){

			/** Get prominent content flag */
			String item = payload.getString("item");
			// A whitespace-only item does not set the flag.
			if (item != null && item.trim().length() > 0){
				mProminentContent = true;
			}

			/** Load podcasts category */
			String category = payload.getString("category");
			if (category != null){
				mCategory = category;
			}

			/** Load podcast feed code */
			String feedCode = payload.getString("feed_code");
			if (feedCode != null){
				mFeedCode = feedCode;
			}

			/** Load podcast title */
			String title = payload.getString("title");
			if (title != null){
				mTitle.setText(title);
			}

			/** Load podcast sub-title */
			String subtitle = payload.getString("subtitle");
			if (subtitle != null){
				mSubtitle.setText(subtitle);
			}

			/** Load podcast description */
			String description = payload.getString("description");
			if (description != null){
				mDescription.setText(description);
			}

			/** Load podcast image */
			mImage = payload.getString("image");
			if (mImage != null){
				// The thumbnail view is handed to the image manager as the download target.
				LocalModel.getPrivateImageManager().download(mImage, -1, -1, mThumbnail, null, null);
			}

			/** Load podcast background color */
			String backgroundColor = payload.getString("background_color");
			if (backgroundColor != null && backgroundColor.trim().length() > 0){

				// A '#' anywhere in the value skips the prefix; a value that Color.parseColor
				// cannot read throws IllegalArgumentException out of this method.
				if (!backgroundColor.contains("#")){
					backgroundColor = String.format("#%s", backgroundColor);
				}

				mBackgroundColor = backgroundColor;
				mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
			}

			/** Load podcast text color */
			String textColor = payload.getString("text_color");
			if (textColor != null && textColor.trim().length() > 0){

				if (!textColor.contains("#")){
					textColor = String.format("#%s", textColor);
				}

				mTextColor = textColor;

				// The action bar title gets this color later, in configureActionBar.
				mStreaming.setTextColor(Color.parseColor(mTextColor));
				mTitle.setTextColor(Color.parseColor(mTextColor));
				mSubtitle.setTextColor(Color.parseColor(mTextColor));
				mDescription.setTextColor(Color.parseColor(mTextColor));
			}

			/** Load podcast publish date */
			String pubdate = payload.getString("pubdate");
			// Publish date, URL and show URL are only stored here, for initializeState to pass to
			// startPodcast.
			if (pubdate != null){
				mPubDate = pubdate;
			}

			/** Load podcast URL */
			String url = payload.getString("url");
			if (url != null){
				mURL = url;
			}

			/** Load podcast show URL */
			String showUrl = payload.getString("show_url");
			if (showUrl != null){
				mShowURL = showUrl;
			}
		}
	}

	/** Method to handle back press */
	@Override
	public boolean onBackPressed(boolean up){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Stop podcast */
		getMainActivity().stopPodcast();

		// Stopping comes before the base class handles navigation, so each back press ends
		// playback on this screen.
		return super.onBackPressed(up);
	}

	private void initializeControls(){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Find podcast thumbnail */
		mThumbnail = (ImageView)mPodcastFragmentView.findViewById(R.id.thumbnail);

		/** Configure streaming control */
		mStreaming = (TextView)mPodcastFragmentView.findViewById(R.id.stream);
		mStreaming.setTypeface(LocalModel.getClipAppTypeface());
		// Starts with the play glyph from the app icon typeface; onAppPreferencesChanged swaps it
		// for pause.
		mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play));
		// setTextSize(float) is in scaled pixels.
		mStreaming.setTextSize(60.0f);

		mStreaming.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					General.Log.v();
				} catch (Exception ex) {}

				if (v.isHapticFeedbackEnabled()){
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}

				// The first tap starts streaming from the payload. Later taps show the spinner and
				// use the paused flag to request resume or pause, and the next player-mode event
				// hides the spinner.
				if (!getMainActivity().isPodcastStarted()){
					initializeState();
				}
				else{

					mProgressBar.setVisibility(View.VISIBLE);

					if (mPodcastPaused){
						getMainActivity().resumeAudioService();
					}
					else{
						getMainActivity().pauseAudioService();
					}
				}
			}
		});

		/** Set title font */
		mTitle = (TextView)mPodcastFragmentView.findViewById(R.id.feed_title);
		mTitle.setTypeface(LocalModel.getTypeface());
		mTitle.setSelected(true);

		/** Set sub title font */
		mSubtitle = (TextView)mPodcastFragmentView.findViewById(R.id.feed_subtitle);
		mSubtitle.setTypeface(LocalModel.getTypeface());
		mSubtitle.setSelected(true);

		/** Set description font */
		mDescription = (TextView)mPodcastFragmentView.findViewById(R.id.feed_description);
		mDescription.setTypeface(LocalModel.getTypeface());
		mDescription.setSelected(true);

		/** Initialize progress bar */
		mProgressBar = (ProgressBar)mPodcastFragmentView.findViewById(R.id.progress_bar);
		// Hidden until a start or toggle request is made.
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Title and subtitle are read back from the views, so startPodcast receives what loadPayload
	 * displayed; the busy icon shown here is hidden only when a playing mode arrives.
	 */
	private void initializeState(){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Display progress spinner */
		mProgressBar.setVisibility(View.VISIBLE);

		/** Display busy icon */
		BusyView.Show(getMainActivity(), true, null);

		/** Start the podcast */
		getMainActivity().startPodcast(mURL, mShowURL, mCategory, mFeedCode, String.valueOf(mTitle.getText()), String.valueOf(mSubtitle.getText()), mPubDate, mImage);
	}

	/** Method to handle App preferences changes */
	@Override
	protected void onAppPreferencesChanged(String key, String value){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		// Only the player-mode key is handled, and other keys are ignored; any mode value ends the
		// spinner.
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")){

			/** Hide progress spinner */
			mProgressBar.setVisibility(View.INVISIBLE);

			// Started, resumed and retrying count as playing. Any other value, such as a pause,
			// sets the paused flag and shows the play glyph, leaving the busy icon as it is.
			if (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") ||
					value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") ||
					value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING")){

				mPodcastPaused = false;
				mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_pause));

				/** Hide busy icon */
				if (BusyView.isShowing()){
					BusyView.Hide();
				}
			}
			else{

				mPodcastPaused = true;
				mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play));
			}
		}
	}

	/** Method to handle network available event */
	@Override
	protected void onNetworkAvailable(){
	}

	/** Method to handle network unavailable event */
	@Override
	protected void onNetworkUnvailable(){
	}

	@Override
	protected void configureActionBar(){

		super.configureActionBar();

		try {
			General.Log.v();
		} catch (Exception ex) {}

		getActionbar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME |  ActionBar.DISPLAY_SHOW_CUSTOM);
		// This white background is the default, which is replaced below when the payload supplied
		// a background color.
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));

		getActionbar().setCustomView(R.layout.podcast_action_bar);

		/** Configure title */
		mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getTypefaceBold());

		if (mCategory != null){
			mActionBarTitle.setText(mCategory);
		}
		else{
			mActionBarTitle.setText("Podcasts");
		}

		mActionBarTitle.setSelected(true);

		if (mBackgroundColor != null){

			getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
			// The custom title view gets the same color so it does not stand out against the bar.
			mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
		}

		if (mTextColor != null){
			mActionBarTitle.setTextColor(Color.parseColor(mTextColor));
		}

		// These activity actions are switched off while this screen is shown.
		getMainActivity().setClipListActionEnabled(false);
		getMainActivity().setSearchActionEnabled(false);
		getMainActivity().setOpenExternalActionEnabled(false);
		getMainActivity().setUpActionEnabled(false);
		getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		getMainActivity().setOutputRadioToSpeakerActionEnabled(false);

		getActionbar().show();
	}

	@Override
	protected void configureNavigationMenu(){

		try {
			General.Log.v();
		} catch (Exception ex) {}

		/** Build and configure required menu tiles */
		ArrayList<MenuDrawerItem> tiles = new ArrayList<MenuDrawerItem>();
		// An empty list is passed, so this screen adds no tiles to the navigation menu.
		getMainActivity().configureNavigationMenu(tiles);
	}
}
