package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.RadioAdapter;
import com.miravo.clip.library.adapter.RadioHTCAdapter;
import com.miravo.clip.library.adapter.RadioMotorolaAdapter;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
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
import com.miravo.radioadapters.IFmRadioAdapter;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;
import java.util.Collection;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, MoPubInterstitial.InterstitialAdListener,
		IClipStreamModelCallback, IClipStreamModelPostCallback, 
		General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, 
		IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, 
		IOnAirScheduleModelCallback, 
		IPrerollModelCallback, 
		General.ISlideViewCallback, 
		ISummaryModelCallback {

	private View 	mMainFragmentView 								= null;

	private View 	mStreamingFragmentView							= null;
	private StreamingPlayerFragment mStreamingFragment				= null;
	private boolean mStreamingButtonWasPressed						= false;

	private Intent mAudioPlayerServiceIntent						= null;
	
	private String mCurrentStationThumbnail 						= null;

	private AudioStopReason mAudioStopReason 						= null;
	
	private IFmRadioAdapter mRadioServiceAdapter					= null;

	private boolean mAlarmIntent = false;

	private boolean getApplicationTypeResourceAvailable(String iItemPosition, String iType, String iResourcePath, String iResourceValue) {
		try {General.Log.v();} catch (Exception e) {}

		boolean result = true;

		// Application pages are hidden unless their path is listed below; unknown page paths stay
		// false.
		if (iType.equals("application_page")) {
			result = false;

			if (iResourcePath.equals("page:debug")) {
				result = true;
			}
			else if (iResourcePath.equals("page:account_settings")) {
				result = true;
			}
			else if (iResourcePath.equals("page:alarm_clock")) {
				result = getApplicationResourceAlarmClockSupported();
			}
			else if (iResourcePath.equals("page:artist_feed")) {
				result = true;
			}
			else if (iResourcePath.equals("page:clip_list")) {
				result = true;
			}
			else if (iResourcePath.equals("page:favorite_on") && (!LocalModel.getMAMSIsWebLaunchApp())) {
				if (getIsFavoriteStationLocked()) {
					result = false;
				}
				else {
					result = getIsFavoriteStation();
				}
			}
			else if (iResourcePath.equals("page:favorite_off") && (!LocalModel.getMAMSIsWebLaunchApp())) {
				if (getIsFavoriteStationLocked()) {
					result = false;
				}
				else {
					// The "add favorite" entry is shown only when the station is not already a
					// favorite and the favorite count has not reached the configured maximum,
					// which defaults to "4" when none is set; a non-numeric maximum throws
					// NumberFormatException out of this method.
					result = (!(getIsFavoriteStation()) && ((getFavoriteStationCount()) != (Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))))));
				}
			}
			else if (iResourcePath.equals("page:location")) {
				result = true;
			}
			else if (iResourcePath.equals("page:on_air_schedule")) {
				result = true;
			}
			else if (iResourcePath.equals("page:podcasts")) {
				result = getApplicationResourceAvailable("podcasts");
			}
			else if (iResourcePath.equals("page:portal")) {
				result = true;
			}
			else if (iResourcePath.equals("page:privacy_policy")) {
				result = true;
			}
			else if (iResourcePath.equals("page:nielsen_measurement")) {
				result = true;
			}
			else if (iResourcePath.equals("page:quantcast")) {
				result = true;
			}
			else if (iResourcePath.equals("page:talkback")) {
				result = true;
			}
		}
		else if (iType.equals("in_app_site")) {
			// A non-empty resource_value makes the item available as-is; only an empty or null
			// value falls back to checking the application's own resource.
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				if (iResourcePath.equals("feed:facebook_url")) {
					result = getApplicationResourceAvailable("facebook_url");
				}
				else if (iResourcePath.equals("feed:twitter_url")) {
					result = getApplicationResourceAvailable("twitter_url");
				}
			}
		}
		else if (iType.equals("email")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				if (iResourcePath.equals("feed:contact_email")) {
					result = getApplicationResourceAvailable("contact_email");
				}
				else if (iResourcePath.equals("feed:support_email")) {
					result = getApplicationResourceAvailable("support_email");
				}
			}
		}
		else if (iType.equals("external_site") || iType.equals("os_app_site")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				if (iResourcePath.equals("feed:facebook_url")) {
					// A Facebook entry of an external type is gated on the website URL resource,
					// not the Facebook one.
					result = getApplicationResourceAvailable("feed:website_url");
				}
				else if (iResourcePath.equals("feed:website_url")) {
					String url = getExternalSiteURL();

					if ((url != null) && (url.length() > 0)) {
						result = true;
					}
					else {
						result = false;
					}
				}
			}
		}
		else if (iType.equals("internal_site")) {
			result = true;
		}
		else if (iType.equals("phone")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				result = getApplicationResourceAvailable("contact_phone");
			}
		}
		else if (iType.equals("rss_feed")) {
			result = true;
		}
		else if (iType.equals("sms")) {
			if ((iResourceValue == null) || (iResourceValue.length() == 0)) {
				result = getApplicationResourceAvailable("contact_sms");
			}
		}
		else {
			// Unknown item types are never shown.
			result = false;
		}

		return result;
	}

	public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject iMenuItems) {
		try {General.Log.v();} catch (Exception e) {}

		Collection<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		if ((iMenuItems != null) && (iMenuItems.length() > 0)) {
			try {
				for (String key : getMenuItemKeysSorted(iMenuItems)) {
					// Keys from getMenuItemKeysSorted carry a prefix before ":"; the part after
					// the first ":" is the real JSON key, so a key without ":" throws
					// ArrayIndexOutOfBoundsException, which is not caught here.
					JSONObject jsonObject = iMenuItems.getJSONObject(key.split(":")[1]);

					if ((jsonObject != null) && (jsonObject.length() > 0)) {
						String name 				= General.getText(jsonObject, "name");
						String order 				= General.getText(jsonObject, "order");
						String icon 				= getMenuIcon(General.getText(jsonObject, "icon"));
						String type 				= General.getText(jsonObject, "type");
						String resourcePath 		= General.getText(jsonObject, "resource_path");
						String resourceValue 		= General.getText(jsonObject, "resource_value");
						String backgroundColor 		= General.getText(jsonObject, "background_color");
						String textColor 			= General.getText(jsonObject, "text_color");
						String iconColor 			= General.getText(jsonObject, "icon_color");
						String localyticsEvent		= General.getText(jsonObject, "localytics_event");

						if (getApplicationTypeResourceAvailable(order, type, resourcePath, resourceValue)) {
							// order must be an integer string; Integer.valueOf throws
							// NumberFormatException on null or non-numeric text, which is not
							// caught by the JSONException handler.
							MenuDrawerItem menuDrawerItem = new MenuDrawerItem(icon, 25, name, Integer.valueOf(order));

							menuDrawerItem.setType(type);
							menuDrawerItem.setResourcePath(resourcePath);
							menuDrawerItem.setResourceValue(resourceValue);
							menuDrawerItem.setBackgroundColor(backgroundColor);
							menuDrawerItem.setTextColor(textColor);
							menuDrawerItem.setIconColor(iconColor);
							menuDrawerItem.setLocalyticsEvent(localyticsEvent);

							menuDrawerItems.add(menuDrawerItem);
						}
					}
				}
			}
			catch (JSONException exception) {
				try {General.Log.w(exception.getMessage());} catch (Exception e) {}
			}
		}

		return menuDrawerItems;
	}

	public MenuDrawerItem menuDrawerDebugItem() {
		try {General.Log.v();} catch (Exception e) {}

		// Fixed negative orders (-3, -2, -1) place these built-in items apart from feed items,
		// which use their configured order.
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22, "Developer Options", -3);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:debug");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_black));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerLocationItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22, getResources().getString(R.string.action_menu_location), -2);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:location");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_dark_gray));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerNielsonOptOutItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22, "Nielsen Measurement", -1);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:nielsen_measurement");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerQuantcastItem() {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22, "Quantcast Measurement", -1);

		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:quantcast");
		menuDrawerItem.setResourceValue("");
		menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
		menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
		menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

		return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerItemAt(int iMenuActionId) {
		try {General.Log.v();} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = null;
	
		if (iMenuActionId == R.integer.menu_drawer_location) {
			menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_location), 25, getResources().getString(R.string.action_menu_location), iMenuActionId);
		}
		else {
			// Any id other than location yields a placeholder with no icon and an empty name.
			menuDrawerItem = new MenuDrawerItem(null, 0, "", iMenuActionId);
		}

		return menuDrawerItem;
	}

	@Override
	public ArrayList<MenuDrawerItem> configureNavigationMenu(boolean iForceInitialization) {
		try {General.Log.v();} catch (Exception e) {}

		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		configureNavigationMenu(menuDrawerItems);

		return menuDrawerItems;
	}

	public void onEmail(String iEmailAddress, String iSubject) {
		try {General.Log.v();} catch (Exception e) {}

		Intent   emailIntent  = new Intent (Intent.ACTION_SEND);
		String[] aEmailList   = { iEmailAddress };
		// The CC list holds one empty address rather than being omitted.
		String[] aEmailCCList = { "" };

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC,	   aEmailCCList);				
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, iSubject);
		// message/rfc822 restricts the chooser to email-capable apps.
		emailIntent.setType("message/rfc822");

		try {
			startActivity(emailIntent);
		} 
		catch (Exception exception) {
			onGeneralErrorDialog("Email Error", exception.getMessage());
		}
	}

	public String getCurrentStationThumbnail() {
		return mCurrentStationThumbnail;
	}

	public void setCurrentStationThumbnail(String iCurrentStationThumbnail) {
		mCurrentStationThumbnail = iCurrentStationThumbnail;

		// The fragment may not exist yet; the thumbnail is still kept in the field for later use.
		if (mStreamingFragment != null) {
			mStreamingFragment.setStationThumbnail(iCurrentStationThumbnail);
		}
	}

	public boolean isRadioSupported() {
		boolean result = false;

		try {General.Log.v();} catch (Exception e) {}

		try {
			if ((getRadioServiceAdapter() != null) && (LocalModel.getMAMSIsFMRadioSupportedFeature())) {
				result = true;
			}
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}

		return result;
	}

	public boolean isRadioPoweredOn() {
		try {General.Log.d();} catch (Exception e) {}

		boolean result = false;

		IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();

		if (radioServiceAdapter != null) {
			result = radioServiceAdapter.getIsStarted();
		}

		return result;
	}

	public boolean isRadioSpeakerOn() {
		try {General.Log.d();} catch (Exception e) {}

		boolean result = false;

		IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();

		if (radioServiceAdapter != null) {
			result = radioServiceAdapter.getIsSpeakerOn();
		}

		return result;
	}

	private IFmRadioAdapter getRadioServiceAdapter() {
		try {General.Log.d();} catch (Exception e) {}

		try {
			// The adapter is created once per activity and cached; on unsupported devices it stays
			// null and every call retries detection.
			if (mRadioServiceAdapter == null) {
				// Build.DEVICE is matched case-insensitively by lowercasing it first.
				String device = Build.DEVICE.toLowerCase();

				// Pick the FM radio adapter that matches the device model
				if (device != null) {
					if (device.equals("htc_a3ul") 
						||
						device.equals("htc_himawhl") 
						|| 
						device.equals("htc_m8") 
						|| 
						device.equals("htc_m8whl")) {
						mRadioServiceAdapter = new RadioHTCAdapter();
					}
					else if (device.equals("surnia_cdma") 
						|| 
						device.equals("falcon_cdma")) {
						mRadioServiceAdapter = new RadioMotorolaAdapter();
					}
					else if (device.equals("g3")
						|| 
						device.equals("sg306sh")) {
						try {
							// The generic adapter is used only when this FM radio library class is
							// present on the device; otherwise no adapter is created.
							Class.forName("org.tordebex.libFmRadioImpl.FmRadio");

							mRadioServiceAdapter = new RadioAdapter();
						}
						catch (ClassNotFoundException exception) {
						}
					}

					if (mRadioServiceAdapter != null) {
						// Initialization and the callback are set only on a newly created adapter,
						// so this runs once per cached instance.
						mRadioServiceAdapter.initialize(this);

						mRadioServiceAdapter.setRadioCallback(this);
					}
				}
			}
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}

		return mRadioServiceAdapter;
	}

	public boolean onRadioButtonPressed(final int iFrequency) {
		try {General.Log.v();} catch (Exception e) {}

		boolean result = true;

		try {
			// If no adapter exists this throws NullPointerException, which is caught and reported
			// as false.
			if (getRadioServiceAdapter().getIsStarted()) {
				stopRadioService();
			}
			else {
				startRadioService(iFrequency);
			}
		}
		catch (Exception exception) {
			result = false;
		}

		return result;
	}

	private void startRadioService(final int iFrequency) {
		try {General.Log.d();} catch (Exception e1) {}

		try {
			boolean isStreaming = isServiceStreaming();
			// Captured before any stop call; the later isPINStarted() check and the delay both
			// depend on the state at entry, not after stopping.
			boolean isPIN       = isPINStarted();

			if (isStreaming) {
				if (isPINStarted()) {					
					stopPIN();
				}
				else {
					// Passing false stops the stream without haptic feedback and leaves
					// mStreamingButtonWasPressed false.
					onStreamingButtonPressed(false);
				}
			}

			Handler handler = new Handler();

			Runnable runnable = new Runnable() {
				@Override 
				public void run() {
					try {General.Log.v();} catch (Exception e) {}

					getRadioServiceAdapter().startRadio(iFrequency);
				}
			};

			// The radio start is deferred 2000 ms only when PIN playback was running, giving
			// stopPIN time to release audio; isPIN is read before stopPIN so the delay reflects
			// the state at entry.
			handler.postDelayed(runnable, ((isPIN ? 2000 : 0)));
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}
	}

	private void stopRadioService() {
		try {General.Log.d();} catch (Exception e) {}

		try {
			getRadioServiceAdapter().stopRadio();
		}
		catch (Exception exception) {
			try {General.Log.w(exception.getMessage());} catch (Exception e) {}
		}
	}

	public boolean isServiceStreaming() {
		try {General.Log.d();} catch (Exception e) {}

		return isStreaming();
	}

	public boolean isFragmentStreaming() {
		try {General.Log.v();} catch (Exception e) {}

		return ((mStreamingFragment != null) ? mStreamingFragment.isStreaming() : false);
	}

	public void streamingButtonPressed() {
		try {General.Log.v();} catch (Exception e) {}

		// mStreamingFragmentView must be set before this is called; the call toggles the panel's
		// visibility.
		if (mStreamingFragmentView.getVisibility() == View.VISIBLE) {
			hideStreamingPlayerFragment();
		}
		else {
			displayStreamingPlayerFragment();
		}
	}

	public boolean onStreamingButtonPressed(boolean iAutoCloseStreamingPanel) {
		return onStreamingButtonPressed(iAutoCloseStreamingPanel, null);
	}

	public boolean onStreamingButtonPressed(boolean iAutoCloseStreamingPanel, JSONObject iCurrentStreamingStationJSON) {
		try {General.Log.v();} catch (Exception e) {}

		boolean result = true;

		if (iAutoCloseStreamingPanel) {
			try {
				// Haptic feedback is suppressed when the activity was opened by an alarm.
				if (mMainFragmentView.isHapticFeedbackEnabled() && (!mAlarmIntent)) {
					mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			}
			catch (Exception exception) {
				try {General.Log.w(exception.getMessage());} catch (Exception e) {}
			}
		}

		// Nothing happens while the fragment is missing or disabled, and the method still returns
		// true.
		if ((mStreamingFragment != null) && mStreamingFragment.isEnabled()) {
			mStreamingButtonWasPressed = iAutoCloseStreamingPanel;

			if (isFragmentStreaming()) {
				updateStreamingStatus(false, false, true);

				mAudioStopReason = AudioStopReason.STOP_REASON_USER;

				// The code is read before the stop and the model reset below clear it, so
				// refreshStreamingStation can compare the old station against the new one.
				String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();

				stopAudioService();

				// All four station codes are cleared so no station counts as streaming after a
				// user stop.
				LocalModel.setCurrentStreamingStationCode(null);
				LocalModel.setPrimaryStreamingStationCode(null);
				LocalModel.setSecondaryStreamingStationCode(null);
				LocalModel.setAdHocStreamingStationCode(null);

				refreshStreamingStation(currentStreamingStationCode);
			}
			else if (prepareToStartAudioService(iCurrentStreamingStationJSON)) {
				// When a preroll is started, the audio service is not started here.
				if (!getPreroll()) {
					startAudioService();
				}
			}
			else {
				result = false;
			}
		}

		return result;
	}

	private void refreshStreamingStation(String iCurrentStreamingStationCode) {
		try {General.Log.v();} catch (Exception e) {}

		JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();

		if (currentStationJSON != null) {
			String newStreamingStationCode = General.getText(currentStationJSON, "feed_code");

			if ((newStreamingStationCode != null) 
					&&
					((iCurrentStreamingStationCode == null) || (!newStreamingStationCode.equals(iCurrentStreamingStationCode)))) {
				JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();

				if (currentStreamingStationJSON == null) {
					enableFragment(getCurrentFragment());
				}
				else {
					String streamURL = General.getText(currentStreamingStationJSON, "stream_url", null);

					if ((streamURL != null) && !streamURL.isEmpty()) {
						// Clearing the flag here keeps a following stream start from being treated
						// as a button press.
						mStreamingButtonWasPressed = false;

						setCurrentStationThumbnail(General.getText(currentStationJSON, "small_logo_url"));
					}
					else {
						enableFragment(getCurrentFragment());
					}
				}
			}
		}
	}

	private void startPINService() {
		try {General.Log.d();} catch (Exception e) {}

		// The stop reason is set before starting, so a later stop without a reason set is reported
		// as ended.
		mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;

		if (!isServiceStreaming()) {
			// The service starts only if audio focus is granted; the meaning of argument 1 is set
			// by requestAudioFocus.
			if (requestAudioFocus(1)) {
				try {
					startService(mAudioPlayerServiceIntent);
				}
				finally {
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
				}
			}
		}
	}

}
