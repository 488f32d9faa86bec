/*
 * The two arguments differ in form: the clip arrives as a JSON string, while the stream answer
 * arrives as a parsed JSONObject.
 */
package com.miravo.library.Iadapter;

import org.json.JSONObject;

/**
 * Receives the stream of a clip (a JSON object with its "url"), or null when the request failed, with the clip it was asked for.
 */
public interface IClipStreamModelPostCallback {

	void onClipStreamPostResult(String clipJSON, JSONObject result);
	void onClipStreamPostException(Exception exception);
}
