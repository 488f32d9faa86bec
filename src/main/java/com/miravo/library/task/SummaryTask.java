/*
 * Fetches one page of clips, merges it into the cached clip response or replaces it, and returns
 * the page's "chits" array. doInBackground fills the URL through the private
 * prepareHttpURLConnection, and saveCachedResponse then updates LocalModel before the array is
 * parsed, so the cache changes even when no listener is set. saveCachedResponse is public and
 * static, so it can be called without a task. retry rebuilds the request from the stored URL, page
 * and hidden flag.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The SummaryTask an instance of ClipTask<JSONArray>. When executed, a page of the app's clips is
 * requested; the response is kept as the clip cache (LocalModel's materialized clips), which clip
 * materialize requests also fill, and its "chits" are passed to the listener via onSummary(...).
 */
public class SummaryTask extends ClipTask<JSONArray> {

	private String mSummaryURL;				// The URL template of the clip page request
	private String mPage;					// The page to fetch, "0" for the first
	private boolean mHidden;				// Handed back to the listener as given

	// The Summary Model Listener, if any, that listens for the Task completion
	protected ISummaryModelCallback mSummaryListener = null;

	public SummaryTask(ISummaryModelCallback listener) {
		mSummaryListener = listener;
	}

	/**
	 * strings[0] = current retry count
	 * strings[1] = clip page URL
	 * strings[2] = page
	 * strings[3] = hidden
	 */
	@Override
	protected JSONArray doInBackground(String... params) {
		super.doInBackground(params);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		mSummaryURL = params[1];
		mPage = params[2];
		// Boolean.valueOf yields true only for "true" in any letter case; null or any other text
		// gives false.
		mHidden = Boolean.valueOf(params[3]);

		JSONArray clips = null;
		try {
			if (mSummaryURL != null && prepareHttpURLConnection()) {
				// A refused request still reaches saveCachedResponse, with null, which leaves the
				// cache untouched.
				String response = super.getRequest() ? super.getResponse() : null;
				// A later page is added to the cached clips; the first page replaces them.
				saveCachedResponse(response, !"0".equals(mPage));
				// optJSONArray returns null when "chits" is missing or is not an array, and the
				// listener then gets null.
				if (response != null) clips = new JSONObject(response).optJSONArray("chits");
			}
		} catch (Exception ex) {
			publishProgress(ex);
		} finally {
			super.closeConnection();
		}
		return clips;
	}

	private boolean prepareHttpURLConnection() throws Exception {
		// The slots fill as page, app key and device id, each URL-encoded, so page "2" is the
		// first value in the URL.
		String summaryURLString = String.format(mSummaryURL, URLEncoder.encode(mPage, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		return super.prepareHttpURLConnection(summaryURLString, true, false);
	}

	/**
	 * Keeps the clips ("chits") of a clip response as the clip cache, replacing it, or added to it
	 * when append is true. A null or unreadable response leaves the cache as it is.
	 */
	public static void saveCachedResponse(String response, boolean append) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		try {
			if (response == null) return;
			JSONObject summary = new JSONObject(response);
			String cached = LocalModel.getMaterializedClips();
			// Appending needs both a cached response and a "chits" array in each response;
			// otherwise the new response is stored whole and replaces the cache.
			if (append && cached != null) {
				JSONArray cachedClips = new JSONObject(cached).optJSONArray("chits");
				JSONArray clips = summary.optJSONArray("chits");
				if (cachedClips != null && clips != null) {
					// With cached chits [a, b] and a page holding [c], the stored response becomes
					// the new page with chits [a, b, c], and the new page's other fields replace
					// the old ones.
					for (int index = 0; index < clips.length(); index++) cachedClips.put(clips.get(index));
					summary.put("chits", cachedClips);
				}
			}
			// An unparsable response throws earlier and never reaches this line, so the cache
			// keeps its previous text.
			LocalModel.setMaterializedClips(summary.toString());
		} catch (Exception ex) {
			try {
				General.Log.w(ex.getMessage());
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex) {
		}

		// With no listener the task never retries.
		if (mSummaryListener != null && isAuthorized() && isRetryable()) {
			// The stored page and hidden flag are resent as text with the base class's retry
			// count, in a new instance because an AsyncTask runs only once.
			new SummaryTask(mSummaryListener).execute(String.valueOf(super.getRetryCount()), mSummaryURL, mPage, String.valueOf(mHidden));
		}
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mSummaryListener != null) mSummaryListener.onSummary(result, mHidden);
	}
}
