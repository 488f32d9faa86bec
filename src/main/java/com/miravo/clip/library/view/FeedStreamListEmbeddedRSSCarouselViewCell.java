/*
 * Shows one page of a horizontal carousel of RSS items inside a feed as a fragment with a
 * thumbnail and a title, and opens the item's URL externally when tapped. set() must give it its
 * FeedFragment before the view is created, because loadPayload uses that fragment to wrap the
 * stream object parsed from the "item" argument. The wrapped stream is then stamped with this
 * page's row and column. The impression sent in onEnable and the selection record sent after a
 * click both read those values. Image loading reports back through the downloader callback methods
 * at the end.
 */
package com.miravo.clip.library.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

public class FeedStreamListEmbeddedRSSCarouselViewCell extends BaseFragment implements IHorizontalPagingView, IImageDownloaderCallback {

	// --------------------------------------------------------------------------------------------- //
	//																								 //
	//																								 //
	//							 ===== D E C L A R A T I O N   S E C T I O N =====					 //
	//																								 //
	//																								 //
	// --------------------------------------------------------------------------------------------- //

	private View mFeedEmbeddedRSSPagingCell;
	/**
	 * Stream metadata wrapped by the FeedFragment, with the carousel position fields added in
	 * loadPayload; the impression and click records both read it.
	 */
	private FeedStreamJSONObject mStream = null;
	private FeedFragment mFeedFragment = null;
	
	private JSONObject mItem;
	private TextView mTitle;
	private ImageView mThumbnail;
	/**
	 * Zero-based page index from the payload; it is stored shifted by one as the stream's column.
	 */
	private int mPage;
	
	// --------------------------------------------------------------------------------------------- //
	//																								 //
	//																								 //
	//									  ===== M E T H O D   S E C T I O N =====					 //
	//																								 //
	//																								 //
	// --------------------------------------------------------------------------------------------- //
	
	// ----------------------------------------------------------------------------------------------//
	//
	//		Class Instance and Constructor Method Section
	//
	// ----------------------------------------------------------------------------------------------//
	
	public FeedStreamListEmbeddedRSSCarouselViewCell() {
	}
	
	// ----------------------------------------------------------------------------------------------//
	//
	//		BaseFragment Overrides
	//
	// ----------------------------------------------------------------------------------------------//
		
	@Override
	protected void configureNavigationMenu() {

	}

	@Override
	protected void onNetworkUnvailable() {

	}

	@Override
	protected void onNetworkAvailable() {

	}
	
	@Override
	protected void onAppPreferencesChanged(String key, String value) {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try {General.Log.v();}catch(Exception ignored){};
		
		// The payload must be parsed before inflation, because the cell is only built when an item
		// was found.
		loadPayload();

		// If the arguments are missing or parsing failed before the item was set, nothing is
		// inflated and the method returns null, so the page shows no view.
		if (mItem != null) {
			// Inflating with a null parent means layout parameters on the layout's root element
			// are not applied here; the paging container decides the cell's size.
			mFeedEmbeddedRSSPagingCell = LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_embedded_rss_stream_carousel, null);
			mThumbnail = (ImageView)mFeedEmbeddedRSSPagingCell.findViewById(R.id.thumbnail);
			mTitle = (TextView)mFeedEmbeddedRSSPagingCell.findViewById(R.id.title);
		}
		return mFeedEmbeddedRSSPagingCell;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {General.Log.v();}catch(Exception ignored){};

		if (mItem != null) {
			// The item's keys are these full adapter-style constant strings, so the item JSON must
			// use the same literal keys for the thumbnail, subtitle and URL.
			String thumbnailUrl = General.getText(mItem, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
			if (TextUtils.isEmpty(thumbnailUrl) == false) {
				// The image is requested at 320 by 320 into the thumbnail view with this fragment
				// as callback; when there is no URL the view keeps what the layout gives it.
				LocalModel.getSharedImageManager().download(thumbnailUrl, 320, 320, mThumbnail, null, this);
			}
			mTitle.setText(General.getText(mItem, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));

			//
			// Click anywhere on the view and we'll open in external browser
			//
			mFeedEmbeddedRSSPagingCell.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")					
				@Override
				public void onClick(View feedStreamListEmbeddedRSSCarouselView) {
					try {General.Log.v();}catch(Exception ignored){};
					
					try {
						if (feedStreamListEmbeddedRSSCarouselView.isHapticFeedbackEnabled()) {
				            feedStreamListEmbeddedRSSCarouselView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					}catch(Exception e) {
						try {General.Log.w(e.getMessage());}catch(Exception ignored){}			
					}

					// The web view fragment is given the subtitle as its title and the episode
					// URL, with "open_external" passed as the string "true" rather than a boolean.
					Bundle bundle = new Bundle();
					bundle.putString("title", General.getText(mItem, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					bundle.putString("open_external", String.valueOf(true));
					bundle.putString("url", General.getText(mItem, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					getMainActivity().displayWebViewFragment(bundle);
					// Called after the web view is requested; the record itself is posted to run
					// later, so it does not delay the navigation.
					recordItemSelected();
				}
			});			
		}
	}
	
	// ----------------------------------------------------------------------------------------------//
	//
	//		Class Implementation Section
	//
	// ----------------------------------------------------------------------------------------------//
		
	@Override
	public void onEnable() {
		super.onEnable();
		try {General.Log.v();}catch(Exception ignored){};
		
		// An impression is only counted when the cell exists, is actually visible on screen, and
		// the navigation drawer is closed.
		if (mFeedEmbeddedRSSPagingCell != null && mFeedEmbeddedRSSPagingCell.isShown() && getMainActivity().isDrawerOpen() == false) {
			//
			// Send Impression
			//
			String clipId = General.getText(mStream, "clip-id");
			String position = General.getText(mStream, "position");
			// Integer.valueOf needs "position" to hold a numeric string; a missing or non-numeric
			// value throws here.
			mFeedFragment.collectFeedImpression(clipId, mStream, Integer.valueOf(position));
			
			//
			//  Animate the title
			//
			mTitle.setSelected(false);		
			// The title's selected state is cleared and then set again 3.5 seconds later; on a
			// TextView, selection is what starts a marquee when the layout enables one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mTitle.setSelected(true);
				}
			}, 3500);			
		}
	}
	
	@Override
	public void set(Fragment fragment) {
		try {General.Log.v();}catch(Exception ignored){};
		
		// The fragment must be a FeedFragment or this cast throws, and it has to be set before
		// onCreateView, because loadPayload calls into it.
		mFeedFragment = (FeedFragment)fragment;
	}
	
	private void loadPayload() {
		try {General.Log.v();}catch(Exception ignored){};

		Bundle arguments = getArguments();
		if (arguments != null) {		
			try {
				// The "item" argument is a JSON string holding "page", "object" (the item as a
				// JSON string), "total" and "stream" (also a JSON string).
				JSONObject itemHolder = new JSONObject(arguments.getString("item"));
				mPage = itemHolder.getInt("page");
				mItem = new JSONObject(itemHolder.getString("object"));	
				int total = itemHolder.getInt("total");
				mStream = mFeedFragment.feedStreamJSONObject(new JSONObject(itemHolder.getString("stream")));
				mStream.put("row", 1);
				mStream.put("group_row", 1);
				// The column is one-based: page 0 of a 5-page carousel becomes group_row_column 1
				// with group_row_column_total 5, and row and group_row are always 1.
				mStream.put("group_row_column", mPage + 1);
				mStream.put("group_row_column_total", total);
			}catch(Exception ignore) {
				try {General.Log.v(ignore.toString());}catch(Exception ignored){};
			}
		}
	}
	
	private void recordItemSelected() {
		try {General.Log.v();}catch(Exception ignored){};

		//
		//	Click
		//
		new Handler().post(new Runnable() {
			@Override
			public void run() {	
				String clipID = General.getText(mStream, "clip-id");
		
				// Each numeric field passes "0" as the fallback text, so a missing key is recorded
				// as 0 instead of failing to parse.
				int groupNumber = Integer.valueOf(General.getText(mStream, "group_number", String.valueOf(0)));
				int groupRow = Integer.valueOf(General.getText(mStream, "group_row", String.valueOf(0)));
				int groupRowColumn = Integer.valueOf(General.getText(mStream, "group_row_column", String.valueOf(0)));
				int groupRowColumnTotal = Integer.valueOf(General.getText(mStream, "group_row_column_total", String.valueOf(0)));
						
				String dataName = General.getText(mItem, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
				// The episode URL doubles as the data identifier, and the subtitle is used as the
				// data name.
				String dataID = General.getText(mItem, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
				
				int position = Integer.valueOf(General.getText(mStream, "position", String.valueOf(0)));
				int row = Integer.valueOf(General.getText(mStream, "row", String.valueOf(0)));
				
				String contentName = General.getText(mStream, "title");
				String contentID = General.getText(mStream, "content_url");
				
				String subGroupName = General.getText(mStream, "sub_group_name");
				int subGroupNumber = Integer.valueOf(General.getText(mStream, "sub_group_number", String.valueOf(0)));
				int subGroupTotal = Integer.valueOf(General.getText(mStream, "sub_group_total", String.valueOf(0)));
						
				FeedFragment.flushRSSItemSelectedImpression(
						getResources(), 
						clipID, 
						groupNumber,
						groupRow,
						groupRowColumn,
						groupRowColumnTotal,
						dataName,
						dataID,
						position,
						row,
						contentName,
						contentID,
						subGroupName,
						subGroupNumber,
						subGroupTotal);						
			}
		});				
	}
	
	// --------------------------------------------------------------------------------------------- //
	//																								 //
	//																								 //
	//							 ===== I M A G E   C A C H E   C L A S S =====						 //
	//																								 //
	//																								 //
	// --------------------------------------------------------------------------------------------- //
	
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
		try {General.Log.v();}catch(Exception ignored){};

		// Always true, so every bitmap the downloader delivers is placed in the thumbnail.
		return (true);
	}
	
	@Override
	public void onImageCached(Uri uri, Bitmap bitmap) {
				
	}
}
