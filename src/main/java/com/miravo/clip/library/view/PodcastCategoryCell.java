/*
 * Builds one row view for a podcast category list. The constructor inflates the row layout into
 * the cell and caches its views; setLayout then shows the title, stores the title and URL for
 * getTitle and getURL, and chooses the background and text colours. Until setLayout runs, both
 * getters return null.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Row of a station's podcast category list: the category name and a chevron; it keeps the
 * category's episodes URL for the screen the row opens.
 */
public class PodcastCategoryCell extends RelativeLayout {
	Context context = null;
	private RelativeLayout mContent;
	private TextView mTitle;
	private TextView mChevron;
	private String mCategoryTitle;
	private String mCategoryURL;

	public PodcastCategoryCell(Context context)
	{
		super(context);
		this.context = context;
		configureView(context);
	}

	// Support
	private void configureView(Context context)
	{
		try{General.Log.v();} catch (Exception ex){}
		// Inflating with the cell as root attaches the row's views under it, and the findViewById
		// calls below depend on this running first.
		LayoutInflater.from(context).inflate(R.layout.podcast_category_cell, this);

		mContent = (RelativeLayout)findViewById(R.id.content);

		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypeface());

		mChevron = (TextView)findViewById(R.id.chevron);
		mChevron.setTypeface(LocalModel.getClipAppTypeface());
		// The arrow text is drawn in the icon typeface set just above; 15 is in scaled pixels, the
		// unit of setTextSize(float).
		mChevron.setText(getResources().getString(R.string.icon_chevron_right));
		mChevron.setTextSize(15);
	}

	/**
	 * Colour strings go through Color.parseColor, so they must be in a form it accepts, such as
	 * "#RRGGBB"; other text throws IllegalArgumentException out of this method. A null textColor
	 * leaves the title and chevron with whatever colours they already have.
	 */
	public void setLayout(String title, String url, boolean alternate, String backgroundColor, String textColor)
	{
		try{General.Log.v();} catch (Exception ex){}
		mCategoryTitle = title;
		mCategoryURL = url;

		mTitle.setText(title);
		// Selection is what lets a marquee-ellipsized TextView scroll a title that is too long for
		// the row.
		mTitle.setSelected(true);

		// As in the other podcast rows, a station colour wins over the alternating row colours.
		if(backgroundColor != null)
		{
			mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
		}
		else if(alternate)
		{
			mContent.setBackgroundResource(R.color.color_very_light_gray);
		}
		else
		{
			mContent.setBackgroundResource(R.color.color_white);
		}
		if(textColor != null)
		{
			mTitle.setTextColor(Color.parseColor(textColor));
			mChevron.setTextColor(Color.parseColor(textColor));
		}
	}

	/**
	 * Shows the highlighted row colour; the next setLayout call replaces it.
	 */
	public void setSelected()
	{
		try{General.Log.v();} catch (Exception ex){}
		mContent.setBackgroundResource(R.color.color_light_gray);
	}

	public String getTitle()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mCategoryTitle);
	}

	public String getURL()
	{
		try{General.Log.v();} catch (Exception ex){}
		return(mCategoryURL);
	}
}
