/*
 * Inflates one row of an RSS feed picker and binds it to a JSON record. configureView, which every
 * constructor runs, looks up the content, title, subtitle and chevron views once. setLayout later
 * fills in the text and colours the background by row parity. The three strings read from the
 * record are kept in fields, so getTitle, getSubtitle and getURL return whatever the most recent
 * setLayout stored. setSelected only recolours the background until the next setLayout call
 * repaints it.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class RSSFeedCell:
 *
 * These are the cells contained in the content view used  for selecting a RSS feed.
 */
public class RSSFeedCell extends RelativeLayout {

    // Layout elements
    private RelativeLayout mContent;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mChevron;

    /**
     * Values from the last bound record; they stay null until setLayout finds the matching key,
     * and the getters return them unchanged.
     */
    private String mRSSTitle;
    private String mRSSSubtitle;
    private String mRSSURL;

    Context context = null;

    /***********************************************************************************************
     * Constructors and initializers.
     **********************************************************************************************/
    public RSSFeedCell(Context context) {
        super(context);
        this.context = context;
        configureView(context);
    }

    public RSSFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        configureView(context);
    }

    public RSSFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        configureView(context);
    }

    /***********************************************************************************************
     * Configures (inflates) the view, finds screen elements.
     **********************************************************************************************/
    private void configureView(Context context) {
        // Inflate the view
        try {
            // Any exception raised by the trace call is caught and dropped, so logging cannot
            // interrupt inflation; the same wrapper guards every trace and warning call in this
            // class.
            General.Log.v();
        } catch (Exception e) {
        }

        // Passing this as the root attaches the inflated hierarchy to the cell, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.rss_feed_cell, this);

        // Configure the screen elements.
        mContent = (RelativeLayout) findViewById(R.id.content);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());

        mSubtitle = (TextView) findViewById(R.id.sub_title);
        mSubtitle.setTypeface(LocalModel.getTypeface());

        mChevron = (TextView) findViewById(R.id.chevron);
        mChevron.setTypeface(LocalModel.getClipAppTypeface());
        // The chevron is an icon glyph: its string resource is drawn with the app icon typeface
        // set just above, at 15 scaled pixels, the unit TextView.setTextSize uses by default.
        mChevron.setText(getResources().getString(R.string.icon_chevron_right));
        mChevron.setTextSize(15);
    }

    /***********************************************************************************************
     * Sets up the cell with the data from the cellData.
     **********************************************************************************************/
    public void setLayout(JSONObject cellData, boolean isEven) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Retrieve information from current cell
        try {
            // Each key is read on its own, so one missing key only logs a warning; the field then
            // keeps the value from an earlier setLayout call, or null if there was none, and that
            // value is displayed.
            mRSSTitle = cellData.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE");
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
            }
        }

        try {
            mRSSSubtitle = cellData.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
            }
        }

        try {
            mRSSURL = cellData.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
            }
        }

        // Set up the title and sub-title with the RSS items title and sub-title.
        mTitle.setText(mRSSTitle);
        // Marking the TextView selected is what a marquee ellipsize setting needs to scroll long
        // text, if the layout enables one.
        mTitle.setSelected(true);
        mSubtitle.setText(mRSSSubtitle);
        mSubtitle.setSelected(true);

        // Rows are striped by the caller's parity flag: even rows get very light gray and odd rows
        // white, so alternating flags give alternating bands.
        if (isEven) {
            mContent.setBackgroundResource(R.color.color_very_light_gray);  // Even item - make background a bit darker
        } else {
            mContent.setBackgroundResource(R.color.color_white);
        }
    }

    /***********************************************************************************************
     * When a cell in the content view is selected, emphasize it.
     **********************************************************************************************/
    public void setSelected() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Overwrites the stripe colour; nothing here restores it, so the highlight lasts until
        // setLayout is called again.
        mContent.setBackgroundResource(R.color.color_light_gray);
    }

    /**********************************************************************************************
     * Simply gets the RSS Title;
     **********************************************************************************************/
    public String getTitle() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return mRSSTitle;
    }

    public String getSubtitle() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return mRSSSubtitle;
    }

    public String getURL() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return mRSSURL;
    }
}
