/*
 * Registers or unregisters the device for push with one POST, choosing the URL template's
 * arguments by whether a registration id was given. An empty or null id means disable, and only a
 * successful enable reaches the listener. The inputs are stored in fields so retry can send the
 * same request again.
 */
package com.miravo.library.task;

import android.text.TextUtils;

import com.miravo.library.Iadapter.IPlayServicesModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The PlayServicesTask an instance of ClipTask<Boolean>. When executed, the device's push
 * registration id is sent to the devices host (enable), or, without an id, push is turned off
 * (disable). Once the server has accepted an id, the listener is told via onRegistered(...).
 */
public class PlayServicesTask extends ClipTask<Boolean> {

	private String mPushURL;				// The URL template of the request
	private String mRegistrationID;			// The registration id, or null to disable push

	// The Play Services Model Listener, if any, that listens for the Task completion
	protected IPlayServicesModelCallback mPlayServicesListener = null;

	public PlayServicesTask(IPlayServicesModelCallback listener) {
		mPlayServicesListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = push enable or disable URL
	 * strings[2] = registration id (null to disable)
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// The parameters go to the base class first, with the retry count in params[0].
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mPushURL = params[1];
		mRegistrationID = params[2];

		boolean result = false;
		// TextUtils.isEmpty treats "" like null, so an empty id takes the disable path, which
		// fills the template with only the app key and device id.
		try {
			// Like EventTask, a given id fills the template's first slot, ahead of the app key and
			// device id.
			String urlString = TextUtils.isEmpty(mRegistrationID) ?
					String.format(mPushURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")) :
					String.format(mPushURL, URLEncoder.encode(mRegistrationID, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
			if (super.prepareHttpURLConnection(urlString, "POST", false)) {
				// The boolean says whether the server accepted the POST; it is false after any
				// exception.
				result = super.getPostRequest();
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return result;
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// Unlike the other tasks, this retry does not depend on a listener, so the request is
		// repeated even when nobody hears the outcome.
		if (isAuthorized() && isRetryable()) {
			new PlayServicesTask(mPlayServicesListener).execute(String.valueOf(super.getRetryCount()), mPushURL, mRegistrationID);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		// A disable request, or an enable the server refused, is never reported; onRegistered gets
		// only an accepted, non-empty id.
		if (mPlayServicesListener != null && result && !TextUtils.isEmpty(mRegistrationID)) mPlayServicesListener.onRegistered(mRegistrationID);
	}
}
