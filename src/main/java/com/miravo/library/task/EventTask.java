package com.miravo.library.task;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The Event Task, when executed, builds the event URL (including the event's "Code", if one was 
 * supplied) and sends the event payload to the server as a "POST" request.
 * 
 * If the task is not authorized on retry, or an exception is encountered, the Task will notify 
 * the specified listener if the Task was constructed with a listener reference.
 */
public class EventTask extends ClipTask<String> {
	
	private String mURL;				// The Event Service URL
	
	private String mPayload;			// The POST request body to send to the server
	
	private String mCode;				// The event code that is inserted into the URL, if supplied
	
	protected ISessionModelCallback mListener = null;	// The Listener, if any, that listens for the Task completion
	
	/**
	 * Creates a new "EventTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public EventTask(ISessionModelCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mListener = listener;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// The parent receives the full params array before the task reads any index from it.
		super.doInBackground(params);
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Retrieve the parameters passed to this task
		mURL = params[1];
		// Index 0 holds the retry count, so the URL, payload and code always follow at indices 1
		// to 3; retry() re-executes with the same order.
		mPayload = params[2];
		// A null or empty code selects the three-argument URL format below, so mURL must then
		// carry one fewer format placeholder.
		mCode = params[3];
		
		// Start the response at null
		String response = null;
		
		// A URL that neither starts with "http" nor ends with ".json" leaves the response null
		// without raising anything.
		try {
			// Determine what type of execution needs to be done by determining the protocol being used
			if (mURL.trim().toLowerCase().startsWith("http")) {
				// If the protocol is HTTP, complete a real request using HttpUrlConnection
				response = loadHttpResponse();
			} else if (mURL.trim().toLowerCase().endsWith(".json")) {
				// If the protocol is not HTTP and the extension is ".json", retrieve the 
				// "canned" response to be used for testing purposes
				response = LocalModel.loadCannedResponse(mURL);
			}
		}
		catch (Exception ex) {
			// If an exception was encountered, publish this as a progress to the coordinating activity
			publishProgress(ex);
		}
		// A null return means no response was obtained, whether from an exception, a failed
		// request or an unmatched URL form.
		return response;
	}
	
	private String loadHttpResponse() throws Exception {
		// Start the task's response at null
		String response = null;
		
		try {
			// Prepare the HttpURLConnection and, assuming it is prepared correctly, complete the 
			// request and retrieve the response
			if (prepareHttpURLConnection()) {
				// The payload is posted as the request body; getResponse() is read only when the
				// POST step reports success.
				if (super.getPostRequest(mPayload)) response = super.getResponse();
			}
			
			try {
				// Log the payload sent to the event service
				General.Log.v(mPayload);
			}
			catch (Exception ex) {
				
			}
		}
		finally {
			// If there is a connection, close it
			super.closeConnection();
		}
		// The connection is already closed here, even when the request or logging threw.
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try {
			// Log the level of the method
			General.Log.w();
		}
		// If logging the level of the method throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Begin the url string at null
		String urlString = null;
		// The code goes first in the format, ahead of the app key and device ID, so mURL lists its
		// placeholders in that order.
		if (mCode != null && mCode.length() > 0) {
			// If a code was passed to the task, attach it to the URL to create 
			// the operational URL
			urlString = String.format(mURL, URLEncoder.encode(mCode, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		} else {
			// Create the operational URL
			urlString = String.format(mURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		}
		
		try {
			// Log the operational URL
			General.Log.v(urlString);
		}
		catch (Exception ex) {
			
		}
		
		// Prepare the HttpURLConnection
		return super.prepareHttpURLConnection(urlString, "POST", false);
	}
	
	@Override
	protected void retry() throws Exception {
		try {
			// Log the level of the method
			General.Log.w();
		}
		// If logging the level of the method throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}
		
		// Determine if the task is both authorized and retryable
		if (isAuthorized()) {
			// The retry count passed as index 0 lets the new task continue counting toward the
			// retry limit instead of starting over.
			if (isRetryable()) {
				// Create a new task and provide it the same listener as this task has, then begin 
				// the task, passing it the same parameters as this task has been given, including 
				// the previous retry number.
				new EventTask(mListener).execute(String.valueOf(super.getRetryCount()), mURL, mPayload, mCode);
			}
		} else {
			// Else if the user isn't authorized, notify the listener
			if (mListener != null) mListener.onSessionExpired();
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
		if (mListener != null && values[0] instanceof Exception) {
			// Return the thrown exception to the listener
			mListener.onException(new Exception(getURL () == null ? "" : String.format("\n\nURL: %s", getURL()), (Throwable) values[0]));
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
	}
}
