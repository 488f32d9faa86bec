/*
 * Builds a pager for the current station whose first page is a feed, followed by one page per
 * prominent podcast content type, with a tab for each page on the main activity. onViewCreated
 * clears old tabs, starts preference monitoring and posts loadPages, which installs the single
 * feed page and then calls configureTabs. configureTabs runs its setup only once: after a delay
 * from getTabsDelayMillis, it applies the station's tab colors, adds the listen tab and, only if
 * that tab was added, a page and tab for each podcast type. A tab's click index is the tab count
 * when it was added, so pages and tabs must be added in the same order.
 */
package com.miravo.clip.library.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProminentContentPagingFeedFragment extends PagingFragment {
    /**
     * Becomes true once a current station resolves in configureTabs, which then never repeats its
     * setup. It stays false when no station is found, so a later favorite-stations preference
     * change retries.
     */
    private boolean mTabsConfigured                 = false;

    public static ProminentContentPagingFeedFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        ProminentContentPagingFeedFragment feed = new ProminentContentPagingFeedFragment();
        feed.setArguments(args);

        return feed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        // Tabs left from an earlier screen are removed so the tab count restarts at 0, matching
        // the page indexes that addTab captures.
        getMainActivity().clearProminentContentTabs();

        // Paired with stopMonitoringAppPreferences in onDisable; while active,
        // onAppPreferencesChanged receives changes.
        startMonitoringAppPreferences();

        loadPages();
    }

    @Override
    public void onEnable() {
        super.onEnable();

        try { General.Log.v(); } catch(Exception e) { }

        // Tabs are shown only after configureTabs has run, so a station without tabs never
        // displays an empty tab bar.
        if (mTabsConfigured) {
            getMainActivity().displayProminentContentTabs(false);
        }
    }

    @Override
    public void onDisable() {
        super.onDisable();

        try { General.Log.v(); } catch(Exception e) { }

        stopMonitoringAppPreferences();
    }

    @Override
    protected void onAppPreferencesChanged(String userPrefName, String userPrefValue) {
        super.onAppPreferencesChanged(userPrefName, userPrefValue);

        try { General.Log.v(); } catch(Exception e) { }

        // Only the favorite-stations preference triggers a retry, and configureTabs ignores it
        // once mTabsConfigured is true.
        if (userPrefName.equals("LibraryActivity.FAVORITE_STATIONS_FEED_FAMILY")) {
            configureTabs();
        }
    }

    @Override
    public boolean onBackPressed(boolean doBehavior) {
        try { General.Log.v(); } catch(Exception e) { }

        IBaseFragment currentItem = getCurrentItem();

        // The current page gets first chance at the back press. The tabs are hidden and the
        // pager's default handling used only when there is no page or the page returns true;
        // otherwise this returns false and leaves the tabs in place.
        if ( (currentItem == null) || (currentItem.onBackPressed(doBehavior) == true) ) {
            getMainActivity().hideProminentContentTabs(false);

            return super.onBackPressed(doBehavior);
        }

        return false;
    }

    @Override
    protected void onPageSelected(int position) {
        try { General.Log.v(); } catch(Exception e) { }

        // Keeps the highlighted tab in step with a page reached by swiping.
        getMainActivity().prominentContentTabSelected(position);
    }

    private void loadPages() {
        try { General.Log.v(); } catch(Exception e) { }

        setPageIndicatorVisibility(false);

        Handler handler = new Handler();

        // Posting defers setup until the current message has been handled, after onViewCreated has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setViewer("com.miravo.clip.library.fragment.FeedFragment");

                // A single empty JSONObject yields one FeedFragment page at index 0, which the
                // listen tab added first points to.
                JSONArray vProminentContentPageList0 = new JSONArray();

                vProminentContentPageList0.put(new JSONObject());

                setItems(vProminentContentPageList0);

                // The limit equals the page count so every page stays alive; configurePodcastTabs
                // raises it as it adds pages.
                setOffscreenPageLimit(getItemCount());

                configureTabs();
            }
        });
    }

    private long getTabsDelayMillis() {
        try { General.Log.v(); } catch(Exception e) { }

        long vTabsDelayMillis = 0;

        // A delay is only needed if the app has sponsored pages.

        boolean hasSponsoredPages =
                Boolean.parseBoolean(LocalModel.getMAMSAppSponsoredPagesEnabled(String.valueOf(false)));

        // Example: sponsoredTime "2.5" gives 2500 + 750 = 3250 ms. A missing or non-numeric time
        // leaves 1750 ms.
        if (hasSponsoredPages == true) {
            // The active feed must also be set to show its sponsored
            // splash page; otherwise no delay is needed.

            SharedPreferences vSharedPreferences =
                    getMainActivity().getPreferences(Context.MODE_PRIVATE);
            // The preference key ends with the feed station code, so the splash flag is stored per
            // station.
            String vFeedFragmentUrlPrefKey =
                    getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode();

            boolean vShowSponsoredSplashPage =
                    vSharedPreferences.getBoolean(vFeedFragmentUrlPrefKey, false);

            if (vShowSponsoredSplashPage == true) {
                Bundle args = getArguments();

                if (args != null) {
                    String url = args.getString("sponsoredURL");

                    if ( (url != null) && (url.length() > 0) ) {
                        // The delay only applies when there is a sponsored
                        // splash page URL to show.

                        vTabsDelayMillis = 1750; // 1.75 seconds

                        try {
                            // A missing sponsoredTime makes Double.valueOf throw
                            // NullPointerException, and a non-numeric one throws
                            // NumberFormatException; both leave the 1750 ms default.
                            double time =
                                    Double.valueOf(args.getString("sponsoredTime"));

                            vTabsDelayMillis = (long)(time * 1000.0) + 750L; // Time of the sponsored splash page plus 0.75 seconds
                        } catch (NumberFormatException nfe) {
                        } catch (NullPointerException npe) { }
                    }
                }
            }
        }

        return vTabsDelayMillis;
    }

    private void addTab(boolean vTabSelected, String vTabTitle) {
        // Capture the current number of tabs as the page index of the
        // tab being added.

        final int vPageIndex = getMainActivity().getProminentContentTabCount();

        // Tab titles are upper-cased. A click jumps to the captured page without smooth scrolling
        // and then flushes both kinds of podcast impressions.
        getMainActivity().addProminentContentTab(vTabSelected, vTabTitle.toUpperCase(), new TabsView.ITabsCallbackInterface() {
            @Override
            public void onClick() {
                try { General.Log.v(); } catch(Exception e) { }

                setCurrentItem(vPageIndex, false);

                getMainActivity().flushPodcastShowImpressions();
                getMainActivity().flushPodcastEpisodeImpressions();
            }
        });
    }

    /**
     * Returns true only when it has added the listen tab. For [live, podcasts] where the station's
     * podcasts object is non-empty, it adds the listen tab titled from the live entry. For [live]
     * alone, it adds no tab and returns false. For [podcasts] without a live entry, it adds a tab
     * titled "live".
     */
    private boolean configureFeedTab(final JSONObject currentStation, final JSONArray prominentContent) {
        try { General.Log.v(); } catch(Exception e) { }

        boolean vHasListen = false;
        String vListenTabTitle = null;
        JSONArray vContent = new JSONArray();

        // Collect the live entry and every other prominent content type
        // the station actually has content for.

        for (int i = 0; i < prominentContent.length(); i += 1) {
            try {
                JSONObject prominentContentObject = prominentContent.getJSONObject(i);

                if (prominentContentObject != null) {
                    String type = General.getText(prominentContentObject, "type");

                    if (type.equals("live")) {
                        vListenTabTitle = General.getText(prominentContentObject, "title");

                        vContent.put(prominentContentObject);
                    } else {
                        // getJSONObject throws when the station has no object under this type. The
                        // catch below then skips the entry, so unsupported types never count.
                        JSONObject typeContentObject = currentStation.getJSONObject(type);

                        if ( (typeContentObject != null) && (typeContentObject.length() > 0) ) {
                            vContent.put(prominentContentObject);
                        }
                    }
                }
            } catch (Exception e) { }
        }

        if (vContent.length() != 0) {
            // No live entry was listed; use a default title for the
            // listen tab.

            if (vListenTabTitle == null) {
                vListenTabTitle = "live";
            } else if (vContent.length() == 1) {
                // Only one type of prominent content and it is listen.
                // Since this is the only prominent content we want to
                // show for this station, the tab is not necessary.

                return vHasListen;
            }

            vHasListen = true;

            // Add a listen tab.

            addTab(true, vListenTabTitle);
        }

        return vHasListen;
    }

    /**
     * Each non-live type whose station object is non-empty gets one page followed by one tab, so
     * each tab's captured index equals its page's index. With {"Morning": u1, "Evening": u2}, the
     * page is a PodcastCategoryFragment holding both. With only {"Morning": u1}, it is a
     * PodcastEpisodesFragment with subtitle "Morning" and episodes_url u1.
     */
    private void configurePodcastTabs(JSONObject currentStation, JSONArray prominentContent) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        for(int i = 0; i < prominentContent.length(); ++i) {
            try {
                JSONObject prominentContentObject = prominentContent.getJSONObject(i);
                if(prominentContentObject == null) {
                    continue;
                }
                String vContentType = General.getText(prominentContentObject, "type");
                if(vContentType.equals("live")) {
                    continue;
                }
                JSONObject vContentTypeObject = currentStation.getJSONObject(vContentType);
                if(vContentTypeObject == null || vContentTypeObject.length() <= 0) {
                    continue;
                }
                JSONObject vSectionObject;
                // Several sources get a category page; a single source opens its episodes directly.
                if(vContentTypeObject.length() > 1) {
                    vSectionObject = new JSONObject();
                    vSectionObject.put("tab", General.getText(prominentContentObject, "title"));
                    vSectionObject.put("title", General.getText(currentStation, "name"));
                    // The subtitle reads as "<format> - <name>" from the station record.
                    vSectionObject.put("subtitle", String.format("%s - %s", new Object[]{General.getText(currentStation, "format"), General.getText(currentStation, "name")}));
                    vSectionObject.put("podcasts", vContentTypeObject);
                    this.addViewerItem("com.miravo.clip.library.fragment.PodcastCategoryFragment", vSectionObject);
                } else {
                    vSectionObject = new JSONObject();
                    Iterator vSourcesKeys = vContentTypeObject.keys();
                    if(vSourcesKeys.hasNext()) {
                        vSectionObject.put("tab", General.getText(prominentContentObject, "title"));
                        String vSection = (String)vSourcesKeys.next();
                        String vSource = vContentTypeObject.getString(vSection);
                        vSectionObject.put("subtitle", vSection);
                        vSectionObject.put("episodes_url", vSource);
                        vSectionObject.put("image_url", General.getText(currentStation, "tile_url"));
                        vSectionObject.put("description", General.getText(currentStation, "name"));
                        vSectionObject.put("station_feed_code", General.getText(currentStation, "feed_code"));
                        vSectionObject.put("station_call_sign", General.getText(currentStation, "call_sign"));
                    }
                    this.addViewerItem("com.miravo.clip.library.fragment.PodcastEpisodesFragment", vSectionObject);
                }
                // The limit is raised after each added page so every page stays in memory.
                this.setOffscreenPageLimit(this.getItemCount());
                String vTabTitle = General.getText(prominentContentObject, "title");
                this.addTab(false, vTabTitle);
            } catch (Exception vPodcastContentException) {
                try {
                    General.Log.v(vPodcastContentException.toString());
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Runs after getTabsDelayMillis so the tabs can appear once a sponsored splash page has had
     * its time. Podcast tabs are added only after a listen tab, so tab 0 always points to the feed
     * page.
     */
    private void configureTabs(final JSONObject currentStation, final JSONArray prominentContent) {
        try { General.Log.v(); } catch(Exception e) { }

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Apply the station's tab colors.

                configureTabColors(currentStation);

                boolean vHasListen = configureFeedTab(currentStation, prominentContent);
                if ( (vHasListen == true) ) {
                    configurePodcastTabs(currentStation, prominentContent);

                    // mTabsConfigured was set synchronously before this delayed runnable runs, so
                    // onEnable now displays the tabs just built.
                    onEnable();
                }
            }
        }, getTabsDelayMillis());
    }

    private void configureTabColors(JSONObject currentStation) {
        try { General.Log.v(); } catch(Exception e) { }

        try {
            // The color resources are passed as fallbacks to General.getText for stations that do
            // not specify these colors.
            String vProminentContentHighlightColor =
                    General.getText(
                            currentStation,
                            "prominent_content_highlighted_segment_color",
                            getResources().getString(R.color.color_black));
            String vProminentContentHighlightTextColor =
                    General.getText(
                            currentStation,
                            "prominent_content_highlighted_title_color",
                            getResources().getString(R.color.color_white));

            // Assuming we have valid colors... Again, the station gave
            // us these colors, we do not want to assume anything.

            if (!TextUtils.isEmpty(vProminentContentHighlightColor) && !TextUtils.isEmpty(vProminentContentHighlightTextColor)) {
                getMainActivity().setProminentContentTabSelectedColors(
                        vProminentContentHighlightColor,
                        vProminentContentHighlightTextColor);
            }

            String vProminentContentSegmentColor =
                    General.getText(
                            currentStation,
                            "prominent_content_unhighlighted_segment_color",
                            getResources().getString(R.color.color_white));
            String vProminentContentSegmentTextColor =
                    General.getText(
                            currentStation,
                            "prominent_content_unhighlighted_title_color",
                            getResources().getString(R.color.color_black));

            // Assuming we have valid colors... Again, the station gave
            // us these colors, we do not want to assume anything.

            if (!TextUtils.isEmpty(vProminentContentSegmentColor) && !TextUtils.isEmpty(vProminentContentSegmentTextColor)) {
                getMainActivity().setProminentContentTabUnselectedColors(
                        vProminentContentSegmentColor,
                        vProminentContentSegmentTextColor);
            }
        } catch (Exception e) { }
    }

    private void configureTabs() {
        try { General.Log.v(); } catch(Exception e) { }

        if (mTabsConfigured == false) {
            // Only one time do we really need to do this in order to
            // configure only the tabs we want for this station. For
            // example, if this station either does not have any
            // prominent content or the ones listed are not supported
            // by the application, we should not even attempt to adjust
            // the UI to show any tabs.

            JSONObject currentStation = resolveCurrentStationJSON();

            if (currentStation != null) {
                JSONArray prominentContent = null;

                try {
                    prominentContent = currentStation.getJSONArray("prominent_content");
                } catch (Exception e) { }

                if ( (prominentContent != null) && (prominentContent.length() > 0) ) {
                    // This station has prominent content. We presume
                    // it is valid.

                    configureTabs(currentStation, prominentContent);
                }

                // onEnable is posted even when the station has no prominent content; because
                // mTabsConfigured is set before it runs, onEnable asks the main activity to
                // display the tabs.
                Handler handler = new Handler();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEnable();
                    }
                });

                mTabsConfigured = true;
            }
        }
    }

    @Override
    public void audioPlayerBarVisibilityChanged() {
        try { General.Log.v(); } catch(Exception e) { }

        // Every page is told first, then the pager's own handling runs.
        for (int i = 0; i < getItemCount(); i += 1) {
            IBaseFragment item = getItem(i);

            if (item != null) {
                item.audioPlayerBarVisibilityChanged();
            }
        }

        super.audioPlayerBarVisibilityChanged();
    }

    @Override
    public boolean canShowAudioPlayerBar() {
        try { General.Log.v(); } catch(Exception e) { }

        // This pager always allows the audio player bar, unlike the podcast list, which hides it
        // in its own onEnable.
        return true;
    }
}
