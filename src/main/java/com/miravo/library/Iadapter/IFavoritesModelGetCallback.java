/*
 * FavoritesGetTask is constructed with this type, and FavoritesModelGetAdapter adapts it to the
 * findable listener.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the favourite stations (a JSON array), or null when the request failed.
 */
public interface IFavoritesModelGetCallback {

	void onFavoritesGetResult(String favoriteStations);
	void onFavoritesGetException(Exception exception);
}
