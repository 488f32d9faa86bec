/*
 * Registers or unregisters for push messages by starting PlayServicesTask with the constructor's
 * listener; both calls use the same task.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPlayServicesModelCallback;
import com.miravo.library.task.PlayServicesTask;
import com.miravo.library.utility.General;

/**
 * Turns push messages on (with the device's registration id) or off with the devices host,
 * through PlayServicesTask.
 */
public class PlayServiceModelAdapter {

	private IPlayServicesModelCallback mListener = null;

	public PlayServiceModelAdapter(IPlayServicesModelCallback listener) {
		mListener = listener;
	}

	/**
	 * onRegistered follows once the server has accepted the id.
	 */
	public void register(String url, String registrationId) {
		try { General.Log.v(); } catch (Exception ex) { }

		// No exception is caught here, so a failure to start the task reaches the caller.
		new PlayServicesTask(mListener).execute("0", url, registrationId);
	}

	public void unregister(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		// This uses the same argument list as register, with null in the id slot.
		new PlayServicesTask(mListener).execute("0", url, null);
	}
}
