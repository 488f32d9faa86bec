/*
 * Shows a list of stations parsed from the findable-feeds JSON held by LocalModel, and filters it
 * by a case-insensitive substring match over seven station fields. Tapping a station opens its
 * feed, or, when the "add" argument is true, posts it as a favorite and goes back. onCreateView
 * builds the list and its click handler before onViewCreated calls onEnable, which fills the list,
 * reads the arguments and then sets up the action bar, menu and tabs that depend on them. Four
 * fields hold the search state shared by searchStations, deactivateSearch and applySearchFilter. A
 * static nested manager prefetches station tile images in small random batches on timers.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.StationListViewAdapter;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.StationCell;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationSearchFragment
    extends BaseFragment
    implements IFavoritesModelPostCallback
{
    private View mStationSearchFragmentView;

    private ListView mStationList;
    private StationListViewAdapter mStationListViewAdapter = null;
    private TabsView mTabs;

    /**
     * When true, onEnable goes straight back instead of showing the list, and onDisable hides the
     * list 2500 ms later.
     */
    private boolean mAutomaticallyExit;
    /**
     * Read from the "add" argument in loadPayload; a missing key or missing arguments leave it
     * false, which means tapping a station opens its feed rather than adding a favorite.
     */
    private boolean mAdd;
    
    private TextView mTitle;
    private TextView mSubtitle;

    /**
     * Set true by deactivateSearch and reset by onBackPressed; while false, onEnable reloads the
     * stations and searchStations saves the query instead of filtering.
     */
    private boolean mSearchInitialized = false;
    /**
     * Unfiltered snapshot of the adapter's items, taken on the first filter after a reset so each
     * new query filters the full list rather than the previous result.
     */
    private JSONArray mSearchMasterList = null;
    /**
     * Last criteria applied, compared case-insensitively so a repeated query does no work;
     * onEnable and deactivateSearch set it to null so the next filter always runs.
     */
    private String mCurrentSearchCrieria = null;
    /**
     * Query that arrived before the search was initialized; deactivateSearch hands it back to the
     * activity and then clears it.
     */
    private String mSavedSearchCriteria = null;

    /**
     * Prefetches tile images by chaining one-shot timers, and all its state is static, so every
     * instance works on the same station array and position.
     */
    private static class DownloadImagesManager
    {
        private static Context mContext;
        private static JSONArray mStations;

        /**
         * Index of the last station handled; it starts at -1 so the first pre-increment lands on
         * index 0.
         */
        private static int mIndex = -1;

        static class DownloadImagesTask
            extends TimerTask
        {
            /**
             * Handles a batch of General.random(1, 5) stations and then schedules the next run, so
             * with 12 stations and batches of 5, 5 and 5 it covers indexes 0 to 4, then 5 to 9,
             * then 10 and 11, and the check at 12 returns and ends the chain.
             */
            public void run()
            {
                try { General.Log.v(); } catch (Exception exception) {}

                try
                {
                    if (LocalModel.isNetworkAvailable())
                    {
                        long iterations = General.random(1, 5);

                        for (int i = 0; i < iterations; i++)
                        {
                            // Reaching the end returns before the rescheduling below, which is the
                            // only normal way the chain stops.
                            if (++mIndex >= mStations.length())
                            {
                                return;
                            }

                            JSONObject station = mStations.getJSONObject(mIndex);
                            if (station != null)
                            {
                                String url = General.getText(station, "tile_url");

                                // The ImageView is only a target for the download call, so the
                                // shared image manager fetches the image even though nothing
                                // displays it.
                                ImageView imageView = new ImageView(mContext);

                                LocalModel.getSharedImageManager().download(url, -1, -1, imageView, null, null);
                            }
                        }
                    }

                    // Runs whether or not the network was available, so while offline the chain
                    // keeps waiting without moving the index; an exception thrown earlier skips
                    // this call and ends the chain.
                    new DownloadImagesManager(mIndex, mContext, mStations);
                }
                catch (Exception exception) {}
            }
        }

        /**
         * Starts a chain only while mContext is still null, so once a non-null context is stored,
         * later calls do nothing; the first batch runs after 2500 ms.
         */
        public DownloadImagesManager(Context context, JSONArray stations)
        {
            try { General.Log.v(); } catch (Exception exception) {}

            if (mContext == null)
            {
                mContext = context;
                mStations = stations;

                (new Timer()).schedule(new DownloadImagesTask(), 2500);
            }
        }

        /**
         * Carries the index forward to the next run and schedules it on a fresh Timer after a
         * random delay between 1000 and 10000 ms.
         */
        public DownloadImagesManager(int index, Context context, JSONArray stations)
        {
            try { General.Log.v(); } catch (Exception exception) {}

            mIndex = index;

            mContext = context;
            mStations = stations;

            long delay = General.random(1000, 10000);
            (new Timer()).schedule(new DownloadImagesTask(), delay);
        }
    }

    /**
     * Fragments need a public no-argument constructor so the platform can recreate them; arguments
     * go through create instead.
     */
    public StationSearchFragment()
    {
    }

    /**
     * Attaches the arguments read later by loadPayload, which is where the "add" flag comes from.
     */
    public static StationSearchFragment create(Bundle args)
    {
        try { General.Log.v(); } catch (Exception exception) {}

        StationSearchFragment stationSearchFragment = new StationSearchFragment();
        stationSearchFragment.setArguments(args);

        return stationSearchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch (Exception exception) {}

        // The view must be inflated before initializeControls and initializeState, which look up
        // the list inside it.
        mStationSearchFragmentView = inflater.inflate(R.layout.station_search_fragment, container, false);

        initializeControls();
        initializeState();

        return mStationSearchFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        try { General.Log.v(); } catch (Exception exception) {}

        onEnable();
    }

    @Override
    public void onEnable()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        // With the flag set, the fragment leaves at once and none of the setup below runs.
        if (mAutomaticallyExit)
        {
            getMainActivity().onBackPressed();
        }
        else
        {
            hideAudioPlayerBar();

            mStationList.clearChoices();
            notifyDataSetChanged();
            // Once a search has been set up the list is not reloaded here, so the master snapshot
            // stays valid when the fragment comes back.
            if (!mSearchInitialized)
            {
                refreshStations();
            }
            // Must run before configureNavigationMenu and initializeTabState, which both branch on
            // mAdd.
            loadPayload();
            configureActionBar();
            configureNavigationMenu();

            initializeTabState();
            
            // Clearing it makes the next applySearchFilter call run even if the query text has not
            // changed.
            mCurrentSearchCrieria = null;
            
            getMainActivity().setSearchHint(getResources().getString(R.string.action_search_stations_hint));
            getMainActivity().eventStationGuideStart();

            // The Handler is bound to the calling thread's looper, so hiding the busy view waits
            // until the current round of work on that thread has finished.
            Handler h = new Handler();
            h.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BusyView.Hide();
                    }
                }
            );
        }
    }

    @Override
    public void onDisable()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        getMainActivity().eventStationGuideStop();

        // The list is hidden only after a 2500 ms delay, leaving it visible while the fragment is
        // on its way out.
        if (mAutomaticallyExit)
        {
            (new Handler()).postDelayed
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mStationList.setVisibility(View.GONE);
                    }
                },
                2500
            );
        }
    }

    private void loadPayload()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        Bundle args = getArguments();

        if (args != null)
        {
            mAdd = args.getBoolean("add");
        }
    }

    /**
     * Resets the search so the next onEnable reloads the stations; with podcasts enabled and not
     * in add mode it starts navigation to the portal and returns false, otherwise it returns true.
     */
    @Override
    public boolean onBackPressed(boolean userInitiated)
    {
        try { General.Log.v(); } catch (Exception exception) {}

        mSearchInitialized = false;
        mSavedSearchCriteria = null;

        boolean handled = false;

        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && !mAdd)
        {
            tabMyStationsPerformClick();
        }
        else
        {
            handled = true;
        }

        return (handled);
    }

    /**
     * Creates the adapter, then styles the list with 1-pixel light gray dividers and a black
     * TextView as its empty view.
     */
    private void initializeControls()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        mStationListViewAdapter = new StationListViewAdapter(getMainActivity(), R.id.stationlist);

        TextView empty = new TextView(getMainActivity());
        empty.setBackgroundColor(Color.BLACK);

        mStationList = (ListView)mStationSearchFragmentView.findViewById(R.id.stationlist);
        mStationList.setFooterDividersEnabled(false);
        mStationList.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
        mStationList.setDividerHeight(1);
        mStationList.setEmptyView(empty);
        mStationList.setSmoothScrollbarEnabled(true);
        mStationList.setAdapter(mStationListViewAdapter);
        mStationList.setVisibility(View.VISIBLE);
    }

    /**
     * Item clicks give haptic feedback where enabled and show the row's progress indicator, then
     * act on the station in a posted runnable so the indicator can draw first.
     */
    private void initializeState()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        mStationList.setOnItemClickListener
        (
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    try { General.Log.v(); } catch (Exception exception) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                    catch (Exception exception)
                    {
                        try { General.Log.w(exception.getMessage()); } catch (Exception e) {}
                    }

                    ((StationCell)view).showProgress(true);

                    Handler h = new Handler();
                    h.post
                    (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Parses the item's string form into a new JSONObject, so a
                                    // malformed item throws JSONException, which skips to the back
                                    // press below.
                                    JSONObject station = new JSONObject(mStationListViewAdapter.getItem(position).toString());
                                    String feedStationCode = General.getText(station, "feed_code");

                                    // In browse mode it stores the feed code, passes the station's
                                    // layout, theme and sponsored-page values on to the feed
                                    // fragment, and returns early so no back press follows.
                                    if (!mAdd)
                                    {
                                        LocalModel.setFeedStationCode(feedStationCode);

                                        Bundle b = new Bundle();
                                        b.putSerializable("source", StationFeedStartSource.START_SOURCE_MORE_STATIONS);
                                        b.putString("layout", General.getText(station, "layout", null));
                                        b.putString("themeColor", General.getText(station, "theme_color", null));
                                        b.putString("themeBackgroundColor", General.getText(station, "theme_background_color", null));
                                        b.putString("sponsoredURL", General.getText(station, "sponsored_page_url", null));
                                        b.putString("sponsoredTime", General.getText(station, "sponsored_page_time", null));
                                        b.putString("station", feedStationCode);

                                        getMainActivity().displayProminentContentPagingFeedFragment(b, false);
                                        return;
                                    }
                                    else
                                    {
                                        // In add mode a station that is already a favorite is not
                                        // posted again, but both cases go back; the result of the
                                        // post arrives later in onFavoritesPostResult or
                                        // onFavoritesPostException.
                                        if (!getMainActivity().getIsFavoriteStation(feedStationCode))
                                        {
                                            BusyView.Show(getMainActivity(), true, null);

                                            LibraryFragment.addFavoriteStation(getResources(), StationSearchFragment.this, feedStationCode);
                                        }
                                    }
                                }
                                catch (JSONException exception)
                                {
                                }

                                getMainActivity().onBackPressed();
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Builds the tab bar only when podcasts are enabled and it has not been built yet, so repeated
     * onEnable calls do not add the tabs a second time.
     */
    private void initializeTabState()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && (mTabs == null))
        {
            mTabs = (TabsView)mStationSearchFragmentView.findViewById(R.id.tabs);

            // In add mode the tabs are never looked up, so mTabs stays null and the check above
            // runs again on each enable.
            if (!mAdd)
            {
                mTabs.setBorderColor(getResources().getString(R.color.color_gray));
                mTabs.setTabSelectedColors(getResources().getString(R.color.color_gray), getResources().getString(R.color.color_white));
                mTabs.setTabUnselectedColors(getResources().getString(R.color.color_white), getResources().getString(R.color.color_black));

                // Three tabs are added in order: My Stations, Stations and Podcasts, with true
                // passed only for Stations; each callback calls the matching PerformClick method.
                mTabs.addTab
                (
                    false,
                    getResources().getString(R.string.tab_my_stations),
                    new TabsView.ITabsCallbackInterface()
                    {
                        @Override
                        public void onClick()
                        {
                            try { General.Log.v(); } catch (Exception exception) {}
        
                            tabMyStationsPerformClick();
                        }
                    }
                );
                mTabs.addTab
                (
                    true,
                    getResources().getString(R.string.tab_stations),
                    new TabsView.ITabsCallbackInterface()
                    {
                        @Override
                        public void onClick()
                        {
                            try { General.Log.v(); } catch (Exception exception) {}

                            tabSearchStationsPerformClick();
                        }
                    }
                );
                mTabs.addTab
                (
                    false,
                    getResources().getString(R.string.tab_podcasts),
                    new TabsView.ITabsCallbackInterface()
                    {
                        @Override
                        public void onClick()
                        {
                            try { General.Log.v(); } catch (Exception exception) {}

                            tabPodcastsPerformClick();
                        }
                    }
                );
                mTabs.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the busy view first and posts the portal navigation so the indicator can appear before
     * the switch; the bundle tells the portal it starts already hidden.
     */
    private void tabMyStationsPerformClick()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        BusyView.Show(getMainActivity(), true, null);

        Handler h = new Handler();
        h.post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    Bundle b = new Bundle();
                    b.putBoolean("AlreadyInitiallyHidden", true);
                    getMainActivity().displayPortalFragment(b, false);
                }
            }
        );
    }

    /**
     * Only logs, so tapping the Stations tab changes nothing.
     */
    private void tabSearchStationsPerformClick()
    {
        try { General.Log.v(); } catch (Exception exception) {}
    }

    /**
     * Like tabMyStationsPerformClick, it shows the busy view and then posts the switch to the
     * podcast fragment with empty arguments.
     */
    private void tabPodcastsPerformClick()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        BusyView.Show(getMainActivity(), true, null);

        Handler h = new Handler();
        h.post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    getMainActivity().displayPodcastFragment(new Bundle(), false);
                }
            }
        );
    }

    /**
     * A null or empty feeds string leaves the adapter's current stations in place.
     */
    public void refreshStations()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        String stations = LocalModel.getMAMSFindableFeeds(null);

        if ((stations != null) && (stations.length() > 0))
        {
            mStationListViewAdapter.setStations(stations, false);
        }
    }

    /**
     * A blank or null query ends the search; a query that arrives before initialization is saved
     * and the activity's query is cleared, and deactivateSearch later replays the saved text
     * through setSearchQuery.
     */
    public void searchStations(String criteria)
    {
        try { General.Log.v(criteria); } catch (Exception exception) {}

        if ((criteria != null) && !criteria.trim().isEmpty())
        {
            if (mSearchInitialized)
            {
                // The scroll listener is removed before the list is filtered.
                mStationList.setOnScrollListener(null);

                applySearchFilter(criteria);
            }
            else
            {
                mSavedSearchCriteria = criteria;
                getMainActivity().clearSearchQuery(false);
            }
        }
        else
        {
            deactivateSearch();
        }
    }

    /**
     * Filtering with "" restores every station, because each field contains the empty string; the
     * master snapshot is dropped only afterwards, since a later snapshot taken from the adapter
     * would otherwise hold the filtered list.
     */
    public void deactivateSearch()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        mSearchInitialized = true;

        applySearchFilter("");

        mSearchMasterList = null;
        mCurrentSearchCrieria = null;

        if (mSavedSearchCriteria != null)
        {
            getMainActivity().setSearchQuery(mSavedSearchCriteria, false);

            mSavedSearchCriteria = null;
        }
    }

    /**
     * Compares the new criteria with the last one ignoring case, so going from "Rock" to "rock"
     * does nothing, while "ro" followed by "roc" filters again.
     */
    public void applySearchFilter(String criteria)
    {
        try { General.Log.v(); } catch (Exception exception) {}

        if (((mCurrentSearchCrieria == null) || !mCurrentSearchCrieria.toLowerCase().equals(criteria.toLowerCase())))
        {
            mCurrentSearchCrieria = criteria;

            String filter = criteria.trim().toLowerCase();

            if ((filter != null) & !filter.isEmpty())
            {
                // Only a non-empty filter is pushed back to the activity's search field, so
                // deactivating with "" leaves the field alone.
                getMainActivity().setSearchQuery(mCurrentSearchCrieria, true);
            }

            // Each filter starts from the same snapshot: typing "roc" after "ro" searches every
            // station again, not just the earlier matches.
            mSearchMasterList = (mSearchMasterList == null ? mStationListViewAdapter.getAllItems() : mSearchMasterList);

            JSONArray filteredStationList = new JSONArray();

            for (int i = 0; i < mSearchMasterList.length(); i++)
            {
                try
                {
                    JSONObject station = mSearchMasterList.getJSONObject(i);

                    String callSign = General.getText(station, "call_sign").trim().toLowerCase();
                    String category = General.getText(station, "category").trim().toLowerCase();
                    String format = General.getText(station, "format").trim().toLowerCase();
                    String frequency = General.getText(station, "frequency").trim().toLowerCase();
                    String frequencyBand = General.getText(station, "frequency_band").trim().toLowerCase();
                    String market = General.getText(station, "market").trim().toLowerCase();
                    String name = General.getText(station, "name").trim().toLowerCase();

                    // Any field containing the filter as a substring counts as a match, so "fm"
                    // matches a station whose frequency_band is "FM", and "101" matches a
                    // frequency of "101.1".
                    if (name.contains(filter) || callSign.contains(filter) || format.contains(filter) || category.contains(filter) || market.contains(filter) || frequency.contains(filter) || frequencyBand.contains(filter))
                    {
                        filteredStationList.put(station);
                    }
                }
                catch (JSONException exception)
                {
                    // A station that throws JSONException is logged and left out, and the loop
                    // goes on to the rest.
                    try { General.Log.w(exception.getMessage()); } catch (Exception e) {}
                }
            }

            // The adapter receives the result as a JSON string, which replaces the rows it shows.
            mStationListViewAdapter.setStations(filteredStationList.toString(), false);
        }
    }

    private void notifyDataSetChanged()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        mStationListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the stored favorites array, starting from an empty one when none is stored or it does
     * not parse, appends the new record and writes the whole array back.
     */
    private void favoriteStationAdded(String stationRecord)
    {
        try { General.Log.v(); } catch (Exception exception) {}

        if ((stationRecord != null) && !stationRecord.isEmpty())
        {
            JSONArray stations = new JSONArray();
            String favorites = LocalModel.getFavoriteStations();
            if (favorites != null)
            {
                try
                {
                    stations = new JSONArray(favorites);
                }
                catch (JSONException exception)
                {
                    try { General.Log.w(exception.getMessage()); } catch (Exception e) {}
                }
            }

            try
            {
                // An unparsable record is logged, and the existing favorites are written back
                // unchanged.
                stations.put(new JSONObject(stationRecord));
            }
            catch (JSONException exception)
            {
                try { General.Log.w(exception.getMessage()); } catch (Exception e) {}
            }

            LocalModel.setFavoriteStations(stations.toString());
        }
    }

    @Override
    public void onFavoritesPostResult(String stationRecord)
    {
        try { General.Log.v(); } catch (Exception exception) {}

        // A null record is treated as a failed post and reported with the general error message.
        if (stationRecord == null)
        {
            getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        }
        else
        {
            favoriteStationAdded(stationRecord);
        }
    }

    @Override
    public void onFavoritesPostException(Exception exception)
    {
        try { General.Log.v(); } catch (Exception e) {}

        getMainActivity().onExceptionDialog(exception);
    }

    /**
     * Parses the stations and starts the image prefetch; a null string does nothing, and malformed
     * JSON or any other exception is silently ignored.
     */
    public static void trickleDownloadImages(Context context, String stations)
    {
        try { General.Log.v(); } catch (Exception exception) {}

        if (stations != null)
        {
            try
            {
                JSONArray stationArray = new JSONArray(stations);
    
                if (stationArray != null)
                {
                    new DownloadImagesManager(context, stationArray);
                }
            }
            catch (Exception exception)
            {
            }
        }
    }

    @Override
    protected void onNetworkAvailable()
    {
    }

    @Override
    protected void onNetworkUnvailable()
    {
    }

    @Override
    protected void onAppPreferencesChanged(String key, String newValue)
    {
    }

    @Override
    protected void configureActionBar()
    {
        super.configureActionBar();

        try { General.Log.v(); } catch (Exception exception) {}

        // Shows a custom view together with the home icon and up arrow, on a white background.
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.station_search_action_bar);
        getActionbar().setIcon(R.drawable.radio_icon);

        // The subtitle row is looked up here and then hidden with empty text further down, so only
        // the title and the search icon show.
        View subtitleLayout = getActionbar().getCustomView().findViewById(R.id.sub_title);

        mTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());

        mSubtitle = (TextView)getActionbar().getCustomView().findViewById(R.id.sub_title_text);
        mSubtitle.setTypeface(LocalModel.getTypeface());
        mSubtitle.setSelected(true);

        TextView searchIcon = (TextView)getActionbar().getCustomView().findViewById(R.id.search_icon);
        // The search glyph is drawn as text in the app's icon typeface, at a size of 12.
        searchIcon.setTypeface(LocalModel.getClipAppTypeface());
        searchIcon.setText(getResources().getString(R.string.icon_search));
        searchIcon.setTextSize(12);

        mSubtitle.setText("");
        subtitleLayout.setVisibility(View.GONE);

        // Of the activity's actions, only search is turned on for this screen; the clip list, open
        // external, up and the two audio output actions are turned off.
        getMainActivity().setSearchActionEnabled(true);
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);

        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu()
    {
        try { General.Log.v(); } catch (Exception exception) {}

        // Starts empty; in add mode or with podcasts disabled the menu is configured with this
        // empty list.
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && !mAdd)
        {
            try
            {
                String menuItems = LocalModel.getMAMSClipMenuItems(null);
                if (menuItems != null && menuItems.length() > 0)
                {
                    // Menu items come from the clip menu JSON; malformed JSON is logged and the
                    // menu is still built with the optional items below.
                    JSONObject MAMSMenuItems = new JSONObject(menuItems);
                    if (MAMSMenuItems != null)
                    {
                        Collection<MenuDrawerItem> MAMSMenuItemsCollection = getMainActivity().menuDrawerFeedItemsAt(MAMSMenuItems);
                        if (MAMSMenuItemsCollection != null && MAMSMenuItemsCollection.size() > 0)
                        {
                            menuDrawerItems.addAll(MAMSMenuItemsCollection);
                        }
                    }
                }
            }
            catch (JSONException exception)
            {
                try { General.Log.w(exception.getMessage()); } catch (Exception e) {}
            }

            // Two optional items are appended after the feed items, each only when its LocalModel
            // flag is set.
            if (LocalModel.nielsenRatingsEnabled())
            {
                menuDrawerItems.add(getMainActivity().menuDrawerNielsonOptOutItem());
            }

            if (LocalModel.quantcastEnabled())
            {
                menuDrawerItems.add(getMainActivity().menuDrawerQuantcastItem());
            }

            // The full menu is configured with the app name as its title.
            getMainActivity().configureNavigationMenu(menuDrawerItems, getResources().getString(R.string.app_name), false, true);
        }
        else
        {
            getMainActivity().configureNavigationMenu(menuDrawerItems, true);
        }
    }
}
