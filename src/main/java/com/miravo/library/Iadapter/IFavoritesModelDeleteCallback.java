/*
 * ArtistFavoritesModelDeleteAdapter implements this interface internally, forwarding both methods
 * to its artist listener.
 */
package com.miravo.library.Iadapter;

/**
 * Receives whether a station was removed from the favourites.
 */
public interface IFavoritesModelDeleteCallback {

	void onFavoritesDeleteResult(Boolean result);
	void onFavoritesDeleteException(Exception exception);
}
