/*
 * Shows a home list of favorite radio stations, lets the user open a station's feed, add stations
 * through search or a station picker, and swipe unlocked favorites away with undo. Each enable
 * fetches the favorites and builds the rows in a fixed order: a tab strip or a search row, then
 * the favorites, then add cells up to the configured maximum, then an optional clip cell. It then
 * starts clip stream polling for the favorite station codes. Model callbacks store the favorites
 * and the feed family in LocalModel and rebuild the rows in place. A count of pending swipe
 * deletions holds back favorites results until every deletion is undone or settled.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IPortalFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PortalViewAdapter;
import com.miravo.clip.library.json.model.PortalClipJSONObject;
import com.miravo.clip.library.json.model.PortalSearchJSONObject;
import com.miravo.clip.library.json.model.PortalStationAddJSONObject;
import com.miravo.clip.library.json.model.PortalStationJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.EnhancedListView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PortalStationAddCell;
import com.miravo.clip.library.view.PortalStationCell;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the model callback interfaces itself, so it is passed as the listener to the
 * favorites, feed and clip stream calls and their outcomes come back to its own methods.
 */
public class PortalFragment extends BaseWebPollingFragment implements IPortalFragment, General.IFadeViewCallback, IFeedModelCallback, IFavoritesModelGetCallback, IFavoritesModelDeleteCallback, IClipStreamModelCallback {
    private View mPortalView;
    private TabsView mTabs;
    /**
     * Rows are JSONObject subclasses held by mPortalViewAdapter, and each row's kind is fixed by
     * the class of the object placed at its position.
     */
    private EnhancedListView mPortallist;
    private PortalViewAdapter mPortalViewAdapter;
    private TextView mTitle;

    /**
     * Set by the first onEnable and cleared by onDisable, so the fetch, the stream reset and the
     * network monitoring in onEnable run once per enable cycle. Callbacks also check it to see
     * whether the portal is currently shown.
     */
    private boolean mAlreadyEnabled;
    /**
     * Set when a favorites fetch passes true. A favorites result, an expired feed or an error
     * clears it, so the next fetch passes true again.
     */
    private boolean mAlreadyRefreshing;
    /**
     * Once true, the portal is no longer hidden on creation for the initial station. It is
     * restored from the fragment arguments and set in onDisable.
     */
    private boolean mAlreadyInitiallyHidden;

    /**
     * Number of swiped-away favorites whose delete has not yet been undone or settled. While it is
     * above zero, favorites results are ignored and refetches are held back.
     */
    private int mUndoableDeleteCount = 0;

    public PortalFragment() {
    }

    /**
     * Attaches the payload as the fragment arguments, and loadPayload later reads its
     * AlreadyInitiallyHidden flag.
     */
    public static PortalFragment create(Bundle payload) {
        try { General.Log.v(); } catch (Exception ex) {}

        PortalFragment fragment = new PortalFragment();

        fragment.setArguments(payload);

        return(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before the visibility check below, which depends on the restored flag.
        loadPayload();

        mPortalView = inflater.inflate(R.layout.portal_fragment, container, false);

        // For the initial station the portal starts invisible, and the first onDisable makes it
        // visible again.
        if (LocalModel.getIsInitialStation() && !mAlreadyInitiallyHidden) {
            mPortalView.setVisibility(View.INVISIBLE);
        }

        // Controls must exist before initializeState attaches listeners to the list.
        initializeControls();

        initializeState();

        return(mPortalView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enables as soon as the view exists, since the list and adapter are ready by then.
        onEnable();
    }

    @Override
    public void onEnable() {
        restoreAudioPlayerBar();

        String stationCode = LocalModel.getInitialStationCode();

        // When launched for an initial station, that station code is recorded as the feed menu
        // station.
        if (LocalModel.getIsInitialStation()) {
            LocalModel.setFeedMenuStationCode(stationCode);
        }
        // While the portal is still hidden for the initial station, the action bar and drawer are
        // left untouched.
        if (!LocalModel.getIsInitialStation() || mAlreadyInitiallyHidden) {
            configureActionBar();
            configureNavigationMenu();
        }

        // Each enable starts with no pending deletions and no checked rows.
        mUndoableDeleteCount = 0;

        mPortallist.clearChoices();
        mPortalViewAdapter.notifyDataSetChanged();

        if (!mAlreadyEnabled) {
            // Always true at this point, so the block below runs only once until onDisable clears
            // the flag.
            mAlreadyEnabled = !mAlreadyEnabled ? true : false;
            // Streaming station codes are cleared before the favorites are loaded and polling
            // starts.
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);
            // The returned string builds the rows right away. Because this fragment is passed as
            // the callback, fetch results later reach onFavoritesGetResult and onFeedResult, which
            // rebuild the rows again.
            String localFavoriteStations = getFavoriteStations();
            refreshView(localFavoriteStations);
            expireClipStreamCach();

            startMonitoringNetworkConnectivity();
        }
    }

    @Override
    public void onDisable() {
        // The first disable after a hidden start shows the portal after 250 ms and records that
        // the hidden start has happened, so the view is not hidden again.
        if (LocalModel.getIsInitialStation() && !mAlreadyInitiallyHidden) {
            (new Handler()).postDelayed(
                    new Runnable() {
                        public void run() {
                            mPortalView.setVisibility(View.VISIBLE);
                        }
                    }, 250);
            mAlreadyInitiallyHidden = true;
        }
        // Pending swipe dismissals go to discardUndo, and a failure there does not stop the rest
        // of the teardown.
        try { mPortallist.discardUndo(); } catch (Exception ex) {}

        stopPollingClipStream(this);
        stopMonitoringExpiringSoon();

        stopMonitoringNetworkConnectivity();

        // Clearing the flag lets the next onEnable reload the rows and restart monitoring.
        mAlreadyEnabled = false;
    }

    private void loadPayload() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing key yields false, so a new fragment hides itself for the initial station.
            mAlreadyInitiallyHidden = bundle.getBoolean("AlreadyInitiallyHidden");
        }
    }

    @Override
    public boolean canShowAudioPlayerBar() {
        return(true);
    }

    private void initializeControls() {
        // Tabs are looked up and shown only when podcasts are enabled. Otherwise mTabs stays null
        // and the list gets a search row instead.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
            mTabs = (TabsView) mPortalView.findViewById(R.id.tabs);
            mTabs.setBorderColor(getResources().getString(R.color.color_gray));
            mTabs.setTabSelectedColors(getResources().getString(R.color.color_gray), getResources().getString(R.color.color_white));
            mTabs.setTabUnselectedColors(getResources().getString(R.color.color_white), getResources().getString(R.color.color_black));
            mTabs.setVisibility(View.VISIBLE);
        }
        mPortalViewAdapter = new PortalViewAdapter(getMainActivity(), this, R.id.portallist);

        mPortallist = (EnhancedListView) mPortalView.findViewById(R.id.portallist);
        mPortallist.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
        mPortallist.setDividerHeight(1);
        mPortallist.setSmoothScrollbarEnabled(true);
        mPortallist.setAdapter(mPortalViewAdapter);
    }

    private void initializeState() {
        mPortallist.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clicks are routed by cell class, and views of any other class are
                        // ignored.
                        if (view instanceof PortalStationCell) {
                            onFavoriteStationClicked((PortalStationCell) view, position);
                        }
                        else if (view instanceof PortalStationAddCell) {
                            onAddFavoriteStationClicked((PortalStationAddCell) view, position);
                        }
                    }
                }
        );

        mPortallist.setDismissCallback(
                new EnhancedListView.OnDismissCallback() {
                    @Override
                    public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                        // Earlier dismissals go to discardUndo before this one is recorded.
                        mPortallist.discardUndo();

                        // Position of the last favorite slot, where an add cell refills the list
                        final int ceiling = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))) - ((!Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) ? 0 : 1);
                        // Example: with a maximum of 4 and the search row shown, favorites sit at
                        // positions 1 to 4, so ceiling is 4. Without the search row they sit at 0
                        // to 3, and ceiling is 3.
                        final JSONObject station = (JSONObject) mPortalViewAdapter.getItem(position);

                        // Removing the station and inserting an add cell at ceiling keeps the
                        // favorites section the same length.
                        mPortalViewAdapter.remove(station);
                        mPortalViewAdapter.insert(new PortalStationAddJSONObject(), ceiling);

                        // Counts the deletion as pending until undo or the delete callback
                        // resolves it.
                        mUndoableDeleteCount++;

                        return (new EnhancedListView.Undoable() {
                            @Override
                            public void undo() {
                                // Undo reverses the dismissal: the row now at ceiling is removed
                                // and the station goes back to its old position, which restores
                                // the section length.
                                mPortalViewAdapter.remove(mPortalViewAdapter.getItem(ceiling));
                                mPortalViewAdapter.insert(station, position);

                                // The pending count drops by one, never below zero, and favorites
                                // are fetched again only when none remain.
                                refreshFavoriteStationsPostDelete(mUndoableDeleteCount > 0 ? --mUndoableDeleteCount : 0);
                            }

                            @Override
                            public void discard() {
                                // Discarding commits the deletion through LibraryFragment with
                                // this fragment as the callback, so its outcome reaches
                                // onFavoritesDeleteResult or onFavoritesDeleteException.
                                LibraryFragment.deleteFavoriteStation(getResources(), PortalFragment.this, position, General.getText(station, "station_code"));
                            }
                        });
                    }
                }
        );

        mPortallist.setShouldSwipeCallback(
                new EnhancedListView.OnShouldSwipeCallback() {
                    @Override
                    public boolean onShouldSwipe(EnhancedListView listView, int position) {
                        // Rows whose locked text is true cannot be swiped. A missing key defaults
                        // to false, so such rows can be swiped.
                        return(!Boolean.valueOf(General.getText((JSONObject) mPortalViewAdapter.getItem(position), "locked", "false")));
                    }
                }
        );

        mPortallist.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        mPortallist.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        // The undo popup hides after 2000 ms.
        mPortallist.setUndoHideDelay(2000);

        mPortallist.setRequireTouchBeforeDismiss(false);
        // Swiping starts disabled and is turned on only when enableSwipeToDismiss is called
        // through IPortalFragment.
        mPortallist.disableSwipeToDismiss();
    }

    private void onFavoriteStationClicked(final PortalStationCell stationCell, final int position) {
        // The busy overlay and the cell's progress show at once, and the feed opens 100 ms later
        // on the handler.
        BusyView.Show(getMainActivity(), true, null);

        // Haptic failures are only logged, so they never block opening the station.
        try { if (stationCell.isHapticFeedbackEnabled()) { stationCell.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } }
        catch (Exception ex1) { try { General.Log.w(ex1.getMessage()); } catch (Exception ex2) {} }

        stationCell.showProgress(true);

        (new Handler()).postDelayed(
                new Runnable() {
                    public void run() {
                        // The station is read from the adapter when the runnable runs, not at
                        // click time.
                        JSONObject station = (JSONObject) mPortalViewAdapter.getItem(position);
                        String stationCode = General.getText(station, "station_code");
                        LocalModel.setFeedStationCode(stationCode);
                        LocalModel.setFeedMenuStationCode(stationCode);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                        bundle.putString("layout", General.getText(station, "layout", null));
                        bundle.putString("themeColor", General.getText(station, "theme_color", null));
                        bundle.putString("themeBackgroundColor", General.getText(station, "theme_background_color", null));

                        // Sponsored page values from the resolved station menu take precedence,
                        // and the cell's own values are used only when no menu resolves.
                        JSONObject stationMenu = LibraryFragment.resolveStationMenuJSON();

                        if (stationMenu != null) {
                            bundle.putString("sponsoredURL", General.getText(stationMenu, "sponsored_page_url", null));
                            bundle.putString("sponsoredTime", General.getText(stationMenu, "sponsored_page_time", null));
                        }
                        else {
                            bundle.putString("sponsoredURL", stationCell.getSponsoredPageURL());
                            bundle.putString("sponsoredTime", stationCell.getSponsoredPageTime());
                        }
                        getMainActivity().displayProminentContentPagingFeedFragment(bundle, true);
                    }
                }, 100L
        );
    }

    private void onAddFavoriteStationClicked(final PortalStationAddCell statioAddCell, final int position) {
        // When search is enabled (the default when unset), the busy overlay shows and search opens
        // 100 ms later. Otherwise the station picker opens at once with no overlay.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) {
            BusyView.Show(getMainActivity(), true, null);
            (new Handler()).postDelayed(
                    new Runnable() {
                        public void run() { getMainActivity().displayStationSearchFragment(true); }
                    }, 100L
            );
        }
        else {
            getMainActivity().displayStationFragment(true);
        }
    }

    @Override
    public void enableSwipeToDismiss() {
        mPortallist.enableSwipeToDismiss();
    }

    @Override
    public void disableSwipeToDismiss() {
        mPortallist.disableSwipeToDismiss();
    }

    private void refreshView(String localFavoriteStations) {
        // Each step relies on the positions set by the steps before it: header row, favorites, add
        // padding, clip cell, then polling.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) { includeTabs(); } else { includeSearch(); }

        includeFavoriteStations(localFavoriteStations);

        padWithAdd(localFavoriteStations);

        makeItRadioactive();

        // Clip stream polling restarts with station codes drawn from the same favorites string.
        refreshFeed(delimitidStationCodesFromFavoriteStations(localFavoriteStations));
    }

    private void includeTabs() {
        // Tabs are rebuilt from scratch on each refresh: My Stations is selected, Stations appears
        // only when search is enabled, and Podcasts always comes last. Any exception, such as
        // mTabs never having been looked up, leaves the tabs as they are.
        try { mTabs.clearTabs(); includeMyStationsTab(); if (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) { includeSearchStationsTab(); } includePodcastsTab(); } catch (Exception ex) {}
    }

    private void includeMyStationsTab() {
        mTabs.addTab(true, getResources().getString(R.string.tab_my_stations),
                new TabsView.ITabsCallbackInterface() {
                    // The selected tab is this portal, so clicking it does nothing.
                    public void onClick() {
                    }
                }
        );
    }

    private void includeSearchStationsTab() {
        mTabs.addTab(false, getResources().getString(R.string.tab_stations),
                new TabsView.ITabsCallbackInterface() {
                    public void onClick() {
                        // Shows the busy overlay, then opens the search fragment on the next
                        // handler pass.
                        BusyView.Show(getMainActivity(), true, null);

                        (new Handler()).post(
                                new Runnable() {
                                    public void run() {
                                        getMainActivity().displayStationSearchFragment(false, false);
                                    }
                                }
                        );
                    }
                }
        );
    }

    private void includePodcastsTab() {
        mTabs.addTab(false, getResources().getString(R.string.tab_podcasts),
                new TabsView.ITabsCallbackInterface() {
                    public void onClick() {
                        // Follows the same pattern as the Stations tab, opening the podcast view
                        // with an empty bundle.
                        BusyView.Show(getMainActivity(), true, null);

                        (new Handler()).post(
                                new Runnable() {
                                    public void run() {
                                        getMainActivity().displayPodcastFragment(new Bundle(), false);
                                    }
                                }
                        );
                    }
                }
        );
    }

    private void includeSearch() {
        // The search row is added only to an empty adapter, so it lands at position 0 once and
        // later refreshes leave it in place.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) && mPortalViewAdapter.getCount() == 0) {
            mPortalViewAdapter.add(new PortalSearchJSONObject());
        }
    }

    private void includeFavoriteStations(String localFavoriteStations) {
        if (localFavoriteStations != null && !localFavoriteStations.isEmpty()) {
            try {
                int offset = 0;

                // The search row occupies position 0 when podcasts are off and search is on, which
                // pushes every favorite down by one.
                if (!Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) {
                    offset = 1;
                }
                JSONArray stations = new JSONArray(localFavoriteStations);

                for(int i = 0; i < stations.length(); i++) {
                    int index = i + offset;
                    JSONObject station = stations.getJSONObject(i);
                    PortalStationJSONObject stationObject = new PortalStationJSONObject(station.toString());
                    // The tag holds the adapter position. It is set before the comparison so that
                    // old and new copies match when nothing else has changed.
                    stationObject.put("fade_out_tag", index);
                    PortalStationJSONObject oldStationObject = null;
                    boolean duplicate = false;

                    // An identical row at this index is kept as it is, and a different station row
                    // is removed so the new one can take its place.
                    try {
                        oldStationObject = (PortalStationJSONObject) mPortalViewAdapter.getItem(index);
                        if (oldStationObject.toString().equals(stationObject.toString())) { duplicate = true; }
                        else { mPortalViewAdapter.remove(oldStationObject); }
                    }
                    catch (Exception ex) {
                        // Reached when the row at index is not a station object, such as an add
                        // cell, or when index is past the end. Whatever JSONObject is there is
                        // removed, and an empty slot is simply skipped.
                        try {
                            JSONObject tmpStationObject = (JSONObject) mPortalViewAdapter.getItem(index);
                            mPortalViewAdapter.remove(tmpStationObject);
                        }
                        catch (Exception ex1) {}
                    }
                    // Example: favorites A and B over rows search, A, add, add. A at position 1
                    // matches and stays, and B replaces the add cell at position 2.
                    if (!duplicate) {
                        mPortalViewAdapter.insert(stationObject, index);
                    }
                    try {
                        // Expiry monitoring uses the favorites index i without the search offset,
                        // and onFeedExpiringSoon adds the offset back. Stations without
                        // now_playing throw here and are only logged.
                        JSONObject nowPlaying = station.getJSONObject("now_playing");
                        startMonitoringExpiringSoon(i, station, nowPlaying);
                    }
                    catch (Exception ex) {
                        try { General.Log.w(ex.getMessage()); } catch (Exception ex1) {}
                    }
                }
            }
            catch (Exception ex) {
                // A string that is not a JSON array leaves the rows unchanged.
                try { General.Log.w(ex.getMessage()); } catch (Exception ex1) {}
            }
        }
    }

    private void padWithAdd(String localFavoriteStations) {
        int offset = 0;

        if (!Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) {
            offset = 1;
        }
        // With no favorites, every slot up to the maximum (4 when unset) becomes an add cell,
        // replacing whatever was there.
        if (localFavoriteStations == null) {
            for(int i = 0; i < Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))); i++) {
                int index = i + offset;
                try { mPortalViewAdapter.remove(mPortalViewAdapter.getItem(index)); } catch (Exception ex) {}
                mPortalViewAdapter.insert(new PortalStationAddJSONObject(), index);
            }
        }
        else {
            try {
                JSONArray stations = new JSONArray(localFavoriteStations);
                // Example: with a maximum of 4, two favorites and the search row, add cells
                // replace rows 3 and 4. A list at or above the maximum gets none.
                for(int i = stations.length(); i < Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))); i++) {
                    int index = i + offset;
                    try { mPortalViewAdapter.remove(mPortalViewAdapter.getItem(index)); } catch (Exception ex) {}
                    mPortalViewAdapter.insert(new PortalStationAddJSONObject(), index);
                }
            }
            catch (JSONException ex) {
                // Unparseable favorites leave the slots as they are.
                try { General.Log.w(ex.getMessage()); } catch (Exception ex1) {}
            }
        }
    }

    private void makeItRadioactive() {
        if (Boolean.parseBoolean(LocalModel.getMAMSAppStationDetectEnabled(String.valueOf(false)))) {
            // Example: a maximum of 4 with the search row gives max 5, so once the list has five
            // rows the clip cell becomes the sixth. The count then exceeds max, so later refreshes
            // do not append it again.
            int cnt = mPortalViewAdapter.getCount();
            int max = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))) +
                    (!Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) ? 1 : 0);

            // Only append the clip cell once every favorite slot is filled
            if (cnt == max) {
                mPortalViewAdapter.add(new PortalClipJSONObject());
            }
        }
    }

    private void refreshFeed(String localDelimitedStationCodes) {
        startPollingClipStream(this, localDelimitedStationCodes);
    }

    @Override
    protected void onFeedExpiringSoon(int index, Long millisecondsLeft) {
        try {
            // The index is the position within the favorites array, so the search row offset is
            // added to reach the adapter position.
            int position = index + ((!Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) ? 1 : 0);
            // Removing and reinserting the station with fade_out_duration set makes the adapter
            // redraw that row. A row that is not a station, or a position out of range, is
            // silently skipped.
            PortalStationJSONObject station = (PortalStationJSONObject) mPortalViewAdapter.getItem(position);
            mPortalViewAdapter.remove(station);
            station.put("fade_out_duration", millisecondsLeft);
            mPortalViewAdapter.insert(station, position);
        }
        catch (Exception ex) {}
    }

    @Override
    protected void onFeedExpired(String[] stationCodes) {
        // Clearing the flag makes the next favorites fetch pass true, and that fetch runs unless
        // deletions are pending.
        mAlreadyRefreshing = false;

        refreshFavoriteStationsPostDelete(mUndoableDeleteCount);
    }

    @Override
    public void onFeedResult(String familyJSON) {
        LocalModel.setFavoriteStationsFeedFamily(familyJSON);
        // Tiles such as Podcasts are offered by the station menu of this feed family, which the
        // drawer built before it arrived could not see; the shown portal rebuilds its drawer.
        if (mAlreadyEnabled && (!LocalModel.getIsInitialStation() || mAlreadyInitiallyHidden)) { configureNavigationMenu(); }

        // Rows are rebuilt from the favorites held in LocalModel, which onFavoritesGetResult
        // updates.
        refreshView(LocalModel.getFavoriteStations());

        // The busy overlay is hidden only while the portal is enabled, after the current handler
        // work finishes.
        if (mAlreadyEnabled) { (new Handler()).post( new Runnable() { public void run() { BusyView.Hide(); } }); }
    }

    @Override
    public void onFeedException(Exception ex) {
        onGeneralPortalException(ex);
    }

    protected String getFavoriteStations() {
        String favortieStations = null;

        try {
            // Only the first call after the flag is cleared passes true, and repeated calls while
            // it is set pass false. If the call throws, the method returns null.
            if (!mAlreadyRefreshing) {
                mAlreadyRefreshing = true;
                favortieStations = BaseWebPollingFragment.getFavoriteStations(getResources(), this, true);
            }
            else {
                favortieStations = BaseWebPollingFragment.getFavoriteStations(getResources(), this, false);
            }
        }
        catch (Exception ex) {}

        return(favortieStations);
    }

    @Override
    public void onFavoritesGetResult(String favoriteStations) {
        // Results that arrive while deletions are pending are dropped, so a fetched list cannot
        // restore rows the user has swiped away but not yet settled.
        if (mUndoableDeleteCount == 0) {
            mAlreadyRefreshing = false;

            // The stored list is cut to the configured maximum before use.
            LocalModel.setFavoriteStations(trimToMaxFavoriteStations(favoriteStations));

            // Requests the feed family with this fragment as the callback. When getFeedFamily
            // returns false, the busy overlay is hidden here instead.
            if (!getFeedFamily(this, true)) { (new Handler()).post( new Runnable() { public void run() { BusyView.Hide(); } }); }
        }
    }

    @Override
    public void onFavoritesGetException(Exception ex) {
        onGeneralPortalException(ex);
    }

    private void refreshFavoriteStationsPostDelete(int undoableDeleteCount) {
        // Fetches favorites only when no deletions remain pending, and callers pass the count
        // after decrementing it.
        if (undoableDeleteCount < 1) {
            try {
                getFavoriteStations();
            }
            catch (Exception ex) {}
        }
    }

    @Override
    public void onFavoritesDeleteResult(Boolean success) {
        // A null result is treated as a failure. Either way the pending count is decremented,
        // never below zero, and the favorites are fetched again.
        if (success == null || !success) {
            getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        }
        refreshFavoriteStationsPostDelete(mUndoableDeleteCount > 0 ? --mUndoableDeleteCount : 0);
    }

    @Override
    public void onFavoritesDeleteException(Exception ex) {
        // After a failed delete the pending deletion count is decremented, never below zero, and
        // the favorites are fetched again.
        refreshFavoriteStationsPostDelete(mUndoableDeleteCount > 0 ? --mUndoableDeleteCount : 0);
        getMainActivity().onExceptionDialog(ex);
    }

    /**
     * Clip stream results need no handling here, and only failures are surfaced.
     */
    @Override
    public void onClipStreamResult(String stationCode, String clipStreamJSON, boolean playImmediately) {}

    @Override
    public void onClipStreamException(Exception ex) {
        onGeneralPortalException(ex);
    }

    private void onGeneralPortalException(Exception ex) {
        // Clears the refreshing flag so the retry fetch passes true again. The retry click
        // rebuilds the rows from a new favorites fetch.
        BusyView.Hide();

        mAlreadyRefreshing = false;

        onGeneralException(ex,
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(final android.view.View view) {
                        try { General.Log.v(); } catch (Exception ex) {}
                        refreshView(getFavoriteStations());
                    }
                }
        );
    }

    @Override
    public void onFadeViewInEnd(View view) {}

    @Override
    public void onFadeViewOutEnd(View view) {
        try {
            // The view tag holds the adapter position as a string, and a missing or non-numeric
            // tag throws and is only logged.
            int index = Integer.valueOf((String) view.getTag());

            PortalStationJSONObject station = (PortalStationJSONObject) mPortalViewAdapter.getItem(index);
            JSONObject nowPlaying = station.getJSONObject("now_playing");
            station.remove("fade_out_duration");
            // The now-playing entry falls back to the station tile image and the station name with
            // an empty subtitle. The fade duration is dropped so the row stops fading.
            String defaultArtwork = General.getText(station, "tile_url");
            nowPlaying.put("thumbnail-image", defaultArtwork);
            nowPlaying.put("clip-title", General.getText(nowPlaying, "radio-station"));
            nowPlaying.put("clip-subtitle", "");
            station.put("now_playing", nowPlaying);
            // Replacing the row redraws it, and a favorites fetch follows to pick up current data.
            mPortalViewAdapter.remove(mPortalViewAdapter.getItem(index));
            mPortalViewAdapter.insert(station, index);
            getFavoriteStations();
        }
        catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ex1) {}
        }
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {
    }

    @Override
    protected void onNetworkAvailable() {
        (new Handler()).postDelayed(
                new Runnable() {
                    public void run() {
                        // Waits 5 seconds and checks that the network is still available before
                        // rebuilding, so a brief reconnect does not trigger a refresh.
                        if (LocalModel.isNetworkAvailable()) {
                            refreshView(getFavoriteStations());
                        }
                    }
                }, 5000L
        );
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        getActionbar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM
        );

        // The action bar gets a white background and a custom title view in the app typeface, and
        // the title text is set only when podcasts are enabled.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));

        getActionbar().setCustomView(R.layout.portal_action_bar);
        getActionbar().setIcon(R.drawable.radio_icon);

        mTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());

        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
            mTitle.setText(R.string.app_name);
        }

        // Main activity actions that the portal does not use are switched off.
        getMainActivity().setClipListActionEnabled(false, false);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu() {
        ArrayList<MenuDrawerItem> menuItems = new ArrayList<>();

        try {
            // Feed menu items come from the stored clip menu JSON. A missing or empty value, or a
            // parse error, leaves only the optional opt-out items whose flags are enabled.
            String rawMenuItems = LocalModel.getMAMSClipMenuItems(null);

            if (rawMenuItems != null && rawMenuItems.length() > 0) {
                JSONObject parsedMenuItems = new JSONObject(rawMenuItems);

                if (parsedMenuItems != null) {
                    Collection<MenuDrawerItem> feedItems = getMainActivity().menuDrawerFeedItemsAt(parsedMenuItems);

                    if (feedItems != null && feedItems.size() > 0) { menuItems.addAll(feedItems); }
                }
            }
        }
        catch (JSONException ex) { try { General.Log.w(ex.getMessage()); } catch (Exception ex1) {} }

        if (LocalModel.nielsenRatingsEnabled()) { menuItems.add(getMainActivity().menuDrawerNielsonOptOutItem()); }
        if (LocalModel.quantcastEnabled()) { menuItems.add(getMainActivity().menuDrawerQuantcastItem()); }

        // The drawer is titled with the app name.
        getMainActivity().configureNavigationMenu(menuItems, getResources().getString(R.string.app_name), false, true);
    }
}
