package com.miravo.library.task;

import com.miravo.library.Iadapter.IPersonalityModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The personality Task an instance of ClipTask<String>. When executed, a call to the specified 
 * URL is initiated. The resulting response is then passed to the listener (if the task was 
 * supplied with a listener reference) via onPersonalityResult(...) callback.
 */
public class PersonalityTask extends ClipTask<String>{
private String mStationCode;		// The station codes sting include as query string parameter 
	 // in the HTTP request
private String mPersonalityURL;				// The URL to which to submit the request for personaity data

	// The personalitu Model Listener, if any, that listens for the Task completion
	protected IPersonalityModelCallback mPersonalityListener = null;
	
	/**
	 * Creates a new "PersonalityTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public PersonalityTask(IPersonalityModelCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mPersonalityListener = listener;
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
		mPersonalityURL = params[1];
		// mStationCode may be null here, because the background path only checks the URL before
		// making the request.
		mStationCode=params[2];
		// Start the response at null
		String response = null;
		
		try {
			if (mPersonalityURL!=null){
				response= loadHttpResponse();
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, publish this as a progress to the coordinating activity
			publishProgress(ex);
		}
		return response;
	}
	public String doInForeground(String geturl, String stationCode) {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {	
		}

		// Retrieve the parameters passed to this task
		mPersonalityURL = geturl;
		
		mStationCode=stationCode;
		// Start the response at null
		String response = null;
		
		try {
			// Unlike doInBackground, this path requires the station code as well as the URL.
			if (mPersonalityURL!=null && mStationCode!=null){
				response= loadHttpResponse();
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, ignore it and return a null response
		}
		return response;
	}


	/**
	 * Any exception propagates to the caller, after the connection has been closed.
	 */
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
		
		// Create the operational URL
		String urlString = String.format(mPersonalityURL, mStationCode, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		
		// Prepare the HttpURLConnection
		return super.prepareHttpURLConnection(urlString, true, false);

	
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
		if (mPersonalityListener != null) {
			// Determine if the task is both authorized and retryable
			if (isAuthorized()) {
				if (isRetryable()) {
					// Create a new task and provide it the same listener as this task has, then begin 
					// the task, passing it the same parameters as this task has been given, including 
					// the previous retry number.
					new PersonalityTask(mPersonalityListener).execute(String.valueOf(super.getRetryCount()), mPersonalityURL, mStationCode);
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
		if (mPersonalityListener!=null) mPersonalityListener.onPersonalityResult(result);	
		
	}
}
