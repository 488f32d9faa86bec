/*
 * Starts LocationTask with the latitude and longitude strings and the constructor's listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.task.LocationTask;
import com.miravo.library.utility.General;

/**
 * Resolves coordinates to the name of a place through LocationTask.
 */
public class LocationModelAdapter {

	private ILocationModelResolveLocationCallback mListener = null;

	public LocationModelAdapter(ILocationModelResolveLocationCallback listener) {
		mListener = listener;
	}

	/**
	 * The coordinates are decimal degrees as text, e.g. "39.74" and "-104.99".
	 */
	public void resolveLocation(String latitude, String longitude) {
		try { General.Log.v(); } catch (Exception ex) { }

		// Unlike the other adapters, this passes no leading "0" and catches nothing, so an
		// exception from starting the task reaches the caller.
		new LocationTask(mListener).execute(latitude, longitude);
	}
}
