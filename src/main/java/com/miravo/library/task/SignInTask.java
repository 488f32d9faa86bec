package com.miravo.library.task;

import android.text.TextUtils;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;

/*
 * The Sign In Task is an instance of ClipTask<JSONObject>. When executed, a call to 
 * the specified configuration URL is initiated. The resulting response is JSON and it is 
 * then passed as a JSONObject to the task's listener (if one was provided with the 
 * intantiation).
 */
public class SignInTask extends ClipTask<JSONObject> {
	
	/**
	 * This stores the device ID from the last successful sign-in; when it differs from the current
	 * ID, the next request reports it as old_device_id.
	 */
	private static final String LAST_DEVICE_ID_PREFERENCE = "last_device_id";
	
	private String mConfigURL;				// The URL to the configuration
	
	// The Session Model Listener, if any, that listens for the Task completion
	protected ISessionModelCallback mSigninListener = null;
	
	/**
	 * Creates a new "SignInTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public SignInTask(ISessionModelCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mSigninListener = listener;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		super.doInBackground(params);
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Retrieve the parameters passed to this task
		mConfigURL = params[1];
		
		// Start the response at null
		String response = null;
		// Start the returning JSON object at null
		JSONObject result = null;
		
		try {
			// A response that is not valid JSON throws here and is published as progress, so the
			// result stays null.
			if (mConfigURL != null) {
				// Determine what type of execution needs to be done by determining the protocol being used
				if (mConfigURL.trim().toLowerCase().startsWith("http")) {
					// If the protocol is HTTP, complete a real request using HttpUrlConnection
					response = loadHttpResponse();
				} else if (mConfigURL.trim().toLowerCase().endsWith(".json")) {
					// If the protocol is not HTTP and the extension is ".json", retrieve the 
					// "canned" response to be used for testing purposes
					response = LocalModel.loadCannedResponse(mConfigURL);
				}
				
				// If the response isn't null, convert the response to a JSON object
				if (response != null) result = new JSONObject(response);
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, publish this as a progress to the coordinating activity
			publishProgress(ex);
		}
		return result;
	}
/**
 * This is a synchronous variant; it has no listener path, so it records the device ID itself on
 * success.
 */
public JSONObject doInForeground(String geturl) {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Retrieve the parameters passed to this task
		mConfigURL = geturl;
		
		// Start the returning JSON object at null
		JSONObject result = null;
		
		try {
			if (mConfigURL != null) {
				// Complete a real request using HttpUrlConnection
				String response = loadHttpResponse();
				
				
				// If the response isn't null, convert the response to a JSON object
				if (response != null) result = new JSONObject(response);
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, ignore it and return a null result
		}
		// The device ID is recorded only when a parsed JSON result exists, so a failed attempt
		// keeps the previous ID for the next request.
		if (result != null) {
			// Store the current device ID as the latest once the request is deemed successful
			LocalModel.setSharedPreference(LAST_DEVICE_ID_PREFERENCE, LocalModel.getDeviceId_2());
		}
		return result;
	}
	private String loadHttpResponse() throws Exception {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Start the response at null
		String response = null;
		
		try {
			// Prepare the HttpURLConnection and, assuming it is prepared correctly, complete the 
			// request and retrieve the response
			if (prepareHttpURLConnection()) {
				// Send the request as a "POST'
				if (super.getPostRequest("supported_features", Arrays.toString(LocalModel.getContext().getResources().getStringArray(R.array.supported_feature_array)))) response = super.getResponse();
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
		
		// Retrieve the device ID
		String deviceID = LocalModel.getDeviceId_2();
		
		// Retrieve device ID that was used for the last successful configuration request
		String lastDeviceID = LocalModel.getSharedPreference(LAST_DEVICE_ID_PREFERENCE, deviceID);
		
		// Create a string, based on the request URL, but with the latest
		// device ID inserted in its pre-configured location
		String urlString = String.format(mConfigURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(deviceID, "UTF-8"));
		
		// Retrieve the Advertising ID
		String advID = LocalModel.getAdvertisingId();
		// If the advertising ID isn't empty, add it to the request URL string
		if (!TextUtils.isEmpty(advID)) {
			// The advertiser ID is appended only when it is non-empty, so mConfigURL must already
			// contain a query string.
			urlString = String.format("%s&advertiser_id=%s", urlString, URLEncoder.encode(advID, "UTF-8"));
		}
		
		// Prepare the HttpURLConnection
		if (deviceID.equals(lastDeviceID)) {
			// If the "current device ID" is the same as the "last device ID", prepare a normal "POST" request
			return super.prepareHttpURLConnection(urlString, "POST", false);
		} else {
			// If the "current device ID" is not the same as the "last device ID", prepare a "POST" request 
			// with the "old_device_id" parameter
			return super.prepareHttpURLConnection(String.format("%s&old_device_id=%s", urlString, URLEncoder.encode(lastDeviceID, "UTF-8")), "POST", false);
		}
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
		
		// With no listener the task neither retries nor reports session expiry.
		if (mSigninListener != null) {
			// Determine if the task is both authorized and retryable
			if (isAuthorized()) {
				if (isRetryable()) {
					// Create a new task and provide it the same listener as this task has, then begin 
					// the task, passing it the same parameters as this task has been given, including 
					// the previous retry number.
					new SignInTask(mSigninListener).execute(String.valueOf(super.getRetryCount()), mConfigURL);
				}
			} else {
				// Else if the listener isn't null, notify the listener that the session has expired
				if (mSigninListener != null) mSigninListener.onSessionExpired();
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

		// If there is a listener waiting for the result and the thrown exception is legitimate
		if (mSigninListener != null && values[0] instanceof Exception) {
			// Return the thrown exception to the listener
			mSigninListener.onException(new Exception(getURL () == null ? "" : String.format("\n\nURL: %s", getURL()), (Throwable) values[0]));
		}
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		try {
			// Log the level of the method
			General.Log.v();
		}
		catch (Exception ex) {
			
		}
		
		// Send the result back to the specified listener if a listener was provided when the Task was generated
		if (mSigninListener != null) {
			// A null result covers network failure, parse failure and an unmatched URL form alike,
			// and every such case is reported as session expiry.
			if (result != null) {
				// Store the current device ID as the latest once the request is deemed successful
				LocalModel.setSharedPreference(LAST_DEVICE_ID_PREFERENCE, LocalModel.getDeviceId_2());
				
				mSigninListener.onConfig(result);
			} else {
				mSigninListener.onSessionExpired();
			}
		}
	}
}
