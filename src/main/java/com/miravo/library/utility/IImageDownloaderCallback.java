/*
 * Two callbacks: one takes a bitmap cached for a URI, the other returns whether a bitmap shows in
 * an ImageView.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public interface IImageDownloaderCallback {

	void onImageCached(Uri imageUri, Bitmap image);

	boolean onShouldImageBeShown(ImageView imageView, Bitmap image);

}
