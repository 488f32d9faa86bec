/*
 * Shows podcast show tiles from a JSONArray that the adapter keeps itself instead of in
 * ArrayAdapter's own storage, with getCount, getItem and clear overridden to read that array.
 * setShows swaps in a new array and refreshes the list. getView builds a fresh PodcastShowCell for
 * every row and shows a category header when a tile's category or station feed code differs from
 * the tile before it. Every successful bind posts a show impression that carries a category label
 * built from the tile's category and station name.
 */
package com.miravo.clip.library.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.view.EmptyCell;
import com.miravo.clip.library.view.PodcastShowCell;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastShowsViewAdapter extends ArrayAdapter<JSONObject>
{
	private JSONArray mShows;
	
	private MainActivity mMainActivity = null;
	private PodcastFragment mPodcastFragment = null;
	
	// Constructor
	public PodcastShowsViewAdapter(MainActivity mainActivity, PodcastFragment podcastFragment, int resource)
	{
		super(mainActivity, resource);
		
		try { Log.v(); } catch (Exception exception) {}
		
		mShows = new JSONArray();

		mMainActivity = mainActivity;
		mPodcastFragment = podcastFragment;
	}
	
	public void setShows(JSONArray allShows)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// The array is kept by reference, not copied; a null array is allowed and makes getCount
		// return 0.
		mShows = allShows;
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public void clear()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// Replaces the backing array without notifying, so the list keeps showing the old rows
		// until something refreshes it.
		mShows = new JSONArray();
	}
	
	@Override
	public int getCount()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		return ((mShows == null) ? 0 : mShows.length());
	}

	@Override
	public JSONObject getItem(int position)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		JSONObject returnObject = null;

		try
		{
			// An index out of range throws JSONException, which is logged and turned into a null
			// return.
			returnObject = (JSONObject)mShows.get(position);
		}
		catch(JSONException jsonException)
		{
			try { Log.w(jsonException.getMessage()); } catch (Exception exception) {}
		}
		
		return returnObject;
	}

	// Getter methods
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		try { Log.v(String.format("Position: %d", position)); } catch (Exception exception) {}

		try
		{
			// The getString check runs only for row 0, so the EmptyCell branches apply only to the
			// first row: an empty-string first element or a read failure there gives an EmptyCell.
			if((position == 0) && (mShows.getString(position).length() == 0))
				return new EmptyCell(mMainActivity);
		}
		catch (JSONException jsonException)
		{
			return new EmptyCell(mMainActivity);
		}
		
		try
		{
			JSONObject tileJSON = (JSONObject)mShows.get(position);
			
			// A new cell is created on every bind, so convertView is not reused; if the element is
			// not a JSONObject, the exception is swallowed and convertView is returned as passed
			// in.
			PodcastShowCell showCell = new PodcastShowCell(mMainActivity, showCategory(position));
			showCell.setLayout(position + 1, tileJSON);
			convertView = showCell;
			
			recordPodcastShowImpression(position + 1, tileJSON);
		}
		catch(Exception exception) {}

		return convertView;
	}
	
	private void recordPodcastShowImpression(final int position, final JSONObject podcastShowJSON)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		Handler showImpressionHandler = new Handler();

		showImpressionHandler.post(new Runnable()
		{
			@Override
			public void run()
			{								
				String tabName = mPodcastFragment.getTabName();
				
				String category = General.getText(podcastShowJSON, "category");
				
				// The label is "category - station name", for example "Talk - Station One", or
				// just the station name when the category is empty; no feed code is sent.
				if(TextUtils.isEmpty(category))
					category = General.getText(podcastShowJSON, "station_name");
				else
					category = String.format("%s - %s", category, General.getText(podcastShowJSON, "station_name"));
				
				String feedCode = null;
				String stationCallSign = General.getText(podcastShowJSON, "station_call_sign");
				String podcastShowTitle = General.getText(podcastShowJSON, "title");
				String podcastShowURL = General.getText(podcastShowJSON, "episodes_url");
				
				boolean showSubscribed = PodcastFragment.getCachedPodcastShowSubscribed(podcastShowURL, stationCallSign);
				PodcastFragment.recordPodcastShowImpression(position, tabName, category, feedCode, podcastShowTitle, podcastShowURL, showSubscribed);
			}
		});
	}

	// Extra methods
	public JSONArray getAllItems()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// Returns the live backing array, so changes made to it affect this adapter directly.
		return mShows;
	}
	
	public boolean showCategory(int position)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		boolean showCategory = false;
		
		try
		{
			JSONObject tileJSON = mShows.getJSONObject(position);
			
			String category = General.getText(tileJSON, "category");
			String feedCode = General.getText(tileJSON, "station_feed_code");
			
			if(position == 0)
				showCategory = true;	
			else
			{
				JSONObject lastTileJSON = mShows.getJSONObject(position - 1);
				
				String lastCategory = General.getText(lastTileJSON, "category");
				String lastFeedCode = General.getText(lastTileJSON, "station_feed_code");
				
				// Example: with tiles (News, A), (News, A) and (Sports, A), position 1 gives false
				// and position 2 gives true; any exception, such as an index out of range, yields
				// false.
				showCategory = ((!category.equals(lastCategory)) || (!feedCode.equals(lastFeedCode))) ? true : false;
			}
		}
		catch(Exception exception) {}
		
		return showCategory;
	}
}
