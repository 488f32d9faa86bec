/*
 * Contract for fetching an image by URL into a local cache and, when a view is given, showing it,
 * with results reported through IImageDownloaderCallback.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The app's image manager: downloads images into a cache folder and shows them in views.
 */
public interface IImageDownloader {

	/**
	 * Shows the image at url in imageView (null only caches it), scaled down to about width by
	 * height (-1 keeps its size); the placeholder shows until it arrives.
	 */
	void download(String url, int width, int height, ImageView imageView, Bitmap placeholder, IImageDownloaderCallback callback);

	/**
	 * Caches the image at url and hands it to the callback.
	 */
	void download(String url, IImageDownloaderCallback callback);

	/**
	 * Picks the private rather than the shared cache folder for the downloads started after the
	 * call.
	 */
	void usePrivateCache(boolean usePrivateCache);
}
