/*
 * Builds the fixed portal cell that opens the clipping screen and, in its full form, a
 * browse-all-stations link. The layout depends on the app search setting, read once at
 * construction. The compact layout omits the browse views, so their listener and fonts are set
 * only when search is off. Both click handlers cast the context to MainActivity, so the cell must
 * be created with that activity.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class PortalClipCell extends RelativeLayout {
	Context context = null;
	
	public PortalClipCell(Context context)
	{
		super(context);
		this.context = context;
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		// The setting comes back as a string with "false" as its default; parseBoolean yields true
		// only for "true" in any letter case.
		boolean isSearchEnabled = Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(false)));
		
		if(isSearchEnabled){
			LayoutInflater.from(context).inflate(R.layout.portal_cell_clip_compact, this);
		}else{
			LayoutInflater.from(context).inflate(R.layout.portal_cell_clip, this);
		}		

		ImageView clipButton = (ImageView)findViewById(R.id.clipping_button);
		clipButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View button)
			{	
				// A haptic failure is logged and does not stop the navigation below.
				try
				{
					if(isHapticFeedbackEnabled()){
						performHapticFeedback(0);
					}
				}
				catch(Exception ex)
				{
					try{General.Log.w(ex.getMessage());} catch (Exception e){}
				}
				
				// Opens the clipping fragment with an empty argument bundle.
				Bundle bundle = new Bundle();
				((MainActivity)context).displayRadioactiveFragment(bundle);
			}
		});
		
		if(isSearchEnabled == false){
			View browseAllStations = findViewById(R.id.browse_all_stations);
			browseAllStations.setOnClickListener(new OnClickListener()
			{		
				@Override
				public void onClick(View v)
				{
					if(v.isHapticFeedbackEnabled())
					{
						v.performHapticFeedback(1);
					}
					((MainActivity)context).displayStationFragment(false);			
				}
			});
			
			TextView search = (TextView)findViewById(R.id.browse_stations_icon);
			search.setTypeface(LocalModel.getClipAppTypeface());
			search.setText(getResources().getString(R.string.icon_browse_stations));
			search.setTextSize(25.0f);
			
			TextView viewAllStations = (TextView)findViewById(R.id.view_all_stations);
			viewAllStations.setTypeface(LocalModel.getTypeface());
		}

		TextView subtitle = (TextView)findViewById(R.id.subtitle);
		subtitle.setTypeface(LocalModel.getTypeface());
	}

	public void setLayout()
	{
	}
}
