/*
 * Shows the sign-in web page when the user must sign in again. The page is the "url" argument or
 * the configured account sign-in URL, with app_key and device_id added as query parameters. A
 * custom sign-in callback clears the web history and shows the first screen. Closing the page or
 * going on as a guest shows the first screen without clearing. Back steps through web history
 * unless it is forced. The action bar has no back arrow, and the drawer has no entries.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The sign-in page the app shows when the user has to sign in again: the configured account
 * sign-in page, or the "url" argument. Signing in, or going on as a guest, leads to the first
 * screen.
 */
public class SignInWebFragment extends BaseWebViewFragment
{
	public static SignInWebFragment create(Bundle bundle)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		SignInWebFragment fragment = new SignInWebFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		try { General.Log.v(); } catch (Exception logEx) { }

		Bundle bundle = getArguments();
		// A "url" argument wins; otherwise the account sign-in URL from LocalModel is used.
		String url = (bundle != null && bundle.getString("url") != null) ? bundle.getString("url") : LocalModel.getMAMSAccountSignInURL(null);
		// With no URL, no initial URL is set at all.
		if (!TextUtils.isEmpty(url))
		{
			try
			{
				// Uses "&" when the URL already has a query, so "/signin" becomes
				// "/signin?app_key=…" and "/signin?x=1" becomes "/signin?x=1&app_key=…". Both
				// values are URL-encoded as UTF-8.
				setInitialURL(String.format("%s%sapp_key=%s&device_id=%s", url, (url.contains("?") ? "&" : "?"),
						URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")));
			}
			catch (Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch (Exception logEx) { }
			}
		}

		// Called after the initial URL is set, so the bars are configured as the page first loads.
		onEnable();

		return rootView;
	}

	@Override
	public boolean onBackPressed(boolean forced)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// A forced back clears the history first and passes clearHistory's result to the base
		// handler as its forced flag. Otherwise the result is the negation of goBack's result.
		return (forced) ? super.onBackPressed(clearHistory()) : !goBack();
	}

	@Override
	protected void onCustomSignIn()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// Cleared before leaving, so the sign-in pages cannot be stepped back into afterwards.
		clearHistory();
		getMainActivity().displayInitialFragment(false);
	}

	@Override
	protected void onCustomSignOut()
	{
	}

	/**
	 * Reached when the user goes on as a guest or closes the page.
	 */
	@Override
	protected void onCustomCloseModal()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		getMainActivity().displayInitialFragment(false);
	}

	@Override
	protected void configureActionBar()
	{
		super.configureActionBar();
		try { General.Log.v(); } catch (Exception logEx) { }

		// DISPLAY_HOME_AS_UP is left out, so there is no back arrow while signing in.
		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
		getActionbar().setCustomView(R.layout.account_action_bar);

		TextView title = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
		title.setTypeface(LocalModel.getTypeface());
		title.setText(getResources().getString(R.string.sign_in_title));
		getActionbar().show();
	}

	/**
	 * No menu while signing in: an empty list locks the drawer.
	 */
	@Override
	protected void configureNavigationMenu()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>());
	}
}
