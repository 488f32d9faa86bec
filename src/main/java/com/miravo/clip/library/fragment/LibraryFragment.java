/*
 * Base fragment for the Clip screens. It turns cached JSON held in LocalModel into station, stream
 * and podcast answers, and it starts the server requests that the screens share. Subclasses start
 * and stop two receivers, one for network connectivity and one for app preferences, and learn of
 * changes through three abstract hooks. Each start should be paired with its stop, because each
 * receiver lives in a field and is registered only once. Station lookups all read the
 * favourite-stations feed family from LocalModel. Answers go to callbacks or back into LocalModel
 * as caches: clip streams by station and playlist, materialized clip ids, podcast states with
 * expiry dates, and impression queues.
 */
package com.miravo.clip.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.task.ClipMaterializePostTask;
import com.miravo.library.task.ClipStreamPostTask;
import com.miravo.library.task.FavoritesDeleteTask;
import com.miravo.library.task.FavoritesGetTask;
import com.miravo.library.task.FavoritesPostTask;
import com.miravo.library.task.NowPlayingThumbsPostTask;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of every Clip fragment: watches the network and the app preferences for its subclasses,
 * resolves the stations the app shows and streams from the cached feed family, and makes the
 * requests the screens share (favourites, clip stream, clip materialize, thumbs) together with the
 * podcast and impression caches kept in LocalModel.
 */
public abstract class LibraryFragment extends Fragment {
    /**
     * Fallback for the favourites limit when LocalModel holds no configured maximum.
     * trimToMaxFavoriteStations passes it as text and parses the stored value back into an int.
     */
    public static final int MAX_FAVORITES_DEFAULT = 4;

    /**
     * Non-null exactly while registered with the activity. The null check in
     * startMonitoringNetworkConnectivity keeps a second call from registering a second receiver.
     */
    private BroadcastReceiver mNetworkConnectivityReceiver = null;
    /**
     * Registered with the local broadcast manager of LocalModel's context, not with the activity.
     * Null means not registered.
     */
    private BroadcastReceiver mAppPreferencesReceiver = null;

    // ** Hooks

    protected abstract void onNetworkAvailable();

    /**
     * Counterpart of onNetworkAvailable. The connectivity receiver calls it after a change when
     * LocalModel reports no network.
     */
    protected abstract void onNetworkUnvailable();

    /**
     * Receives the "key" and "value" string extras of a preferences broadcast. Either may be null
     * when the sender left it out.
     */
    protected abstract void onAppPreferencesChanged(String key, String value);

    // ** Monitoring

    protected void startMonitoringNetworkConnectivity() {
        // Logging is wrapped so that a failure inside the logger can never stop the method. The
        // same wrapper recurs in nearly every method below.
        try { General.Log.v(); } catch (Exception ex) { }

        // With no activity there is nothing to register with, so the call does nothing and the
        // field stays null. A later call, once attached, will register.
        if (mNetworkConnectivityReceiver == null && getActivity() != null) {
            mNetworkConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try { General.Log.v(); } catch (Exception ex) { }

                    // The sticky broadcast delivered at registration only repeats the state the
                    // fragment already knows, so only later changes reach the hooks.
                    if (isInitialStickyBroadcast()) {
                        return;
                    }
                    // The intent's own extras are not read. Availability comes from LocalModel, so
                    // the hook chosen follows LocalModel's view at the moment the broadcast
                    // arrives.
                    if (LocalModel.isNetworkAvailable()) {
                        onNetworkAvailable();
                    } else {
                        onNetworkUnvailable();
                    }
                }
            };
            // Registered on the activity itself, so the stop call has to reach that same activity
            // to unregister it.
            getActivity().registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    protected void stopMonitoringNetworkConnectivity() {
        try { General.Log.v(); } catch (Exception ex) { }

        if (mNetworkConnectivityReceiver != null) {
            // Any failure is swallowed, including a null activity after detach or an
            // already-unregistered receiver. The field is always cleared, so a later start
            // registers afresh.
            try { getActivity().unregisterReceiver(mNetworkConnectivityReceiver); } catch (Exception ex) { }
            mNetworkConnectivityReceiver = null;
        }
    }

    protected void startMonitoringAppPreferences() {
        try { General.Log.v(); } catch (Exception ex) { }

        // The guard keeps repeated starts from stacking receivers. A started receiver keeps
        // calling onAppPreferencesChanged on this fragment until stopMonitoringAppPreferences
        // runs.
        if (mAppPreferencesReceiver == null) {
            mAppPreferencesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try { General.Log.v(); } catch (Exception ex) { }

                    onAppPreferencesChanged(intent.getStringExtra("key"), intent.getStringExtra("value"));
                }
            };
            // Filters on the action LocalModel.PREFS_NAME, so only local broadcasts sent with that
            // action reach onAppPreferencesChanged. Broadcasts from other apps never reach a
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(LocalModel.getContext()).registerReceiver(mAppPreferencesReceiver, new IntentFilter(LocalModel.PREFS_NAME));
        }
    }

    protected void stopMonitoringAppPreferences() {
        try { General.Log.v(); } catch (Exception ex) { }

        if (mAppPreferencesReceiver != null) {
            // Uses the same LocalModel context as registration, so the manager instance finds the
            // receiver it registered.
            LocalBroadcastManager.getInstance(LocalModel.getContext()).unregisterReceiver(mAppPreferencesReceiver);
            mAppPreferencesReceiver = null;
        }
    }

    // ** Feed family

    /**
     * Requests the feed family of the current station codes. Returns false when there is no code
     * to ask for, in which case no callback follows.
     */
    public boolean getFeedFamily(IFeedModelCallback callback, boolean includeFeedStation) {
        try { General.Log.v(); } catch (Exception ex) { }

        // An empty string here means no feed, menu, supported or favourite code is known at all.
        String stationCodes = getCurrentStationCodes(includeFeedStation);
        if (TextUtils.isEmpty(stationCodes)) {
            return false;
        }
        // The query template comes from resources and is resolved against the configured host. The
        // station codes go along as one comma-joined string.
        new FeedModelAdapter(callback).get(LibraryActivity.resolveMAMSURL(LocalModel.getContext(), LocalModel.getContext().getResources().getString(R.string.feedFamilyDetailQuery)), stationCodes);
        return true;
    }

    /**
     * The comma-joined codes whose feeds the app needs: the feed and menu stations (when asked
     * for), the app's supported feeds and the favourite stations, each once and in that order.
     */
    public static String getCurrentStationCodes(boolean includeFeedStation) {
        try { General.Log.v(); } catch (Exception ex) { }

        // A list rather than a StringBuilder, so addDelimitedCodes can drop duplicates across the
        // sources. For example, feed "A", supported "A,B" and favourites "B,C" join to "A,B,C".
        ArrayList<String> stationCodes = new ArrayList<>();
        if (includeFeedStation) {
            addDelimitedCodes(stationCodes, LocalModel.getFeedStationCode());
            addDelimitedCodes(stationCodes, LocalModel.getFeedMenuStationCode());
        }
        // Null is passed as the fallback for the supported-feeds setting. The converter returns an
        // empty string for null or empty input, and that adds nothing to the list.
        addDelimitedCodes(stationCodes, delimitidStationCodesFromSupportedStations(LocalModel.getMAMSSupportedFeeds(null)));
        addDelimitedCodes(stationCodes, delimitidStationCodesFromFavoriteStations(LocalModel.getFavoriteStations()));
        return TextUtils.join(",", stationCodes);
    }

    /**
     * Adds each code of a comma-delimited list that the list does not hold yet, in order.
     */
    private static void addDelimitedCodes(ArrayList<String> codes, String delimitedCodes) {
        if (!TextUtils.isEmpty(delimitedCodes)) {
            // Codes are trimmed, so " A, B" yields "A" and "B". Empty pieces from ",," or a
            // trailing comma are skipped. The contains check is a linear scan for each code.
            // cacheMaterializedClips reuses this helper for clip ids.
            for (String code : delimitedCodes.split(",")) {
                code = code.trim();
                if (!code.isEmpty() && !codes.contains(code)) {
                    codes.add(code);
                }
            }
        }
    }


    /**
     * Convenience method - builds a comma delimited list of station codes for all supported stations
     */
    public static String delimitidStationCodesFromSupportedStations(String supportedStationsJSONString) {
        try { General.Log.v(); } catch (Exception ex) { }

        StringBuilder listBuilder = new StringBuilder();
        // Each element is read with getString, so supported feeds are expected as plain strings.
        // Elements are neither trimmed nor deduplicated here; getCurrentStationCodes does that.
        if (!TextUtils.isEmpty(supportedStationsJSONString)) {
            try {
                JSONArray supportedStations = new JSONArray(supportedStationsJSONString);
                for (int index = 0; index < supportedStations.length(); index++) {
                    if (listBuilder.length() > 0) {
                        listBuilder.append(",");
                    }
                    listBuilder.append(supportedStations.getString(index));
                }
            } catch (JSONException ex) {
                try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
            }
        }
        return listBuilder.toString();
    }

    /**
     * Convenience method - builds a comma delimited list of the station codes of the favourites
     */
    public static String delimitidStationCodesFromFavoriteStations(String favoriteStationsJSONString) {
        try { General.Log.v(); } catch (Exception ex) { }

        StringBuilder listBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(favoriteStationsJSONString)) {
            try {
                JSONArray favoriteStations = new JSONArray(favoriteStationsJSONString);
                for (int index = 0; index < favoriteStations.length(); index++) {
                    // Entries without a station_code are skipped, so no empty slot appears between
                    // commas.
                    String stationCode = General.getText(favoriteStations.getJSONObject(index), "station_code", null);
                    if (!TextUtils.isEmpty(stationCode)) {
                        if (listBuilder.length() > 0) {
                            listBuilder.append(",");
                        }
                        listBuilder.append(stationCode);
                    }
                }
            } catch (JSONException ex) {
                try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
            }
        }
        return listBuilder.toString();
    }

    // ** Station resolution

    private static JSONArray getFeedFamilyArray() {
        // Read afresh from LocalModel on every lookup. This class holds no copy of the feed family
        // between calls.
        return toJSONArray(LocalModel.getFavoriteStationsFeedFamily());
    }

    /**
     * A stored JSON array; empty when nothing is stored or the text is not an array.
     */
    private static JSONArray toJSONArray(String text) {
        // Starting from an empty array lets callers loop without null checks, whether nothing is
        // stored or the text fails to parse.
        JSONArray array = new JSONArray();
        try {
            if (text != null) {
                array = new JSONArray(text);
            }
        } catch (JSONException ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
        return array;
    }

    /**
     * The feed of the given code in the feed family. Without a code this is the app's main
     * station: its preferred feed, else the first feed that has no parent feed.
     */
    public static JSONObject resolveCurrentStationJSON(String stationCode) {
        try { General.Log.v(); } catch (Exception ex) { }

        JSONArray feedFamily = getFeedFamilyArray();
        // A null code falls back to the preferred feed code, which is itself read with a null
        // default.
        String code = (stationCode != null) ? stationCode : LocalModel.getMAMSPreferredFeedCode(null);
        JSONObject mainStation = null;
        for (int index = 0; index < feedFamily.length(); index++) {
            JSONObject station = feedFamily.optJSONObject(index);
            if (station != null) {
                // A matching feed_code wins at once, even if a main-station candidate was seen
                // earlier in the loop.
                if (code != null && code.equals(General.getText(station, "feed_code", null))) {
                    return station;
                }
                // Only the first parent-less station is kept as the main station; later ones are
                // ignored.
                if (mainStation == null && General.getText(station, "parent_feed", null) == null) {
                    mainStation = station;
                }
            }
        }
        // The main-station fallback applies only when the caller passed no code. An explicit code
        // not found in the family gives null. Example: family [X with no parent, Y with parent X].
        // Code "Z" gives null. Code null with a preferred code "Y" gives Y. Code null with no
        // preferred code gives X.
        return (stationCode == null) ? mainStation : null;
    }

    public static JSONObject resolveCurrentStationJSON() {
        try { General.Log.v(); } catch (Exception ex) { }

        // The feed station code may be null, which selects the preferred or main station through
        // the one-argument form.
        return resolveCurrentStationJSON(LocalModel.getFeedStationCode());
    }

    /**
     * The station whose menu is shown: the menu station when one is set, else the feed station.
     */
    public static JSONObject resolveStationMenuJSON() {
        try { General.Log.v(); } catch (Exception ex) { }

        String menuStationCode = LocalModel.getFeedMenuStationCode();
        // Once a menu code is set, a code missing from the family gives null. There is no fallback
        // to the feed station in that case.
        return (menuStationCode != null) ? resolveCurrentStationJSON(menuStationCode) : resolveCurrentStationJSON();
    }

    public static String resolveCurrentStationName() {
        try { General.Log.v(); } catch (Exception ex) { }

        return General.getText(resolveCurrentStationJSON(), "name", null);
    }

    /**
     * The station actually streaming, as the player recorded it when the stream started.
     */
    public static String getCurrentStreamingStationCode() {
        try { General.Log.v(); } catch (Exception ex) { }

        // Reads what was recorded. resolveCurrentStreamingStationCode, by contrast, works out what
        // should play.
        return LocalModel.getCurrentStreamingStationCode();
    }

    /**
     * The station the stream button of the current feed plays: with two streams the one the
     * switch last chose (the primary by default), else the primary, the ad hoc or the feed station.
     */
    public static String resolveCurrentStreamingStationCode() {
        try { General.Log.v(); } catch (Exception ex) { }

        String primaryStationCode = LocalModel.getPrimaryStreamingStationCode();
        String secondaryStationCode = LocalModel.getSecondaryStreamingStationCode();
        // Both codes are stored by resolveFeedHasMultipleStreams when the feed and its sub-feeds
        // hold at least two stream URLs.
        if (primaryStationCode != null && secondaryStationCode != null) {
            String lastStationCode = LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode());
            // The last streaming code is kept per feed station. Any value other than the secondary
            // code, including null, selects the primary. Example: primary P, secondary S and last
            // S give S; last P or no last code gives P.
            return secondaryStationCode.equals(lastStationCode) ? secondaryStationCode : primaryStationCode;
        }
        if (primaryStationCode != null) {
            return primaryStationCode;
        }
        // The ad hoc code is consulted only when no primary is stored.
        if (LocalModel.getAdHocStreamingStationCode() != null) {
            return LocalModel.getAdHocStreamingStationCode();
        }
        String feedStationCode = LocalModel.getFeedStationCode();
        // Final fallback: the feed station, else the feed_code of the preferred or main station.
        // It is null only when none of these yields a code.
        return (feedStationCode != null) ? feedStationCode : General.getText(resolveCurrentStationJSON(), "feed_code", null);
    }

    public static JSONObject resolveCurrentStreamingStationJSON() {
        try { General.Log.v(); } catch (Exception ex) { }

        String stationCode = resolveCurrentStreamingStationCode();
        // Resolves by an explicit code, so a code missing from the family gives null rather than
        // the main station.
        return (stationCode != null) ? resolveCurrentStationJSON(stationCode) : null;
    }

    public static String resolveCurrentStreamingStationName() {
        try { General.Log.v(); } catch (Exception ex) { }

        return General.getText(resolveCurrentStreamingStationJSON(), "name", null);
    }

    public static boolean resolveCurrentStreamingStationPrerollEnabled() {
        try { General.Log.v(); } catch (Exception ex) { }

        // The text "false" is used when the field is missing. parseBoolean gives true only for
        // "true" in any letter case, and false for any other text.
        return Boolean.parseBoolean(General.getText(resolveCurrentStreamingStationJSON(), "preroll_enabled", String.valueOf(false)));
    }

    /**
     * The feed whose frequency (in MHz) is the tuned frequency (in Hz), or null.
     */
    public static String resolveStationCodeForFrequency(int frequency) {
        try { General.Log.v(); } catch (Exception ex) { }

        JSONArray feedFamily = getFeedFamilyArray();
        for (int index = 0; index < feedFamily.length(); index++) {
            JSONObject station = feedFamily.optJSONObject(index);
            try {
                // The frequency text is parsed as MHz, scaled by a million and cast to int, which
                // truncates toward zero. For example, "101.5" gives 101500000 Hz. A frequency that
                // cannot be parsed throws inside the try, so that station is skipped and the
                // search goes on.
                if (station != null && (int) (Float.valueOf(General.getText(station, "frequency")) * 1000000.0f) == frequency) {
                    return General.getText(station, "feed_code", null);
                }
            } catch (Exception ex) { }
        }
        return null;
    }

    /**
     * A feed streams twice when it and its sub-feeds hold two stream URLs: the first becomes the
     * primary and the second the secondary streaming station. Otherwise neither is changed.
     */
    public static boolean resolveFeedHasMultipleStreams() {
        try { General.Log.v(); } catch (Exception ex) { }

        String feedStationCode = LocalModel.getFeedStationCode();
        // With no feed station nothing is compared, and the stored primary and secondary codes
        // stay as they were.
        if (feedStationCode == null) {
            return false;
        }
        ArrayList<String> streamingStationCodes = new ArrayList<>();
        JSONArray feedFamily = getFeedFamilyArray();
        for (int index = 0; index < feedFamily.length(); index++) {
            JSONObject station = feedFamily.optJSONObject(index);
            // A station counts when it has a non-empty stream_url and is either the feed itself or
            // a direct child of it. A child's own children are not included.
            if (station != null && !TextUtils.isEmpty(General.getText(station, "stream_url", null))
                    && (feedStationCode.equals(General.getText(station, "feed_code", null)) || feedStationCode.equals(General.getText(station, "parent_feed", null)))) {
                // Codes are added in feed-family order, so the stored array order decides which
                // stream becomes primary.
                streamingStationCodes.add(General.getText(station, "feed_code"));
            }
        }
        if (streamingStationCodes.size() < 2) {
            return false;
        }
        // Only the first two matches are kept; any further streams are ignored.
        LocalModel.setPrimaryStreamingStationCode(streamingStationCodes.get(0));
        LocalModel.setSecondaryStreamingStationCode(streamingStationCodes.get(1));
        return true;
    }

    public static JSONObject resolvePrimaryStreamingStationJSON() {
        try { General.Log.v(); } catch (Exception ex) { }

        String stationCode = LocalModel.getPrimaryStreamingStationCode();
        return (stationCode != null) ? resolveCurrentStationJSON(stationCode) : null;
    }

    public static JSONObject resolveSecondaryStreamingStationJSON() {
        try { General.Log.v(); } catch (Exception ex) { }

        String stationCode = LocalModel.getSecondaryStreamingStationCode();
        return (stationCode != null) ? resolveCurrentStationJSON(stationCode) : null;
    }

    public static boolean isSongType(JSONObject clipJSON) {
        try { General.Log.v(); } catch (Exception ex) { }

        // A missing clip-type-text gives the null default, which never equals "song".
        return "song".equals(General.getText(clipJSON, "clip-type-text", null));
    }

    // ** Favourites

    /**
     * Returns the favourites kept in LocalModel. The first request of a refresh cycle also asks
     * the server for them, and the answer goes to the callback.
     */
    public static String getFavoriteStations(Resources resources, IFavoritesModelGetCallback callback, boolean firstOfCycle) {
        try { General.Log.v(); } catch (Exception ex) { }

        if (firstOfCycle) {
            new FavoritesGetTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileFavoritesGetQuery)), String.valueOf(false));
        }
        // This returns LocalModel's current favourites. The request's answer reaches only the
        // callback, not this return value.
        return LocalModel.getFavoriteStations();
    }

    public static void addFavoriteStation(Resources resources, IFavoritesModelPostCallback callback, String feedCode) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The feed code is sent as given. Nothing here checks whether it is already a favourite or
        // whether the limit is reached.
        new FavoritesPostTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileFavoritesAddQuery)), feedCode);
    }

    /**
     * The position is the row the caller removed; the server only needs the station code.
     */
    public static void deleteFavoriteStation(Resources resources, IFavoritesModelDeleteCallback callback, int position, String stationCode) {
        try { General.Log.v(String.valueOf(position)); } catch (Exception ex) { }

        new FavoritesDeleteTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileFavoritesDeleteQuery)), stationCode);
    }

    /**
     * Trims the favorite station list to the configured maximum number of favorites
     */
    public static String trimToMaxFavoriteStations(String rawFavoritesJSONString) {
        try { General.Log.v(); } catch (Exception ex) { }

        String favoritesJSONString = rawFavoritesJSONString;
        if (!TextUtils.isEmpty(rawFavoritesJSONString)) {
            try {
                // The configured maximum is stored as text, with the default as a text fallback. A
                // non-numeric value throws, and the raw list is returned unchanged.
                int maxFavoriteStations = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(MAX_FAVORITES_DEFAULT)));
                JSONArray rawFavorites = new JSONArray(rawFavoritesJSONString);
                // Only longer lists are rebuilt, keeping the first entries in order. Example: six
                // favourites with a maximum of 4 keep indexes 0 to 3. A maximum of 0 or below
                // yields "[]".
                if (rawFavorites.length() > maxFavoriteStations) {
                    JSONArray trimmedFavorites = new JSONArray();
                    for (int index = 0; index < maxFavoriteStations; index++) {
                        trimmedFavorites.put(rawFavorites.get(index));
                    }
                    // A list at or under the limit returns the original string itself, not a
                    // re-serialised copy.
                    favoritesJSONString = trimmedFavorites.toString();
                }
            } catch (Exception ex) {
                try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
            }
        }
        return favoritesJSONString;
    }

    // ** Clip stream

    /**
     * Delivers the stream cached for this station and playlist first (flagged as cached), then
     * asks the server and keeps its answer as the new cache.
     */
    public void getClipStream(final IClipStreamModelCallback callback, String stationCode, String playlistCode, String onlyNowPlaying, String streaming) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The key joins the two codes with a comma. For example, station "K1" and playlist "P2"
        // give "K1,P2". A null part becomes the text "null" in the key.
        final String cacheKey = String.format("%s,%s", stationCode, playlistCode);
        String cachedClipStream = getCachedClipStream(cacheKey);
        if (cachedClipStream != null) {
            // The cached result is delivered synchronously, before the request starts. The
            // callback can therefore run twice: once with cached true, and again with the server's
            // answer.
            callback.onClipStreamResult(stationCode, cachedClipStream, true);
        }
        new ClipStreamModelAdapter(new IClipStreamModelCallback() {
            @Override
            public void onClipStreamResult(String resultStationCode, String result, boolean cached) {
                // Null results are forwarded but not stored, so an empty answer leaves the cached
                // entry in place.
                if (result != null) {
                    setCachedClipStream(cacheKey, result);
                }
                // The station code and cached flag that the adapter reports are passed on
                // unchanged.
                callback.onClipStreamResult(resultStationCode, result, cached);
            }

            @Override
            public void onClipStreamException(Exception exception) {
                callback.onClipStreamException(exception);
            }
        }).get(LibraryActivity.resolveMAMSAppContentHost(LocalModel.getContext().getResources().getString(R.string.mobileStreamQuery)), stationCode, playlistCode, onlyNowPlaying, streaming);
    }

    private static String getCachedClipStream(String cacheKey) {
        try {
            String clipStreamCache = LocalModel.getClipStream();
            if (clipStreamCache != null) {
                // The whole cache is one JSON object keyed by "station,playlist". A cache that
                // fails to parse reads as a miss.
                return General.getText(new JSONObject(clipStreamCache), cacheKey, null);
            }
        } catch (JSONException ex) { }
        return null;
    }

    private static void setCachedClipStream(String cacheKey, String clipStream) {
        try {
            String clipStreamCache = LocalModel.getClipStream();
            // The whole object is rewritten with only this key replaced. If the stored cache fails
            // to parse, the exception skips the write and the stored text is left as it was.
            JSONObject clipStreamCacheJSON = (clipStreamCache != null) ? new JSONObject(clipStreamCache) : new JSONObject();
            clipStreamCacheJSON.put(cacheKey, clipStream);
            LocalModel.setClipStream(clipStreamCacheJSON.toString());
        } catch (JSONException ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
    }

    /**
     * Drops every cached clip stream, so the next request shows only what the server answers.
     */
    public void expireClipStreamCach() {
        try { General.Log.v(); } catch (Exception ex) { }

        LocalModel.setClipStream(null);
    }

    /**
     * Asks the server for the playable stream of a clip. The callback gets the clip JSON back as
     * its context together with the answer.
     */
    public static void clipStream(Resources resources, IClipStreamModelPostCallback callback, String clipJSON, String clipId, String stationCode, String section, String position) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Arguments are positional strings, in the order ClipStreamPostTask reads them.
        new ClipStreamPostTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileClipStreamQuery)), clipJSON, clipId, stationCode, section, position);
    }

    // ** Clip materialize

    /**
     * Opens a clip: with checkCache a clip the app already holds is handed back from the cache,
     * any other is materialized by the server.
     */
    public void clipMaterialize(IClipMaterializeModelPostCallback callback, boolean checkCache, String clipId, String entourageIds, String stationCode,
            String onClickCustomURL, String section, String position, int row, String groupName, int groupNumber, int groupRow, int groupRowColumn,
            int groupRowColumnTotal, String subGroupName, int subGroupNumber, int subGroupTotal) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The callback decides whether the clip exists locally. Only then is the cache searched,
        // and an empty search still falls through to the server request.
        if (checkCache && callback.onClipMaterializedExists(clipId)) {
            JSONArray cachedClips = getCachedMaterializedClips(clipId);
            if (cachedClips.length() > 0) {
                callback.onClipMaterializePostResult(clipId, entourageIds, cachedClips, section, position);
                return;
            }
        }
        // Ints are sent as strings, since every task argument is a String. The order of these
        // positional arguments has to match what ClipMaterializePostTask reads.
        new ClipMaterializePostTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(LocalModel.getContext().getResources().getString(R.string.mobileClipMaterializeQuery)),
                clipId, entourageIds, stationCode, onClickCustomURL, section, position, String.valueOf(row), groupName, String.valueOf(groupNumber),
                String.valueOf(groupRow), String.valueOf(groupRowColumn), String.valueOf(groupRowColumnTotal), subGroupName, String.valueOf(subGroupNumber),
                String.valueOf(subGroupTotal));
    }

    /**
     * The cached clips ("chits" of LocalModel's materialized clips) with the given clip id.
     */
    private static JSONArray getCachedMaterializedClips(String clipId) {
        JSONArray clips = new JSONArray();
        try {
            String materializedClips = LocalModel.getMaterializedClips();
            if (materializedClips != null) {
                // Only the "chits" array is searched. A stored object without it gives an empty
                // result, which sends clipMaterialize to the server.
                JSONArray cachedClips = new JSONObject(materializedClips).optJSONArray("chits");
                for (int index = 0; cachedClips != null && index < cachedClips.length(); index++) {
                    JSONObject clip = cachedClips.optJSONObject(index);
                    // Every matching clip is collected, so several entries with one id all come
                    // back together.
                    if (clip != null && General.getText(clip, "clip-id").equals(clipId)) {
                        clips.put(clip);
                    }
                }
            }
        } catch (JSONException ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
        return clips;
    }

    /**
     * Remembers the ids of a materialized clip and its entourage, so that the clips can be
     * materialized again when the cache expires.
     */
    public void cacheMaterializedClips(String stuntClipID, String entourageIDs, JSONArray clips) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The list is a JSON array of id strings in LocalModel. Each call reads it, appends to it
        // and writes it back whole.
        JSONArray materializedClipsList = getCachedMaterializedClipsListArray();
        ArrayList<String> clipIDs = new ArrayList<>();
        // addDelimitedCodes both splits comma lists and drops repeats. The stunt id, the entourage
        // ids and the ids inside the clips are merged in that order, each once. Example: stunt
        // "a", entourage "a,b" and clips with ids b and c give a, b, c.
        addDelimitedCodes(clipIDs, stuntClipID);
        addDelimitedCodes(clipIDs, entourageIDs);
        for (int index = 0; clips != null && index < clips.length(); index++) {
            addDelimitedCodes(clipIDs, General.getText(clips.optJSONObject(index), "clip-id", null));
        }
        for (String clipID : clipIDs) {
            boolean listed = false;
            for (int index = 0; index < materializedClipsList.length(); index++) {
                // A linear check against the stored ids. An id already stored keeps its earlier
                // place and is not appended again.
                listed = listed || clipID.equals(materializedClipsList.optString(index));
            }
            if (!listed) {
                materializedClipsList.put(clipID);
            }
        }
        LocalModel.setMaterializedClipsList(materializedClipsList.toString());
    }

    public static JSONArray getCachedMaterializedClipsListArray() {
        try { General.Log.v(); } catch (Exception ex) { }

        return toJSONArray(LocalModel.getMaterializedClipsList());
    }

    /**
     * Materializes the remembered clips again, the first as the stunt clip and the others as its
     * entourage; the server's answer refills the clip cache.
     */
    public static void getMaterializedClips(IClipMaterializeModelPostCallback callback) {
        try { General.Log.v(); } catch (Exception ex) { }

        JSONArray materializedClipsList = getCachedMaterializedClipsListArray();
        String stationCode = LocalModel.getFeedStationCode();
        // Nothing is requested when no ids are stored or no feed station is set.
        if (materializedClipsList.length() > 0 && stationCode != null) {
            ArrayList<String> entourageIDs = new ArrayList<>();
            // Index 0 is sent as the stunt clip, so the entourage starts at 1. Example: stored [a,
            // b, c] sends stunt a with entourage "b,c".
            for (int index = 1; index < materializedClipsList.length(); index++) {
                entourageIDs.add(materializedClipsList.optString(index));
            }
            // No click URL, section, row or group is known here, so those fields go as empty text,
            // "0" or null.
            new ClipMaterializePostTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(LocalModel.getContext().getResources().getString(R.string.mobileClipMaterializeQuery)),
                    materializedClipsList.optString(0), TextUtils.join(",", entourageIDs), stationCode, "", "", "0", "0", null, "0", "0", "0", "0", null, "0", "0");
        }
    }

    // ** Now playing thumbs

    public void nowPlayingThumbs(INowPlayingThumbsModelPostCallback callback, String clipId, String stationCode, String thumbState) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Arguments are positional strings, in the order NowPlayingThumbsPostTask reads them.
        // thumbState is passed through as given.
        new NowPlayingThumbsPostTask(callback).execute("0", LibraryActivity.resolveMAMSAppContentHost(LocalModel.getContext().getResources().getString(R.string.mobileNowPlayingThumbsQuery)), clipId, stationCode, thumbState);
    }

    // ** Podcast progress cache

    public static String getCachedPodcastProgress(String podcastFeedTitle, String podcastFeedTitlePubDate) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Looks up the hashed id of the title plus the publication date. An absent or expired
        // entry gives null.
        return getCachedState(LocalModel.getPodcastState(), getPodcastID(podcastFeedTitle, podcastFeedTitlePubDate), "podcast_progress");
    }

    public static void setCachedPodcastProgress(String podcastFeedTitle, String podcastFeedTitlePubDate, String podcastProgress) {
        try { General.Log.v(); } catch (Exception ex) { }

        String podcastID = getPodcastID(podcastFeedTitle, podcastFeedTitlePubDate);
        // Without both a title and a date there is no id, and nothing is stored.
        if (podcastID != null) {
            LocalModel.setPodcastState(setCachedState(LocalModel.getPodcastState(), podcastID, "podcast_progress", podcastProgress));
        }
    }

    private static String getPodcastID(String podcastFeedTitle, String podcastFeedTitlePubDate) {
        String podcastID = null;
        if (podcastFeedTitle != null && podcastFeedTitlePubDate != null) {
            // The id is the decimal text of String.hashCode over the two strings joined without a
            // separator. So ("ab", "c") and ("a", "bc") give the same id.
            podcastID = String.valueOf(String.format("%s%s", podcastFeedTitle, podcastFeedTitlePubDate).hashCode());
        }
        return podcastID;
    }

    // ** Podcast show subscription cache

    public static String getPodcastShowID(String podcastShowURL, String stationCallSign) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Shows reuse the podcast id scheme over the show URL and call sign, so the same hashing
        // and null rules apply.
        return getPodcastID(podcastShowURL, stationCallSign);
    }

    public static boolean getCachedPodcastShowSubscribed(String podcastShowURL, String stationCallSign) {
        try { General.Log.v(); } catch (Exception ex) { }

        // A missing, expired or unhashable entry gives null, which parseBoolean reads as false.
        return Boolean.parseBoolean(getCachedState(LocalModel.getPodcastShowState(), getPodcastShowID(podcastShowURL, stationCallSign), "subscribed"));
    }

    public static void setCachePodcastShowState(String podcastShowURL, String stationCallSign, boolean subscribed) {
        try { General.Log.v(); } catch (Exception ex) { }

        String podcastShowID = getPodcastShowID(podcastShowURL, stationCallSign);
        if (podcastShowID != null) {
            // Writing false keeps an entry with subscribed "false" rather than removing it, and
            // renews its expiry.
            LocalModel.setPodcastShowState(setCachedState(LocalModel.getPodcastShowState(), podcastShowID, "subscribed", String.valueOf(subscribed)));
        }
    }

    /**
     * The ids (getPodcastShowID) of every show the user follows.
     */
    public static ArrayList<String> getCachedPodcastShowsSubscribed() {
        try { General.Log.v(); } catch (Exception ex) { }

        ArrayList<String> podcastShowIDs = new ArrayList<>();
        JSONArray podcastShowStates = getCachedStateArray(LocalModel.getPodcastShowState());
        for (int index = 0; index < podcastShowStates.length(); index++) {
            JSONObject podcastShowState = podcastShowStates.optJSONObject(index);
            // Expired and unsubscribed entries are skipped. Ids come back in stored order, which
            // is oldest write first.
            if (podcastShowState != null && !isCachedStateExpired(podcastShowState) && Boolean.parseBoolean(General.getText(podcastShowState, "subscribed", null))) {
                podcastShowIDs.add(General.getText(podcastShowState, "podcast_id"));
            }
        }
        return podcastShowIDs;
    }

    // ** Podcast state arrays: entries {"podcast_id", one value, "expiration-date"}, each kept for 30 months after its last write

    private static JSONArray getCachedStateArray(String cachedStates) {
        // Shared by the podcast states and the impression queues. Absent or malformed text reads
        // as an empty array.
        JSONArray states = new JSONArray();
        try {
            if (cachedStates != null) {
                states = new JSONArray(cachedStates);
            }
        } catch (JSONException ex) { }
        return states;
    }

    private static String getCachedState(String cachedStates, String podcastID, String key) {
        if (podcastID != null) {
            JSONArray states = getCachedStateArray(cachedStates);
            for (int index = 0; index < states.length(); index++) {
                JSONObject state = states.optJSONObject(index);
                // The first unexpired entry with the id wins. setCachedState leaves at most one
                // entry per id after any write.
                if (state != null && podcastID.equals(General.getText(state, "podcast_id")) && !isCachedStateExpired(state)) {
                    return General.getText(state, key, null);
                }
            }
        }
        return null;
    }

    private static String setCachedState(String cachedStates, String podcastID, String key, String value) {
        // The array is rebuilt on every write. Other unexpired entries keep their order, every
        // entry of this id is dropped, and the new one is appended at the end. Expired entries are
        // pruned as a side effect.
        JSONArray states = new JSONArray();
        JSONArray existingStates = getCachedStateArray(cachedStates);
        for (int index = 0; index < existingStates.length(); index++) {
            JSONObject state = existingStates.optJSONObject(index);
            if (state != null && !podcastID.equals(General.getText(state, "podcast_id")) && !isCachedStateExpired(state)) {
                states.put(state);
            }
        }
        try {
            // The new entry holds only the given key. Any other field the old entry had for this
            // id is not carried over.
            JSONObject state = new JSONObject();
            state.put("podcast_id", podcastID);
            state.put(key, value);
            Calendar expiration = Calendar.getInstance();
            expiration.add(Calendar.MONTH, 30);
            // The expiry is stored as epoch milliseconds in text form, and each write renews it.
            state.put("expiration-date", String.valueOf(expiration.getTimeInMillis()));
            states.put(state);
        } catch (JSONException ex) { }
        return states.toString();
    }

    private static boolean isCachedStateExpired(JSONObject state) {
        try {
            // An entry without a parsable expiration-date counts as expired. It is skipped on
            // reads and dropped on the next write.
            return Calendar.getInstance().getTimeInMillis() > Long.valueOf(state.getString("expiration-date"));
        } catch (Exception ex) {
            return true;
        }
    }

    // ** Impressions

    /**
     * Queues a feed impression in LocalModel until the activity flushes the queue. Runs off the
     * main thread, where the impression's own call URLs are requested too.
     */
    public static void recordFeedImpression(String clipId, String onImpressionCallURLs, String section, int position, int row, String groupName, int groupNumber,
            int groupRow, int groupRowColumn, int groupRowColumnTotal, String subGroupName, int subGroupNumber, int subGroupTotal) {
        try { General.Log.v(); } catch (Exception ex) { }

        callImpressionURLs(onImpressionCallURLs);
        // The static form records no provider, so the impression never carries external_clip.
        queueImpression(feedImpression(clipId, null, section, position, row, groupName, groupNumber, groupRow, groupRowColumn, groupRowColumnTotal, subGroupName, subGroupNumber, subGroupTotal), FEED_IMPRESSIONS);
    }

    /**
     * The same from the main thread, for a clip that may come from an outside provider ({"provider": ...}).
     */
    public void recordFeedImpression(Resources resources, final String clipId, final String provider, final String onImpressionCallURLs, final String section, final int position,
            final int row, final String groupName, final int groupNumber, final int groupRow, final int groupRowColumn, final int groupRowColumnTotal,
            final String subGroupName, final int subGroupNumber, final int subGroupTotal) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Both the URL calls and the queue write happen on the background thread, so this method
        // returns before either finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                callImpressionURLs(onImpressionCallURLs);
                queueImpression(feedImpression(clipId, provider, section, position, row, groupName, groupNumber, groupRow, groupRowColumn, groupRowColumnTotal, subGroupName, subGroupNumber, subGroupTotal), FEED_IMPRESSIONS);
                return null;
            }
        }.execute();
    }

    /**
     * Posts the impression of an item chosen in an embedded RSS feed at once.
     */
    public static void flushRSSItemSelectedImpression(Resources resources, String clipId, int groupNumber, int groupRow, int groupRowColumn, int groupRowColumnTotal,
            String dataName, String dataId, int position, int row, String contentName, String contentId, String subGroupName, int subGroupNumber, int subGroupTotal) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The section is the upper-cased literal. The group name is null, so feedImpression leaves
        // group_name out.
        JSONObject impression = feedImpression(clipId, null, "General Feed".toUpperCase(), position, row, null, groupNumber, groupRow, groupRowColumn, groupRowColumnTotal, subGroupName, subGroupNumber, subGroupTotal);
        try {
            // Adds data and content objects on top of the feed fields. A failure here still posts
            // whatever was already built.
            impression.put("data", new JSONObject().put("name", dataName).put("id", dataId));
            impression.put("content", new JSONObject().put("name", contentName).put("id", contentId));
        } catch (JSONException ex) { }
        // Sent at once as a one-item batch rather than queued.
        postImpression(resources.getString(R.string.mobileEventsClipStreamImpressions), impression);
    }

    public static void recordPodcastShowImpression(int position, String tab, String category, String feedCode, String title, String url, boolean subscribed) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Queued in LocalModel for a later flush; the matching flush method below posts
        // immediately instead.
        queueImpression(podcastShowImpression(position, tab, category, feedCode, title, url, subscribed), PODCAST_SHOW_IMPRESSIONS);
    }

    public static void flushPodcastShowImpression(Resources resources, int position, String tab, String category, String feedCode, String title, String url, boolean subscribed) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Posts at once without touching the show queue.
        postImpression(resources.getString(R.string.mobileEventsPodcastShowImpressions), podcastShowImpression(position, tab, category, feedCode, title, url, subscribed));
    }

    public static void recordPodcastEpisodeImpression(int position, String tab, String title, String feedCode, String showURL, String url, boolean downloaded) {
        try { General.Log.v(); } catch (Exception ex) { }

        queueImpression(podcastEpisodeImpression(position, tab, title, feedCode, showURL, url, downloaded), PODCAST_EPISODE_IMPRESSIONS);
    }

    public static void flushPodcastEpisodeImpression(Resources resources, int position, String tab, String title, String feedCode, String showURL, String url, boolean downloaded) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Posts at once without touching the episode queue.
        postImpression(resources.getString(R.string.mobileEventsPodcastEpisodeImpressions), podcastEpisodeImpression(position, tab, title, feedCode, showURL, url, downloaded));
    }

    /**
     * Queue selectors for queueImpression. Any value other than 0 or 1 selects the episode queue.
     */
    private static final int FEED_IMPRESSIONS = 0;
    private static final int PODCAST_SHOW_IMPRESSIONS = 1;
    private static final int PODCAST_EPISODE_IMPRESSIONS = 2;

    private static JSONObject feedImpression(String clipId, String provider, String section, int position, int row, String groupName, int groupNumber, int groupRow,
            int groupRowColumn, int groupRowColumnTotal, String subGroupName, int subGroupNumber, int subGroupTotal) {
        JSONObject impression = new JSONObject();
        try {
            impression.put("clip_id", clipId);
            impression.put("section", section);
            // Counters are stored as strings, whereas the podcast impressions store their flags as
            // JSON booleans.
            impression.put("position", String.valueOf(position));
            impression.put("row", String.valueOf(row));
            if (!TextUtils.isEmpty(groupName)) impression.put("group_name", groupName);
            impression.put("group_number", String.valueOf(groupNumber));
            impression.put("group_row", String.valueOf(groupRow));
            impression.put("group_row_column", String.valueOf(groupRowColumn));
            impression.put("group_row_column_total", String.valueOf(groupRowColumnTotal));
            if (!TextUtils.isEmpty(subGroupName)) impression.put("sub_group_name", subGroupName);
            impression.put("sub_group_number", String.valueOf(subGroupNumber));
            impression.put("sub_group_total", String.valueOf(subGroupTotal));
            // provider has to be JSON object text. Invalid text throws here, and the impression
            // keeps the fields already put, without external_clip.
            if (provider != null) impression.put("external_clip", new JSONObject(provider));
        } catch (JSONException ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
        return impression;
    }

    private static JSONObject podcastShowImpression(int position, String tab, String category, String feedCode, String title, String url, boolean subscribed) {
        JSONObject impression = new JSONObject();
        try {
            impression.put("position", String.valueOf(position));
            impression.put("tab", tab);
            impression.put("category", category);
            impression.put("feed_code", feedCode);
            impression.put("show", title);
            impression.put("show_url", url);
            impression.put("subscribed", subscribed);
        } catch (JSONException ex) { }
        return impression;
    }

    private static JSONObject podcastEpisodeImpression(int position, String tab, String title, String feedCode, String showURL, String url, boolean downloaded) {
        JSONObject impression = new JSONObject();
        try {
            impression.put("position", String.valueOf(position));
            impression.put("tab", tab);
            impression.put("title", title);
            impression.put("feed_code", feedCode);
            impression.put("show_url", showURL);
            impression.put("url", url);
            impression.put("is_downloaded", downloaded);
        } catch (JSONException ex) { }
        return impression;
    }

    /**
     * Appends one impression to its queue in LocalModel. The lock keeps two recorders from
     * reading the same queue and losing one of the two entries.
     */
    private static synchronized void queueImpression(JSONObject impression, int queue) {
        // The same selector picks the getter here and the setter below, so each impression is
        // written back to the queue it was read from.
        String impressions = (queue == FEED_IMPRESSIONS) ? LocalModel.getFeedImpressions()
                : (queue == PODCAST_SHOW_IMPRESSIONS) ? LocalModel.getPodcastShowImpressions() : LocalModel.getPodcastEpisodeImpressions();
        // A malformed queue reads as empty, so the queue restarts with just this impression.
        JSONArray impressionsArray = getCachedStateArray(impressions);
        impressionsArray.put(impression);
        if (queue == FEED_IMPRESSIONS) {
            LocalModel.setFeedImpressions(impressionsArray.toString());
        } else if (queue == PODCAST_SHOW_IMPRESSIONS) {
            LocalModel.setPodcastShowImpressions(impressionsArray.toString());
        } else {
            LocalModel.setPodcastEpisodeImpressions(impressionsArray.toString());
        }
    }

    private static void postImpression(String eventTemplate, JSONObject impression) {
        try {
            JSONObject impressions = new JSONObject();
            // Wraps the single impression as {"impressions": [impression]}, the same shape a batch
            // would take.
            impressions.put("impressions", new JSONArray().put(impression));
            // The null is cast so the ISessionModelCallback constructor overload is chosen.
            new EventModelAdapter((ISessionModelCallback) null).post(LibraryActivity.resolveMAMSAppEventsHost(eventTemplate), impressions.toString());
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
    }

    /**
     * Requests each URL of a clip's "on-impression-call-urls" (a JSON array, or a single URL) and
     * ignores the answers. Must run off the main thread.
     */
    private static void callImpressionURLs(String onImpressionCallURLs) {
        if (TextUtils.isEmpty(onImpressionCallURLs)) {
            return;
        }
        JSONArray urls = new JSONArray();
        try {
            // Text that is not a JSON array, such as one bare URL, is taken as a one-item list.
            urls = new JSONArray(onImpressionCallURLs);
        } catch (JSONException ex) {
            urls.put(onImpressionCallURLs);
        }
        for (int index = 0; index < urls.length(); index++) {
            HttpURLConnection connection = null;
            try {
                connection = Network.getURLConnection(urls.getString(index));
                // Reading the response code makes the request happen; the body is never read.
                connection.getResponseCode();
            } catch (Exception ex) {
                try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
            } finally {
                // Each connection is closed whether or not its request failed, and a failure on
                // one URL does not stop the rest.
                if (connection != null) connection.disconnect();
            }
        }
    }
}
