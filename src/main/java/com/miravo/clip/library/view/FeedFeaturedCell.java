/*
 * Builds one featured row of the feed by inflating the feed_cell_featured layout into this
 * RelativeLayout and filling it from a FeedFeaturedJSONObject. The constructor wires up the child
 * views once. setLayout is then called with each item to load the thumbnail, pick a background and
 * text colour, and set the title and subtitle. The owning FeedFragment only decides which
 * background selector is used when the item has no colour of its own, and showProgress and
 * showConsumed toggle the spinner and logo.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class FeedFeaturedCell extends RelativeLayout {

	/**
	 * Read in setLayout through isArtistFeed, so it must not be null when an item without a
	 * background colour is shown.
	 */
	private FeedFragment mFragment = null;
	
	private RelativeLayout mContent;
	private ImageView mThumbnail;
	private TextView mFeaturedTitle;
	private TextView mFeaturedDescription;
	private ImageView mFeaturedBackgroundFade;
	private ImageView mFeaturedBackgroundOverlay;
	private TextView mClipLogo;
	private ProgressBar mProgressBar;

	Context context = null;
	
	public FeedFeaturedCell(Context context, FeedFragment fragment) {
		super(context);

		this.context = context;
		mFragment = fragment;
		
		configureView(context);
	}
	
	private void configureView(Context context) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		LayoutInflater.from(context).inflate(R.layout.feed_cell_featured, this);
		
		mContent = (RelativeLayout) findViewById(R.id.content);
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		mFeaturedTitle = (TextView) findViewById(R.id.title);
		mFeaturedTitle.setTypeface(LocalModel.getTypeface());
		
		mFeaturedDescription = (TextView) findViewById(R.id.description);
		mFeaturedDescription.setTypeface(LocalModel.getTypeface());
		
		mFeaturedBackgroundFade = (ImageView) findViewById(R.id.background_fade);
		// The fade and overlay stay hidden until setLayout decides between the item's own colour
		// and the default selector.
		mFeaturedBackgroundFade.setVisibility(View.INVISIBLE);

		mFeaturedBackgroundOverlay = (ImageView) findViewById(R.id.background_overlay);
		mFeaturedBackgroundOverlay.setVisibility(View.INVISIBLE);

		mClipLogo = (TextView) findViewById(R.id.clip_logo);
		mClipLogo.setTypeface(LocalModel.getClipAppTypeface());
		mClipLogo.setText(getResources().getString(R.string.icon_cliplogo));
	}

	/**
	 * Every view is reset here, including the progress bar and the logo, so a reused cell shows
	 * nothing from its previous item.
	 */
	public void setLayout(FeedFeaturedJSONObject object) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		LocalModel.getSharedImageManager().download(General.getText(object, "thumbnail-image"), -1, -1, mThumbnail, null, null);

		showProgress(false);
		
		String backgroundColor = General.getText(object, "clip-background-color", null);
		// With no usable colour, the overlay is shown and a drawable selector is used instead, the
		// artist variant when the fragment is an artist feed.
		if ( (backgroundColor == null) || (backgroundColor.trim().length() == 0) ) {
			
			mFeaturedBackgroundOverlay.setVisibility(View.VISIBLE);
			
			if (mFragment.isArtistFeed()) {
				mContent.setBackgroundResource(R.drawable.list_featured_selector_artist);
			} else {
				mContent.setBackgroundResource(R.drawable.list_featured_selector);
			}
			
		} else {

			mFeaturedBackgroundOverlay.setVisibility(View.INVISIBLE);

			// A bare hex value such as ff8800 becomes #ff8800 so Color.parseColor accepts it.
			if (!backgroundColor.contains("#")) {
				backgroundColor = String.format("#%s", backgroundColor);
			}

			// Color.parseColor throws on an unrecognised string, and the background is then left
			// as it was.
			try {
				mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
			} catch (Exception e) {
				// NOP
			}
		}
		
		String textColor = General.getText(object, "clip-text-color", null);
		if ( (textColor == null) || (textColor.trim().length() == 0) ) {
			// A missing or blank text colour falls back to the color_white resource, read as a
			// string so it goes through the same parse below.
			textColor = getResources().getString(R.color.color_white);
		} else {
			if (!textColor.contains("#")) {
				textColor = String.format("#%s", textColor);
			}
		}
		
		try {
			mFeaturedTitle.setTextColor(Color.parseColor(textColor));
		} catch (Exception e) {
			// NOP
		}
		
		mFeaturedTitle.setText(General.getText(object, "clip-title"));
		mFeaturedTitle.setSelected(true);
		
		try {
			mFeaturedDescription.setTextColor(Color.parseColor(textColor));
		} catch (Exception e) {
			// NOP
		}

		mFeaturedDescription.setText(General.getText(object, "clip-subtitle"));
		mFeaturedDescription.setSelected(true);

		showConsumed(false);
	}
	
	public void showConsumed(Boolean consumed) {
		
		try { General.Log.v(); } catch (Exception e) { }

		if (consumed) {
			mClipLogo.setVisibility(View.VISIBLE);
		} else {
			mClipLogo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not shift
	 * the other views.
	 */
	public void showProgress(Boolean progress) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		if (progress) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
}
