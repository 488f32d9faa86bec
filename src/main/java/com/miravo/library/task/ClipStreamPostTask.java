/*
 * Posts a clip stream request built from six URL-encoded values and parses the reply as a JSON
 * object. The clip JSON is never sent; it is kept only so the listener can match the answer to its
 * clip. All the inputs are kept in fields so retry can rebuild the identical request.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONObject;

/*
 * The ClipStreamPostTask an instance of ClipTask<JSONObject>. When executed, the stream of a clip
 * is requested; the answer (a JSON object with the clip's "url") is passed to the listener via
 * onClipStreamPostResult(...) together with the clip it was asked for, or null when the request
 * failed.
 */
public class ClipStreamPostTask extends ClipTask<JSONObject> {

	private String mClipStreamURL;			// The URL template of the request
	private String mClipJSON;				// The clip, handed back to the listener as given
	private String mClipID;
	private String mStationCode;
	private String mSection;				// Where the clip was picked, for the server's statistics
	private String mPosition;

	// The Clip Stream Model Listener, if any, that listens for the Task completion
	protected IClipStreamModelPostCallback mClipStreamListener = null;

	public ClipStreamPostTask(IClipStreamModelPostCallback listener) {
		mClipStreamListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = clip stream URL
	 * strings[2] = clip JSON
	 * strings[3] = clip id
	 * strings[4] = station code
	 * strings[5] = section
	 * strings[6] = position
	 */
	@Override
	protected JSONObject doInBackground(String... params) {
		// The base class gets the parameters first; params[0] is the retry count.
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mClipStreamURL = params[1];
		mClipJSON = params[2];
		mClipID = params[3];
		mStationCode = params[4];
		mSection = params[5];
		mPosition = params[6];

		JSONObject result = null;
		try {
			// The slots fill in this order: clip id, station code, section, position, app key,
			// device id; position "3" and section "top picks" go in as "3" and "top+picks".
			if (mClipStreamURL != null && super.prepareHttpURLConnection(String.format(mClipStreamURL, URLEncoder.encode(mClipID, "UTF-8"), URLEncoder.encode(mStationCode, "UTF-8"), URLEncoder.encode(mSection, "UTF-8"), URLEncoder.encode(mPosition, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", false)) {
				// An unparsable reply throws into the catch, so result stays null, just as it does
				// for a refused request.
				if (super.getPostRequest()) result = new JSONObject(super.getResponse());
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return result;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mClipStreamListener != null && isAuthorized() && isRetryable()) {
			// All six stored inputs are passed again so the repeated request matches the first,
			// and a new instance is needed because an AsyncTask runs only once.
			new ClipStreamPostTask(mClipStreamListener).execute(String.valueOf(super.getRetryCount()), mClipStreamURL, mClipJSON, mClipID, mStationCode, mSection, mPosition);
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		// The listener gets the clip JSON rather than the clip id, and result is null on any
		// failure.
		if (mClipStreamListener != null) mClipStreamListener.onClipStreamPostResult(mClipJSON, result);
	}
}
