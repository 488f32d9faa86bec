package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.task.PrerollTask;
import com.miravo.library.utility.General;

/**
 * Fetches the pre-roll adverts of the station about to be streamed through PrerollTask.
 */
public class PrerollModelAdapter {

	private IPrerollModelCallback mListener = null;

	public PrerollModelAdapter(IPrerollModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new PrerollTask(mListener).execute("0", url, stationCode);
		} catch (Exception ex) {
			if (mListener != null) mListener.onPrerollException(ex);
		}
	}
}
