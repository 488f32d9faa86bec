/*
 * Runs a paging carousel of feed items that advances by itself. Callers add JSON items, then call
 * notifyDataSetChanged with the stream. Each item is then wrapped with its page index, the item
 * count and the stream, and handed to the pager. A handler advances one page every ten seconds
 * when more than one item exists. Any scroll state change or window attach restarts that wait, and
 * pausing or detaching stops it.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Handler;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedStreamListEmbeddedRSSCarouselView extends HorizontalPagingView {
  private ArrayList<JSONObject> mItems = null;
  private FeedStreamJSONObject mStream = null;
  private Handler mAutomaticScrollHandler = null;
  
  public FeedStreamListEmbeddedRSSCarouselView(Context activity, FeedFragment fragment) {
	   super(activity, fragment);
	   // Runs before the viewer and page settings, clearing the item list and stopping any scroll
	   // timer.
	   initialize();
	   setViewer("com.miravo.clip.library.view.FeedStreamListEmbeddedRSSCarouselViewCell");
	   setPageTransformer(new HorizontalPagingView.ZoomOutPageTransformer());
	   setPageIndicatorColors(R.color.color_white, R.color.color_black);
	   setPageHeight(215);
	   setPagePadding(1,0,1,1);
  }
  
  public void initialize() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  // cancel the scheduler
	  cancelAutomaticallScrollFeaturedLeft();
	  
	  // A new list drops any items added before, so callers must add items again after initialize.
	  mItems = new ArrayList<JSONObject>();
	  super.initialize();
  }
  
  public void pauseScrolling() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  // cancel the scheduler
	  cancelAutomaticallScrollFeaturedLeft(); 
  }
  
  public void resumeScrolling() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  // cancel & schedule the scheduler
	  rescheduleAutomaticallyScrollFeaturedLeft(); 
  }
  
  public int size() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  return mItems.size();
  }
  
  public void add(JSONObject json) {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  mItems.add(json);
  }
  
  public void notifyDataSetChanged(FeedStreamJSONObject stream) {
	  try {
		  	General.Log.v();
	  } catch (Exception ex) {}
	  
	  mStream = stream;
	    
	  (new Handler()).post(new Runnable() {
	    public void run() {
	      refreshItems();
	      
	      (new Handler()).post(new Runnable() {
		      public void run() {
		    	  onEnable();
	    	  }
	      });
	    }
	  });
  }
  
  private void refreshItems() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  if (mItems != null) {
		  synchronized (mItems) {
			  JSONArray array = new JSONArray();
		      for (int i = 0; i < mItems.size(); i++) {
		          JSONObject json = new JSONObject();
		          try {
		        	  // Example: with 3 items the pages carry page 0, 1 and 2, each with total 3
		        	  // and the same stream.
		        	  json.put("page", i);
			          json.put("object",mItems.get(i));
			          json.put("total", mItems.size());
			          json.put("stream",mStream);
		        	  array.put(json);
		          } catch (Exception ex) {}
		      }
		      setItems(array);
		      // The offscreen limit equals the item count, so the pager keeps every page.
		      setOffscreenPageLimit(mItems.size());
		      
		      // start the repeating automatic scroll
		      rescheduleAutomaticallyScrollFeaturedLeft();
		  }
	  }
	}
  
  private void automaticallyScrollFeaturedLeft() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	    // only schedule if there is more than 1 item
	    if ((mItems != null) && (mItems.size() > 1)) {
		    mAutomaticScrollHandler = new Handler();
		    mAutomaticScrollHandler.postDelayed(new Runnable() {
	        public void run() {
    	  		try {
    	  			General.Log.v();
	    	  	} catch (Exception ex) {}
	    	  	
	    	  	// Cancelling sets the field to null, so a tick that still fires after a cancel
	    	  	// does nothing.
	    	  	if (mAutomaticScrollHandler != null) {
	    	  		onNext();
		        	// Rescheduling after each advance keeps a steady ten-second cadence.
		        	rescheduleAutomaticallyScrollFeaturedLeft();
	    	  	}
	        }
	      },10000);
	    }
	 }
  
  private void cancelAutomaticallScrollFeaturedLeft() {
	  try {
    	  General.Log.v();
	  } catch (Exception ex) {}
    
	  if (mAutomaticScrollHandler != null) {
		  mAutomaticScrollHandler.removeMessages(0);
		  mAutomaticScrollHandler = null;
	  } 
  }
 	
  private void rescheduleAutomaticallyScrollFeaturedLeft() {
	  try {
    	  General.Log.v();
	  } catch (Exception ex) {}
		  
	  // cancel the scheduler
	  cancelAutomaticallScrollFeaturedLeft();
	  
	  // schedule the timer
	  automaticallyScrollFeaturedLeft();
  }
	 
  protected void scrollStateChanged() {
	  try {
    	  General.Log.v();
      } catch (Exception ex) {}
	  
	  // A swipe changes the scroll state, so a user swipe pushes the next automatic advance a full
	  // ten seconds away.
	  rescheduleAutomaticallyScrollFeaturedLeft();
  }
  
  @Override
  protected void onAttachedToWindow() {
	  super.onAttachedToWindow();
	  
	  rescheduleAutomaticallyScrollFeaturedLeft();
  }
  
  @Override
  protected void onDetachedFromWindow() {
	  cancelAutomaticallScrollFeaturedLeft();
	  
	  super.onDetachedFromWindow();
  }
}
