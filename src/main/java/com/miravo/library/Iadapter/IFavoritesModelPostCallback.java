/*
 * The added station's record arrives as an unparsed string; exceptions come through the second
 * method instead.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the record of the station added to the favourites, or null when the request failed.
 */
public interface IFavoritesModelPostCallback {

	void onFavoritesPostResult(String stationRecord);
	void onFavoritesPostException(Exception exception);
}
