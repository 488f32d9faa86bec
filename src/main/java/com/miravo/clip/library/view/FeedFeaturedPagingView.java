/*
 * Runs the featured carousel. Items are collected with add, and notifyDataSetChanged turns them
 * into per-page JSON entries for FeedFeaturedPagingCell pages. While attached and holding more
 * than one item, the carousel advances one page every ten seconds, and any scroll state change
 * restarts that countdown.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Handler;

import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFeaturedPagingView extends HorizontalPagingView {

	private ArrayList<FeedFeaturedJSONObject> mFeaturedItems = null;
	
	public FeedFeaturedPagingView(Context context, FeedFragment feedFragment) {
		
		super(context, feedFragment);

		initialize();

		setViewer("com.miravo.clip.library.view.FeedFeaturedPagingCell");
		setPageHeight(216);
		setPagePadding(15, 0, 15, 15);
	}
	
	@Override
	public void initialize() {

		try { General.Log.v(); } catch (Exception e) { }
		
		// Stops any pending automatic scroll before the item list is replaced.
		cancelAutomaticallScrollFeaturedLeft();

		mFeaturedItems = new ArrayList<FeedFeaturedJSONObject>();

		super.initialize();
	}

	public int size() {
		
		try { General.Log.v(); } catch (Exception e) { }

		return mFeaturedItems.size();
	}

	public void add(FeedFeaturedJSONObject object) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		mFeaturedItems.add(object);
	}

	public void notifyDataSetChanged() {

		try { General.Log.v(); } catch (Exception e) { }
		
		// The refresh runs on a later pass of this thread's looper, and onEnable is posted one
		// pass after that, once the new items are in place.
		new Handler().post(new Runnable() {

			public void run() { 

				refreshItems();

				new Handler().post(new Runnable() {

					public void run() { 

						onEnable();
					}
				});
			}
		});
	}

	private void refreshItems() {

		try { General.Log.v(); } catch (Exception e) { }
		
		if (mFeaturedItems == null) {
			return;
		}

		synchronized (mFeaturedItems) {

			// For three items this yields pages 0, 1 and 2, each with total 3 and its own featured
			// object, which FeedFeaturedPagingCell.loadPayload reads back.
			JSONArray items = new JSONArray();
			for (int i = 0; i < mFeaturedItems.size(); i++) {
				JSONObject item = new JSONObject();
				try {
					item.put("page", i);
					item.put("total", mFeaturedItems.size());
					item.put("object", mFeaturedItems.get(i));
					items.put(item);
				} catch (Exception e) { }
			}

			setItems(items);
			setOffscreenPageLimit(mFeaturedItems.size());

			rescheduleAutomaticallyScrollFeaturedLeft();
		}
	}
	
	//
	// POSSIBLE OVERRIDES
	//

	@Override
	protected void scrollStateChanged() {
		
		try { General.Log.v(); } catch (Exception e) { }

		// Any scroll state change restarts the ten-second countdown.
		rescheduleAutomaticallyScrollFeaturedLeft();
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		rescheduleAutomaticallyScrollFeaturedLeft();
	}

	@Override
	protected void onDetachedFromWindow() {

		// Cancelled before detaching so no pending scroll runs on a detached view.
		cancelAutomaticallScrollFeaturedLeft();

		super.onDetachedFromWindow();
	}

	//
	// HELPER METHODS
	//

	private Handler mAutomaticScrollFeaturedHandler = null;

	
	private void automaticallyScrollFeaturedLeft() {

		try { General.Log.v(); } catch (Exception e) { }
	
		// With zero or one item there is nothing to page through, so nothing is scheduled.
		if ((mFeaturedItems != null) && (mFeaturedItems.size() > 1)) {
			mAutomaticScrollFeaturedHandler = new Handler();
			mAutomaticScrollFeaturedHandler.postDelayed(new Runnable() {
	
				@Override
				public void run() {
					
					try { General.Log.v(); } catch (Exception e) { }
	
					// A cancel nulls the handler, so a runnable that still fires after
					// cancellation does nothing.
					if (mAutomaticScrollFeaturedHandler != null) {
						onNext();
						rescheduleAutomaticallyScrollFeaturedLeft();
					}
				}
			}, 10000);
		}
	}
	
	private void cancelAutomaticallScrollFeaturedLeft() {

		try { General.Log.v(); } catch (Exception e) { }

		if (mAutomaticScrollFeaturedHandler != null) {
			// drop the pending delayed scroll as well
			mAutomaticScrollFeaturedHandler.removeCallbacksAndMessages(null);
			mAutomaticScrollFeaturedHandler = null;
		}
	}
	
	private void rescheduleAutomaticallyScrollFeaturedLeft() {

		try { General.Log.v(); } catch (Exception e) { }

		// Cancelling first means at most one scroll runnable is pending at any time.
		cancelAutomaticallScrollFeaturedLeft();
		automaticallyScrollFeaturedLeft();
	}

}
