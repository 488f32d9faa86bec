/*
 * Fetches feed details for a set of station codes, either by starting FeedTask with a listener or
 * by calling its doInForeground directly and returning the string.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.task.FeedTask;
import com.miravo.library.utility.General;

/**
 * Fetches the feed family detail of stations (comma-joined codes) through FeedTask.
 */
public class FeedModelAdapter {

	private IFeedModelCallback mListener = null;

	public FeedModelAdapter() {
	}

	public FeedModelAdapter(IFeedModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String stationCodes) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// With the no-argument constructor the listener is null and is passed to the task as
			// such.
			new FeedTask(mListener).execute("0", url, stationCodes);
		} catch (Exception ex) {
			if (mListener != null) mListener.onFeedException(ex);
		}
	}

	/**
	 * Blocks until the answer is read, so it must not run on the main thread; null on failure.
	 */
	public String getSynchronously(String url, String stationCodes) {
		try { General.Log.v(); } catch (Exception ex) { }

		return new FeedTask(null).doInForeground(url, stationCodes);
	}
}
