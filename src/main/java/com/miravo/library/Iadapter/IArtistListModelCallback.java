/*
 * ArtistListModelAdapter routes the personality result to onArtistListResult and start-up
 * exceptions to onArtistListException.
 */
package com.miravo.library.Iadapter;

/**
 * Receives a station's artists (a JSON array), or null when the request failed.
 */
public interface IArtistListModelCallback {

	void onArtistListResult(String artistList);
	void onArtistListException(Exception exception);
}
