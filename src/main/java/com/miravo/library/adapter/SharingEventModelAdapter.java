/*
 * Builds a small JSON payload for a sharing event and hands it to EventTask as text; errors raised
 * while building the payload or starting the task go to onException.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.task.EventTask;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Posts a sharing event (email, SMS or Twitter) to the events host through EventTask.
 */
public class SharingEventModelAdapter {

	private ISessionModelCallback mListener = null;

	public SharingEventModelAdapter(ISessionModelCallback listener) {
		mListener = listener;
	}

	/**
	 * LibraryActivity names the id feedCode, but every sharing caller passes the shared clip's
	 * id, so it is sent as clip_id. Values are text, as in the other event payloads.
	 */
	public void post(String url, String clipID, boolean success, String content) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// Clip "42" shared successfully gives {"clip_id":"42","success":"true","content":...};
			// org.json drops a key whose value is put as null.
			JSONObject payload = new JSONObject();
			payload.put("clip_id", clipID);
			payload.put("success", String.valueOf(success));
			payload.put("content", content);
			// "0" starts the retry count, and the serialized payload is the third parameter.
			new EventTask(mListener).execute("0", url, payload.toString(), null);
		} catch (Exception ex) {
			if (mListener != null) mListener.onException(ex);
		}
	}
}
