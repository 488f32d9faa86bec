/*
 * Adapts a list of name/value pairs into rows that show either plain category cells or podcast
 * show tiles, chosen by the flag that setType stores and getView reads on each bind. In show mode
 * each pair's name becomes the tile title and its value the episodes URL, and the image comes from
 * the current station's tile URL. Show impressions are posted to a Handler and run after binding,
 * and only once the fragment's enabled state has been read on a second or later draw of the first
 * row. The stored colors apply only to category rows.
 */
package com.miravo.clip.library.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.view.PodcastCategoryCell;
import com.miravo.clip.library.view.PodcastShowCell;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PodcastCategoryViewAdapter extends ArrayAdapter<BasicNameValuePair>
{
	private String mBackgroundColor = null;
	private String mTextColor = null;
	/**
	 * Holds three states: null until row 0 is first bound, false after that first bind, and then
	 * the fragment's isEnabled() result on every later bind of row 0; impressions are recorded
	 * only while it is TRUE.
	 */
	private Boolean mInitialized = null;

	private boolean mShowType = false;
	
	private MainActivity mPodcastActivity = null;
	private PodcastCategoryFragment mPodcastCategoryFragment = null;
	
	// Constructor
	public PodcastCategoryViewAdapter(MainActivity podcastActivity, PodcastCategoryFragment podcastFragment, int resource)
	{
		super(podcastActivity, resource);
		
		try { Log.v(); } catch (Exception exception) {}
		
		mPodcastActivity = podcastActivity;
		mPodcastCategoryFragment = podcastFragment;
	}

	// Podcast Show View
	private View getPodcastShowView(int position, View convertView)
	{
		try { Log.v(); } catch (Exception exception) {}

		BasicNameValuePair bnvp = super.getItem(position);
		
		if(convertView == null)
		{
			convertView = new PodcastShowCell(mPodcastActivity, false);
		} 

		PodcastShowCell showCell = (PodcastShowCell)convertView;

		// The tile JSON is rebuilt on every bind, so a recycled cell never keeps the previous
		// row's data; if a put throws, the keys added so far are kept and the cell is still laid
		// out.
		JSONObject tileJSON = new JSONObject();
		
		try
		{
			tileJSON.put("title", bnvp.getName());
			tileJSON.put("episodes_url", bnvp.getValue());
			JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
			tileJSON.put("image_url", General.getText(stationJSON, "tile_url"));
		}
		catch(Exception exception) {}
		
		// Cells take a one-based index, so position 0 is laid out as tile 1, and the impression
		// uses the same number.
		showCell.setLayout(position + 1, tileJSON);
		
		// Example: the first bind of row 0 sets false, so nothing is recorded on the first pass;
		// when row 0 is bound again with the fragment enabled, the value becomes true and rows
		// bound from then on record impressions.
		if(position == 0)
		{
			if(mInitialized == null)
				mInitialized = false;
			else
				mInitialized = mPodcastCategoryFragment.isEnabled();
		}
		
		if(Boolean.TRUE.equals(mInitialized))
			recordPodcastShowImpression(position + 1, tileJSON);		

		return convertView;
	}
	
	private void recordPodcastShowImpression(final int position, final JSONObject podcastShowJSON)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// The Handler uses the looper of the calling thread, so when getView runs on the UI thread
		// the impression work runs afterwards on that thread, after this bind returns.
		Handler showImpressionHandler = new Handler();

		showImpressionHandler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				String tabName = null;
				// The tab name gets a "feed_" prefix, so "music" becomes "feed_music"; an empty or
				// null tab name leaves tabName null.
				if(!TextUtils.isEmpty(mPodcastCategoryFragment.getTabName()))
					tabName = String.format("feed_%s", mPodcastCategoryFragment.getTabName());
				
				JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();

				String stationFeedCode = General.getText(stationJSON, "feed_code");
				String stationCallSign = General.getText(stationJSON, "call_sign");

				String podcastShowTitle = General.getText(podcastShowJSON, "title");
				String podcastShowURL = General.getText(podcastShowJSON, "episodes_url");
				
				// Subscription state comes from a cache keyed by the show's episodes URL and the
				// station call sign; no category is passed for this kind of tile.
				boolean showSubscribed = PodcastCategoryFragment.getCachedPodcastShowSubscribed(podcastShowURL, stationCallSign);
				PodcastCategoryFragment.recordPodcastShowImpression(position, tabName, null, stationFeedCode, podcastShowTitle, podcastShowURL, showSubscribed);
			}
		});
	}	

	// Podcast Category View
	private View getPodcastCategoryView(int position, View convertView)
	{
		try { Log.v(); } catch (Exception exception) {}

		BasicNameValuePair bnvp = super.getItem(position);
		// Even positions are alternate cells: positions 0 and 2 give true, and positions 1 and 3
		// give false.
		boolean alternateCell = ((position % 2) == 0);
	
		if(convertView == null)
		{
			convertView = new PodcastCategoryCell(mPodcastActivity);
		} 

		PodcastCategoryCell categoryCell = (PodcastCategoryCell)convertView;
		categoryCell.setLayout(bnvp.getName(), bnvp.getValue(), alternateCell, mBackgroundColor, mTextColor);

		return convertView;
	}
	
	// Getter methods
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		try { Log.v(); } catch (Exception exception) {}

		return ((mShowType) ? getPodcastShowView(position, convertView) : getPodcastCategoryView(position, convertView));
	}

	// Setter methods
	public void setBackgroundColor(String backgroundColor)
	{
		try { Log.v(); } catch (Exception exception) {}

		// Only stored: nothing is redrawn here, so the color applies to category rows bound after
		// this call.
		mBackgroundColor = backgroundColor;
	}
	
	public void setTextColor(String textColor)
	{
		try { Log.v(); } catch (Exception exception) {}

		mTextColor = textColor;
	}

	
	public void setType(boolean showType)
	{
		try { Log.v(); } catch (Exception exception) {}

		// Changes which cell kind getView builds on the next bind; no refresh is triggered here.
		mShowType = showType;
	}	
}
