/*
 * Removes an artist favourite by reusing the station-favourites delete task. delete builds a
 * FavoritesDeleteTask whose callback is an anonymous object that translates each favourites
 * callback into the matching artist callback. The listener given to the constructor is kept for
 * every later call.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.task.FavoritesDeleteTask;
import com.miravo.library.utility.General;

/**
 * Removes an artist from the favourites through FavoritesDeleteTask, which makes the same request:
 * a DELETE of the template filled with the artist's feed code, the app key and the device id.
 */
public class ArtistFavoritesModelDeleteAdapter {

	private IArtistFavoritesModelDeleteCallback mListener = null;

	public ArtistFavoritesModelDeleteAdapter(IArtistFavoritesModelDeleteCallback listener) {
		mListener = listener;
	}

	public void delete(String url, String feedCode) {
		// Logging is wrapped so that a failure in it never stops the request.
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// Without a listener the task neither retries nor reports, as with the other tasks.
			new FavoritesDeleteTask(mListener == null ? null : new IFavoritesModelDeleteCallback() {
				@Override
				public void onFavoritesDeleteResult(Boolean result) {
					mListener.onArtistFavoritesDeleteResult(result);
				}

				@Override
				public void onFavoritesDeleteException(Exception exception) {
					mListener.onArtistFavoritesDeleteException(exception);
				}
			}).execute("0", url, feedCode);
		} catch (Exception ex) {
			// Only exceptions thrown while building or starting the task land here; with no
			// listener they are dropped.
			if (mListener != null) mListener.onArtistFavoritesDeleteException(ex);
		}
	}
}
