/*
 * Inflates the empty-podcast layout into itself when built and otherwise does nothing.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * Placeholder row for a podcast list with nothing to show; it holds no data.
 */
public class EmptyCell extends RelativeLayout {

    public EmptyCell(Context context) {
        super(context);
        try { General.Log.v(); } catch(Exception e) {}
        configureView(context);
    }

    private void configureView(Context context) {
        try { General.Log.v(); } catch(Exception e) {}
        // Passing this as root attaches the inflated layout as the cell's child, so the cell
        // itself is the row view.
        LayoutInflater.from(context).inflate(R.layout.cell_podcast_empty, this);
    }

    /**
     * Takes no data and changes nothing, so callers can treat it like PodcastCell.
     */
    public void setLayout() {
        try { General.Log.v(); } catch(Exception e) {}
    }

}
