/*
 * Lays feed items out as list rows, each either one full-width view or a pair of half-width grid
 * cells. notifyDataSetChanged rebuilds mViewList, which maps each row to the index of its first
 * item, and writes group and row keys into the items. getCount reports rows, while getCount(true)
 * reports raw items. getView turns a row into a featured pager, an ad, an embedded RSS view, a
 * categorized view or a two-cell grid row; cell setup and impressions are posted through a
 * Handler. Until notifyDataSetChanged has run, mViewList is null and getCount reports zero rows.
 */
package com.miravo.clip.library.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedFeaturedPagingView;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.clip.library.view.FeedStreamListGridViewCell;
import com.miravo.library.utility.General;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedListGridViewAdapter extends ArrayAdapter<JSONObject> {
	private FeedFragment mFragment = null;
	private FragmentActivity mActivity = null;
	private String mThemeBGColor = null;
	/**
	 * Holds one entry per displayed row: the index in the underlying array of the item that starts
	 * the row. It is replaced on each indexing pass.
	 */
	private ArrayList<Integer> mViewList = null;
	
	public FeedListGridViewAdapter(FragmentActivity context, int textViewResourceId, FeedFragment fragment, String theme) {
		super(context, textViewResourceId);
		try {
			General.Log.v();
		} catch (Exception e) {}
		mActivity = context;
		mFragment = fragment;
		mThemeBGColor = theme; 
    }

	@Override
	public void add(JSONObject item) {
		 if (mFragment.onDisplayExternalBehavior(item)) {
			 String externalClipProviderAdUnitID = mFragment.getExternalClipProviderAdUnitID(item);

			 if (TextUtils.isEmpty(externalClipProviderAdUnitID)) {
				 return;
			 }
		 }
		 
		super.add(item);
	}
	
	@Override
	public int getCount() {
		// Returns the number of rows, not items, so a list view asks for one view per row.
		return (mViewList == null ? 0 : mViewList.size());
	}
	
	/**
	 * Passing true gives the raw item count held by ArrayAdapter.
	 */
	public int getCount(boolean page) {
		return (page ? super.getCount() : getCount());
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The row index must be rebuilt before observers are notified, so the list's next getCount
		// and getView calls see the new rows.
		indexViewList();
		super.notifyDataSetChanged();
	}
	
	private void indexViewList() {
		mViewList = new ArrayList<Integer>();
		
		// When the featured pager has pages and the first item is still a feed item, an empty
		// plain JSONObject is inserted at index 0 to give the pager a row. Later passes see that
		// placeholder, which is not a FeedStreamJSONObject, so they do not insert it again.
		// Notification is switched off around insert because ArrayAdapter.insert would otherwise
		// call notifyDataSetChanged and re-enter this method.
		if (super.getCount() > 0) {
			final FeedFeaturedPagingView featuredPagingView = (FeedFeaturedPagingView) mFragment.getFeedFeaturedPagingView();
			
			if (featuredPagingView != null && featuredPagingView.size() > 0) {
				JSONObject item = super.getItem(0);
	  			
				if (item instanceof FeedStreamJSONObject) {
					setNotifyOnChange(false);
					insert(new JSONObject(), 0);
					setNotifyOnChange(true);
				}	
			}
		}
		
		// groupNumber is raised before its first use, so the first group gets 2. Trace for three
		// plain items A, B, C: A starts row 1 of group 2 as column 1; B fills column 2, and A's
		// total is raised to 2; C starts row 2. The result is mViewList [0, 2].
		int i = 0, groupNumber = 1, groupRow = 0;
		boolean mustStartNewGroup = true, isSecondGroupRow = false;
		
		// A failure, such as a JSONException from put, ends the pass silently and keeps only the
		// rows indexed so far.
		try {
			while (i < super.getCount()) {
				JSONObject item = super.getItem(i);
	  			
				if(item instanceof FeedStreamJSONObject) {
					// An embedded RSS item takes a full row and closes its group. The next grid or
					// ad item therefore raises groupNumber again and restarts groupRow from 0.
					if (!TextUtils.isEmpty(General.getText(item, "embedded_rss"))) {
						// View will consume entire row
						mViewList.add(Integer.valueOf(i));
						groupNumber++;
						item.put("group_number", groupNumber);
						mustStartNewGroup = true;
						groupRow = 0;
						isSecondGroupRow = false;	
					} else if (!TextUtils.isEmpty(General.getText(item, "category"))) {
						// View will consume entire row
						mViewList.add(Integer.valueOf(i));
						groupNumber++;
						item.put("group_number", groupNumber);
						mustStartNewGroup = true;
						groupRow = 0;
						isSecondGroupRow = false;	
					} else if (mFragment.onDisplayExternalBehavior(item)) {
						// View will consume entire row
						mViewList.add(Integer.valueOf(i));
						
						// An ad item joins the current group as a one-column row. It starts a new
						// group only after a full-width row.
						if (mustStartNewGroup) {
							groupNumber++;
						}
						
						item.put("group_number", groupNumber);
						mustStartNewGroup = false;
						groupRow++;
						item.put("group_row", groupRow);
						item.put("group_row_column", 1);
						item.put("group_row_column_total", 1);
						isSecondGroupRow = false;	
					} else if (isSecondGroupRow) {
						item.put("group_number", groupNumber);
						item.put("group_row", groupRow);
						item.put("group_row_column", 2);
						item.put("group_row_column_total", 2);
						isSecondGroupRow = false;
						
						if (i > 0) {
			  				JSONObject previousItem = super.getItem(i - 1);
			  				
			  				if (!TextUtils.isEmpty(General.getText(previousItem, "embedded_rss")) || !TextUtils.isEmpty(General.getText(previousItem, "category")) || mFragment.onDisplayExternalBehavior(previousItem)) {
			  					// Do nothing
			  				} else {
			  					previousItem.put("group_row_column_total", 2);
			  				}
						}
	  				} else {
	  					// A plain item that opens a row: column 1 with a provisional total of 1,
	  					// which its partner raises to 2 if one follows.
	  					mViewList.add(Integer.valueOf(i));		  				
	  					
	  					if (mustStartNewGroup) {
							groupNumber++;
						}
	  					
						item.put("group_number", groupNumber);
						mustStartNewGroup = false;
						groupRow++;
						item.put("group_row", groupRow);
						item.put("group_row_column", 1);
						item.put("group_row_column_total", 1);
						isSecondGroupRow = true;	
	  				}
				} else if (item instanceof JSONObject) {
					// View will consume entire row
					mViewList.add(Integer.valueOf(i));
					// A plain JSONObject, such as the pager placeholder, takes a full row and gets
					// no keys written.
					groupNumber++;
					mustStartNewGroup = true;
					groupRow = 0;
					isSecondGroupRow = false;	
				}
				
				i++;
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * This is true when the pager has pages, meaning index 0 holds the placeholder. It is used to
	 * correct impression positions.
	 */
	private boolean featuredPagingView() {
		FeedFeaturedPagingView featuredPagingView = (FeedFeaturedPagingView) mFragment.getFeedFeaturedPagingView();
		return (featuredPagingView != null && featuredPagingView.size() > 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position counts rows; nextPosition is the item index that starts that row.
		final int nextPosition = mViewList.get(position).intValue();
		
		// The row at item 0 becomes the pager row when the pager has pages. The pager is moved out
		// of any old parent into a new cell, and onEnable runs later on the handler.
		if (nextPosition == 0) {
  			final FeedFeaturedPagingView featuredPagingView = (FeedFeaturedPagingView) mFragment.getFeedFeaturedPagingView();
  			
  			if (featuredPagingView != null && featuredPagingView.size() > 0) {
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						featuredPagingView.onEnable();
					}
				});	
				
				convertView = new FeedStreamListGridViewCell(mActivity ,this, mFragment, mThemeBGColor);
	
				if (featuredPagingView.getParent() != null) {
					((ViewGroup) featuredPagingView.getParent()).removeView(featuredPagingView);
				}
	
				((FeedStreamListGridViewCell) convertView).addView(featuredPagingView);
				return convertView;
  			}
  		}
		
		JSONObject item = super.getItem(nextPosition);
		
		if(item instanceof FeedStreamJSONObject) {
  			final JSONObject object = item;
  			
  			if (mFragment.onDisplayExternalBehavior(item)) {
  				final String clipID = General.getText(item, "clip-id");
  				View view = getAdView(clipID);
  				
  				if (view == null) {
  					convertView = new FeedStreamListGridViewCell(mActivity ,this, mFragment, mThemeBGColor);
  				} else {
  					convertView = view;
  				}
  				
				Handler handler = new Handler();
		 		handler.post(new Runnable() {
		 			@Override
		 			public void run() {
		 				// With the pager present, the placeholder already shifts indices by one,
		 				// so nextPosition is reported as is. Without it, 1 is added to make the
		 				// position 1-based. For example, an ad at index 3 reports 3 with the pager
		 				// and 4 without.
		 				mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) object, nextPosition + (featuredPagingView() ? 0 : 1));
		 			}
		 		});	
		  	} else if (!TextUtils.isEmpty(General.getText(item, "embedded_rss"))) {
		  		// The fragment's view is detached from any earlier parent, then wrapped in a fresh
		  		// RelativeLayout.
		  		FeedStreamListEmbeddedRSSView view = mFragment.getEmbeddedRSSView(this, (FeedStreamJSONObject) item, nextPosition + 1);
		  		
	  			if (view.getParent() != null) {
	  				((ViewGroup) view.getParent()).removeView(view);
	  			}

	  			convertView = new RelativeLayout(mActivity);
				((RelativeLayout) convertView).addView(view);
				
		  	} else if (!TextUtils.isEmpty(General.getText(item, "category"))) {
  				FeedStreamListCategorizedViewCell view = mFragment.getCategorizedView(this, (FeedStreamJSONObject) item, nextPosition + 1);
		  		
	  			if (view.getParent() != null) {
	  				((ViewGroup) view.getParent()).removeView(view);
	  			}

	  			convertView = new RelativeLayout(mActivity);
				((RelativeLayout) convertView).addView(view);
				
		  	} else {
		  		convertView = new FeedStreamListGridViewCell(mActivity ,this, mFragment, mThemeBGColor);
	  			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	  			// Both children share this one LayoutParams instance, each taking half the row's
	  			// width.
	  			param.weight = .5f;
	  			// A grid row holds the item at nextPosition and, if it is a plain cell, the next
	  			// item. When there is no partner, an empty view is added as an invisible
	  			// placeholder, so both halves keep weight 0.5.
	  			View view = getView(nextPosition);
	  			
	  			if (view != null) {
	  				view.setLayoutParams(param);
	  				view.setPadding(10, 0, 10, 20);
	  				((FeedStreamListGridViewCell) convertView).addView(view);
	  				view = getView(nextPosition + 1);
	  				
	  				if (view == null) {
	  					view = new View(mActivity);
		  	  			view.setVisibility(View.INVISIBLE);
	  	  			}
	  				
	  				view.setLayoutParams(param);
	  				view.setPadding(10, 0, 10, 20);
	  				((FeedStreamListGridViewCell) convertView).addView(view);	
	  			}
		  	}
		}
		
    	return convertView;
	}	
	
	/**
	 * Returns a new FeedStreamGridViewCell only for an in-range feed item that is not an ad,
	 * embedded RSS or category item. Every other case returns null, and the caller pads the row.
	 */
	private View getView(int position) {
		View view = null;
		
		// Bounds check: a position equal to the item count gives null, so the last item of an odd
		// run has no partner.
		if (super.getCount() >= (position + 1)) {
			JSONObject item = super.getItem(position);
			
			if(item instanceof FeedStreamJSONObject) {
				if (!mFragment.onDisplayExternalBehavior(item) && TextUtils.isEmpty(General.getText(item, "embedded_rss")) && TextUtils.isEmpty(General.getText(item, "category"))) {
		  			final int feedPosition = position;
		  			final JSONObject object = item;
		  			final String clipID = General.getText(item, "clip-id");
		  
		  			view = new FeedStreamGridViewCell(mActivity ,this, mFragment);	  
		  			final View feedStreamGridViewCell = view;
		  			
		  			Handler handler = new Handler();
			 		handler.post(new Runnable() {
			 			@Override
			 			public void run() {  		  			
			 				String clipTypeText = General.getText((FeedStreamJSONObject) object, "clip-type-text", null);
			 				String uniqueID = ((MainActivity) mActivity).getPINUniqueID();
			 				String clipURL = General.getText((FeedStreamJSONObject) object, "inline-play-url");
			 						
			 				if (TextUtils.isEmpty(clipURL)) {
			 					clipURL = clipID;
			 				}
	
			 				boolean inPINMode = (clipURL != null && uniqueID != null && clipURL.equals(uniqueID));
			 				((FeedStreamGridViewCell) feedStreamGridViewCell).setLayout((FeedStreamJSONObject) object, feedPosition + 1, inPINMode);
							
							if (inPINMode) {
							   ((MainActivity) mActivity).registerPINCell(mFragment, ((FeedStreamGridViewCell) feedStreamGridViewCell), 
									   ((FeedStreamGridViewCell) feedStreamGridViewCell).getUniqueID(), 
									   ((FeedStreamGridViewCell) feedStreamGridViewCell).getClipID(), 
									   ((FeedStreamGridViewCell) feedStreamGridViewCell).getPlaylistID(), clipTypeText);
							}
							
					  		// The click listener is set inside the posted Runnable, so the cell
					  		// does not respond to taps until it runs. A tap shows progress and
					  		// passes the 1-based position to the fragment.
					  		feedStreamGridViewCell.setOnClickListener(new View.OnClickListener() {
				 				@Override
				 				public void onClick(View v) {
				 					((FeedStreamGridViewCell) v).showProgress(true);
							   		mFragment.feedOnItemClick((FeedStreamJSONObject) object, v, feedPosition + 1);
				  				}
				  			});
						   	
					 		mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) object, feedPosition + 1);
			 			}
			 		});
		  		}
			}
		}
		
		return view;
	}
	
	/**
	 * Wraps the fragment's ad view according to its type and returns null when the fragment has
	 * none. A PublisherAdView goes into a vertical LinearLayout with manual impressions off, and a
	 * MoPubView into one with auto-refresh on. Any other view has its title and sub_title selected
	 * and goes into a FeedStreamListGridViewCell.
	 */
	private View getAdView(String clipID) {
		View convertView = null;
		View view = mFragment.getAdView(clipID);
		
		if (view != null) {
			if (view instanceof PublisherAdView) {
				convertView = new LinearLayout(mActivity);
	  			convertView.setPadding(0, 20, 0, 20);
	  			((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
 				
	  			if (view.getParent() != null) {
	  				((ViewGroup) view.getParent()).removeView(view);
	  			}
	  			
	  			((PublisherAdView) view).setManualImpressionsEnabled(false);	  			
	  			((LinearLayout) convertView).addView(view);
			} else if (view instanceof MoPubView) {
				convertView = new LinearLayout(mActivity);
	  			convertView.setPadding(0, 0, 0, 20);
	  			((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
 				
	  			if (view.getParent() != null) {
	  				((ViewGroup) view.getParent()).removeView(view);
	  			}
	  			
	  			((MoPubView) view).setAutorefreshEnabled(true);
	  			((LinearLayout) convertView).addView(view);
			} else {
				TextView titleTextView = (TextView) view.findViewById(R.id.title);
				TextView subTitleTextView = (TextView) view.findViewById(R.id.sub_title);
				titleTextView.setSelected(true);
				subTitleTextView.setSelected(true);

				convertView = new FeedStreamListGridViewCell(mActivity ,this, mFragment, mThemeBGColor);
				convertView.setPadding(0, 0, 0, 20);
				
	  			if (view.getParent() != null) {
	  				((ViewGroup) view.getParent()).removeView(view);
	  			}
	  			
	  			((FeedStreamListGridViewCell) convertView).addView(view);
			}
		}
			
		return convertView;
	}
}
