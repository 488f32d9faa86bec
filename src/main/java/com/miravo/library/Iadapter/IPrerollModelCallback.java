/*
 * The adverts arrive as an unparsed JSON string; exceptions come through onPrerollException
 * instead.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the pre-roll adverts of a station (a JSON object with its "pre_rolls"), or null when the request failed.
 */
public interface IPrerollModelCallback {

	void onPrerollResult(String preroll);
	void onPrerollException(Exception exception);
}
