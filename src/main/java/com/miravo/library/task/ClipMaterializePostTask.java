/*
 * Runs a background POST that reports a clip interaction and passes the returned "chits" array to
 * a listener. doInBackground copies the positional arguments into fields. When the required ones
 * are non-null, loadHttpResponse builds the URL with prepareHttpURLConnection and posts the device
 * JSON body through ClipTask. The fields persist so that retry can start an identical task and
 * onPostExecute can return clip ID, entourage IDs, section and position.
 */
package com.miravo.library.task;

import android.text.TextUtils;

import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipMaterializePostTask extends ClipTask<JSONObject> {
	
	private String mPostClipMaterialize;
	private String mClipID;
	private String mEntourageIDs;
	private String mStationCode;

	private String mOnClickCustomURL;
	private String mSection;
	private String mPosition;
	private String mRow;

	private String mGroupName;
	private String mGroupNumber;
	private String mGroupRow;
	private String mGroupRowColumn;
	private String mGroupRowColumnTotal;

	private String mSubGroupName;
	private String mSubGroupNumber;
	private String mSubGroupTotal;

	protected IClipMaterializeModelPostCallback mClipMaterializeListener = null;
	
	public ClipMaterializePostTask(IClipMaterializeModelPostCallback listener) {
		mClipMaterializeListener = listener;
	}
	
	/**
	 * strings[0] = current retry count 
	 * strings[1] = post clip materialize URL 
	 * strings[2] = clip id 
	 * strings[3] = entourage ids
	 * strings[4] = station code 
	 * strings[5] = on click custom URL 
	 * strings[6] = section 
	 * strings[7] = position
	 * 
	 * strings[8] = row 
	 * strings[9] = group name 
	 * strings[10] = group number 
	 * strings[11] = group row 
	 * strings[12] = group row column 
	 * strings[13] = group row column total 
	 * strings[14] = subgroup name 
	 * strings[15] = subgroup number 
	 * strings[16] = subgroup total
	 */
	protected JSONObject doInBackground(String...strings) {
		// Parses strings[0] as the retry count, so it must be a decimal integer. The array needs
		// at least 17 entries, or the field copies below throw outside the try.
		super.doInBackground(strings);
		
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		JSONObject jsonObject = null;

		mPostClipMaterialize = strings[1];
		mClipID = strings[2];
		mEntourageIDs = strings[3];
		mStationCode = strings[4];
		mOnClickCustomURL = strings[5];
		mSection = strings[6];
		mPosition = strings[7];
		mRow = strings[8];
		mGroupName = strings[9];
		mGroupNumber = strings[10];
		mGroupRow = strings[11];
		mGroupRowColumn = strings[12];
		mGroupRowColumnTotal = strings[13];
		mSubGroupName = strings[14];
		mSubGroupNumber = strings[15];
		mSubGroupTotal = strings[16];
		try {
			String response = null;
			// Group and subgroup names are not checked here because prepareHttpURLConnection tests
			// them with TextUtils.isEmpty. The numeric fields must also parse as integers;
			// otherwise the NumberFormatException reaches the catch below.
			if (mPostClipMaterialize != null && mStationCode != null && mOnClickCustomURL != null && mClipID != null 
					&& mEntourageIDs != null && mSection != null && mPosition != null && mRow != null && mGroupNumber != null
					&& mGroupRow != null && mGroupRowColumn != null && mGroupRowColumnTotal != null
					&& mSubGroupNumber != null && mSubGroupTotal != null) {
				response = loadHttpResponse();
			}
			
			if (response != null) {
				try {
					// A body that is not a JSON object is only logged, so the listener gets the
					// all-null callback.
					jsonObject = new JSONObject(response);
				} catch (JSONException e) {
					try {
						General.Log.v(e.getMessage());
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception e) {
			// Errors end here, including the exception isRetryable throws when retries are spent,
			// and go to onProgressUpdate.
			publishProgress(e);
		}

		return jsonObject;
	}

	private String loadHttpResponse() throws Exception {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		String response = null;

		try {
			if (prepareHttpURLConnection()) {
				boolean cacheResponse = false;
				
				// doInBackground only gets here with a non-null value, so an empty custom URL is
				// what selects the caching branch.
				if (mOnClickCustomURL == null || mOnClickCustomURL.isEmpty()) {
					cacheResponse = true;
				}
				
				if (cacheResponse) {
					// cache SummaryTask
					response = super.getPostRequest() ? super.getResponse() : null;
					// Both branches send the same POST. The only difference is this call, which
					// receives null when the post failed.
					SummaryTask.saveCachedResponse(response, false);
				} else {
					response = super.getPostRequest() ? super.getResponse() : null;
				}
			}
		} finally {
			super.closeConnection();
		}
		return response;
	}

	private boolean prepareHttpURLConnection() throws Exception {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		StringBuffer dfpTargetieStringBuffer = new StringBuffer();

		// Builds the targeting fragment. Row is always added, names only when non-empty
		// (URL-encoded), and numbers only when greater than zero. Example: row "2", group name
		// "Top Hits", group row "1" and every other number "0" gives
		// "&row=2&group_name=Top+Hits&group_row=1".
		dfpTargetieStringBuffer.append("&row=" + mRow);
		if (!TextUtils.isEmpty(mGroupName)) dfpTargetieStringBuffer.append("&group_name=" + URLEncoder.encode(mGroupName, "UTF-8"));
		if (Integer.valueOf(mGroupNumber) > 0) dfpTargetieStringBuffer.append("&group_number=" + mGroupNumber);
		if (Integer.valueOf(mGroupRow) > 0) dfpTargetieStringBuffer.append("&group_row=" + mGroupRow);
		if (Integer.valueOf(mGroupRowColumn) > 0) dfpTargetieStringBuffer.append("&group_row_column=" + mGroupRowColumn);
		if (Integer.valueOf(mGroupRowColumnTotal) > 0) dfpTargetieStringBuffer.append("&group_row_column_total=" + mGroupRowColumnTotal);

		if (!TextUtils.isEmpty(mSubGroupName)) dfpTargetieStringBuffer.append("&sub_group_name=" + URLEncoder.encode(mSubGroupName, "UTF-8"));
		if (Integer.valueOf(mSubGroupNumber) > 0) dfpTargetieStringBuffer.append("&sub_group_number=" + mSubGroupNumber);
		if (Integer.valueOf(mSubGroupTotal) > 0) dfpTargetieStringBuffer.append("&sub_group_total=" + mSubGroupTotal);

		// The template receives these arguments in order: clip ID, entourage IDs, station code,
		// encoded custom URL, encoded section, position, fragment, encoded app key, encoded device
		// ID. With isAuthenticated false, no coordinates are added and a missing location never
		// blocks the request.
		return super.prepareHttpURLConnection(String.format(mPostClipMaterialize, mClipID, mEntourageIDs, mStationCode,
				URLEncoder.encode(mOnClickCustomURL, "UTF-8"), URLEncoder.encode(mSection, "UTF-8"), mPosition,
				dfpTargetieStringBuffer.toString(),
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")),
				"POST", false);
	}

	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		// isAuthorized is false on HTTP 401. isRetryable either sleeps and increments the count or
		// throws, so the new task starts at count 1 and cannot retry again.
		if (isAuthorized() && isRetryable()) {
			new ClipMaterializePostTask(mClipMaterializeListener).execute(String.valueOf(super.getRetryCount()),
					mPostClipMaterialize, mClipID, mEntourageIDs, mStationCode, mOnClickCustomURL, mSection, mPosition,
					mRow, mGroupName, mGroupNumber, mGroupRow, mGroupRowColumn, mGroupRowColumnTotal,
					mSubGroupName, mSubGroupNumber, mSubGroupTotal);
		}
	}
	
	protected void onProgressUpdate(Object... objects) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}
	}

	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		try {
			General.Log.v();
		} catch (Exception e) {
		}
	
		if (mClipMaterializeListener != null) {
			// An attempt that scheduled a retry also ends here with null, so the listener can get
			// a null callback before the retried result.
			if (result != null && result.has("chits")) {
				mClipMaterializeListener.onClipMaterializePostResult(mClipID, mEntourageIDs, General.getJSONArray("chits", result), mSection, mPosition);
			} else {
				mClipMaterializeListener.onClipMaterializePostResult(null, null, null, null, null);
			}
		}
	}
}
