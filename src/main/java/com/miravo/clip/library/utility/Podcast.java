/*
 * Runs one AsyncTask per fetchPodcasts call: the class name and URL reach doInBackground as
 * parameters 0 and 1, where the adapter class is loaded by reflection, asked to fetch the feed and
 * then to parse what it fetched. The resulting vector comes back to onPostExecute on the UI
 * thread, which hands it to the listener given to the constructor, if there is one.
 */
package com.miravo.clip.library.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miravo.clip.library.adapter.IPodcastAdapter;
import com.miravo.library.utility.General;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Fetches a podcast episode feed off the UI thread through the IPodcastAdapter class named by the
 * caller (like RSS does for RSS adapters), and hands the episodes to the listener.
 */
public class Podcast {
   /**
    * @code podcast listener
    */
   private IPodcastCallback mPodcastListener = null;

   /**
    * Constructor.
    * @param podcastListener the listener
    */
   public Podcast(IPodcastCallback podcastListener) {
      try { General.Log.d(); } catch(Exception ex) { }
      mPodcastListener = podcastListener;
   }

   /**
    * Fetch the episodes of a podcast feed.
    *
    * @param context Caller context
    * @param podcastClassName Podcast adapter class name, in package com.miravo.clip.library.adapter
    * @param podcastURL Podcast feed URL
    */
   public void fetchPodcasts(Context context, String podcastClassName, String podcastURL) {
      try { General.Log.d(String.format("Source: %s URL: %s", podcastClassName, podcastURL)); } catch(Exception ex) { }
      // Returns at once; the result arrives later through the listener.
      new FetchPodcastsTask(context).execute(podcastClassName, podcastURL);
   }

   /**
    * Podcast fetch task; any failure (unknown adapter, network, parsing) gives an empty result.
    */
   private class FetchPodcastsTask extends AsyncTask<String, Void, Vector<JSONObject>> {
      private Context mContext;

      FetchPodcastsTask(Context context) {
         mContext = context;
      }

      @Override
      protected Vector<JSONObject> doInBackground(String... parameters) {
         try { General.Log.d(); } catch(Exception ex) { }

         // Created before the try, so any exception leaves it empty, and that empty vector is what
         // the listener receives.
         Vector<JSONObject> podcasts = new Vector<JSONObject>();

         try {
            // The caller passes only the simple class name; e.g. "Abc" loads
            // com.miravo.clip.library.adapter.Abc, and newInstance then needs that class to have a
            // public no-argument constructor.
            Class<?> podcastHandlerClass = Class.forName(String.format("com.miravo.clip.library.adapter.%s", parameters[0]));
            IPodcastAdapter podcastHandler = (IPodcastAdapter) podcastHandlerClass.newInstance();

            // The data returned by fetchPodcasts goes straight into parsePodcasts, whose vector
            // replaces the empty one.
            podcasts = podcastHandler.parsePodcasts(podcastHandler.fetchPodcasts(mContext, parameters[1]));
         } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch(Exception e) { }
         }

         return podcasts;
      }

      @Override
      protected void onPostExecute(Vector<JSONObject> podcasts) {
         try { General.Log.d(); } catch(Exception ex) { }

         // A null listener simply drops the result.
         if (mPodcastListener != null) {
            mPodcastListener.onPodcasts(podcasts);
         }
      }
   }
}
