/*
 * A single method; implementations check the vector for emptiness, not null, to spot a failed
 * fetch.
 */
package com.miravo.clip.library.adapter;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Receives the items of an RSS fetch on the UI thread; after the retries give up the vector is
 * empty, never null.
 */
public interface IRSSCallback {
	
	public void onRSS(Vector<JSONObject> items);
}
