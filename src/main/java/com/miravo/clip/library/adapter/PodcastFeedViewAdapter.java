/*
 * Keeps the row colours as plain strings and passes them to a PodcastFeedCell on every getView,
 * together with the item and the row's parity.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.view.PodcastFeedCell;
import com.miravo.library.utility.General.Log;

import org.json.JSONObject;

/**
 * Episode list adapter of the simple podcast feed screen; every row is a PodcastFeedCell, in the
 * station's colours when set, alternating otherwise.
 */
public class PodcastFeedViewAdapter extends ArrayAdapter<JSONObject>
{
	/**
	 * Both colours stay null until their setters run, and the cell decides what null means.
	 */
	private String mBackgroundColor = null;
	private String mTextColor = null;

	private Context mContext = null;

	// Constructor
	public PodcastFeedViewAdapter(Context context, int resource)
	{
		super(context, resource);

		try { Log.v(); } catch (Exception exception) {}

		mContext = context;
	}

	// Getter methods
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		try { Log.v(); } catch (Exception exception) {}

		// A null view or one of another class is replaced; the parity is true for even rows such
		// as 0 and 2 and false for row 1.
		if (!(convertView instanceof PodcastFeedCell))
			convertView = new PodcastFeedCell(mContext);

		((PodcastFeedCell)convertView).setLayout(super.getItem(position), ((position % 2) == 0), mBackgroundColor, mTextColor);

		return convertView;
	}

	// Setter methods
	public void setBackgroundColor(String backgroundColor)
	{
		try { Log.v(); } catch (Exception exception) {}

		// Does not refresh the list; rows drawn later pick up the new colour.
		mBackgroundColor = backgroundColor;
	}

	public void setTextColor(String textColor)
	{
		try { Log.v(); } catch (Exception exception) {}

		mTextColor = textColor;
	}
}
