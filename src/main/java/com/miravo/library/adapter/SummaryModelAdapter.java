/*
 * Starts a SummaryTask for one page of clips; the page and the hidden flag travel as text in the
 * task parameters.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.task.SummaryTask;
import com.miravo.library.utility.General;

/**
 * Fetches a page of the app's clips through SummaryTask, which also keeps them as the clip cache.
 */
public class SummaryModelAdapter {

	private ISummaryModelCallback mListener = null;

	public SummaryModelAdapter(ISummaryModelCallback listener) {
		mListener = listener;
	}

	/**
	 * Page "0" replaces the cached clips, a later page is added to them; hidden is handed back to
	 * onSummary as given.
	 */
	public void fetchClips(String url, String page, boolean hidden) {
		try { General.Log.v(); } catch (Exception ex) { }

		// "0" starts the retry count and hidden becomes "true" or "false"; there is no catch here,
		// so an exception from starting the task reaches the caller.
		new SummaryTask(mListener).execute("0", url, page, String.valueOf(hidden));
	}
}
