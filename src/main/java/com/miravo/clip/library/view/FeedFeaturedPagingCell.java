/*
 * Shows one page of the featured carousel as a fragment whose content comes entirely from its
 * arguments bundle. loadPayload parses the item JSON string into the page index, page total and
 * featured object. onCreateView then picks a wide banner layout or a square cover layout, and
 * onViewCreated fills the image, title and subtitle and installs the click handler. The
 * FeedFragment passed to set receives clicks and impression reports, so set must be called before
 * the cell is clicked or enabled.
 */
package com.miravo.clip.library.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

public class FeedFeaturedPagingCell extends BaseFragment implements IHorizontalPagingView, IImageDownloaderCallback {

	private int mPage;
	private int mPageTotal;
	private ImageView mThumbnail;
	private TextView mTitle;
	private TextView mSubtitle;
	/**
	 * Non-empty only when the item carries a banner image, and both the layout choice and the
	 * requested image size depend on it.
	 */
	private String mFeaturedBannerURL;

	private FeedFeaturedJSONObject mFeedFeaturedJSONObject;
	private View mFeedFeaturedPagingCell;
	private FeedFragment mFeedFragment = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		try { General.Log.v(); } catch (Exception e) { }
		
		loadPayload();
		
		// Without a parsed object no view is inflated and null is returned, and the later
		// callbacks check the same object before touching any views.
		if (mFeedFeaturedJSONObject != null) {
			mFeaturedBannerURL = General.getText(mFeedFeaturedJSONObject, "featured_banner_image_url");
			if (mFeaturedBannerURL != null && mFeaturedBannerURL.length() > 0) {
				mFeedFeaturedPagingCell  = LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_wide_cover_flow, null);
			} else {
				mFeedFeaturedPagingCell  = LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_cover_flow, null);
			}
	
			mThumbnail = (ImageView) mFeedFeaturedPagingCell.findViewById(R.id.thumbnail);
			mTitle = (TextView) mFeedFeaturedPagingCell.findViewById(R.id.title);
			mSubtitle = (TextView) mFeedFeaturedPagingCell.findViewById(R.id.sub_title);
		}

		return mFeedFeaturedPagingCell;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)	{
		
		super.onViewCreated(view, savedInstanceState);
		
		try { General.Log.v(); } catch (Exception e) { }
		
		if (mFeedFeaturedJSONObject != null) {
			if (mFeaturedBannerURL != null && mFeaturedBannerURL.length() > 0) {
				// Banner pages request a 640 by 240 image and cover pages a 640 by 640 one, with
				// this fragment passed as the download callback.
				LocalModel.getSharedImageManager().download(mFeaturedBannerURL, 640, 240, mThumbnail, null, this);
			} else {
				LocalModel.getSharedImageManager().download(General.getText(mFeedFeaturedJSONObject, "detail-image-url"), 640, 640, mThumbnail, null, this);
			}
			mTitle.setTypeface(LocalModel.getArtistTypefaceBold());
			mTitle.setSelected(true);
			mTitle.setText(General.getText(mFeedFeaturedJSONObject, "clip-title"));
	
			mSubtitle.setTypeface(LocalModel.getArtistTypeface());
			mSubtitle.setSelected(true);
			mSubtitle.setText(General.getText(mFeedFeaturedJSONObject, "clip-subtitle"));
	
			// Final copy so the anonymous listener and the delayed runnable can reach the inflated
			// view.
			final View feedFeaturedPagingView = mFeedFeaturedPagingCell;
			mFeedFeaturedPagingCell.setOnClickListener(new View.OnClickListener() {
	
				/**
				 * The on click method for the cell.  Will check for haptic feedback
				 */
				@Override
				public void onClick(View view) {
	
					try { General.Log.v(); } catch (Exception e) { }
	
					try {
						if (view.isHapticFeedbackEnabled()) {
							view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					} catch (Exception e) {
						try { General.Log.w(e.getMessage()); } catch (Exception f) { }
					}
	
					// The spinner is shown at once and hidden by a Handler after 2000 ms,
					// independent of how long the click takes to handle.
					feedFeaturedPagingView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
	
							feedFeaturedPagingView.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
						}
					}, 2000);
	
					// Passes the zero-based page index of this item along with its data.
					mFeedFragment.featuredClicked(mFeedFeaturedJSONObject, mPage);
				}
			});
		}
	}

	@Override
	public void onEnable() {
		
		super.onEnable();
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Impressions are only collected while the view is actually shown and the drawer is
		// closed.
		if (mFeedFeaturedPagingCell != null && mFeedFeaturedPagingCell.isShown() && !getMainActivity().isDrawerOpen()) {
			String clipId = General.getText(mFeedFeaturedJSONObject, "clip-id");
			// Pages are reported one-based, so the first page (mPage 0) is sent as 1, alongside
			// the page total.
			mFeedFragment.collectFeaturedImpressions(clipId, mFeedFeaturedJSONObject, mPage + 1, 2, 2, mPage + 1, mPageTotal);
		}
	}

	/**
	 * Reads the page, total and object entries built by FeedFeaturedPagingView.refreshItems. If
	 * any entry is missing or malformed, the exception is only logged and the featured object
	 * stays null, because it is parsed last.
	 */
	private void loadPayload() {

		try { General.Log.v(); } catch (Exception e) { }
		
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			JSONObject item;
			try {
				item = new JSONObject(bundle.getString("item"));
	
				mPage = item.getInt("page");
				mPageTotal = item.getInt("total");
				mFeedFeaturedJSONObject = new FeedFeaturedJSONObject(item.getString("object"));
			} catch (Exception e) {
				try { General.Log.v(e.toString()); } catch (Exception f) { }
			}
		}
	}
	
	@Override
	protected void configureNavigationMenu() {
		
		// NOP
	}
	
	@Override
	protected void onNetworkAvailable() {
		
		// NOP
	}
	
	@Override
	protected void onNetworkUnvailable() {
		
		// NOP
	}
	
	@Override
	protected void onAppPreferencesChanged(String key, String value) {

		// NOP
	}

	//
	// INTERFACES
	//
	
	@Override
	public void set(Fragment activity) {

		try { General.Log.v(); } catch (Exception e) { }

		// The owner must be a FeedFragment, since it handles clicks and impressions.
		mFeedFragment = (FeedFragment) activity;
	}
	
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Always lets the downloaded bitmap be shown.
		return true;
	}

	@Override
	public void onImageCached(Uri uri, Bitmap bitmap) {
		
		// NOP		
	}

}
