/*
 * Uploads a local media file to a given URL and takes the new "id" from the JSON reply. The
 * parameters are kept in fields so retry can repeat the same upload with a new task. The clip id
 * is always handed back, even when the upload fails.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ICaptureMediaCallback;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/*
 * The CaptureMediaTask an instance of ClipTask<String>. When executed, a photo or video file is
 * posted as the raw request body to the URL a page gave; the "id" the server answers with is
 * passed to the listener via onCapture(...), or null when the upload failed.
 */
public class CaptureMediaTask extends ClipTask<String> {

	private String mCaptureURL;				// The upload URL, used as given
	private String mMediaPath;				// The file to upload
	private String mMediaType;				// Its content type, e.g. "image/jpeg"
	private String mClipID;					// The clip the media belongs to, handed back as given

	// The Capture Media Listener, if any, that listens for the Task completion
	protected ICaptureMediaCallback mCaptureListener = null;

	public CaptureMediaTask(ICaptureMediaCallback listener) {
		mCaptureListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = upload URL
	 * strings[2] = media file path
	 * strings[3] = media content type
	 * strings[4] = clip id
	 */
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mCaptureURL = params[1];
		mMediaPath = params[2];
		mMediaType = params[3];
		mClipID = params[4];

		String id = null;
		try {
			// The upload URL is used as given, with no template filling or encoding.
			if (mCaptureURL != null && super.prepareHttpURLConnection(mCaptureURL, "POST", false)) {
				// The id is read only after a successful upload; an unreadable reply throws into
				// the catch below and leaves id null, and null is also the fallback given to
				// General.getText when "id" is missing.
				if (super.getMediaPostRequest(mMediaPath, mMediaType)) id = General.getText(new JSONObject(super.getResponse()), "id", null);
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return id;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mCaptureListener != null && isAuthorized() && isRetryable()) {
			// A fresh task with the base class's retry count repeats the upload, because an
			// AsyncTask runs only once.
			new CaptureMediaTask(mCaptureListener).execute(String.valueOf(super.getRetryCount()), mCaptureURL, mMediaPath, mMediaType, mClipID);
		}
	}

	@Override
	protected void onPostExecute(String id) {
		super.onPostExecute(id);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		// The server sends no success flag; any non-null id counts as success.
		if (mCaptureListener != null) mCaptureListener.onCapture(id, mClipID, id != null);
	}
}
