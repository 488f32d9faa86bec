/*
 * MAMSTask receives this listener, and MAMSModelAdapter sends exceptions from starting the task to
 * onMAMSApplicationException.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the application configuration (MAMS) document, or null when the request failed.
 */
public interface IMAMSModelCallback {

	void onMAMSApplicationResult(String MAMSApplication);
	void onMAMSApplicationException(Exception exception);
}
