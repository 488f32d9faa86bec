/*
 * Fetches station lists in one of two ways: by starting a FavoritesGetTask that reports to a
 * findable listener, or by calling the task's doInForeground directly and returning its string.
 * The no-argument constructor leaves the listener null, which suits getSynchronously because it
 * never reads that listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetFindableCallback;
import com.miravo.library.task.FavoritesGetTask;
import com.miravo.library.utility.General;

/**
 * Fetches station lists through FavoritesGetTask: the stations findable near the device, or the
 * device's favourite stations.
 */
public class FavoritesModelGetAdapter {

	private IFavoritesModelGetFindableCallback mFindableListener = null;

	public FavoritesModelGetAdapter() {
	}

	public FavoritesModelGetAdapter(IFavoritesModelGetFindableCallback listener) {
		mFindableListener = listener;
	}

	/**
	 * FavoritesGetTask reports to a favourites listener, so its result is handed on to the
	 * findable listener. With locationRequired, nothing is requested until coordinates are known.
	 */
	public void getFindable(String url, boolean locationRequired) {
		try { General.Log.v(); } catch (Exception ex) { }

		try {
			// A null listener gives the task a null callback instead of a wrapper that would call
			// through a null field. locationRequired travels as "true" or "false" because every
			// argument here is a string.
			new FavoritesGetTask(mFindableListener == null ? null : new IFavoritesModelGetCallback() {
				@Override
				public void onFavoritesGetResult(String availableStations) {
					mFindableListener.onFavoritesGetFindableResult(availableStations);
				}

				@Override
				public void onFavoritesGetException(Exception exception) {
					mFindableListener.onFavoritesGetFindableException(exception);
				}
			}).execute("0", url, String.valueOf(locationRequired));
		} catch (Exception ex) {
			// Start-up exceptions go to the findable listener's exception method.
			if (mFindableListener != null) mFindableListener.onFavoritesGetFindableException(ex);
		}
	}

	/**
	 * Blocks until the answer is read, so it must not run on the main thread; null on failure.
	 */
	public String getSynchronously(String url, boolean locationRequired) {
		try { General.Log.v(); } catch (Exception ex) { }

		// The task is built without a listener and never started; doInForeground runs on the
		// calling thread, and its return value is handed back as is.
		return new FavoritesGetTask(null).doInForeground(url, locationRequired);
	}
}
