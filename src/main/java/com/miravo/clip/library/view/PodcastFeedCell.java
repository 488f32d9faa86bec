/*
 * Builds one row of a podcast episode list from a JSON episode record. Each constructor inflates
 * the row layout and sets its fonts through configureView. setLayout then copies the episode
 * fields into private strings, shows a resume glyph when cached playback progress exists, and
 * picks the row's background and text colors. The getters return whatever the last setLayout
 * stored, so callers read them only after the row has been bound.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastFeedCell extends RelativeLayout {
	Context context = null;
	private RelativeLayout mContent;
	private TextView mTitle;
	private TextView mResume;
	private TextView mSubtitle;
	/**
	 * Episode fields copied from the JSON in setLayout; each stays null until a bind finds its
	 * key.
	 */
	private String mPodcastTitle;
	private String mPodcastSubtitle;
	private String mPodcastDescription;
	private String mPodcastImage;
	private String mPodcastPubDate;
	private String mPodcastURL;
	
	public PodcastFeedCell(Context context)
	{
		super(context);
		this.context = context;
		configureView(context);
	}
	
	public PodcastFeedCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		configureView(context);
	}
	
	public PodcastFeedCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		// Logging failures are caught and dropped so they never stop the view from being built.
		try{General.Log.v();} catch (Exception ex){}
		LayoutInflater.from(context).inflate(R.layout.podcast_feed_cell, this);

		mContent = (RelativeLayout)findViewById(R.id.content);
		
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypeface());
		
		mSubtitle = (TextView)findViewById(R.id.sub_title);
		mSubtitle.setTypeface(LocalModel.getTypeface());
		
		mResume = (TextView)findViewById(R.id.resume);
		mResume.setTypeface(LocalModel.getClipAppTypeface());
		// The glyph comes from the app icon font and is drawn at 20 sp.
		mResume.setTextSize(20.0f);
	}

	/**
	 * Binds one episode. evenPosition matters only when backgroundColor is null. Both color
	 * strings must be in a form Color.parseColor accepts; otherwise it throws out of this method.
	 */
	public void setLayout(JSONObject podcast, boolean evenPosition, String backgroundColor, String textColor)
	{
		try{General.Log.v();} catch (Exception ex){}		
		try {
			// Progress is looked up by the episode's title and subtitle together, and any non-null
			// result shows the resume glyph. If either key is missing, the JSONException skips
			// both branches and the glyph keeps what it showed before.
			String position = LibraryFragment.getCachedPodcastProgress(podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE"), podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			if(position != null){
				mResume.setText(getResources().getString(R.string.icon_podcast_resume));
			}else{
				mResume.setText("");
			}
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		// Each field is read in its own try, so one missing key does not block the rest. A missing
		// key leaves that field at its previous value.
		try {
			mPodcastTitle = podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE");
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		try {
			mPodcastSubtitle = podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		try {
			mPodcastDescription = podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION");
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		try {
			mPodcastImage = podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		try {
			mPodcastPubDate = podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE");
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		try {
			mPodcastURL = podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
		} catch (JSONException e) {
			try{General.Log.w(e.getMessage());} catch (Exception ex){}
		}
		
		mTitle.setText(mPodcastTitle);
		// Selecting the text view lets it scroll text that does not fit when the layout uses
		// marquee ellipsizing.
		mTitle.setSelected(true);
		
		mSubtitle.setText(mPodcastSubtitle);
		mSubtitle.setSelected(true);
		
		// An explicit color wins over striping. Otherwise even rows are very light gray and odd
		// rows white; for example, evenPosition true with a null backgroundColor gives the very
		// light gray row.
		if(backgroundColor != null)
		{
			mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
		}
		else if(evenPosition == true)
		{
			mContent.setBackgroundResource(R.color.color_very_light_gray);
		}
		else
		{
			mContent.setBackgroundResource(R.color.color_white);
		}
		// With no textColor, the title and subtitle keep their current color, so a reused row
		// keeps any color set by an earlier bind.
		if(textColor != null)
		{
			mTitle.setTextColor(Color.parseColor(textColor));
			mSubtitle.setTextColor(Color.parseColor(textColor));
		}
	}
	
	/**
	 * This does not override View.setSelected(boolean). It only paints the content light gray as a
	 * highlight, and the next setLayout replaces that background.
	 */
	public void setSelected()
	{
		try{General.Log.v();} catch (Exception ex){}
		mContent.setBackgroundResource(R.color.color_light_gray);	
	}
	
	/**
	 * Returns null if setLayout has not run or no bind has found the title key.
	 */
	public String getTitle()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPodcastTitle);
	}
	
	public String getSubtitle()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPodcastSubtitle);
	}
	
	public String getDescription()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPodcastDescription);
	}
	
	public String getImage()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPodcastImage);
	}
	
	public String getPubDate()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPodcastPubDate);
	}
	
	public String getURL()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mPodcastURL);
	}
}
