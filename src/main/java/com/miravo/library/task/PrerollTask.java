package com.miravo.library.task;

import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The PrerollTask an instance of ClipTask<String>. When executed, the pre-roll adverts of the
 * station about to be streamed are requested; the response, a JSON object with its "pre_rolls", is
 * passed to the listener via onPrerollResult(...), or null when the request failed.
 */
public class PrerollTask extends ClipTask<String> {

	private String mPrerollURL;				// The URL template of the pre-roll request
	private String mStationCode;			// The station about to be streamed

	// The Preroll Model Listener, if any, that listens for the Task completion
	protected IPrerollModelCallback mPrerollListener = null;

	public PrerollTask(IPrerollModelCallback listener) {
		mPrerollListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = pre-roll URL
	 * strings[2] = station code
	 */
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mPrerollURL = params[1];
		mStationCode = params[2];

		String response = null;
		try {
			if (mPrerollURL != null && super.prepareHttpURLConnection(String.format(mPrerollURL, URLEncoder.encode(mStationCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true, false)) {
				if (super.getRequest()) response = super.getResponse();
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return response;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mPrerollListener != null && isAuthorized() && isRetryable()) {
			new PrerollTask(mPrerollListener).execute(String.valueOf(super.getRetryCount()), mPrerollURL, mStationCode);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mPrerollListener != null) mPrerollListener.onPrerollResult(result);
	}
}
