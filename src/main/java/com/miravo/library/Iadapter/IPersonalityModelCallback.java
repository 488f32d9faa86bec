/*
 * ArtistListModelAdapter and OnAirScheduleModelAdapter wrap their own listeners in this type so
 * they can reuse PersonalityTask.
 */
package com.miravo.library.Iadapter;

/**
 * Receives a station's personality and schedule document, or null when the request failed.
 */
public interface IPersonalityModelCallback {

	void onPersonalityResult(String personality);
}
