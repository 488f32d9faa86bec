/*
 * Fetches a station's clip stream in the background and passes the response text, with repeated
 * clips removed, to a listener. doInBackground stores the positional arguments, and
 * loadHttpResponse builds the URL and runs the request through ClipTask. onPostExecute then
 * filters the "chits" array with removeDuplicates before the callback. The stored fields let retry
 * launch an identical task.
 */
package com.miravo.library.task;

import android.text.TextUtils;

import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipStreamTask extends ClipTask<String> {

	private String mClipStreamURL;
	private String mStationCode;
	private String mPlaylistCode;
	private String mOnlyNowPlaying;
	private String mStreaming;
	
	protected IClipStreamModelCallback mClipStreamListener = null;
	
	public ClipStreamTask(IClipStreamModelCallback listener) {
		mClipStreamListener = listener;
	}
	
	/**
	 * strings[0] = current retry count
	 * strings[1] = clip stream URL 
	 * strings[2] = station code
	 * strings[3] = playlist code 
	 * strings[4] = only now playing 
	 * strings[5] = streaming 
	 */
	protected String doInBackground(String...strings) {
		super.doInBackground(strings);
		
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		
		String response = null;
		
		mClipStreamURL = strings[1];
		mStationCode = strings[2];
		mPlaylistCode = strings[3];
		mOnlyNowPlaying = strings[4];
		mStreaming = strings[5];
		
		try {
			// If any argument is null, no request is made and the listener later receives null.
			if (mClipStreamURL != null && mStationCode != null && mPlaylistCode != null && mOnlyNowPlaying != null && mStreaming != null) {
				response = loadHttpResponse();
			}
		} catch (Exception e) {
			publishProgress(e);
		}
		
		return response;
	}
	
	private String loadHttpResponse() throws Exception {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		
		String response = null;
		
		try {
			// getResponse reads the body before the finally block disconnects. No request method
			// is given, so Network.getURLConnection chooses its default.
			if (prepareHttpURLConnection() && super.getRequest()) {
				response = super.getResponse();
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
		
		// Passes isAuthenticated true and hasLocation false. The request is never refused for lack
		// of a location, but latitude and longitude are appended when both are set.
		return super.prepareHttpURLConnection(String.format(mClipStreamURL, mStationCode, mPlaylistCode, mOnlyNowPlaying, mStreaming,  
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true, false);
	}
	

    private String removeDuplicates(String response) {
    	try {
			General.Log.w();
    	} catch (Exception e) {}
    	
    	
    	
        // Keeps the first chit for each clip-id and preserves order; ids A, B, A become A, B. Text
        // that is not JSON or has no "chits" array is returned unchanged.
        if (!TextUtils.isEmpty(response)) {
	            try {
                Set<String> clip_ids = new HashSet<String>();
                final JSONObject temp = new JSONObject(response);
                JSONArray newChits = new JSONArray();
                JSONArray chits = temp.getJSONArray("chits");
                for (int i = 0; i < chits.length(); i++) {
                    final JSONObject chit = chits.getJSONObject(i);
                    if (null != chit) {
                        String clip_id = General.getText(chit, "clip-id");
                        if (clip_ids.add(clip_id)) {
                            newChits.put(chit);
                        }
                    }
                }
                temp.remove("chits");
                response = temp.put("chits", newChits).toString();
            } catch (Exception e) {
            }
        }
        return response;
    }

	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception e) {
		}
		
		if (isAuthorized() && isRetryable()) {
			// Reuses the stored arguments with the count that isRetryable has just incremented.
			new ClipStreamTask(mClipStreamListener).execute(String.valueOf(super.getRetryCount()), mClipStreamURL, mStationCode, mPlaylistCode, mOnlyNowPlaying, mStreaming);
		}
	}
	
	protected void onProgressUpdate(Object... objects) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			General.Log.v(result);
		} catch (Exception e) {
		}
		
		if (mClipStreamListener != null) {
			// A failed request gives null here, and removeDuplicates returns it unchanged.
			mClipStreamListener.onClipStreamResult(mStationCode, removeDuplicates(result), false);
		}
	}
}
