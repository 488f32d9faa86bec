package com.miravo.library.task;

import com.miravo.library.Iadapter.IArtistFavoritesModelDeleteCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The ArtistFavoritesDeleteTask an instance of ClipTask<Boolean>. When executed, an artist is
 * removed from the favourites with a DELETE request; whether the server accepted it is passed to
 * the listener via onArtistFavoritesDeleteResult(...).
 */
public class ArtistFavoritesDeleteTask extends ClipTask<Boolean> {

	private String mArtistFavoritesURL;		// The URL template of the request
	private String mFeedCode;				// The artist's feed

	// The Artist Favorites Model Listener, if any, that listens for the Task completion
	protected IArtistFavoritesModelDeleteCallback mArtistFavoritesListener = null;

	public ArtistFavoritesDeleteTask(IArtistFavoritesModelDeleteCallback listener) {
		mArtistFavoritesListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = artist favourites delete URL
	 * strings[2] = feed code
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mArtistFavoritesURL = params[1];
		mFeedCode = params[2];

		boolean result = false;
		try {
			if (mArtistFavoritesURL != null && super.prepareHttpURLConnection(String.format(mArtistFavoritesURL, URLEncoder.encode(mFeedCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "DELETE", false)) {
				result = super.getRequest();
			}
		} catch (Exception ex) {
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
		if (mArtistFavoritesListener != null && isAuthorized() && isRetryable()) {
			new ArtistFavoritesDeleteTask(mArtistFavoritesListener).execute(String.valueOf(super.getRetryCount()), mArtistFavoritesURL, mFeedCode);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mArtistFavoritesListener != null) mArtistFavoritesListener.onArtistFavoritesDeleteResult(result);
	}
}
