package com.miravo.library.Iadapter;

import org.json.JSONArray;

/**
 * Receives a page of the app's clips, or null when the request failed; hidden is handed back as
 * the caller gave it.
 */
public interface ISummaryModelCallback {

	void onSummary(JSONArray clips, boolean hidden);
}
