/*
 * Base for background HTTP tasks that hold one HttpURLConnection. They add locale, optional
 * coordinates and an auth token to the request URL, send GET or POST bodies, and interpret status
 * codes. Subclasses call doInBackground first to record the retry count, then
 * prepareHttpURLConnection, then getRequest or a POST method, then getResponse, and finally
 * closeConnection. An unhandled status calls the subclass retry, which relies on isAuthorized and
 * isRetryable to allow at most one retry. URL, cached response and connection are per-instance
 * state shared by these steps.
 */
package com.miravo.library.task;

import android.os.AsyncTask;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class ClipTask<Result> extends AsyncTask<String, Object, Result> {

    /**
     * A task started at count 0 may retry once; the retried task starts at 1 and throws instead.
     */
    private static final int RETRY_COUNT = 1;
    /**
     * Milliseconds that isRetryable sleeps on the background thread before allowing a retry.
     */
    private static final int RETRY_DELAY = 5000;

    protected static final int HTTP_NOT_FOUND = 404;
    protected static final int HTTP_UNPROCESSABLE_ENTITY = 422;

    /**
     * Grows as localizeURL, locationCoordinizeURL and authenticateURL append parameters. It is
     * also used in the message isRetryable throws.
     */
    private String mRequestURL = null;
    /**
     * Body cached by getResponse. Every request method resets it to null first, so a new request
     * never returns an old body.
     */
    private String mResponse = null;

    private HttpURLConnection mHttpURLConnection = null;
    /**
     * Parsed from strings[0] and incremented by isRetryable. retry passes it to the next task.
     */
    private int mCurrentRetryCount = 0;

    /**
     * Used both as a URL query parameter name and as a request header name on POSTs.
     */
    private static final String HTTP_ACCEPT_LANGUAGE = "http_accept_language";

    private static final String MULTIPART_FORM_BOUNDARY = "0xClIpInTeRaCtIvE";
    private static final String MULTIPART_TWO_HYPHENS = "--";
    private static final String MULTIPART_END = "\r\n";

    /**
     * strings[0] = current retry count 
     */
    protected Result doInBackground(String... strings) {//NOSONAR
        // Throws NumberFormatException unless strings[0] is a decimal integer; subclasses call
        // this before their own try blocks.
        mCurrentRetryCount = Integer.valueOf(strings[0]);
        return null;
    }

    protected abstract void retry() throws Exception;

    protected boolean prepareHttpURLConnection(final String requestURL, boolean isAuthenticated) throws Exception {
    	return prepareHttpURLConnection(requestURL, null, isAuthenticated);
    }

    protected boolean prepareHttpURLConnection(final String requestURL, boolean isAuthenticated, boolean hasLocation) throws Exception {
    	return prepareHttpURLConnection(requestURL, null, isAuthenticated, hasLocation);
    }

	/**
	 * Sets hasLocation to true, so an authenticated request with no stored location is refused.
	 */
	protected boolean prepareHttpURLConnection(final String requestURL, final String requestMethod, final boolean isAuthenticated) throws Exception {
    	return prepareHttpURLConnection(requestURL, requestMethod, isAuthenticated, true);
    }

	protected boolean prepareHttpURLConnection(final String requestURL, final String requestMethod, final boolean isAuthenticated, final boolean hasLocation) throws Exception {
		boolean isPrepared = true;
		// Refuses only when the request is authenticated, needs a location and both coordinates
		// are still the default "0". Example: latitude "48.1" with longitude "0" passes this test,
		// yet locationCoordinizeURL adds nothing because it needs both.
		if (!isAuthenticated || !hasLocation || !getLatitued("0").equals("0") || !getLongitued("0").equals("0")) {
			mRequestURL = requestURL;
	        
	        // A null method leaves the choice to Network.getURLConnection, and a null connection
	        // from it reports failure.
	        if (requestMethod == null) {
	            mHttpURLConnection = Network.getURLConnection(authenticateURL(isAuthenticated));
	            if (mHttpURLConnection == null) {
	            	isPrepared = false;
	            }
	        } else {
	            mHttpURLConnection = Network.getURLConnection(authenticateURL(isAuthenticated), requestMethod);
	            if (mHttpURLConnection == null) {
	            	isPrepared = false;
	            }
	        }
		} else {
			isPrepared = false;
		}
        return isPrepared;
    }

    /**
     * The language parameter is appended first, adding '?' when the URL had none, before the token
     * is joined with '&'. No token, or the value "guest", leaves auth_token off.
     */
    private final String authenticateURL(final boolean isAuthenticated) {
        localizeURL();
        if (isAuthenticated) locationCoordinizeURL();
        String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);
        if (authenticationToken != null && !authenticationToken.equals("guest")) {
	        try {
	        	mRequestURL = String.format("%s&auth_token=%s", mRequestURL, URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));
	        } catch (Exception e) {
	            try {
	                General.Log.w(e.getMessage());
	            } catch (Exception ex) {
	            }
	        }
        }
        return mRequestURL;
    }

    private final void localizeURL() {
        boolean isLocalized = mRequestURL.contains(HTTP_ACCEPT_LANGUAGE);
        try {
            if (!isLocalized) mRequestURL = String.format("%s%s%s=%s", mRequestURL, mRequestURL.contains("?") ? "&" : "?", HTTP_ACCEPT_LANGUAGE, URLEncoder.encode(LocalModel.getLocale(), "UTF-8"));
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
            }
        }
    }
    
    private final void locationCoordinizeURL() {
        String latitude = getLatitued("0");
        String longitude = getLongitued("0");
        
        // Coordinates are only added as a pair; "0" is the default meaning not set.
        if (!latitude.equals("0") && !longitude.equals("0")) {
	        try {
	        	mRequestURL = String.format("%s%slatitude=%s&longitude=%s", mRequestURL, mRequestURL.contains("?") ? "&" : "?", URLEncoder.encode(latitude, "UTF-8"), URLEncoder.encode(longitude, "UTF-8"));
	        } catch (Exception e) {
	            try {
	                General.Log.w(e.getMessage());
	            } catch (Exception ex) {
	            }
	        }
        }
    }
    
    public static String getLatitued(String defaultValue) {
    	// Chooses the automatic or manual key from the location setting, treating an unset setting
    	// as "Automatic". Returns the caller's default when that key is absent.
    	return LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic") ?
    			LocalModel.getSharedPreference("automatic.latitude", defaultValue) : LocalModel.getSharedPreference("manual.latitude", defaultValue);
    }
    
    public static String getLongitued(String defaultValue) {
    	return LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic") ?
    			LocalModel.getSharedPreference("automatic.longitude", defaultValue) : LocalModel.getSharedPreference("manual.longitude", defaultValue);
    }

    protected String getHeaderField(final String fieldKey) {
        String fieldValue = null;
        try {
            // Any exception, including one from a connection that does not exist yet, yields null.
            fieldValue = mHttpURLConnection.getHeaderField(fieldKey);
        } catch (Exception e) {
        }
        return fieldValue;
    }

    protected boolean getRequest() throws Exception {
    	boolean result = false;
    	try {
	        mResponse = null;
	        int responseCode = mHttpURLConnection.getResponseCode();
	        
	        // 200 and 204 count as success. Authorization is marked true, and the result then
	        // depends only on network availability.
	        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
	        	// Loop through headers
	        	int i = 0;
	        	try {
	        		while (true) {
	                    String key = mHttpURLConnection.getHeaderFieldKey(i);
	                    String value = mHttpURLConnection.getHeaderField(i);
	                    
	                    if (key == null && value == null) break;
	                    
	                    i++;
	        		}
	        	} catch (Exception e) {}
	        	LocalModel.setAuthorized(true);
	        	result = LocalModel.isNetworkAvailable();
	        } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
	        		   responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
	        		   responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

	            // Location is resolved against the current URL, so relative paths work. A
	            // same-origin target is rebuilt with locale and token but no coordinates. A
	            // different origin only gets the locale, so the auth token is not sent there.
	            String newLocation = mHttpURLConnection.getHeaderField("Location");
	            URL currentURL = mHttpURLConnection.getURL();
	            URL redirectURL = new URL(currentURL, newLocation);
	            if (isSameOrigin(currentURL, redirectURL)) {
	                prepareHttpURLConnection(redirectURL.toString(), false);
	            } else {
	                mRequestURL = redirectURL.toString();
	                localizeURL();
	                mHttpURLConnection = Network.getURLConnection(mRequestURL);
	            }
	            // The redirected connection is read by a recursive call, and its outcome becomes
	            // this result.
	            result = getRequest();
	        } else {
	        	// Any other status, and an IOException below, goes to the subclass retry; this
	        	// call still returns false.
	        	retry();
	        }
    	} catch (IOException e) {
    		retry();
    	}
    	return result;
    }

    private static boolean isSameOrigin(final URL from, final URL to) {
        int fromPort = from.getPort() == -1 ? from.getDefaultPort() : from.getPort();
        int toPort = to.getPort() == -1 ? to.getDefaultPort() : to.getPort();
        return from.getProtocol().equalsIgnoreCase(to.getProtocol())
                && from.getHost().equalsIgnoreCase(to.getHost())
                && fromPort == toPort;
    }

    protected boolean getPostRequest() throws Exception {
    	return getPostRequest(null);
    }

    protected boolean getPostRequest(String extra) throws Exception {
        // If given, extra must be JSON object text. The version and device keys are then added,
        // replacing any keys of the same name.
        JSONObject jsonObject = getJSONPostBody(extra);
        return getJSONPostRequest(jsonObject);
    }

	protected boolean getPostRequest(String key, String values) throws Exception {
    	JSONObject jsonObject = getJSONPostBody(null);
    	
    	if (key != null && values != null) {
    		// values must be JSON array text, or a JSONException is thrown.
    		jsonObject.put(key, new JSONArray(values));
    	}
    	
    	return getJSONPostRequest(jsonObject);
    }

	private JSONObject getJSONPostBody(String extra) throws JSONException {
        JSONObject dataDeviceJSONObject = new JSONObject()
            .put("operating_system", "Android")
            .put("brand", LocalModel.getHardwareBrand())
            .put("carrier", LocalModel.getCarrier())
            .put("device_model", LocalModel.getHardwareDevice())
            .put("model", LocalModel.getHardwareModel())
            .put("os_version", LocalModel.getOSVersion())
            ;

    	JSONObject jsonObject;
    	if (extra == null) jsonObject = new JSONObject();
    	else jsonObject = new JSONObject(extra);
        
        jsonObject.put("app_version", LocalModel.getAppVersion())
            .put("clip_radio_version", LocalModel.getRadioVersion())
            .put("device", dataDeviceJSONObject)
            ;
        return jsonObject;
    }

    private boolean getJSONPostRequest(JSONObject jsonObject) throws Exception {
    	
		mResponse = null;
        // Headers must be set before getOutputStream, which starts the request.
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setRequestProperty("Date", LocalModel.getRequestTime());
        mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, LocalModel.getLocale());
        mHttpURLConnection.setRequestProperty("Content-Type", "application/json");

        DataOutputStream dataOutputStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
        // The body is written as UTF-8 bytes, keeping every character and space as given.
        String body = jsonObject.toString();
        dataOutputStream.write(body.getBytes("UTF-8"));
        dataOutputStream.flush();
        dataOutputStream.close();
        
        return getPostResult();
    }

    protected boolean getAudioPostRequest(final String audio) throws Exception {
        mResponse = null;
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setRequestProperty("Date", LocalModel.getRequestTime());
        mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, LocalModel.getLocale());
        mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        mHttpURLConnection.setRequestProperty("Charset", "UTF-8");
        mHttpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_FORM_BOUNDARY);
        
        DataOutputStream dataOutputStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
        // With no audio path, only the closing boundary is written. A file becomes one part named
        // audio: "--0xClIpInTeRaCtIvE\r\n", part headers, a blank line, the bytes, then "\r\n".
        if (audio != null && audio.length() > 0) {
            dataOutputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_END);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"sound.caf\"" + MULTIPART_END);
            dataOutputStream.writeBytes("Content-Type: application/octet-stream" + MULTIPART_END);
            dataOutputStream.writeBytes(MULTIPART_END);

        	FileInputStream fileInputStream = new FileInputStream(audio);
		    int bytesRead;
		    byte[] buffer;

		    int maxBufferSize = 1024;
		    buffer = new byte[maxBufferSize];

		    bytesRead = fileInputStream.read(buffer);
		    // Copies the file in chunks of up to 1024 bytes until read returns -1.
		    while (bytesRead != -1) {
		        dataOutputStream.write(buffer, 0, bytesRead);
		        bytesRead = fileInputStream.read(buffer);
		    }
		    
		    fileInputStream.close();
            dataOutputStream.writeBytes(MULTIPART_END);
        }
        
        dataOutputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_TWO_HYPHENS + MULTIPART_END);
        
        dataOutputStream.flush();
        dataOutputStream.close();
		
        return getPostResult();
    }

    protected boolean getMediaPostRequest(String mediaFileName, String contentType) throws Exception {
    	mResponse = null;
    	mHttpURLConnection.setDoOutput(true);
    	// A chunk length of 0 lets HttpURLConnection use its default chunk size, so the file
    	// length need not be known beforehand.
    	mHttpURLConnection.setChunkedStreamingMode(0);
    	mHttpURLConnection.setRequestProperty("Date", LocalModel.getRequestTime());
    	mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, LocalModel.getLocale());
    	mHttpURLConnection.setRequestProperty("Content-Type", contentType);
    	
    	DataOutputStream dataOutputStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
    	if (mediaFileName != null && mediaFileName.length() > 0) {
    		FileInputStream fileInputStream = new FileInputStream(mediaFileName);
		    int bytesRead;
		    byte[] buffer;
		    
		    int maxBufferSize = 1024;
		    buffer = new byte[maxBufferSize];
		    
		    bytesRead = fileInputStream.read(buffer);
		    while (bytesRead != -1) {
		        dataOutputStream.write(buffer, 0, bytesRead);
		        bytesRead = fileInputStream.read(buffer);
		    }
		    
		    fileInputStream.close();
    	}
    	
    	
    	dataOutputStream.flush();
    	dataOutputStream.close();
    	
    	return getPostResult();
    }
    
    private boolean getPostResult() throws Exception {
    	boolean result = false;
    	try {
	    	int responseCode = mHttpURLConnection.getResponseCode();
	    	
	    	// 200, 201 and 202 succeed. 404 and 422 fail without a retry; any other status or an
	    	// IOException calls retry.
	    	if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
	            LocalModel.setAuthorized(true);
	    		result = LocalModel.isNetworkAvailable();
	    	} else if ((mHttpURLConnection.getResponseCode() == HTTP_NOT_FOUND || mHttpURLConnection.getResponseCode() == HTTP_UNPROCESSABLE_ENTITY)) {
                // Loop through headers
                int i = 0;
                try {
                    while (true) {
                        String key = mHttpURLConnection.getHeaderFieldKey(i);
                        String value = mHttpURLConnection.getHeaderField(i);
                        
                        if (key == null && value == null) break;
                        
                        i++;
                    }
                } catch (Exception e) {}
	    	} else {
	            retry();
	    	}
    	} catch (IOException e) {
    		retry();
    	}
    	return result;
    }

    protected String getResponse() throws Exception {
        String response;
        if (mResponse == null) {
            // The stream is read once. Later calls return the cached text until a new request
            // resets it.
            response = Network.fetch(mHttpURLConnection.getInputStream());
        } else {
            response = mResponse;
        }
        mResponse = response;
        return response;
    }

    protected boolean isAuthorized() throws Exception {
        boolean isAuthorized;
        int responseCode = mHttpURLConnection.getResponseCode();
        // Only 401 counts as unauthorized, and it also clears the shared authorized flag.
        isAuthorized = responseCode != HttpURLConnection.HTTP_UNAUTHORIZED;
        if (!isAuthorized) {
            LocalModel.setAuthorized(false);
        }
        return isAuthorized;
    }

    protected String getURL() {
        return mRequestURL;
    }

    protected int getRetryCount() {
        return mCurrentRetryCount;
    }

    protected final boolean isRetryable() throws Exception {
        // The post-increment compares the old count: 0 passes and becomes 1 after a five-second
        // sleep, while 1 throws. Airplane mode throws at once. When the network is available, the
        // message is "code - message" followed by the URL; otherwise it is just the URL.
        if (LocalModel.isAirplaneModeOn() || mCurrentRetryCount++ >= RETRY_COUNT) {
            throw new Exception(LocalModel.isNetworkAvailable() ? String.format("%d - %s\n\n%s", mHttpURLConnection.getResponseCode(), mHttpURLConnection.getResponseMessage(), mRequestURL.toString()) : mRequestURL.toString());
        } else {
            Thread.sleep(RETRY_DELAY);
            return true;
        }
    }

    protected void closeConnection() {
        try {
            // Any exception is ignored, including when no connection was ever opened, so this can
            // run from finally blocks.
            mHttpURLConnection.disconnect();
        } catch (Exception e) {
        }
    }

    protected static void cacheResponse(final String key, final String response) {
        // Stores the response text in shared preferences under key. clearCachedResponse writes
        // null under the same key.
        LocalModel.setSharedPreference(key, response);
    }

    public static void clearCachedResponse(final String key) {
        LocalModel.setSharedPreference(key, null);
    }
}
