/*
 * Two result callbacks for podcast fetches; Podcast delivers episode lists through onPodcasts from
 * its task's onPostExecute.
 */
package com.miravo.clip.library.utility;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Receives the results of a Podcast fetch on the UI thread; an empty vector means nothing could
 * be fetched.
 */
public interface IPodcastCallback {
    public void onCategories(Vector<JSONObject> categories);
    public void onPodcasts(Vector<JSONObject> podcasts);
}
