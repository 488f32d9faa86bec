package com.miravo.library.task;

import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 *The Feed Task an instance of ClipTask<String>. When executed, a call to the specified 
 * URL is initiated. The resulting response is then passed to the listener (if the task was 
 * supplied with a listener reference) via onFeedResult(...) callback.
 */
public class FeedTask extends ClipTask<String> {
	private String mStationCodes;		// The station codes sting include as query string parameter 
	 // in the HTTP request
	private String mFeedURL;				// The URL to which to submit the request for feed data

	// The Feed Model Listener, if any, that listens for the Task completion
	protected IFeedModelCallback mFeedListener = null;
	
	/**
	 * Creates a new "FeedTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public FeedTask(IFeedModelCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mFeedListener = listener;
	}
	
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {	
		}

		// Retrieve the parameters passed to this task
		mFeedURL = params[1];
		// Station codes are inserted into the URL without encoding, so the caller must supply them
		// already in URL-safe form.
		mStationCodes=params[2];
		// Start the response at null
		String response = null;
		
		try {
			// Both the URL and the station codes are required; if either is null the request is
			// skipped and the result is null.
			if (mFeedURL!=null && mStationCodes!=null){
				response= loadHttpResponse();
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, publish this as a progress to the coordinating activity
			publishProgress(ex);
		}
		return response;
	}
	
/**
 * This is a synchronous variant; unlike the other tasks' versions it still calls publishProgress
 * on failure.
 */
public String doInForeground(String geturl, String stationCodes) {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {	
		}

		// Retrieve the parameters passed to this task
		mFeedURL = geturl;
		mStationCodes=stationCodes;
		
		// Start the response at null
		String response = null;
		
		try {
			if (mFeedURL!=null && mStationCodes!=null){
				response= loadHttpResponse();
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, publish this as a progress to the coordinating activity
			publishProgress(ex);
		}
		return response;
	}


	
	private String loadHttpResponse() throws Exception {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}

		// Start the task's response at null
		String response = null;
		
		try {
			// Prepare the HttpURLConnection and, assuming it is prepared correctly, complete the 
			// request and retrieve the response
			if (prepareHttpURLConnection()) {
				if (super.getRequest()) response = super.getResponse();
			}
		}
		finally {
			// If there is a connection, close it
			super.closeConnection();
		}
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		// Retrieve the applications supported features
		String[] supportedFeatures = LocalModel.getContext().getResources().getStringArray(R.array.supported_feature_array);
		
		// Create a stringBuilder that can be appended
		StringBuilder featuresCode = new StringBuilder();
		
		// Append each supported feature to the end of the string builder
		for (String code : supportedFeatures) {
			// If the stringBuilder isn't empty, append a comma to separate the different features
			if (featuresCode.length() > 0) featuresCode.append(",");
			// Append the new feature to the end of the stringBuilder
			featuresCode.append(code);
		}
		// Create the URL string with the station codes, app key and device ID
		String getFeedUrlString = String.format(mFeedURL, mStationCodes, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		// Create the operational URL
		String urlString = String.format("%s&supported_features=%s", getFeedUrlString, featuresCode.toString());
		
		// Prepare the HttpURLConnection
		return super.prepareHttpURLConnection(urlString, false);
	}

	@Override
	protected void retry() throws Exception {
		
		try {
			// Log the information method
			General.Log.w();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}

		// With no listener the task never retries.
		if (mFeedListener != null) {
			// Determine if the task is both authorized and retryable
			if (isAuthorized()) {
				if (isRetryable()) {
					// Create a new task and provide it the same listener as this task has, then begin 
					// the task, passing it the same parameters as this task has been given, including 
					// the previous retry number.
					new FeedTask(mFeedListener).execute(String.valueOf(super.getRetryCount()), mFeedURL, mStationCodes);
				}
			} 
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		
		try {
			// Log the level of the method
			General.Log.e();
		}
		// If logging the level of the method throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			// Log the level of the method
			General.Log.v();
		}
		catch (Exception ex) {
			
		}
		// The listener receives null when the request failed or was skipped.
		if (mFeedListener!=null) mFeedListener.onFeedResult(result);	
	}
}
