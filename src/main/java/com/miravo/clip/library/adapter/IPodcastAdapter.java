/*
 * Each fetch pairs with a parse: fetchCategories returns text for parseCategories, and
 * fetchPodcasts returns a stream for parsePodcasts. Both parses yield a Vector of records.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Source of podcast data: category lists (JSON) and episode feeds (RSS), each fetched raw for a
 * URL and then parsed into JSON records.
 */
public interface IPodcastAdapter {
	
	public String fetchCategories(Context context, String categoryURL);
	public Vector<JSONObject> parseCategories(String rawJSON);
	public InputStream fetchPodcasts(Context context, String podcastURL);
	public Vector<JSONObject> parsePodcasts(InputStream inputStream);
}
