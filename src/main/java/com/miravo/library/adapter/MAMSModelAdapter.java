/*
 * Gets the application configuration either by starting MAMSTask with the listener or by calling
 * its doInForeground on the calling thread without a listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.task.MAMSTask;
import com.miravo.library.utility.General;

/**
 * Fetches the application configuration (MAMS) document through MAMSTask.
 */
public class MAMSModelAdapter {

	private IMAMSModelCallback mListener = null;

	public MAMSModelAdapter() {
	}

	public MAMSModelAdapter(IMAMSModelCallback listener) {
		mListener = listener;
	}

	/**
	 * The document arrives in onMAMSApplicationResult; a task that cannot be started is reported
	 * in onMAMSApplicationException, as the task itself only reports results.
	 */
	public void get(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new MAMSTask(mListener).execute("0", url);
		} catch (Exception ex) {
			// With the no-argument constructor the listener is null, so a start-up failure is
			// dropped.
			if (mListener != null) mListener.onMAMSApplicationException(ex);
		}
	}

	/**
	 * Blocks until the answer is read, so it must not run on the main thread; null on failure.
	 */
	public String getSynchronously(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		// The task here is built without a listener only to reach doInForeground; it is never
		// started.
		return new MAMSTask(null).doInForeground(url);
	}
}
