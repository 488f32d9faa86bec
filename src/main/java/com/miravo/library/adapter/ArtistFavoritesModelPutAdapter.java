/*
 * Adds an artist favourite by starting ArtistFavoritesPutTask with the constructor's listener,
 * which the task receives directly without any wrapper.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistFavoritesModelPutCallback;
import com.miravo.library.task.ArtistFavoritesPutTask;
import com.miravo.library.utility.General;

/**
 * Adds an artist to the favourites through ArtistFavoritesPutTask.
 */
public class ArtistFavoritesModelPutAdapter {

	private IArtistFavoritesModelPutCallback mListener = null;

	public ArtistFavoritesModelPutAdapter(IArtistFavoritesModelPutCallback listener) {
		mListener = listener;
	}

	public void put(String url, String feedCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new ArtistFavoritesPutTask(mListener).execute("0", url, feedCode);
		} catch (Exception ex) {
			// Exceptions from creating or starting the task go to the same listener, or are
			// dropped when it is null.
			if (mListener != null) mListener.onArtistFavoritesPutException(ex);
		}
	}
}
