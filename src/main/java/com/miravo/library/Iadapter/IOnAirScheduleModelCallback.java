/*
 * OnAirScheduleModelAdapter delivers the PersonalityTask result here and sends start-up exceptions
 * to onOnAirScheduleException.
 */
package com.miravo.library.Iadapter;

/**
 * Receives a station's on-air schedule, or null when the request failed.
 */
public interface IOnAirScheduleModelCallback {

	void onOnAirScheduleResult(String schedule);
	void onOnAirScheduleException(Exception exception);
}
