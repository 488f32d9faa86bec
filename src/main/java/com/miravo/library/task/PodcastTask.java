package com.miravo.library.task;

import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The Podcast Task an instance of ClipTask<String>. When executed, a call to the specified 
 * URL is initiated. The resulting response is then passed to the listener (if the task was 
 * supplied with a listener reference) via onPodcastResult(...) callback.
 */
public class PodcastTask extends ClipTask<String> {
	
	private String mPodcastURL;				// The URL to which to submit the request for podcast data

	// The Podcast Model Listener, if any, that listens for the Task completion
	protected IPodcastModelCallback mPodcastListener = null;
	
	/**
	 * Creates a new "PodcastTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public PodcastTask(IPodcastModelCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mPodcastListener = listener;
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
		mPodcastURL = params[1];
		// Start the response at null
		String response = null;
		
		try {
			// A null URL, or one that matches neither the "http" nor the ".json" form, leaves the
			// response null.
			if (mPodcastURL!=null){
				// Determine what type of execution needs to be done by determining the protocol being used
				if (mPodcastURL.trim().toLowerCase().startsWith("http")) {
					// If the protocol is HTTP, complete a real request using HttpUrlConnection
					response= loadHttpResponse();
				} else if (mPodcastURL.trim().toLowerCase().endsWith(".json")) {
					// If the protocol is not HTTP and the extension is ".json", retrieve the 
					// "canned" response to be used for testing purposes
					response = LocalModel.loadCannedResponse(mPodcastURL);
				}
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
			// Log the level of the method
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
			// Log the level of the method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Create the operational URL
		String urlString = String.format(mPodcastURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"));

		// Prepare the HttpURLConnection
		return super.prepareHttpURLConnection(urlString, false);
	}
	
	@Override
	protected void retry() throws Exception {
		
		try {
			// Log the level of the method
			General.Log.w();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// With no listener the task never retries.
		if (mPodcastListener != null) {
			// Determine if the task is both authorized and retryable
			if (isAuthorized()) {
				if (isRetryable()) {
					// Create a new task and provide it the same listener as this task has, then begin 
					// the task, passing it the same parameters as this task has been given, including 
					// the previous retry number.
					new PodcastTask(mPodcastListener).execute(String.valueOf(super.getRetryCount()), mPodcastURL);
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
		if (mPodcastListener!=null) mPodcastListener.onPodcastResult(result);

	}
}
