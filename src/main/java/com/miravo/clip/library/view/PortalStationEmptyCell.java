/*
 * Builds a blank portal station cell from a layout with no bound content. Each constructor
 * inflates that layout once through configureView. setLayout accepts an empty-station object but
 * changes nothing, so the cell looks the same on every bind.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.PortalStationEmptyJSONObject;

public class PortalStationEmptyCell extends RelativeLayout {
	Context context = null;
	
	public PortalStationEmptyCell(Context context)
	{
		super(context);
		this.context = context;
		configureView(context);
	}
	
	public PortalStationEmptyCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		configureView(context);
	}
	
	public PortalStationEmptyCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.portal_cell_station_empty, this);
	}

	public void setLayout(PortalStationEmptyJSONObject station)
	{
	}
}
