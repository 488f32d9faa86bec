/*
 * Builds a portal tile for one station, showing now-playing artwork, title and subtitle, a station
 * logo and an optional sponsored page. setLayout reads a station JSON object. Its now_playing
 * object supplies the colors, artwork and text; when that object cannot be read, the tile falls
 * back to the station's tile image and name. A fade-out of the artwork can be started through
 * General.fadeViewOut with the listener given at construction. onShouldImageBeShown clears
 * animations when new artwork arrives.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.PortalStationJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalStationCell extends RelativeLayout implements IImageDownloaderCallback {
	General.IFadeViewCallback mListener = null;
	/**
	 * Keys read from the station JSON. The value under FADE_OUT_TAG becomes the artwork view's
	 * tag.
	 */
	public static final String SPONSORED_PAGE_URL = "sponsored_page_url";	
	public static final String SPONSORED_PAGE_TIME = "sponsored_page_time";	
	public static final String FADE_OUT_DURATION = "fade_out_duration";	
	public static final String FADE_OUT_TAG = "fade_out_tag";
	private RelativeLayout mStationView;
	Context mContext = null;
	private String mSponsoredPageURL;
	private String mSponsoredPageTime;
	private ImageView mAlbumThumbnail;
	private ImageView mStationThumbnail;
	private TextView mLocked;
	private TextView mAlbum;
	private TextView mArtist;
	private ProgressBar mProgressBar;
	
	public PortalStationCell(Context context, General.IFadeViewCallback listener)
	{
		super(context);
		mContext = context;
		mListener = listener;
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		mStationView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.portal_cell_station, this);
		
		mAlbumThumbnail = (ImageView)findViewById(R.id.thumbnail);
		mStationThumbnail = (ImageView)findViewById(R.id.station_thumbnail);
		
		mLocked = (TextView)findViewById(R.id.locked);
		mLocked.setTypeface(LocalModel.getClipAppTypeface());
		mLocked.setTextColor(Color.parseColor(getResources().getString(R.color.color_fluorescent_orange)));
		mLocked.setText(getResources().getString(R.string.icon_privacy));
		mLocked.setTextSize(10.0f);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		mAlbum = (TextView)findViewById(R.id.streamTitle);
		mAlbum.setTypeface(LocalModel.getTypeface());
		
		mArtist = (TextView)findViewById(R.id.streamDescription);
		mArtist.setTypeface(LocalModel.getTypeface());
	}
	
	public void setLayout(PortalStationJSONObject station)
	{
		showProgress(false);

		// The tag defaults to "-1" when the station has no fade tag.
		mAlbumThumbnail.setTag(General.getText(station, FADE_OUT_TAG, String.valueOf(-1)));
		// The lock glyph is hidden on every bind, and nothing in this class shows it again.
		mLocked.setVisibility(View.GONE);
		try
		{
			// Throws JSONException when now_playing is missing or is not an object, which sends
			// control to the fallback in the catch block.
			JSONObject nowPlaying = station.getJSONObject("now_playing");

			String backgroundColor = General.getText(nowPlaying, "background_color", null);
			if (backgroundColor == null)
			{
				mStationView.setBackgroundResource(R.drawable.list_selector);
			}
			else
			{
				// Colors may arrive without a leading '#'. For example, "1E90FF" becomes "#1E90FF"
				// before parsing.
				if (backgroundColor.contains("#") == false)
				{
					backgroundColor = String.format("#%s", backgroundColor);
				}
				mStationView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
			}

			mAlbumThumbnail.setImageBitmap(null);
	        // Passes -1 for both sizes, unlike the fixed size used for show thumbnails. This cell
	        // receives the callbacks.
	        LocalModel.getSharedImageManager().download(General.getText(nowPlaying, "thumbnail-image"), -1, -1, mAlbumThumbnail, null, this);
	        
	        String textColor = General.getText(nowPlaying, "text_color", null);
			if (textColor == null)
			{
				mAlbum.setTextColor(Color.parseColor("#454545"));
				mArtist.setTextColor(Color.parseColor("#454545"));
			}
			else
			{
				if (textColor.contains("#") == false)
				{
					textColor = String.format("#%s", textColor);
				}
				mAlbum.setTextColor(Color.parseColor(textColor));
				mArtist.setTextColor(Color.parseColor(textColor));				
			}

			String album = General.getText(nowPlaying, "clip-title");
			// A missing title or subtitle shows as empty text rather than null.
			mAlbum.setText(album != null ? album : "");
			mAlbum.setSelected(true);
			
			String artist = General.getText(nowPlaying, "clip-subtitle");
			mArtist.setText(artist != null ? artist : "");
			mArtist.setSelected(true);
		}
		catch (JSONException ex)
		{
			// Fallback path: the station's tile image comes through the private image manager, and
			// the station name replaces the title. The background is not touched here, so a reused
			// tile keeps the background from its previous bind.
			mAlbumThumbnail.setImageBitmap(null);
	        LocalModel.getPrivateImageManager().download(General.getText(station, "tile_url"), -1, -1, mAlbumThumbnail, null, this);
			mAlbum.setTextColor(Color.parseColor("#454545"));
			mArtist.setTextColor(Color.parseColor("#454545"));
			mAlbum.setText(General.getText(station, "name"));
			mArtist.setText("");
		}

        // The logo loads on every bind with no callback, so its display does not pass through
        // onShouldImageBeShown.
        LocalModel.getPrivateImageManager().download(General.getText(station, "small_logo_url"), -1, -1, mStationThumbnail, null, null);

		// The duration is read as text, with "0" when absent. Only a positive value starts a fade;
		// for example, "1500" fades and "0" does not.
		Long fadeOutDuration = Long.valueOf(General.getText(station, FADE_OUT_DURATION, String.valueOf(0)));
		if (fadeOutDuration > 0)
		{
			mAlbumThumbnail.setTag(General.getText(station, FADE_OUT_TAG, String.valueOf(-1)));
			General.fadeViewOut(mListener, mAlbumThumbnail, 0.2f, fadeOutDuration, true);
		}
		
		// Null when the station has no sponsored page; the getters below return these values as
		// stored.
		mSponsoredPageURL = General.getText(station, SPONSORED_PAGE_URL, null);
		mSponsoredPageTime = General.getText(station, SPONSORED_PAGE_TIME, null);
	}
	
	public void showProgress(Boolean progress)
	{
		if(progress)
		{
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the spinner's space, so the tile does not shift when it toggles.
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public String getSponsoredPageURL()
	{
		return(mSponsoredPageURL);
	}
	
	public String getSponsoredPageTime()
	{
		return(mSponsoredPageTime);
	}

	/**
	 * Called by external means to establish if the downloaded image should be shown.
	 * @param (ImageView) imageView - A reference to the ImageView holding the image.
	 * @param (Bitmap) bitmap - A reference to the now cached image's Bitmap.
	 * @return (boolean) A flag indicating if the image should be shown.
	 * 
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap)
	{
		// Stops any animation attached to the image view, so artwork delivered during a fade shows
		// at once.
		imageView.clearAnimation();
		return(true);
	}
	
	/**
	 * Called by external means once the image has been successfully cached.
	 * @param (Uri) uri - The Uri of the now cached image.
	 * @param (Bitmap) bitmap - A reference to the now cached image's Bitmap.
	 */
	@Override
	public void onImageCached(Uri uri, Bitmap bitmap)
	{
		
	}
}
