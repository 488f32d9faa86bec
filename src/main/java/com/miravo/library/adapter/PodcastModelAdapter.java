/*
 * Starts a PodcastTask for the given guide URL and passes any exception raised while creating or
 * starting it to the listener's onPodcastApplicationException.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.task.PodcastTask;
import com.miravo.library.utility.General;

/**
 * Fetches the application's podcast guide through PodcastTask.
 */
public class PodcastModelAdapter {

	private IPodcastModelCallback mListener = null;

	public PodcastModelAdapter(IPodcastModelCallback listener) {
		mListener = listener;
	}

	public void get(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// "0" is the starting retry count that the task reads as params[0]; the result reaches
			// the listener through the task.
			new PodcastTask(mListener).execute("0", url);
		} catch (Exception ex) {
			if (mListener != null) mListener.onPodcastApplicationException(ex);
		}
	}
}
