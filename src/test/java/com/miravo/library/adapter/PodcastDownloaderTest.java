/*
 * Runs PodcastDownloader against the local station server for one served episode and one path the
 * server refuses. startDownload queues a download for the episode's URL, and the later status,
 * listing, open and remove calls look it up by that same URL under KEY. await here only sleeps and
 * polls, so it relies on downloads finishing without the main looper running.
 */
package com.miravo.library.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miravo.library.utility.PodcastDownloader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StationServer;

/**
 * Episodes downloaded from the local station server, as the podcast screens and the players use
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloaderTest {

	/**
	 * The full key under which an episode's JSON holds its URL; every lookup receives the URL
	 * together with this key.
	 */
	private static final String KEY = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL";

	private StationServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = StationServer.start(0);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue("timed out", done.getAsBoolean());
	}

	private static JSONObject episode(String url) throws Exception {
		// Builds a minimal episode: its URL, a title that the listing later returns, and a
		// show_url.
		return new JSONObject().put(KEY, url).put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE", "Episode 1").put("show_url", "show");
	}

	@Test
	public void anEpisodeTheServerServesIsDownloadedFoundOpenedAndRemoved() throws Exception {
		final String url = mServer.getURL() + "/media/episode-1.wav";
		assertTrue(PodcastDownloader.startDownload("Episode 1", episode(url), url));

		// isDownloaded answers -1 until the file is complete, and by then isDownloading has gone
		// back to -1.
		await(() -> PodcastDownloader.isDownloaded(url, KEY) != -1);
		assertEquals(-1, PodcastDownloader.isDownloading(url, KEY));
		assertEquals(1, PodcastDownloader.getDownloads().length());
		assertEquals("Episode 1", PodcastDownloader.getDownloads().getJSONObject(0).getString("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE"));
		// Read through the descriptor itself: closing a ParcelFileDescriptor under Robolectric needs
		// java.io opened to reflection.
		InputStream file = new FileInputStream(PodcastDownloader.openDownloadedFile(url, KEY).getFileDescriptor());
		byte[] bytes = file.readAllBytes();
		file.close();
		// The server's silence: a 44-byte WAV header and 10 s of 8 kHz 8-bit samples.
		assertEquals(44 + 80000, bytes.length);
		assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));

		// Removing returns true for a stored episode, after which every lookup reports it gone:
		// -1, a null descriptor and an empty listing.
		assertTrue(PodcastDownloader.removeDownload(url, KEY));
		assertEquals(-1, PodcastDownloader.isDownloaded(url, KEY));
		assertNull(PodcastDownloader.openDownloadedFile(url, KEY));
		assertEquals(0, PodcastDownloader.getDownloads().length());
	}

	@Test
	public void aDownloadTheServerRefusesIsDropped() throws Exception {
		final String url = mServer.getURL() + "/missing/episode.mp3";
		// startDownload still returns true for a path the server refuses; the failure only shows
		// once the entry drops out of the listing.
		assertTrue(PodcastDownloader.startDownload("Missing", episode(url), url));

		await(() -> PodcastDownloader.getDownloads().length() == 0);
		assertEquals(-1, PodcastDownloader.isDownloading(url, KEY));
		// Nothing is left to remove, so removeDownload returns false.
		assertFalse(PodcastDownloader.removeDownload(url, KEY));
	}
}
