/*
 * Builds one row of a podcast show list, optionally with a category header line. The constructor's
 * showCategory flag decides which layout is inflated and whether the category label exists.
 * setLayout then fills the title, description and thumbnail from a show JSON object and stores the
 * other fields for the getters. The thumbnail is fetched through the shared image manager with
 * this cell as the callback. showProgress toggles a spinner, which setLayout hides on every bind.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

public class PodcastShowCell extends RelativeLayout implements IImageDownloaderCallback {
	/**
	 * Width and height passed to the image manager when requesting a show thumbnail.
	 */
	public static final int PODCAST_SHOW_IMAGE_WIDTH = 360;
	public static final int PODCAST_SHOW_IMAGE_HEIGHT = 360;
	Context context = null;
	/**
	 * Fixed at construction. mCategoryName is looked up only when this is true, so otherwise it
	 * stays null.
	 */
	private boolean showCategory = false;
	private TextView mCategoryName;
	private RelativeLayout mShowView;
	private ImageView mThumbnail;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private TextView mDescription;
	private String mCategory;
	private String mStationFeedCode;
	private String mStationCallSign;
	private String mImageURL;
	private String mEpisodesURL;
	private String mSubtitle;
	private int mPosition;
	
	public PodcastShowCell(Context context, boolean showCategory)
	{
		super(context);
		try{General.Log.v();} catch (Exception ex){}
		this.context = context;
		this.showCategory = showCategory;
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		try{General.Log.v();} catch (Exception ex){}

		if(showCategory == true){
			// Unlike the plain layout, the category layout carries the category label. Both
			// layouts must provide the thumbnail, progress bar, title and description ids looked
			// up below.
			mShowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.podcast_show_category_cell, this);
			mCategoryName = (TextView)findViewById(R.id.category);
			mCategoryName.setSelected(true);	
		}else{
			mShowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.podcast_show_cell, this);
		}
		

		mThumbnail = (ImageView)findViewById(R.id.thumbnail);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypefaceBold());
		mTitle.setSelected(true);
		
		mDescription = (TextView)findViewById(R.id.description);
		mDescription.setTypeface(LocalModel.getTypeface());
		mDescription.setSelected(true);
	}

	/**
	 * position is stored only for getPosition, so a caller can map a cell back to its list index.
	 */
	public void setLayout(int position, JSONObject show)
	{
		try{General.Log.v();} catch (Exception ex){}
		showProgress(false);
		
		mPosition = position;
		
		mCategory = General.getText(show, "category");
		
		// An empty category gives the station name alone; otherwise the two are joined. For
		// example, category "News" and station "WXYZ" give "News - WXYZ".
		if(TextUtils.isEmpty(mCategory)){
			mCategory = General.getText(show, "station_name");
		}else{
			mCategory = String.format("%s - %s", mCategory, General.getText(show, "station_name"));
		}
		
		// Guarded because the label exists only in the category layout.
		if(showCategory == true){
			mCategoryName.setText(mCategory);
		}
		
		// Clearing the bitmap first keeps a reused cell from showing the previous show's image
		// while the download runs.
		mThumbnail.setImageBitmap(null);
        LocalModel.getSharedImageManager().download(General.getText(show, "image_url"), PODCAST_SHOW_IMAGE_WIDTH, PODCAST_SHOW_IMAGE_HEIGHT, mThumbnail, null, this);
		
		mTitle.setText(General.getText(show, "title"));
		mSubtitle = General.getText(show, "subtitle");
		// The description passes through General.cleanText before display. getDescription reads it
		// back from the view, so callers get the cleaned text rather than the raw field.
		mDescription.setText(General.cleanText(General.getText(show, "description")));
		mStationFeedCode = General.getText(show, "station_feed_code");
		mStationCallSign = General.getText(show, "station_call_sign");
		mImageURL = General.getText(show, "image_url");
		mEpisodesURL = General.getText(show, "episodes_url");
	}

	/**
	 * INVISIBLE keeps the spinner's space in the layout, so the row does not shift when it
	 * toggles.
	 */
	public void showProgress(Boolean progress)
	{
		try{General.Log.v();} catch (Exception ex){}
		if(progress)
		{
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public int getPosition()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPosition);
	}
	
	public String getTitle()
	{
		try{General.Log.v();} catch (Exception ex){}
		// Read back from the text view, so this reflects the title from the last bind.
		return(String.valueOf(mTitle.getText()));
	}
	
	public String getSubtitle()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mSubtitle);
	}
	
	public String getCategory()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mCategory);
	}
	
	public String getDescription()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(String.valueOf(mDescription.getText()));
	}
	
	public String getStationFeedCode(){
		try{General.Log.v();} catch (Exception ex){}
		return(mStationFeedCode);
	}
	
	public String getStationCallSign(){
		try{General.Log.v();} catch (Exception ex){}
		return(mStationCallSign);
	}

	/**
	 * 
	 * @return URL
	 */
	public String getImageURL()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mImageURL);
	}
	
	/**
	 * 
	 * @return URL
	 */
	public String getEpisodesURL()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mEpisodesURL);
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
		try{General.Log.v();} catch (Exception ex){}
		// Gives the thumbnail a gray backdrop. Returning true on every call lets the manager
		// always display the image.
		imageView.setBackgroundResource(R.color.color_gray);
		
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
