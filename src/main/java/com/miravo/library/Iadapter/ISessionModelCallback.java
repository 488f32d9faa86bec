/*
 * EventModelAdapter uses this interface as its listener and sends exceptions from starting
 * EventTask to onException.
 */
package com.miravo.library.Iadapter;

import org.json.JSONObject;

/**
 * Receives the device configuration of a sign-in, or word that the session expired or failed.
 */
public interface ISessionModelCallback {

	void onConfig(JSONObject configParameters);
	void onSessionExpired();
	void onException(Exception exception);
}
