/*
 * There is no exception method here; LocationModelAdapter hands this listener straight to
 * LocationTask.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the name of the place at the device's coordinates, or null when none was found.
 */
public interface ILocationModelResolveLocationCallback {

	void onResolveLocation(String locationResult);
}
