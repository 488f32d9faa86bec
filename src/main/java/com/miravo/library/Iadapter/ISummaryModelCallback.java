/*
 * onSummary handles fetched pages. onIdentify carries identified clips as a JSON array and
 * onIdentifyStations carries stations as a JSON object. The two delete methods report a result
 * flag, and onDelete also carries a serviceResult string.
 */
package com.miravo.library.Iadapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives a page of the app's clips, or null when the request failed; hidden is handed back as
 * the caller gave it. The clip list model also reports identified clips and stations and the
 * deletion of clips; MainActivity implements those members, which no request answers yet.
 */
public interface ISummaryModelCallback {

	void onSummary(JSONArray clips, boolean hidden);
	void onIdentify(JSONArray clipList);
	void onIdentifyStations(JSONObject clipList);
	void onDelete(Boolean result, String serviceResult);
	void onCommitDelete(Boolean result);
}
