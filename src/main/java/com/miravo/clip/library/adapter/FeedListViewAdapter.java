/*
 * Backs the feed list with JSON clip objects and turns each one into a row view. Every insertion
 * passes through add, which drops external clips that have no ad unit ID. Each data-set change
 * then reindexes the whole list and writes group keys into every FeedStreamJSONObject. getView
 * builds one of several row kinds from the same object: an external ad view, a wrapped embedded
 * RSS or category view, or an audio or standard clip cell. It then defers an impression report to
 * the fragment. The fragment decides which clips are external and supplies the ad, RSS and
 * category views, while the activity holds the playing-clip state.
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
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.utility.General;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

public class FeedListViewAdapter extends ArrayAdapter<JSONObject> {
	
	/**
	 * Context for the wrapper layouts and cells built in getView. For plain clips it is also cast
	 * to MainActivity to read and register the playing clip, so it must be a MainActivity there.
	 */
	private FragmentActivity	mActivity = null;
	/**
	 * Supplies the per-clip decisions and views. add, indexViewList and getView all dereference
	 * it, so it must not be null.
	 */
	private FeedFragment		mFragment = null;

	public FeedListViewAdapter(FragmentActivity activity, int textViewResourceId, FeedFragment pFragment) {
		super(activity, textViewResourceId);
		
		// The logging call is wrapped so that any exception it throws is swallowed and cannot
		// abort construction; the same pattern recurs throughout these adapters.
		try { General.Log.v(); } catch (Exception exception) { }

		mActivity = activity;
		mFragment = pFragment;
	}
	
	/**
	 * A clip the fragment treats as external is kept only if it has a non-empty ad unit ID;
	 * otherwise it is silently dropped. Non-external clips are always appended. With
	 * ArrayAdapter's default notify-on-change, super.add triggers notifyDataSetChanged, so each
	 * added clip causes a full reindex.
	 */
	@Override
	public void add(JSONObject clip) {
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// CHECK EXTERNAL CLIPS
		//////////////////////////////////////////////////////////////////////////////////////////////
		if (mFragment.onDisplayExternalBehavior(clip)) {
			String externalCode = mFragment.getExternalClipProviderAdUnitID(clip);
			if (TextUtils.isEmpty(externalCode)) {
				return;
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// ADD CLIP TO LIST
		//////////////////////////////////////////////////////////////////////////////////////////////
		super.add(clip);
	}

	/**
	 * Reindexing after the super call keeps the group keys in step with the list after every
	 * change, including each add.
	 */
	@Override
	public void notifyDataSetChanged() {
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// SUPER BEHAVIOR
		//////////////////////////////////////////////////////////////////////////////////////////////
		super.notifyDataSetChanged();
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// INDEX ARRAY LIST
		//////////////////////////////////////////////////////////////////////////////////////////////
		indexViewList();
	}
	
	/**
	 * Numbering starts at 1 and skips one extra number when featured clips exist. An embedded RSS
	 * or category item takes a new number by itself and closes the current group, so the next clip
	 * opens another one. Ordinary and external clips also get group_row and a column of 1 out of
	 * 1. Example with no featured clips and the items plain, plain, category, plain: the two plain
	 * clips get group 2 with rows 1 and 2, the category gets group 3, and the last clip gets group
	 * 4 with row 1.
	 */
	private void indexViewList() {
		try {
			Integer groupRow = 0;
			Integer groupNumber = 1;
			// True when the next clip must start a new group. It is set again after every RSS or
			// category item and cleared once a clip joins the group.
			boolean initGroup = true;

			//////////////////////////////////////////////////////////////////////////////////////////
			// APPEND GROUP FOR QUICK SWIPE VIEW
			//////////////////////////////////////////////////////////////////////////////////////////
			if (mFragment.getFeedFeaturedCount() > 0) {
				groupNumber++;
			}
			
			//////////////////////////////////////////////////////////////////////////////////////////
			// ITERATE THROUGH ARRAY LIST
			//////////////////////////////////////////////////////////////////////////////////////////
			for (int i=0; i<super.getCount(); i++) {
				JSONObject jsonObject = super.getItem(i);
				// Only FeedStreamJSONObject items receive group keys; other JSONObjects are left
				// untouched.
				if (jsonObject instanceof FeedStreamJSONObject) {
					
					//////////////////////////////////////////////////////////////////////////////////
					// EMBEDDED RSS STREAM
					//////////////////////////////////////////////////////////////////////////////////
					String embeddedRSS = General.getText(jsonObject, "embedded_rss");
					if (!TextUtils.isEmpty(embeddedRSS)) {
						groupNumber++;
						try { jsonObject.put("group_number", groupNumber); } catch (Exception exception) { }
						initGroup = true; groupRow = 0;
						continue;
					}
					
					//////////////////////////////////////////////////////////////////////////////////
					// CATEGORIZED STREAM
					//////////////////////////////////////////////////////////////////////////////////
					String category = General.getText(jsonObject, "category");
					if (!TextUtils.isEmpty(category)) {
						groupNumber++;
						try { jsonObject.put("group_number", groupNumber); } catch (Exception exception) { }
						initGroup = true; groupRow = 0;
						continue;
					}

					//////////////////////////////////////////////////////////////////////////////////
					// EXTERNAL PUB/SUB BEHAVIOR
					//////////////////////////////////////////////////////////////////////////////////
					if (!mFragment.onDisplayExternalBehavior(jsonObject)) {
						if (initGroup) {
							groupNumber++;
						}
						try {
							jsonObject.put("group_number", groupNumber);
							// groupRow counts from 1 within a group. Each RSS or category item
							// resets it to 0, so the first clip after one gets row 1.
							initGroup = false; groupRow++;
							jsonObject.put("group_row", groupRow);
							jsonObject.put("group_row_column", 1);
							jsonObject.put("group_row_column_total", 1);
						} catch (Exception exception) { }
					}
					else {
						//////////////////////////////////////////////////////////////////////////////
						// EXTERNAL CLIP
						//////////////////////////////////////////////////////////////////////////////
						if (initGroup) {
							groupNumber++;
						}
						try {
							jsonObject.put("group_number", groupNumber);
							initGroup = false; groupRow++;
							jsonObject.put("group_row", groupRow);
							jsonObject.put("group_row_column", 1);
							jsonObject.put("group_row_column_total", 1);
						} catch (Exception exception) { }
					}
				}
			}
		}
		catch (Exception exception) { }
	}
	
	/**
	 * External clips always get a new or fragment-owned view and ignore convertView. RSS and
	 * category items are wrapped in a new RelativeLayout. Only standard and audio cells can reuse
	 * convertView. Items that are not FeedStreamJSONObject return convertView exactly as it was
	 * passed in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		JSONObject feedStreamJSONObject = super.getItem(position);
		if (feedStreamJSONObject instanceof FeedStreamJSONObject) {
			String clipID = General.getText((FeedStreamJSONObject)feedStreamJSONObject, "clip-id");

			//////////////////////////////////////////////////////////////////////////////////////////
			// EXTERNAL ADVERTISEMENT
			//////////////////////////////////////////////////////////////////////////////////////////
			if (mFragment.onDisplayExternalBehavior(feedStreamJSONObject)) {
				// The ad view is looked up by clip ID; a null result yields an empty
				// RelativeLayout so the row still has a view.
				View externalAd = mFragment.getAdView(clipID);
				if (externalAd == null) {
					//////////////////////////////////////////////////////////////////////////////////
					// NULL PUBLISHER
					//////////////////////////////////////////////////////////////////////////////////
					convertView = new RelativeLayout(mActivity);
				}
				else if (externalAd instanceof PublisherAdView) {
					//////////////////////////////////////////////////////////////////////////////////
					// ADD PUBLISHER ADVERTISING
					//////////////////////////////////////////////////////////////////////////////////
					externalAd.setPadding(0, 20, 0, 20);
					((PublisherAdView)externalAd).setManualImpressionsEnabled(false);
					convertView = externalAd;
				}
				else if (externalAd instanceof MoPubView) {
					//////////////////////////////////////////////////////////////////////////////////
					// ADD PUBLISHER ADVERTISING
					//////////////////////////////////////////////////////////////////////////////////
					convertView = new LinearLayout(mActivity);
					((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
					
					// A view can have only one parent, and addView throws if it already has one,
					// so the ad view is first detached from any earlier wrapper.
					if (externalAd.getParent() != null) {
						((ViewGroup)externalAd.getParent()).removeView(externalAd);
					}

					((MoPubView)externalAd).setAutorefreshEnabled(true);
					((LinearLayout)convertView).addView(externalAd);
				}
				else {
					//////////////////////////////////////////////////////////////////////////////////
					// ANDROID AD LIBRARY
					//////////////////////////////////////////////////////////////////////////////////
					TextView textView = (TextView)externalAd.findViewById(R.id.title);
					// Any other ad view is expected to contain TextViews with the ids title and
					// sub_title; both are marked selected before the view becomes the row.
					textView.setSelected(true);
					textView = (TextView)externalAd.findViewById(R.id.sub_title);
					textView.setSelected(true);
					
					//////////////////////////////////////////////////////////////////////////////////
					// ADD ANDROID AD LIBRARY
					//////////////////////////////////////////////////////////////////////////////////
					convertView = externalAd;
				}
				
				//////////////////////////////////////////////////////////////////////////////////////
				// HANDLE VIEW EVENT
				//////////////////////////////////////////////////////////////////////////////////////
				Handler mainHandler = new Handler();
				// The Handler binds to the calling thread's looper, and posting defers the
				// impression report until after getView returns. The position is passed 1-based,
				// so row 0 reports as 1.
				final int index = position;
				final FeedStreamJSONObject clip = (FeedStreamJSONObject)feedStreamJSONObject;
				final String externalAdID = clipID;
				final FeedFragment fragment = mFragment;
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						fragment.collectFeedImpression(externalAdID, clip, index+1);
					}
				};

				mainHandler.post(myRunnable);
			}
			else {
				//////////////////////////////////////////////////////////////////////////////////////
				// EMBEDDED RSS STREAM
				//////////////////////////////////////////////////////////////////////////////////////
				String embeddedRSS = General.getText(feedStreamJSONObject, "embedded_rss");
				if (!TextUtils.isEmpty(embeddedRSS)) {
					FeedStreamListEmbeddedRSSView embeddedRSSView = mFragment.getEmbeddedRSSView(this, (FeedStreamJSONObject)feedStreamJSONObject, position+1);
					// The fragment may return a view that is still attached to a wrapper from an
					// earlier call, so it is detached before being added to a new RelativeLayout.
					if (embeddedRSSView.getParent() != null) {
						((ViewGroup)embeddedRSSView.getParent()).removeView(embeddedRSSView);
					}
					
					convertView = new RelativeLayout(mActivity);
					((RelativeLayout)convertView).addView(embeddedRSSView);
				}
				else {
					//////////////////////////////////////////////////////////////////////////////////
					// CATEGORIZED STREAM
					//////////////////////////////////////////////////////////////////////////////////
					String category = General.getText(feedStreamJSONObject, "category");
					if (!TextUtils.isEmpty(category)) {
						FeedStreamListCategorizedViewCell embeddedCategoryView = mFragment.getCategorizedView(this, (FeedStreamJSONObject)feedStreamJSONObject, position+1);
						// Same detach-then-wrap step as for the RSS view, under the same
						// single-parent rule.
						if (embeddedCategoryView.getParent() != null) {
							((ViewGroup)embeddedCategoryView.getParent()).removeView(embeddedCategoryView);
						}

						convertView = new RelativeLayout(mActivity);
						((RelativeLayout)convertView).addView(embeddedCategoryView);
					}
					else {
						//////////////////////////////////////////////////////////////////////////////
						// CHECK CLIP TYPE
						//////////////////////////////////////////////////////////////////////////////
						String uniqueAudioID = null;
						String pinAudioID = null;
						String type = General.getText((FeedStreamJSONObject)feedStreamJSONObject, "clip-type-text", null);
						// Only the types audio_segment and podcast use the audio cell; a missing
						// type gets a standard cell.
						boolean isAudioClip = (type != null && (type.equals("audio_segment") || type.equals("podcast"))) ? true : false;
						pinAudioID = ((MainActivity)mActivity).getPINUniqueID();
						// The clip is identified by its inline play URL, falling back to clip-id
						// when that is empty. It counts as playing only when this ID equals the
						// activity's PIN unique ID and neither is null.
						uniqueAudioID = General.getText((FeedStreamJSONObject)feedStreamJSONObject, "inline-play-url");
						if (TextUtils.isEmpty(uniqueAudioID)) {
							uniqueAudioID = clipID;
						}

						boolean isPlaying = false;
						if ((uniqueAudioID != null && pinAudioID != null && uniqueAudioID.equals(pinAudioID))){
							isPlaying = true;
						}
						
						//////////////////////////////////////////////////////////////////////////////
						// CHECK VIEW
						//////////////////////////////////////////////////////////////////////////////
						if (convertView == null || (isAudioClip && !(convertView instanceof FeedStreamAudioListViewCell)) || (!isAudioClip && !(convertView instanceof FeedStreamListViewCell)) || (((MainActivity)mActivity).isPINStarted())) {
							//////////////////////////////////////////////////////////////////////////////
							// INSTANTIATE VIEW
							//////////////////////////////////////////////////////////////////////////////
							if(isAudioClip) {
								// A new cell is built when there is no recycled view, when the
								// recycled view is the other cell class, or whenever the activity
								// reports that PIN has started. Otherwise the recycled cell is
								// reused and only laid out again below.
								convertView = new FeedStreamAudioListViewCell(mActivity, this, mFragment);
							}						
							else {
								convertView = new FeedStreamListViewCell(mActivity, this, mFragment);
							}
						}

						//////////////////////////////////////////////////////////////////////////////
						// SET VIEW LAYOUT
						//////////////////////////////////////////////////////////////////////////////
						if(isAudioClip) {
							((FeedStreamAudioListViewCell)convertView).setLayout((FeedStreamJSONObject)feedStreamJSONObject, position+1, isPlaying);
						}	
						else {
							((FeedStreamListViewCell)convertView).setLayout((FeedStreamJSONObject)feedStreamJSONObject, position+1, isPlaying);
						}

						// A playing cell is registered with the activity together with its IDs and
						// type. The audio cell passes no playlist ID, while the standard cell
						// passes its own.
						if (isPlaying) {
							if (isAudioClip) {
								FeedStreamAudioListViewCell audioView = (FeedStreamAudioListViewCell)convertView;
								((MainActivity)mActivity).registerPINCell(mFragment, audioView, audioView.getUniqueID(), audioView.getClipID(), null, type);
							}
							else {
								FeedStreamListViewCell audioView = (FeedStreamListViewCell)convertView;
								((MainActivity)mActivity).registerPINCell(mFragment, audioView, audioView.getUniqueID(), audioView.getClipID(), audioView.getPlaylistID(), type);
							}
						}
						
						//////////////////////////////////////////////////////////////////////////////////////
						// HANDLE VIEW EVENT
						//////////////////////////////////////////////////////////////////////////////////////
						Handler mainHandler = new Handler();
						// Same deferred, 1-based impression report as for external clips.
						final int index = position;
						final FeedStreamJSONObject clip = (FeedStreamJSONObject)feedStreamJSONObject;
						final String externalAdID = clipID;
						final FeedFragment fragment = mFragment;
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								fragment.collectFeedImpression(externalAdID, clip, index+1);
							}
						};

						mainHandler.post(myRunnable);
					}
				}
			}
		}
		
		return convertView;
	}
}
