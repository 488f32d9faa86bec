/*
 * The thumb state arrives as a string for the listener to interpret; exceptions come through the
 * second method instead.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the thumb state the server keeps for the now-playing clip, or null when the request failed.
 */
public interface INowPlayingThumbsModelPostCallback {

	void onNowPlayingThumbsPostResult(String thumbState);
	void onNowPlayingThumbsPostException(Exception exception);
}
