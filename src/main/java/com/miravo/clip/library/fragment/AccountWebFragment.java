package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.ArrayList;

public class AccountWebFragment extends BaseWebViewFragment
{

	// Data Members		
	private TextView mActionBarTitle;
	/**
	 * Override URL taken from the "url" argument. When it is null or empty, the default settings
	 * form is used.
	 */
	private String mURL;

	/**
	 * This factory function creates a new instance of an account web fragment.
	 * 
	 * @return an instance of the account web fragment
	 */
	public static AccountWebFragment create(
			Bundle bundle)
	{
		try{General.Log.v();}catch(Exception x){}

		// Instantiate a new instance of the fragment
		AccountWebFragment fragment = new AccountWebFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * This method is called to provide a view for the fragment
	 * 
	 * @param inflater is a reference to the layout inflater
	 * @param container is a reference to the parent view the fragment UI will attach to
	 * @param savedInstanceState is an object containing saved instance data
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState)
	{
		try{General.Log.v();}catch(Exception x){}

		// Inflate the view
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// Configure the action bar
		configureActionBar();

		// Configure the navigation menu
		configureNavigationMenu();

		// Load the payload
		loadPayload();

		// Configure URL
		try
		{
			// Vars
			String absURL;

			// Override check
			if((mURL != null) && (mURL.length() > 0))
			{
				// Assign URL
				absURL = String.format("%s%sapp_key=%s&device_id=%s&api_version=3.6", 
						mURL,
						(mURL.contains("?") ? "&" : "?"),
						URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
						URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
			}
			// Default settings URL check
			else
			{
				// Build the default URL
				absURL = 
						String.format(
						MainActivity.resolveMAMSAppAuthHost(getMainActivity().getResources().getString(R.string.mobileSettingsForm)),
						URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
						URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
			}

			// Check if we have a valid non-guest auth-token
			String authToken = LocalModel.getSharedPreference("authentication_token", null);
			// The token is added only when it is present and is not the "guest" placeholder. It is
			// joined with '&', so absURL must already carry a query string. The override branch
			// always adds one.
			if(authToken != null &&
				!authToken.equals("guest"))
			{
				// Append auth-token
				absURL = String.format("%s&auth_token=%s",
					absURL,
					URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));
			}

			// Expose URL
			super.setInitialURL(absURL);	
		}
		catch(Exception x)
		{
		}

		// Call to enable inputs
		onEnable();

		return rootView;
	}

	/**
	 * Reads the optional "title" and "url" arguments. It writes to mActionBarTitle, so it must run
	 * after configureActionBar(), which assigns that view; onCreateView keeps that order.
	 */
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
				mActionBarTitle.setText(bundle.getString("title").toUpperCase());
				mActionBarTitle.setSelected(true);
			}
			// Fragment has a URL override
			if(bundle.getString("url") != null)
			{
				mURL = bundle.getString("url");
			}
		}
	}

	/**
	 * When the app is exiting, the base handling runs without walking web history. Otherwise the
	 * result is the inverse of goBack().
	 */
	@Override
	public boolean onBackPressed(
			boolean isAppExiting)
	{
		try{General.Log.v();}catch(Exception x){}

		// Skip history if exiting
		return (isAppExiting ? super.onBackPressed(isAppExiting) : (!goBack()));
	}

	@Override
	public void onEnable()
	{
		try{General.Log.v();}catch(Exception x){}

		// Hide the player bar
		hideAudioPlayerBar();

		// Start monitoring
		startMonitoringNetworkConnectivity();
	}

	/**
	 * The soft keyboard is dismissed first, because a focused web input can keep it on screen
	 * after history is cleared.
	 */
	@Override
	protected void onCustomSignIn()
	{
		try{General.Log.v();}catch(Exception x){}

		// Inspect the focus
		View focusedView = getMainActivity().getCurrentFocus();
		if (focusedView != null) 
		{
			InputMethodManager inputManager = (InputMethodManager)
					getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		// Clear history
		clearHistory();
	}

	/**
	 * The session is signed out and the page history cleared before the activity is told. The back
	 * press then closes this screen.
	 */
	@Override
	protected void onCustomSignOut()
	{
		try{General.Log.v();}catch(Exception x){}

		// Sign-out silently
		new SessionModelAdapter(null).signOut(true);

		// Clear history
		clearHistory();

		// Notify activity of successful sign-out
		getMainActivity().signedOut();

		// Trigger back navigation
		getMainActivity().onBackPressed();
	}

	@Override
	protected void onCustomCloseModal()
	{
		try{General.Log.v();}catch(Exception x){}

		// Trigger back navigation
		getMainActivity().onBackPressed();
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
		// The background colour is read as a string resource and parsed by Color.parseColor, so
		// the resource must be in a form it accepts.
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
		getActionbar().setCustomView(R.layout.account_action_bar);

		// Expose title controls
		mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getTypeface());

		// Configure the main action items
		getMainActivity().setClipListActionEnabled(false);
		getMainActivity().setSearchActionEnabled(false);
		getMainActivity().setOpenExternalActionEnabled(false);
		getMainActivity().setUpActionEnabled(false);
		getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		getMainActivity().setOutputRadioToSpeakerActionEnabled(false);

		// Expose the action bar after small delta
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{

				// Show the action bar
				getActionbar().show();
			}
		}, 500);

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
