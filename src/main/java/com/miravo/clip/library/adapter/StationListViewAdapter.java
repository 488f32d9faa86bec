/*
 * Keeps the stations in its own JSONArray and overrides getCount and getItem to read it, so rows
 * come from mStations and not from ArrayAdapter's own list. Data arrives only through setStations,
 * and getView gives each record to a StationCell.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.view.StationCell;
import com.miravo.library.utility.General.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Station list adapter backed directly by a JSONArray of station records, like
 * PodcastShowsViewAdapter; each row is a StationCell.
 */
public class StationListViewAdapter extends ArrayAdapter<JSONObject>
{
	private JSONArray mStations;

	private Context mContext = null;

	// Constructor
	public StationListViewAdapter(Context context, int resource)
	{
		super(context, resource);

		try { Log.v(); } catch (Exception exception) {}

		// Starts empty, so the list shows no rows before the first setStations.
		mStations = new JSONArray();

		mContext = context;
	}

	/**
	 * Shows the stations of a JSON array text, replacing the current ones or, with append, after
	 * them. Text that is not a JSON array leaves the list as it is.
	 */
	public void setStations(String stations, boolean append)
	{
		try { Log.v(); } catch (Exception exception) {}

		try
		{
			JSONArray newStations = new JSONArray(stations);

			if (append)
			{
				// Appending copies each element, e.g. 3 stations plus a text of 2 gives 5;
				// duplicates are not filtered.
				for (int i = 0; i < newStations.length(); i++)
					mStations.put(newStations.get(i));
			}
			else
			{
				mStations = newStations;
			}
		}
		catch (JSONException jsonException)
		{
			try { Log.w(jsonException.getMessage()); } catch (Exception exception) {}
		}

		// Runs even when parsing failed, which only redraws the unchanged list.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		try { Log.v(); } catch (Exception exception) {}

		return mStations.length();
	}

	@Override
	public JSONObject getItem(int position)
	{
		try { Log.v(); } catch (Exception exception) {}

		// optJSONObject gives null, rather than throwing, for a position past the end or an
		// element that is not an object.
		return mStations.optJSONObject(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		try { Log.v(String.format("Position: %d", position)); } catch (Exception exception) {}

		if (!(convertView instanceof StationCell))
			convertView = new StationCell(mContext);

		((StationCell)convertView).setLayout(getItem(position));

		return convertView;
	}

	// Extra methods
	public JSONArray getAllItems()
	{
		try { Log.v(); } catch (Exception exception) {}

		// Returns the live array, so changes a caller makes to it show in the list once it is
		// redrawn.
		return mStations;
	}
}
