/*
 * Keeps the list of podcast episode downloads as a JSON array in a shared preference, and runs
 * each download on its own thread into a file named by its id. startDownload records the entry and
 * registers its progress. The thread copies the response into the file, reporting each chunk to
 * progress. finish then marks the entry complete or drops it, and broadcasts. Every method that
 * reads or writes the list or mRunning is static synchronized and so locks the class, while the
 * copy loop itself runs outside the lock.
 */
package com.miravo.library.utility;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.miravo.library.LocalModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads podcast episodes into the app's podcast folder, one file each, and keeps the list of
 * downloads: each is the episode's JSON (as the podcast lists hold it) plus the bookkeeping keys
 * below. Callers find a download by an episode field (the key) holding the episode's URL. An id
 * is -1 when there is no such download.
 */
public class PodcastDownloader {

	/**
	 * Action of the broadcast finish sends, with the download id in
	 * DownloadManager.EXTRA_DOWNLOAD_ID.
	 */
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.miravo.library.utility.PodcastDownloader.ACTION_DOWNLOAD_COMPLETE";

	/**
	 * Preference key of the JSON array; the keys after it are added to each stored episode copy.
	 */
	private static final String DOWNLOADS = "PodcastDownloader.DOWNLOADS";
	private static final String DOWNLOAD_ID = "download_id";
	private static final String DOWNLOAD_URL = "download_url";
	private static final String DOWNLOAD_FILE = "download_file";
	private static final String DOWNLOAD_COMPLETE = "download_complete";

	// Progress {size, bytes so far} of the downloads running in this process, by id; the size is
	// 0 while unknown.
	private static final Map<Long, Integer[]> mRunning = new HashMap<Long, Integer[]>();
	/**
	 * Last id handed out, so ids only grow within a process.
	 */
	private static long mLastID = 0;

	/**
	 * Starts downloading in the background; false when the podcast folder is not available.
	 */
	public static synchronized boolean startDownload(String title, JSONObject episode, final String url) {
		try { General.Log.v(title); } catch (Exception ex) { }

		boolean started = false;
		try {
			File directory = LocalModel.getContext().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
			if (directory != null) {
				// A download of the episode that an earlier run left unfinished is replaced.
				removeDownload(url, DOWNLOAD_URL);

				// Example: two starts in the same millisecond 1000 get ids 1000 and 1001, so ids
				// stay unique even when the clock does not move.
				final long id = mLastID = Math.max(System.currentTimeMillis(), mLastID + 1);
				// The file is named by the id, so two downloads of one episode never share a file.
				final File file = new File(directory, String.valueOf(id));
				JSONArray downloads = getDownloads();
				// The episode is copied, leaving the caller's object untouched. The entry is saved
				// before the thread starts, so isDownloading and removeDownload see it at once.
				downloads.put(new JSONObject(episode.toString()).put(DOWNLOAD_ID, id).put(DOWNLOAD_URL, url).put(DOWNLOAD_FILE, file.getAbsolutePath()));
				LocalModel.setSharedPreference(DOWNLOADS, downloads.toString());
				// Registered before the thread starts, so its first progress call finds the entry.
				mRunning.put(id, new Integer[] {0, 0});

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs without the class lock; only progress and finish take it.
						download(id, url, file);
					}
				}).start();
				started = true;
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
		}
		return started;
	}

	private static void download(long id, String url, File file) {
		boolean complete = false;
		HttpURLConnection connection = Network.getURLConnection(url);
		try {
			// Episode links often redirect to where the file is hosted; this request carries no
			// token, so redirects may be followed.
			connection.setInstanceFollowRedirects(true);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A length of -1 for an unknown size becomes 0, the value mRunning uses for
				// "unknown".
				int size = Math.max(connection.getContentLength(), 0);
				InputStream inputStream = connection.getInputStream();
				OutputStream outputStream = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count = 0;
					// Stops early when the download was removed meanwhile.
					while (progress(id, size, count) && (count = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, count);
					// count is -1 only when the stream ended. When progress stopped the loop,
					// count keeps the last chunk's size, and an answer other than 200 never sets
					// complete, so both end as failures.
					complete = (count == -1);
				} finally {
					inputStream.close();
					outputStream.close();
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
		} finally {
			if (connection != null) connection.disconnect();
		}
		// Reached on every path, whether success, failure or removal, so the mRunning entry always
		// goes away.
		finish(id, complete, file);
	}

	private static synchronized boolean progress(long id, int size, int count) {
		// A missing entry means removeDownload or finish took the id out, and the false return
		// stops the copy loop.
		Integer[] progress = mRunning.get(id);
		if (progress != null) {
			progress[0] = size;
			progress[1] += count;
		}
		return progress != null;
	}

	/**
	 * A finished download is marked complete; a failed one is dropped with its file, so the episode
	 * can be downloaded again.
	 */
	private static synchronized void finish(long id, boolean complete, File file) {
		// Removed before the list is read, so isDownloading reports -1 from here on.
		mRunning.remove(id);

		boolean kept = false;
		JSONArray downloads = getDownloads();
		JSONArray remaining = new JSONArray();
		for (int i = 0; i < downloads.length(); i++) {
			JSONObject download = downloads.optJSONObject(i);
			if (download != null && download.optLong(DOWNLOAD_ID, -1) == id) {
				// A failed download's entry is skipped, not copied into remaining; entries with
				// other ids pass through untouched.
				if (!complete) continue;
				try {
					download.put(DOWNLOAD_COMPLETE, true);
				} catch (Exception ex) {
				}
				kept = true;
			}
			remaining.put(download);
		}
		// kept is also false when removeDownload already dropped the entry and its file.
		if (!kept) file.delete();
		LocalModel.setSharedPreference(DOWNLOADS, remaining.toString());
		// The episode lists refresh on this broadcast, sent to this app only: the system's
		// download-complete broadcast is protected, and only the system may send it.
		LocalModel.getContext().sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(LocalModel.getContext().getPackageName()));
	}

	/**
	 * The id of the running download of the episode, or -1.
	 */
	public static synchronized long isDownloading(String url, String key) {
		JSONObject download = find(url, key);
		long id = (download == null) ? -1 : download.optLong(DOWNLOAD_ID, -1);
		// mRunning lives only in this process. An entry from an earlier process that never
		// finished therefore reports -1 here, and also from isDownloaded, until startDownload
		// replaces it.
		return mRunning.containsKey(id) ? id : -1;
	}

	/**
	 * The id of the finished download of the episode, or -1.
	 */
	public static synchronized long isDownloaded(String url, String key) {
		JSONObject download = find(url, key);
		return (download != null && download.optBoolean(DOWNLOAD_COMPLETE)) ? download.optLong(DOWNLOAD_ID, -1) : -1;
	}

	/**
	 * {size, bytes so far} of a running download, or null when it is not running.
	 */
	public static synchronized Integer[] getDownloadProgress(long id) {
		Integer[] progress = mRunning.get(id);
		// A copy, so callers cannot change the counts the download thread updates.
		return (progress == null) ? null : progress.clone();
	}

	/**
	 * Removes the episode's downloads, running or finished, with their files; false when there was
	 * none.
	 */
	public static synchronized boolean removeDownload(String url, String key) {
		try { General.Log.v(url); } catch (Exception ex) { }

		boolean removed = false;
		JSONArray downloads = getDownloads();
		JSONArray remaining = new JSONArray();
		for (int i = 0; i < downloads.length(); i++) {
			JSONObject download = downloads.optJSONObject(i);
			// Any episode field can be the key. Every matching entry is removed, not only the
			// first, and a null url matches none.
			if (download != null && url != null && url.equals(General.getText(download, key, null))) {
				// Taking the id out of mRunning makes the running thread's next progress call
				// return false, so its loop stops and finish finds no entry.
				mRunning.remove(download.optLong(DOWNLOAD_ID, -1));
				new File(General.getText(download, DOWNLOAD_FILE)).delete();
				removed = true;
			} else {
				remaining.put(download);
			}
		}
		// The preference is written only when something matched.
		if (removed) LocalModel.setSharedPreference(DOWNLOADS, remaining.toString());
		return removed;
	}

	/**
	 * Every download, running or finished, oldest first; never null.
	 */
	public static synchronized JSONArray getDownloads() {
		try {
			// "[]" stands for no downloads yet; stored text that does not parse also gives an
			// empty array.
			return new JSONArray(LocalModel.getSharedPreference(DOWNLOADS, "[]"));
		} catch (Exception ex) {
			return new JSONArray();
		}
	}

	/**
	 * Opens the finished download of the episode for reading; null when there is none.
	 */
	public static synchronized ParcelFileDescriptor openDownloadedFile(String url, String key) throws FileNotFoundException {
		try { General.Log.v(url); } catch (Exception ex) { }

		JSONObject download = find(url, key);
		if (download == null || !download.optBoolean(DOWNLOAD_COMPLETE)) return null;
		return ParcelFileDescriptor.open(new File(General.getText(download, DOWNLOAD_FILE)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Returns the oldest matching entry; every caller holds the class lock.
	 */
	private static JSONObject find(String url, String key) {
		JSONArray downloads = getDownloads();
		for (int i = 0; i < downloads.length(); i++) {
			JSONObject download = downloads.optJSONObject(i);
			if (download != null && url != null && url.equals(General.getText(download, key, null))) return download;
		}
		return null;
	}
}
