/*
 * FavoritesModelGetAdapter.getFindable feeds this listener through a favourites-callback wrapper
 * and also reports start-up exceptions here.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the stations that can be found near the device (a JSON array), or null when the request failed.
 */
public interface IFavoritesModelGetFindableCallback {

	void onFavoritesGetFindableResult(String availableStations);
	void onFavoritesGetFindableException(Exception exception);
}
