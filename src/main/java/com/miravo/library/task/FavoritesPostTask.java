/*
 * Adds a station to the favourites with one POST and returns the raw reply text without parsing
 * it. The inputs are stored in fields so retry can rebuild the same request in a new task. The
 * listener receives the text, or null, on the main thread.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The FavoritesPostTask an instance of ClipTask<String>. When executed, a station is added to the
 * favourites; the station record the server answers with is passed to the listener via
 * onFavoritesPostResult(...), or null when the request failed.
 */
public class FavoritesPostTask extends ClipTask<String> {

	private String mFavoritesURL;			// The URL template of the request
	private String mStationCode;			// The station to add

	// The Favorites Model Listener, if any, that listens for the Task completion
	protected IFavoritesModelPostCallback mFavoritesListener = null;

	public FavoritesPostTask(IFavoritesModelPostCallback listener) {
		mFavoritesListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = favourites add URL
	 * strings[2] = station code
	 */
	@Override
	protected String doInBackground(String... params) {
		// The parameters go to the base class first, with the retry count in params[0].
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mFavoritesURL = params[1];
		mStationCode = params[2];

		String response = null;
		try {
			// The slots fill as station code, app key and device id, URL-encoded in that order.
			if (mFavoritesURL != null && super.prepareHttpURLConnection(String.format(mFavoritesURL, URLEncoder.encode(mStationCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", false)) {
				// The reply is read only after an accepted POST; otherwise, or after an exception,
				// response stays null.
				if (super.getPostRequest()) response = super.getResponse();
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
		if (mFavoritesListener != null && isAuthorized() && isRetryable()) {
			// Resends with the base class's retry count; a new instance is needed because an
			// AsyncTask runs only once.
			new FavoritesPostTask(mFavoritesListener).execute(String.valueOf(super.getRetryCount()), mFavoritesURL, mStationCode);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mFavoritesListener != null) mFavoritesListener.onFavoritesPostResult(result);
	}
}
