package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistFavoritesModelDeleteCallback;
import com.miravo.library.task.ArtistFavoritesDeleteTask;
import com.miravo.library.utility.General;

/**
 * Removes an artist from the favourites through ArtistFavoritesDeleteTask.
 */
public class ArtistFavoritesModelDeleteAdapter {

	private IArtistFavoritesModelDeleteCallback mListener = null;

	public ArtistFavoritesModelDeleteAdapter(IArtistFavoritesModelDeleteCallback listener) {
		mListener = listener;
	}

	public void delete(String url, String feedCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new ArtistFavoritesDeleteTask(mListener).execute("0", url, feedCode);
		} catch (Exception ex) {
			if (mListener != null) mListener.onArtistFavoritesDeleteException(ex);
		}
	}
}
