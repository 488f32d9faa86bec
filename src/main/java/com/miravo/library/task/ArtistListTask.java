package com.miravo.library.task;

import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The ArtistListTask an instance of ClipTask<String>. When executed, the artists of a station (now
 * playing, favourite and other) are requested; the response, a JSON array, is passed to the
 * listener via onArtistListResult(...), or null when the request failed.
 */
public class ArtistListTask extends ClipTask<String> {

	private String mArtistListURL;			// The URL template of the artist list request
	private String mFeedCode;				// The station whose artists are requested

	// The Artist List Model Listener, if any, that listens for the Task completion
	protected IArtistListModelCallback mArtistListListener = null;

	public ArtistListTask(IArtistListModelCallback listener) {
		mArtistListListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = artist list URL
	 * strings[2] = feed code
	 */
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mArtistListURL = params[1];
		mFeedCode = params[2];

		String response = null;
		try {
			if (mArtistListURL != null && super.prepareHttpURLConnection(String.format(mArtistListURL, URLEncoder.encode(mFeedCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true, false)) {
				if (super.getRequest()) response = super.getResponse();
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return response;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mArtistListListener != null && isAuthorized() && isRetryable()) {
			new ArtistListTask(mArtistListListener).execute(String.valueOf(super.getRetryCount()), mArtistListURL, mFeedCode);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mArtistListListener != null) mArtistListListener.onArtistListResult(result);
	}
}
