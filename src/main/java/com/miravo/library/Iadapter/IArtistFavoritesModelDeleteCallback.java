/*
 * ArtistFavoritesModelDeleteAdapter calls these, forwarding a favourites delete result or an
 * exception unchanged.
 */
package com.miravo.library.Iadapter;

/**
 * Receives whether an artist was removed from the favourites.
 */
public interface IArtistFavoritesModelDeleteCallback {

	void onArtistFavoritesDeleteResult(Boolean result);
	void onArtistFavoritesDeleteException(Exception exception);
}
