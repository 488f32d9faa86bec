/*
 * Sends an event payload by starting EventTask. The two-argument post delegates with a null code,
 * so both overloads end in one call.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.task.EventTask;
import com.miravo.library.utility.General;

/**
 * Posts analytics events (a JSON payload) to the events host through EventTask.
 */
public class EventModelAdapter {

	private ISessionModelCallback mListener = null;

	public EventModelAdapter(ISessionModelCallback listener) {
		mListener = listener;
	}

	public void post(String url, String payload) {
		post(url, payload, null);
	}

	/**
	 * A code fills the template's first slot, ahead of the app key and device id.
	 */
	public void post(String url, String payload, String code) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new EventTask(mListener).execute("0", url, payload, code);
		} catch (Exception ex) {
			// Start-up exceptions reach the session listener's onException, the only method of
			// that interface used here.
			if (mListener != null) mListener.onException(ex);
		}
	}
}
