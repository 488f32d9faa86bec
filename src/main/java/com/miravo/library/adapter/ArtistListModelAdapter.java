package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.task.ArtistListTask;
import com.miravo.library.utility.General;

/**
 * Fetches the artists of a station through ArtistListTask.
 */
public class ArtistListModelAdapter {

	private IArtistListModelCallback mListener = null;

	public ArtistListModelAdapter(IArtistListModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String feedCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new ArtistListTask(mListener).execute("0", url, feedCode);
		} catch (Exception ex) {
			if (mListener != null) mListener.onArtistListException(ex);
		}
	}
}
