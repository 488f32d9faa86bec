package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.mopub.mobileads.MoPubInterstitial;
import com.quantcast.measurement.service.QuantcastClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
		AudioManager.OnAudioFocusChangeListener,
		MoPubInterstitial.InterstitialAdListener,
		IClipStreamModelCallback,
		IClipStreamModelPostCallback,
		General.IFadeViewCallback,
		IFavoritesModelDeleteCallback,
		IFavoritesModelGetCallback,
		IFavoritesModelPostCallback,
		IFMRadioEventListener,
		LibraryActivity.IGeneralEditTextDialogCallback,
		IOnAirScheduleModelCallback,
		IPrerollModelCallback,
		General.ISlideViewCallback,
		ISummaryModelCallback {
	
	private View mMainFragmentView = null;

	private String mOpenExternalURL = null;

	private StreamingPlayerFragment mStreamingFragment = null;
	private Intent mAudioPlayerServiceIntent = null;
    private String mCurentMAMSURL = null;

	private boolean mAlarmIntent = false;
	private boolean mDefaultAlarm = false;

	private void onActionAlarm(Intent intent) {
		try { General.Log.d(); } catch (Exception ex) { }

		if (mStreamingFragment != null && mStreamingFragment.isEnabled()) {

			// This is only set when the streaming fragment exists and is enabled. If it is not,
			// the whole alarm path is skipped and nothing plays.
			mAlarmIntent = true;

			// With these flags the activity shows over the lock screen, turns the screen on and
			// dismisses the keyguard, so the alarm is visible without the user unlocking. The same
			// mask is passed as both value and mask, so only these three bits change.
			getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    , WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			
			// This holds the device awake for 60000 ms (one minute), which is long enough to cover
			// the 5000 ms delay before streaming is attempted below.
			super.aquireWakeLock(60000L);
			super.eventAlarmSound(Alarm.get24HourSetTime(this));

			// The action is rewritten to ACTION_MAIN so the alarm intent is not handled as an
			// alarm a second time.
			intent.setAction(Intent.ACTION_MAIN);
			
			// This waits 5000 ms so the alarm sound and the fragment state can settle before the
			// current fragment is checked.
			int _milliSeconds = 5000;
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 showToast(getResources().getString(R.string.alarm_triggered), true);
		        	 try {
			        	 String _baseCSTagName = getCurrentFragment().getClass().getName();
			    		 // Streaming starts only when a feed, prominent-feed or loading fragment
			    		 // is on top and neither the fragment nor the service is already
			    		 // streaming. On any other screen only the toast is shown.
			    		 if ((_baseCSTagName.equals(ProminentContentPagingFeedFragment.class.getName()) || _baseCSTagName.equals(FeedFragment.class.getName()) || _baseCSTagName.equals(LoadingFragment.class.getName()))
			    				 && !isFragmentStreaming() && !isServiceStreaming()) {
			    			 
				    		 //Only start streaming when not already streaming and a feed or loading fragment is showing.
				    		 BusyView.Show(MainActivity.this, true, null);

			        		 // The return value is not used. The call is made just before the
			        		 // streaming button is triggered.
			        		 LibraryFragment.resolveStationMenuJSON();
			        	    
			        		 onStreamingButtonPressed(false);
			        	                	         
			    		 }
		        	 }
		        	 catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { } }
		         } 
		    }, _milliSeconds);
		}
	}
	   
    /**
     * This is the fallback alarm. It clears mAlarmIntent, sets mDefaultAlarm, and plays the
     * station's default_audio_alarm_url through a copy of the player service intent.
     */
    private void playDefaultAlarm() {
    	try { General.Log.d(); } catch (Exception ex) { }

    	mAlarmIntent = false;
    	mDefaultAlarm = true;

		// The copy constructor throws if mAudioPlayerServiceIntent is still null, so this must
		// only run after that intent has been set.
		Intent _alarmServiceIntent = new Intent(mAudioPlayerServiceIntent);
		// The title and app-name extras are dropped so the alarm playback does not carry the
		// normal stream's labels.
		_alarmServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
		_alarmServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
		JSONObject _jsonResults = LibraryFragment.resolveCurrentStreamingStationJSON();
		if (_jsonResults != null) {
			String _text = General.getText(_jsonResults, "default_audio_alarm_url", null);
			// If there is no station JSON, or its default_audio_alarm_url is null or empty, no
			// service is started and no sound plays.
			if (_text != null && !_text.isEmpty()) {
				_alarmServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", _text);
				startService(_alarmServiceIntent);
			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try { General.Log.v(); } catch (Exception ex) { }

		boolean _result = true;

		// The base class gets the first chance at the item, and if it handles it, nothing else
		// runs, including the haptic feedback.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
    	
		try	{
			// mMainFragmentView may still be null here; that exception is caught and logged so
			// menu handling carries on.
			if (mMainFragmentView.isHapticFeedbackEnabled()) {
				mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
		}
		catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { } }

    	int _id = item.getItemId();
    	// All three clip-list ids do the same thing. An open clip detail page is exited first, and
    	// then the clip fragment is shown.
    	if (_id == R.id.action_clip_list_artist) {
    		
    		IBaseFragment _currentFragment = this.getCurrentFragment();
    		if (_currentFragment != null && _currentFragment instanceof ClipDetailWebFragment) {
    			((ClipDetailWebFragment) _currentFragment).automaticallyExit();
    		}
    		this.displayClipFragment();
    	}
    	else if (_id == R.id.action_clip_list) {

    		IBaseFragment _currentFragment = this.getCurrentFragment();
    		if (_currentFragment != null && _currentFragment instanceof ClipDetailWebFragment) {
    			((ClipDetailWebFragment) _currentFragment).automaticallyExit();
    		}
    		this.displayClipFragment();
    	}
    	else if (_id == R.id.action_clip_list_overflow) {
    		
    		IBaseFragment _currentFragment = this.getCurrentFragment();
    		if (_currentFragment != null && _currentFragment instanceof ClipDetailWebFragment) {
    			((ClipDetailWebFragment) _currentFragment).automaticallyExit();
    		}
    		this.displayClipFragment();
    	}
    	else if (_id == R.id.action_open_external) {
    		
    		openExternalURL(mOpenExternalURL);
    	}
		else if (_id == android.R.id.home) {
    		
			upAction();
		}
		else if (_id == R.id.action_up_artist) {
    		
			upAction();
		}
		else if (_id == R.id.action_up) {
    		
			upAction();
		}
    	else if (_id == R.id.action_output_radio_to_headphones) {
    		
			// The toast text names the opposite of the menu id, which matches the state after
			// toggling. Re-setting the station code to its own value is kept alongside the toggle.
			getRadioServiceAdapter().toggleSpeaker(true);
			LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
			showToast(getResources().getString(R.string.action_output_radio_to_speaker), false);
    	}
    	else if (_id == R.id.action_output_radio_to_speaker) {
    		
			getRadioServiceAdapter().toggleSpeaker(false);
			LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
			showToast(getResources().getString(R.string.action_output_radio_to_headphones), false);
    	}
        else {
        
        	// Ids not listed here are passed to the base class again, and its result is returned.
        	_result = super.onOptionsItemSelected(item);
        }
    	
	    return _result;
	}

	public void openExternalURL(String url) {
		openExternalURL(url, true);
	}

	/**
	 * With removeBackStack, a web-view fragment on the back stack is popped once its own back
	 * handling agrees. Otherwise, if the drawer is open, it is closed instead.
	 */
	public void openExternalURL(String url, boolean removeBackStack) {
		try { General.Log.i(); } catch (Exception ex) { }

		// A null or empty url does nothing.
		if (url != null && !url.isEmpty()) {
			Intent _externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (_externalIntent.resolveActivity(getPackageManager()) != null) { //confirm intent can be handled otherwise don't change UI.
				startActivity(_externalIntent);
				if (removeBackStack == true && getSupportFragmentManager().getBackStackEntryCount() > 0) {
					IBaseFragment _fragment = getCurrentFragment();
					// onBackPressed(true) returning true means the web view has no history left to
					// go back through, so the activity itself pops the fragment.
					if (_fragment != null && _fragment instanceof BaseWebViewFragment && _fragment.onBackPressed(true) == true) {
							onBackPressed();
					}
				}
				else if (isDrawerOpen() == true) {
					closeDrawer(true);
				}
			}
		}
	}

	/*
	 * Special method for 'up' navigation, basically it's like a back press 
	 * i.e. rewind the stack and return to the previous Fragment.
	 */
	public void upAction() {
		try { General.Log.i(); } catch (Exception ex) { }

		IBaseFragment _fragment = getCurrentFragment();
		if (_fragment != null) {
		
			// A web-view fragment first uses up its own page history before the activity pops it.
			if (_fragment instanceof BaseWebViewFragment) {
				
				if (_fragment.onBackPressed(true) == true) {
					onBackPressed();
				}
			}
			else {
				
				onBackPressed();			
			}
		}
	}

	/**
	 * This broadcasts a fake push message after 5000 ms, using the registration id and a fixed
	 * feed/id share payload, so that message handling can be tried by hand.
	 */
	public void testMessage() {
	
		try { General.Log.i(); } catch (Exception ex) { }
       	
		showToast("Test Message in 5 seconds", true);
		
		int _milliSeconds = 5000;
		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
				// PRODUCE REGISTRATION ID.
        		String _message = "Registration ID: NOT REGISTERED";
        		String _registrationId = getRegistrationId();
        		// A null or empty registration id keeps the NOT REGISTERED text.
        		if (_registrationId != null && _registrationId.length() != 0)
        			_message = String.format("Registration ID:\r\n\r\n%s", _registrationId);
        		JSONObject _json = new JSONObject();
        		try {
        			_json.put("feed", "DEMO-STATION");
        			_json.put("id", "sr9y1PxL");
        		} catch (JSONException e) {
        		}
        		Intent _intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        		_intent.putExtra("message", _message);
        		_intent.putExtra("share", _json.toString());
        		sendBroadcast(_intent);

	         } 
	    }, _milliSeconds);        
	}
	
	/**
	 * Handle drawer menu events.
	 * @param menuDrawerItem - menu item selected.
	 */
	private void onApplicationPageMenuItemSelected(MenuDrawerItem menuDrawerItem) {

		try { General.Log.v(); } catch (Exception ex) { }

		Bundle _args = new Bundle();
		_args.putString("title", getTitle(menuDrawerItem));

		if (getIsResourceDebugPage(menuDrawerItem) == true) {

			// The current MAMS URL is saved before the edit dialog opens, presumably so the dialog
			// callback can compare the old value with the new one.
			mCurentMAMSURL = resolveMAMSURL(this);

			onGeneralEditTextDialog(this, "MAMS URL", "", resolveMAMSURL(this));
			if (isDrawerOpen() == true) {
				closeDrawer(true);

			}
		}
		else if (getIsResourceAccountSettingsPage(menuDrawerItem) == true) {

			displayAccountFragment(_args);	

		}
		else if (getIsResourceAlarmClockPage(menuDrawerItem) == true) {

			displayAlarmFragment(_args);	

		}
		else if (getIsResourceArtistFeedPage(menuDrawerItem) == true) {

			displayArtistListFragment(_args);	

		}
		else if (getIsResourceClipListPage(menuDrawerItem) == true) {

			displayClipFragment();	

		}
		else if (getIsResourceLocationPage(menuDrawerItem) == true) { //APPLICATION LOCATION.

			displayLocationFragment(_args, true);	

		}
		else if (getIsResourceOnAirSchedule(menuDrawerItem) == true) {

			IBaseFragment _fragment = getCurrentFragment();
			// If the on-air schedule is already on top, it is not pushed a second time, but the
			// drawer is still closed.
			if (_fragment == null || !_fragment.getClass().getName().equals(OnAirPagingFragment.class.getName())) {

				displayOnAirSchedule();
			}
			closeDrawer(true);
		}
		else if (getIsResourceFavoriteOnPage(menuDrawerItem) == true) {

			String _feedCode = LocalModel.getFeedMenuStationCode();
			LibraryFragment.deleteFavoriteStation(this.getResources(), this, getFavoriteStationPosition(_feedCode), _feedCode);
			closeDrawer(true);
		}
		else if (getIsResourceFavoriteOffPage(menuDrawerItem) == true) {

			LibraryFragment.addFavoriteStation(this.getResources(), this, LocalModel.getFeedMenuStationCode());
			closeDrawer(true);
		}
		else if (getIsResourcePodcastsPage(menuDrawerItem) == true) {

			displayPodcastCategoryFragment(_args);	
		
		}
		else if (getIsResourcePortalPage(menuDrawerItem) == true) {

			if (this.isDrawerOpen() == true) {
				
				this.closeDrawer(true);
			}
				
			// The 500 ms delay gives the drawer close animation time to finish before the portal
			// fragment is shown. The AlreadyInitiallyHidden flag is passed to that fragment.
			new Handler().postDelayed(new Runnable() {

		   		@Override
		   		public void run() {
	
		   			Bundle _args = new Bundle();
		   			_args.putBoolean("AlreadyInitiallyHidden", true);
					
					displayPortalFragment(_args);	
		   		}
	
		   	}, 500L);
		}
		else if (getIsResourceTalkBackPage(menuDrawerItem) == true) {

			_args.putString("url", LocalModel.getMAMSSTalkBackURL(""));

			_args.putString("station_code", LocalModel.getFeedStationCode());

			_args.putString("max_duration", General.getText(LibraryFragment.resolveStationMenuJSON(), "talkback_max_duration"));
			_args.putString("auto_start", String.valueOf(false));
			displayTalkBackFragment(_args);	
		}
		else if (getIsResourcePrivacyPage(menuDrawerItem) == true) {

			_args.putString("url", String.format("%s/privacy_policy.html", LocalModel.getMAMSAppPrivacyPolicyHost("")));

			displayWebViewFragment(_args);	
		}		
		else if (getIsResourceNielsenMeasurementPage(menuDrawerItem) == true) {

			String _url = LocalModel.getNielsenAppSdkUserOptOutURL();
			// If there is no opt-out URL, the item does nothing.
			if (_url !=null && _url.length() >0) {
				// open_external is a string flag, "false", not a boolean.
				_args.putString("open_external", String.valueOf(false));
				_args.putString("url", _url);

				displayWebViewFragment(_args);	
			}
		}		
		else if (getIsResourceQuantcastPage(menuDrawerItem) == true) {

			QuantcastClient.showAboutQuantcastScreen(this);
		}		
	}	

	/**
	 * Handle drawer menu events.
	 * @param menuDrawerItem - menu item selected.
	 */
	private void onInAppSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
		
		try { General.Log.v(); } catch (Exception ex) { }

		Bundle _args = new Bundle();
		_args.putString("title", getTitle(menuDrawerItem));

		String _url = getResourceValue(menuDrawerItem);
		// An explicit resource URL takes priority. The built-in Facebook and Twitter targets are
		// only used when it is null or empty.
		if (_url != null && _url.length() != 0) {

			_args.putString("url", _url);
			displayWebViewFragment(_args);
		}
		else {

			if (getIsResourceApplicationFacebook(menuDrawerItem) == true) {

				// If no app-level URL is configured, this falls back to about:blank so the web
				// view still has something to load.
				_args.putString("url", LocalModel.getMAMSAppFacebookURL("about:blank"));
				displayWebViewFragment(_args);	
			}
			else if (getIsResourceFeedFacebook(menuDrawerItem) == true) {

				_args.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "facebook_url"));
				displayWebViewFragment(_args);	
			}
			else if (getIsResourceApplicationTwitter(menuDrawerItem) == true) {

				_args.putString("url", LocalModel.getMAMSAppTwitterURL("about:blank"));
				displayWebViewFragment(_args);	
			}
			else if (getIsResourceFeedTwitter(menuDrawerItem) == true) {

				_args.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "twitter_url"));
				displayWebViewFragment(_args);	
			}
		}
	}	

	private void onEmailMenuItemSelected( final MenuDrawerItem menuDrawerItem) {
		
		try { General.Log.v(); } catch (Exception ex) { }

		if (this.isDrawerOpen() == true) {
			
			// The drawer is closed without animation, and the 500 ms delay below lets that settle
			// before the email client or browser is launched.
			this.closeDrawer(false);
		}

		new Handler().postDelayed(new Runnable() {

	   		@Override
	   		public void run() {
						
				String _email = getResourceValue(menuDrawerItem);
				if (getIsResourceApplicationContactEmail(menuDrawerItem) == true) {

					// An explicit resource value takes priority; otherwise the configured app
					// address is used, and failing that, the built-in default.
					if (_email == null || _email.length() == 0)
						_email = LocalModel.getMAMSAppContactEmail("contact@mail.example");
					onEmail(_email, String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version)));
				}
				else if (getIsResourceFeedContactEmail(menuDrawerItem) == true) {

					if (_email == null || _email.length() == 0)
						_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_email");
					String _subject = getBaseContext().getResources().getString(R.string.feed_contact_email_subject);
					// An empty feed subject resource falls back to the app name and version.
					if (_subject == null || _subject.isEmpty()) {
						_subject = String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
					}
					onEmail(_email, _subject);
				}
				else if (getIsResourceApplicationSupportEmail(menuDrawerItem) == true) {

					if (_email == null || _email.length() == 0)
						_email = LocalModel.getMAMSAppSupportEmail("support@mail.example");
					onEmail(_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version)));
				}
	        	else if (getIsResourceFeedSupportEmail(menuDrawerItem) == true) {

	        		if (_email == null || _email.length() == 0)
	        			_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "support_email");
					onEmail(_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version)));
				}				
	   		}

	   	}, 500L);
	}	
	
	/**
	 * This returns the website_url from the station menu JSON.
	 */
	private String getExternalSiteURL() {
		try { General.Log.v(); } catch (Exception ex) { }
		return General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url");
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// favorites
	///////////////////////////////////////////////////////////////////////////////////////////////
	private int getFavoriteStationCount() {
		
		try { General.Log.v(); } catch (Exception ex) { }

		int _result = 0;
		
		JSONArray _favoriteStations = null;
		// A missing or unparsable favorites string counts as zero favorites.
		try { _favoriteStations = new JSONArray(LocalModel.getFavoriteStations()); } catch (Exception _ex) { }
		if (_favoriteStations != null)
			_result = _favoriteStations.length();

		return _result;
	}

	/**
	 * Get favorite state. 
	 * @return response.
	 */
	private boolean getIsFavoriteStation() {
		try { General.Log.v(); } catch (Exception ex) { }
		return getIsFavoriteStation(LocalModel.getFeedMenuStationCode());
	}

	/**
	 * Get favorite state. 
	 * @param stationCode - station required.
	 * @return response.
	 */
	public boolean getIsFavoriteStation(String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		boolean _result = false;
		try {
			String _favoriteStations = LocalModel.getFavoriteStations();
			JSONArray _favoriteStationsArray = new JSONArray(_favoriteStations);
			for (int i = 0; i < _favoriteStationsArray.length(); i++) {
				JSONObject _favoriteStationJSON = _favoriteStationsArray.getJSONObject(i);
				// Each entry is re-parsed from its text form before feed_code is read, which gives
				// a separate JSONObject for each entry.
				JSONObject _favoriteStation = new JSONObject(_favoriteStationJSON.toString());
				String _favoriteStationFeedCode = General.getText(_favoriteStation, "feed_code");
				// A null stationCode throws here; the exception is caught and the result is false.
				if (stationCode.equals(_favoriteStationFeedCode)) {
					_result = true;
					break;
				}
			}
		}
		catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { } }

		return _result;
	}
	
	/**
	 * Get favorite lock state. 
	 * @return response.
	 */
	private boolean getIsFavoriteStationLocked() {
		try { General.Log.v(); } catch (Exception ex) { }
		return getIsFavoriteStationLocked(LocalModel.getFeedMenuStationCode());
	}

	/**
	 * Get favorite lock state. 
	 * @param stationCode - station required.
	 * @return response.
	 */
	public boolean getIsFavoriteStationLocked(String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		boolean _result = false;
	
		try {
			
			String _favoriteStations = LocalModel.getFavoriteStations();
			JSONArray _favoriteStationsArray = new JSONArray(_favoriteStations);
			for (int i = 0; i < _favoriteStationsArray.length(); i++) {
				JSONObject _favoriteStationJSON = _favoriteStationsArray.getJSONObject(i);
				JSONObject _favoriteStation = new JSONObject(_favoriteStationJSON.toString());
				String _favoriteStationFeedCode = General.getText(_favoriteStation, "feed_code");
				if (stationCode.equals(_favoriteStationFeedCode)) {
					// A missing "locked" value defaults to "false"; any text other than "true"
					// (any case) also reads as unlocked.
					_result = Boolean.valueOf(General.getText(_favoriteStation, "locked", "false"));
					return _result;
				}
			}
		
		}
		catch (Exception ex) {
			
			try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { }
		}
		
		return _result;
	}

	private int getFavoriteStationPosition(String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		// If the code is missing, or the stored list can't be parsed, this returns 0. The caller
		// at 346 passes that position to deleteFavoriteStation, so an unknown station ends up
		// removing whichever favorite is first.
		int _result = 0; //default to zero. will remove first station if non found so as not to break logic altogether

		try {
			
			JSONArray _favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
			for (int i = 0; i < _favoriteStationsArray.length(); i++) {
				JSONObject _favoriteStationJSON = _favoriteStationsArray.getJSONObject(i);
				JSONObject _favoriteStation = new JSONObject(_favoriteStationJSON.toString());
				String _favoriteStationFeedCode = General.getText(_favoriteStation, "feed_code");
				if (stationCode.equals(_favoriteStationFeedCode)) {
					_result = i;
					return _result;
				}
			}
		
		}
		catch (Exception ex) {
			
			try { General.Log.w(ex.getMessage()); } catch (Exception _ex) { }
		}
		
		return _result;
	}

	/**
	 * Handle drawer menu events.
	 * @param menuDrawerItem - menu item selected.
	 */
	private void onExternalSiteMenuItemSelected(final MenuDrawerItem menuDrawerItem) {

		try { General.Log.v(); } catch (Exception ex) { }
	
		if (isDrawerOpen() == true) {
			
			closeDrawer(false);
		}

		new Handler().postDelayed(new Runnable() {

	   		@Override
	   		public void run() {

				String _url = getResourceValue(menuDrawerItem);
	    		if (_url != null && _url.length() != 0) {
	    			
	        		openExternalURL(_url);
	    		}
	    		else {
			
	    			// Only the feed-website item has a fallback URL. Other items with no resource
	    			// value do nothing after the drawer closes.
	    			if (getIsResourceFeedWebsite(menuDrawerItem) == true) {
	    				
	    				_url = General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url");
	    				openExternalURL(_url);
	    			}
	    		}	    		
        	}

	   	}, 500L);
	}	

}
