/*
 * Runs for a result: onCreate parses the extra, loads the image and wires the image and close
 * taps, and every way out sets a result before finish. mReturnIntent collects the extras the
 * caller reads: the feed code at creation, and the click-through URL only on a tap that counts.
 */
package com.miravo.clip.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Shows an image interstitial: the "interstitial" extra is the ad's JSON ("image_url",
 * "feed_code", "click_through_url"). A tap on the image with a click-through URL ends it with
 * INTERSTITIAL_RESULT_CLICKED and that URL; the close button or back ends it as cancelled. Both
 * hand back the feed code, which the caller reports the ad with.
 */
public class InterstitialImageActivity extends Activity
{
	final static public String INTERSTITIAL_TAG = "interstitial";
	final static public String IMAGE_URL_TAG = "image_url";
	final static public String FEED_CODE_TAG = "feed_code";
	final static public String CLICK_THROUGH_URL_TAG = "click_through_url";

	/**
	 * The value 2 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell
	 * a click from both.
	 */
	final static public int INTERSTITIAL_RESULT_CLICKED = 2;

	private Intent mReturnIntent = null;
	private String mClickThroughURL = null;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try { General.Log.v(); } catch (Exception e) {}

		setContentView(R.layout.interstitial_image);

		// Created before parsing, so the back and close paths always have an intent to return.
		mReturnIntent = new Intent();

		// A missing or unreadable extra shows nothing: the activity ends cancelled without a feed
		// code, and the caller only restarts its stream.
		try
		{
			JSONObject interstitial = new JSONObject(getIntent().getStringExtra(INTERSTITIAL_TAG));

			mReturnIntent.putExtra(FEED_CODE_TAG, General.getText(interstitial, FEED_CODE_TAG, null));
			// Trimmed, with an empty default, so a URL made only of spaces counts as none.
			mClickThroughURL = General.getText(interstitial, CLICK_THROUGH_URL_TAG, "").trim();

			ImageView image = (ImageView)findViewById(R.id.image);
			LocalModel.getSharedImageManager().download(General.getText(interstitial, IMAGE_URL_TAG, null), -1, -1, image, null, null);

			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Without a click-through URL a tap does nothing.
					if (!TextUtils.isEmpty(mClickThroughURL))
					{
						// The URL is added only here, so a cancelled result never carries one.
						mReturnIntent.putExtra(CLICK_THROUGH_URL_TAG, mClickThroughURL);

						setResult(INTERSTITIAL_RESULT_CLICKED, mReturnIntent);

						finish();
					}
				}
			});

			TextView close = (TextView)findViewById(R.id.close);
			close.setTypeface(LocalModel.getClipAppTypeface());
			close.setText(getResources().getString(R.string.icon_close_2));
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Close shares the back path, so both end with the same cancelled result.
					onBackPressed();
				}
			});
		}
		catch (Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch (Exception e) {}

			setResult(RESULT_CANCELED);

			finish();
		}
	}

	public void onBackPressed()
	{
		try { General.Log.v(); } catch (Exception e) {}

		// Unlike the failure path in onCreate, this result carries mReturnIntent and with it the
		// feed code.
		setResult(RESULT_CANCELED, mReturnIntent);

		finish();
	}
}
