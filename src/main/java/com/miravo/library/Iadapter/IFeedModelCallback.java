/*
 * FeedModelAdapter passes this listener to FeedTask and reports exceptions from starting the task
 * to onFeedException.
 */
package com.miravo.library.Iadapter;

/**
 * Receives the feed family detail of the requested stations (a JSON array), or null when the request failed.
 */
public interface IFeedModelCallback {

	void onFeedResult(String feedFamily);
	void onFeedException(Exception exception);
}
