/*
 * Provides an abstract media-browser service base that posts usage-tracking events, caches podcast
 * playback progress, builds server URLs, fetches remote settings and lists, and manages location
 * updates for subclasses. The event methods come in start/stop pairs: each start stores a
 * timestamp in LocalModel, and the matching stop reads it back to compute durations, so a stop is
 * only posted after its start has run. Podcast progress is kept as one JSON array string in
 * LocalModel, keyed by a hash of the feed title and publication date, and each entry expires after
 * 30 months. Location fixes reach the subclass through the abstract onLocationChanged, via a
 * listener that requestLocationUpdates registers and stopListeningForLocationUpdates removes.
 * Almost every method swallows its own exceptions, so tracking, caching and logging failures never
 * reach the caller.
 */
package com.miravo.audio.library.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.miravo.audio.library.R;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.FavoritesModelGetAdapter;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.adapter.PersonalityModelGetAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Limited to Lollipop because MediaBrowserService needs API 21. It stays abstract because
 * subclasses must supply onLocationChanged and the rest of the media-browser behaviour. It also
 * acts as the session-model callback, although these callbacks only log.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class LibraryService extends MediaBrowserService implements ISessionModelCallback {
    // Un-editable
    public static final int MAX_FAVORITES_DEFAULT = 4;                                                  // Maximum number of favorite stations allowed

    // Un-editable
    private static boolean mAppHasFocus = false;                                                        // App focus flag - Used in event tracking
    /**
     * Guards requestLocationUpdates against registering the listener twice. Only
     * stopListeningForLocationUpdates resets it.
     */
    private boolean mLocationUpdatesEnabled = false;                                                    // Are we subscribed to location updates
    /**
     * Once set, later location requests skip the direct network-provider shortcut and use
     * getBestProvider instead. Nothing here resets it to false.
     */
    private boolean mLocationNetwork = false;                                                           // Trigger flag to check network location first

    /**
     * Event log definitions
     */
    protected void eventAppStart(){
        // Posts the app-start event. setStartTimeSeconds both stores the start time and returns
        // it, and eventAppStop later reads that stored value to compute the open duration. Each
        // General.Log call sits in its own try/catch, so a logging failure can never stop an event
        // from being built or posted.
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        try {

            // Every event method stamps the request time in LocalModel before it builds its
            // payload.
            LocalModel.setRequestTime();
            try {
                // MAMS Application Start Event
                jsonContentValues.put("start_time", LocalModel.setStartTimeSeconds());          // Time of app open (start)
                // isStreaming returns the text "true" or "false", so this field is a string, not a
                // JSON boolean.
                jsonContentValues.put("is_streaming", isStreaming());                           // Is player streaming

                // Each event posted by this class carries car=true as a boolean.
                jsonContentValues.put("car", true);                                             // In-car

                // Post the event
                EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                // The target URL is the events host joined to a path from string resources with a
                // slash. For example, host "h" and path "p" give "h/p". The JSON is sent as its
                // string form.
                eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppStart)),
                        jsonContentValues.toString());
            }catch(JSONException jse){try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */}}
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex) {/* Eat all errors */}}
    }

    /**
     * Posts the app-stop event, but only when eventAppStart has stored a start time. If none is
     * stored, nothing is sent. The open duration is derived from that same stored start string.
     */
    protected void eventAppStop(){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        try {

            LocalModel.setRequestTime();
            // A null value here means no start was recorded, and the whole event is skipped
            // instead of being sent with missing times.
            String startTimeString = LocalModel.getStartTimeSeconds();          // Pick up the previous start time
            if (startTimeString != null) {
                try {
                    // MAMS Application Stop Event
                    jsonContentValues.put("start_time", startTimeString);                               // Time of app open (start)
                    jsonContentValues.put("is_streaming", isStreaming());                               // Is player streaming
                    jsonContentValues.put("app_open_duration", LocalModel.getOpenDurationSeconds(startTimeString));   // Duration app was open (start to stop), in seconds
                    // Reports the focus total kept by LocalModel, which the focus start and stop
                    // methods maintain.
                    jsonContentValues.put("app_usage_duration", LocalModel.getFocusTotalTimeSeconds());               // Total duration app was focused, in seconds

                    jsonContentValues.put("car", true);

                    // Post the event
                    EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                    eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppStop)),
                            jsonContentValues.toString());
                } catch (JSONException jse) {
                    try {
                        General.Log.w(jse.getMessage());
                    } catch (Exception exception) {/* Eat all errors */}
                }
            }
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex) {/* Eat all errors */}}
    }

    /**
     * Begins a focus period by setting the static mAppHasFocus flag and storing the focus start
     * time. eventAppStopFocus only posts when that flag is set.
     */
    protected void eventAppStartFocus(){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        try {

            LocalModel.setRequestTime();
            // The flag is set before the post, so the focus period is open even if building or
            // posting the event fails later.
            mAppHasFocus = true;
            try {
                // MAMS Application Focus Event
                jsonContentValues.put("start_time", LocalModel.setFocusStartTimeSeconds());          // Time of app focus (start)
                jsonContentValues.put("is_streaming", isStreaming());                           // Is player streaming

                jsonContentValues.put("car", true);                                             // In-car

                // Post the event
                EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppFocus)),
                        jsonContentValues.toString());
            }catch(JSONException jse){try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */}}
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex) {/* Eat all errors */}}
    }

    protected void eventAppStopFocus(){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        try {

            LocalModel.setRequestTime();
            // Pairs with eventAppStartFocus. A stop call without a preceding start, or a second
            // stop in a row, posts nothing.
            if(mAppHasFocus) {
                String focusStartTimeString = LocalModel.getFocusStartTimeSeconds();          // Pick up the previous focus start time
                if (focusStartTimeString != null) {
                    // The flag is cleared before the payload is built, so a failing post still
                    // closes this focus period and the next stop call is ignored.
                    mAppHasFocus = false;
                    try {
                        // MAMS Application Unfocus Event
                        jsonContentValues.put("start_time", focusStartTimeString);          // Time of app focus (start)
                        jsonContentValues.put("is_streaming", isStreaming());               // Is player streaming
                        // The duration comes from LocalModel's stored focus start, not from the
                        // start_time string put above.
                        jsonContentValues.put("app_focus_duration", LocalModel.getFocusDurationSeconds());    // Duration app was focused (start to stop), in seconds

                        LocalModel.getFocusTotalTimeSeconds();  // Total duration of app focus for this session, in seconds

                        jsonContentValues.put("car", true);

                        // Post the event
                        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                        eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppUnfocus)),
                                jsonContentValues.toString());
                    } catch (JSONException jse) {
                        try {
                            General.Log.w(jse.getMessage());
                        } catch (Exception exception) {/* Eat all errors */}
                    }
                }
            }
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex) {/* Eat all errors */}}
    }

    /**
     * These strings are the values written into the event payloads. Inside the switch statements
     * below, case labels with the same names resolve to enum constants, not to these strings.
     */
    public static final String START_REASON_USER = "USER START";
    public static final String STOP_REASON_USER = "USER STOP";
    public static final String STOP_REASON_FAILURE = "FAILURE";
    public static final String STATION_FEED_START_SOURCE_FAVORITE = "FAVORITE";
    public static final String STATION_FEED_START_SOURCE_RECENT = "RECENT";
    public static final String STATION_FEED_START_SOURCE_NEAR = "NEAR";
    public static final String STATION_FEED_START_SOURCE_MORE_STATIONS = "MORE STATIONS";
    /**
     * Posts a station-feed-start event and stores the feed start time that eventStationFeedStop
     * later reads. The source enum is mapped to one of the four source strings above.
     */
    public void eventStationFeedStart(StationFeedStartSource stationFeedStartSource, String stationServerCode){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        try {
            // Stays null when the enum value matches no case. org.json drops a key whose value is
            // null, so the payload then has no "source" field.
            String stationFeedStartSourceString = null;
            // A null stationFeedStartSource throws here. The outer catch logs it, and no event is
            // posted.
            switch(stationFeedStartSource){
                case START_SOURCE_FAVORITE:{
                    stationFeedStartSourceString = STATION_FEED_START_SOURCE_FAVORITE;
                    break;
                }
                case START_SOURCE_RECENT:{
                    stationFeedStartSourceString = STATION_FEED_START_SOURCE_RECENT;
                    break;
                }
                case START_SOURCE_NEAR:{
                    stationFeedStartSourceString = STATION_FEED_START_SOURCE_NEAR;
                    break;
                }
                case START_SOURCE_MORE_STATIONS:{
                    stationFeedStartSourceString = STATION_FEED_START_SOURCE_MORE_STATIONS;
                    break;
                }
            }
            LocalModel.setRequestTime();
            try {

                // MAMS Station Feed Start Event
                jsonContentValues.put("start_time", LocalModel.setStationFeedStartTimeSeconds());   // Station feed start time (seconds)
                jsonContentValues.put("is_streaming", isStreaming());                       // Is player streaming
                // A null server code removes this key from the payload instead of writing a JSON
                // null.
                jsonContentValues.put("station_server_code", stationServerCode);            // Station's server code
                jsonContentValues.put("source", stationFeedStartSourceString);              // Feed start source
                jsonContentValues.put("car", true);                                         // In-car
                // Post event
                EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationFeedStart)),
                        jsonContentValues.toString());
            }catch (JSONException jse) {try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */}}
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
    }

    /**
     * Posts a feed-stop event only when a feed start time has been stored. The duration is
     * computed from that stored start string.
     */
    public void eventStationFeedStop(String stationServerCode){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        try {
            LocalModel.setRequestTime();
            String stationFeedStartTimeString = LocalModel.getStationFeedStartTimeSeconds();
            if(stationFeedStartTimeString != null) {
                try {
                    // MAMS Station Feed Stop Event
                    jsonContentValues.put("start_time", stationFeedStartTimeString);        // Feed start time (seconds)
                    jsonContentValues.put("is_streaming", isStreaming());                   // Is player streaming
                    jsonContentValues.put("station_server_code", stationServerCode);        // Station's server code
                    // The duration comes from LocalModel, measured from the stored start string up
                    // to the current time.
                    jsonContentValues.put("duration", LocalModel.getStationFeedDurationSeconds(stationFeedStartTimeString));       // Duration of feed
                    jsonContentValues.put("car", true);                                     // In-car

                    // Post event
                    EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                    eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationFeedStop)),
                            jsonContentValues.toString());
                }catch(JSONException jse){try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */}}
            }
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
    }

    /**
     * Written as the reason only by eventPodcastStop, for playback that reached its end.
     */
    public static final String STOP_REASON_ENDED = "ENDED";

    /**
     * Records the moment a stream was requested, without posting anything. eventStreamStart reads
     * this time to report how long the stream took to begin, so it must be called first.
     */
    protected void eventStreamStartRequest(){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        LocalModel.setStreamStartRequestTimeSeconds();
    }

    /**
     * Posts a stream-start event that carries the time between the start request and now. It also
     * stores the stream start time that eventStreamStop needs.
     */
    protected void eventStreamStart(AudioStartReason audioStartReason, String stationServerCode){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        String audioStartReasonCode = START_REASON_USER;
        try{
            // Every path leads to the user-start code. A null reason throws inside this try, is
            // swallowed, and leaves the default in place.
            switch(audioStartReason){
                case START_REASON_USER:
                default:{
                    audioStartReasonCode = START_REASON_USER;
                    break;
                }
            }
        }catch(Exception exception){/* Eat all errors */}
        try {
            LocalModel.setRequestTime();
            try {
                // MAMS Stream Start Event
                jsonContentValues.put("duration", LocalModel.getStreamStartRequestDurationSeconds());            // Duration from start (request) to start (now), in seconds
                jsonContentValues.put("start_time", LocalModel.setStreamStartTimeSeconds());        // Stream start (now) time in seconds
                jsonContentValues.put("is_streaming", isStreaming());                               // Is player streaming
                jsonContentValues.put("station_server_code", stationServerCode);                    // Station's server code
                jsonContentValues.put("reason", audioStartReasonCode);                                // Start reason
                jsonContentValues.put("car", true);                                                 // In-car

                // Post event
                EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStreamStart)),
                        jsonContentValues.toString());
            }catch(JSONException jse){try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */}}
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
    }

    /**
     * Posts a stream-stop event only when a stream start time is stored. Only the user stop reason
     * maps to "USER STOP". Every other value, including null, reports "FAILURE".
     */
    protected void eventStreamStop(AudioStopReason audioStopReason, String stationServerCode, String failureCode, String failureReason){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        String audioStopReasonCode = STOP_REASON_FAILURE;
        try{
            // A null audioStopReason throws here and is swallowed, which keeps the FAILURE
            // default.
            switch(audioStopReason){
                case STOP_REASON_USER:{
                    audioStopReasonCode = STOP_REASON_USER;
                    break;
                }
                case STOP_REASON_FAILURE:
                default:{
                    audioStopReasonCode = STOP_REASON_FAILURE;
                    break;
                }
            }
        }catch(Exception exception){/* Eat all errors */}
        try {
            LocalModel.setRequestTime();
            String streamStartTimeString = LocalModel.getStreamStartTimeSeconds();      // Pick up the stream start time
            if(streamStartTimeString != null) {
                try {
                    // MAMS Stream Stop Event
                    jsonContentValues.put("start_time", streamStartTimeString);             // Start time (seconds)
                    jsonContentValues.put("is_streaming", isStreaming());                   // Is player streaming
                    jsonContentValues.put("station_server_code", stationServerCode);        // Station server code
                    jsonContentValues.put("duration", LocalModel.getStreamDurationSeconds());       // Duration from start to stop, in seconds
                    jsonContentValues.put("reason", audioStopReasonCode);                           // Stop reason
                    // A null failure code or reason, for example after a user stop, removes these
                    // keys from the payload.
                    jsonContentValues.put("failure_code", failureCode);                     // Failure reason (if applicable)
                    jsonContentValues.put("failure_reason", failureReason);                 // Failure message string (if applicable)
                    jsonContentValues.put("car", true);

                    // Post the event
                    EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                    eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStreamStop)),
                            jsonContentValues.toString());
                }catch(JSONException jse){try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */}}
            }
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
    }

    /**
     * Posts a podcast-start event and stores the podcast start time that eventPodcastStop reads.
     * Every podcast field is passed through as given.
     */
    protected void eventPodcastStart(String podcastTitle, String podcastTitleDate, String podcastDate, String podcastDuration, String podcastStationServerCode, String podcastURL, String podcastShowURL) {
        try {
            General.Log.v();
        } catch (Exception exception) { /* Eat all errors */
        }
        JSONObject jsonContentValues = new JSONObject();
        try {
            LocalModel.setRequestTime();
            try {

                // MAMS Podcast Start Event
                jsonContentValues.put("start_time", LocalModel.setPodcastStartTimeSeconds());         // Podcast start time (seconds)
                // Always the string "false" here, unlike the boolean-valued "is_downloaded"
                // further down.
                jsonContentValues.put("is_streaming", String.valueOf(false));                               // Is player streaming
                jsonContentValues.put("title", podcastTitle);                                               // Title
                jsonContentValues.put("title_date", podcastTitleDate);                                      // Title date (uniqueness)
                jsonContentValues.put("pub_date", podcastDate);                                             // Publication date
                jsonContentValues.put("length", podcastDuration);                                               // Length in seconds
                jsonContentValues.put("feed_code", podcastStationServerCode);                               // Server code
                jsonContentValues.put("url", podcastURL);                                                   // URL of the source
                jsonContentValues.put("show_url", podcastShowURL);                                          // URL of the show
                jsonContentValues.put("is_downloaded", true);                                               // Is the content downloaded
                jsonContentValues.put("car", true);                                                         // In-car

                // Post event
                EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                // Posted to its own podcast-start path, but the request follows the same
                // build-and-post pattern as the other events.
                eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastStart)),
                        jsonContentValues.toString());
            } catch (JSONException jse) {
                try {
                    General.Log.w(jse.getMessage());
                } catch (Exception exception) { /* Eat all errors */
                    ;
                }
            }
        } catch (
                Exception exception
                ) {
            try {
                General.Log.w(exception.getMessage());
            } catch (Exception ex) { /* Eat all errors */
            }
        }
    }

    /**
     * Posts a podcast-stop event only after eventPodcastStart has stored a start time. The reason
     * maps USER to "USER STOP" and ENDED to "ENDED". Failure, unmatched values and null all map to
     * "FAILURE".
     */
    protected void eventPodcastStop(String podcastTitle, String podcastTitleDate, String podcastDate, String podcastDuration, String podcastPlayedDuration, AudioStopReason audioStopReason, String podcastStationServerCode, String podcastURL, String podcastShowURL){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        JSONObject jsonContentValues = new JSONObject();
        String audioStopReasonCode = STOP_REASON_FAILURE;
        try{
            // A null audioStopReason throws inside this try, which keeps the FAILURE default set
            // above.
            switch(audioStopReason){
                case STOP_REASON_USER:{
                    audioStopReasonCode = STOP_REASON_USER;
                    break;
                }
                case STOP_REASON_ENDED:{
                    audioStopReasonCode = STOP_REASON_ENDED;
                    break;
                }
                case STOP_REASON_FAILURE:
                default:{
                    audioStopReasonCode = STOP_REASON_FAILURE;
                    break;
                }
            }
        }catch(Exception exception){/* Eat all errors */}
        try {
            LocalModel.setRequestTime();
            String podcastStartTimeString = LocalModel.getPodcastStartTimeSeconds(); // Pick up the start time
            // Without a stored podcast start time, nothing is posted.
            if(podcastStartTimeString != null) {
                try {
                    // MAMS Podcast Stop Event
                    jsonContentValues.put("start_time", podcastStartTimeString);        // Start time (seconds)
                    jsonContentValues.put("is_streaming", String.valueOf(false));       // Is player streaming
                    jsonContentValues.put("title", podcastTitle);                       // Title
                    jsonContentValues.put("title_date", podcastTitleDate);              // Title date (uniqueness)
                    jsonContentValues.put("pub_date", podcastDate);                     // Publication date (uniqueness)
                    jsonContentValues.put("length", podcastDuration);                       // Length in seconds
                    // Passed through unchanged from the caller, next to the full length, so the
                    // two can be compared.
                    jsonContentValues.put("played", podcastPlayedDuration);                 // Portion of the content played
                    jsonContentValues.put("reason", audioStopReasonCode);               // Stop reason
                    jsonContentValues.put("feed_code", podcastStationServerCode);       // Station server code
                    jsonContentValues.put("url", podcastURL);                           // URL of the source
                    jsonContentValues.put("show_url", podcastShowURL);                  // URL of the show
                    jsonContentValues.put("is_downloaded", true);                       // Is the podcast downloaded?
                    jsonContentValues.put("car", true);                                 // In-car

                    // Post the event
                    EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                    eventModelAdapter.post(resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastStop)),
                            jsonContentValues.toString());
                }catch(JSONException jse){try{General.Log.w(jse.getMessage());}catch(Exception exception){/* Eat all errors */};}
            }
        }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
    }

    /**
     * Podcast progress cache
     */
    public static String getCachedPodcastProgress(String podcastFeedTitle, String podcastFeedTitlePubDate){
        // Returns the saved progress for one episode, or null when either argument is null, no
        // entry exists, the entry has expired, or it has no progress key.
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        return(getCachedPodcastState(podcastFeedTitle, podcastFeedTitlePubDate, "podcast_progress"));
    }

    public static void setCachedPodcastProgress(String podcastFeedTitle, String podcastFeedTitlePubDate, String podcastProgress){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        // The write runs on a background task, so a read made right after this call may still
        // return the previous value.
        setCachePodcastState(getPodcastID(podcastFeedTitle, podcastFeedTitlePubDate), "podcast_progress", podcastProgress);
    }

    /**
     * Looks up the entry by the hashed ID, ignores it if it has expired, and then reads the
     * requested key with a null default.
     */
    private static String getCachedPodcastState(String podcastFeedTitle, String podcastFeedTitlePubDate, String podcastKey){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        String podcastState = null;

        JSONObject podcastStateJSONObject = getCachedPodcastStateForID(getPodcastID(podcastFeedTitle, podcastFeedTitlePubDate));
        if (podcastStateJSONObject != null) {
            // Expired entries are still stored until the next write prunes them. This check hides
            // them from readers in the meantime.
            if(!isPodcastStateExpired(podcastStateJSONObject)){
                podcastState = General.getText(podcastStateJSONObject, podcastKey, null);
            }
        }
        return(podcastState);
    }

    /**
     * Scans the stored array in order and returns the first entry whose podcast_id matches,
     * ignoring case. It returns null for a null ID or when nothing matches, and it does not check
     * expiry.
     */
    private static JSONObject getCachedPodcastStateForID(String podcastID){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        JSONObject podcastState = null;
        if (podcastID != null) {
            try {
                JSONArray podcastStateJSONArray = getCachedPodcastStateArray();
                for (int index = 0; index < podcastStateJSONArray.length(); index++) {
                    JSONObject currentPodcastStateJSONObject = podcastStateJSONArray.getJSONObject(index);
                    String currentPodcastID = General.getText(currentPodcastStateJSONObject, "podcast_id");
                    if (currentPodcastID.equalsIgnoreCase(podcastID)) {
                        podcastState = currentPodcastStateJSONObject;
                        break;
                    }
                }
            } catch (JSONException jse) {/* Eat all errors */}
        }
        return(podcastState);
    }

    /**
     * Replaces one episode's cached state with a single key/value pair, off the calling thread.
     * Nothing happens when the ID is null.
     */
    private static void setCachePodcastState(final String podcastID, final String podcastKey, final String podcastValue){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        if(podcastID != null) {
            // The values travel as execute() arguments and are read back from the strings array
            // inside the task.
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... strings) {
                    try {
                        General.Log.v();
                    } catch (Exception exception) {/* Eat all errors */}

                    final String podcastID = strings[0];
                    final String podcastKey = strings[1];
                    final String podcastValue = strings[2];
                    try {
                        JSONArray podcastStateJSONArray = new JSONArray();
                        JSONArray existingPodcastStateJSONArray = getCachedPodcastStateArray();              // Grab the current podcast state array

                        // Rebuilds the array: entries with the same ID are dropped so the new one
                        // replaces them, and expired entries are pruned on each write.
                        for (int index = 0; index < existingPodcastStateJSONArray.length(); index++) {        // Let's go through the array to update & remove existing and expired entries
                            JSONObject existingPodcastStateJSONObject = existingPodcastStateJSONArray.getJSONObject(index);
                            String currentPodcastID = General.getText(existingPodcastStateJSONObject, "podcast_id");
                            // The new entry holds only this one key, so any other keys stored for
                            // the same ID are lost on replacement.
                            if (!currentPodcastID.equalsIgnoreCase(podcastID) && !isPodcastStateExpired(existingPodcastStateJSONObject)) {
                                podcastStateJSONArray.put(existingPodcastStateJSONObject);
                            }
                        }
                        JSONObject newPodcastStateJSONObject = new JSONObject();
                        newPodcastStateJSONObject.put("podcast_id", podcastID);
                        newPodcastStateJSONObject.put(podcastKey, podcastValue);

                        // The expiry is stored in epoch milliseconds as a string. For example, a
                        // write made now expires 30 calendar months later.
                        Calendar podcastExpirationCalendar = Calendar.getInstance();            // Calculate the expiration date: 30 months from now
                        podcastExpirationCalendar.add(Calendar.MONTH, 30);
                        newPodcastStateJSONObject.put("expiration-date", String.valueOf(podcastExpirationCalendar.getTimeInMillis()));

                        podcastStateJSONArray.put(newPodcastStateJSONObject);

                        // The whole array is written back as one string, replacing the previous
                        // stored value.
                        setCachedPodcastStateArray(podcastStateJSONArray);                      // Set the podcast state array

                    } catch (JSONException jse) { /* Eat all errors */
                    }
                    return(null);
                }
            }.execute(podcastID, podcastKey,podcastValue);
        }
    }

    /**
     * Treats an entry as expired when the current time is past its stored expiration-date. An
     * entry with a missing or unparseable date also counts as expired, because the default stays
     * true.
     */
    public static boolean isPodcastStateExpired(JSONObject podcastStateObject){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};

        boolean isExpired = true;
        try{
            long currentDateMillis = Calendar.getInstance().getTimeInMillis();
            long expirationDateMillis = Long.valueOf(podcastStateObject.getString("expiration-date"));
            isExpired = (currentDateMillis > expirationDateMillis);
        }catch(Exception ex){/* Eat all errors */}
        return(isExpired);
    }

    /**
     * Builds a stable ID from the title concatenated with the publication date. For example, "A"
     * and "B" give "AB", whose hashCode 65*31+66 = 2081 becomes "2081". It returns null if either
     * part is null.
     */
    private static String getPodcastID(String podcastFeedTitle, String podcastFeedTitlePubDate){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        String podcastID = null;
        if(podcastFeedTitle != null && podcastFeedTitlePubDate != null){
            String podcastIDString = String.format("%s%s", podcastFeedTitle, podcastFeedTitlePubDate);
            podcastID = String.valueOf(podcastIDString.hashCode());
        }
        return(podcastID);
    }

    /**
     * Returns the stored state array, or an empty array when nothing is stored or the stored text
     * is not a valid JSON array. It never returns null.
     */
    private static JSONArray getCachedPodcastStateArray(){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        JSONArray podcastStateJSONArray = new JSONArray();
        try{
            String cachedPodcastStateString = LocalModel.getPodcastState();
            if(cachedPodcastStateString != null){
                podcastStateJSONArray = new JSONArray(cachedPodcastStateString);
            }
        }catch(JSONException jes){/* Eat all errors */}
        return(podcastStateJSONArray);
    }

    private static void setCachedPodcastStateArray(JSONArray podcastStateArray){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        LocalModel.setPodcastState(podcastStateArray.toString());
    }

    // ** Station methods
    /**
     * Convenience method - builds a comma delimited list of station codes for all supported stations
     */
    public static String delimitidStationCodesFromSupportedStations(String supportedStationsJSONString){
        // Turns a JSON array string into a comma-separated list. For example, ["A","B","C"]
        // becomes "A,B,C". A null, empty or unparseable input gives "".
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */};
        StringBuilder listBuilder = new StringBuilder();
        if(supportedStationsJSONString != null && !supportedStationsJSONString.isEmpty()){
            try{
                JSONArray supportedStationsJSONArray = new JSONArray(supportedStationsJSONString);
                for(int index = 0; index < supportedStationsJSONArray.length(); index ++) {
                    // A comma is added before every element after the first, so the list has no
                    // leading or trailing comma.
                    if(listBuilder.length() > 0){
                        listBuilder.append(",");
                    }
                    listBuilder.append(supportedStationsJSONArray.getString(index));
                }
            }catch(JSONException je){try{General.Log.w(je.getMessage());}catch(Exception exception){/* Eat all errors */};}
        }
        return(listBuilder.toString());
    }

    /**
     * Accepts anything Float.valueOf can parse, which includes forms such as "1e3", "NaN" and
     * "Infinity" as well as plain digits.
     */
    protected boolean isNumeric(String value){
        try{General.Log.v();}catch(Exception exception) {/* Eat all errors */};
        boolean result = false;
        try{
            Float.valueOf(value);
            result = true;
        }catch(NumberFormatException nfe){/* Eat all errors */}
        return(result);
    }

    protected String insertFrequencyDecimal(String stationName){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        StringBuilder stringBuilder = new StringBuilder();
        // Dots become spaces before splitting, so "Hits 98.7" is read as the tokens Hits, 98, 7.
        // Runs of spaces produce empty tokens, which the emptiness check skips. stationName must
        // not be null.
        String[] stringArray = stationName.replace(".", " ").split(" ");
        boolean priorElementIsNumeric = false;
        for(String element : stringArray){
            if(!TextUtils.isEmpty(element.trim())){
                // A numeric token that follows a numeric token is joined with a dot instead of a
                // space. Tracing "Hits 98 7": "Hits" is appended, "98" gets a leading space and
                // marks the prior token as numeric, and "7" becomes ".7", giving "Hits 98.7".
                if(priorElementIsNumeric && isNumeric(element)){
                    stringBuilder.append(String.format(".%s", element));
                }else {
                    // Only this branch updates the flag. After a dot join it stays true, so "98 7
                    // 1" becomes "98.7.1".
                    priorElementIsNumeric = isNumeric(element);
                    if (stringBuilder.length() > 0) {
                        element = String.format(" %s", element);
                    }
                    stringBuilder.append(element);
                }
            }
        }
        return(stringBuilder.toString());
    }

    /**
     * Subclasses receive each location fix here, forwarded by locationListener.
     */
    abstract protected void onLocationChanged(Location location);

    /**
     * Lets the anonymous listener below call the outer service's abstract onLocationChanged, since
     * inside the listener a bare call would resolve to its own method.
     */
    LibraryService libraryService = this;
    /**
     * Registered by requestLocationUpdates and removed by stopListeningForLocationUpdates. It must
     * be this same instance, or removeUpdates would not find the registration.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
            libraryService.onLocationChanged(location);
        }
        @Override
        public void onProviderDisabled(String provider) {
            try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        }
        @Override
        public void onProviderEnabled(String provider) {
            try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        }
    };

    /**
     * Session-model callbacks only log here. Subclasses override them to react to configuration,
     * expiry or errors.
     */
    @Override
    public void onConfig(JSONObject json) {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
    }

    @Override
    public void onSessionExpired() {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
    }

    @Override
    public void onException(Exception exception) {
        try{General.Log.v();}catch(Exception ex){/* Eat all errors */}
    }

    /**
     * Reads the last player mode saved in shared preferences, treating a missing value as stopped,
     * and returns "true" or "false" as text.
     */
    protected String isStreaming(){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        String audioPlayerModeIntentAction = LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
        // Paused, stop-request and resumed modes count as streaming along with started. Only
        // stopped, or any other value, gives "false".
        boolean isPlaying = audioPlayerModeIntentAction.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") || audioPlayerModeIntentAction.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") ||
                audioPlayerModeIntentAction.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") || audioPlayerModeIntentAction.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED");
        return(String.valueOf(isPlaying));
    }

    /**
     * Convenience method. Check if running in car mode. Returns true if in car mode.
     */
    protected static boolean isCarUIMode(){
        // Static, so it uses LocalModel's stored context instead of the service itself.
        // UI_MODE_SERVICE is the inherited Context constant.
        try {
            General.Log.v();
        }catch(Exception exception){/* Eat all errors */}
        UiModeManager uiModeManager = (UiModeManager) LocalModel.getContext().getSystemService(UI_MODE_SERVICE);
        boolean isInCarMode = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR);
        try {
            if (isInCarMode) {
                General.Log.v("Running in Car mode");
            } else {
                General.Log.v("Running on a non-Car mode");
            }
        } catch(Exception exception){/* Eat all errors */}
        return(isInCarMode);
    }

    /**
     * Common URL and server path methods
     */
    protected static final String authenticateURL(String url) {
        try {
            General.Log.v();
        }catch(Exception exception){/* Eat all errors */}
        // Appends the token with "&", so the incoming URL is expected to already contain a query
        // string. A missing token or the token "guest" leaves the URL unchanged.
        String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);
        if(authenticationToken != null && !authenticationToken.equals("guest")) {
            try {
                // The token is URL-encoded as UTF-8. If encoding fails, the failure is logged and
                // the unauthenticated URL is returned.
                url = String.format("%s&auth_token=%s", url, URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));
            }catch(Exception exception){try{General.Log.w(exception.getMessage());}catch(Exception ex){/* Eat all errors */}}
        }
        return(url);
    }
    /**
     * Returns null when host is null and the bare host when path is null or empty. Otherwise it
     * returns host + "/" + path. For example, host "h" and path "a/b" give "h/a/b".
     */
    protected static String resolveServerURL(String host, String path){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        String url = null;
        if((host) != null){
            url = host;
            if(path != null && path.length() > 0){
                url = String.format("%s/%s", host, path);
            }
        }
        return(url);
    }
    public static String resolveMAMSURL(Context context, String path){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        // The production URL from resources is the fallback LocalModel uses when no other server
        // URL is available.
        return(resolveServerURL(LocalModel.getMAMSURL(context.getResources().getString(R.string.productionURL)), path));
    }
    protected static String resolveMAMSAppContentHost(Context context, String path){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        // This resolver and the two below pass null as LocalModel's fallback host, so they depend
        // on those hosts having been stored earlier.
        return(resolveServerURL(LocalModel.getMAMSAppContentHost(null), path));
    }
    public static String resolveMAMSAppDevicesHost(String path){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        return(resolveServerURL(LocalModel.getMAMSAppDevicesHost(null), path));
    }
    public static String resolveMAMSAppEventsHost(String path){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        return(resolveServerURL(LocalModel.getMAMSAppEventsHost(null), path));
    }
    /**
     * Convenience method - retrieves the MAMS application settings via the MAMS Models Adapter
     */
    public static void getMAMSApplication(Context context, final IMAMSModelCallback MAMSListener){
        // Asynchronous: the result is delivered to MAMSListener instead of being returned.
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        MAMSModelAdapter mamsModelAdapter = new MAMSModelAdapter(MAMSListener);
        mamsModelAdapter.get(resolveMAMSURL(context, context.getResources().getString(R.string.applicationSettingsQuery)));
    }

    /**
     * Returns the same settings as getMAMSApplication, but the caller's thread waits for the
     * response.
     */
    public static String getMAMSApplicationSynchronously(Context context){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        MAMSModelAdapter mamsModelAdapter = new MAMSModelAdapter();
        return(mamsModelAdapter.getSynchronously(resolveMAMSURL(context, context.getResources().getString(R.string.applicationSettingsQuery))));
    }
    /**
     * Trims the favorite station list to the configured maximum number of favorites
     */
    private static String trimToMaxFavoriteStations(String rawFavoritesJSONString){
        // Keeps only the first N favorites, where N is the configured maximum, or
        // MAX_FAVORITES_DEFAULT (4) when none is set. A null, empty or already short enough list
        // is returned unchanged.
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        String favoritesJSONString = rawFavoritesJSONString;
        if((rawFavoritesJSONString != null) && (!rawFavoritesJSONString.isEmpty())) {
            try{
                int maxFavoriteStations = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(MAX_FAVORITES_DEFAULT)));
                JSONArray rawFavoritesJSONArray = new JSONArray(rawFavoritesJSONString);
                // For example, with a maximum of 4 and six favorites, the first four objects are
                // copied and the rest are dropped.
                if((rawFavoritesJSONArray != null) && (rawFavoritesJSONArray.length() > maxFavoriteStations)){
                    JSONArray trimmedFavoritesJSONArray = new JSONArray();
                    for(int index = 0; index < rawFavoritesJSONArray.length(); index++){
                        JSONObject currentJSONObject = rawFavoritesJSONArray.getJSONObject(index);
                        if(currentJSONObject != null){
                            trimmedFavoritesJSONArray.put(currentJSONObject);
                            if(trimmedFavoritesJSONArray.length() >= maxFavoriteStations){
                                break;
                            }
                        }
                    }
                    // The string is only replaced after the copy completes. A parse error or a
                    // non-object element leaves the raw input as the return value.
                    favoritesJSONString = trimmedFavoritesJSONArray.toString();
                }
            }catch(Exception ex){try{General.Log.w();}catch(Exception exception){/* Eat all errors */}}
        }
        return(favoritesJSONString);
    }
    /**
     * Convenience method - retrieves the users favorite station list via the Favorites Model Get Adapter
     */
    public static String getFavoriteStationsSynchronously(Context context){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        FavoritesModelGetAdapter favoritesModelAdapter = new FavoritesModelGetAdapter();
        // Fetches the favorites from the content host without waiting on a callback, then applies
        // the favorites cap before returning.
        return(trimToMaxFavoriteStations(favoritesModelAdapter.getSynchronously(resolveMAMSAppContentHost(context, context.getResources().getString(R.string.mobileFavoritesGetQuery)), false)));
    }

    public static String getPersonalityCalendarSynchronously(Context context, String stationServerCode){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        PersonalityModelGetAdapter personalityModelAdapter = new PersonalityModelGetAdapter();
        // The station code is passed to the adapter along with the content-host URL, and the
        // adapter's response is returned as it is.
        return(personalityModelAdapter.getSynchronously(resolveMAMSAppContentHost(context, context.getResources().getString(R.string.mobilePersonalityQuery)), stationServerCode));
    }

    public static JSONObject getConfigSynchronously(Context context){
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        SessionModelAdapter sessionModelAdapter = new SessionModelAdapter();
        // Fetches configuration through a synchronous session sign-in against the devices host and
        // returns the JSON result directly.
        return(sessionModelAdapter.signInSynchronously(resolveMAMSAppDevicesHost(context.getResources().getString(R.string.mobileDevicesConfigureQuery))));
    }

    /**
     * Starts location updates only when fine-location permission is granted and no registration is
     * active. Without permission, nothing changes.
     */
    protected void requestLocationUpdates() {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if(!mLocationUpdatesEnabled) {
                // The flag is set before a provider is chosen, so even when no provider is usable,
                // later calls return early until stopListeningForLocationUpdates runs.
                mLocationUpdatesEnabled = true;

                LocationManager locationManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                criteria.setBearingRequired(false);
                criteria.setAltitudeRequired(false);
                final String provider;
                // The first request uses the network provider when it is enabled and flips
                // mLocationNetwork. All later requests pick the best enabled provider for coarse
                // accuracy.
                if((!mLocationNetwork) && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
                    mLocationNetwork = (!mLocationNetwork);
                    provider = LocationManager.NETWORK_PROVIDER;
                }else {
                    provider = locationManager.getBestProvider(criteria, true);
                }
                // getBestProvider can return null, and the passive provider is excluded, so only
                // an enabled, active provider gets registered.
                if ((provider != null) && (locationManager.isProviderEnabled(provider)) && !provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    // The interval is 5 * 60 * 1000 = 300000 ms, with a minimum distance of 0, so
                    // updates are limited by time only.
                    locationManager.requestLocationUpdates(provider, (5 * (60 * (1000))), 0, locationListener);     // Every 5 minutes
                }else {
                    // Reports the missing or unusable provider through the listener, which only
                    // logs it, possibly with a null name.
                    locationListener.onProviderDisabled(provider);
                }
            }
        }
    }

    protected final void stopListeningForLocationUpdates() {
        try{General.Log.v();}catch(Exception exception){/* Eat all errors */}
        // Cleared even without permission, so a later requestLocationUpdates can register again.
        mLocationUpdatesEnabled = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Convenience method - toast to main UI thread.
     */
    protected void showToastMessage(final String message){
        // Posts to the main looper, so this can be called from any thread. The toast is created
        // and shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
