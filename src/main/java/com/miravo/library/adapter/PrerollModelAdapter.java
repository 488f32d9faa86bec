/*
 * Adapts a preroll listener to the personality callback so that PersonalityTask can make the
 * request, and forwards each result to onPrerollResult.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.IPersonalityModelCallback;
import com.miravo.library.task.PersonalityTask;
import com.miravo.library.utility.General;

/**
 * Fetches the pre-roll adverts of the station about to be streamed through PersonalityTask, which
 * makes the same request: a GET of the template filled with the station code, the app key and the
 * device id.
 */
public class PrerollModelAdapter {

	private IPrerollModelCallback mListener = null;

	public PrerollModelAdapter(IPrerollModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// Without a listener the task neither retries nor reports, as with the other tasks.
			new PersonalityTask(mListener == null ? null : new IPersonalityModelCallback() {
				@Override
				public void onPersonalityResult(String result) {
					mListener.onPrerollResult(result);
				}
			}).execute("0", url, stationCode);
		} catch (Exception ex) {
			if (mListener != null) mListener.onPrerollException(ex);
		}
	}
}
