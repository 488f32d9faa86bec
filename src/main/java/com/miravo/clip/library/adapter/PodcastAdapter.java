/*
 * Loads podcast data in two stages. The first is a category list, read as JSON from a bundled
 * asset or over HTTP; the second is a podcast RSS feed read over HTTP. Each fetch method returns
 * raw data, and the matching parse method turns it into a Vector of new JSONObjects keyed by the
 * constants below. HTTP 301, 302 and 303 responses are followed by calling the same fetch again
 * with the Location header. Failures are caught and printed, so callers get null from a fetch and
 * an empty or partial Vector from a parse.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.content.res.AssetManager;

import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastAdapter  implements IPodcastAdapter  {
	
    /**
     * parseCategories writes the CATEGORY_ keys and PODCAST_URL. parsePodcasts writes only
     * FEED_TITLE, FEED_SUBTITLE, FEED_PUB_DATE and FEED_URL.
     */
    public final static String CATEGORY_TITLE = "com.miravo.clip.library.adapter.PodcastAdapter.CATEGORY_TITLE";
    public final static String CATEGORY_SUBTITLE = "com.miravo.clip.library.adapter.PodcastAdapter.CATEGORY_SUBTITLE";
    public final static String PODCAST_URL = "com.miravo.clip.library.adapter.PodcastAdapter.PODCAST_URL";    
    public final static String FEED_CODE = "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE";
    public final static String FEED_CATEGORY = "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY";
    public final static String FEED_IMAGE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE";
    public final static String FEED_TITLE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE";
    public final static String FEED_SUBTITLE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE";
    public final static String FEED_DESCRIPTION = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION";
    public final static String FEED_PUB_DATE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE";
    public final static String FEED_URL = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL";
    public final static String FEED_DURATION = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DURATION";

    public PodcastAdapter() { }
	
	/**
	 * Returns the category text. It returns null on any failure, or on any HTTP status other than
	 * 200, 204 or a redirect that is followed.
	 */
	public String fetchCategories(Context context, String CategoryURLString) {
		
	    try { General.Log.d(); } catch (Exception exception) { }
	    
		String  categories = null;
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// CHECK SOURCE
		//////////////////////////////////////////////////////////////////////////////////////////////
		if (CategoryURLString.trim().toLowerCase().endsWith(".json")) {
			//////////////////////////////////////////////////////////////////////////////////////////
			// ASSET
			//////////////////////////////////////////////////////////////////////////////////////////
			try {
				// A name ending in .json, checked after trimming and ignoring case, is read from
				// the app's assets instead of the network.
				AssetManager assetManager = context.getAssets();
				InputStream inputStream = assetManager.open(CategoryURLString);
				categories = Network.fetch(inputStream);
			} catch (Exception exception) { exception.printStackTrace(); }
		}
		else {
			//////////////////////////////////////////////////////////////////////////////////////////
			// URL
			//////////////////////////////////////////////////////////////////////////////////////////
			try {
				HttpURLConnection httpURLConnection = Network.getURLConnection(CategoryURLString);
				int responseCode = httpURLConnection.getResponseCode();
				// Only 200 and 204 responses are read; a status handled by neither branch leaves
				// the result null.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					InputStream inputStream = httpURLConnection.getInputStream();
					categories = Network.fetch(inputStream);
				} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
					// Each redirect repeats the whole request with the Location header value.
					String newURL = httpURLConnection.getHeaderField("Location");
					categories = fetchCategories(context, newURL);
				}
			} catch (Exception exception) { exception.printStackTrace(); }
		}
		
		return categories;
	}

	/**
	 * Maps each element of a JSON array to a new object that holds only show_title, show_subtitle
	 * and podcasts_url, under CATEGORY_TITLE, CATEGORY_SUBTITLE and PODCAST_URL. For example, an
	 * element with show_title A and podcasts_url u becomes an object with CATEGORY_TITLE A,
	 * PODCAST_URL u and no subtitle. Null or unparsable input gives an empty Vector.
	 */
	public Vector<JSONObject> parseCategories(String rawJSON) {
		
	    try { General.Log.d(rawJSON); } catch (Exception exception) { }
	    
        Vector<JSONObject> podcastCategories = new Vector<JSONObject>();
       
    	if (rawJSON != null) {
    		//////////////////////////////////////////////////////////////////////////////////////////
    		// CONVERT STRING TO JSON
    		//////////////////////////////////////////////////////////////////////////////////////////
    		try {
    			JSONArray jsonArray = new JSONArray(rawJSON);
    			
    			//////////////////////////////////////////////////////////////////////////////////////
    			// ITERATE PODCAST CATEGORIES
    			//////////////////////////////////////////////////////////////////////////////////////
    			for (int i=0; i<jsonArray.length(); i++) {
    				// Each element has its own try, so an element that is not an object is skipped
    				// while the rest are still converted.
    				try {
    					JSONObject jsonObjectOriginal = jsonArray.getJSONObject(i);
    					JSONObject jsonObject = new JSONObject();
    					
    					//////////////////////////////////////////////////////////////////////////////
    					// GET TITLE
    					//////////////////////////////////////////////////////////////////////////////
    					try { General.Log.v(jsonObjectOriginal.getString("show_title")); } catch (Exception exception) { }
    		    		// JSONObject.get throws when the key is missing, so a missing field is
    		    		// simply left out and the object is still added.
    		    		try { jsonObject.put(CATEGORY_TITLE, jsonObjectOriginal.get("show_title")); } catch (Exception exception) { }

    		    		//////////////////////////////////////////////////////////////////////////////
    		    		// GET SUBTITLE
    		    		//////////////////////////////////////////////////////////////////////////////
    		    		try { General.Log.v(jsonObjectOriginal.getString("show_subtitle")); } catch (Exception exception) { }
    		    		try { jsonObject.put(CATEGORY_SUBTITLE, jsonObjectOriginal.get("show_subtitle")); } catch (Exception exception) { }

    		    		//////////////////////////////////////////////////////////////////////////////
    		    		// GET URL
    		    		//////////////////////////////////////////////////////////////////////////////
    		    		try { General.Log.v(jsonObjectOriginal.getString("podcasts_url")); } catch (Exception exception) { }
    		    		try { jsonObject.put(PODCAST_URL, jsonObjectOriginal.get("podcasts_url")); } catch (Exception exception) { }

    		    		try { podcastCategories.add(jsonObject); }
    		    		catch (Exception exception) { }
    		    		
    				}
    				catch (Exception exception) { }
    			}
    		}
    		catch (Exception exception) { exception.printStackTrace(); }
    	}

    	return podcastCategories;
	}
	
	/**
	 * Returns the response stream still open for parsePodcasts; the caller owns it and nothing
	 * here closes it. Returns null on failure or on an unhandled status.
	 */
	public InputStream fetchPodcasts(Context context, String podcastURLString) {

	    try { General.Log.d(); } catch (Exception exception) { }
	    
		InputStream inputStream = null;
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// URL
		//////////////////////////////////////////////////////////////////////////////////////////////
		try {
			HttpURLConnection httpURLConnection = Network.getURLConnection(podcastURLString);
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				inputStream = httpURLConnection.getInputStream();
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
				String newURL = httpURLConnection.getHeaderField("Location");
				inputStream = fetchPodcasts(context, newURL);
			}
		} catch (Exception exception) { exception.printStackTrace(); }
		
		return inputStream;
	}

	/**
	 * Reads item elements from an RSS stream into JSON objects, stopping at the end of the
	 * document or once 200 items are collected. Tags count only between an item's start and end,
	 * so channel-level title and link are ignored. A parse error ends the loop but keeps the items
	 * already added.
	 */
	public Vector<JSONObject> parsePodcasts(InputStream inputStream) {
		
	    try { General.Log.d(); } catch (Exception exception) { }
	    
	    Vector<JSONObject> podcastFeeds = new Vector<JSONObject>();
       
    	if (inputStream != null) {
    		//////////////////////////////////////////////////////////////////////////////////////////
    		// CONVERT STREAM TO JSON
    		//////////////////////////////////////////////////////////////////////////////////////////
    		try {
				//////////////////////////////////////////////////////////////////////////////////////
				// GET XML FACTORY
				//////////////////////////////////////////////////////////////////////////////////////
				XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();

				//////////////////////////////////////////////////////////////////////////////////////
				// GET XML PULL PARSER
				//////////////////////////////////////////////////////////////////////////////////////
				XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
				
				//////////////////////////////////////////////////////////////////////////////////////
				// SET INPUT STREAM
				//////////////////////////////////////////////////////////////////////////////////////
				xmlPullParser.setInput(inputStream, "UTF-8");

				int eventType = xmlPullParser.getEventType();
				JSONObject mFeed = null;
				String name = null;
				String attributeName = null; 
				
				//////////////////////////////////////////////////////////////////////////////////////
				// ITERATE XML FEEDS
				//////////////////////////////////////////////////////////////////////////////////////
				while (eventType != XmlPullParser.END_DOCUMENT && podcastFeeds.size() < 200) {
					switch(eventType) {
					
						//////////////////////////////////////////////////////////////////////////////
						// FEED ITEM NODE
						//////////////////////////////////////////////////////////////////////////////
						case XmlPullParser.START_TAG:
							 
							name = xmlPullParser.getName();
							if (name.equalsIgnoreCase("item")) {
								// A new item start tag replaces any unfinished item object.
								mFeed = new JSONObject();
							} else if (mFeed != null){
								//////////////////////////////////////////////////////////////////////
								// FEED TITLE NODE
								//////////////////////////////////////////////////////////////////////
								name = xmlPullParser.getName();
								if (name.equalsIgnoreCase("title")) {
									String title = xmlPullParser.nextText();
							    	try { General.Log.v(title); } catch (Exception exception) { }
									// The item's title text is stored under FEED_SUBTITLE, while
									// FEED_TITLE comes from pubDate below. nextText moves the
									// parser to this element's end tag, so the loop's next call
									// continues after it.
									mFeed.put(FEED_SUBTITLE, title);
								} else if (name.equalsIgnoreCase("pubDate")) {
									String pubDate = xmlPullParser.nextText();
									if (pubDate != null) {
										mFeed.put(FEED_PUB_DATE, pubDate);
										
										//////////////////////////////////////////////////////////////
										// TITLE
										//////////////////////////////////////////////////////////////
										String[] arguments = pubDate.split(" ");
										if (arguments.length > 3) {
											String title = String.format("%s %s, %s, %s", arguments[0], arguments[1], arguments[2], arguments[3]);
									    	try { General.Log.v(title); } catch (Exception exception) { }
											mFeed.put(FEED_TITLE, title);
										}
									}
								} else if (name.equalsIgnoreCase("enclosure")) {
									int attributeCount = xmlPullParser.getAttributeCount();
									// The parser is on a start tag here, so the count is never -1.
									// The first attribute named exactly url sets FEED_URL and
									// overwrites any URL taken from an earlier link or guid.
									if (attributeCount != -1) {
										for(int i = 0; i < attributeCount; i++) {
											//////////////////////////////////////////////////////////
											// FEED URL ATTRIBUTE
											//////////////////////////////////////////////////////////
											attributeName = xmlPullParser.getAttributeName(i);
											if (attributeName.equals("url")) {
												String url = xmlPullParser.getAttributeValue(i);
										    	try { General.Log.v(url); } catch (Exception exception) { }
												mFeed.put(FEED_URL, url);
												break;
											}
										}
									}
								} else if (name.equalsIgnoreCase("link")) {
									// mFeed.get throws JSONException when FEED_URL is absent. So
									// link and guid supply the URL only when no enclosure, link or
									// guid has set one earlier in the item.
									try {
										mFeed.get(FEED_URL);
									} catch (JSONException exception) {
										String url = xmlPullParser.nextText();
										try { General.Log.v(url); } catch (Exception jsonException) { }
										mFeed.put(FEED_URL, url);
									}
								} else if (name.equalsIgnoreCase("guid")) {
									try {
										mFeed.get(FEED_URL);
									} catch (JSONException exception) {
										String url = xmlPullParser.nextText();
										try { General.Log.v(url); } catch (Exception jsonException) { }
										mFeed.put(FEED_URL, url);
									}
								}
							}
							break;
							
						case XmlPullParser.END_TAG:
							name = xmlPullParser.getName();
							// The finished item is added at its end tag and the slot is cleared,
							// so later tags are ignored until the next item starts.
							if (name.equalsIgnoreCase("item")) {
								podcastFeeds.add(mFeed);
								mFeed = null;
							}
							break;
					}
					try { General.Log.d(name); } catch (Exception exception) { }
					try { General.Log.d(attributeName); } catch (Exception exception) { }
					eventType = xmlPullParser.next();
				}
			} catch (Exception exception) { exception.printStackTrace(); }
    	}
    	
    	return podcastFeeds;
	}

	/**
	 * Collects every attribute of the current start tag into a map. Returns null when the parser
	 * is not on a start tag, because the count is then -1.
	 */
	protected Map<String, String> getAttributes(XmlPullParser xmlPullParser) {

		try { General.Log.d(); } catch (Exception exception) { }
		
		Map<String, String> attributes = null;
		int attributeCount = xmlPullParser.getAttributeCount();
		if (attributeCount != -1) {
			attributes = new HashMap<String, String>(attributeCount);
			for(int i = 0; i < attributeCount; i++) {
				attributes.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
			}
		}
		
		return attributes;
	}
}
