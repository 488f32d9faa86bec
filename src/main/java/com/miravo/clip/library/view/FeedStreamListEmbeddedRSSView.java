/*
 * Shows a feed cell with one tab per embedded RSS feed of a stream, fetches the chosen tab's items
 * and lays them out either as grid rows or as one carousel. setLayout reads the stream's style and
 * embedded feed array, builds the tabs and opens the first one. Each tab click resets the timers,
 * starts a fetch, and the result comes back to onRSS, which picks the grid or carousel path. Grid
 * rows carry their item JSON as a view tag so a repeating one-second pass can report impressions
 * for rows on screen, while carousels are cached per feed URL. The impression and refresh timers
 * share one rule: a non-null handler field means the timer is live, so cancelling nulls it.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.RSS;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cell is the RSS fetch callback through onRSS and the image downloader callback, so every
 * thumbnail it requests gets its scale type from onShouldImageBeShown.
 */
public class FeedStreamListEmbeddedRSSView extends BaseCell implements IRSSCallback, IImageDownloaderCallback {
	private RelativeLayout mBorder = null;
	private RelativeLayout mLayout = null;
	private TabsView mTabs = null;
	/**
	 * One-based number of the tab now shown, because tabs pass their loop index plus one; it is
	 * copied into items and the stream as sub_group_number.
	 */
	private int mTabIndex;
	/**
	 * Incremented once per tab added in configureTabContent and reported as sub_group_total.
	 */
	private int mTabTotal;
	private LinearLayout mContent = null;
	private int mPosition;
	/**
	 * Grid rows added to mContent since the last clear; a half-width pair counts as one row.
	 */
	private int mRows;
	private FeedStreamJSONObject mStream = null;
	/**
	 * Feed whose tab is shown; the fetch callback compares against it by identity, and it is set
	 * to null when a fetch returns no items.
	 */
	private JSONObject mFeed = null;
	private JSONObject mStyle = null;
	/**
	 * Either "grid" or "carousel" from the style's rss-layout, defaulting to grid; any other value
	 * leaves the content area empty.
	 */
	private String mRSSLayout = null;
	/**
	 * Carousel views keyed by feed content_url, created on first carousel data and dropped by
	 * initialize.
	 */
	private Map<String, View> mCarouselViews;
	/**
	 * Non-null only while a refresh is scheduled or paused by detach.
	 */
	private Handler mAutomaticRefreshHandler = null;
	/**
	 * Non-null only while the impression pass is running or paused by detach.
	 */
	private Handler mImpressionsHandler = null;
	private FeedFragment mFragment = null;
	private ArrayAdapter<JSONObject> mFeedViewAdapter = null;
	private Context mContext = null;
	
	//
	// FeedStreamListEmbeddedRSSView() - Construction.
	//
	
	public FeedStreamListEmbeddedRSSView(Context context, ArrayAdapter<JSONObject> feedViewAdapter, FeedFragment fragment) {
		super(context);
		
		mContext = context;
		mFeedViewAdapter = feedViewAdapter;
		mFragment = fragment;
		
		// Must run before anything that touches mTabs or mContent, since those views only exist
		// once the layout is inflated.
		configureView();
	}
	
	//
	// configureView() - Configure the embedded rss stream view.
	//
	
	private void configureView() {
		// With this cell as root the layout is attached here; mBorder is later given the carousel
		// background.
		mBorder = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.feed_cell_embedded_rss_stream, this);
		mLayout = (RelativeLayout)findViewById(R.id.layout);

		mTabs = (TabsView)findViewById(R.id.tabs);
		mTabs.setTextSize(17);
		mTabs.setTextTypeface(LocalModel.getClipAppTypeface());
		mTabs.setBorderColor(getResources().getString(R.color.color_gray));
		
		mContent = (LinearLayout)findViewById(R.id.content);
	}
	
	//
	// initialize() - Initialize this object.
	//
	
	public void initialize() {
		// Both timers stop first so no pending pass or refresh touches content that is about to be
		// reused.
		cancelRecordImpressions();		
		
		cancelAutomaticallyRefresh();
		
		// Each cached carousel is told to initialize itself before the map is dropped, so the next
		// carousel data builds fresh views.
		if (mCarouselViews != null) {
			for (Map.Entry<String, View> entry : mCarouselViews.entrySet()) {
				FeedStreamListEmbeddedRSSCarouselView view = (FeedStreamListEmbeddedRSSCarouselView)entry.getValue();
				
				view.initialize();
			}
		}
		
		mCarouselViews = null;
	}
	
	//
	// getItemRowCount() - Return the row count equivalent value for this view.
	//
	
	public int getItemRowCount() {
		// Requires setLayout to have set mRSSLayout. A carousel counts as one row whatever its
		// item count; a grid with three horizontal items and one half-width pair gives 4.
		return (mRSSLayout.equals("carousel") ? 1 : mRows);
	}
	
	//
	// setPosition() - Set the position for this view.
	//
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	//
	// setLayout() - Set the layout for this view.
	//
	
	@SuppressWarnings("deprecation")
	public void setLayout(FeedStreamJSONObject stream, int position) {
		// Cache the model.
		
		mStream = stream;
		
		setPosition(position);
		
		// Any failure, such as a missing style or embedded_rss node, is swallowed and leaves the
		// tabs and content as they were.
		try {
			// Get the style node.
			
			mStyle = stream.getJSONObject("style");
			
			// mRSSLayout has to be set before the tab content is built, because opening the first
			// tab calls initializeTabContent, which branches on it; the embedded array is read
			// from a fresh parse of the stream's text.
			if (mStyle != null) {
				// Get the feed style layout.
				
				mRSSLayout = General.getText(mStyle, "rss-layout", "grid");
				
				// Configure tabs.
				
				configureTabs();
				
				// Configure tab content.
				
				configureTabContent(new JSONObject(stream.toString()).getJSONArray("embedded_rss"));
			}
		}
		catch(Exception ex) {
		}		
	}
	
	//
	// configureTabs() - Configure tabs.
	//
	
	private void configureTabs() {
		// Each colour pair is applied only when both of its colours are present; otherwise
		// TabsView keeps its own colours for that state.
		try {
			// Set selected colors.
			
			String backgroundColor = General.getText(mStyle, "highlighted-background-color");
			String textColor = General.getText(mStyle, "highlighted-text-color");
			
			if ((!TextUtils.isEmpty(backgroundColor)) && (!TextUtils.isEmpty(textColor))) {
				mTabs.setTabSelectedColors(backgroundColor, textColor);
			}
			
			// Set unselected colors.
			
			backgroundColor = General.getText(mStyle, "unhighlighted-background-color");
			textColor = General.getText(mStyle, "unhighlighted-text-color");
			
			if ((!TextUtils.isEmpty(backgroundColor)) && (!TextUtils.isEmpty(textColor))) {
				mTabs.setTabUnselectedColors(backgroundColor, textColor);
			}			
		}
		catch(Exception ex) {
		}		
	}
	
	//
	// onTabClick() - Tab click.
	//
	
	private void onTabClick(final JSONObject feed, int index) {
		// Both timers stop first so a refresh or impression pass for the previous tab cannot run
		// against the new tab's content.
		cancelRecordImpressions();				
		
		cancelAutomaticallyRefresh();
		
		// The loading cell replaces the content only when a different feed is chosen; automatic
		// refresh passes the current mFeed, so the shown items stay until the new ones arrive.
		if ((mFeed == null) || (!mFeed.equals(feed))) {
			initializeTabContent(true);
		}
		
		// mFeed must be set before the fetch starts so the callback's identity check can match
		// this feed.
		mFeed = feed;
		
		mTabIndex = index;
					
		RSS rss = new RSS(new IRSSCallback() {
			public void onRSS(Vector<JSONObject> items) {
				// Only the tab shown now takes the items; an earlier tab's fetch still pending
				// when another tab was chosen, or the cell given another stream, is dropped.
				if (feed == mFeed) {
					FeedStreamListEmbeddedRSSView.this.onRSS(items);
				}
			}
		});
		
		// maximum_items is passed as text and defaults to "10" when the feed does not give one.
		rss.fetchRSS(mContext, getResources().getString(R.string.rssAdapterName), General.getText(feed, "content_url"), General.getText(feed, "maximum_items", "10"));
	}
	
	//
	// configureTabContent() - Configure tab content.
	//
	
	private void configureTabContent(JSONArray embeddedRSSArray) {
		try {
			// An empty array leaves no tabs and starts no fetch, so the content area keeps
			// whatever it held.
			mTabs.clearTabs();
			
			if (embeddedRSSArray.length() > 0) {
				for(int i = 0; i < embeddedRSSArray.length(); i++) {
					final JSONObject feed = embeddedRSSArray.getJSONObject(i);
					final int index = i;
					
					// Only the first tab is created selected, matching the fetch for feed 0 below;
					// titles are upper-cased, and the click passes index plus one, so tab numbers
					// start at 1.
					mTabs.addTab((i == 0 ? true : false), General.getText(feed, "title").toUpperCase(), new TabsView.ITabsCallbackInterface() {
						public void onClick() {
							onTabClick(feed, index + 1);		
						}
					});
					
					mTabTotal++;
				}
				
				// With three feeds, tabs 1 to 3 are added and feed 0 is fetched as tab 1.
				onTabClick(embeddedRSSArray.getJSONObject(0), 1);
			}
		}
		catch(Exception ex) {
		}	
	}
	
	//
	// clearTabContent() - Clear all content from the tab. 
	//
	
	private void clearTabContent() {
		// mRows is reset with the views so getItemRowCount only counts what is on screen.
		mContent.removeAllViews();
		
		mRows = 0;
	}
	
	//
	// initializeTabContent() - Initialize tab content.
	//
	
	@SuppressWarnings("deprecation")
	private void initializeTabContent(boolean loading) {
		// With loading true the spinner shows and the message is hidden; onRSS passes false after
		// an empty fetch, which shows the message instead. A layout other than grid or carousel
		// adds nothing.
		clearTabContent();

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (mRSSLayout.equals("grid")) {
			RelativeLayout loadingCell = (RelativeLayout)inflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_loading, null);
			
			TextView message = (TextView)loadingCell.findViewById(R.id.message);
			message.setVisibility(loading == true ? View.INVISIBLE : View.VISIBLE);
			
			ProgressBar progress = (ProgressBar)loadingCell.findViewById(R.id.progress);
			progress.setVisibility(loading == true ? View.VISIBLE : View.INVISIBLE);
			
			mContent.addView(loadingCell);
		}
		else if (mRSSLayout.equals("carousel")) {
			RelativeLayout loadingCell = (RelativeLayout)inflater.inflate(R.layout.feed_cell_embedded_rss_stream_carousel_loading, null);
			
			TextView message = (TextView)loadingCell.findViewById(R.id.message);
			message.setVisibility(loading == true ? View.INVISIBLE : View.VISIBLE);
			
			ProgressBar progress = (ProgressBar)loadingCell.findViewById(R.id.progress);
			progress.setVisibility(loading == true ? View.VISIBLE : View.INVISIBLE);
			
			mContent.addView(loadingCell);
		}
	}
	
	//
	// recordItemSelected() - Record the item selection.
	//
	
	private void recordItemSelected(final JSONObject item) {
		try {
			// Logging failures are caught so they cannot stop the selection from being recorded.
			General.Log.v();
		}
		catch(Exception ex) {
		}
			
		// The Handler uses the Looper of the thread that handled the click, so the lookups and
		// flush run after the click handling returns.
		Handler handler = new Handler();
		
		handler.post(new Runnable() {
			public void run() {
				// Get the clip id.
				
				String clipID = General.getText(mStream, "clip-id");
				
				// Get within group position.
				
				int groupNumber = Integer.valueOf(General.getText(mStream, "group_number", String.valueOf(0)));
				
				// Get within group row.
				
				int groupRow = Integer.valueOf(General.getText(item, "group_row", String.valueOf(0)));					
				
				// Get within group row column.
				
				int groupRowColumn = Integer.valueOf(General.getText(item, "group_row_column", String.valueOf(0)));	

				// Get within group row column total.
				
				int groupRowColumnTotal = Integer.valueOf(General.getText(item, "group_row_column_total", String.valueOf(0)));
									
				// Get title.
				
				String title = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
				
				// Get url.
				
				String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
				
				// Get row.
				
				int row = Integer.valueOf(General.getText(item, "row", String.valueOf(0)));
				
				// Get parent title.
				
				String parentTitle = General.getText(mFeed, "title");
				
				// Get parent url.
				
				String parentUrl = General.getText(mFeed, "content_url");
				
				// Get sub group details.
				
				String subGroupName = General.getText(item, "sub_group_name");
				
				// The sub-group fields were written into grid items by onRSSGrid; an item without
				// them reports 0.
				int subGroupNumber = Integer.valueOf(General.getText(item, "sub_group_number", String.valueOf(0)));
				
				int subGroupTotal = Integer.valueOf(General.getText(item, "sub_group_total", String.valueOf(0)));
				
				// Flush the RSS item selected impression.
				
				FeedFragment.flushRSSItemSelectedImpression(getResources(), clipID, groupNumber, groupRow, groupRowColumn, groupRowColumnTotal, title, url, mPosition, row, parentTitle, parentUrl, subGroupName, subGroupNumber, subGroupTotal);							
			}
		});
	}	
	
	//
	// configureHorizontalFullWidth() - Configure horizontal full-width.
	//
	
	private void configureHorizontalFullWidth(final JSONObject item) {
		// Builds one full-width row. The thumbnail is requested at 320 by 320 with this cell as
		// callback, a missing image URL hides it, and a click opens the item URL in the web view
		// fragment before recording the selection.
		try {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final View horizontalFullWidthCell = inflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_horizontal_full_width, null);
			
			ImageView thumbnail = (ImageView)horizontalFullWidthCell.findViewById(R.id.thumbnail);
			
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
					
			if (!TextUtils.isEmpty(url)) {
				LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
			}
			else {
				thumbnail.setVisibility(View.GONE);
			}
			
			TextView title = (TextView)horizontalFullWidthCell.findViewById(R.id.title);
			title.setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			
			horizontalFullWidthCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					
					bundle.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					// open_external is sent as the text "true", since the bundle carries only
					// strings here.
					bundle.putString("open_external", String.valueOf(true));
					bundle.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					
					((MainActivity)mContext).displayWebViewFragment(bundle);
					
					recordItemSelected(item);					
				}				
			});
			
			// The tag lets recordImpressions find the item behind this row.
			horizontalFullWidthCell.setTag(R.id.TAG_RSS_JSON, item);
		
			mContent.addView(horizontalFullWidthCell);
		}
		catch(Exception ex) {
		}	
	}

	//
	// configureVerticleFullWidth() - Configure verticle full-width.
	//
	
	private void configureVerticleFullWidth(final JSONObject item) {
		// Same steps as the horizontal row, using the vertical full-width layout.
		try {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final View verticleFullWidthCell = inflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_verticle_full_width, null);

			ImageView thumbnail = (ImageView)verticleFullWidthCell.findViewById(R.id.thumbnail);
			
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
					
			if (!TextUtils.isEmpty(url)) {
				LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
			}
			else {
				thumbnail.setVisibility(View.GONE);
			}

			TextView title = (TextView)verticleFullWidthCell.findViewById(R.id.title);
			title.setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			
			verticleFullWidthCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					
					bundle.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					bundle.putString("open_external", String.valueOf(true));
					bundle.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					
					((MainActivity)mContext).displayWebViewFragment(bundle);
					
					recordItemSelected(item);
				}				
			});
			
			// Tagged so recordImpressions treats this as a single-item row.
			verticleFullWidthCell.setTag(R.id.TAG_RSS_JSON, item);
		
			mContent.addView(verticleFullWidthCell);
		}
		catch(Exception ex) {
		}
	}
	
	//
	// configureVerticleHalfWidth() - Configure verticle half-width.
	//
	
	private void configureVerticleHalfWidth(final JSONObject item, final JSONObject itemNext) {
		// Builds a row of two half-width cells that share one set of layout params with weight 0.5
		// each.
		try {
			LinearLayout row = new LinearLayout(mContext);
			
			row.setGravity(Gravity.CENTER);
			
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			rowLayoutParams.weight = 0.5f;
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final View itemCell = inflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width, null);
			
			itemCell.setLayoutParams(rowLayoutParams);
			
			ImageView thumbnail = (ImageView)itemCell.findViewById(R.id.thumbnail);
			
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
					
			if (!TextUtils.isEmpty(url)) {
				LocalModel.getSharedImageManager().download(url, 320, 320, thumbnail, null, this);
			}
			else {
				thumbnail.setVisibility(View.GONE);
			}
			
			TextView title = (TextView)itemCell.findViewById(R.id.title);
			title.setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));

			itemCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					
					bundle.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					bundle.putString("open_external", String.valueOf(true));
					bundle.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					
					((MainActivity)mContext).displayWebViewFragment(bundle);
					
					recordItemSelected(item);
				}				
			});
			
			itemCell.setTag(R.id.TAG_RSS_JSON, item);
			
			row.addView(itemCell);
			
			// The second cell is inflated even without a partner item so the first keeps its half
			// width.
			final View itemNextCell = inflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width, null);
			
			itemNextCell.setLayoutParams(rowLayoutParams);
			
			if (itemNext != null) {
				ImageView thumbnailNext = (ImageView)itemNextCell.findViewById(R.id.thumbnail);
				
				String urlNext = General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
						
				if (!TextUtils.isEmpty(urlNext)) {
					LocalModel.getSharedImageManager().download(urlNext, -1, -1, thumbnailNext, null, this);
				}
				else {
					thumbnailNext.setVisibility(View.GONE);
				}
				
				TextView titleNext = (TextView)itemNextCell.findViewById(R.id.title);
				titleNext.setText(General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
				
				itemNextCell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						
						bundle.putString("title", General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
						bundle.putString("open_external", String.valueOf(true));
						bundle.putString("url", General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
						
						((MainActivity)mContext).displayWebViewFragment(bundle);
						
						recordItemSelected(itemNext);
					}				
				});
			}
			else {
				// Invisible rather than gone, so it still takes up its half of the row.
				itemNextCell.setVisibility(View.INVISIBLE);
			}
			
			// When there is no partner the tag is null, which recordImpressions skips.
			itemNextCell.setTag(R.id.TAG_RSS_JSON, itemNext);
			
			row.addView(itemNextCell);
			
			// The row itself carries no item tag; recordImpressions uses that to recognise a
			// paired row and read both columns.
			mContent.addView(row);
		}
		catch(Exception ex) {
		}
	}
	
	//
	// getGridLayout() - Return the grid layout for a record position.
	//
	
	private String getGridLayout(int currentRecordPosition) {
		// Positions past the end of item-layouts reuse its last entry, and a missing or empty list
		// gives "horizontal". With ["verticalFullWidth","verticalHalfWidth"], position 0 is
		// vertical full width and every later position is vertical half width.
		String layout = "horizontal";
		
		try {
			JSONArray layouts = mStyle.getJSONArray("item-layouts");
			
			if ((layouts != null) && (layouts.length() > 0)) {
				if (currentRecordPosition < layouts.length()) {
					layout = layouts.getString(currentRecordPosition);
				}
				else {
					layout = layouts.getString(layouts.length() - 1);
				}
			}
		}
		catch(Exception ex) {
		}
		
		return layout;
	}
	
	//
	// onRSSGrid() - On RSS grid data.
	//
	
	private void onRSSGrid(Vector<JSONObject> items) {
		try {
			// Starts at -1 so the first item is looked up at position 0.
			int currentRecordPosition = -1;
			int groupRow = 0;
	    	
	    	for(Iterator<JSONObject> iterator = items.iterator(); iterator.hasNext(); ) {
	    		JSONObject item = iterator.next();
	    		
	    		currentRecordPosition++;
	    		
	    		String layout = getGridLayout(currentRecordPosition).toLowerCase();
				
					// Every grid item starts a new row number; a paired item reuses its partner's
					// number instead of taking one.
					groupRow++;
					
					item.put("row", groupRow);
					item.put("group_row", groupRow);					
					item.put("sub_group_name", General.getText(mFeed, "title").toUpperCase());
					item.put("sub_group_number", mTabIndex);
					item.put("sub_group_total", mTabTotal);
				
				// Layout names are compared in lower case. An unknown name adds no view but still
				// uses up a row number.
				switch(layout) {
					case "horizontal":
						mRows++;
						
						item.put("group_row_column", 1);							
						item.put("group_row_column_total", 1);
						
						configureHorizontalFullWidth(item);
						break;
					case "verticalfullwidth":
						mRows++;
						
						item.put("group_row_column", 1);							
						item.put("group_row_column_total", 1);
						
						configureVerticleFullWidth(item);
						break;
					// With items A, B, C and layouts [horizontal, verticalHalfWidth]: A is row 1
					// alone; B at position 1 is half width and position 2 also maps to half width,
					// so B and C share row 2 as columns 1 and 2 of 2, leaving mRows at 2.
					case "verticalhalfwidth":
						item.put("group_row_column_total", 1);										
						
						JSONObject itemNext = null;
						
						// Pair with the next item when it is also half-width.
						
						if (iterator.hasNext()) {
							// Only a next position that is also half width is taken as the
							// partner; otherwise the item sits alone with a column total of 1.
							if (getGridLayout(currentRecordPosition + 1).toLowerCase().equals("verticalhalfwidth")) {
								item.put("group_row_column_total", 2);										
								
				    			itemNext = iterator.next();
				    			
				    			itemNext.put("row", groupRow);
				    			itemNext.put("group_row", groupRow);										
				    			
								itemNext.put("group_row_column", 2);							
								itemNext.put("group_row_column_total", 2);
								
								itemNext.put("sub_group_name", General.getText(mFeed, "title").toUpperCase());
								itemNext.put("sub_group_number", mTabIndex);
								itemNext.put("sub_group_total", mTabTotal);
								
								// Skips the partner's position so the next item's layout lookup
								// stays aligned with its index.
								currentRecordPosition++;
							}
						}
						
						mRows++;
						
						item.put("group_row_column", 1);								
						
						configureVerticleHalfWidth(item, itemNext);
						break;
				}
			}
	    	
	    	// The impression pass starts only after all rows are in mContent.
	    	scheduleRecordImpressions();
		}
		catch(Exception ex) {
		}
	}
	
	//
	// removeCachedCarouselView() - Remove a cached carousel view.
	//
	
	private void removeCachedCarouselView() {
		// Removes the carousel cached for the current feed's URL, so the next carousel data builds
		// a new one.
		if (mCarouselViews != null) {
			mCarouselViews.remove(General.getText(mFeed, "content_url"));
		}
	}
	
	//
	// onRSSCarousel() - On RSS carousel data.
	//
	
	private void onRSSCarousel(Vector<JSONObject> items) {
		// Every cached carousel pauses scrolling; only the one for this feed resumes below.
		if (mCarouselViews == null) {
			mCarouselViews = new HashMap<String, View>();
		}
		else {
			for (Map.Entry<String, View> entry : mCarouselViews.entrySet()) {
				FeedStreamListEmbeddedRSSCarouselView view = (FeedStreamListEmbeddedRSSCarouselView)entry.getValue();
				
				view.pauseScrolling();
			}
		}
		
		String url = General.getText(mFeed, "content_url");
		
		// A cached carousel is re-added as is and ignores the new items; onRSS has already emptied
		// mContent.
		if (mCarouselViews.containsKey(url)) {
			FeedStreamListEmbeddedRSSCarouselView view = (FeedStreamListEmbeddedRSSCarouselView)mCarouselViews.get(url);
			
			view.resumeScrolling();
			
			mContent.addView(view);
		}
		else {
			FeedStreamListEmbeddedRSSCarouselView carousel = new FeedStreamListEmbeddedRSSCarouselView(mContext, mFragment);
			
			// Null items are skipped.
			for(JSONObject item : items) {
				if (item != null) {
					carousel.add(item);
				}
			}
			
			// Add info to stream.
			
			try {
				// mStream is the object given to setLayout, so these tab details are also seen by
				// anyone else holding it; they are set before the carousel is notified.
				mStream.put("position", mPosition);
				mStream.put("sub_group_name", General.getText(mFeed, "title").toUpperCase());
				mStream.put("sub_group_number", mTabIndex);
				mStream.put("sub_group_total", mTabTotal);
				mStream.put("title", General.getText(mFeed, "title"));
				mStream.put("content_url", General.getText(mFeed, "content_url"));
			}
			catch(Exception e) {
			}
			
			carousel.notifyDataSetChanged(mStream);
			
			mCarouselViews.put(url, carousel);
			
			mContent.addView(carousel);			
		}
		
		// Carousel mode gives the cell a gray background and drops the inner padding.
		mBorder.setBackgroundResource(R.color.color_medium_gray);
		mLayout.setPadding(0, 0, 0, 0);
	}
	
	//
	// onRSS() - On RSS data.
	//

	public void onRSS(Vector<JSONObject> items) {
		// For null or empty items the message cell is shown. Clearing mFeed means the next click,
		// even on the same tab, resets the content, and no refresh is scheduled.
		if ((items == null) || (items.size() == 0)) {
			initializeTabContent(false);
			
			mFeed = null;
		}
		else {
			clearTabContent();
			
			// Content is cleared before either builder runs, so grid rows and carousels never
			// stack up.
			if (mRSSLayout.equals("grid")) {
				onRSSGrid(items);
			}
			else if (mRSSLayout.equals("carousel")) {
				onRSSCarousel(items);
			}
			
			// A refresh is scheduled only after items arrived.
			scheduleAutomaticallyRefresh();
		}
	}
	
  	//
	// onImageCached() - On image cached.
	//

	@Override
	public void onImageCached(Uri path, Bitmap bitmap) {
	}	
	
	//
	// onShouldImageBeShown() - On should image be shown.
	//
	
	public boolean onShouldImageBeShown(ImageView image, Bitmap bitmap) {
		// Get dimensions.
		
		float iw = bitmap.getWidth();
		// The aspect ratio decides the scale. A 640 by 240 image gives 2.67, above 2, so it is
		// centred inside with no border; a 320 by 320 image gives 1, so it is cropped with the
		// border. A zero height with positive width gives infinity, which also counts as wide.
		float ih = bitmap.getHeight();
		
		float ar = iw / ih;
		
		if (ar > 2) {
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setBackgroundResource(0);			
		}
		else {
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setBackgroundResource(R.drawable.border);
		}
		
		// Always lets the image be shown; only the scale type and background change.
		return true;
	}
	
	//
	// recordImpressions() - Record impressions.
	//
	
	private void recordImpressions() {
		// Each pass creates a new Handler and runs after 1000 ms, then re-arms itself while the
		// field is still set.
		mImpressionsHandler = new Handler();
		
		mImpressionsHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					Rect rect = mFragment.getHitRect();
					
			    	for(int i = 0; i < mContent.getChildCount(); i++) {
			    		// Checked for each child so a cancel during the pass stops it part way.
			    		if (mImpressionsHandler == null) {
							break;
						}	    	
				    	
				    	View child = mContent.getChildAt(i);
				    	
						// A child is reported only while it is shown, intersects the visible area
						// and has not been reported since it last left the screen.
						if ((child.isShown()) && (child.getLocalVisibleRect(rect))) {
							if ((child.getTag(R.id.TAG_IMPRESSION_SENT) == null) || ((Boolean)child.getTag(R.id.TAG_IMPRESSION_SENT) == false)) {
								// Get clip id.
								
								String clipID = General.getText(mStream, "clip-id");
								
				    			JSONObject item = (JSONObject)child.getTag(R.id.TAG_RSS_JSON);
				    			
				    			// A missing tag marks a paired half-width row; each column is
				    			// reported on its own, and the row gets a single sent flag.
				    			if (item == null) {
				    				if (child instanceof LinearLayout) {
				    					View leftColumn = ((LinearLayout)child).getChildAt(0);
				    					View rightColumn = ((LinearLayout)child).getChildAt(1);
				    					
				    					item = (JSONObject)leftColumn.getTag(R.id.TAG_RSS_JSON);
				    					
				    					if (item != null) {
											mStream.put("row", Integer.valueOf(General.getText(item, "row", String.valueOf(0))));													
											
											mStream.put("group_row", Integer.valueOf(General.getText(item, "group_row", String.valueOf(0))));
											
											mStream.put("group_row_column", Integer.valueOf(General.getText(item, "group_row_column", String.valueOf(0))));
											
											mStream.put("group_row_column_total", Integer.valueOf(General.getText(item, "group_row_column_total", String.valueOf(0))));											
											
											mStream.put("sub_group_name", General.getText(item, "sub_group_name"));
											
											mStream.put("sub_group_number", Integer.valueOf(General.getText(item, "sub_group_number", String.valueOf(0))));
											
											mStream.put("sub_group_total", Integer.valueOf(General.getText(item, "sub_group_total", String.valueOf(0))));
											
											mFragment.collectFeedImpression(clipID, mStream, mPosition);
				    					}
				    					
				    					// The right column's tag is null when the row had no
				    					// partner, so only the left item is reported.
				    					item = (JSONObject)rightColumn.getTag(R.id.TAG_RSS_JSON);
				    					
				    					if (item != null) {
											mStream.put("row", Integer.valueOf(General.getText(item, "row", String.valueOf(0))));													
											
											mStream.put("group_row", Integer.valueOf(General.getText(item, "group_row", String.valueOf(0))));
											
											mStream.put("group_row_column", Integer.valueOf(General.getText(item, "group_row_column", String.valueOf(0))));
											
											mStream.put("group_row_column_total", Integer.valueOf(General.getText(item, "group_row_column_total", String.valueOf(0))));											
											
											mStream.put("sub_group_name", General.getText(item, "sub_group_name"));
											
											mStream.put("sub_group_number", Integer.valueOf(General.getText(item, "sub_group_number", String.valueOf(0))));
											
											mStream.put("sub_group_total", Integer.valueOf(General.getText(item, "sub_group_total", String.valueOf(0))));
											
											mFragment.collectFeedImpression(clipID, mStream, mPosition);
				    					}
				    					
						    			child.setTag(R.id.TAG_IMPRESSION_SENT, (Boolean)true);
				    				}
				    			}
				    			else {
									// A single-item row copies its fields onto mStream before
									// reporting; the same mStream is overwritten for each report.
									mStream.put("row", Integer.valueOf(General.getText(item, "row", String.valueOf(0))));													
									
									mStream.put("group_row", Integer.valueOf(General.getText(item, "group_row", String.valueOf(0))));
									
									mStream.put("group_row_column", Integer.valueOf(General.getText(item, "group_row_column", String.valueOf(0))));
									
									mStream.put("group_row_column_total", Integer.valueOf(General.getText(item, "group_row_column_total", String.valueOf(0))));
										
									mStream.put("sub_group_name", General.getText(item, "sub_group_name"));
									
									mStream.put("sub_group_number", Integer.valueOf(General.getText(item, "sub_group_number", String.valueOf(0))));
									
									mStream.put("sub_group_total", Integer.valueOf(General.getText(item, "sub_group_total", String.valueOf(0))));
									
									mFragment.collectFeedImpression(clipID, mStream, mPosition);
	
					    			child.setTag(R.id.TAG_IMPRESSION_SENT, (Boolean)true);				    			
				    			}
							}
						}
						else {
							// Leaving the screen clears the flag, so the row is reported again
							// when it comes back into view.
							child.setTag(R.id.TAG_IMPRESSION_SENT, (Boolean)false);
						}
			    	}		
			    	
			    	// A cancel during the pass leaves the field null, which ends the cycle here.
			    	if (mImpressionsHandler != null) {
				    	recordImpressions();
					}
				}
				catch(Exception ex) {
				}
			}
		}, 1000L);
	}
	
	//
	// cancelRecordImpressions() - Cancel record impressions.
	//
	
	private void cancelRecordImpressions() {
		// Setting the field to null is what the running pass checks, so it stops even if a run is
		// already under way.
		if (mImpressionsHandler != null) {
			mImpressionsHandler.removeMessages(0);
			mImpressionsHandler = null;
		}		
	}
	
	//
	// scheduleRecordImpressions() - Schedule record impressions.
	//
	
	private void scheduleRecordImpressions() {
		// Cancelling first keeps more than one pass from running at the same time.
		cancelRecordImpressions();
		
		recordImpressions();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// A timer that detach paused keeps its handler, so only a paused timer starts again.
		if (mImpressionsHandler != null) {
			scheduleRecordImpressions();
		}
		
		if (mAutomaticRefreshHandler != null) {
			scheduleAutomaticallyRefresh();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The pending runs are dropped but the handlers are kept, so attach can tell which timers
		// to start again.
		if (mImpressionsHandler != null) {
			mImpressionsHandler.removeMessages(0);
		}
		
		if (mAutomaticRefreshHandler != null) {
			mAutomaticRefreshHandler.removeMessages(0);
		}
		
		super.onDetachedFromWindow();
	}
	
	//
	// automaticallyRefresh() - Automatically refresh.
	//
	
	private void automaticallyRefresh() {
		if (mFeed != null) {
			// refresh_interval is in seconds and 0, the default, turns refresh off; "30" gives a
			// 30000 ms delay.
			long interval = Integer.valueOf(General.getText(mFeed, "refresh_interval", String.valueOf(0)));
			
			if (interval > 0) {
				mAutomaticRefreshHandler = new Handler();
				
				mAutomaticRefreshHandler.postDelayed(new Runnable() {
					public void run() {
						// A cancel during the wait nulls the field, so the run does nothing.
						if (mAutomaticRefreshHandler != null) {
							if (mRSSLayout.equals("carousel")) {
								// The cached carousel is removed so the refreshed items build a
								// new carousel instead of showing the old one again.
								removeCachedCarouselView();
							}
							
							// Refetches the current feed; because it is the same feed, no loading
							// cell replaces the shown items.
							onTabClick(mFeed, mTabIndex);
						}
					}
				}, interval * 1000L);
			}
		}
	}
	
	//
	// cancelAutomaticallyRefresh() - Cancel automatic refresh.
	//
	
	private void cancelAutomaticallyRefresh() {
		// Nulling the field tells a refresh already queued to do nothing and tells
		// onAttachedToWindow not to restart it.
		if (mAutomaticRefreshHandler != null) {
			mAutomaticRefreshHandler.removeMessages(0);
			mAutomaticRefreshHandler = null;
		}		
	}
	
	//
	// scheduleAutomaticallyRefresh() - Schedule automatic refresh.
	//
	
	private void scheduleAutomaticallyRefresh() {
		// Cancelling first keeps only one refresh pending.
		cancelAutomaticallyRefresh();
		
		automaticallyRefresh();
	}		
}
