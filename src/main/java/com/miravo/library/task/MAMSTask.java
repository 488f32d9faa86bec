package com.miravo.library.task;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The MAMSTask an instance of ClipTask<String>. When executed, a call to the specified 
 * URL is initiated. The resulting response is then passed to the listener (if the task was 
 * supplied with a listener reference) via onMAMSApplicationResult(...) callback.
 */
public class MAMSTask extends ClipTask<String>  {
	private String mMAMSURL;				// The URL to which to submit the request for MAMS data
	
	// The MAMS Model Listener, if any, that listens for the Task completion
	protected IMAMSModelCallback mMAMSListener = null;
	
	/**
	 * Creates a new "MAMSTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public MAMSTask(IMAMSModelCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mMAMSListener = listener;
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
		mMAMSURL = params[1];
		// Start the response at null
		String response = null;
		
		try {
			// A null URL skips the request; a URL that matches neither the "http" nor the ".json"
			// form also leaves the result null.
			if (mMAMSURL!=null){
				// Determine what type of execution needs to be done by determining the protocol being used
				if (mMAMSURL.trim().toLowerCase().startsWith("http")) {
					// If the protocol is HTTP, complete a real request using HttpUrlConnection
					response= loadHttpResponse();
				} else if (mMAMSURL.trim().toLowerCase().endsWith(".json")) {
					// If the protocol is not HTTP and the extension is ".json", retrieve the 
					// "canned" response to be used for testing purposes
					response = LocalModel.loadCannedResponse(mMAMSURL);
				}
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, publish this as a progress to the coordinating activity
			publishProgress(ex);
		}
		return response;
	}
	/**
	 * This is a synchronous variant; any exception is swallowed and the caller only sees null.
	 */
	public String doInForeground(String geturl) {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {	
		}

		// Retrieve the parameters passed to this task
		mMAMSURL = geturl;
		
		
		// Start the response at null
		String response = null;
		
		try {
			if (mMAMSURL!=null){
				response= loadHttpResponse();
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, ignore it and return a null response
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
		
		// Retrieve the last image and text IDs
		String last_message_id=LocalModel.getAnnouncementsLastTextId();
		// Missing IDs become empty strings so the URL carries "last_message_id=" rather than the
		// text "null".
		if (last_message_id==null) last_message_id="";
		String last_image_id=LocalModel.getAnnouncementsLastImageId();
		// The IDs are added to the URL without encoding, so they must already be URL-safe.
		if (last_image_id==null) last_image_id="";
		// Create the URL string with the app key
		String getMAMSUrlString = String.format(mMAMSURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"));
		// Create the operational URL
		String urlString = String.format("%s&supported_features=%s&last_message_id=%s&last_image_id=%s", getMAMSUrlString, featuresCode.toString(),last_message_id,last_image_id);
		
		// Prepare the HttpURLConnection
		return super.prepareHttpURLConnection(urlString, true,false);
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
		if (mMAMSListener != null) {
			// Determine if the task is both authorized and retryable
			if (isAuthorized()) {
				if (isRetryable()) {
					// Create a new task and provide it the same listener as this task has, then begin 
					// the task, passing it the same parameters as this task has been given, including 
					// the previous retry number.
					new MAMSTask(mMAMSListener).execute(String.valueOf(super.getRetryCount()), mMAMSURL);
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
		if (mMAMSListener!=null) mMAMSListener.onMAMSApplicationResult(result);	

	}
}
