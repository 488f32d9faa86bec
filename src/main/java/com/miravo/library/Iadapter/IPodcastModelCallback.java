/*
 * The podcast list arrives as a JSON string, and exceptions reach onPodcastApplicationException.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the application's podcast list (a JSON array), or null when the request failed.
 */
public interface IPodcastModelCallback {

	void onPodcastResult(String podcasts);
	void onPodcastApplicationException(Exception exception);
}
