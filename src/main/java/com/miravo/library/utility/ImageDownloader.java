/*
 * Caches images by URL and decodes them at a reduced size off the main thread. download records
 * which URL each view last asked for and shows the placeholder. An AsyncTask then fetches the file
 * into the cache if it is absent and decodes it. Back on the main thread, the image is shown only
 * if the view still wants that URL, and then the callback hears of it. The static helpers serve
 * this path and also callers that decode resources, fetch directly or trim the cache folders by
 * age.
 */
package com.miravo.library.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.miravo.library.LocalModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads images into the shared or the private image cache folder (a file per URL, named by
 * its MD5) and shows them, scaled down, in their views. A view shows only the last image asked
 * for it, so a recycled list cell never shows an older row's picture.
 */
public class ImageDownloader implements IImageDownloader {

	/**
	 * Static, so every instance shares it; weak keys let a discarded view drop out without an
	 * explicit removal. download and onPostExecute both touch it from the main thread, where views
	 * are set and AsyncTasks started.
	 */
	private static final Map<ImageView, String> mRequestedURLs = new WeakHashMap<ImageView, String>();

	/**
	 * Read when download starts, so a change affects only later calls.
	 */
	private boolean mUsePrivateCache = false;

	@Override
	public void usePrivateCache(boolean usePrivateCache) {
		mUsePrivateCache = usePrivateCache;
	}

	@Override
	public void download(String url, IImageDownloaderCallback callback) {
		// The -1 sizes keep the image at full size, and the null view means it is only cached.
		download(url, -1, -1, null, null, callback);
	}

	@Override
	public void download(final String url, final int width, final int height, final ImageView imageView, Bitmap placeholder, final IImageDownloaderCallback callback) {
		try { General.Log.v(url); } catch (Exception ex) { }

		if (imageView != null) {
			// The URL is recorded first, even a null or empty one, so a task still running for an
			// older URL no longer matches this view and leaves it alone.
			mRequestedURLs.put(imageView, url);
			if (placeholder != null) imageView.setImageBitmap(placeholder);
		}
		// Returns after the placeholder is set, so a view given no URL keeps the placeholder and
		// no callback ever runs.
		if (url == null || url.isEmpty()) return;

		// The folder is resolved now, so the task keeps it even if usePrivateCache changes
		// meanwhile.
		final File cacheDirectory = mUsePrivateCache ? LocalModel.getPrivateImageCacheDirectory(LocalModel.getContext()) : LocalModel.getSharedImageCacheDirectory(LocalModel.getContext());
		// The thread pool executor lets several images load at once instead of one after another.
		new AsyncTask<Void, Void, Bitmap>() {
			private File mFile;

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					cacheDirectory.mkdirs();
					// The same URL always maps to the same file name, so a second request reads
					// the cached file instead of downloading again.
					mFile = new File(cacheDirectory, General.md5(url));
					if (!mFile.exists()) {
						// Bytes go to a ".part" file that is renamed only after a complete write,
						// so an interrupted download never leaves a file under the final name; the
						// next attempt overwrites the ".part" file.
						File partFile = new File(cacheDirectory, mFile.getName() + ".part");
						FileOutputStream outputStream = new FileOutputStream(partFile);
						try {
							outputStream.write(fetchBytes(url));
						} finally {
							outputStream.close();
						}
						partFile.renameTo(mFile);
					}
					// Even a fresh download is read back from its file, so both paths decode the
					// same way.
					return decodeSampledBitmap(readFile(mFile), width, height);
				} catch (Exception e) {
					// Any failure, whether network, disk or decode, ends as null, which
					// onPostExecute ignores: no callback runs for a failed image.
					try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				if (image == null) return;
				// onImageCached below still runs when the view has moved on to another URL or the
				// callback declined to show the image.
				if (imageView != null && url.equals(mRequestedURLs.get(imageView))
						&& (callback == null || callback.onShouldImageBeShown(imageView, image))) {
					imageView.setImageBitmap(image);
				}
				if (callback != null) callback.onImageCached(Uri.fromFile(mFile), image);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The same two-pass decoding as decodeSampledBitmap, for a drawable resource.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resourceId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resourceId, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resourceId, options);
	}

	/**
	 * Downloads the image at url on the calling thread.
	 */
	public static Bitmap decodeSampledBitmapFromStream(URL url, int width, int height) throws IOException {
		try {
			// Non-IO exceptions from fetchBytes, such as its own Exception for an answer other
			// than 200, come out wrapped in IOException, so callers handle one type.
			return decodeSampledBitmap(fetchBytes(url.toString()), width, height);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public static void trimSharedCache(Context context, long maximumAge) {
		trimCache(LocalModel.getSharedImageCacheDirectory(context), maximumAge);
	}

	public static void trimPrivateCache(Context context, long maximumAge) {
		trimCache(LocalModel.getPrivateImageCacheDirectory(context), maximumAge);
	}

	/**
	 * Deletes the cached images older than maximumAge milliseconds; 0 deletes them all.
	 */
	private static void trimCache(File cacheDirectory, long maximumAge) {
		// listFiles gives null when the folder does not exist or cannot be listed, and then
		// nothing is trimmed.
		File[] files = cacheDirectory == null ? null : cacheDirectory.listFiles();
		if (files == null) return;
		// Example: a maximumAge of 86400000 keeps files modified within the last day, while 0
		// makes every existing file old enough. Reading a cached image leaves its time unchanged,
		// so age counts from the download. Subfolders are never deleted.
		long oldest = System.currentTimeMillis() - maximumAge;
		for (File file : files) {
			if (file.isFile() && file.lastModified() <= oldest) file.delete();
		}
	}

	private static byte[] fetchBytes(String url) throws Exception {
		HttpURLConnection connection = Network.getURLConnection(url);
		if (connection == null) throw new Exception("Cannot open " + url);
		try {
			// Image hosts often redirect, and an image carries no token.
			connection.setInstanceFollowRedirects(true);
			// Any answer but 200 throws, so an error page is never cached as an image.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception(connection.getResponseCode() + " - " + url);
			return readStream(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readFile(File file) throws Exception {
		return readStream(new java.io.FileInputStream(file));
	}

	private static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1) bytes.write(buffer, 0, count);
		} finally {
			// The stream is closed even when a read fails.
			inputStream.close();
		}
		return bytes.toByteArray();
	}

	private static Bitmap decodeSampledBitmap(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight without allocating pixels; the second
		// decodes with the sample size computed from them.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		// BitmapFactory gives null for data it cannot decode. In that case the bounds pass left
		// outWidth at -1, so the sample size stayed 1.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The largest power of two that keeps the image at least width by height; 1 when either is -1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		int inSampleSize = 1;
		if (width > 0 && height > 0) {
			// Example: a 1000 by 800 image with a 200 by 150 target. Halving gives 500 by 400, so
			// the sample size becomes 2, and 250 by 200 makes it 4. At 125 by 100 the loop stops,
			// so the image decodes at 250 by 200, never below the target.
			while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
