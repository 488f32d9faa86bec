/*
 * Gets a station's artist list by reusing PersonalityTask. get wraps the artist listener in a
 * personality callback, so each result string passes through unchanged.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.Iadapter.IPersonalityModelCallback;
import com.miravo.library.task.PersonalityTask;
import com.miravo.library.utility.General;

/**
 * Fetches the artists of a station through PersonalityTask, which makes the same request: a GET of
 * the template filled with the station code, the app key and the device id.
 */
public class ArtistListModelAdapter {

	private IArtistListModelCallback mListener = null;

	public ArtistListModelAdapter(IArtistListModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String feedCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// Without a listener the task neither retries nor reports, as with the other tasks.
			new PersonalityTask(mListener == null ? null : new IPersonalityModelCallback() {
				@Override
				public void onPersonalityResult(String result) {
					// The result string is forwarded as is, so a null result stays null for the
					// listener.
					mListener.onArtistListResult(result);
				}
			}).execute("0", url, feedCode);
		} catch (Exception ex) {
			// PersonalityTask's callback has no exception method, so this catch is the only path
			// to onArtistListException here.
			if (mListener != null) mListener.onArtistListException(ex);
		}
	}
}
