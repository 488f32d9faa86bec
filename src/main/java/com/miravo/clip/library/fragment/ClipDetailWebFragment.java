/*
 * Drives a web detail page by handing JavaScript to the base web fragment. viewMaterializedClips
 * and viewSharedClip set the current clip on the base. They then fill JAVASCRIPT_LOAD_CLIP with
 * the clips, the id, the titles and the player state from the main activity. automaticallyExit
 * clears the clip and, with the web container, sets JAVASCRIPT_CLEAR_CLIP as the initial URL. Back
 * presses try the page's history first, and sign-out or close-modal events from the page go
 * through the main activity.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The detail page of a clip. With a web container configured, the page is the container
 * MainActivity keeps loaded, and a clip is shown by handing it to the page's script.
 */
public class ClipDetailWebFragment extends BaseWebViewFragment
{
	/**
	 * The section title, upper-cased in the action bar. Only viewMaterializedClips sets it; until
	 * then the title is empty.
	 */
	private String mTitle = null;

	public static ClipDetailWebFragment create(Bundle bundle)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		ClipDetailWebFragment fragment = new ClipDetailWebFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		try { General.Log.v(); } catch (Exception logEx) { }

		// Enables the screen as soon as its view exists.
		onEnable();
	}

	/**
	 * Shows the materialized clips, opened at the clip with clipID or else at the primary (last)
	 * one; the section and prominent content titles say where the user opened it.
	 */
	public void viewMaterializedClips(JSONArray clips, String clipID, String sectionTitle, String prominentContentTitle)
	{
		try { General.Log.v(clipID); } catch (Exception logEx) { }

		JSONObject clip = null;
		// clip is overwritten on each pass, so without a match it ends as the last element. For
		// example, ids a, b, c with clipID "x" give c. A null or empty array leaves it null.
		for (int index = 0; clips != null && index < clips.length(); index++)
		{
			clip = clips.optJSONObject(index);
			if (clip != null && General.getText(clip, "clip-id").equals(clipID))
				break;
		}
		setClip(clip);
		registerClip();

		mTitle = sectionTitle;
		// mTitle is set first because configureActionBar reads it.
		configureActionBar();

		// A null list is sent as "[]".
		loadClip((clips != null) ? clips.toString() : "[]", clipID, sectionTitle, prominentContentTitle);
	}

	/**
	 * Shows a shared clip, which the page looks up by its share id.
	 */
	public void viewSharedClip(String shareID)
	{
		try { General.Log.v(shareID); } catch (Exception logEx) { }

		setClip(null);
		// The share id takes the clip id slot, with empty titles.
		loadClip("[]", shareID, "", "");
	}

	/**
	 * The page is told which clip the player plays, so that it shows that clip as playing.
	 */
	private void loadClip(String clips, String clipID, String sectionTitle, String prominentContentTitle)
	{
		String pinUniqueID = getMainActivity().getPINUniqueID();
		// Filled in order: clips, id, section title, prominent title, the PIN unique id ("" when
		// none) and "true" or "false" for isPINStarted.
		setJavascript(String.format(JAVASCRIPT_LOAD_CLIP, clips, clipID, sectionTitle, prominentContentTitle,
				(pinUniqueID != null) ? pinUniqueID : "", String.valueOf(getMainActivity().isPINStarted())));
	}

	/**
	 * Clears the clip from the page before another screen takes its place, so the container does
	 * not show it again when it is reused.
	 */
	public void automaticallyExit()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		setClip(null);
		// Without the web container, only the base's clip is cleared.
		if (LocalModel.webContainerEnabled())
			setInitialURL(JAVASCRIPT_CLEAR_CLIP);
	}

	@Override
	public boolean onBackPressed(boolean forced)
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// Forced, history is cleared and its result is passed to the base handler. Otherwise,
		// goBack is tried and its negation is returned.
		return (forced) ? super.onBackPressed(clearHistory()) : !goBack();
	}

	@Override
	protected void onCustomSignIn()
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		clearHistory();
	}

	@Override
	protected void onCustomSignOut()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// Signs the session out before clearing history and telling the activity, then leaves the
		// screen.
		new SessionModelAdapter(null).signOut(true);
		clearHistory();
		getMainActivity().signedOut();
		getMainActivity().onBackPressed();
	}

	@Override
	protected void onCustomCloseModal()
	{
		try { General.Log.v(); } catch (Exception logEx) { }
		getMainActivity().onBackPressed();
	}

	@Override
	protected void configureActionBar()
	{
		super.configureActionBar();
		try { General.Log.v(); } catch (Exception logEx) { }

		getActionbar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
		getActionbar().setCustomView(R.layout.clip_web_fragment_action_bar);

		TextView title = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
		title.setTypeface(LocalModel.getTypeface());
		title.setText((mTitle != null) ? mTitle.toUpperCase() : "");
		title.setSelected(true);

		// The clip list stays reachable from a clip; MainActivity clears the clip before opening it.
		getMainActivity().setClipListActionEnabled(true);
		getActionbar().show();
	}

	@Override
	protected void configureNavigationMenu()
	{
		try { General.Log.v(); } catch (Exception logEx) { }

		// An empty item list, so the drawer shows no screen-specific entries.
		getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
	}
}
