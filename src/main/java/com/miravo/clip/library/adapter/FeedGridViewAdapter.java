/*
 * Renders feed JSON items in a grid, one view per item: each FeedStreamJSONObject becomes either
 * an ad view supplied by the fragment or a FeedStreamGridViewCell. add drops items that the
 * fragment marks for external display but that have no ad unit ID. getView picks the view at once,
 * then posts a Runnable through a Handler on the calling thread's looper. That Runnable fills in
 * the cell, registers PIN mode with the MainActivity and reports a 1-based impression to the
 * fragment. The context must be a MainActivity, since the cell path casts it.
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
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.library.utility.General;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

public class FeedGridViewAdapter extends ArrayAdapter<JSONObject> {
	private FeedFragment mFragment = null;
	private FragmentActivity mActivity = null;
	
	public FeedGridViewAdapter(FragmentActivity context, int textViewResourceId, FeedFragment fragment) {
		super(context, textViewResourceId);
		try {
			General.Log.v();
		} catch (Exception e) {}
		mActivity = context;
		mFragment = fragment;
    }

	@Override
	public void add(JSONObject item) {
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		 // Items the fragment flags for external display are kept only when an ad unit ID exists.
		 // A null or empty ID returns without adding, so the item never reaches the adapter.
		 if (mFragment.onDisplayExternalBehavior(item)) {
			 String externalClipProviderAdUnitID = mFragment.getExternalClipProviderAdUnitID(item);
			 
			 if (TextUtils.isEmpty(externalClipProviderAdUnitID)) {
				 return;
			 }
		 }
		 
		super.add(item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			General.Log.v(String.format("Position: %d", Integer.valueOf(position)));
		} catch (Exception e) {}
		
		JSONObject item = super.getItem(position);
		
		// Items that are not a FeedStreamJSONObject fall through, and the incoming convertView is
		// returned unchanged, even if it is null.
		if(item instanceof FeedStreamJSONObject) {
			final int feedPosition = position;
			final JSONObject object = item;
			final String clipID = General.getText((FeedStreamJSONObject) item, "clip-id");
			
			if (mFragment.onDisplayExternalBehavior(item)) {
				View view = mFragment.getAdView(clipID);
				
				// If the fragment has no ad view for this clip, an empty RelativeLayout holds the
				// slot.
				if (view == null) {
					convertView = new RelativeLayout(mActivity);
				} else if (view instanceof PublisherAdView) {
					convertView = view;
				} else if (view instanceof MoPubView) {
					convertView = new LinearLayout(mActivity);
					((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
			
					// A view can have only one parent, so the MoPubView is detached from any
					// earlier container before it is added; addView would throw otherwise.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
				
					((LinearLayout) convertView).addView(view);
				} else {
					// Selecting the title and sub_title TextViews lets marquee scrolling run. Both
					// ids must exist in the ad view, or the setSelected calls throw a
					// NullPointerException.
					TextView titleTextView = (TextView) view.findViewById(R.id.title);
					TextView subTitleTextView = (TextView) view.findViewById(R.id.sub_title);
					titleTextView.setSelected(true);
					subTitleTextView.setSelected(true);
					convertView = view;
				}
				
				// The impression is posted, so it runs after getView returns. The position is
				// 1-based: position 0 is reported as 1.
				Handler handler = new Handler();
		 		handler.post(new Runnable() {
		 			@Override
		 			public void run() {
				 		mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) object, feedPosition + 1);
		 			}
		 		});	
			} else {
				// A recycled view is reused only if it is already a FeedStreamGridViewCell and the
				// activity has not started PIN. Otherwise a new cell is built.
				if (convertView == null || !(convertView instanceof FeedStreamGridViewCell) || ((MainActivity) mActivity).isPINStarted()) {
					convertView = new FeedStreamGridViewCell(mActivity ,this, mFragment);
				}
				
				final View view = convertView;
				
				Handler handler = new Handler();
		 		handler.post(new Runnable() {
		 			@Override
		 			public void run() {
		 				String clipTypeText = General.getText((FeedStreamJSONObject) object, "clip-type-text", null);
		 				String uniqueID = ((MainActivity) mActivity).getPINUniqueID();
		 				String clipURL = General.getText((FeedStreamJSONObject) object, "inline-play-url");
		 						
		 				// clipURL falls back to clip-id when inline-play-url is empty. inPINMode
		 				// is true only when that value equals the activity's PIN unique ID; for
		 				// example, "abc" against "abc" gives true, and a null ID gives false.
		 				if (TextUtils.isEmpty(clipURL)) {
		 					clipURL = clipID;
		 				}
	
		 				boolean inPINMode = (clipURL != null && uniqueID != null && clipURL.equals(uniqueID));
						((FeedStreamGridViewCell) view).setLayout((FeedStreamJSONObject) object, feedPosition + 1, inPINMode);	 
						
						if (inPINMode) {
						   ((MainActivity) mActivity).registerPINCell(mFragment, ((FeedStreamGridViewCell) view), 
								   ((FeedStreamGridViewCell) view).getUniqueID(), 
								   ((FeedStreamGridViewCell) view).getClipID(), 
								   ((FeedStreamGridViewCell) view).getPlaylistID(), clipTypeText);
						}
						

				 		mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) object, feedPosition + 1);
		 			}
		 		});
			}
		}
		
    	return convertView;
	}
}
