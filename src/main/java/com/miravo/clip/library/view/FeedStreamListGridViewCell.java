/*
 * A horizontal LinearLayout row that centers its children and fills its background with a theme
 * color given as a string. The constructor keeps the context, a JSON item adapter and the owning
 * FeedFragment, then applies gravity and background once in configureView.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.miravo.clip.library.fragment.FeedFragment;

import org.json.JSONObject;

public class FeedStreamListGridViewCell extends LinearLayout {

	// --------------------------------------------------------------------------------------------- //
	//																								 //
	//																								 //
	//							 ===== D E C L A R A T I O N   S E C T I O N =====					 //
	//																								 //
	//																								 //
	// --------------------------------------------------------------------------------------------- //

	private FeedFragment mFragment = null;
	private ArrayAdapter<JSONObject> mFeedViewAdapter = null;
	
	private Context mContext = null;
	private String mThemeBGColor;

	// --------------------------------------------------------------------------------------------- //
	//																								 //
	//																								 //
	//									  ===== M E T H O D   S E C T I O N =====					 //
	//																								 //
	//																								 //
	// --------------------------------------------------------------------------------------------- //
	
	public FeedStreamListGridViewCell(Context context, ArrayAdapter<JSONObject> feedViewAdapter, FeedFragment fragment, String themeBGColor) {
		super(context);
		
		mContext = context;
		mFeedViewAdapter = feedViewAdapter;
		mFragment = fragment;
		mThemeBGColor = themeBGColor;
			
		// Must come after mThemeBGColor is assigned, because configureView parses that field.
		configureView();
	}
	
	private void configureView() {
		setGravity(Gravity.CENTER);
		// Color.parseColor accepts forms such as "#FF336699" or "#336699" and throws
		// IllegalArgumentException for an unrecognized string, so an invalid theme color fails the
		// constructor.
		setBackgroundDrawable(new ColorDrawable(Color.parseColor(mThemeBGColor)));
	}
}
