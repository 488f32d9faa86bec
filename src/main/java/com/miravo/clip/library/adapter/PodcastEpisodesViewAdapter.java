/*
 * Binds episode JSON objects to PodcastEpisodeCell rows and remembers, by cell ID, which episodes
 * the user has expanded, so that their extras are toggled again whenever those rows are rebound.
 * Each bind may post a row impression, and opening an episode's extras posts an open impression.
 * Both work out the tab name and feed code from the kind of fragment that hosts the list and from
 * its prominent-content state. A receiver for the downloader's completion broadcast refreshes
 * every row; the caller pairs registerBroadcastRecievers with unregisterBroadcastRecievers against
 * the same activity.
 */
package com.miravo.clip.library.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.view.PodcastEpisodeCell;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;
import com.miravo.library.utility.PodcastDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastEpisodesViewAdapter extends ArrayAdapter<JSONObject>
{
	private String mBackgroundColor = null;
	private String mTextColor = null;
	private String mShowUrl = null;
	/**
	 * Null until row 0 is first bound; after that it is set again on each bind of row 0, and
	 * impressions are recorded only while it is TRUE.
	 */
	private Boolean mInitialized = null;

	private boolean mDownloadsView = false;
	
	/**
	 * IDs of cells whose extras are open; these are added and removed by
	 * toggleExtras(PodcastEpisodeCell) and emptied by collapseExtras.
	 */
	private List<String> mExpandedEposodes;
	private MainActivity mPodcastActivity = null;
	private BaseFragment mFragment;

	// Constructor
	public PodcastEpisodesViewAdapter(MainActivity podcastActivity, int resource, BaseFragment fragment)
	{
		super(podcastActivity, resource);
		
		try { Log.v(); } catch (Exception exception) {}
		
		mExpandedEposodes = new ArrayList<String>();
		
		mPodcastActivity = podcastActivity;
		mFragment  =fragment;
	}
	
	public void setEpisodes(JSONArray jArray)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// Notification is off for the clear, so the emptied list does not trigger a separate
		// refresh of its own; it is turned back on before the items are added.
		this.setNotifyOnChange(false);
		clear();
		this.setNotifyOnChange(true);
		
		// A null array or a non-object element throws inside this block, so the loop stops with
		// the items added so far and the explicit notify is skipped.
		try
		{
			for(int index = 0; index < jArray.length(); index++)
				add(jArray.getJSONObject(index));
			
			super.notifyDataSetChanged();
		}
		catch(Exception exception) {}
	}

	// Getter methods
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		try { Log.v(); } catch (Exception exception) {}

		boolean alternateCell = ((position % 2) == 0);
		
		PodcastEpisodeCell episodeCell = null;
		
		if(convertView == null)
			episodeCell = new PodcastEpisodeCell(mPodcastActivity, mFragment, mDownloadsView);
		else
			episodeCell = (PodcastEpisodeCell)convertView;

		// The item is the stored object itself, so writing show_url into it here also changes what
		// getAllItems returns later.
		JSONObject episodeObject = super.getItem(position);

		if(mShowUrl != null)
		{
			try
			{
				episodeObject.put("show_url", mShowUrl);
			}
			catch(Exception exception) {}
		}

		episodeCell.setLayout(episodeObject, position + 1, alternateCell, mBackgroundColor, mTextColor);
		
		// A cell whose ID was recorded as open is toggled once after layout, so the episode shows
		// its extras again when this row is rebound.
		if(mExpandedEposodes.contains(episodeCell.getID()))
			episodeCell.toggleExtras();
		
		// Only row 0 updates the gate. In a PodcastEpisodesFragment that shows prominent content,
		// the first bind sets false and later binds copy isEnabled(); in every other case the gate
		// opens at once.
		if(position == 0)
		{
			if(mFragment instanceof PodcastEpisodesFragment)
			{
				if(((PodcastEpisodesFragment)mFragment).isProminentContent())
				{
					if(mInitialized == null)
						mInitialized = false;
					else
						mInitialized = ((PodcastEpisodesFragment)mFragment).isEnabled();
				}
				else
				{
					mInitialized = true;
				}
			}
			else
			{
				mInitialized = true;
			}
		}
		
		// Still null when a later row is drawn before the first one: no impression yet.
		if(Boolean.TRUE.equals(mInitialized))
			recordPodcastEpisodeImpression(position + 1, episodeObject);		
		
		return episodeCell;
	}
	
	private void recordPodcastEpisodeImpression(final int position, final JSONObject episodeJSON)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		Handler showImpressionHandler = new Handler();

		showImpressionHandler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				String tabName = null;
				String feedCode = null;
				
				// The tab name depends on the host: the downloads list inside a PodcastFragment
				// uses the raw tab name, while prominent or empty-prominent episode lists use
				// "feed_" plus the tab name and also send the episode's feed code. Any other
				// episode list uses the raw tab name with no feed code.
				if((mDownloadsView == true) && (mFragment instanceof PodcastFragment))
				{
					tabName = ((PodcastFragment)mFragment).getTabName();
				}
				else if(mFragment instanceof PodcastEpisodesFragment)
				{
					if(((PodcastEpisodesFragment)mFragment).isProminentContent())
					{
						if(!TextUtils.isEmpty(((PodcastEpisodesFragment)mFragment).getTabName()))
							tabName = String.format("feed_%s", ((PodcastEpisodesFragment)mFragment).getTabName());
						
						feedCode = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE");
					}
					else if(((PodcastEpisodesFragment)mFragment).isEmptyProminentContent())
					{						
						feedCode = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE");
						
						if(!TextUtils.isEmpty(((PodcastEpisodesFragment)mFragment).getTabName()))
							tabName = String.format("feed_%s", ((PodcastEpisodesFragment)mFragment).getTabName());
					}
					else
					{
						tabName = ((PodcastEpisodesFragment)mFragment).getTabName();
					}
				}				
				
				// With no tab name the impression is dropped, for example for a prominent list
				// whose fragment reports an empty tab name.
				if(!TextUtils.isEmpty(tabName))
				{
					String podcastEpisodeTitle = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE");
					String podcastShowURL = General.getText(episodeJSON, "show_url");
					String entryURL = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
					
					// isDownloaded returns -1 when the episode is not stored locally; any other
					// value counts as downloaded.
					boolean downloaded = (PodcastDownloader.isDownloaded(entryURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") == -1) ? false : true;
				
					BaseFragment.recordPodcastEpisodeImpression(position, tabName, podcastEpisodeTitle, feedCode, podcastShowURL, entryURL, downloaded);
				}	
			}
		});
	}
	
	private void recordPodcastEpisodeOpenImpression(final PodcastEpisodeCell podcastEpisodeCell)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		Handler showImpressionHandler = new Handler();

		showImpressionHandler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				// Position and episode are read from the cell when the runnable runs, not when the
				// toggle happens, so they reflect whatever the cell holds at that moment.
				final int position = podcastEpisodeCell.getPosition();
				final JSONObject episodeJSON = podcastEpisodeCell.getEpisode();
				
				String tabName = null;
				String feedCode = null;
				
				if((mDownloadsView == true) && (mFragment instanceof PodcastFragment))
				{
					tabName = ((PodcastFragment)mFragment).getTabName();
				}
				else if(mFragment instanceof PodcastEpisodesFragment)
				{
					if(((PodcastEpisodesFragment)mFragment).isProminentContent())
					{
						if(!TextUtils.isEmpty(((PodcastEpisodesFragment)mFragment).getTabName()))
							tabName = String.format("feed_%s", ((PodcastEpisodesFragment)mFragment).getTabName());
						
						feedCode = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE");
					}
					else if(((PodcastEpisodesFragment)mFragment).isEmptyProminentContent())
					{						
						feedCode = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE");
						
						if(!TextUtils.isEmpty(((PodcastEpisodesFragment)mFragment).getTabName()))
							tabName = String.format("feed_%s", ((PodcastEpisodesFragment)mFragment).getTabName());
					}
					else
					{
						tabName = ((PodcastEpisodesFragment)mFragment).getTabName();
					}
				}				
				
				if(!TextUtils.isEmpty(tabName))
				{				
					String podcastEpisodeTitle = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE");
					String podcastShowURL = General.getText(episodeJSON, "show_url");
					String entryURL = General.getText(episodeJSON, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
					
					boolean downloaded = (PodcastDownloader.isDownloaded(entryURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") == -1) ? false : true;
					
					// Unlike the row impression, this goes through the flush call and needs the
					// fragment's resources.
					BaseFragment.flushPodcastEpisodeImpression(mFragment.getResources(), position, tabName, podcastEpisodeTitle, feedCode, podcastShowURL, entryURL, downloaded);
				}
			}
		});
	}	

	// Extra methods
	public JSONArray getAllItems()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// Builds a new array that holds the same JSONObject references in adapter order; an empty
		// adapter gives an empty array.
		JSONArray returnArray = new JSONArray();
		
		for(int index = 0; index < super.getCount(); index++)
			returnArray.put(super.getItem(index));
		
		return returnArray;
	}
	
	public void collapseExtras()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// Only forgets the open IDs: cells that are already on screen keep their current state
		// until they are toggled or rebound.
		mExpandedEposodes.clear();
	}
	
	public void toggleExtras(PodcastEpisodeCell podcastEpisodeCell)
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// toggleExtras() returning true means the extras are now open, so the ID is remembered and
		// an open impression is posted; a close only removes the ID.
		if(podcastEpisodeCell.toggleExtras())
		{
			mExpandedEposodes.add(podcastEpisodeCell.getID());
			recordPodcastEpisodeOpenImpression(podcastEpisodeCell);
		}
		else
		{
			mExpandedEposodes.remove(podcastEpisodeCell.getID());			
		}
	}

	// Setter methods
	public void setDownloadsView(boolean downloadsView)
	{		
		try { Log.v(); } catch (Exception exception) {}
		
		// Read when a cell is created and when impressions resolve their tab name, so it is set
		// before rows are bound.
		mDownloadsView = downloadsView;
	}
	
	public void setBackgroundColor(String backgroundColor)
	{
		try { Log.v(); } catch (Exception exception) {}

		mBackgroundColor = backgroundColor;
	}
	
	public void setTextColor(String textColor)
	{
		try { Log.v(); } catch (Exception exception) {}

		mTextColor = textColor;
	}
	
	public void setShowUrl(String showUrl)
	{
		try { Log.v(); } catch (Exception exception) {}

		mShowUrl = showUrl;
	}
	
	// Broadcast Reciever methods
	public void registerBroadcastRecievers()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PodcastDownloader.ACTION_DOWNLOAD_COMPLETE);
		
		mPodcastActivity.registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	public void unregisterBroadcastRecievers()
	{
		try { Log.v(); } catch (Exception exception) {}
		
		// Unregistering a receiver that is not registered throws on Android; the exception is
		// swallowed, so an extra call has no effect.
		try
		{
			mPodcastActivity.unregisterReceiver(mBroadcastReceiver);
		}
		catch(Exception exception){}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            try { Log.v(action); } catch (Exception exception) {}
            
            // A finished download changes a row's downloaded state, so every visible row is
            // rebound.
            if(action.equals(PodcastDownloader.ACTION_DOWNLOAD_COMPLETE))
            	notifyDataSetChanged();
        }
    };
}
