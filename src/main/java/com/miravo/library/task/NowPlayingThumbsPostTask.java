/*
 * Sends a thumbs vote for a clip on a station and reads back the thumb state the server keeps. The
 * listener gets only what the reply's "thumb_state" holds, not the vote that was sent. The inputs
 * live in fields so retry can repeat the vote in a new task.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONObject;

/*
 * The NowPlayingThumbsPostTask an instance of ClipTask<String>. When executed, a thumbs up or down
 * for the now-playing clip is sent; the "thumb_state" the server then keeps for the clip is passed
 * to the listener via onNowPlayingThumbsPostResult(...), or null when the request failed.
 */
public class NowPlayingThumbsPostTask extends ClipTask<String> {

	private String mThumbsURL;				// The URL template of the request
	private String mClipID;
	private String mStationCode;
	private String mThumbState;				// "thumbs_up" or "thumbs_down"

	// The Now Playing Thumbs Model Listener, if any, that listens for the Task completion
	protected INowPlayingThumbsModelPostCallback mThumbsListener = null;

	public NowPlayingThumbsPostTask(INowPlayingThumbsModelPostCallback listener) {
		mThumbsListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = now playing thumbs URL
	 * strings[2] = clip id
	 * strings[3] = station code
	 * strings[4] = thumb state
	 */
	@Override
	protected String doInBackground(String... params) {
		// The parameters go to the base class first; params[0] is the retry count.
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mThumbsURL = params[1];
		mClipID = params[2];
		mStationCode = params[3];
		mThumbState = params[4];

		String thumbState = null;
		try {
			// The slots fill as clip id, station code, thumb state, app key and device id;
			// "thumbs_up" needs no escaping, so it goes in unchanged.
			if (mThumbsURL != null && super.prepareHttpURLConnection(String.format(mThumbsURL, URLEncoder.encode(mClipID, "UTF-8"), URLEncoder.encode(mStationCode, "UTF-8"), URLEncoder.encode(mThumbState, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", false)) {
				// A reply without "thumb_state" yields the null fallback passed to
				// General.getText, and unreadable JSON throws into the catch.
				if (super.getPostRequest()) thumbState = General.getText(new JSONObject(super.getResponse()), "thumb_state", null);
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return thumbState;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mThumbsListener != null && isAuthorized() && isRetryable()) {
			// All four stored inputs are resent with the base class's retry count in a new
			// instance, because an AsyncTask runs only once.
			new NowPlayingThumbsPostTask(mThumbsListener).execute(String.valueOf(super.getRetryCount()), mThumbsURL, mClipID, mStationCode, mThumbState);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mThumbsListener != null) mThumbsListener.onNowPlayingThumbsPostResult(result);
	}
}
