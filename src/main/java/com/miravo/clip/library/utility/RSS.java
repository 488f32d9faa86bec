package com.miravo.clip.library.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miravo.clip.library.adapter.IRSSAdapter;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.library.utility.General;

import java.util.Vector;

import org.json.JSONObject;

/**
 * RSS params, logic, etc.
 */
public class RSS implements IRSS{
   // -----------------------------------------------------------------------------------------------------------------
   // Constants
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * @code Dynamic retry count
    */
   private static final int RETRY_COUNT = 2;

   /**
    * @code Dynamic retry delay in ms (5 seconds)
    */
   private static final int RETRY_DELAY = 1000 * 5;

   // -----------------------------------------------------------------------------------------------------------------
   // Variables
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * @code Dynamic rss retry count
    */
   private int currentRetryCount = 0;

   // -----------------------------------------------------------------------------------------------------------------
   // Application Variables
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * @code reference to caller context
    */
   Context mContext = null;

   // -----------------------------------------------------------------------------------------------------------------
   // Listener
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * @code rss listener
    */
   IRSSCallback mRSSListener = null;

   // -----------------------------------------------------------------------------------------------------------------
   // Asynchronous Tasks
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * @code asynchronous refresh rss
    */
   private AsyncTask<?, ?, ?> refreshRSS = null;

   /**
    * @code asynchronous retry rss
    */
   private AsyncTask<?, ?, ?> retryTask = null;

   // -----------------------------------------------------------------------------------------------------------------
   // Constructor
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * Constructor.
    * @param rssListener the listener
    */
   public RSS(IRSSCallback rssListener) {
      // Holds the listener
      try { General.Log.d(); } catch(Exception ex) { }
      mRSSListener = rssListener;
   }

   // -----------------------------------------------------------------------------------------------------------------
   // Public Methods
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * Fetch RSS Items Using Asynchronous Task and Dynamic Retry logic.
    * Latest 200 RSS Feed Items.
    *
    * @param context Caller context
    * @param rssClassName RSS Adapter Class Name
    * @param rssURL RSS URL for Activity
    */
   @Override
   public void fetchRSS(Context context, String rssClassName, String rssURL) {
      try { General.Log.d(String.format("Source: %s URL: %s", rssClassName, rssURL)); } catch(Exception ex) { }
      // The three-argument form always asks for at most 200 items.
      fetchRSS(context, rssClassName, rssURL, "200");
   }

   /**
    * Fetch RSS Items Using Asynchronous Task and Dynamic Retry logic.
    *
    * @param context Caller context
    * @param rssClassName RSS Adapter Class Name
    * @param rssURL RSS URL for Activity
    * @param rssMaxItems RSS Max Items To Return For Activity
    */
   @Override
   public void fetchRSS(Context context, String rssClassName, String rssURL, String rssMaxItems) {
      try { General.Log.d(String.format("Source: %s URL: %s", rssClassName, rssURL)); } catch(Exception ex) { }
      mContext = context;
      // Each call starts a new task and replaces the stored reference, so only the latest task is
      // cancelled later in onRSS.
      refreshRSS = new RefreshRSSTask().execute(rssClassName, rssURL, rssMaxItems);
   }

   // -----------------------------------------------------------------------------------------------------------------
   // Private Methods
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * OnRSS Listener Completed Callback.
    * @param result RSS result
    */
   private void onRSS(Vector<JSONObject> result) {
      try { General.Log.d(); } catch(Exception ex) { }
      // The listener is called before cleanup; the finally block resets retry state even if the
      // callback throws.
      try {
         // Okay?
         if (mRSSListener != null) {
            // Call the listener
            mRSSListener.onRSS(result);
         }
      } finally {
         // Revert to default
         try {
            // Still running retry cycle?
            if (retryTask != null) {
               // Stop the retry task
               retryTask.cancel(true);
               // Reset the current retry count
               currentRetryCount = 0;
            }

            // Still running refresh rss task
            if (refreshRSS != null) {
               // Stop the rss task
               refreshRSS.cancel(true);
            }
         } catch (Exception ex) { try { General.Log.v(ex.getMessage()); } catch(Exception e) { } }
      }
   }

   /**
    * Fetch RSS Retry logic.
    * @param refreshRSSTask RSS Refresh Task (Includes previous task async data to try again)
    */
   private void fetchRetry(RefreshRSSTask refreshRSSTask) {
      try { General.Log.d(); } catch(Exception ex) { }
      // Run task
      fetchRSS(mContext, refreshRSSTask.mRSSClassName, refreshRSSTask.mRSSURL, refreshRSSTask.mMaxItems);
   }

    /**
     * Give up retrying and report an empty result to the listener.
      * @param refreshRSSTask RSS Refresh Task (Includes previous task async data)
     */
   private void fetchGiveUp(RefreshRSSTask refreshRSSTask) {
      try { General.Log.d(); } catch(Exception ex) { }
      // Return no items from refresh call
      onRSS(new Vector<JSONObject>());
   }

   // -----------------------------------------------------------------------------------------------------------------
   // Custom Asynchronous Tasks
   // -----------------------------------------------------------------------------------------------------------------
   /**
    * RSS Refresh Async Task.
    */
   private class RefreshRSSTask extends AsyncTask<String, Void, Vector<JSONObject>> {
      /**
       * @code rss parameters
       */
      public String mRSSClassName = null;
      public String mRSSURL = null;
      public String mMaxItems = null;

      @Override
      protected Vector<JSONObject> doInBackground(String... rssParametersString) {
         try { General.Log.d(); } catch(Exception ex) { }

         // Returned results (each object will be a different feed class)
         Vector<JSONObject> entries = null;

         // Assign the different rss parameters
         mRSSClassName = rssParametersString[0];
         mRSSURL = rssParametersString[1];
         mMaxItems = rssParametersString[2];

         try {
            // Get the adapter class to use
            Class<?> rssHandlerClass = Class.forName(String.format("com.miravo.clip.library.adapter.%s", mRSSClassName));

            // Assign the adapter class rss handler, and execute the rss parse logic
            IRSSAdapter rssHandler = (IRSSAdapter) rssHandlerClass.newInstance();

            // Go fetch and parse the rss entries
            entries = rssHandler.parseRSS(rssHandler.fetchRSS(mContext, mRSSURL), Integer.valueOf(mMaxItems));
         } catch (Exception ex) {
            try {
               General.Log.v(ex.getMessage());
               // Handled in post rss item execute
               entries = null;
            }
            catch(Exception e) { }
         }

         return entries;
      }

      @Override
      protected void onPostExecute(Vector<JSONObject> entries) {
         try { General.Log.d(); } catch(Exception ex) { }

         // Do we have entries?
         if (entries != null) {
            // An empty but non-null vector counts as success and is not retried.
            onRSS(entries);
         }
         // No items collection
         else {
            // Retry in set dynamic interval
            retryTask = new RetryTask().execute(this);
         }
      }
   }

   /**
    * Dynamic Retry Task
    */
   public class RetryTask extends AsyncTask<RefreshRSSTask, Void, Boolean> {
      /**
       * @code reference to the current refresh rss task
       */
      private RefreshRSSTask mRefreshRSSTask = null;

      /**
       * Retry logic until we reach count.
       */
      @Override
      protected Boolean doInBackground(RefreshRSSTask... refreshRSSTask) {
         try { General.Log.v(); } catch(Exception ex) { }

         // Whether another attempt should be made
         boolean retry = false;

         // Get a reference to the async task
         mRefreshRSSTask = refreshRSSTask[0];

         // Still get another retry?
         if (currentRetryCount++ < RETRY_COUNT) {
            // About to retry
            try { General.Log.d(String.format("(Retry: %d Of: %d)", currentRetryCount, RETRY_COUNT)); } catch(Exception ex) { }

            try {
               // Wait before retrying
               Thread.sleep(RETRY_DELAY);
               retry = true;
            } catch (Exception ex) { retry = false; }
         } else {
            retry = false;
         }

         return retry;
      }

      @Override
      protected void onPostExecute(Boolean retry) {
         try { General.Log.v(String.format("Retry: %b", retry)); } catch(Exception ex) { }
         if (retry)  {
            fetchRetry(mRefreshRSSTask);
         } else {
            // Giving up delivers an empty vector, so the listener always gets a non-null result.
            fetchGiveUp(mRefreshRSSTask);
         }
      }
   }
}
