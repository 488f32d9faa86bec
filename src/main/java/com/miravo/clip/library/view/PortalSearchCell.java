/*
 * Builds the portal cell that opens station search. Tapping the search area shows the busy view on
 * MainActivity, gives haptic feedback, then posts the switch to the station search fragment 100 ms
 * later. The context must therefore be a MainActivity.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;

public class PortalSearchCell extends RelativeLayout {
	Context mContext = null;

	public PortalSearchCell(Context context)
	{
		super(context);
		
		mContext = context;
		
		configureView(context);
	}
	
	public PortalSearchCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		
		configureView(context);
	}
	
	public PortalSearchCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mContext = context;
		
		configureView(context);
	}
	
	// Support
	private void configureView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.portal_cell_search, this);

		View searchAllStations = findViewById(R.id.search_all_stations);
		searchAllStations.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(final View v)
			{
				BusyView.Show((MainActivity)context, true, null);				
				if(v.isHapticFeedbackEnabled())
				{
					v.performHapticFeedback(1);
				}
				
				// The Handler binds to the thread handling the click. Deferring the switch returns
				// control to its looper first, so the busy view can appear before the fragment
				// changes.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{					
					@Override
					public void run()
					{
						((MainActivity)context).displayStationSearchFragment(false);
					}
				}, 100);
			}
		});
		
		TextView search = (TextView)findViewById(R.id.search_icon);
		search.setTypeface(LocalModel.getClipAppTypeface());
        // Uses the same glyph as the browse-stations icon, drawn in the icon font at 17 sp.
        search.setText(mContext.getResources().getString(R.string.icon_browse_stations));
		search.setTextSize(17.0f);
		
		
	}
	
	public void setLayout()
	{
	}
}
