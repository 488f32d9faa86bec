/*
 * Builds a static portal cell showing a plus glyph and a description, inflated and styled once in
 * configureView. setLayout takes a station object but binds nothing, so every instance looks the
 * same whatever it is given.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.PortalStationAddJSONObject;
import com.miravo.library.LocalModel;

public class PortalStationAddCell extends RelativeLayout {
	Context context = null;
	
	public PortalStationAddCell(Context context)
	{
		super(context);
		this.context = context;
		configureView(context);
	}
	
	public PortalStationAddCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		configureView(context);
	}
	
	public PortalStationAddCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.portal_cell_station_add, this);
		
		// The plus sign is a glyph from the app icon font, not an image.
		TextView plus = (TextView)findViewById(R.id.plus);
		plus.setTypeface(LocalModel.getClipAppTypeface());
		plus.setText(getResources().getString(R.string.icon_plus_sign));
		
		TextView description = (TextView)findViewById(R.id.description);
		description.setTypeface(LocalModel.getTypeface());
	}
	
	public void setLayout(PortalStationAddJSONObject station)
	{
	}
}
