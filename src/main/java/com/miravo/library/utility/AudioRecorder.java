/*
 * Wraps a MediaRecorder that writes AAC in MPEG-4 to a new time-stamped file, and removes such
 * recording files from the audio caches. A non-null recorder field means a recording is running:
 * start sets it only after the recorder has started, and stop always releases and clears it. The
 * trim helpers delete only files whose names carry the recording prefix.
 */
package com.miravo.library.utility;

import android.content.Context;
import android.media.MediaRecorder;

import com.miravo.library.LocalModel;

import java.io.File;

/**
 * Records talk-back messages from the microphone (AAC in MPEG-4) into the app's private audio
 * cache, one file per recording, and trims those recordings from the caches.
 */
public class AudioRecorder {

	/**
	 * Every recording's file name starts with this, as in talkback_<milliseconds>.m4a, and trim
	 * relies on it.
	 */
	private static final String RECORDING_PREFIX = "talkback_";

	private final Context mContext;
	private MediaRecorder mMediaRecorder = null;
	private File mRecording = null;

	public AudioRecorder(Context context) {
		mContext = context;
	}

	public boolean isRecording() {
		return mMediaRecorder != null;
	}

	/**
	 * Starts a new recording; false when the microphone or the file could not be opened.
	 */
	public boolean start() {
		try { General.Log.v(); } catch (Exception ex) { }

		// A local recorder is set up first and kept only once start succeeds, so a failed attempt
		// does not set the field.
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mRecording = new File(LocalModel.getPrivateAudioCacheDirectory(mContext), RECORDING_PREFIX + System.currentTimeMillis() + ".m4a");
			// MediaRecorder needs this order: source, then format, then encoder and output file,
			// all before prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(mRecording.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
			mMediaRecorder = mediaRecorder;
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
			// Releasing frees the microphone after a failed setup.
			mediaRecorder.release();
		}
		return isRecording();
	}

	/**
	 * Ends the recording and returns its file's path, or null when nothing was recorded.
	 */
	public String stop() {
		try { General.Log.v(); } catch (Exception ex) { }

		String recording = null;
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
				recording = mRecording.getAbsolutePath();
			} catch (Exception ex) {
				// MediaRecorder.stop() throws when no audio was captured yet; the empty file goes.
				mRecording.delete();
			}
			// The recorder is released whether or not stop succeeded, and the field is cleared so
			// isRecording turns false and a later start begins afresh.
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		return recording;
	}

	public static void trimPrivateCache(Context context) {
		try { General.Log.v(); } catch (Exception ex) { }

		trim(LocalModel.getPrivateAudioCacheDirectory(context));
	}

	/**
	 * The shared audio cache is the one apps of this family shared before API 18 (LocalModel);
	 * recordings left there are removed the same way.
	 */
	public static void trimSharedCache(Context context) {
		try { General.Log.v(); } catch (Exception ex) { }

		trim(LocalModel.getSharedAudioCacheDirectory(context));
	}

	/**
	 * Only the recordings go; other audio in the cache belongs to the web pages.
	 */
	private static void trim(File directory) {
		// listFiles returns null for a missing directory or a non-directory, so in both cases
		// nothing is deleted.
		File[] files = (directory == null) ? null : directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(RECORDING_PREFIX)) file.delete();
			}
		}
	}
}
