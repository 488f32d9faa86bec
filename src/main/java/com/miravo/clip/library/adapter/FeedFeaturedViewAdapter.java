/*
 * Hands each FeedFeaturedJSONObject item to a FeedFeaturedCell through setLayout, and builds a new
 * cell only when the recycled view is missing or of another class. The activity and fragment given
 * at construction go into every new cell.
 */
package com.miravo.clip.library.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.library.utility.General;

/**
 * Array adapter for the featured list of a feed; every item draws as a FeedFeaturedCell, which
 * FeedFragment's click handler relies on.
 */
public class FeedFeaturedViewAdapter extends ArrayAdapter<FeedFeaturedJSONObject> {
	private FeedFragment mFragment = null;
	private FragmentActivity mActivity = null;

	public FeedFeaturedViewAdapter(FragmentActivity context, int textViewResourceId, FeedFragment fragment) {
		super(context, textViewResourceId);
		try {
			General.Log.v();
		} catch (Exception e) {}
		mActivity = context;
		mFragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			General.Log.v(String.format("Position: %d", Integer.valueOf(position)));
		} catch (Exception e) {}

		// A null convertView also fails instanceof, so this covers the first use as well as views
		// of other classes.
		if (!(convertView instanceof FeedFeaturedCell)) {
			convertView = new FeedFeaturedCell(mActivity, mFragment);
		}

		((FeedFeaturedCell) convertView).setLayout(super.getItem(position));

		return convertView;
	}
}
