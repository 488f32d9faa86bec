/*
 * CaptureMediaAdapter passes this listener to its upload task; onException also receives
 * exceptions from starting that task.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the id the server gave an uploaded photo or video (null when the upload failed), with the clip it belongs to.
 */
public interface ICaptureMediaCallback {

	void onCapture(String id, String clipID, Boolean result);
	void onException(Exception exception);
}
