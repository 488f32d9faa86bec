/*
 * Uploads a photo or video file for a clip. Both public methods log and then share post, which
 * starts CaptureMediaTask with the path, the content type and the clip id.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ICaptureMediaCallback;
import com.miravo.library.task.CaptureMediaTask;
import com.miravo.library.utility.General;

/**
 * Uploads a captured or picked photo or video to the URL a page gave, through CaptureMediaTask.
 */
public class CaptureMediaAdapter {

	private ICaptureMediaCallback mListener = null;

	public CaptureMediaAdapter(ICaptureMediaCallback listener) {
		mListener = listener;
	}

	public void postPhoto(String url, String mediaPath, String mediaType, String clipID) {
		try { General.Log.v(); } catch (Exception ex) { }

		post(url, mediaPath, mediaType, clipID);
	}

	public void postVideo(String url, String mediaPath, String mediaType, String clipID) {
		try { General.Log.v(); } catch (Exception ex) { }

		post(url, mediaPath, mediaType, clipID);
	}

	/**
	 * Photos and videos travel alike: the file as the request body, typed by its content type.
	 */
	private void post(String url, String mediaPath, String mediaType, String clipID) {
		try {
			// After "0", the task receives its arguments in this order: url, media path, media
			// type, clip id.
			new CaptureMediaTask(mListener).execute("0", url, mediaPath, mediaType, clipID);
		} catch (Exception ex) {
			// A failure to start the task reaches onException; with no listener it is dropped.
			if (mListener != null) mListener.onException(ex);
		}
	}
}
