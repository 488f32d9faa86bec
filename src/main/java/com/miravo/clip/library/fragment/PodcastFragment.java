/*
 * Shows a tabbed podcast browser: a main tab row that hands off to station screens, and sub tabs
 * that swap one ListView between a shows adapter (all shows or followed shows) and an episodes
 * adapter (downloaded episodes). The show catalog comes from a cached JSON string or a network
 * fetch. Static helpers flatten it and order it by category, station name and title, and the
 * result is kept in mAllShows. Search keeps the current tab's unfiltered list in mSearchMasterList
 * and rebuilds a filtered copy from it on each query, so the tab, search and list methods all
 * share that state. Static helpers also request show images a few at a time on timers.
 */
package com.miravo.clip.library.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.adapter.PodcastEpisodesViewAdapter;
import com.miravo.clip.library.adapter.PodcastShowsViewAdapter;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastEpisodeCell;
import com.miravo.clip.library.view.PodcastShowCell;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.PodcastModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.PodcastDownloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IPodcastModelCallback so the PodcastModelAdapter created in loadPodcasts can report
 * back through onPodcastResult and onPodcastApplicationException.
 */
public class PodcastFragment extends BaseFragment implements IPodcastModelCallback {
    private View mPodcastView = null;
    private TabsView mTabs = null;
    private TabsView mSubTabs = null;
    private PodcastShowsViewAdapter mPodcastShowsListViewAdapter = null;
    private PodcastEpisodesViewAdapter mPodcastEpisodesListViewAdapter = null;
    private ListView mPodcastListView = null;
    private ProgressBar mProgressBar = null;
    private TextView mEmptyView = null;
    /**
     * Colors from the launch arguments, normalized to start with "#". They stay null when absent
     * or blank, and are forwarded to the episodes and detail screens.
     */
    private String mBackgroundColor = null;
    private String mTextColor = null;
    /**
     * Values stored as the mSubTabs view tag to record the selected sub tab. They are not tab
     * positions, and a null tag is read as All Shows.
     */
    private static final int SUB_TAB_ALL_SHOWS = 0;
    private static final int SUB_TAB_MY_SHOWS = 1;
    private static final int SUB_TAB_DOWNLOADS = 2;
    /**
     * Stays false until deactivateSearch first runs. Before that, a non-empty query is only
     * remembered; afterwards, each sub tab switch reapplies mCurrentSearchCrieria.
     */
    private boolean mSearchInitialized = false;
    /**
     * Unfiltered list for the current sub tab that every search filters from, so narrowing or
     * widening a query never works on an already filtered result. Null means it is taken again
     * from the adapter on the next filter.
     */
    private JSONArray mSearchMasterList = null;
    private String mCurrentSearchCrieria = null;
    /**
     * Sorted, flattened show catalog; null until a podcast list has been parsed.
     */
    private JSONArray mAllShows = null;

    /**
     * Storing the payload as fragment arguments lets loadPayload read the colors later through
     * getArguments.
     */
    public static PodcastFragment create(Bundle payload) {
        PodcastFragment fragment = null;
        // Every logging call in this class sits in its own try block, so an exception thrown by
        // logging is swallowed and never stops the surrounding method.
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        fragment = new PodcastFragment();
        fragment.setArguments(payload);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // initializeControls must run before initializeState, because the tab and list listeners
        // are attached to the views it looks up.
        mPodcastView = inflater.inflate(R.layout.podcast_fragment, container, false);
        initializeControls();
        initializeState();
        return mPodcastView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // loadPodcasts runs before onEnable so that, when a cached list exists, mAllShows is
        // already filled when refreshSubtabState fills the list. Otherwise the list is filled
        // again from onPodcastResult once the fetch returns.
        loadPayload();
        loadPodcasts();
        onEnable();
    }

    @Override
    public boolean onBackPressed(boolean appConfirmedExit) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Drops the episode receivers, then switches to the portal screen the same way the My
        // Stations tab does, and returns false.
        mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
        tabMyStationsPerformClick();
        return false;
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Sets up the screen each time it becomes active. refreshSubtabState re-runs the selected
        // sub tab's click, so its list is rebuilt from current data and the current search.
        hideAudioPlayerBar();
        configureActionBar();
        configureNavigationMenu();
        refreshSubtabState();
        startMonitoringNetworkConnectivity();
        getMainActivity().eventPodcastGuideStart();
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Undoes onEnable's network monitoring and guide event, and pushes out the show and
        // episode impressions collected while the screen was active.
        stopMonitoringNetworkConnectivity();
        getMainActivity().eventPodcastGuideStop();
        getMainActivity().flushPodcastShowImpressions();
        getMainActivity().flushPodcastEpisodeImpressions();
    }

    private void loadPayload() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        Bundle payload = getArguments();
        if (payload != null) {
            String backgroundColor = payload.getString("background_color");
            if (backgroundColor != null) {
                // A value without "#" gains one, so "FF8800" becomes "#FF8800". A blank or
                // whitespace-only value leaves the field null.
                if (backgroundColor.trim().length() > 0) {
                    if (!backgroundColor.contains("#")) {
                        backgroundColor = String.format("#%s", backgroundColor);
                    }
                    mBackgroundColor = backgroundColor;
                }
            }
            // Same normalization as the background color, applied to the text color.
            String textColor = payload.getString("text_color");
            if (textColor != null) {
                if (textColor.trim().length() > 0) {
                    if (!textColor.contains("#")) {
                        textColor = String.format("#%s", textColor);
                    }
                    mTextColor = textColor;
                }
            }
        }
    }

    private void initializeControls() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mTabs = (TabsView) mPodcastView.findViewById(R.id.tabs);
        // TabsView receives its colors as strings read from color resources. The main tabs and the
        // sub tabs differ only in their unselected colors.
        mTabs.setBorderColor(getResources().getString(R.color.color_gray));
        mTabs.setTabSelectedColors(getResources().getString(R.color.color_gray), getResources().getString(R.color.color_white));
        mTabs.setTabUnselectedColors(getResources().getString(R.color.color_white), getResources().getString(R.color.color_black));
        mSubTabs = (TabsView) mPodcastView.findViewById(R.id.sub_tabs);
        mSubTabs.setBorderColor(getResources().getString(R.color.color_gray));
        mSubTabs.setTabSelectedColors(getResources().getString(R.color.color_gray), getResources().getString(R.color.color_white));
        mSubTabs.setTabUnselectedColors(getResources().getString(R.color.color_light_gray), getResources().getString(R.color.color_gray));
        // Both adapters are built once and swapped in and out of the single list. The episodes
        // adapter gets setDownloadsView(true) before it is ever shown.
        mPodcastShowsListViewAdapter = new PodcastShowsViewAdapter(getMainActivity(), this, R.id.podcast_list);
        mPodcastEpisodesListViewAdapter = new PodcastEpisodesViewAdapter(getMainActivity(), R.id.podcast_list, this);
        mPodcastEpisodesListViewAdapter.setDownloadsView(true);
        mPodcastListView = (ListView) mPodcastView.findViewById(R.id.podcast_list);
        // The divider color is parsed from the gray resource string and drawn one pixel high.
        mPodcastListView.setDivider(new ColorDrawable(Color.parseColor(getResources().getString(R.color.color_gray))));
        mPodcastListView.setDividerHeight(1);
        mPodcastListView.setSmoothScrollbarEnabled(true);
        mEmptyView = (TextView) mPodcastView.findViewById(R.id.empty);
        // ListView shows mEmptyView whenever the current adapter is empty. The message itself is
        // set per tab in applySearchFilter.
        mPodcastListView.setEmptyView(mEmptyView);
        mProgressBar = (ProgressBar) mPodcastView.findViewById(R.id.progress_bar);
        // Hidden until loadPodcasts has to fetch the catalog from the network.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void initializeState() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        initializeTabState();
        initializeSubTabState();
        // One click listener serves every sub tab. Show rows open that show's episodes, while rows
        // in Downloads expand or collapse their extra controls.
        mPodcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                if (isSubTabAllShowsSelected() || isSubTabMyShowsSelected()) {
                    onDisplayPodcastEpisodes(view);
                } else if (isSubTabDownloadsSelected()) {
                    onDisplayPodcastDownloads(view);
                }
            }
        });
    }

    private void initializeTabState() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Podcasts is added last and is the only main tab created selected.
        includeMyStationsTab();
        includeSearchStationsTab();
        includePodcastsTab();
    }

    private void includeMyStationsTab() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mTabs.addTab(false, getResources().getString(R.string.tab_my_stations), new TabsView.ITabsCallbackInterface() {
            public void onClick() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                tabMyStationsPerformClick();
            }
        });
    }

    private void includeSearchStationsTab() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mTabs.addTab(false, getResources().getString(R.string.tab_stations), new TabsView.ITabsCallbackInterface() {
            public void onClick() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                tabSearchStationsPerformClick();
            }
        });
    }

    private void includePodcastsTab() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mTabs.addTab(true, getResources().getString(R.string.tab_podcasts), new TabsView.ITabsCallbackInterface() {
            public void onClick() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                tabPodcastsPerformClick();
            }
        });
    }

    /**
     * Leaves for the portal screen. Receivers go first, then the busy view is shown, and the
     * fragment switch is posted so it runs after the current click handling returns.
     */
    private void tabMyStationsPerformClick() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
        BusyView.Show(getMainActivity(), true, null);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bundle payload = new Bundle();
                payload.putBoolean("AlreadyInitiallyHidden", true);
                getMainActivity().displayPortalFragment(payload, false);
            }
        });
    }

    /**
     * Same sequence as the My Stations tab, but it opens station search instead.
     */
    private void tabSearchStationsPerformClick() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
        BusyView.Show(getMainActivity(), true, null);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getMainActivity().displayStationSearchFragment(false, false);
            }
        });
    }

    /**
     * Podcasts is the tab already shown, so clicking it only logs.
     */
    private void tabPodcastsPerformClick() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
    }

    private void initializeSubTabState() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        includeAllShowsSubTab();
        includeMyShowsSubTab();
        // Downloads appears only when the remote setting parses as "true" (case ignored, null
        // counts as false) and the device runs API 21 or higher. Without that tab, the tag never
        // becomes SUB_TAB_DOWNLOADS.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEpisodeDownloadsAllowed())) {
            if (Build.VERSION.SDK_INT >= 21) {
                includeDownloadsSubTab();
            }
        }
    }

    private void includeAllShowsSubTab() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // All Shows is created selected, matching the null tag that isSubTabAllShowsSelected
        // treats as All Shows.
        mSubTabs.addTab(true, getResources().getString(R.string.sub_tab_podcast_all_shows), new TabsView.ITabsCallbackInterface() {
            public void onClick() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                subTabAllShowsPerformClick();
            }
        });
    }

    private void includeMyShowsSubTab() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mSubTabs.addTab(false, getResources().getString(R.string.sub_tab_podcast_my_shows), new TabsView.ITabsCallbackInterface() {
            public void onClick() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                subTabMyShowsPerformClick();
            }
        });
    }

    private void includeDownloadsSubTab() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mSubTabs.addTab(false, getResources().getString(R.string.sub_tab_podcast_downloads), new TabsView.ITabsCallbackInterface() {
            public void onClick() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                subTabDownloadsPerformClick();
            }
        });
    }

    private void refreshSubtabState() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Re-runs the click for whichever sub tab the tag names, which reloads its list and
        // reapplies the search. With a null tag, the All Shows branch runs.
        if (isSubTabAllShowsSelected()) {
            subTabAllShowsPerformClick();
        } else if (isSubTabMyShowsSelected()) {
            subTabMyShowsPerformClick();
        } else if (isSubTabDownloadsSelected()) {
            subTabDownloadsPerformClick();
        }
    }

    private boolean isSubTabAllShowsSelected() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // A null tag counts as All Shows, so before any sub tab click the screen behaves as if All
        // Shows were chosen.
        return ((mSubTabs.getTag() == null) || (((Integer) mSubTabs.getTag()).intValue() == SUB_TAB_ALL_SHOWS));
    }

    private void subTabAllShowsPerformClick() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // deselect is true when the tag is null or names another tab. On the first call, the tag
        // is null, so deselect is true and the shows adapter is set, even though
        // isSubTabAllShowsSelected already returns true.
        boolean deselect = !((mSubTabs.getTag() != null) && (isSubTabAllShowsSelected()));
        mSubTabs.setTag(SUB_TAB_ALL_SHOWS);
        // The adapter is replaced when another adapter is showing or the tab changed, and episode
        // receivers are dropped before the shows adapter takes over.
        if ((mPodcastListView.getAdapter() != mPodcastShowsListViewAdapter) || (deselect == true)) {
            mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
            mPodcastListView.setAdapter(mPodcastShowsListViewAdapter);
        }
        // The full catalog becomes the search master list, so a later query filters all shows.
        // This runs on every call, even when the tab was already selected.
        mPodcastShowsListViewAdapter.setShows((mSearchMasterList = mAllShows));
        // With no stored criteria, search(null) goes to deactivateSearch, which sets this tab's
        // empty-list message and shows the whole list.
        if (mSearchInitialized) {
            search(mCurrentSearchCrieria);
        }
    }

    private boolean isSubTabMyShowsSelected() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        return ((mSubTabs.getTag() != null) && (((Integer) mSubTabs.getTag()).intValue() == SUB_TAB_MY_SHOWS));
    }

    private void subTabMyShowsPerformClick() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Unlike All Shows, a null tag already yields deselect true here, since
        // isSubTabMyShowsSelected returns false for it.
        boolean deselect = !isSubTabMyShowsSelected();
        mSubTabs.setTag(SUB_TAB_MY_SHOWS);
        if ((mPodcastListView.getAdapter() != mPodcastShowsListViewAdapter) || (deselect == true)) {
            mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
            mPodcastListView.setAdapter(mPodcastShowsListViewAdapter);
        }
        // The master list is the followed subset of the catalog, rebuilt from the cached
        // subscriptions on every call.
        mPodcastShowsListViewAdapter.setShows((mSearchMasterList = applyMyShowsFilter(mAllShows)));
        if (mSearchInitialized) {
            search(mCurrentSearchCrieria);
        }
    }

    private boolean isSubTabDownloadsSelected() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        return ((mSubTabs.getTag() != null) && (((Integer) mSubTabs.getTag()).intValue() == SUB_TAB_DOWNLOADS));
    }

    private void subTabDownloadsPerformClick() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        boolean deselect = !isSubTabDownloadsSelected();
        mSubTabs.setTag(SUB_TAB_DOWNLOADS);
        // Receivers are registered only while the episodes adapter is shown. The show tabs, the
        // main tabs and the back action unregister them, so switching tabs keeps the register and
        // unregister calls paired.
        if ((mPodcastListView.getAdapter() != mPodcastEpisodesListViewAdapter) || (deselect == true)) {
            // Collapses any expanded row before the episodes adapter registers its receivers and
            // is shown again.
            mPodcastEpisodesListViewAdapter.collapseExtras();
            mPodcastEpisodesListViewAdapter.registerBroadcastRecievers();
            mPodcastListView.setAdapter(mPodcastEpisodesListViewAdapter);
        }
        // The downloaded episodes become the master list. Searching them uses the episode keys in
        // applyDownloadsSearchFilter, not the show keys.
        mPodcastEpisodesListViewAdapter.setEpisodes((mSearchMasterList = PodcastDownloader.getDownloads()));
        if (mSearchInitialized) {
            search(mCurrentSearchCrieria);
        }
    }

    /**
     * Maps the tag to the sub tab's display string, which is used as the tab value in the episodes
     * payload and in show impressions.
     */
    public String getTabName() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        String tab = null;
        if (isSubTabAllShowsSelected()) {
            tab = getResources().getString(R.string.sub_tab_podcast_all_shows);
        } else if (isSubTabMyShowsSelected()) {
            tab = getResources().getString(R.string.sub_tab_podcast_my_shows);
        } else if (isSubTabDownloadsSelected()) {
            tab = getResources().getString(R.string.sub_tab_podcast_downloads);
        }
        return tab;
    }

    public void search(String criteria) {
        try {
            General.Log.v(criteria);
        } catch (Exception ignored) {
        }
        // There are three cases. A blank or null query clears the search. A non-blank query
        // filters once search is initialized. Before that, the query is only stored and the
        // activity's search field is cleared, without filtering.
        if ((criteria == null) || criteria.trim().isEmpty()) {
            deactivateSearch();
        } else if (mSearchInitialized) {
            applySearchFilter(criteria);
        } else {
            mCurrentSearchCrieria = criteria;
            getMainActivity().clearSearchQuery(false);
        }
    }

    public void deactivateSearch() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Marks search as initialized, then filters with an empty string. Since contains("") is
        // true for every string, every item of the master list passes, and the tab's full list and
        // empty-list message are restored. The master list and criteria are cleared afterwards, so
        // the next filter snapshots the adapter's items again.
        mSearchInitialized = true;
        applySearchFilter("");
        mSearchMasterList = null;
        mCurrentSearchCrieria = null;
    }

    public void applySearchFilter(String criteria) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Jumps back to the first row only when a non-empty query differs from the previous one,
        // so re-applying the same query keeps the scroll position.
        if (!TextUtils.isEmpty(criteria)) {
            if ((mCurrentSearchCrieria == null) || (!mCurrentSearchCrieria.equals(criteria))) {
                mPodcastListView.setSelection(0);
            }
        }
        mCurrentSearchCrieria = criteria;
        // The query is trimmed and lowercased, and the filters lowercase each field too, so
        // matching ignores case. For example, "  News " becomes "news" and matches a station named
        // "NEWS 88".
        String query = criteria.trim().toLowerCase();
        if (query != null & !query.isEmpty()) {
            // The activity's search field receives the untrimmed criteria only when the query has
            // text.
            getMainActivity().setSearchQuery(mCurrentSearchCrieria, true);
        }
        if (isSubTabAllShowsSelected()) {
            try {
                General.Log.v();
            } catch (Exception ignored) {
            }
            // The empty-list message names the query when one is set. Otherwise it says the tab
            // has nothing, worded per tab.
            mEmptyView.setText(
                    TextUtils.isEmpty(mCurrentSearchCrieria) ?
                            getResources().getString(R.string.general_warning_no_podcast_shows) :
                            String.format(getResources().getString(R.string.general_warning_no_podcast_shows_match), mCurrentSearchCrieria));
            applyShowsSearchFilter(query);
        } else if (isSubTabMyShowsSelected()) {
            try {
                General.Log.v();
            } catch (Exception ignored) {
            }
            mEmptyView.setText(
                    TextUtils.isEmpty(mCurrentSearchCrieria) ?
                            getResources().getString(R.string.general_warning_not_following_podcast_shows) :
                            String.format(getResources().getString(R.string.general_warning_no_podcast_shows_match), mCurrentSearchCrieria));
            applyShowsSearchFilter(query);
        } else if (isSubTabDownloadsSelected()) {
            try {
                General.Log.v();
            } catch (Exception ignored) {
            }
            mEmptyView.setText(
                    TextUtils.isEmpty(mCurrentSearchCrieria) ?
                            getResources().getString(R.string.general_warning_no_podcast_episode_downloads) :
                            String.format(getResources().getString(R.string.general_warning_no_podcast_episodes_match), mCurrentSearchCrieria));
            applyDownloadsSearchFilter(query);
        }
    }

    public void applyShowsSearchFilter(String query) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // If no master list exists yet, the adapter's current items are captured as one before
        // filtering.
        mSearchMasterList = (mSearchMasterList == null) ? mPodcastShowsListViewAdapter.getAllItems() : mSearchMasterList;
        if (mSearchMasterList != null) {
            // A show is added once, at the first field that contains the query, so no show appears
            // twice. Fields are checked in order from station data through title to description.
            JSONArray filteredPodcastList = new JSONArray();
            try {
                for (int i = 0; i < mSearchMasterList.length(); i++) {
                    JSONObject show = mSearchMasterList.getJSONObject(i);
                    String stationName = General.getText(show, "station_name").trim().toLowerCase();
                    String stationCallSign = General.getText(show, "station_call_sign").trim().toLowerCase();
                    String stationFormat = General.getText(show, "station_format").trim().toLowerCase();
                    String stationMarket = General.getText(show, "station_market").trim().toLowerCase();
                    String stationCategory = General.getText(show, "station_category").trim().toLowerCase();
                    String category = General.getText(show, "category").trim().toLowerCase();
                    String title = General.getText(show, "title").trim().toLowerCase();
                    String subtitle = General.getText(show, "subtitle").trim().toLowerCase();
                    String description = General.getText(show, "description").trim().toLowerCase();
                    if (stationName.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (stationCallSign.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (stationFormat.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (stationMarket.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (stationCategory.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (category.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (title.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (category.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (subtitle.contains(query)) {
                        filteredPodcastList.put(show);
                    } else if (description.contains(query)) {
                        filteredPodcastList.put(show);
                    }
                }
            } catch (JSONException ignored) {
            }
            mPodcastShowsListViewAdapter.setShows(filteredPodcastList);
        }
    }

    public void applyDownloadsSearchFilter(String query) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Same snapshot rule as for shows, using the episodes adapter's items.
        mSearchMasterList = mSearchMasterList == null ? mPodcastEpisodesListViewAdapter.getAllItems() : mSearchMasterList;
        if (mSearchMasterList != null) {
            JSONArray filteredEpisodeList = new JSONArray();
            try {
                for (int i = 0; i < mSearchMasterList.length(); i++) {
                    JSONObject podcast = mSearchMasterList.getJSONObject(i);
                    // Downloaded episodes store their fields under these full key strings, not
                    // under the show keys used for the shows tabs.
                    String category = General.getText(podcast, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY").trim().toLowerCase();
                    String title = General.getText(podcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE").trim().toLowerCase();
                    String subtitle = General.getText(podcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE").trim().toLowerCase();
                    String description = General.getText(podcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION").trim().toLowerCase();
                    // The description goes through General.cleanText after lowercasing, before it
                    // is matched.
                    description = General.cleanText(description);
                    if (category.contains(query)) {
                        filteredEpisodeList.put(podcast);
                    } else if (title.contains(query)) {
                        filteredEpisodeList.put(podcast);
                    } else if (subtitle.contains(query)) {
                        filteredEpisodeList.put(podcast);
                    } else if (description.contains(query)) {
                        filteredEpisodeList.put(podcast);
                    }
                }
            } catch (JSONException ignored) {
            }
            mPodcastEpisodesListViewAdapter.setEpisodes(filteredEpisodeList);
        }
    }

    /**
     * Requests show images in small batches on timers. All of its state is static, so every
     * instance and task shares one list, one context and one position.
     */
    private static class DownloadImagesManager {
        private static Context mContext = null;
        private static JSONArray mPodcasts = null;
        /**
         * Position of the last requested show. Starting at -1 means the first task begins at index
         * 0, because the task increments before reading.
         */
        private static int mIndex = -1;

        public DownloadImagesManager(Context context, JSONArray podcasts) {
            try {
                General.Log.v();
            } catch (Exception ignored) {
            }
            // Only the first call starts a chain: once mContext is set, later calls to this
            // constructor do nothing, and nothing here resets it. The first batch runs 2500 ms
            // later.
            if (mContext == null) {
                mContext = context;
                mPodcasts = podcasts;
                new Timer().schedule(new DownloadImagesTask(), (long) 2500);
            }
        }

        /**
         * Continues a chain by storing the position reached and scheduling the next batch. The
         * delay comes from General.random(1000, 10000) and is read as milliseconds by
         * Timer.schedule.
         */
        public DownloadImagesManager(int index, Context context, JSONArray podcasts) {
            try {
                General.Log.v();
            } catch (Exception ignored) {
            }
            mIndex = index;
            mContext = context;
            mPodcasts = podcasts;
            long randomDelay = General.random(1000, 10000);
            new Timer().schedule(new DownloadImagesTask(), randomDelay);
        }

        static class DownloadImagesTask extends TimerTask {
            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                try {
                    // When no network is available, no images are requested, but the chain still
                    // schedules another attempt below.
                    if (LocalModel.isNetworkAvailable()) {
                        // Each batch takes a count from General.random(1, 5) and advances mIndex
                        // once per requested image.
                        long randomMax = General.random(1, 5);
                        for (int i = 0; i < randomMax; i++) {
                            mIndex++;
                            // Reaching the end of the list returns without scheduling another
                            // manager, which ends the chain.
                            if (mIndex >= mPodcasts.length()) {
                                // all images requested, stop trickling
                                return;
                            } else {
                                JSONObject podcast = mPodcasts.getJSONObject(mIndex);
                                if (podcast != null) {
                                    String imageURL = General.getText(podcast, "image_url");
                                    // Each image is downloaded at 360 by 360 into a new ImageView
                                    // that is not attached to any layout.
                                    ImageView imageView = new ImageView(mContext);
                                    LocalModel.getSharedImageManager().download(imageURL, 360, 360, imageView, null, null);
                                }
                            }
                        }
                    }
                    // Each task schedules the next one. An exception skips this line, which ends
                    // the chain.
                    new DownloadImagesManager(mIndex, mContext, mPodcasts);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Keeps shows whose ID appears in the cached subscriptions; the ID is built by
     * getPodcastShowID from the episodes URL and the station call sign. Returns an empty array
     * when nothing is subscribed, and on any exception, such as a null catalog before loading.
     */
    public JSONArray applyMyShowsFilter(JSONArray podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        JSONArray filteredPodcasts = new JSONArray();
        try {
            ArrayList<String> podcastShowsSubscribed = getCachedPodcastShowsSubscribed();
            if (podcastShowsSubscribed.size() > 0) {
                for (int i = 0; i < podcasts.length(); i++) {
                    JSONObject podcastShow = podcasts.getJSONObject(i);
                    if (podcastShow != null) {
                        String feedUrl = General.getText(podcastShow, "episodes_url");
                        if (!TextUtils.isEmpty(feedUrl)) {
                            String callSign = General.getText(podcastShow, "station_call_sign");
                            if (callSign != null) {
                                String podcastShowID = getPodcastShowID(feedUrl, callSign);
                                if (!TextUtils.isEmpty(podcastShowID)) {
                                    if (podcastShowsSubscribed.contains(podcastShowID)) {
                                        filteredPodcasts.put(podcastShow);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return filteredPodcasts;
    }

    /**
     * Orders shows in three passes: by category, then by station name within each category, then
     * by title within each run of equal station and category. Each later pass relies on the
     * previous one having placed equal keys next to each other.
     */
    public static JSONArray sortPodcasts(JSONArray podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        JSONArray filteredPodcasts = sortAndFilterPodcastsByCategory(podcasts);
        filteredPodcasts = sortFilteredPodcastCategoriesByStationName(filteredPodcasts);
        filteredPodcasts = sortFilteredPodcastCategoriesAndStationNamesByTitle(filteredPodcasts);
        return filteredPodcasts;
    }

    /**
     * Flattens stations into shows. Each station's "podcasts" entries get the station's name, feed
     * code, call sign, format, market and category copied under station_ keys, and a missing
     * category becomes "Other". The input show objects are changed in place, and any exception
     * yields an empty array.
     */
    private static JSONArray sortAndFilterPodcastsByCategory(JSONArray podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        JSONArray filteredPodcasts = new JSONArray();
        try {
            List<String> categories = new ArrayList<String>();
            for (int i = 0; i < podcasts.length(); i++) {
                JSONObject stationPodcast = podcasts.getJSONObject(i);
                String stationName = General.getText(stationPodcast, "name");
                String stationFeedCode = General.getText(stationPodcast, "feed_code");
                String stationCallSign = General.getText(stationPodcast, "call_sign");
                String stationFormat = General.getText(stationPodcast, "format");
                String stationMarket = General.getText(stationPodcast, "market");
                String stationCategory = General.getText(stationPodcast, "category");
                JSONArray showPodcasts = General.getJSONArray("podcasts", stationPodcast);
                for (int p = 0; p < showPodcasts.length(); p++) {
                    JSONObject showPodcast = showPodcasts.getJSONObject(p);
                    // Category names are collected without duplicates, so each is sorted and
                    // scanned once.
                    String category = General.getText(showPodcast, "category", "Other");
                    if (!categories.contains(category)) {
                        categories.add(category);
                    }
                    showPodcast.put("station_name", stationName);
                    showPodcast.put("station_feed_code", stationFeedCode);
                    showPodcast.put("station_call_sign", stationCallSign);
                    showPodcast.put("station_format", stationFormat);
                    showPodcast.put("station_market", stationMarket);
                    showPodcast.put("station_category", stationCategory);
                    showPodcast.put("category", category);
                    filteredPodcasts.put(showPodcast);
                }
            }
            filteredPodcasts = sortFilteredPodcastsByCategory(categories, filteredPodcasts);
        } catch (Exception ignored) {
            filteredPodcasts = new JSONArray();
        }
        return filteredPodcasts;
    }

    /**
     * Sorts the distinct categories, then for each one scans all shows for that category. For
     * example, categories [News, Comedy] sort to [Comedy, News], so every Comedy show comes first
     * in its earlier relative order. Cost grows with the number of categories times the number of
     * shows.
     */
    private static JSONArray sortFilteredPodcastsByCategory(List<String> categories, JSONArray filteredPodcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        JSONArray sortedPodcastArray = new JSONArray();
        try {
            Collections.sort(categories);
            for (String sortedCategory : categories) {
                for (int s = 0; s < filteredPodcasts.length(); s++) {
                    JSONObject filteredPodcast = filteredPodcasts.getJSONObject(s);
                    String category = filteredPodcast.getString("category");
                    if (category.equals(sortedCategory)) {
                        sortedPodcastArray.put(filteredPodcast);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return sortedPodcastArray;
    }

    /**
     * Walks runs of equal category and orders each run by station name, appending the runs in
     * their existing order.
     */
    private static JSONArray sortFilteredPodcastCategoriesByStationName(JSONArray podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        JSONArray sortedPodcasts = new JSONArray();
        try {
            String lastCategory = null;
            JSONArray stationNames = new JSONArray();
            List<String> stations = new ArrayList<String>();
            for (int i = 0; i < podcasts.length(); i++) {
                JSONObject podcast = podcasts.getJSONObject(i);
                String podcastCategory = General.getText(podcast, "category");
                // A null lastCategory marks the start of a run, so the first item of each run is
                // always accepted.
                if ((lastCategory == null) || (podcastCategory.equals(lastCategory))) {
                    stationNames.put(podcast);
                    String stationName = podcast.getString("station_name");
                    if (!stations.contains(stationName)) {
                        stations.add(stationName);
                    }
                    lastCategory = podcastCategory;
                } else {
                    // On a category change, the run is flushed and i is stepped back, so the
                    // loop's i++ revisits the same item as the first of the next run. For example,
                    // with Comedy/A, Comedy/B, News/C, the Comedy run is flushed at index 2, and
                    // index 2 then starts the News run.
                    i--;
                    sortedPodcasts = sortPodcastCategoriesByStationName(stations, stationNames, sortedPodcasts);
                    lastCategory = null;
                    stationNames = new JSONArray();
                    stations = new ArrayList<String>();
                }
            }
            // The loop only flushes when the category changes, so the final run is flushed here.
            sortedPodcasts = sortPodcastCategoriesByStationName(stations, stationNames, sortedPodcasts);
        } catch (Exception ignored) {
        }
        return sortedPodcasts;
    }

    /**
     * Appends the run's shows to sortedPodcasts in sorted station order and returns that same
     * array. Because stations holds each name once, every show is appended exactly once, and shows
     * sharing a station keep their order.
     */
    private static JSONArray sortPodcastCategoriesByStationName(List<String> stations, JSONArray stationNames, JSONArray sortedPodcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            Collections.sort(stations);
            for (String sortedStationName : stations) {
                for (int s = 0; s < stationNames.length(); s++) {
                    JSONObject podcast = stationNames.getJSONObject(s);
                    String stationName = podcast.getString("station_name");
                    if (stationName.equals(sortedStationName)) {
                        sortedPodcasts.put(podcast);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return sortedPodcasts;
    }

    /**
     * Uses the same run technique as the station pass, but a run is a stretch with both the same
     * station name and the same category, and each run is ordered by title.
     */
    private static JSONArray sortFilteredPodcastCategoriesAndStationNamesByTitle(JSONArray podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        JSONArray sortedPodcasts = new JSONArray();
        try {
            String lastStationName = null;
            String lastCategory = null;
            JSONArray stationNameAndTitle = new JSONArray();
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < podcasts.length(); i++) {
                JSONObject podcast = podcasts.getJSONObject(i);
                String podcastStationName = General.getText(podcast, "station_name");
                String podcastCategory = General.getText(podcast, "category");
                // Both last values are null only at a run's start; otherwise a show must match
                // both the station and the category to join the run.
                if ((lastStationName == null && lastCategory == null) ||
                        ((podcastStationName.equals(lastStationName)) && (podcastCategory.equals(lastCategory)))) {
                    stationNameAndTitle.put(podcast);
                    String title = podcast.getString("title");
                    if (!titles.contains(title)) {
                        titles.add(title);
                    }
                    lastStationName = podcastStationName;
                    lastCategory = podcastCategory;
                } else {
                    // Stepping i back makes the mismatched show the first of the next run.
                    i--;
                    sortedPodcasts = sortPodcastCategoriesAndStationNamesByTitle(titles, stationNameAndTitle, sortedPodcasts);
                    lastStationName = null;
                    lastCategory = null;
                    stationNameAndTitle = new JSONArray();
                    titles = new ArrayList<String>();
                }
            }
            // Flushes the last station and category run.
            sortedPodcasts = sortPodcastCategoriesAndStationNamesByTitle(titles, stationNameAndTitle, sortedPodcasts);
        } catch (Exception ignored) {
        }
        return sortedPodcasts;
    }

    /**
     * Distinct titles are sorted, and each pulls every show with that title, so duplicate titles
     * keep their relative order and nothing is added twice. A show without a title makes getString
     * throw, which stops this run's output at that point.
     */
    private static JSONArray sortPodcastCategoriesAndStationNamesByTitle(List<String> titles, JSONArray stationNameAndTitle, JSONArray sortedPodcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            Collections.sort(titles);
            for (String sortedTitle : titles) {
                for (int s = 0; s < stationNameAndTitle.length(); s++) {
                    JSONObject podcast = stationNameAndTitle.getJSONObject(s);
                    String title = podcast.getString("title");
                    if (title.equals(sortedTitle)) {
                        sortedPodcasts.put(podcast);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return sortedPodcasts;
    }

    /**
     * Parses the raw catalog string and sorts it as the list screen does before starting the image
     * chain, so images are requested in display order. Unparseable input starts nothing.
     */
    public static void trickleDownloadImages(Context context, String mastList) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        if (mastList != null) {
            try {
                JSONArray masterList = new JSONArray(mastList);
                masterList = PodcastFragment.sortPodcasts(masterList);
                if (masterList != null) {
                    new DownloadImagesManager(context, masterList);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void loadPodcasts() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // A cached catalog string is used directly. Otherwise the progress bar is shown and the
        // list is fetched, with the result arriving through onPodcastResult or
        // onPodcastApplicationException.
        String podcasts = LocalModel.getPodcasts();
        if (podcasts != null) {
            processPodcasts(podcasts);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            PodcastModelAdapter adapter = new PodcastModelAdapter(this);
            adapter.get(LibraryActivity.resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.applicationPodcastsQuery)));
        }
    }

    private void processPodcasts(String podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            // If parsing fails, mAllShows keeps its previous value. The finally block still hides
            // the progress bar and the busy view, on a later message.
            mAllShows = sortPodcasts(new JSONArray(podcasts));
        } catch (Exception ignored) {
        } finally {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    BusyView.Hide();
                }
            });
        }
    }

    public void onPodcastResult(String podcasts) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            // A null result hides the progress indicators, and shows the connection dialog only
            // when the network is not connected.
            if (podcasts == null) {
                mProgressBar.setVisibility(View.INVISIBLE);
                BusyView.Hide();
                if (!LocalModel.isNetworkConnected()) {
                    getMainActivity().onGeneralConnectionErrorDialog();
                }
            } else {
                // The fetched string is cached, parsed and sorted. The sub tab is then refreshed,
                // because its list was filled before the data arrived.
                LocalModel.setPodcasts(podcasts);
                processPodcasts(podcasts);
                refreshSubtabState();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetch failures only hide the progress indicators; the list keeps whatever it already shows.
     */
    public void onPodcastApplicationException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        BusyView.Hide();
    }

    public void setPodcastShowSubscribed(boolean podcastShowSubscribed) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the payload for the episode detail screen. Colors are added only when set, so the
     * receiving screen finds them absent rather than null.
     */
    public void onPlayPodcast(String category, String feedCode, String title, String subtitle, String description, String imageURL, String broadcastDate, String episodeURL, String showFeedURL) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        Bundle payload = new Bundle();
        payload.putString("category", category);
        payload.putString("feed_code", feedCode);
        payload.putString("title", title);
        payload.putString("subtitle", subtitle);
        payload.putString("description", description);
        payload.putString("image", imageURL);
        payload.putString("pubdate", broadcastDate);
        payload.putString("url", episodeURL);
        payload.putString("show_url", showFeedURL);
        if (mBackgroundColor != null) {
            payload.putString("background_color", mBackgroundColor);
        }
        if (mTextColor != null) {
            payload.putString("text_color", mTextColor);
        }
        getMainActivity().displayPodcastDetailFragment(payload);
    }

    private void onDisplayPodcastEpisodes(View view) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            // The row view is cast to PodcastShowCell. Any other view type makes the cast throw,
            // and that exception is caught and logged below.
            final PodcastShowCell podcastShowCell = (PodcastShowCell) view;
            if (podcastShowCell.isHapticFeedbackEnabled()) {
                podcastShowCell.performHapticFeedback(1);
            }
            // The payload carries the current tab name and the show's fields, plus the screen
            // colors, which may be null here.
            Bundle payload = new Bundle();
            String tabName = getTabName();
            payload.putString("tab", tabName);
            payload.putString("title", podcastShowCell.getTitle());
            payload.putString("subtitle", podcastShowCell.getSubtitle());
            payload.putString("description", podcastShowCell.getDescription());
            payload.putString("station_feed_code", podcastShowCell.getStationFeedCode());
            payload.putString("station_call_sign", podcastShowCell.getStationCallSign());
            payload.putString("image_url", podcastShowCell.getImageURL());
            payload.putString("episodes_url", podcastShowCell.getEpisodesURL());
            payload.putString("background_color", mBackgroundColor);
            payload.putString("text_color", mTextColor);
            getMainActivity().displayPodcastEpisodesFragment(payload);
            // The impression is recorded after the episodes screen has been requested.
            recordPodcastShowImpression(podcastShowCell);
        } catch (Exception ignored) {
            try {
                General.Log.w(ignored.getMessage());
            } catch (Exception ignored2) {
            }
        }
    }

    private void recordPodcastShowImpression(final PodcastShowCell podcastShowCell) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // The impression is built on a later message, so the row's position, its fields and the
        // current tab name are read at that time. The subscription state is looked up by episodes
        // URL and call sign.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int position = podcastShowCell.getPosition();
                String tab = getTabName();
                String category = podcastShowCell.getCategory();
                String feedCode = null;
                String callSign = podcastShowCell.getStationCallSign();
                String title = podcastShowCell.getTitle();
                String feedURL = podcastShowCell.getEpisodesURL();
                boolean subscribed = LibraryFragment.getCachedPodcastShowSubscribed(feedURL, callSign);
                LibraryFragment.flushPodcastShowImpression(getResources(), position, tab, category, feedCode, title, feedURL, subscribed);
            }
        });
    }

    private void onDisplayPodcastDownloads(View view) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            PodcastEpisodeCell podcastEpisodeCell = (PodcastEpisodeCell) view;
            // Toggling changes the row's extras, and notifyDataSetChanged makes the list redraw
            // its rows.
            mPodcastEpisodesListViewAdapter.toggleExtras(podcastEpisodeCell);
            mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
            try {
                General.Log.w(ignored.getMessage());
            } catch (Exception ignored2) {
            }
        }
    }

    protected void onAppPreferencesChanged(String key, String value) {
    }

    protected void onNetworkAvailable() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Reloads only when no catalog is loaded yet or it is empty, so regaining the network does
        // not refetch a list that is already present.
        if (mAllShows == null || mAllShows.length() == 0) {
            loadPodcasts();
            refreshSubtabState();
        }
    }

    protected void onNetworkUnvailable() {
    }

    protected void configureActionBar() {
        super.configureActionBar();
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // show custom view, home and home-as-up
        getActionbar().setDisplayOptions(22);
        // The action bar becomes white with the podcast search layout; the subtitle is hidden and
        // the title uses the app typeface.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.podcast_search_action_bar);
        getActionbar().setIcon(R.drawable.radio_icon);
        getActionbar().getCustomView().findViewById(R.id.sub_title).setVisibility(View.GONE);
        TextView title = ((TextView) getActionbar().getCustomView().findViewById(R.id.title));
        title.setTypeface(LocalModel.getTypeface());
        getMainActivity().setSearchHint(getResources().getString(R.string.action_search_podcasts_hint));
        // The search icon is a glyph from the app's icon typeface, set as text at 12 sp.
        TextView searchIcon = ((TextView) getActionbar().getCustomView().findViewById(R.id.search_icon));
        searchIcon.setTypeface(LocalModel.getClipAppTypeface());
        searchIcon.setText(getResources().getString(R.string.icon_search));
        searchIcon.setTextSize((float) 12);
        // Search is the only one of the activity actions toggled here that stays enabled.
        getMainActivity().setSearchActionEnabled(true);
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Menu items from the remote menu JSON come first. A JSON error is logged, and the menu
        // still receives the optional items added after it.
        ArrayList<MenuDrawerItem> menuDraweritems = new ArrayList<MenuDrawerItem>();
        try {
            String mamsClipMenuItems = LocalModel.getMAMSClipMenuItems(null);
            if (mamsClipMenuItems != null) {
                if (mamsClipMenuItems.length() > 0) {
                    JSONObject mamsClipMenuItemsJSON = new JSONObject(mamsClipMenuItems);
                    if (mamsClipMenuItemsJSON != null) {
                        Collection<MenuDrawerItem> feedItems = getMainActivity().menuDrawerFeedItemsAt(mamsClipMenuItemsJSON);
                        if (feedItems != null) {
                            if (feedItems.size() > 0) {
                                menuDraweritems.addAll(feedItems);
                            }
                        }
                    }
                }
            }
        } catch (JSONException exception) {
            try {
                General.Log.w(exception.getMessage());
            } catch (Exception ignored) {
            }
        }
        // Each opt-out item returned by the activity is appended only when its LocalModel switch
        // is on.
        if (LocalModel.nielsenRatingsEnabled()) {
            MenuDrawerItem menuDrawerNielsonOptOutItem = getMainActivity().menuDrawerNielsonOptOutItem();
            menuDraweritems.add(menuDrawerNielsonOptOutItem);
        }
        if (LocalModel.quantcastEnabled()) {
            MenuDrawerItem quantcastItem = getMainActivity().menuDrawerQuantcastItem();
            menuDraweritems.add(quantcastItem);
        }
        // Hands the finished item list to the activity, with the app name as the menu title.
        getMainActivity().configureNavigationMenu(menuDraweritems, getResources().getString(R.string.app_name), false, true);
    }
}
