/*
 * Contract for loading an RSS feed into a stream from a URL and parsing that stream into JSON
 * items, given a limit.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public interface IRSSAdapter {
	
	public InputStream fetchRSS(Context context, String rssURL);
	public Vector<JSONObject> parseRSS(InputStream rssInputStream, int limit);
}
