package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.task.OnAirScheduleTask;
import com.miravo.library.utility.General;

/**
 * Fetches a station's on-air schedule through OnAirScheduleTask.
 */
public class OnAirScheduleModelAdapter {

	private IOnAirScheduleModelCallback mListener = null;

	public OnAirScheduleModelAdapter(IOnAirScheduleModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			new OnAirScheduleTask(mListener).execute("0", url, stationCode);
		} catch (Exception ex) {
			if (mListener != null) mListener.onOnAirScheduleException(ex);
		}
	}
}
