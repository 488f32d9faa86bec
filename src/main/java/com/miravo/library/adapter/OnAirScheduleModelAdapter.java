/*
 * Gets a station's on-air schedule by reusing PersonalityTask and wrapping the schedule listener,
 * so each result string is forwarded unchanged.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPersonalityModelCallback;
import com.miravo.library.task.PersonalityTask;
import com.miravo.library.utility.General;

/**
 * Fetches a station's on-air schedule through PersonalityTask, which makes the same request: a GET
 * of the template filled with the station code, the app key and the device id.
 */
public class OnAirScheduleModelAdapter {

	private IOnAirScheduleModelCallback mListener = null;

	public OnAirScheduleModelAdapter(IOnAirScheduleModelCallback listener) {
		mListener = listener;
	}

	public void get(String url, String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// Without a listener the task neither retries nor reports, as with the other tasks.
			new PersonalityTask(mListener == null ? null : new IPersonalityModelCallback() {
				@Override
				public void onPersonalityResult(String result) {
					// A null result passes through as null.
					mListener.onOnAirScheduleResult(result);
				}
			}).execute("0", url, stationCode);
		} catch (Exception ex) {
			// The personality callback has no exception method, so only failures to start the task
			// reach onOnAirScheduleException here.
			if (mListener != null) mListener.onOnAirScheduleException(ex);
		}
	}
}
