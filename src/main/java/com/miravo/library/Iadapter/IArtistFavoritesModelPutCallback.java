/*
 * ArtistFavoritesModelPutAdapter hands this listener to its task and reports start-up exceptions
 * through it.
 */
package com.miravo.library.Iadapter;

/**
 * Receives whether an artist was added to the favourites.
 */
public interface IArtistFavoritesModelPutCallback {

	void onArtistFavoritesPutResult(Boolean result);
	void onArtistFavoritesPutException(Exception exception);
}
