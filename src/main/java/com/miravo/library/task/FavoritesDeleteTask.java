/*
 * Removes a station from the favourites with one DELETE request and reports whether it succeeded.
 * The inputs are stored in fields during doInBackground so retry can resend the same request in a
 * new task. The listener gets the boolean on the main thread.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The FavoritesDeleteTask an instance of ClipTask<Boolean>. When executed, a station is
 * removed from the favourites with a DELETE request; whether the server accepted it is passed to
 * the listener via onFavoritesDeleteResult(...).
 */
public class FavoritesDeleteTask extends ClipTask<Boolean> {

	private String mFavoritesURL;			// The URL template of the request
	private String mStationCode;			// The station to remove

	// The Favorites Model Listener, if any, that listens for the Task completion
	protected IFavoritesModelDeleteCallback mFavoritesListener = null;

	public FavoritesDeleteTask(IFavoritesModelDeleteCallback listener) {
		mFavoritesListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = favourites delete URL
	 * strings[2] = station code
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// The parameters go to the base class first, and params[0] carries the retry count.
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mFavoritesURL = params[1];
		mStationCode = params[2];

		boolean result = false;
		try {
			// The slots fill as station code, app key and device id, each URL-encoded; a station
			// code "k 1" becomes "k+1".
			if (mFavoritesURL != null && super.prepareHttpURLConnection(String.format(mFavoritesURL, URLEncoder.encode(mStationCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "DELETE", false)) {
				result = super.getRequest();
			}
		} catch (Exception ex) {
			// Errors are published as progress, and the result stays false.
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return result;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mFavoritesListener != null && isAuthorized() && isRetryable()) {
			// Repeats the delete with the base class's retry count, in a new instance because an
			// AsyncTask runs only once.
			new FavoritesDeleteTask(mFavoritesListener).execute(String.valueOf(super.getRetryCount()), mFavoritesURL, mStationCode);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mFavoritesListener != null) mFavoritesListener.onFavoritesDeleteResult(result);
	}
}
