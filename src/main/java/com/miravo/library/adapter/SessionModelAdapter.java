/*
 * Starts device sign-in either as a background SignInTask that reports to the listener, or
 * synchronously for callers already off the main thread, and clears the stored sign-in state on
 * sign-out. An adapter built with the no-argument constructor has no listener, so its sign-in
 * errors go unreported and signOut never notifies anyone.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.task.SignInTask;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Signs the device in with the devices host (its configuration) through SignInTask, and signs the
 * user out of the app.
 */
public class SessionModelAdapter {

	private ISessionModelCallback mListener = null;

	public SessionModelAdapter() {
	}

	public SessionModelAdapter(ISessionModelCallback listener) {
		mListener = listener;
	}

	public void signIn(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// "0" is the starting retry count that the task reads as params[0].
			new SignInTask(mListener).execute("0", url);
		} catch (Exception ex) {
			if (mListener != null) mListener.onException(ex);
		}
	}

	/**
	 * Blocks until the answer is read, so it must not run on the main thread; null on failure.
	 */
	public JSONObject signInSynchronously(String url) {
		try { General.Log.v(); } catch (Exception ex) { }

		// The task gets no listener, so the caller learns the outcome only from the returned
		// object.
		return new SignInTask(null).doInForeground(url);
	}

	/**
	 * Forgets what a web sign-in stored (BaseWebViewFragment.saveSigninState), so requests carry no
	 * auth token and the app treats the user as signed out. Unless silently, the listener hears
	 * that the session ended.
	 */
	public void signOut(boolean silently) {
		try { General.Log.v(); } catch (Exception ex) { }

		// All four preferences are cleared before the listener hears anything, so onSessionExpired
		// already sees a signed-out state.
		LocalModel.setSharedPreference(LocalModel.USERNAME_PREFERENCE, null);
		LocalModel.setSharedPreference(LocalModel.APP_KEY_PREFERENCE, null);
		LocalModel.setSharedPreference(LocalModel.FACEBOOK_USER_PREFERENCE, null);
		LocalModel.setSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, null);

		if (!silently && mListener != null) mListener.onSessionExpired();
	}
}
