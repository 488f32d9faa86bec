/*
 * PlayServiceModelAdapter passes this listener to PlayServicesTask for both register and
 * unregister.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the push registration id once the server has accepted it.
 */
public interface IPlayServicesModelCallback {

	void onRegistered(String registrationId);
}
