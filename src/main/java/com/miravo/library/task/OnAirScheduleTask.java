package com.miravo.library.task;

import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The OnAirScheduleTask an instance of ClipTask<String>. When executed, the on-air schedule of a
 * station is requested; the response, a JSON object, is passed to the listener via
 * onOnAirScheduleResult(...), or null when the request failed.
 */
public class OnAirScheduleTask extends ClipTask<String> {

	private String mOnAirScheduleURL;		// The URL template of the schedule request
	private String mStationCode;			// The station whose schedule is requested

	// The On Air Schedule Model Listener, if any, that listens for the Task completion
	protected IOnAirScheduleModelCallback mOnAirScheduleListener = null;

	public OnAirScheduleTask(IOnAirScheduleModelCallback listener) {
		mOnAirScheduleListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = on-air schedule URL
	 * strings[2] = station code
	 */
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mOnAirScheduleURL = params[1];
		mStationCode = params[2];

		String response = null;
		try {
			if (mOnAirScheduleURL != null && super.prepareHttpURLConnection(String.format(mOnAirScheduleURL, URLEncoder.encode(mStationCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true, false)) {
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
		if (mOnAirScheduleListener != null && isAuthorized() && isRetryable()) {
			new OnAirScheduleTask(mOnAirScheduleListener).execute(String.valueOf(super.getRetryCount()), mOnAirScheduleURL, mStationCode);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mOnAirScheduleListener != null) mOnAirScheduleListener.onOnAirScheduleResult(result);
	}
}
