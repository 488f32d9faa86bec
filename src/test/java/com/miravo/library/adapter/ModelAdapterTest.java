/*
 * Each test sends one adapter or task request to a fresh local station server and checks the
 * reply, the request the server logged, or both. Synchronous calls return directly. Asynchronous
 * ones report through callbacks that append to mResults, which await polls while idling the main
 * looper. find and awaitRequest read the server's request log by path, and url builds request
 * addresses from the app's own string resources. Some tests chain requests, so result indices
 * follow the order in which the callbacks fire.
 */
package com.miravo.library.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.library.Iadapter.*;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.task.ClipStreamPostTask;
import com.miravo.library.task.NowPlayingThumbsPostTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StationServer;

/**
 * Each adapter family, and the tasks LibraryFragment calls directly, against the local station server:
 * what the server computed comes back through the app's own request code. The asynchronous runs
 * of the configuration, podcast, clip stream, event and favourites requests are the ones
 * StationServerTaskTest already takes, so they are not repeated here.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelAdapterTest {

	private StationServer mServer;
	/**
	 * Synchronized because callbacks may append from another thread while the test thread polls
	 * its size. Entries accumulate through a test and are never cleared.
	 */
	private final List<Object> mResults = Collections.synchronizedList(new ArrayList<Object>());

	@Before
	public void startServer() throws Exception {
		mServer = StationServer.start(0);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private String url(int template) {
		// The resource templates are relative paths joined to the server root with a slash; log
		// paths are matched without that leading slash.
		return mServer.getURL() + "/" + LocalModel.getContext().getString(template);
	}

	/**
	 * Idles the main looper between 20 ms sleeps so posted callbacks run; after 20 seconds it
	 * fails with "timed out" instead of returning quietly.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * count is 1-based and cumulative: the third result of a test is awaitResult(3), whichever
	 * request produced it.
	 */
	private Object awaitResult(int count) throws Exception {
		await(() -> mResults.size() >= count);
		return mResults.get(count - 1);
	}

	private StationServer.Entry awaitRequest(String path) throws Exception {
		await(() -> find(path) != null);
		return find(path);
	}

	/**
	 * Returns the first logged entry whose path matches exactly, or null; query parameters are
	 * kept apart in entry.query.
	 */
	private StationServer.Entry find(String path) {
		for (StationServer.Entry entry : mServer.log()) if (entry.path.equals(path)) return entry;
		return null;
	}

	/**
	 * Parses a JSON array of objects and collects one string field from each in order, so list
	 * equality also checks the order.
	 */
	private static List<String> codes(String array, String key) throws Exception {
		List<String> codes = new ArrayList<String>();
		JSONArray items = new JSONArray(array);
		for (int i = 0; i < items.length(); i++) codes.add(items.getJSONObject(i).getString(key));
		return codes;
	}

	@Test
	public void theConfigurationNamesThisServerAsTheContentHost() throws Exception {
		JSONObject mams = new JSONObject(new MAMSModelAdapter().getSynchronously(url(R.string.applicationSettingsQuery)));

		assertEquals(mServer.getURL(), mams.getString("content_host"));
		assertEquals(LocalModel.getAppKey(), mams.getString("app_key"));
	}

	@Test
	public void theFavouritesAreTheDevicesDefaultOnes() throws Exception {
		String favorites = new FavoritesModelGetAdapter().getSynchronously(url(R.string.mobileFavoritesGetQuery), false);

		assertEquals(List.of("KMRV", "WCLP"), codes(favorites, "station_code"));
	}

	@Test
	public void theFeedFamilyHoldsTheRequestedStationsInOrder() throws Exception {
		// The second argument is a comma-separated list of codes, and the answer keeps that order,
		// WCLP before KMRV.
		String family = new FeedModelAdapter().getSynchronously(url(R.string.feedFamilyDetailQuery), "WCLP,KMRV");

		assertEquals(List.of("WCLP", "KMRV"), codes(family, "feed_code"));
	}

	@Test
	public void signingInAnswersTheServerURLForThisDevice() throws Exception {
		JSONObject config = new SessionModelAdapter().signInSynchronously(url(R.string.mobileDevicesConfigureQuery));

		assertEquals(mServer.getURL(), config.getString("server_url"));
		assertEquals(LocalModel.getDeviceId_2(), config.getString("device_id"));
		// The sign-in must have arrived as a POST, read from the server's log once the synchronous
		// call has returned.
		assertEquals("POST", find("devices/configure").method);
	}

	@Test
	public void signingOutForgetsTheTokenAndTellsTheListenerUnlessSilent() throws Exception {
		ISessionModelCallback listener = new ISessionModelCallback() {
			@Override public void onConfig(JSONObject configParameters) { }
			@Override public void onSessionExpired() { mResults.add("expired"); }
			@Override public void onException(Exception exception) { }
		};
		LocalModel.setSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, "token");
		// Passing true clears the stored token without calling onSessionExpired; passing false
		// calls it, as the second call shows.
		new SessionModelAdapter(listener).signOut(true);
		assertNull(LocalModel.getSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, null));
		assertTrue(mResults.isEmpty());

		new SessionModelAdapter(listener).signOut(false);
		assertEquals(List.of("expired"), mResults);
	}

	@Test
	public void aSharingEventReachesTheEventsHostWithTheClipAndOutcome() throws Exception {
		// No listener is given, so the test waits for the server's log entry instead of a
		// callback; the boolean outcome arrives in the body as the string false.
		new SharingEventModelAdapter(null).post(url(R.string.mobileSharingEventsEmail), "kmrv-2", false, "Hello : there");

		JSONObject sharing = new JSONObject(awaitRequest("events/sharing_email").body);
		assertEquals("kmrv-2", sharing.getString("clip_id"));
		assertEquals("false", sharing.getString("success"));
		assertEquals("Hello : there", sharing.getString("content"));
		assertEquals(LocalModel.getAppVersion(), sharing.getString("app_version"));
	}

	@Test
	public void findableStationsAreAskedForWithTheCoordinatesAndReachTheFindableListener() throws Exception {
		// The findable request picks up the stored coordinates, as the logged latitude query
		// parameter shows.
		LocalModel.setSharedPreference(LocalModel.AUTOMATIC_LATITUDE, "45.52");
		LocalModel.setSharedPreference(LocalModel.AUTOMATIC_LONGITUDE, "-122.68");
		new FavoritesModelGetAdapter(new IFavoritesModelGetFindableCallback() {
			@Override public void onFavoritesGetFindableResult(String availableStations) { mResults.add(availableStations); }
			@Override public void onFavoritesGetFindableException(Exception exception) { }
		}).getFindable(url(R.string.mobileFavoritesFindableQuery), true);

		assertEquals(List.of("KMRV", "WCLP", "KNWS"), codes((String) awaitResult(1), "feed_code"));
		assertEquals("45.52", find("favorites/findable").query.get("latitude"));
	}

	@Test
	public void aClipsStreamAndThumbStateComeBackFromTheServer() throws Exception {
		// The callback adds the echoed clip JSON and then the stream result, so awaitResult(2)
		// returns the stream object and the first entry is the clip JSON passed in.
		new ClipStreamPostTask(new IClipStreamModelPostCallback() {
			@Override public void onClipStreamPostResult(String clipJSON, JSONObject result) { mResults.add(clipJSON); mResults.add(result); }
			@Override public void onClipStreamPostException(Exception exception) { }
		}).execute("0", url(R.string.mobileClipStreamQuery), "{\"clip-id\":\"wclp-1\"}", "wclp-1", "WCLP", "GENERAL FEED", "3");

		JSONObject stream = (JSONObject) awaitResult(2);
		assertEquals("{\"clip-id\":\"wclp-1\"}", mResults.get(0));
		assertEquals(mServer.getURL() + "/media/copper-wire.wav", stream.getString("url"));
		// The section argument reaches the server as a query parameter on the clip's stream path.
		assertEquals("GENERAL FEED", find("clips/wclp-1/stream").query.get("section"));

		new NowPlayingThumbsPostTask(new INowPlayingThumbsModelPostCallback() {
			@Override public void onNowPlayingThumbsPostResult(String thumbState) { mResults.add(thumbState); }
			@Override public void onNowPlayingThumbsPostException(Exception exception) { }
		}).execute("0", url(R.string.mobileNowPlayingThumbsQuery), "wclp-1", "WCLP", "thumbs_up");

		// The thumb state comes back as the third result, after the two stream entries.
		assertEquals("thumbs_up", awaitResult(3));
	}

	@Test
	public void anArtistMarkedFavouriteIsListedSoUntilRemoved() throws Exception {
		IArtistListModelCallback list = new IArtistListModelCallback() {
			@Override public void onArtistListResult(String artistList) { mResults.add(artistList); }
			@Override public void onArtistListException(Exception exception) { }
		};
		// Add, list, delete and list run strictly in sequence, each waiting for its result before
		// the next starts, so the second listing cannot race the delete.
		new ArtistFavoritesModelPutAdapter(new IArtistFavoritesModelPutCallback() {
			@Override public void onArtistFavoritesPutResult(Boolean result) { mResults.add(result); }
			@Override public void onArtistFavoritesPutException(Exception exception) { }
		}).put(url(R.string.mobileArtistFavoritesAddQuery), "ART-HARBOR");
		assertEquals(Boolean.TRUE, awaitResult(1));

		new ArtistListModelAdapter(list).get(url(R.string.mobileArtistListQuery), "KMRV");
		// The favourite flag comes back as the string true or false and is read through the
		// favorite helper.
		assertEquals("true", favorite((String) awaitResult(2), "ART-HARBOR"));

		new ArtistFavoritesModelDeleteAdapter(new IArtistFavoritesModelDeleteCallback() {
			@Override public void onArtistFavoritesDeleteResult(Boolean result) { mResults.add(result); }
			@Override public void onArtistFavoritesDeleteException(Exception exception) { }
		}).delete(url(R.string.mobileArtistFavoritesDeleteQuery), "ART-HARBOR");
		assertEquals(Boolean.TRUE, awaitResult(3));

		new ArtistListModelAdapter(list).get(url(R.string.mobileArtistListQuery), "KMRV");
		assertEquals("false", favorite((String) awaitResult(4), "ART-HARBOR"));
	}

	/**
	 * Returns the favorite field of the first object whose feed_code matches, or null when no
	 * artist matches.
	 */
	private static String favorite(String artists, String code) throws Exception {
		JSONArray items = new JSONArray(artists);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("feed_code").equals(code)) return items.getJSONObject(i).getString("favorite");
		}
		return null;
	}

	@Test
	public void theOnAirScheduleAndPersonalityCalendarAreTheStations() throws Exception {
		new OnAirScheduleModelAdapter(new IOnAirScheduleModelCallback() {
			@Override public void onOnAirScheduleResult(String schedule) { mResults.add(schedule); }
			@Override public void onOnAirScheduleException(Exception exception) { }
		}).get(url(R.string.mobileOnAirScheduleQuery), "KMRV");

		// The schedule holds seven day entries; the personality calendar after it is fetched
		// synchronously.
		assertEquals(7, new JSONObject((String) awaitResult(1)).getJSONArray("days").length());
		String calendar = new PersonalityModelGetAdapter().getSynchronously(url(R.string.mobilePersonalityQuery), "KMRV");
		assertTrue(new JSONObject(calendar).getJSONObject("schedule").has("KMRV-NIGHTS"));
	}

	@Test
	public void thePrerollIsTheStreamedStations() throws Exception {
		new PrerollModelAdapter(new IPrerollModelCallback() {
			@Override public void onPrerollResult(String preroll) { mResults.add(preroll); }
			@Override public void onPrerollException(Exception exception) { }
		}).get(url(R.string.mobilePrerollQuery), "KMRV");

		JSONObject preroll = new JSONObject((String) awaitResult(1));
		assertEquals("KMRV", preroll.getString("feed_code"));
		assertTrue(preroll.has("pre_rolls"));
	}

	@Test
	public void theFirstPageOfClipsIsHandedOnAndCached() throws Exception {
		new SummaryModelAdapter(new ISummaryModelCallback() {
			@Override public void onSummary(JSONArray clips, boolean hidden) { mResults.add(clips.length() + " " + hidden); }
			@Override public void onIdentify(JSONArray clipList) { }
			@Override public void onIdentifyStations(JSONObject clipList) { }
			@Override public void onDelete(Boolean result, String serviceResult) { }
			@Override public void onCommitDelete(Boolean result) { }
		}).fetchClips(url(R.string.mobileClipsNextPageQuery), "0", true);

		// The callback string joins the clip count and the hidden flag: five clips, hidden true.
		assertEquals("5 true", awaitResult(1));
		// The same page is also stored as the materialized clips, under chits.
		assertEquals(5, new JSONObject(LocalModel.getMaterializedClips()).getJSONArray("chits").length());
	}

	@Test
	public void pushIsRegisteredWithTheIdAndTurnedOffWithout() throws Exception {
		// The listener receives the registration id once the server accepts it.
		PlayServiceModelAdapter adapter = new PlayServiceModelAdapter(registrationId -> mResults.add(registrationId));
		adapter.register(url(R.string.mobilePushEnableQuery), "reg-1");

		assertEquals("reg-1", awaitResult(1));
		assertEquals("reg-1", find("devices/push").query.get("registration_id"));

		adapter.unregister(url(R.string.mobilePushDisableQuery));
		assertEquals(LocalModel.getDeviceId_2(), awaitRequest("devices/push/disable").query.get("device_id"));
		// Waits briefly and idles once more so that a late callback from unregister would show in
		// the count, which must stay at one.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mResults.size());
	}

	@Test
	public void aCapturedPhotoIsUploadedAsTheBodyAndItsIdHandedBack() throws Exception {
		File photo = File.createTempFile("photo", ".jpeg");
		Files.write(photo.toPath(), "jpeg bytes".getBytes());
		new CaptureMediaAdapter(new ICaptureMediaCallback() {
			@Override public void onCapture(String id, String clipID, Boolean result) { mResults.add(id + " " + clipID + " " + result); }
			@Override public void onException(Exception exception) { }
		}).postPhoto(mServer.getURL() + "/pages/talkback", photo.getPath(), "image/jpeg", "kmrv-1");

		String result = (String) awaitResult(1);
		// The returned id must be 36 characters of hex digits and dashes, followed by the clip id
		// and true.
		assertTrue(result, result.matches("[-0-9a-f]{36} kmrv-1 true"));
		// The photo file's bytes are sent as the raw request body.
		assertEquals("jpeg bytes", find("pages/talkback").body);
		photo.delete();
	}
}
