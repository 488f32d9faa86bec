package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @class	AlarmFragment
 * 
 * This AlarmFragment class allows the user to set a time to wake up
 * 
 */
public class AlarmFragment extends BaseFragment
{

	// Receiver filters
	public static final String	ACTION_ALARM = "com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM";
	/**
	 * Extra and broadcast keys. Their values are part of the contract with receivers elsewhere and
	 * must stay stable.
	 */
	public static final String	ALARM_TIME = "com.miravo.radio.library.fragment.AlarmFragment.ALARM_TIME";

	// State
	public static final String 	SHARED_PREFERENCES_NAME 				= "com.miravo.radio.station.activity.AudioPlayerActivity";
	/**
	 * Keys in the SHARED_PREFERENCES_NAME file. Renaming one loses the alarm state already saved
	 * under the old key.
	 */
	public static final String 	ALARM_TIME_PREFERENCE 					= "AlarmFragment.ALARM_TIME_PREFERENCE";
	public static final String 	ALARM_ON_OFF_PREFERENCE 				= "AlarmFragment.ALARM_ON_OFF_PREFERENCE";
	public static final String 	ALARM_STATION_THUMBNAIL_PREFERENCE 		= "AlarmFragment.ALARM_STATION_THUMBNAIL_PREFERENCE";
	public static final String 	ALARM_STATION_CODE_PREFERENCE 			= "AlarmFragment.ALARM_STATION_CODE_PREFERENCE";
	
	// State defaults
	public static final boolean	DEFAULT_ALARM_ON_OFF 					= false;



	// Data Members
	private String mStationThumbnail = null;
	private String mStationCode = null;
	private TextView mActionBarTitle;
	private TimePickerDialog mTimePickDialog = null;
	private TextView mAlarmTime;
	private ToggleButton mEnableDisable;
	private TextView mAlarmMessage;
	private ImageView mAlarmStationThumbnail;

	/**	
	 * This factory function creates a new instance of the alarm fragment.
	 * 
	 * @param	paramBundle		The bundle containing the fragment arguments.
	 *
	 * @return	AlarmFragment		The AlarmFragment instance.
	 */
	public static AlarmFragment create(
			Bundle paramBundle)
	{
		try{General.Log.v();}catch(Exception x){}

		// Vars
		AlarmFragment fragment = null;

		// Instantiate a new instance of the fragment
		fragment = new AlarmFragment();
		fragment.setArguments(paramBundle);

		return fragment;
	}

	@Override
	public View onCreateView(
			LayoutInflater paramLayoutInflater, 
			ViewGroup paramViewContainer, 
			Bundle paramBundle)
	{
		// The view returned by the base class is not used; this fragment inflates its own layout.
		super.onCreateView(paramLayoutInflater, paramViewContainer, paramBundle);

		// Verbose
		try{General.Log.d();}catch(Exception x){}

		// Inflate the view
		View rootView = paramLayoutInflater.inflate(R.layout.alarm_fragment, paramViewContainer, false);

		// Expose controls
		mAlarmTime = (TextView)rootView.findViewById(R.id.alarm_time);
		mAlarmTime.setTypeface(LocalModel.getTypeface());
		mEnableDisable = (ToggleButton)rootView.findViewById(R.id.alarm_toggle);
		mEnableDisable.setTypeface(LocalModel.getTypeface());
		mAlarmMessage = (TextView)rootView.findViewById(R.id.alarm_message);
		mAlarmMessage.setTypeface(LocalModel.getTypeface());
		mAlarmStationThumbnail = (ImageView)rootView.findViewById(R.id.alarm_station_thumbnail);

		// Restore the persisted state
		restoreState();
		
		// Call to enable all inputs
		onEnable();

		// restoreState() runs before onEnable() attaches the toggle listener, so restoring the
		// checked state does not save or raise alarm events again.
		return rootView;
	}

	@Override
	public void onEnable()
	{
		try{General.Log.d();}catch(Exception x){}

		// Expose the action bar
		configureActionBar();

		// Expose the navigation drawer
		configureNavigationMenu();

		// Load the payload
		loadPayload();

		// Expose the onclick listeners
		mAlarmTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(
					View paramView)
			{
				timeClicked(paramView);
			}
		});
		// Only user toggles, or the time picker switching the toggle on, reach here. They pass
		// save=true, so state is persisted and an alarm event is raised.
		mEnableDisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton paramCompoundButton, 
					boolean paramBoolean)
			{
				onOffCheckChanged(paramBoolean, true);
			}
		});
	}

	@Override
	public void onDisable()
	{
		try{General.Log.d();}catch(Exception x){}

		// Conceal listeners
		mEnableDisable.setOnCheckedChangeListener(null);
	}

	private void loadPayload()
	{

		try{General.Log.v();}catch(Exception x){}

		// Check if we have a fragment payload
		Bundle bundle = this.getArguments();
		if(bundle != null)
		{
			// Fragment has a title
			if(bundle.getString("title") != null)
			{
				// mActionBarTitle is set by configureActionBar(), which onEnable() calls before
				// loadPayload().
				mActionBarTitle.setText(bundle.getString("title").toUpperCase());
				mActionBarTitle.setSelected(true);
			}
		}
	}

	/**
	 * paramSave is false only for the restore path, which must not rewrite preferences or emit
	 * set/unset events. Ownership, visuals and the auto-start receiver are refreshed in both
	 * cases.
	 */
	private void onOffCheckChanged(
			boolean paramSelected,
			boolean paramSave)
	{
		
		// Verbose
		try{General.Log.v();}catch(Exception x){}

		// Refresh ownership
		refreshAlarmOwnership();
		
		// Save changing state
		if(paramSave)
		{
			// Persist the state
			saveState();
			
			// Notify the app
			if(paramSelected)
				getMainActivity().eventAlarmSet(Alarm.get24HourSetTime(getActivity()));
			else
				getMainActivity().eventAlarmUnset(Alarm.get24HourSetTime(getActivity()));
		}

		// Visual states
		if(paramSelected)
		{
			mAlarmTime.setTextColor(getResources().getColor(R.color.color_dark_gray));
			mEnableDisable.setTextColor(getResources().getColor(R.color.color_dark_gray));
			mAlarmMessage.setText(String.format(getResources().getString(R.string.alarm_set), Alarm.getSetTime(getActivity())));
		}
		else
		{
			mAlarmTime.setTextColor(getResources().getColor(R.color.color_light_gray));
			mEnableDisable.setTextColor(getResources().getColor(R.color.color_light_gray));
			mAlarmMessage.setText(getResources().getString(R.string.alarm_off));
		}
		
		// Update the auto-start receiver
		MainActivity.configureAutoStartReceiver(paramSelected);
	}

	/**
	 * @brief Re-assigns alarm ownership to the active stream, ignoring differences
	 * in state.
	 */
	private void refreshAlarmOwnership() {
		// Verbose
		try{General.Log.v();}catch(Exception x){}
		
		// Check if we have differences
		if(!mEnableDisable.isChecked() ||
			mStationThumbnail == null ||
			mStationCode == null)
		{
			// Assign station
			mStationCode = LocalModel.getFeedStationCode();
			
			// Download the appropriate artwork URL
			if(resolveFeedHasMultipleStreams())
			{
				// Check for the primary stream
				if(LocalModel.getPrimaryStreamingStationCode().equals(LocalModel.getLastStreamingStationCode(mStationCode)))
					mStationThumbnail = General.getText(resolvePrimaryStreamingStationJSON(), "big_logo_url");
				// Use the secondary stream
				else
					mStationThumbnail = General.getText(resolveSecondaryStreamingStationJSON(), "big_logo_url");
			}
			else
			{
				// Define station model
				JSONObject station = resolveStationMenuJSON();
				
				// With a single stream, the feed code from the station menu replaces the code read
				// from LocalModel.
				mStationThumbnail = General.getText(station, "big_logo_url");
				mStationCode = General.getText(station, "feed_code");						
			}
		}
		
		// Download the artwork
		LocalModel.getPrivateImageManager().download(mStationThumbnail, -1, -1, mAlarmStationThumbnail, null, null);
	}
	
	private void timeClicked(
			View view)
	{

		// Verbose
		try{General.Log.v();}catch(Exception x){}

		// Vars
		String hour, minute, defaultTime;

		// Parse the displayed time
		defaultTime = Alarm.parseTime(true, mAlarmTime.getText().toString());

		// Determine our hour and minute
		hour = defaultTime.split(":")[0];
		minute = defaultTime.split(":")[1].split(" ")[0];

		// Configure the time picker
		mTimePickDialog = 
				new TimePickerDialog(
						getActivity(), 
						new TimePickHandler(), 
						Integer.parseInt(hour),
						Integer.parseInt(minute), 
						DateFormat.is24HourFormat(getActivity()));

		// Suppress updates for initial show
		mAlarmTime.setTag(0);

		// Launch the picker
		mTimePickDialog.show();
	}

	class TimePickHandler implements TimePickerDialog.OnTimeSetListener {

		@Override
		public void onTimeSet(
				TimePicker paramTimePicker, 
				int paramHours, 
				int paramMinutes)
		{
			try{General.Log.v();}catch(Exception x){}

			// Display the picked time
			mAlarmTime.setText(Alarm.parseTime(DateFormat.is24HourFormat(getActivity()), String.format("%d:%d", paramHours, paramMinutes)));
			if(mEnableDisable.isChecked())
			{
				// Considered set
				if(mAlarmTime.getTag() == null ||
					((Integer)mAlarmTime.getTag()).intValue() == 0)
				{
					// Mark as handled and reset ownership
					mAlarmTime.setTag(1);
					// The station is cleared so that refreshAlarmOwnership() assigns the current
					// stream to the newly set time.
					mStationThumbnail = null;
					mStationCode = null;
					
					// Update state
					onOffCheckChanged(mEnableDisable.isChecked(), true);
				}
			}
			else
			{
				// Turn ON checkbox
				mAlarmTime.setTag(1);
				// Checking the toggle fires its listener, which saves state and raises the set
				// event. No direct call is needed here.
				mEnableDisable.setChecked(true);
			}
			
			// Conceal dialog
			mTimePickDialog.hide();
		}
	}

	private void saveState()
	{

		// Verbose
		try{General.Log.d();}catch(Exception x){}

		// Save the state
		final SharedPreferences.Editor sharedPreferencesEditor = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit();
		sharedPreferencesEditor.putString(ALARM_TIME_PREFERENCE, mAlarmTime.getText().toString());
		sharedPreferencesEditor.putBoolean(ALARM_ON_OFF_PREFERENCE, mEnableDisable.isChecked());
		// A station is stored only while the alarm is on; turning it off saves empty strings.
		// restoreState() reads these values only when the saved state is on.
		if(mEnableDisable.isChecked()) {
			sharedPreferencesEditor.putString(ALARM_STATION_THUMBNAIL_PREFERENCE, mStationThumbnail);
			sharedPreferencesEditor.putString(ALARM_STATION_CODE_PREFERENCE, mStationCode);
		}
		else {
			sharedPreferencesEditor.putString(ALARM_STATION_THUMBNAIL_PREFERENCE, "");
			sharedPreferencesEditor.putString(ALARM_STATION_CODE_PREFERENCE, "");			
		}
		// commit() writes synchronously, so the stored time is in place before Alarm.setAlarm()
		// runs.
		sharedPreferencesEditor.commit();

		// Vars
		String hour, minute, defaultTime;

		// Parse the displayed time
		defaultTime = Alarm.parseTime(true, mAlarmTime.getText().toString());

		// Determine our hour and minute
		hour = defaultTime.split(":")[0];
		minute = defaultTime.split(":")[1].split(" ")[0];

		// Set alarm
		Alarm.setAlarm(getActivity(), mAlarmTime.getText().toString(), hour, minute, mEnableDisable.isChecked());
	}
	
	private void restoreState()
	{
		
		// Verbose
		try{General.Log.d();}catch(Exception x){}
		
		// Restore the radio state
		mEnableDisable.setChecked(getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getBoolean(ALARM_ON_OFF_PREFERENCE, DEFAULT_ALARM_ON_OFF));
		// Saved station values are restored only for an enabled alarm. Otherwise they stay null,
		// and refreshAlarmOwnership() picks the current feed.
		if(mEnableDisable.isChecked()) {
			mStationThumbnail = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(ALARM_STATION_THUMBNAIL_PREFERENCE, null);
			mStationCode = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(ALARM_STATION_CODE_PREFERENCE, null);			
		}
		
		// Update the state
		onOffCheckChanged(mEnableDisable.isChecked(), false);
		
		// Update time
		mAlarmTime.setText(Alarm.getSetTime(getActivity()));
		
		// Vars
		String hour, minute, defaultTime;

		// Read the 24-hour set time
		defaultTime = Alarm.get24HourSetTime(getActivity());

		// Determine our hour and minute
		hour = defaultTime.split(":")[0];
		minute = defaultTime.split(":")[1].split(" ")[0];

		// Set alarm
		Alarm.setAlarm(getActivity(), mAlarmTime.getText().toString(), hour, minute, mEnableDisable.isChecked());
		
		// Notify the app of the alarm view
		getMainActivity().eventAlarmView();
	}
	
	@Override
	protected void onNetworkAvailable()
	{
	}

	@Override
	protected void onNetworkUnvailable()
	{
	}

	@Override
	protected void onAppPreferencesChanged(
			String paramPreferenceChanged,
			String paramValue)
	{
	}

	@Override
	protected void configureActionBar()
	{

		// Perform base
		super.configureActionBar();

		try{General.Log.v();}catch(Exception x){}

		// Expose the action bar properties
		getActionbar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM | 
				ActionBar.DISPLAY_HOME_AS_UP |
				ActionBar.DISPLAY_SHOW_HOME);
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getActivity().getResources().getString(R.color.color_white))));
		getActionbar().setCustomView(R.layout.alarm_action_bar);

		// Expose title controls
		mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getTypeface());

	}

	@Override
	protected void configureNavigationMenu()
	{

		try{General.Log.v();}catch(Exception x){}

		// Vars
		ArrayList<MenuDrawerItem> items = new ArrayList<MenuDrawerItem>();

		// Configure the navigation menu
		getMainActivity().configureNavigationMenu(items);
	}

}
