/*
 * Starts and stops an AudioRecorder and checks that the returned path lies in the private audio
 * cache. It then trims that cache and expects the recording to go while other audio files there
 * stay.
 */
package com.miravo.library.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.AudioRecorder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A talk-back recording lands in the private audio cache, and trimming removes recordings only.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	@Test
	public void aRecordingIsKeptUntilTheCacheIsTrimmed() throws Exception {
		File cache = LocalModel.getPrivateAudioCacheDirectory(LocalModel.getContext());
		AudioRecorder recorder = new AudioRecorder(LocalModel.getContext());
		assertTrue(recorder.start());
		assertTrue(recorder.isRecording());
		File recording = new File(recorder.stop());
		assertFalse(recorder.isRecording());
		// stop() returns the recording's path, and its parent must be exactly the directory that
		// trimPrivateCache works on.
		assertEquals(cache, recording.getParentFile());

		// The recorder is the platform's, so the file is made here as it would be.
		assertTrue(recording.createNewFile());
		File pageAudio = new File(cache, "page.mp3");
		assertTrue(pageAudio.createNewFile());
		// page.mp3 shares the directory, so the trim has to tell recordings apart from other
		// cached audio rather than empty the folder.
		AudioRecorder.trimPrivateCache(LocalModel.getContext());
		assertFalse(recording.exists());
		assertTrue(pageAudio.exists());
	}
}
