/*
 * Builds one feed list cell: a category header above a vertical stack of clip cards taken from a
 * stream's "chits" array. setLayout numbers each clip's row and column and picks a card layout
 * from the clip's style. It adds either full-width cards or half-width pairs to the content
 * layout, and the first clip also styles the header. A handler loop checks which cards are on
 * screen about once a second and sends impressions through the fragment. setLayout starts that
 * loop, and window detach and attach pause and restart it. The cell is also the image downloader's
 * callback and decides how each thumbnail is scaled.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedStreamListCategorizedViewCell extends BaseCell implements IImageDownloaderCallback {
	private TextView mCategory = null;
	private LinearLayout mContent = null;
	/**
	 * Read from the stream's group_number and written onto each clip's JSON just before its
	 * impression is sent.
	 */
	private int mGroupNumber;
	/**
	 * The list position passed with every click and every impression.
	 */
	private int mPosition;
	/**
	 * Non-null only while the impression loop should keep running. The posted runnable checks it
	 * before each child and again before rescheduling.
	 */
	private Handler mImpressionsHandler = null;
	private FeedFragment mFragment = null;
	private ArrayAdapter<JSONObject> mFeedViewAdapter = null;
	private Context mContext = null;
	/**
	 * Counts the card rows that setLayout adds. A paired half-width row counts once. Nothing here
	 * resets it.
	 */
	private int mRows;
	
	 public FeedStreamListCategorizedViewCell(Context context, ArrayAdapter<JSONObject> feedViewAdapter, FeedFragment fragment) {
       super(context);
       mContext = context;
       mFeedViewAdapter = feedViewAdapter;
       mFragment = fragment;
       // Inflating in the constructor means mCategory and mContent exist before setLayout is
       // called.
       configureView();
    }

	 private void configureView() {
	       // Inflates into this cell itself, so the findViewById calls below find the header and
	       // content views.
	       LayoutInflater.from(mContext).inflate(R.layout.feed_cell_categorized_stream, this);
	       mCategory = (TextView) findViewById(R.id.category);
	       mCategory.setTypeface(LocalModel.getClipAppTypeface());
	       mCategory.setTextSize(15);
	       mContent = (LinearLayout) findViewById(R.id.content);
	 }
	 
	 /**
	  * Only stops the impression loop. Views already added stay, and setLayout starts the loop
	  * again.
	  */
	 public void initialize() {
		 cancelRecordImpressions();
	 }
	 
	 public int getItemRowCount() {
		 return mRows;
	 }
	 
	 public void setPosition(int position) {
		 mPosition = position;
	 }
	 
	 /**
	  * Example for the layouts [verticalhalfwidth, verticalhalfwidth, horizontal,
	  * verticalhalfwidth]. The first two become one row 1 with columns 1 and 2 of 2, the
	  * horizontal card is row 2, and the last half-width card is row 3 alone with column total 1.
	  * mRows grows by 3.
	  */
	 public void setLayout(FeedStreamJSONObject stream, int position) {
		 JSONArray clips = null;
		 JSONObject child = null;
		 int i = 0;
		 int ii = 0;
		 String layout = "";
		
		 setPosition(position);
		 JSONObject clip = null;
		 // Sits outside the try, so a non-numeric group_number makes Integer.valueOf throw
		 // NumberFormatException to the caller.
		 mGroupNumber = Integer.valueOf(General.getText(stream,"group_number",String.valueOf(0)));
		 
		 try {
			 ii = 0;
			 // Parsing the stream's text yields a fresh copy, so the row and column keys written
			 // below land on that copy. The card views hold clips from that copy.
			 clips = new JSONObject(stream.toString()).getJSONArray("chits");
			 for (i = 0; i < clips.length(); i++) {
		         clip = clips.getJSONObject(i);
		         if (clip != null) {
		        	 // ii numbers rows, not clips: a paired neighbor is taken through ++i and does
		        	 // not advance it.
		        	 ii++;
		        	 clip.put("row", ii);
		        	 clip.put("group_row", ii);
		        	 
		        	 // getJSONObject throws when a clip has no style object. The outer catch then
		        	 // ends the loop, so later clips get no card and the impression loop is not
		        	 // started.
		        	 JSONObject style = clip.getJSONObject("style");
		        	 
		        	 // Only the first clip's style and category set the header.
		        	 if (i == 0) {
		        		 configureCategory(style, clip);
		        	 }
		        	 
		        	 if (style != null) {
		        		 // Matching is on the lowercased layout. A clip with any other layout adds
		        		 // no view and no row, but it still used up a row number in ii.
		        		 layout = General.getText(style,"layout").toLowerCase();
		        		 
		        		 /*
		        		  * The only thing different between each layout style is how many images and what the
		        		  * height of the image should be. The "row" counting is the same between all.
		        		  */
		        		 if (layout.equals("horizontal")) {
		        			 mRows++;
		        			 clip.put("group_row_column", 1);
		        			 clip.put("group_row_column_total", 1);
		        			 configureHorizontalFullWidth(clip);
		        		 } else if (layout.equals("verticalfullwidth")) {
		        			 mRows++;
		        			 clip.put("group_row_column", 1);
		        			 clip.put("group_row_column_total", 1);
		        			 configureVerticleFullWidth(clip);
				        }  else if (layout.equals("verticalhalfwidth")) {
				        	// Cleared on each half-width clip, so a neighbor paired on an earlier
				        	// pass is never drawn again.
				        	child = null;
				        	
				    		clip.put("group_row_column_total", 1);
				        	
				        	/*
				        	 * Only half the with of the screen, we need to check the next item on the list for
				        	 * its layout size. If it need to be half, then we can put them in the same row.
				        	 */
				        	if (i < clips.length() - 1) {
				        		child = clips.getJSONObject(i + 1);
				        		if (child != null) {
				        			JSONObject child_style = child.getJSONObject("style");
			        	 
				        			if (child_style != null) {
				        				String child_layout = General.getText(child_style,"layout").toLowerCase();
				        				if (child_layout.equals("verticalhalfwidth")) {
				        					clip.put("group_row_column_total", 2);
				        					// Advancing i makes the for loop skip this neighbor.
				        					// It shares row number ii as column 2.
				        					child = clips.getJSONObject(++i);
				        					child.put("row", ii);
				        					child.put("group_row", ii);
				        					child.put("group_row_column", 2);
				        					child.put("group_row_column_total", 2);
				        				} else {
				        					child = null;
				        				}  
				        			} else {
				        				child = null;
				        			}
				        		} else {
				        			child = null;
				        		}
				        	}
				        	
				        	// Counted once whether the row holds one card or two.
				        	mRows++;
    		        		clip.put("group_row_column", 1);
    		        		configureVerticleHalfWidth(clip, child);
				        }  
			         }
		         }
			 }
			 
			 // start the repeating impression check
			 scheduleRecordImpressions();
		 } catch (Exception e) {
		 }
	 }
	
	 /**
	  * A color that Color.parseColor cannot read throws IllegalArgumentException. The catch then
	  * skips the remaining steps, including the header text.
	  */
	 private void configureCategory(JSONObject style, JSONObject clip) {
		 if (style != null) {
			 try {
				 // get the highlighted text color
				 String color = General.getText(style, "highlighted-text-color");
				 if (!TextUtils.isEmpty(color)) {
					mCategory.setTextColor(Color.parseColor(color));
				 }
				 
				 // get the highlighted background color
				color = General.getText(style, "highlighted-background-color");
				 if (!TextUtils.isEmpty(color)) {
					 mCategory.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
				 }
				 
				 mCategory.setText(General.getText(clip, "category").toUpperCase());
			 } catch (Exception ex) {}
		 }
	 }
	/**
	 * Inflates a full-width card and fills its thumbnail, title and subtitle from the clip. The
	 * clip tag it sets is what the impression loop later reads.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void configureHorizontalFullWidth(JSONObject clip) {
		 try {
			 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View view = inflater.inflate(R.layout.feed_cell_categorized_stream_horizontal_full_width, null);
			 
			 ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			 String url = General.getText(clip, "thumbnail-image");
			 // Passing this cell as the callback lets onShouldImageBeShown choose the thumbnail's
			 // scale type.
			 LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
			 
			 TextView title = (TextView) view.findViewById(R.id.title);
			 title.setText(General.getText(clip, "clip-title"));
			 
			 TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
			 subtitle.setText(General.getText(clip, "clip-subtitle"));
		
			 view.setOnClickListener(new View.OnClickListener() {
			 	public void onClick(final View v) {
					try {
						General.Log.v();
					} catch (Exception ex) {}
					
					try {
						// Haptic feedback is tried only when the view allows it. A failure is
						// logged and does not stop the click from reaching the fragment.
						if (v.isHapticFeedbackEnabled()) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					} catch (Exception ex) {
						try {
							General.Log.w(ex.getMessage());
						} catch (Exception e) {}
					}

				 	// The fragment receives the clip wrapped by feedStreamJSONObject, this cell
				 	// and the list position.
				 	mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(clip), FeedStreamListCategorizedViewCell.this, mPosition);
			 	}          	
			 });
			 
			 // The impression loop reads this tag to find the clip behind a full-width card.
			 view.setTag(R.id.TAG_RSS_JSON, clip);
			 mContent.addView(view);
		 } catch (Exception ex) {
			 
		 }
	 }

	 /**
	  * Follows the same steps as the horizontal card, with the vertical full-width layout.
	  */
	 @SuppressWarnings({ "unchecked", "rawtypes" })
	 private void configureVerticleFullWidth(JSONObject clip) {
		 try {
			 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View view = inflater.inflate(R.layout.feed_cell_categorized_stream_verticle_full_width, null);
			 
			 ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			 String url = General.getText(clip, "thumbnail-image");
			 LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
			 
			 TextView title = (TextView) view.findViewById(R.id.title);
			 title.setText(General.getText(clip, "clip-title"));
			 
			 TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
			 subtitle.setText(General.getText(clip, "clip-subtitle"));
		
			 view.setOnClickListener(new View.OnClickListener() {
			 	public void onClick(final View v) {
					try {
						General.Log.v();
					} catch (Exception ex) {}
					
					try {
						if (v.isHapticFeedbackEnabled()) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					} catch (Exception ex) {
						try {
							General.Log.w(ex.getMessage());
						} catch (Exception e) {}
					}

				 	mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(clip), FeedStreamListCategorizedViewCell.this, mPosition);
			 	}          	
			 });
			 
			 view.setTag(R.id.TAG_RSS_JSON, clip);
			 mContent.addView(view);
		 } catch (Exception ex) {
			 
		 }
	 }

	 /**
	  * Builds one horizontal row of two half-width cards. The row itself gets no clip tag, and
	  * each card carries its own clip.
	  */
	 @SuppressWarnings({ "unchecked", "rawtypes" })
	 private void configureVerticleHalfWidth(JSONObject clip, JSONObject child) {
		 try {
			 LinearLayout row = new LinearLayout(mContext);
			 row.setGravity(Gravity.CENTER);
			 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			 // Both cards share these params, so with equal weights each takes half the row.
			 params.weight = 0.5f;
			 
			 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View child1 = inflater.inflate(R.layout.feed_cell_categorized_stream_verticle_half_width, null);
			 child1.setLayoutParams(params);
			 
			 ImageView thumbnail = (ImageView) child1.findViewById(R.id.thumbnail);
			 String url = General.getText(clip, "thumbnail-image");
			 LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
			 
			 TextView title = (TextView) child1.findViewById(R.id.title);
			 title.setText(General.getText(clip, "clip-title"));
			 
			 TextView subtitle = (TextView) child1.findViewById(R.id.subtitle);
			 subtitle.setText(General.getText(clip, "clip-subtitle"));
		
			 child1.setOnClickListener(new View.OnClickListener() {
			 	public void onClick(final View v) {
					try {
						General.Log.v();
					} catch (Exception ex) {}
					
					try {
						if (v.isHapticFeedbackEnabled()) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					} catch (Exception ex) {
						try {
							General.Log.w(ex.getMessage());
						} catch (Exception e) {}
					}

				 	mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(clip), FeedStreamListCategorizedViewCell.this, mPosition);
			 	}          	
			 });
			 
			 child1.setTag(R.id.TAG_RSS_JSON, clip);
			 row.addView(child1);
			 
			 View child2 = inflater.inflate(R.layout.feed_cell_categorized_stream_verticle_half_width, null);
			 child2.setLayoutParams(params);
			 
			 if (child != null) {
				 thumbnail = (ImageView) child2.findViewById(R.id.thumbnail);
				 url = General.getText(child, "thumbnail-image");
				 LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
				 
				 title = (TextView) child2.findViewById(R.id.title);
				 title.setText(General.getText(child, "clip-title"));
				 
				 subtitle = (TextView) child2.findViewById(R.id.subtitle);
				 subtitle.setText(General.getText(child, "clip-subtitle"));
			
				 child2.setOnClickListener(new View.OnClickListener() {
				 	public void onClick(final View v) {
						try {
							General.Log.v();
						} catch (Exception ex) {}
						
						try {
							if (v.isHapticFeedbackEnabled()) {
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}
						} catch (Exception ex) {
							try {
								General.Log.w(ex.getMessage());
							} catch (Exception e) {}
						}
	
					 	mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(child), FeedStreamListCategorizedViewCell.this, mPosition);
				 	}          	
				 });
			 } else {
				 // INVISIBLE rather than GONE keeps the empty slot's space, so a lone card stays
				 // at half width.
				 child2.setVisibility(View.INVISIBLE);
			 }
			 
			 // An unpaired slot is tagged null, and the impression loop skips a null tag.
			 child2.setTag(R.id.TAG_RSS_JSON, child);
			 row.addView(child2);
			 mContent.addView(row);
		 } catch (Exception ex) {
			 
		 }
	 }
	 
	 /**
	  * Each pass creates a new handler and posts one check a second later. The check re-arms
	  * itself through this same method for as long as mImpressionsHandler is non-null.
	  */
	 private void recordImpressions() {
		mImpressionsHandler = new Handler();
		mImpressionsHandler.postDelayed(new Runnable() {
		  @SuppressWarnings({ "unchecked", "rawtypes" })
		public void run() {
			  try {
				  Rect r = mFragment.getHitRect();
				  
				  for (int i = 0; i < mContent.getChildCount(); i++) {
					  if (mImpressionsHandler != null) {
						  View v = mContent.getChildAt(i);
						  
						  // Only cards that are shown and have a visible part on screen count.
						  if (v.isShown() && v.getLocalVisibleRect(r)) {
							  // don't double post impressions
							  if (v.getTag(R.id.TAG_IMPRESSION_SENT) == null || !(Boolean) v.getTag(R.id.TAG_IMPRESSION_SENT)) {
								  /*
								   * A row of half-width cells carries no clip of its own;
								   * post an impression for each of its two cells instead.
								   */
								  JSONObject json = (JSONObject) v.getTag(R.id.TAG_RSS_JSON);
								  
								  if (json == null) {
									  if (v instanceof LinearLayout) {
										  View child = ((LinearLayout) v).getChildAt(0);
										  JSONObject j = (JSONObject) child.getTag(R.id.TAG_RSS_JSON);
										  if (j != null) {
											  String id = General.getText(j, "clip-id");
											  // The group number is put on the clip just before
											  // the fragment collects the impression.
											  j.put("group_number", mGroupNumber);
											  mFragment.collectFeedImpression(id, mFragment.feedStreamJSONObject(j), mPosition);
										  }
										  
										  child = ((LinearLayout) v).getChildAt(1);
										  j = (JSONObject) child.getTag(R.id.TAG_RSS_JSON);
										  if (j != null) {
											  String id = General.getText(j, "clip-id");
											  j.put("group_number", mGroupNumber);
											  mFragment.collectFeedImpression(id, mFragment.feedStreamJSONObject(j), mPosition);
										  }
										  
										  // The row as a whole is marked sent, so neither card
										  // posts again until the row leaves the screen.
										  v.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(true));
									  }
								  } else {
									  String id = General.getText(json, "clip-id");
									  json.put("group_number", mGroupNumber);
									  mFragment.collectFeedImpression(id, mFragment.feedStreamJSONObject(json), mPosition);
									  v.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(true));
								  }
							  }
						  } else {
							  // Resetting the flag when a card leaves view lets it post again when
							  // it returns.
							  v.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(false));
						  }
					  }
				  }
			  	  if (mImpressionsHandler != null) {
			  		  recordImpressions();
			  	  }
				  } catch (Exception ex) {
			  }
		  }
		}, 1000);
		
	 }
	 
	 /**
	  * Setting the field to null also neutralizes a check that still fires: it skips every child
	  * and does not reschedule.
	  */
	 private void cancelRecordImpressions() {
		   // cancel the scheduler
		   if (mImpressionsHandler != null) {
			   mImpressionsHandler.removeMessages(0);
			   mImpressionsHandler = null;
		   }
	 }

	 @Override
	 protected void onAttachedToWindow() {
		 super.onAttachedToWindow();
		 // A loop that detach paused keeps its handler, so only that loop starts again.
		 if (mImpressionsHandler != null) {
			 scheduleRecordImpressions();
		 }
	 }

	 @Override
	 protected void onDetachedFromWindow() {
		 // The pending check is dropped but the handler is kept, so attach knows to restart it.
		 if (mImpressionsHandler != null) {
			 mImpressionsHandler.removeMessages(0);
		 }
		 super.onDetachedFromWindow();
	 }
	 
	 /**
	  * Cancelling first keeps at most one live loop, even when called again, as on re-attach.
	  */
	 private void scheduleRecordImpressions() {
		   // cancel the scheduler
		   cancelRecordImpressions();
		   // schedule the timer
		   recordImpressions();
		}
	    
	@Override
	public boolean onShouldImageBeShown(ImageView view, Bitmap bitmap) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// Example: a 640x240 bitmap gives a ratio of about 2.67, above 2, so it is shown whole
		// with no border. A 320x320 bitmap gives 1, so it is cropped to fill the view and given
		// the border drawable.
		float ratio = (float) width/height;

		// very wide images are shown whole and without a border
		if (ratio > 2) {
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setBackgroundResource(0);
		} else {
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setBackgroundResource(R.drawable.border);
		}
		
		// Always returns true, so every downloaded image is shown.
		return true;
	}

	@Override
	public void onImageCached(Uri imageUri, Bitmap bitmap) {
		
	}
}
