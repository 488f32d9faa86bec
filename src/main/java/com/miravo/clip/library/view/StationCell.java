/*
 * Builds one row view for a station list and acts as the image callback for its own tile. The
 * constructor inflates the layout and caches its views. setLayout then reads the station JSON
 * object, starts the tile download, and writes the name and a joined detail line.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Row of the station search list: the station's tile, its name, and a line with its call sign,
 * frequency and market.
 */
public class StationCell extends RelativeLayout implements IImageDownloaderCallback {
	Context mContext = null;
	private ImageView mThumbnail;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private TextView mDescription;

	public StationCell(Context context)
	{
		super(context);
		try{General.Log.v();} catch (Exception ex){}
		mContext = context;
		configureView(context);
	}

	// Support
	private void configureView(Context context)
	{
		try{General.Log.v();} catch (Exception ex){}
		// Inflating with the cell as root puts the row's views under it, and the lookups below
		// rely on that.
		LayoutInflater.from(context).inflate(R.layout.station_cell, this);

		mThumbnail = (ImageView)findViewById(R.id.thumbnail);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypefaceBold());

		mDescription = (TextView)findViewById(R.id.description);
		mDescription.setTypeface(LocalModel.getTypeface());
	}

	public void setLayout(JSONObject station)
	{
		try{General.Log.v();} catch (Exception ex){}
		// A reused cell may still show the spinner of the row it showed before.
		showProgress(false);

		// The bitmap is cleared first so a reused cell does not show the previous station's tile
		// while the new one downloads.
		mThumbnail.setImageBitmap(null);
		// The cell itself is the download callback, so its onShouldImageBeShown and onImageCached
		// receive this tile's events.
		LocalModel.getPrivateImageManager().download(General.getText(station, "tile_url"), -1, -1, mThumbnail, null, this);

		mTitle.setText(General.getText(station, "name"));
		mTitle.setSelected(true);

		// For example "WXYZ · 98.1 FM · Springfield"; empty parts are left out.
		ArrayList<String> details = new ArrayList<String>();
		addDetail(details, General.getText(station, "call_sign"));
		// If General.getText gives empty text for both fields, the formatted value is a single
		// space, which addDetail drops. With only a frequency, "98.1 " is trimmed to "98.1".
		addDetail(details, String.format("%s %s", General.getText(station, "frequency"), General.getText(station, "frequency_band")));
		// The market is an object such as {"city":"Springfield","state":"IL",...}: its city is shown.
		JSONObject market = station.optJSONObject("market");
		// optJSONObject gives null when "market" is absent or not an object, so a plain market
		// string is read as text instead.
		addDetail(details, (market != null) ? General.getText(market, "city") : General.getText(station, "market"));
		mDescription.setText(TextUtils.join(" \u00b7 ", details));
		mDescription.setSelected(true);
	}

	private void addDetail(ArrayList<String> details, String detail)
	{
		// Null and blank parts are skipped and kept parts are trimmed, so no separator sits beside
		// an empty part.
		if ((detail != null) && !detail.trim().isEmpty())
		{
			details.add(detail.trim());
		}
	}

	public void showProgress(boolean progress)
	{
		try{General.Log.v();} catch (Exception ex){}
		// INVISIBLE rather than GONE keeps the spinner's space reserved, so the row does not shift
		// when the spinner shows.
		mProgressBar.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap)
	{
		try{General.Log.v();} catch (Exception ex){}
		return(true);
	}

	@Override
	public void onImageCached(Uri uri, Bitmap bitmap)
	{
	}
}
