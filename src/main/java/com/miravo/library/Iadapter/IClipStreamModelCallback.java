/*
 * ClipStreamModelAdapter hands this listener to its task; the stream arrives with its station code
 * and an isFromCache flag.
 */
package com.miravo.library.Iadapter;

/**
 * Receives a station's clip stream (a JSON object with its "chits"), or null when the request failed.
 */
public interface IClipStreamModelCallback {

	void onClipStreamResult(String stationCode, String clipStreamJSON, boolean isFromCache);
	void onClipStreamException(Exception exception);
}
