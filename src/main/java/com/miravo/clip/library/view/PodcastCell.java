/*
 * A list row view that inflates the podcast cell layout into itself and keeps its container and
 * two text views. Each setLayout call fills them from a JSON object and picks one of two
 * near-black backgrounds by row parity.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import org.json.JSONObject;

public class PodcastCell extends RelativeLayout {

    private RelativeLayout mCell;
    private TextView mFeedTitle;
    private TextView mFeedSubtitle;

    public PodcastCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Any exception from the logging call is swallowed so it cannot stop construction.
        try { General.Log.v(); } catch(Exception e) {}
        configureView(context);
    }

    public PodcastCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        try { General.Log.v(); } catch(Exception e) {}
        configureView(context);
    }

    public PodcastCell(Context context) {
        super(context);
        try { General.Log.v(); } catch(Exception e) {}
        configureView(context);
    }

    /**
     * Every constructor calls this, so the fields are set before setLayout, which needs them.
     */
    private void configureView(Context context) {
        try { General.Log.v(); } catch(Exception e) {}
        // Inflating with this as root attaches the layout's children here, so the lookups below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.cell_podcast, this);

        mCell = (RelativeLayout)findViewById(R.id.listCell);
        mFeedTitle = (TextView)findViewById(R.id.feed_title);
        mFeedSubtitle = (TextView)findViewById(R.id.feed_subtitle);
    }

    public void setLayout(JSONObject podcast, boolean evenPosition) {
        try { General.Log.v(); } catch(Exception e) {}
        // True gives rgb(15,15,15) and false gives rgb(5,5,5), so even rows are slightly lighter.
        if(evenPosition) {
            mCell.setBackgroundColor(Color.rgb(15, 15, 15));
        } else {
            mCell.setBackgroundColor(Color.rgb(5, 5, 5));
        }

        // getString throws when the key is absent, and the catch then sets empty text, so a view
        // filled before never keeps its old title.
        try {
            mFeedTitle.setText(podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE"));
        } catch (Exception e) {
            mFeedTitle.setText("");
        }
        try {
            mFeedSubtitle.setText(podcast.getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
        } catch (Exception e) {
            mFeedSubtitle.setText("");
        }
    }

}
