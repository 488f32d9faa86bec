/*
 * Requests a station's clip stream by starting ClipStreamTask with the station code, the playlist
 * code and the two flag strings, in that order.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.task.ClipStreamTask;
import com.miravo.library.utility.General;

/**
 * Fetches a station's clip stream through ClipStreamTask.
 */
public class ClipStreamModelAdapter {

	private IClipStreamModelCallback mListener = null;

	public ClipStreamModelAdapter(IClipStreamModelCallback listener) {
		mListener = listener;
	}

	/**
	 * onlyNowPlaying and streaming are "true" or "false".
	 */
	public void get(String url, String stationCode, String playlistCode, String onlyNowPlaying, String streaming) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new ClipStreamTask(mListener).execute("0", url, stationCode, playlistCode, onlyNowPlaying, streaming);
		} catch (Exception ex) {
			// Exceptions from starting the task go to onClipStreamException and are dropped when
			// the listener is null.
			if (mListener != null) mListener.onClipStreamException(ex);
		}
	}
}
