package com.miravo.library.task;

import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/*
 * The Favorites Task an instance of ClipTask<String>. When executed, a call to the specified 
 * URL is initiated. The resulting response is then passed to the listener (if the task was 
 * supplied with a listener reference) via onFavoritesGetResult(...) callback.
 */
public class FavoritesGetTask extends ClipTask<String> {
	
	private String mGetFavoritesURL;				// The URL to which to submit the request for favorites
	
	private boolean locationCoordinatesRequired; 	// Boolean that defines whether location coordinates 
													// is required with this request

	// The Favorites Model Listener, if any, that listens for the Task completion
	protected IFavoritesModelGetCallback mFavoritesListener = null;
	
	/**
	 * Creates a new "FavoritesGetTask"
	 * 
	 * @param listener The task's listener. This parameter can be null.
	 */
	public FavoritesGetTask(IFavoritesModelGetCallback listener) {
		
		// Store the reference to the task's listener, if one has been supplied
		mFavoritesListener = listener;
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
		mGetFavoritesURL = params[1];
		// Boolean.valueOf yields false for null or any text other than "true" in any case, so a
		// missing flag means no coordinates.
		locationCoordinatesRequired = Boolean.valueOf(params[2]);
		
		// Start the response at null
		String response = null;
		
		try {
			// A null URL skips the request, so the task returns null and the listener still
			// receives null in onPostExecute.
			if (mGetFavoritesURL!=null){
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
 * This runs the same request synchronously on the calling thread, without the retry-count
 * parameter, and swallows any exception so the caller only sees null.
 */
public String doInForeground(String geturl, boolean locationCoordinatesRequired) {
		
		try {
			// Log the information method
			General.Log.v();
		}
		// If logging throws an exception, catch it and exit gracefully
		catch (Exception ex) {
			
		}

		// Retrieve the parameters passed to this task
		mGetFavoritesURL = geturl;
		this.locationCoordinatesRequired=locationCoordinatesRequired;
		
		// Start the response at null
		String response = null;
		
		try {
			if (mGetFavoritesURL!=null){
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
				// This is a GET; getResponse() is read only when the request step reports success.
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
		String getFavoritesUrlString = String.format(mGetFavoritesURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		
		// Prepare the HttpURLConnection
		return super.prepareHttpURLConnection(getFavoritesUrlString, true, locationCoordinatesRequired);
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

		// With no listener the task never retries, because nothing would receive the retried
		// result.
		if (mFavoritesListener != null) {
			// Determine if the task is both authorized and retryable
			if (isAuthorized()) {
				if (isRetryable()) {
					// Create a new task and provide it the same listener as this task has, then begin 
					// the task, passing it the same parameters as this task has been given, including 
					// the previous retry number.
					new FavoritesGetTask(mFavoritesListener).execute(String.valueOf(super.getRetryCount()), mGetFavoritesURL, String.valueOf(locationCoordinatesRequired));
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

		if (mFavoritesListener != null) {
			// The listener receives null on any failure and must handle that case.
			mFavoritesListener.onFavoritesGetResult(result);
		}
	}
}
